/*
 * Defines the shared layout numbers, the two colour palettes and the search aliases of the library
 * home, and hosts that home in a launcher activity that carries out the work the home hands back.
 * LibraryDemoActivity builds LibraryDemoRoot in onCreate with callbacks into itself and stacks a
 * FeedbackHost over it. Between onResume and onPause it subscribes to import progress and
 * save-failure notices. Every document picker goes through startPicker and returns in
 * onActivityResult, which dispatches by request code and uses pendingGameId to know which game a
 * cover or save pick belongs to. Slow file, cover, save and background-image work runs on one
 * single-thread executor and reports back on the main thread unless the activity is destroyed by
 * then.
 */
package com.melravia.app

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.melravia.app.ui.LibrarySettingsPanel
import com.melravia.app.ui.LocalCoverBatchPanel
import com.melravia.app.ui.NeutralUiTheme
import com.melravia.app.ui.SettingsDestination
import com.melravia.app.ui.UiPalette
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Launch, return and idle-float timings are in milliseconds, as the MS suffix marks; the Float
 * factors and distances that follow belong to the same motions.
 */
private const val LAUNCH_DURATION_MS = 580L
private const val RETURN_DURATION_MS = 680L
private const val LAUNCH_RUSH_MULTIPLIER = 4.65f
private const val LAUNCH_SURFACE_EXPANSION = 2.35f
private const val LAUNCH_DOWNWARD_TRAVEL = 56f
private const val IDLE_FLOAT_DURATION_MS = 3_200L
private const val IDLE_FLOAT_AMPLITUDE = 6.4f
/**
 * Opaque colour (Color.rgb sets alpha to 255), shared internally for the game transition backdrop.
 */
internal val GAME_TRANSITION_BACKGROUND = Color.rgb(32, 36, 44)

/**
 * Reference canvas size. Every coordinate constant below, the rect bounds included, falls inside 0
 * to 1280 across and 0 to 720 down.
 */
internal const val DESIGN_WIDTH = 1280f
internal const val DESIGN_HEIGHT = 720f
/**
 * Settings panel box: 1040 wide (1160 − 120) and 640 tall (680 − 40). Its content edges at 152 and
 * 1128 sit 32 inside each side.
 */
internal const val SETTINGS_PANEL_LEFT = 120f
internal const val SETTINGS_PANEL_TOP = 40f
internal const val SETTINGS_PANEL_RIGHT = 1160f
internal const val SETTINGS_PANEL_BOTTOM = 680f
internal const val SETTINGS_COLUMN_GAP = 16f
internal const val SETTINGS_CONTENT_LEFT = 152f
internal const val SETTINGS_CONTENT_RIGHT = 1128f
internal const val SETTINGS_ROW_GAP = 8f
/**
 * If rows are stacked as row height plus gap, each step is 52 + 8 = 60, which puts a third row's
 * top at 116 + 2 × 60 = 236.
 */
internal const val SETTINGS_ROW_TOP = 116f
internal const val SETTINGS_ROW_HEIGHT = 52f
/**
 * Search panel shares the settings panel's left, top and right edges but stops at 520, so it is
 * 480 tall against the settings panel's 640.
 */
internal const val SEARCH_PANEL_LEFT = 120f
internal const val SEARCH_PANEL_TOP = 40f
internal const val SEARCH_PANEL_RIGHT = 1160f
internal const val SEARCH_PANEL_BOTTOM = 520f
internal const val SEARCH_RESULTS_TOP = 198f
internal const val SEARCH_RESULT_COLUMN_GAP = 16f
internal const val SEARCH_RESULT_ROW_GAP = 8f
internal const val SEARCH_RESULT_ROW_HEIGHT = 54f
internal const val DETAIL_LEFT_CONTENT_LEFT = 122f
internal const val DETAIL_LEFT_CONTENT_RIGHT = 572f
private const val DETAIL_SAVE_TOP = 326f
private const val DETAIL_SAVE_ROW_HEIGHT = 64f
private const val DETAIL_SAVE_ROW_GAP = 8f
private const val DETAIL_SECTION_LABEL_SIZE = 13f
private const val DETAIL_MATERIAL_GAP = 10f
/**
 * Three material cards share the 450-wide left column (572 − 122) with two 10-wide gaps between
 * them: (450 − 20) / 3 ≈ 143.33 each.
 */
private const val DETAIL_MATERIAL_CARD_WIDTH = (DETAIL_LEFT_CONTENT_RIGHT - DETAIL_LEFT_CONTENT_LEFT - DETAIL_MATERIAL_GAP * 2f) / 3f
private const val DETAIL_CONTENT_LEFT = 628f
private const val DETAIL_CONTENT_RIGHT = 1160f
private const val DETAIL_MODEL_CENTER_X = 344f
private const val DETAIL_MODEL_CENTER_Y = 282f
private const val DETAIL_MODEL_SCALE = 1.92f
/**
 * Single-engine corrections: a Y offset of 7 and a scale factor of 1.028. Applied to
 * DETAIL_MODEL_SCALE, that factor would give 1.92 × 1.028 ≈ 1.974.
 */
private const val SINGLE_ENGINE_DETAIL_CENTER_Y_CORRECTION = 7f
private const val SINGLE_ENGINE_DETAIL_SCALE_CORRECTION = 1.028f
/**
 * Taken as a square half size, the detail close target is 48 × 48 around (1226, 46), spanning x
 * 1202–1250 and y 22–70.
 */
internal const val DETAIL_CLOSE_CENTER_X = 1226f
internal const val DETAIL_CLOSE_CENTER_Y = 46f
internal const val DETAIL_CLOSE_HIT_HALF_SIZE = 24f
private const val DETAIL_COVER_TOP = 206f
private const val DETAIL_COVER_BUTTON_WIDTH = 258f
private const val DETAIL_COVER_BUTTON_HEIGHT = 56f
internal const val DETAIL_ACTION_TOP = 604f
internal const val DETAIL_ACTION_HEIGHT = 56f
private const val DETAIL_COLOR_SWATCH_SIZE = 44f
private const val DETAIL_COLOR_SWATCH_GAP = 14f
/**
 * Bottom action band runs from 570 to 696. BOTTOM_ACTION_CENTER_Y at 630 lies inside it, 60 below
 * the band's top.
 */
private const val BOTTOM_ACTION_HIT_TOP = 570f
private const val BOTTOM_ACTION_HIT_BOTTOM = 696f
/**
 * Model surface rect: 612 wide (946 − 334) and 454 tall (560 − 106).
 */
internal val CAROUSEL_MODEL_SURFACE_RECT = RectF(334f, 106f, 946f, 560f)
internal const val BOTTOM_ACTION_CENTER_Y = 630f
/**
 * Search close uses the same centre and half size as the SETTINGS_CLOSE_* values below: 1194, 62
 * and 24.
 */
internal const val SEARCH_CLOSE_CENTER_X = 1194f
internal const val SEARCH_CLOSE_CENTER_Y = 62f
internal const val SEARCH_CLOSE_HIT_HALF_SIZE = 24f
internal const val SETTINGS_DETAIL_ROW_HEIGHT = 52f
internal const val SETTINGS_DETAIL_ROW_GAP = 8f
private const val SETTINGS_DETAIL_BACK_CENTER_X = 194f
private const val SETTINGS_DETAIL_BACK_CENTER_Y = 84f
/**
 * Settings detail content spans 132 to 604, 472 tall. The slider runs from 236 to 1044, 808 wide,
 * centred vertically at 346.
 */
internal const val SETTINGS_DETAIL_CONTENT_TOP = 132f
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
 * Top action band spans 24 to 144. TOP_ACTION_CENTER_Y at 84 is its midpoint, and 84 ± 42 gives a
 * title hit range of 42 to 126.
 */
private const val TOP_ACTION_HIT_TOP = 24f
internal const val TOP_ACTION_HIT_BOTTOM = 144f
private const val TITLE_MODULE_HIT_HALF_HEIGHT = 42f
internal const val TOP_ACTION_CENTER_Y = 84f
/**
 * Carousel scale range: the focused item is 1.15 / 0.92 = 1.25 times the base size.
 */
private const val CAROUSEL_BASE_SCALE = 0.92f
private const val CAROUSEL_FOCUS_SCALE = 1.15f

/**
 * Dark palette. Text, muted and hint come from UiPalette.dark, with muted and hint both its
 * secondary colour. Surface and panel share one surface colour. Border and detailBorder are that
 * surface colour passed through NeutralUiTheme.opacity with 128.
 */
internal val DARK_DEMO_UI_PALETTE = DemoUiPalette(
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

/**
 * Light counterpart, with the same field mapping onto UiPalette.light. It is the palette that
 * activeDemoUiPalette starts with.
 */
internal val LIGHT_DEMO_UI_PALETTE = DemoUiPalette(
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
 * Extra search terms for each display title, with Latin-script spellings next to the title. In
 * this file it is read only to build DEMO_SEARCH_ALIASES_BY_GAME_ID; a title missing here would
 * give that id an empty list through orEmpty.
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
 * Mutable process-wide palette. The LIGHT_THEME_* getters read it on every access, so assigning
 * the dark palette here changes what all of them return from then on.
 */
internal var activeDemoUiPalette = LIGHT_DEMO_UI_PALETTE

/**
 * Joins two lookups in the id-keyed alias map: one by game.id as stored, and one by "sha256:" plus
 * the lowercased hash. Locale.ROOT keeps the lowercasing independent of the device language, so a
 * mixed-case hash still matches. A null hash or an unknown key adds nothing. Nothing removes
 * repeats, so a game whose id is exactly that key gets each alias twice.
 */
fun gameSearchAliases(game: GameEntry): List<String> =
    DEMO_SEARCH_ALIASES_BY_GAME_ID[game.id].orEmpty() +
        game.sha256?.lowercase(Locale.ROOT)?.let { DEMO_SEARCH_ALIASES_BY_GAME_ID["sha256:$it"] }.orEmpty()

/**
 * Builds a profile for a library game. Title and accent come from the entry; the model asset path
 * and the dark grey shell colour are the same for every game.
 */
internal fun realCartridgeProfile(game: GameEntry): DemoCartridgeProfile =
    DemoCartridgeProfile(
        gameId = game.id,
        title = game.displayTitle,
        modelAsset = "models/melravia-gba-cartridge.glb",
        accent = game.accent,
        shellColor = Color.rgb(42, 44, 45),
        realGame = game,
    )

/**
 * ARGB ints of the approved shell colours, in the list's order, so an index into this array
 * matches the same index in the list.
 */
private val DETAIL_SHELL_COLORS = APPROVED_CARTRIDGE_SHELL_COLORS.map { it.argb }.toIntArray()

/**
 * Each of these is a getter, not a stored value: it reads activeDemoUiPalette when called. A
 * caller that caches the Int keeps the old colour after a palette switch.
 */
internal val LIGHT_THEME_BACKGROUND: Int
    get() = activeDemoUiPalette.background
internal val LIGHT_THEME_DOT: Int
    get() = activeDemoUiPalette.dot
internal val LIGHT_THEME_TEXT: Int
    get() = activeDemoUiPalette.text
internal val LIGHT_THEME_MUTED: Int
    get() = activeDemoUiPalette.muted
internal val LIGHT_THEME_HINT: Int
    get() = activeDemoUiPalette.hint
internal val LIGHT_THEME_SURFACE: Int
    get() = activeDemoUiPalette.surface
internal val LIGHT_THEME_PANEL: Int
    get() = activeDemoUiPalette.panel
internal val LIGHT_THEME_BORDER: Int
    get() = activeDemoUiPalette.border
internal val LIGHT_THEME_DETAIL_BORDER: Int
    get() = activeDemoUiPalette.detailBorder
internal val LIGHT_THEME_SHADOW: Int
    get() = activeDemoUiPalette.shadow
internal val LIGHT_THEME_CARTRIDGE_FRAME: Int
    get() = activeDemoUiPalette.cartridgeFrame

/**
 * Linear blend of each ARGB channel, rounded to the nearest Int. The fraction is clamped first, so
 * 1.5 gives exactly `to` and −0.2 gives exactly `from`. Example: alpha 0 to 255 at 0.5 is 127.5,
 * which roundToInt turns into 128.
 */
internal fun blendArgb(from: Int, to: Int, fraction: Float): Int {
    val progress = fraction.coerceIn(0f, 1f)
    return Color.argb(
        (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * progress).roundToInt(),
        (Color.red(from) + (Color.red(to) - Color.red(from)) * progress).roundToInt(),
        (Color.green(from) + (Color.green(to) - Color.green(from)) * progress).roundToInt(),
        (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * progress).roundToInt(),
    )
}

/**
 * The launcher activity: it hosts the library home (LibraryDemoRoot) with the import feedback
 * over it, and does the jobs the home hands back to it: the document pickers, the import
 * surfaces, covers, saves, the core callbacks, onboarding and settings.
 */
class LibraryDemoActivity : Activity() {
    /**
     * These are lazy, so no store is built until first touched. That happens from onCreate onward,
     * when the activity can serve as their context.
     */
    private val settingsStore by lazy { AppSettingsStore(this) }
    private val library by lazy { GameLibrary(this) }
    private val noticeStore by lazy { SavePersistenceNoticeStore(filesDir) }
    private val coverDownloader by lazy { OnlineCoverDownloader(CoverStorage(this), CoverSourceHealthStore(this)) }
    private val sessionHealth by lazy { RecentSessionHealthStore(this) }
    /**
     * One export transaction per activity. exportDiagnostics prepares and confirms it; the picker
     * result then writes through it or records why it could not.
     */
    private val diagnosticsExport = DiagnosticExportTransaction()
    /**
     * A single thread, so background jobs run one at a time in the order they were submitted.
     * onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set in onCreate before anything else uses them; reading one earlier throws.
     */
    private lateinit var coreRepository: CoreRepository
    private lateinit var coreSelectionStore: CoreSelectionStore
    private lateinit var imports: ImportOperationCoordinator
    private lateinit var root: LibraryDemoRoot
    private lateinit var feedbackHost: FeedbackHost
    /**
     * Empty when preparing the bundled cores succeeded, otherwise the exception's message. The
     * home and the settings panel read it through a lambda, so each read sees the current value.
     */
    private var corePreparationState = ""
    /**
     * Starts as COMPLETED, so nothing shows as in progress before an install. installOptionalCore
     * moves it to CONNECTING, through the reported phases, and on to a final phase.
     */
    private var coreInstallProgress = CoreInstallProgress(CoreInstallPhase.COMPLETED)
    /**
     * Non-null from the start of an install until its result arrives. It doubles as the
     * "installing" flag handed to the home and the settings panel.
     */
    private var coreInstallToken: CoreInstallCancellationToken? = null
    /**
     * The one import dialog. Null means no import surface is open, and renderImportOperation then
     * takes that as nobody watching.
     */
    private var importDialog: BatchImportDialog? = null
    /**
     * True while the "stop importing?" page is up, so progress updates don't paint over it.
     */
    private var stopConfirmation = false
    /**
     * Id of the terminal import the shelf was last refreshed for, so repeated renders of the same
     * finished task refresh the shelf only once.
     */
    private var refreshedImportId: String? = null
    /**
     * Open panels are kept here so that a new panel can dismiss the old one and onDestroy can
     * close them.
     */
    private var coverBatch: LocalCoverBatchPanel? = null
    private var settingsPanel: LibrarySettingsPanel? = null
    /**
     * Holds either the save-failure notice or the session-health notice. While it is non-null,
     * showSaveFailureNotice returns early; the dismiss listeners clear it.
     */
    private var noticeDialog: Dialog? = null
    /**
     * Notice ids already shown by this activity instance. Choosing Later leaves the notice pending
     * in the store, and this set keeps it from appearing again. The set is not saved in the
     * instance state, so a recreated activity shows the notice once more.
     */
    private val deferredNotices = mutableSetOf<String>()
    /**
     * The game an open cover or save picker is for. It is saved across recreation because the
     * activity can be rebuilt while the picker is in front, and it is cleared after those results.
     */
    private var pendingGameId: String? = null
    /**
     * Tracks the resumed state. showSaveFailureNotice checks it because its calls are posted and
     * may run after onPause.
     */
    private var resumed = false
    /**
     * Unsubscribe handles returned by subscribe in onResume and invoked in onPause.
     */
    private var unsubscribeImports: (() -> Unit)? = null
    private var unsubscribeNotices: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached first so that UiFeedback is available to everything built below.
        UiFeedback.attach(this)
        // Read before startOnboarding runs, so the home learns whether onboarding was due at
        // launch, along with the step the store reports afterwards.
        val onboarding = settingsStore.shouldShowOnboarding()
        if (onboarding) settingsStore.startOnboarding()
        coreRepository = CoreRepository(this)
        coreSelectionStore = CoreSelectionStore(this)
        imports = ImportOperationCoordinator.get(this)
        // A failure here doesn't stop the launch. Its message is kept and reaches whoever reads
        // corePreparationState.
        corePreparationState = runCatching { coreRepository.prepareBundledCores() }.exceptionOrNull()?.message.orEmpty()
        // A cover or save pick that was in flight when the old instance died keeps its game.
        pendingGameId = savedInstanceState?.getString(KEY_PENDING_GAME)
        // The home gets callbacks into this activity and lambdas over its fields. The lambdas read
        // the fields on each call, so later install progress reaches the home without rebuilding
        // it. The TIRAMISU flag is true on API 33 and later.
        root = LibraryDemoRoot(
            this,
            savedInstanceState?.getString(KEY_SELECTED_GAME),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            onCreateShowImportHomeRef(this),
            ::showRemovedGames,
            onCreateChooseRomFolderRef(this),
            ::chooseRomFile,
            onCreateChooseRomMissingRef(this),
            onCreateChooseCoverRef(this),
            onCreateDownloadCoverRef(this),
            onCreateChooseSaveImportRef(this),
            onCreateChooseSaveExportRef(this),
            onCreateChooseSaveBackupRef(this),
            coreRepository,
            coreSelectionStore,
            { corePreparationState },
            { coreInstallProgress },
            { coreInstallToken != null },
            onCreateInstallCoreRef(this),
            onCreateCancelCoreRef(this),
            onCreateRollbackCoreRef(this),
            onCreateRemoveCoreRef(this),
            onCreateOpenControllerSettingsRef(this),
            onboarding,
            settingsStore.onboardingStep(),
            onCreateCompleteOnboardingRef(this),
        )
        // Feedback shows only when the home allows it and no import dialog is open. The host's
        // action opens the import issues page.
        feedbackHost = FeedbackHost(this, { root.canShowFeedback() && importDialog == null }) { showImportIssues() }
        // The feedback host is added after the home, so it lies above the home in the frame.
        setContentView(FrameLayout(this).apply {
            addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(feedbackHost, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        // The daily backup at the first open of the day; without a chosen folder it does nothing.
        AutomaticBackup.startDaily(this)
        // A play session that went wrong in an earlier run is reported once, at the start.
        window.decorView.post(::showSessionHealthNotice)
    }

    override fun onResume() {
        super.onResume()
        // Set before anything posted later can run.
        resumed = true
        UiFeedback.attach(this).resume()
        root.startRendering()
        // A game played meanwhile may have written saves the game details list.
        root.refreshSaveState()
        root.setBackgroundMotionEnabled(true)
        feedbackHost.resume()
        // Both subscriptions are taken here and dropped again in onPause.
        unsubscribeImports = imports.subscribe(onResumeRenderImportRef(this))
        unsubscribeNotices = noticeStore.subscribe(onResumeSaveFailureCheckRef(this))
        // Checks on every resume, so a pending notice is offered once the screen is back.
        requestSaveFailureNoticeCheck()
    }

    override fun onPause() {
        // Cleared first, so notice checks posted earlier return early once they run.
        resumed = false
        // Teardown runs in the reverse order of onResume and ends with super.
        unsubscribeNotices?.invoke()
        unsubscribeNotices = null
        unsubscribeImports?.invoke()
        unsubscribeImports = null
        feedbackHost.pause()
        root.setBackgroundMotionEnabled(false)
        root.stopRendering()
        UiFeedback.find(this)?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // Rendering is released, and every dialog or panel still open is dismissed, before the
        // window goes.
        root.releaseRendering()
        feedbackHost.dispose()
        importDialog?.dismiss()
        coverBatch?.dismiss()
        settingsPanel?.dismiss()
        noticeDialog?.dismiss()
        UiFeedback.find(this)?.dispose()
        // Jobs already queued still run, but background() drops their results once isDestroyed is
        // true.
        worker.shutdown()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The selected game and any pending pick survive recreation; onCreate reads both keys
        // back.
        outState.putString(KEY_SELECTED_GAME, root.selectedGameId())
        outState.putString(KEY_PENDING_GAME, pendingGameId)
    }

    /**
     * && binds tighter than ||. Back never reaches the controller handler, and any key the handler
     * doesn't take falls through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        event.keyCode != KeyEvent.KEYCODE_BACK && root.handleControllerKey(event) || super.dispatchKeyEvent(event)

    /**
     * Controller motion is offered to the home first; anything it doesn't handle goes to the
     * default dispatch.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        root.handleControllerMotion(event) || super.dispatchGenericMotionEvent(event)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first hides a focused search keyboard, then closes a transient layer. Only when
        // neither applies does the default behaviour run.
        if (root.hideSearchKeyboardIfFocused() || root.closeTransientLayer()) return
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    // Import surfaces, shown in one BatchImportDialog.

    fun showImportHome() {
        // The home drops whatever it has open, so the import surface starts clean.
        root.dismissForImport()
        stopConfirmation = false
        // Keep adding leaves a finished task's report: it counts as seen, so a new pick may start.
        imports.current()?.takeIf { it.terminal && !it.acknowledged }?.let { runCatching { imports.acknowledge(it.id) } }
        // Two routes: adding games, which leads on to the folder-or-file choice, or the local
        // cover batch.
        importDialog().page(
            text(R.string.ui_add_games),
            text(R.string.ui_choose_an_import_method),
            listOf(
                ImportTaskRow(text(R.string.ui_add_games), text(R.string.ui_scan_a_folder_in_bulk_or_import_a_single_gba_zip_file), ImportHomeShowGameImportHomeReference(this), icon = ImportRowIcon.FILE),
                ImportTaskRow(text(R.string.cb_entry), text(R.string.cb_entry_hint), ImportHomeOpenLocalCoverBatchReference(this), icon = ImportRowIcon.COVER),
            ),
            close = ImportHomeDismissReference(this),
        )
        // importDialog() above has set the field, so this shows that dialog.
        importDialog?.show()
    }

    fun showGameImportHome() {
        // Second level: a folder or a single file, with back returning to showImportHome.
        importDialog().page(
            text(R.string.ui_add_games),
            text(R.string.ui_only_import_roms_you_own_or_have_permission_to_use),
            listOf(
                ImportTaskRow(text(R.string.ui_choose_a_game_folder), text(R.string.ui_choose_a_folder_with_gba_or_single_game_zip_files), GameImportHomeChooseRomFolderReference(this), icon = ImportRowIcon.FOLDER),
                ImportTaskRow(text(R.string.ui_choose_a_game_file), text(R.string.ui_import_one_gba_zip_file), GameImportHomeChooseRomFileReference(this), icon = ImportRowIcon.FILE),
            ),
            back = GameImportHomeShowImportHomeReference(this),
            close = GameImportHomeDismissReference(this),
        )
        importDialog?.show()
    }

    /** Closes the import surface; a finished task shown there counts as seen. */
    fun dismissImportSurface() {
        // Clearing the field makes later import renders take the no-dialog path, where terminal
        // tasks are acknowledged directly.
        importDialog?.dismiss()
        importDialog = null
        stopConfirmation = false
        imports.current()?.takeIf { it.terminal && !it.acknowledged }?.let { runCatching { imports.acknowledge(it.id) } }
        // A closing surface is one of the points where a pending save-failure notice is checked
        // again.
        requestSaveFailureNoticeCheck()
    }

    private fun showRemovedGames() {
        root.dismissForImport()
        // Sorted with RemovedGamesAddedAtComparator. The rows carry no action of their own; the
        // single button opens the one-file picker.
        val removed = library.removedGames().sortedWith(RemovedGamesAddedAtComparator())
        // An empty list still shows a page, saying there is nothing to restore.
        if (removed.isEmpty()) {
            importDialog().page(text(R.string.ui_removed_games), text(R.string.ui_no_removed_games), close = RemovedGamesNestedDismissReference(this))
        } else {
            importDialog().page(
                text(R.string.ui_removed_games),
                text(R.string.ui_choose_a_game_to_restore_if_its_original_file_is_missing_choose_it_again_saves_and_c),
                removed.map { ImportTaskRow(it.displayTitle) },
                listOf(ImportTaskAction(text(R.string.ui_choose_file), true, RemovedGamesOpenSingleRomPickerReference(this))),
                close = RemovedGamesDismissReference(this),
            )
        }
        importDialog?.show()
    }

    private fun showImportIssues() {
        // Only events whose business is "import".
        val events = AppFeedback.session.all().filter { it.business == "import" }
        // With none left, the surface closes. Ignoring one event re-enters this method, so the
        // surface closes once all() returns no import events.
        if (events.isEmpty()) return dismissImportSurface()
        root.dismissForImport()
        // Ignoring one event redraws this page; ignoring the whole business closes it.
        importDialog().issues(
            events,
            ImportIssuesRecoverReference(this),
            { key -> AppFeedback.session.ignore(key); showImportIssues() },
            { AppFeedback.session.ignoreBusiness("import"); dismissImportSurface() },
            ImportIssuesDismissReference(this),
        )
        importDialog?.show()
    }

    fun renderImportOperation(operation: ImportOperation?) {
        // The library check at start: what it changed reaches the shelf, its report the feedback.
        imports.recoveryMessage?.takeIf { imports.recoveryFinished && !imports.recoveryAcknowledged }?.let { report ->
            imports.acknowledgeRecovery()
            // The recovery was acknowledged just above, before the shelf refresh, so its report
            // appears once. A failed recovery shows as an error, otherwise as a warning.
            root.refreshWallLibrary()
            root.operationFeedback(report, if (imports.recoveryFailed) FeedbackKind.ERROR else FeedbackKind.WARNING)
        }
        // No task, or one still waiting for a pick, leaves the screen as it is.
        if (operation == null || operation.state == ImportState.PICKING) return
        // A finished, unseen task refreshes the shelf once per id, however many times it is
        // rendered.
        if (operation.terminal && !operation.acknowledged && refreshedImportId != operation.id) {
            refreshedImportId = operation.id
            root.refreshWallLibrary()
        }
        val dialog = importDialog
        // With no dialog, the outcome is acknowledged here and the feedback host reports it
        // instead.
        if (dialog == null) {
            // Nobody is watching: the feedback host reports the outcome.
            if (operation.terminal && !operation.acknowledged) runCatching { imports.acknowledge(operation.id) }
            return
        }
        when {
            // A running task shows progress unless the stop question is up, so progress ticks
            // don't replace the question.
            operation.running -> if (!stopConfirmation) dialog.progress(operation.progress, RequestBatchCancellationReference(this), operation.warning)
            // Interrupted task: End cancels it; Continue resumes the same id and shows any failure
            // to resume.
            operation.state == ImportState.INTERRUPTED -> dialog.page(
                text(R.string.ui_resume_import),
                operation.message.orEmpty(),
                buttons = listOf(
                    ImportTaskAction(text(R.string.ui_end_import)) { runCatching { imports.cancel() } },
                    ImportTaskAction(text(R.string.ui_continue), true) { runCatching { imports.resume(operation.id) }.onFailure(::showFailure) },
                ),
                close = importActionDismissRef(this),
            )
            // An acknowledged task leaves the current page untouched.
            operation.acknowledged -> Unit
            // No item produced a game and none failed, which includes an empty item list. The
            // folder held nothing to import, so the page offers to choose another folder.
            operation.items.none { it.gameId != null || it.status == BatchImportStatus.FAILED } -> dialog.page(
                text(R.string.ui_add_games),
                operation.message ?: text(R.string.message_no_gba_roms_found_in_this_folder),
                buttons = listOf(ImportTaskAction(text(R.string.ui_choose_again), true, EmptyImportChooseRomFolderReference(this))),
                close = EmptyImportDismissReference(this),
            )
            else -> {
                val items = operation.items
                // The added count covers ADDED, RESTORED and MIGRATED together. Example: items
                // ADDED, RESTORED, EXISTING, EXISTING, FAILED give 2 added, 2 existing and 1
                // failed.
                val counts = text(
                    R.string.ui_value_added_value_existing_value_failed,
                    items.count { it.status in setOf(BatchImportStatus.ADDED, BatchImportStatus.RESTORED, BatchImportStatus.MIGRATED) },
                    items.count { it.status == BatchImportStatus.EXISTING },
                    items.count { it.status == BatchImportStatus.FAILED },
                )
                // The title depends on whether the task was cancelled. The body is the counts line
                // plus the message and the warning when present, one per line.
                dialog.page(
                    text(if (operation.state == ImportState.CANCELLED) R.string.message_import_stopped else R.string.ui_import_complete),
                    listOfNotNull(counts, operation.message, operation.warning).joinToString("\n"),
                    buttons = listOf(
                        ImportTaskAction(text(R.string.ui_keep_adding), action = importActionShowHomeRef(this)),
                        ImportTaskAction(text(R.string.ui_done), true, importActionDismissRef(this)),
                    ),
                    close = importActionDismissRef(this),
                )
            }
        }
    }

    fun requestBatchCancellation() {
        // Set before drawing, so progress renders arriving meanwhile skip the progress page; both
        // answers clear it. Continue redraws the current task, and Stop cancels it.
        stopConfirmation = true
        importDialog().page(
            text(R.string.ui_stop_importing),
            text(R.string.ui_stop_after_the_current_file_added_games_are_kept),
            buttons = listOf(
                ImportTaskAction(text(R.string.ui_continue)) { stopConfirmation = false; renderImportOperation(imports.current()) },
                ImportTaskAction(text(R.string.ui_stop), true) { stopConfirmation = false; runCatching { imports.cancel() } },
            ),
        )
    }

    fun recoverImportIssue(event: FeedbackEvent) {
        // Each recovery starts its action. Every case except NONE, and ADOPT_NAME without a
        // target, then marks the event ignored, whether or not the action later succeeds.
        when (event.recovery) {
            // Retry re-imports the same source into the same target. With no source uri nothing
            // starts, yet the event is still ignored below.
            FeedbackRecovery.RETRY_FILE -> event.sourceUri?.let { uri ->
                beginPick(ImportKind.SINGLE, event.targetId) {
                    runCatching { imports.startSingle(Uri.parse(uri), event.title, event.targetId) }.onFailure(::showFailure)
                }
            }
            // A target id means a specific missing game; without one, the general file picker
            // opens.
            FeedbackRecovery.CHOOSE_FILE -> event.targetId?.let(::chooseRomForMissingGame) ?: chooseRomFile()
            FeedbackRecovery.CHOOSE_FOLDER -> chooseRomFolder()
            FeedbackRecovery.ADOPT_NAME -> {
                val target = event.targetId ?: return
                // With no stored choice, the name fix uses ORGANIZE in the UI language. Success
                // refreshes the shelf.
                runCatching { library.fixImportName(target, event.nameChoice ?: ImportNameChoice(ImportNameMode.ORGANIZE, settingsStore.uiLanguage())) }
                    .onSuccess { root.refreshWallLibrary() }
                    .onFailure(::showFailure)
            }
            FeedbackRecovery.NONE -> return
        }
        AppFeedback.session.ignore(event.key)
    }

    /** The naming choice for the picking task, then proceed opens the picker. */
    fun acceptImportNames(
        memory: NameOrganizationPreferences,
        proceed: () -> Unit,
        choice: ImportNameChoice,
        remember: Boolean,
    ) {
        // The choice is saved only when asked, then applied to the picking task. If either step
        // fails, the error shows and proceed never runs, so no picker opens.
        runCatching {
            if (remember) memory.remember(choice)
            imports.chooseNames(choice)
        }.onFailure { showFailure(it); return }
        proceed()
    }

    // ROM pickers.

    fun chooseRomFolder() = beginPick(ImportKind.BATCH, null) {
        // Asks for a folder tree with read access that can be made persistent, so the batch can
        // keep reading after the pick.
        startPicker(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            ),
            REQUEST_ROM_FOLDER,
        )
    }

    /**
     * The general file pick allows several files; the two pickers below take one.
     */
    fun chooseRomFile() = beginPick(ImportKind.SINGLE, null) { startPicker(romFileIntent(true), REQUEST_ROM_FILE) }

    fun openSingleRomPicker() = beginPick(ImportKind.SINGLE, null) { startPicker(romFileIntent(false), REQUEST_ROM_FILE) }

    fun chooseRomForMissingGame(gameId: String) =
        beginPick(ImportKind.SINGLE, gameId) { startPicker(romFileIntent(false), REQUEST_ROM_FILE) }

    private fun romFileIntent(multiple: Boolean) = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .setType("*/*")
        .addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)

    /**
     * Registers the pick with the coordinator first. If that throws, the error shows and no picker
     * opens.
     */
    private fun beginPick(kind: ImportKind, targetId: String?, launch: () -> Unit) {
        val operation = runCatching { imports.pick(kind, targetId) }.getOrElse { showFailure(it); return }
        val memory = NameOrganizationPreferences(this)
        val remembered = memory.current()
        when {
            // A retarget for a known game, or a task that already carries a name choice, needs no
            // naming question.
            targetId != null || operation.nameChoice != null -> launch()
            // A remembered choice is applied without saving it again.
            remembered != null -> acceptImportNames(memory, launch, remembered, false)
            else -> {
                // Otherwise the naming question is asked. Cancelling it cancels the pick;
                // accepting goes through acceptImportNames and then opens the picker.
                importDialog().nameChoice(
                    settingsStore.uiLanguage(),
                    ::cancelPick,
                    WithImportNamesAcceptor(this, memory, launch),
                )
                importDialog?.show()
            }
        }
    }

    private fun romsPicked(data: Intent?) {
        // Several files arrive in clipData and a single one in data. A null intent, as on cancel,
        // yields an empty list.
        val uris = data?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(data?.data)
        // Nothing picked ends the task and closes the surface.
        if (uris.isEmpty()) return cancelPick()
        runCatching {
            val access = RomSourceAccess(this)
            // Read access is retained for each uri with the result's grant flags. Identical
            // warnings are merged and joined one per line. data is non-null here because at least
            // one uri came from it.
            val warning = uris.map { access.retainRead(it, data!!.flags) }.distinct().joinToString("\n")
            if (uris.size == 1) {
                // The name is best effort: a document that can't be inspected gives an empty name.
                val name = runCatching { access.inspect(uris[0]).name }.getOrNull().orEmpty()
                // A single file keeps the task's target id, so a missing-game retarget applies to
                // it.
                imports.startSingle(uris[0], name, imports.current()?.targetId, warning)
            } else {
                imports.startFiles(uris, warning)
            }
        }.onFailure { showFailure(it); return }
        // Shows the dialog so the import renders have somewhere to draw. On failure, the return
        // above skips this step.
        importDialog().show()
    }

    /** A pick that ends without a choice: the task is cancelled and the import surface closes. */
    private fun cancelPick() {
        // Drops the picking task first, then closes the surface.
        imports.cancelPicker()
        dismissImportSurface()
    }

    private fun romFolderPicked(uri: Uri?) {
        if (uri == null) return cancelPick()
        // A failure to keep the permission is ignored, and the batch still starts.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        runCatching { imports.startBatch(uri) }.onFailure { showFailure(it); return }
        importDialog().show()
    }

    // Covers.

    fun chooseCover(gameId: String) {
        // The game id survives until onActivityResult reads it, even across recreation.
        pendingGameId = gameId
        startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_COVER)
    }

    private fun coverPicked(gameId: String, uri: Uri) {
        // The busy state is on while the worker runs and is cleared in done on either outcome.
        root.coverImporting(gameId, true)
        background({
            // The image is copied first. If the library can't point at the copy, the copy is
            // removed and the error rethrown, so done sees a failure.
            val cover = CoverStorage(this).import(gameId, uri)
            runCatching { library.setCustomCover(gameId, cover.path) }
                .onFailure { CoverStorage(this).remove(cover.path) }
                .getOrThrow()
        }) { result ->
            root.coverImporting(gameId, false)
            // Visuals refresh on both outcomes; the message is either success or the error text.
            root.refreshCoverVisuals()
            result.onSuccess { root.operationFeedback(text(R.string.message_cover_saved), FeedbackKind.SUCCESS, gameId, "cover") }
                .onFailure { root.operationFeedback(it.message.orEmpty(), FeedbackKind.ERROR, gameId, "cover") }
        }
    }

    fun downloadCover(gameId: String) {
        root.coverImporting(gameId, true)
        background({
            // The manual run gets the library, the flow and attempt stores, the network check,
            // identity preparation and the downloader.
            CoverFlowRunner(
                library,
                CoverFlowStore(this),
                CoverAttemptStore(this),
                ::network,
                prepareGameForCoverRef(this),
                coverDownloader::download,
            ).run(gameId, manual = true)
        }) { result ->
            root.coverImporting(gameId, false)
            root.refreshCoverVisuals()
            // A result supplies its own message; an exception supplies its message, or empty text
            // if it has none.
            val message = result.fold({ it.message }, { it.message.orEmpty() })
            // Only COMPLETE counts as success; any other returned state is shown as a warning.
            val done = result.getOrNull()?.state == CoverFlowState.COMPLETE
            root.operationFeedback(message, if (done) FeedbackKind.SUCCESS else FeedbackKind.WARNING, gameId, "cover")
        }
    }

    /** Fills in the ROM's identity when the entry lacks it, so covers can be matched by it. */
    fun prepareGameForCover(game: GameEntry): GameEntry {
        // An entry that has both CRC32 and SHA-1 is returned as it is.
        if (game.romCrc32 != null && game.sha1 != null) return game
        // Only managed ROMs that are available get read from disk.
        if (!game.managed || library.availability(game) != RomAvailability.AVAILABLE) return game
        // The ROM uri's path is used as a local file path; a uri without a path throws.
        val file = java.io.File(requireNotNull(Uri.parse(game.romUri).path))
        // Unreadable metadata leaves the entry as it was.
        val metadata = GbaRomMetadataReader.read(file) ?: return game
        // The database identifies the ROM from its metadata and file length. The updated entry is
        // what the cover flow continues with.
        return library.updateIdentity(game.id, metadata, GbaGameDatabase(this).identify(metadata, file.length()))
    }

    private fun network(): Pair<Boolean, Boolean> {
        // Returns the pair (online, metered). Without the service, the result is offline and
        // unmetered. Metered is read even when there is no active network.
        val connectivity = getSystemService(ConnectivityManager::class.java) ?: return false to false
        return (connectivity.activeNetwork != null) to connectivity.isActiveNetworkMetered
    }

    fun openLocalCoverBatch() {
        // The import dialog closes because the batch panel takes its place.
        importDialog?.dismiss()
        importDialog = null
        // A panel already open is dismissed before its replacement.
        coverBatch?.dismiss()
        // The file pick allows several images. The folder pick asks only for read access, without
        // persistence. Closing the panel clears the field and refreshes covers.
        coverBatch = LocalCoverBatchPanel(
            this,
            { startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_COVER_BATCH_FILES) },
            { startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_COVER_BATCH_FOLDER) },
            openLocalCoverBatchShowImportHomeRef(this),
        ) {
            coverBatch = null
            root.refreshCoverVisuals()
        }.also { it.show() }
    }

    // Saves.

    private fun storage(game: GameEntry) = SessionStorage(this, game.id, coreSelectionStore.resolvedCoreId(game))

    fun chooseSaveImport(game: GameEntry) {
        // Remembered so the result can find the game.
        pendingGameId = game.id
        startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_SAVE_IMPORT)
    }

    /** A save that carries clock data is exported whole (mGBA's format) once complete confirms it. */
    fun chooseSaveExport(game: GameEntry, complete: Boolean = false) {
        // No save, or one that can't be read, ends here with an info message.
        val bytes = runCatching { storage(game).readCanonicalSaveRam() }.getOrNull()
            ?: return root.operationFeedback(text(R.string.ui_this_game_has_no_in_game_save_to_export), FeedbackKind.INFO, game.id, "save")
        // A save with clock data asks first. Continuing calls this method again with complete =
        // true, which skips the question.
        if (!complete && GbaSaveImage.parse(bytes)?.rtc != null) {
            PocketModalDialogBuilder(this)
                .setTitle(text(R.string.save_rtc_notice_title))
                .setMessage(text(R.string.save_rtc_format_notice))
                .setNegativeButton(text(R.string.ui_cancel), null)
                .setPositiveButton(text(R.string.save_rtc_export_continue)) { _, _ -> chooseSaveExport(game, true) }
                .show()
            return
        }
        // Set only once the picker is actually about to open.
        pendingGameId = game.id
        startPicker(
            Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, SaveExportNames.safe(game.displayTitle) + ".sav"),
            REQUEST_SAVE_EXPORT,
        )
    }

    /** Restores the protection point taken before the latest save import. */
    fun chooseSaveBackupRestore(game: GameEntry) {
        // Without an undo point, or if reading one fails, only an info message appears.
        val port = SessionStorageSaveRamTransferAdapter(storage(game))
        if (runCatching { port.readUndoPoint() }.getOrNull() == null) {
            return root.operationFeedback(text(R.string.ui_this_game_has_no_safety_backup_to_restore), FeedbackKind.INFO, game.id, "save")
        }
        PocketModalDialogBuilder(this)
            .setTitle(text(R.string.ui_restore_the_latest_safety_backup))
            .setNegativeButton(text(R.string.ui_cancel), null)
            .setPositiveButton(text(R.string.ui_restore_backup)) { _, _ ->
                saveTask(game, text(R.string.ui_latest_backup_restored)) { SaveRamImportCoordinator(port).undo(port.readCanonical()) { true } }
            }
            .show()
    }

    private fun saveImportPicked(game: GameEntry, uri: Uri) = saveTask(game, text(R.string.ui_in_game_save_imported)) {
        // The input is limited to MAX_SAVE_IMPORT_BYTES (64 MiB) and then read whole.
        // openInputStream returning null throws.
        val bytes = SaveManagementTransferLimits.input(requireNotNull(contentResolver.openInputStream(uri)), MAX_SAVE_IMPORT_BYTES).use { it.readBytes() }
        val storage = storage(game)
        // More than 4 bytes starting with 'P' 'K' go to the package decoder. Anything else, short
        // files included, is imported as raw save RAM.
        if (bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            val saved = MelraViaSavePackageCodec.decode(bytes)
            // A package needs the resolved core's identity. A null identity throws, which saveTask
            // reports as a failure.
            val core = requireNotNull(coreRepository.buildIdentity(coreSelectionStore.resolvedCoreId(game)))
            val identity = GameIdentity.from(game)
            // Only states the compatibility policy marks as compatible are imported. The base RAM
            // is the current canonical save when one exists, otherwise the package's own save RAM.
            MelraViaPackageImportCoordinator(SessionStorageSaveRamTransferAdapter(storage), SessionStorageMelraViaStateTransferAdapter(storage, core))
                .import(saved, MelraViaStateCompatibilityPolicy.select(saved.states, identity, core).compatible, identity, core, storage.readCanonicalSaveRam() ?: saved.saveRam) { true }
        } else {
            // Raw saves go through the library import coordinator under the "library-import"
            // label.
            LibrarySaveRamImportCoordinator(SessionStorageSaveRamTransferAdapter(storage)).import(bytes, "library-import")
        }
    }

    /** The save management export: the session gate, the portable clock form and the revision checks. */
    private fun saveExportPicked(game: GameEntry, uri: Uri) = background({
        // The repository is refreshed so its model lists the current saves before one is chosen.
        val repository = SaveManagementRepository(this).apply { refresh() }
        // Takes the game's first SAV entry. If there is none, first throws and the export failure
        // message appears.
        val current = repository.model.entries(game.id).first { it.kind == SaveManagementModel.Kind.SAV }
        // "wt" truncates the file, so a reused destination doesn't keep old trailing bytes.
        repository.export(setOf(current.id), requireNotNull(contentResolver.openOutputStream(uri, "wt")), single = true)
    }) { result ->
        result.onSuccess { root.operationFeedback(text(R.string.ui_in_game_save_exported), FeedbackKind.SUCCESS, game.id, "save") }
            .onFailure { root.operationFeedback(text(R.string.ui_could_not_export_sav), FeedbackKind.ERROR, game.id, "save") }
    }

    /** Runs a save job off the main thread; the home shows its outcome and the new save state. */
    private fun saveTask(game: GameEntry, success: String, job: () -> SaveRamImportResult) = background(job) { result ->
        root.refreshSaveState()
        // An exception becomes Failed("IO", message), so both outcomes go through the same
        // feedback.
        when (val value = result.getOrElse { SaveRamImportResult.Failed("IO", it.message.orEmpty()) }) {
            is SaveRamImportResult.Succeeded -> root.operationFeedback(
                if (value.importedStateCount > 0) text(R.string.ui_in_game_save_and_1value_save_states_imported, value.importedStateCount) else success,
                FeedbackKind.SUCCESS, game.id, "save",
            )
            is SaveRamImportResult.Failed -> root.operationFeedback(text(R.string.ui_could_not_import_save_1value, value.message), FeedbackKind.ERROR, game.id, "save")
        }
    }

    fun requestSaveFailureNoticeCheck() {
        // Posted rather than run directly, so the check happens after the current main-thread
        // work, such as a dismissal in progress.
        window.decorView.post(::showSaveFailureNotice)
    }

    private fun showSaveFailureNotice() {
        // A notice shows only while the activity is resumed and not finishing, no other notice is
        // up, and the home allows it.
        if (!resumed || isFinishing || noticeDialog != null || !root.canShowSaveFailureNotice()) return
        // A store that can't be read counts as having no notices. The first notice not yet shown
        // by this instance is picked.
        val notice = runCatching { noticeStore.pending() }.getOrDefault(emptyList())
            .firstOrNull { it.noticeId !in deferredNotices } ?: return
        // The first match wins: unreadable, then pending, then an auto state with verified paired
        // RAM, then failed, else unverified. Example: a readable RAM notice with status FAILED
        // gives ram_failed.
        val reason = when {
            !notice.readable -> R.string.save_failure_notice_read_failed
            notice.status == SavePersistenceNoticeStatus.PENDING -> R.string.save_failure_notice_pending
            notice.kind == SavePersistenceNoticeKind.AUTO_STATE && notice.pairedRamVerified ->
                if (notice.status == SavePersistenceNoticeStatus.FAILED) R.string.save_failure_notice_auto_only_failed else R.string.save_failure_notice_auto_only_unconfirmed
            notice.status == SavePersistenceNoticeStatus.FAILED ->
                if (notice.kind == SavePersistenceNoticeKind.RAM) R.string.save_failure_notice_ram_failed else R.string.save_failure_notice_auto_failed
            else -> R.string.save_failure_notice_unverified
        }
        // An unknown game id falls back to a generic name.
        val title = library.findById(notice.gameId)?.displayTitle ?: text(R.string.save_failure_notice_game_fallback)
        val message = text(R.string.save_failure_notice_message, title, text(reason)) +
            if (notice.durable) "" else "\n\n" + text(R.string.save_failure_notice_memory_only)
        // Marked before showing, so Later, or any other way of dismissing, doesn't bring the same
        // notice back.
        deferredNotices += notice.noticeId
        noticeDialog = PocketModalDialogBuilder(this)
            .setTitle(text(R.string.save_failure_notice_title))
            .setMessage(message)
            .setNegativeButton(text(R.string.save_failure_notice_later), null)
            .setNeutralButton(text(R.string.save_failure_notice_acknowledge)) { _, _ -> confirmNoticeReviewed(notice) }
            .setPositiveButton(text(R.string.save_failure_notice_review)) { _, _ -> openSaveManagementSettings() }
            .create()
            .apply { setOnDismissListener { noticeDialog = null; requestSaveFailureNoticeCheck() } }
            .also { it.show() }
    }

    private fun confirmNoticeReviewed(notice: SavePersistenceNotice) {
        PocketModalDialogBuilder(this)
            .setTitle(text(R.string.save_failure_notice_confirm_title))
            .setMessage(text(R.string.save_failure_notice_confirm_message))
            .setNegativeButton(text(R.string.ui_cancel), null)
            .setPositiveButton(text(R.string.save_failure_notice_confirm_action)) { _, _ ->
                if (!noticeStore.markReviewed(notice.noticeId, notice.revision).successful) {
                    root.operationFeedback(text(R.string.save_failure_notice_ack_failed), FeedbackKind.ERROR)
                }
            }
            .show()
    }

    // The recent session's health and the diagnostics export.

    private fun showSessionHealthNotice() {
        // Nothing pending returns quietly.
        val (snapshot, assessment) = sessionHealth.pendingStartupNotice() ?: return
        // Marked as shown before the dialog appears, so the notice is offered only once.
        sessionHealth.markStartupNoticeShown(snapshot.sessionStartedAt)
        // This uses the noticeDialog slot, so save-failure notices wait until it is dismissed.
        noticeDialog = PocketModalDialogBuilder(this)
            .setTitle(assessment.userSummary())
            .setMessage(RecentSessionHealthPresentation.detailLines(snapshot, assessment).joinToString("\n"))
            .setNegativeButton(text(R.string.ui_not_now), null)
            .setPositiveButton(text(R.string.ui_export)) { _, _ -> exportDiagnostics() }
            .create()
            .apply { setOnDismissListener { noticeDialog = null; requestSaveFailureNoticeCheck() } }
            .also { it.show() }
    }

    /** Packs the app as it is, the recent session and the run log; once the user agrees, asks where to write it. */
    private fun exportDiagnostics() {
        // The recent record may be null; its snapshot fields are then null and the draft is marked
        // as having no session health.
        val record = sessionHealth.readRecord()
        val settings = settingsStore.load()
        val games = library.all()
        // Each game's file is checked once; external games are never checked on disk.
        val availability = games.groupingBy(library::availability).eachCount()
        val (online, metered) = network()
        // The app version comes from the package manager; longVersionCode is narrowed to Int.
        val app = packageManager.getPackageInfo(packageName, 0)
        // Puts device, network, library counts, settings, installed cores and the session record
        // into one snapshot. For the network kind, offline gives NONE regardless of the metered
        // value.
        val snapshot = DiagnosticSnapshot(
            appVersion = app.versionName.orEmpty(), appVersionCode = app.longVersionCode.toInt(),
            generatedAt = System.currentTimeMillis(), manufacturer = Build.MANUFACTURER, model = Build.MODEL,
            androidRelease = Build.VERSION.RELEASE, sdkInt = Build.VERSION.SDK_INT, supportedAbis = Build.SUPPORTED_ABIS.toList(),
            networkKind = if (!online) "NONE" else if (metered) "METERED" else "UNMETERED",
            gameCount = games.size,
            availableManagedGameCount = availability[RomAvailability.AVAILABLE] ?: 0,
            missingManagedGameCount = availability[RomAvailability.MISSING] ?: 0,
            externalGameCount = availability[RomAvailability.EXTERNAL] ?: 0,
            installedSkinCount = DeltaSkinRepository(this).installed().size,
            defaultGbaCoreId = coreSelectionStore.platformDefault("GBA"),
            experiencePreset = settings.experiencePreset.name, displayPreset = DisplayPreset.from(settings.filter).name,
            displayMode = settings.displayMode.name, orientationPreference = settings.orientationPreference.name,
            hapticStrength = settings.hapticStrength.name, hideTouchWithController = settings.hideTouchWithController,
            cores = coreRepository.catalog.mapNotNull { coreRepository.buildIdentity(it.id) }
                .map { DiagnosticCoreSnapshot(it.coreId, it.artifactVersion, it.buildSha256, it.abi, it.installed) },
            recentSessionHealth = record?.snapshot, recentSessionAssessment = record?.assessment,
        )
        // The package holds the snapshot, the runtime log and every game's display title.
        val bytes = DiagnosticPackageCodec.encode(snapshot, RuntimeDiagnostics(this).read(), games.map { it.displayTitle })
        // The file name is built from the generation time plus the codec's extension.
        val draft = DiagnosticExportDraft.freeze(bytes, "melravia-${snapshot.generatedAt}${DiagnosticPackageCodec.FILE_EXTENSION}", record != null)
        // Prepared before the dialog, so Cancel and Export both act on this draft.
        diagnosticsExport.prepare(draft)
        PocketModalDialogBuilder(this)
            .setTitle(draft.fileName)
            .setMessage(DiagnosticExportDisclosure.message(draft.hasRecentSessionHealth))
            .setNegativeButton(text(R.string.ui_cancel)) { _, _ -> diagnosticsExported(diagnosticsExport.cancel()) }
            .setPositiveButton(text(R.string.ui_export)) { _, _ ->
                if (diagnosticsExport.confirm(draft)) startPicker(
                    Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, draft.fileName),
                    REQUEST_DIAGNOSTICS_EXPORT,
                )
            }
            .show()
    }

    /** Writes the package where the picker points; no destination, or one that can't be opened, ends the export. */
    private fun diagnosticsDestinationPicked(uri: Uri?) = diagnosticsExported(
        uri?.let { runCatching { contentResolver.openOutputStream(it, "wt") }.getOrNull() }
            ?.let { output -> diagnosticsExport.write { bytes -> output.use { it.write(bytes) } } }
            ?: diagnosticsExport.destinationUnavailable(
                if (uri == null) DiagnosticExportTransaction.FAILURE_DESTINATION_MISSING else DiagnosticExportTransaction.FAILURE_DESTINATION_UNAVAILABLE,
            ),
    )

    /** The outcome as the export names it: its phase, or the failure's code. */
    private fun diagnosticsExported(result: DiagnosticExportResult) = root.operationFeedback(
        (result as? DiagnosticExportResult.Failed)?.code ?: diagnosticsExport.snapshot.phase.name,
        when (result) {
            is DiagnosticExportResult.Succeeded -> FeedbackKind.SUCCESS
            is DiagnosticExportResult.Failed -> FeedbackKind.ERROR
            // Cancelled is an object, so it is matched without is.
            DiagnosticExportResult.Cancelled -> FeedbackKind.INFO
        },
    )

    // Background image of the cartridge page.

    fun chooseBackgroundImage() =
        startPicker(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_BACKGROUND)

    /**
     * The new image is imported and selected before the previous one is dropped.
     */
    private fun backgroundPicked(uri: Uri) = background({
        val images = CartridgeBackgroundImageStore(this)
        val previous = settingsStore.load().customBackgroundImageId
        val id = images.importImage(uri)
        // If the selection can't be committed, the new image is discarded and the job fails, so
        // the old background stays.
        if (!settingsStore.commitBackgroundImageSelection(CartridgePageBackgroundMode.CUSTOM_IMAGE, id)) {
            images.discard(id)
            error(text(R.string.ui_the_image_could_not_be_imported_the_current_background_was_kept))
        }
        // The previous image is discarded only after the switch succeeded, and only if its id
        // differs from the new one.
        previous?.takeIf { it != id }?.let(images::discard)
    }) { result ->
        result.onFailure { root.operationFeedback(text(R.string.ui_the_image_could_not_be_imported_the_current_background_was_kept), FeedbackKind.ERROR) }
        // The home and the settings panel refresh on both outcomes.
        root.refreshSettings()
        settingsPanel?.refresh()
    }

    /**
     * Decoding runs on the worker; a failure gives null.
     */
    fun loadBackgroundThumbnail(id: String, width: Int, height: Int, done: (Bitmap?) -> Unit) =
        background({ CartridgeBackgroundImageStore(this).decode(id, width, height) }) { done(it.getOrNull()) }

    fun deleteBackgroundImage(done: (Boolean) -> Unit) = background({
        val previous = settingsStore.load().customBackgroundImageId
        // check throws if the selection can't be committed. The previous image is then kept and
        // done receives false.
        check(settingsStore.commitBackgroundImageSelection(CartridgePageBackgroundMode.CURRENT_CARTRIDGE, null))
        previous?.let(CartridgeBackgroundImageStore(this)::discard)
    }) { result ->
        root.refreshSettings()
        done(result.isSuccess)
    }

    // Cores: remote management is off in this release, so these end in CoreRepository's text.

    fun installOptionalCore() {
        // Only one install runs at a time.
        if (coreInstallToken != null) return
        val token = CoreInstallCancellationToken().also { coreInstallToken = it }
        // Progress starts at CONNECTING, and the home is redrawn before the request goes out.
        coreInstallProgress = CoreInstallProgress(CoreInstallPhase.CONNECTING)
        root.refreshCoreStatus()
        // Progress callbacks are moved to the main thread before they touch state. The final phase
        // is COMPLETED on success, CANCELLED when the token was cancelled, and FAILED otherwise.
        coreRepository.installRemote(
            coreRepository.catalog.first(),
            token,
            { progress -> runOnUiThread { coreInstallProgress = progress; root.refreshCoreStatus() } },
        ) { result ->
            coreInstallToken = null
            coreInstallProgress = CoreInstallProgress(
                when {
                    result.isSuccess -> CoreInstallPhase.COMPLETED
                    token.isCancelled -> CoreInstallPhase.CANCELLED
                    else -> CoreInstallPhase.FAILED
                },
            )
            root.refreshCoreStatus()
            coreResult(result, R.string.ui_mgba_installed)
        }
    }

    fun cancelOptionalCoreInstall() {
        // With no running install, this does nothing.
        coreInstallToken?.cancel()
    }

    fun rollbackOptionalCore() = coreResult(coreRepository.rollbackRemote(coreRepository.catalog.first()), R.string.ui_previous_mgba_version_restored)

    fun removeOptionalCore() {
        val core = coreRepository.catalog.first()
        // The core's id reaches replaceCoreReferences through the callback passed to removeRemote.
        coreResult(coreRepository.removeRemote(core) { coreSelectionStore.replaceCoreReferences(core.id) }, R.string.ui_mgba_removed_saves_kept)
    }

    /**
     * Redraws the status first, then shows the success text or the error's message.
     */
    private fun coreResult(result: Result<*>, success: Int) {
        root.refreshCoreStatus()
        result.onSuccess { root.operationFeedback(text(success), FeedbackKind.SUCCESS) }
            .onFailure { root.operationFeedback(it.message.orEmpty(), FeedbackKind.ERROR) }
    }

    // Onboarding and settings.

    fun completeOnboarding(useController: Boolean) {
        // Onboarding is finished before any settings open.
        settingsStore.completeOnboarding()
        // A language picked in the guide reaches the home.
        root.refreshSettings()
        // Choosing a controller in the guide goes straight to its settings.
        if (useController) openControllerSettings()
    }

    fun openControllerSettings() = openSettings(SettingsDestination.CONTROLLER)

    fun openSaveManagementSettings() = openSettings(SettingsDestination.SAVES)

    internal fun openSettings(destination: SettingsDestination) {
        // The home's layers and any older panel close first. Closing the new panel clears the
        // field and checks notices again.
        root.dismissForImport()
        settingsPanel?.dismiss()
        settingsPanel = LibrarySettingsPanel(
            this,
            root,
            destination,
            coreRepository,
            coreSelectionStore,
            { corePreparationState },
            { coreInstallProgress },
            { coreInstallToken != null },
            panelInstallCoreRef(this),
            panelCancelCoreRef(this),
            panelRollbackCoreRef(this),
            panelRemoveCoreRef(this),
            panelChooseBackgroundImageRef(this),
            LoadBackgroundThumbnailReference(this),
            DeleteBackgroundImageReference(this),
            OpenControllerSettingsReference(this),
            ChooseSaveImportReference(this),
            panelChooseSaveExportRef(this),
            panelChooseSaveBackupRef(this),
            panelRefreshSettingsRef(root),
        ) {
            settingsPanel = null
            requestSaveFailureNoticeCheck()
        }.also { it.show() }
    }

    /** The library changed outside the home (a game removed, a name adopted): show it again. */
    fun libraryChanged(message: String) {
        // Reloads the shelf, then shows the message as a success.
        root.refreshWallLibrary()
        root.operationFeedback(message, FeedbackKind.SUCCESS)
    }

    // Document picker results.

    private fun startPicker(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (missing: ActivityNotFoundException) {
            // When no app can handle a ROM pick, the pending task is cancelled so it doesn't stay
            // in picking.
            if (requestCode == REQUEST_ROM_FILE || requestCode == REQUEST_ROM_FOLDER) imports.cancelPicker()
            root.operationFeedback(text(R.string.ui_import_unavailable), FeedbackKind.ERROR)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick gives null here, so every branch below sees null.
        val picked = data?.takeIf { resultCode == RESULT_OK }
        val uri = picked?.data
        // Looked up again, so a game removed meanwhile yields null and its branch does nothing.
        val game = pendingGameId?.let(library::findById)
        when (requestCode) {
            REQUEST_ROM_FILE -> romsPicked(picked)
            REQUEST_ROM_FOLDER -> romFolderPicked(uri)
            REQUEST_COVER -> if (uri != null && game != null) coverPicked(game.id, uri)
            REQUEST_SAVE_IMPORT -> if (uri != null && game != null) saveImportPicked(game, uri)
            REQUEST_SAVE_EXPORT -> if (uri != null && game != null) saveExportPicked(game, uri)
            REQUEST_BACKGROUND -> uri?.let(::backgroundPicked)
            REQUEST_DIAGNOSTICS_EXPORT -> diagnosticsDestinationPicked(uri)
            REQUEST_COVER_BATCH_FILES, REQUEST_COVER_BATCH_FOLDER -> {
                // Images come from clipData when several were picked, or from the single uri for
                // the files request only. The folder request supplies a tree instead. If nothing
                // was picked, nothing starts.
                val images = picked?.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
                    ?: listOfNotNull(uri.takeIf { requestCode == REQUEST_COVER_BATCH_FILES })
                val tree = uri.takeIf { requestCode == REQUEST_COVER_BATCH_FOLDER }
                if (images.isNotEmpty() || tree != null) LocalCoverBatchCoordinator.get(this).start(images, tree)
            }
            in SaveManagementDocuments.FOLDER..SaveManagementDocuments.EXPORT_FOLDER,
            in AutomaticBackup.FOLDER_REQUEST..AutomaticBackup.EXPORT_FOLDER_REQUEST ->
                settingsPanel?.onActivityResult(requestCode, resultCode, data)
        }
        // Only these three requests use pendingGameId, and it is cleared whatever the outcome.
        if (requestCode in setOf(REQUEST_COVER, REQUEST_SAVE_IMPORT, REQUEST_SAVE_EXPORT)) pendingGameId = null
    }

    /**
     * Creates the dialog on first use and keeps it until dismissImportSurface or the cover batch
     * drops it.
     */
    private fun importDialog(): BatchImportDialog = importDialog ?: BatchImportDialog(this).also { importDialog = it }

    /**
     * Work runs on the single worker. done runs on the main thread, and not at all once the
     * activity is destroyed.
     */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) = worker.execute {
        val result = runCatching(work)
        runOnUiThread { if (!isDestroyed) done(result) }
    }

    /**
     * An exception without a message shows the generic "import unavailable" text.
     */
    private fun showFailure(error: Throwable) =
        root.operationFeedback(error.message ?: text(R.string.ui_import_unavailable), FeedbackKind.ERROR)

    private fun text(id: Int, vararg arguments: Any): String = UiStrings.get(this, id, *arguments)

    /**
     * onActivityResult matches these codes before its range branches, so a code that fell inside
     * those ranges would still be taken by its own earlier branch.
     */
    private companion object {
        const val KEY_SELECTED_GAME = "selectedGameId"
        const val KEY_PENDING_GAME = "pendingGameId"
        const val REQUEST_ROM_FILE = 1101
        const val REQUEST_ROM_FOLDER = 1102
        const val REQUEST_COVER = 1103
        const val REQUEST_BACKGROUND = 1109
        const val REQUEST_SAVE_IMPORT = 1113
        const val REQUEST_SAVE_EXPORT = 1114
        const val REQUEST_COVER_BATCH_FILES = 1115
        const val REQUEST_COVER_BATCH_FOLDER = 1116
        const val REQUEST_DIAGNOSTICS_EXPORT = 1117
        // 64 shl 20 is 67,108,864 bytes, or 64 MiB.
        const val MAX_SAVE_IMPORT_BYTES = 64L shl 20
    }
}
