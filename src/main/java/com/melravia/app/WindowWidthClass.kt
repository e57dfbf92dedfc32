/*
 * Size bands for the safe window width, split at 600 and 840 dp.
 */
package com.melravia.app

enum class WindowWidthClass { COMPACT, MEDIUM, EXPANDED }
