/*
 * Carries batch scan counts and turns them into a fraction and a phase-specific status line.
 */
package com.melravia.app

/** 批量扫描进度。*/
data class RomScanProgress(
  val phase: RomScanPhase,
  val discovered: Int = 0,
  val processed: Int = 0,
  val total: Int? = null,
  val moved: Int = 0,
  val duplicates: Int = 0,
  val failures: Int = 0,
) {
  /**
   * Negative counts, or processed above a known total, throw IllegalArgumentException at
   * construction.
   */
  init {
    require(discovered >= 0 && processed >= 0)
    require(total == null || total >= 0)
    require(total == null || processed <= total)
    require(moved >= 0 && duplicates >= 0 && failures >= 0)
  }

  /**
   * Null when the total is unknown; a zero total counts as complete, and 3 of 12 gives 0.25.
   */
  val fraction: Float? get() = total?.let { if (it == 0) 1f else processed.toFloat() / it }

  fun label(): String = when (phase) {
    RomScanPhase.ENUMERATING -> "正在查找 GBA ROM · 已发现 $discovered 个"
    RomScanPhase.IMPORTING -> {
      // Before a total is known, the discovered count serves as the denominator.
      val total = total ?: discovered
      "正在校验 $processed/$total · 导入 $moved · 重复 $duplicates · 失败 $failures"
    }
    RomScanPhase.RECONCILING -> "文件处理完成 · 正在对账游戏库"
    RomScanPhase.CANCELLING -> "正在安全取消 · 当前文件完成后停止"
    RomScanPhase.COMPLETED -> "扫描完成"
    RomScanPhase.CANCELLED -> "扫描已取消"
  }
}
