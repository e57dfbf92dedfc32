package com.melravia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceScratchTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun scratch() {
        val source = app.assets.open("mimi-about/actions.json").bufferedReader().use { JSONObject(it.readText()) }
        val bank = source.getJSONArray("bank")
        val data = MimiBodyAssets.Data(source, List(bank.length()) { SvgPathReader.parse(bank.getString(it)) })
        listOf("breathe", "tilt", "rise", "stretch", "lookback", "v2-hello", "v2-stretch", "v2-settle", "bridgeSit", "bridgeLoaf")
            .forEach { require(data.clips.getValue(it).getJSONArray("frames").length() > 0) }
        listOf("idle", "happy", "curious", "surprise", "playful", "focus", "sleep", "oops")
            .forEach { require(source.getJSONObject("faces").getJSONObject(it).getDouble("period") > 0) }
        println("SCRATCH mimi ok " + data.clips.keys)
    }
}
