/*
 * Draws one frame of a looping peek from the time value alone. Time wraps into a 3200 ms cycle,
 * and eased windows of it give emerge, look and paws values from 0 to 1. These raise the head,
 * shift its two eye blocks down, lift the paws and widen the rim gaps. The two Paint objects are
 * shared and recolored on every call.
 */
package com.melravia.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/** Head that peeks up from the bottom edge of a rounded slot, looping every 3.2 s. */
object MimiPeek {
    private val ink = Paint()
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    private val paw = listOf("      ", "#    #", "#    #", "##  ##", " #### ")

    /**
     * Smootherstep of progress clamped to 0–1: it is 0 before start, 1 after end and 0.5 at the
     * midpoint. A rising ease times one minus a later one gives a rise, a hold and a fall.
     */
    private fun ease(t: Long, start: Int, end: Int): Float {
        val p = ((t - start).toFloat() / (end - start)).coerceIn(0f, 1f)
        return p * p * p * (p * (6f * p - 15f) + 10f)
    }

    fun draw(c: Canvas, slot: RectF, dp: Float, color: Int, rimColor: Int, time: Long) {
        val cycle = 3200L
        val t = Math.floorMod(time, cycle)
        // Fits a 59 × 31 cell area into the slot, capped at 2.8 dp per cell; left puts grid column
        // 24 on the slot's center.
        val block = minOf(2.8f * dp, slot.width() / 59f, slot.height() / 31f)
        val left = slot.centerX() - 24 * block
        val emerge = ease(t, 110, 1170) * (1f - ease(t, 1730, 2950))
        val look = ease(t, 970, 1320) * (1f - ease(t, 1590, 1920))
        val paws = ease(t, 790, 1190) * (1f - ease(t, 1660, 1980))
        rim.color = rimColor
        rim.strokeWidth = dp
        c.save()
        // Clipping out six-cell windows at columns 13 and 29 leaves the bottom rim unstroked
        // there.
        for (cell in listOf(13, 29)) {
            c.clipOutRect(left + cell * block, slot.bottom - block * 2, left + (cell + 6) * block, slot.bottom + block * 2)
        }
        c.drawRoundRect(slot, 16 * dp, 16 * dp, rim)
        c.restore()

        // Open gaps in the bottom rim where the paws come through.
        val lift = (paws - 0.5f).times(2).coerceIn(0f, 1f) * 3f
        // The lines redraw each window except a centered gap 2 × lift cells wide. Lift stays 0
        // until paws passes 0.5, and at paws 0.75 it is 1.5, giving a three-cell gap.
        for (cell in listOf(13, 29)) {
            val x = left + (cell + 3) * block
            c.drawLine(x - 3 * block, slot.bottom, x - lift * block, slot.bottom, rim)
            c.drawLine(x + lift * block, slot.bottom, x + 3 * block, slot.bottom, rim)
        }

        val y = slot.bottom - (10 + 15 * emerge) * block
        c.save()
        c.clipRect(slot)
        // head is a flat list of triples (column, row, flag); a flag of 1 selects a fixed color
        // instead of color.
        for (i in MimiPeekCells.head.indices step 3) {
            ink.color = if (MimiPeekCells.head[i + 2] == 1) 0xFFB79CDE.toInt() else color
            val cellX = left + MimiPeekCells.head[i] * block
            val cellY = y + MimiPeekCells.head[i + 1] * block
            c.drawRect(cellX, cellY, cellX + block, cellY + block, ink)
        }
        ink.color = color
        for (start in listOf(17, 28)) {
            c.drawRect(left + start * block, y + (14 + look) * block, left + (start + 3) * block,
                y + (17 + look) * block, ink)
        }
        c.restore()

        if (paws > 0f) {
            c.save()
            // The paw tops rise from one cell below the rim to two cells above it, while the clip
            // bottom drops 3 × paws cells, so all five rows show at paws 1.
            val drop = (1f - 3f * paws) * block
            val sinkTop = slot.bottom + drop
            c.clipRect(slot.left, slot.top, slot.right, slot.bottom + 3f * paws * block)
            for (start in listOf(13, 29)) {
                for (row in paw.indices) {
                    for (column in paw[row].indices) {
                        if (paw[row][column] != '#') continue
                        val x = left + (start + column) * block
                        c.drawRect(x, sinkTop + row * block, x + block, sinkTop + (row + 1) * block, ink)
                    }
                }
            }
            c.restore()
        }
    }
}
