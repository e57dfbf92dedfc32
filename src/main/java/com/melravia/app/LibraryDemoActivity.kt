package com.melravia.app

import android.graphics.Color
import android.graphics.RectF
import com.melravia.app.ui.NeutralUiTheme
import com.melravia.app.ui.UiPalette
import java.util.Locale
import kotlin.math.roundToInt

private const val LAUNCH_DURATION_MS = 580L
/**
 * Returning runs 100 ms longer than launching.
 */
private const val RETURN_DURATION_MS = 680L
private const val LAUNCH_RUSH_MULTIPLIER = 4.65f
private const val LAUNCH_SURFACE_EXPANSION = 2.35f
private const val LAUNCH_DOWNWARD_TRAVEL = 56f
private const val IDLE_FLOAT_DURATION_MS = 3_200L
private const val IDLE_FLOAT_AMPLITUDE = 6.4f
private val GAME_TRANSITION_BACKGROUND = Color.rgb(32, 36, 44)

/**
 * All coordinates below are in this 1280×720 design space, not in device pixels.
 */
private const val DESIGN_WIDTH = 1280f
private const val DESIGN_HEIGHT = 720f
private const val SETTINGS_PANEL_LEFT = 120f
private const val SETTINGS_PANEL_TOP = 40f
private const val SETTINGS_PANEL_RIGHT = 1160f
private const val SETTINGS_PANEL_BOTTOM = 680f
private const val SETTINGS_COLUMN_GAP = 16f
/**
 * The content is inset 32 units from each side of the settings panel (120→152, 1160→1128).
 */
private const val SETTINGS_CONTENT_LEFT = 152f
private const val SETTINGS_CONTENT_RIGHT = 1128f
private const val SETTINGS_ROW_GAP = 8f
private const val SETTINGS_ROW_TOP = 116f
private const val SETTINGS_ROW_HEIGHT = 52f
private const val SEARCH_PANEL_LEFT = 120f
private const val SEARCH_PANEL_TOP = 40f
private const val SEARCH_PANEL_RIGHT = 1160f
private const val SEARCH_PANEL_BOTTOM = 520f
private const val SEARCH_RESULTS_TOP = 198f
private const val SEARCH_RESULT_COLUMN_GAP = 16f
private const val SEARCH_RESULT_ROW_GAP = 8f
private const val SEARCH_RESULT_ROW_HEIGHT = 54f
private const val DETAIL_LEFT_CONTENT_LEFT = 122f
private const val DETAIL_LEFT_CONTENT_RIGHT = 572f
private const val DETAIL_SAVE_TOP = 326f
private const val DETAIL_SAVE_ROW_HEIGHT = 64f
private const val DETAIL_SAVE_ROW_GAP = 8f
private const val DETAIL_SECTION_LABEL_SIZE = 13f
private const val DETAIL_MATERIAL_GAP = 10f
/**
 * Three cards with two gaps fit in the left column: (572 - 122 - 20) / 3 ≈ 143.3 design units
 * each.
 */
private const val DETAIL_MATERIAL_CARD_WIDTH = (DETAIL_LEFT_CONTENT_RIGHT - DETAIL_LEFT_CONTENT_LEFT - DETAIL_MATERIAL_GAP * 2f) / 3f
private const val DETAIL_CONTENT_LEFT = 628f
private const val DETAIL_CONTENT_RIGHT = 1160f
private const val DETAIL_MODEL_CENTER_X = 344f
private const val DETAIL_MODEL_CENTER_Y = 282f
private const val DETAIL_MODEL_SCALE = 1.92f
private const val SINGLE_ENGINE_DETAIL_CENTER_Y_CORRECTION = 7f
private const val SINGLE_ENGINE_DETAIL_SCALE_CORRECTION = 1.028f
private const val DETAIL_CLOSE_CENTER_X = 1226f
private const val DETAIL_CLOSE_CENTER_Y = 46f
/**
 * This is a half-size, so the close target is a 48×48 square around its center: x 1202..1250, y
 * 22..70.
 */
private const val DETAIL_CLOSE_HIT_HALF_SIZE = 24f
private const val DETAIL_COVER_TOP = 206f
private const val DETAIL_COVER_BUTTON_WIDTH = 258f
private const val DETAIL_COVER_BUTTON_HEIGHT = 56f
private const val DETAIL_ACTION_TOP = 604f
private const val DETAIL_ACTION_HEIGHT = 56f
private const val DETAIL_COLOR_SWATCH_SIZE = 44f
private const val DETAIL_COLOR_SWATCH_GAP = 14f
private const val BOTTOM_ACTION_HIT_TOP = 570f
private const val BOTTOM_ACTION_HIT_BOTTOM = 696f
private val CAROUSEL_MODEL_SURFACE_RECT = RectF(334f, 106f, 946f, 560f)
private const val BOTTOM_ACTION_CENTER_Y = 630f
private const val SEARCH_CLOSE_CENTER_X = 1194f
private const val SEARCH_CLOSE_CENTER_Y = 62f
private const val SEARCH_CLOSE_HIT_HALF_SIZE = 24f
private const val SETTINGS_DETAIL_ROW_HEIGHT = 52f
private const val SETTINGS_DETAIL_ROW_GAP = 8f
private const val SETTINGS_DETAIL_BACK_CENTER_X = 194f
private const val SETTINGS_DETAIL_BACK_CENTER_Y = 84f
private const val SETTINGS_DETAIL_CONTENT_TOP = 132f
private const val SETTINGS_DETAIL_CONTENT_BOTTOM = 604f
private const val SETTINGS_DETAIL_SECONDARY_BUTTON = 858f
private const val SETTINGS_DETAIL_PRIMARY_BUTTON = 1004f
private const val SETTINGS_DETAIL_SLIDER_LEFT = 236f
private const val SETTINGS_DETAIL_SLIDER_RIGHT = 1044f
private const val SETTINGS_DETAIL_SLIDER_CENTER_Y = 346f
private const val SETTINGS_CLOSE_CENTER_X = 1194f
private const val SETTINGS_CLOSE_CENTER_Y = 62f
private const val SETTINGS_CLOSE_HIT_HALF_SIZE = 24f
private const val TITLE_MODULE_ICON_SIZE = 20f
private const val TITLE_MODULE_PADDING = 16f
private const val TITLE_MODULE_GAP = 10f
/**
 * The top action band spans 24..144, and TOP_ACTION_CENTER_Y (84) is its midpoint.
 */
private const val TOP_ACTION_HIT_TOP = 24f
private const val TOP_ACTION_HIT_BOTTOM = 144f
private const val TITLE_MODULE_HIT_HALF_HEIGHT = 42f
private const val TOP_ACTION_CENTER_Y = 84f
private const val CAROUSEL_BASE_SCALE = 0.92f
private const val CAROUSEL_FOCUS_SCALE = 1.15f

private val DARK_DEMO_UI_PALETTE = DemoUiPalette(
    background = Color.rgb(16, 21, 24),
    dot = Color.rgb(39, 49, 55),
    text = UiPalette.dark.text,
    muted = UiPalette.dark.secondary,
    hint = UiPalette.dark.secondary,
    surface = UiPalette.dark.surface,
    panel = UiPalette.dark.surface,
    border = NeutralUiTheme.opacity(UiPalette.dark.surface, 128),
    detailBorder = NeutralUiTheme.opacity(UiPalette.dark.surface, 128),
    shadow = Color.rgb(0, 0, 0),
    cartridgeFrame = Color.rgb(8, 11, 13),
)

private val LIGHT_DEMO_UI_PALETTE = DemoUiPalette(
    background = Color.rgb(236, 238, 239),
    dot = Color.rgb(211, 216, 219),
    text = UiPalette.light.text,
    muted = UiPalette.light.secondary,
    hint = UiPalette.light.secondary,
    surface = UiPalette.light.surface,
    panel = UiPalette.light.surface,
    border = NeutralUiTheme.opacity(UiPalette.light.surface, 128),
    detailBorder = NeutralUiTheme.opacity(UiPalette.light.surface, 128),
    shadow = Color.rgb(39, 48, 53),
    cartridgeFrame = Color.rgb(39, 47, 51),
)

/**
 * Each title maps to a full romanized spelling, its initials and an English name. This map is read
 * only by title to build the id map below, so a title here that doesn't exactly match a key used
 * below gives that game no aliases.
 */
private val DEMO_SEARCH_ALIASES_BY_TITLE = mapOf(
    "高级战争" to listOf("gaojizhanzheng", "gjzz", "advance wars"),
    "马里奥赛车" to listOf("maliaosaiche", "mlasc", "mario kart"),
    "宝可梦 绿宝石" to listOf("baokemenglvbaoshi", "baokemenglubaoshi", "bkmlbs", "pokemon emerald", "pokémon emerald"),
    "光明之魂" to listOf("guangmingzhihun", "gmzh", "shining soul"),
    "侵略者" to listOf("qinluezhe", "qlz", "invader"),
    "光明之魂2" to listOf("guangmingzhihun2", "gmzh2", "shining soul 2"),
    "黄金太阳" to listOf("huangjintaiyang", "hjty", "golden sun"),
    "火焰纹章 封印之剑" to listOf("huoyanwenzhangfengyinzhijian", "hywzfyj", "fire emblem binding blade"),
    "牧场物语" to listOf("muchangwuyu", "mcwy", "harvest moon"),
    "逆转裁判" to listOf("nizhuancaipan", "nzcp", "ace attorney"),
    "恶魔城 晓月圆舞曲" to listOf("emochengxiaoyueyuanwuqu", "emcxyywq", "castlevania aria of sorrow"),
    "洛克人 ZERO" to listOf("luokerenzero", "lkrzero", "megaman zero"),
    "超级马里奥2" to listOf("chaojimaliao2", "cjml2", "super mario 2"),
)

// Keyed by the ROM's SHA-256 game id.
private val DEMO_SEARCH_ALIASES_BY_GAME_ID = mapOf(
    "sha256:83f8013a7eb48a2ff3460d2b63ebdf9d53bf498a3fdce17df008e58162e8155b" to DEMO_SEARCH_ALIASES_BY_TITLE["高级战争"].orEmpty(),
    "sha256:d30ab660e06451e10ec999317645794609ce679a405f0f55cb6180fd3c8b22ed" to DEMO_SEARCH_ALIASES_BY_TITLE["马里奥赛车"].orEmpty(),
    "sha256:829f013cbcffb9326ad85f504041503354ac3de6cf3b340f946f40c72d866291" to DEMO_SEARCH_ALIASES_BY_TITLE["宝可梦 绿宝石"].orEmpty(),
    "sha256:04489e661a493d4f5ef7e0a3e91e3c30094cbf4286cf2b6eee63479b4c3721ce" to DEMO_SEARCH_ALIASES_BY_TITLE["光明之魂"].orEmpty(),
    "sha256:898b379846d971299a6c33c9173e114d16653ca7067c24287858fddddd3d665f" to DEMO_SEARCH_ALIASES_BY_TITLE["侵略者"].orEmpty(),
    "sha256:8a7ebaa88682995fd7bf1bf8dc8e77a3f4fc4a9893a7639af953c553821d9ab9" to DEMO_SEARCH_ALIASES_BY_TITLE["光明之魂2"].orEmpty(),
    "sha256:80fad181aedd2085ff7965312b40a1ffd3b2b5f08251ad015c4a99f86c132423" to DEMO_SEARCH_ALIASES_BY_TITLE["黄金太阳"].orEmpty(),
    "sha256:b71a15ebfd0bbaff94dd975777241fe6db2fb96ac1dada3324ccd41044758145" to DEMO_SEARCH_ALIASES_BY_TITLE["火焰纹章 封印之剑"].orEmpty(),
    "sha256:e383fea98fbc4ab3845cde6238edcb39e446b20e74dc438394b042a92e1ea6d8" to DEMO_SEARCH_ALIASES_BY_TITLE["牧场物语"].orEmpty(),
    "sha256:0d0945fff2edd4d4ae627ed003ebb0050937ee689d606ccff89c4ff2c2638571" to DEMO_SEARCH_ALIASES_BY_TITLE["逆转裁判"].orEmpty(),
    "sha256:a4ca7213ff492863926a271b7c0aaa2eb86fa8a3dfe24d5264a842bca8f714fb" to DEMO_SEARCH_ALIASES_BY_TITLE["恶魔城 晓月圆舞曲"].orEmpty(),
    "sha256:c42dc9da5da4842a8dc3ff97c89b6b2c02bf633c55399c0735ec1eb7d8d4ea74" to DEMO_SEARCH_ALIASES_BY_TITLE["洛克人 ZERO"].orEmpty(),
    "sha256:a39d80233a5a5a2ee69116f6c1739c2d7ad5a68a362b0f99b9b4eb0b1ad2363a" to DEMO_SEARCH_ALIASES_BY_TITLE["超级马里奥2"].orEmpty(),
)

/**
 * This is one shared, mutable palette that starts as light. Every LIGHT_THEME_* getter reads it on
 * each access.
 */
private var activeDemoUiPalette = LIGHT_DEMO_UI_PALETTE

/**
 * Map keys are the "sha256:" prefix plus lowercase hex, so the raw hash is lowercased with
 * Locale.ROOT and prefixed to match. Both lookups are concatenated, so a game whose id already
 * equals that key gets every alias twice. A game with no match in either lookup gets an empty
 * list.
 */
fun gameSearchAliases(game: GameEntry): List<String> =
    DEMO_SEARCH_ALIASES_BY_GAME_ID[game.id].orEmpty() +
        game.sha256?.lowercase(Locale.ROOT)?.let { DEMO_SEARCH_ALIASES_BY_GAME_ID["sha256:$it"] }.orEmpty()

/**
 * Every real game shares one cartridge model. Only the label colour comes from the game's accent.
 */
private fun realCartridgeProfile(game: GameEntry): DemoCartridgeProfile =
    DemoCartridgeProfile(
        titleId = game.id,
        title = game.displayTitle,
        modelAsset = "models/melravia-gba-cartridge.glb",
        labelColor = game.accent,
        labelAltColor = Color.rgb(42, 44, 45),
        game = game,
    )

/**
 * Built once when the file loads, in the same order as APPROVED_CARTRIDGE_SHELL_COLORS, so a
 * swatch index maps directly to that list.
 */
private val DETAIL_SHELL_COLORS = APPROVED_CARTRIDGE_SHELL_COLORS.map { it.argb }.toIntArray()

/**
 * Despite the LIGHT_ prefix, these getters return whichever palette is active, dark included.
 */
private val LIGHT_THEME_BACKGROUND: Int
    get() = activeDemoUiPalette.background
private val LIGHT_THEME_DOT: Int
    get() = activeDemoUiPalette.dot
private val LIGHT_THEME_TEXT: Int
    get() = activeDemoUiPalette.text
private val LIGHT_THEME_MUTED: Int
    get() = activeDemoUiPalette.muted
private val LIGHT_THEME_HINT: Int
    get() = activeDemoUiPalette.hint
private val LIGHT_THEME_SURFACE: Int
    get() = activeDemoUiPalette.surface
private val LIGHT_THEME_PANEL: Int
    get() = activeDemoUiPalette.panel
private val LIGHT_THEME_BORDER: Int
    get() = activeDemoUiPalette.border
private val LIGHT_THEME_DETAIL_BORDER: Int
    get() = activeDemoUiPalette.detailBorder
private val LIGHT_THEME_SHADOW: Int
    get() = activeDemoUiPalette.shadow
private val LIGHT_THEME_CARTRIDGE_FRAME: Int
    get() = activeDemoUiPalette.cartridgeFrame

/**
 * Linear interpolation of each channel, alpha included. For example, black to white at 0.5 gives
 * 127.5, which rounds to 128 per channel.
 */
private fun blendArgb(from: Int, to: Int, fraction: Float): Int {
    // Clamping keeps channels between the two endpoints, so an overshooting animation fraction
    // can't produce values outside 0..255.
    val progress = fraction.coerceIn(0f, 1f)
    return Color.argb(
        (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * progress).roundToInt(),
        (Color.red(from) + (Color.red(to) - Color.red(from)) * progress).roundToInt(),
        (Color.green(from) + (Color.green(to) - Color.green(from)) * progress).roundToInt(),
        (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * progress).roundToInt(),
    )
}
