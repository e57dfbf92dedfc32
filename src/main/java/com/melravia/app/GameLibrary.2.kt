package com.melravia.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun JSONArray?.toCoverCandidates(): List<CoverCandidate> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optJSONObject(index)?.let { json -> json.toCoverCandidate()?.let(::add) }
        }
    }
}

private fun JSONObject.toCoverCandidate(): CoverCandidate? = runCatching {
    CoverCandidate(
        canonicalTitle = getString("canonicalTitle"),
        region = optString("region").takeIf { it.isNotBlank() },
        language = optString("language").takeIf { it.isNotBlank() },
        aliases = optJSONArray("aliases").toStrings(),
        languages = optJSONArray("languages").toStrings().ifEmpty {
            listOfNotNull(optString("language").takeIf(String::isNotBlank))
        },
        sourceId = getString("sourceId"),
        sourceLabel = getString("sourceLabel"),
        confidence = CoverCandidateConfidence.valueOf(getString("confidence")),
        evidence = CoverIdentityEvidence.valueOf(getString("evidence")),
        locator = CoverResourceLocator(getString("provider"), getString("resourceKey")),
    )
}.getOrNull()

@Throws(JSONException::class)
internal fun CoverCandidate.toJson(): JSONObject = JSONObject().apply {
    put("canonicalTitle", canonicalTitle)
    put("region", region.orEmpty())
    put("language", language.orEmpty())
    put("aliases", JSONArray(aliases))
    put("languages", JSONArray(languages))
    put("sourceId", sourceId)
    put("sourceLabel", sourceLabel)
    put("confidence", confidence.name)
    put("evidence", evidence.name)
    put("provider", locator.provider)
    put("resourceKey", locator.resourceKey)
}

internal fun JSONArray?.toStrings(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
    }
}
