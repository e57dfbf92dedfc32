/*
 * Holds the fixed list of bundled third-party components and derives short text from it. The list
 * is built once, in declaration order, and every caller reads the same read-only List.
 * releaseBlockers filters that list. summary combines the list's size with that filter to build a
 * header block. Text for each entry comes from that component's own summaryLine and detailText.
 */
package com.melravia.app

/**
 * Being an object, the catalog is one shared instance whose property initializer runs on first
 * access, including the two UiResourceText.get calls, which ask for UiLanguage.CHINESE. Every
 * entry declares BUNDLED, so each summaryLine ends with that label. The license field is sometimes
 * a free-text phrase rather than a single identifier, and it is shown unchanged.
 */
internal object OpenSourceComponentCatalog {
    /**
     * revision holds a commit hash for code taken from a repository, a release number for
     * published data, and free text such as a checksum or model identifier where there is no
     * commit. In bundledPaths, "<abi>" and "classes*.dex" are patterns covering every native ABI
     * directory or dex file, not literal paths. Paths repeat across entries: the mGBA core and
     * blip_buf share the .so, and three entries share Apache-2.0.txt. So a path cannot identify an
     * entry; the ids are distinct.
     */
    val components: List<OpenSourceComponent> = listOf(
        OpenSourceComponent(
            id = "libretro-database-gba",
            name = "libretro-database GBA catalog",
            license = "CC-BY-SA-4.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/libretro/libretro-database",
            revision = "6fd53f98459c9a29a657c37a2efaac9f7dec25e5",
            bundledPaths = listOf("assets/database/gba_crc_catalog.tsv"),
            attribution = "Copyright libretro-database contributors. 基于固定版本提取 CRC32、容量、序列号、区域和规范标题；派生数据库继续以 CC BY-SA 4.0 提供，可从 APK assets/database 提取，完整许可随应用提供。"
        ),        OpenSourceComponent(
            id = "mgba-libretro",
            name = "mGBA libretro core",
            license = "MPL-2.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/mgba-emu/mgba/tree/26b7884bc25a5933960f3cdcd98bac1ae14d42e2",
            revision = "26b7884bc25a5933960f3cdcd98bac1ae14d42e2",
            bundledPaths = listOf(
                "lib/<abi>/libmgba_libretro.so",
                "assets/sources/melravia-mgba-0.10.5-source.zip",
                "assets/licenses/mgba-MPL-2.0.txt"
            ),
            attribution = UiResourceText.get(R.string.save_core_rtc_attribution, UiLanguage.CHINESE)
        ),
        OpenSourceComponent(
            id = "mgba-blip-buf",
            name = "mGBA blip_buf audio",
            license = "LGPL-2.1-or-later",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/mgba-emu/mgba/blob/26b7884bc25a5933960f3cdcd98bac1ae14d42e2/src/third-party/blip_buf/blip_buf.c",
            revision = "26b7884bc25a5933960f3cdcd98bac1ae14d42e2",
            bundledPaths = listOf(
                "lib/<abi>/libmgba_libretro.so",
                "assets/licenses/mgba-blip-buf-LGPL-2.1.txt"
            ),
            attribution = "Copyright (C) 2003-2009 Shay Green。源码包含在 mGBA 导出包中，可重建与重新链接；允许为调试组件修改而进行逆向工程，并以重新打包方式替换核心。"
        ),        OpenSourceComponent(
            id = "mgba-inih",
            name = "mGBA inih",
            license = "BSD-3-Clause",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/mgba-emu/mgba/blob/26b7884bc25a5933960f3cdcd98bac1ae14d42e2/src/third-party/inih/LICENSE.txt",
            revision = "26b7884bc25a5933960f3cdcd98bac1ae14d42e2",
            bundledPaths = listOf("assets/licenses/mgba-inih-BSD-3-Clause.txt"),
            attribution = "Copyright (c) 2009 Ben Hoyt。完整许可及免责说明随应用提供。"
        ),        OpenSourceComponent(
            id = "libretro-api-header",
            name = "libretro API header",
            license = "MIT",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/libretro/RetroArch",
            revision = "5550a828559a95eac98fb86b83eff5b6912dfdab",
            bundledPaths = listOf("cpp/libretro.h"),
            attribution = "本地文件是固定 upstream libretro.h 的 ABI 子集，不是字节级副本；上游/本地哈希与 MIT 归属记录在 third_party/libretro-api/NOTICE.md。"
        ),        OpenSourceComponent(
            id = "unicode-unihan-pinyin",
            name = "Unicode Unihan Mandarin search readings",
            license = "Unicode-3.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://www.unicode.org/Public/17.0.0/ucd/Unihan.zip",
            revision = "17.0.0",
            bundledPaths = listOf(
                "assets/database/library_pinyin.tsv",
                "assets/licenses/unicode-library-pinyin.txt"
            ),
            attribution = "使用常用汉字读音生成离线拼音检索别名；数据源哈希与生成方式记录在 THIRD_PARTY_NOTICES.md，完整 Unicode 许可随 APK 提供。"
        ),        OpenSourceComponent(
            id = "alibaba-puhuiti-3",
            name = "Alibaba PuHuiTi 3.0",
            license = "Alibaba Font 3.0 legal statement",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://www.yuque.com/yiguang-wkqc2/hgpff0/nus9wiinq4aeiegy",
            revision = "3.0 / official terms retrieved 2026-10-18",
            bundledPaths = listOf(
                "res/font/alibaba_puhuiti_3_55_regular.ttf",
                "res/font/alibaba_puhuiti_3_65_medium.ttf",
                "assets/licenses/alibaba-puhuiti-3-legal.txt"
            ),
            attribution = "Alibaba (China) Co., Ltd. 官方声明允许合法商业及非商业使用。原始字体完整保留，不修改、不子集化、不单独售卖；完整法律声明随应用提供，不主张额外授权。"
        ),        OpenSourceComponent(
            id = "material-icons",
            name = "Google Material Icons",
            license = "Apache-2.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/google/material-design-icons",
            revision = "font SHA256 ef149f08bdd2ff09a4e2c8573476b7b0f3fbb15b623954ade59899e7175bedda",
            bundledPaths = listOf(
                "res/font/material_icons.ttf",
                "assets/licenses/Apache-2.0.txt"
            ),
            attribution = "Copyright Google LLC. 原始字体与官方文件逐字节一致，未修改。"
        ),        OpenSourceComponent(
            id = "feather-icons",
            name = "Feather icons",
            license = "MIT",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/feathericons/feather",
            revision = "Copyright 2013-2023 Cole Bemis",
            bundledPaths = listOf(
                "res/drawable-nodpi/settings_download.xml",
                "res/drawable-nodpi/settings_upload.xml",
                "res/drawable-nodpi/settings_restore.xml",
                "assets/licenses/feather-MIT.txt"
            ),
            attribution = "Copyright (c) 2013-2023 Cole Bemis. SVG 路径转换为 Android vector，保留 MIT 完整通知。"
        ),        OpenSourceComponent(
            id = "filament",
            name = "Google Filament",
            license = "Apache-2.0 and bundled third-party notices",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/google/filament/tree/v1.74.0",
            revision = "1.74.0",
            bundledPaths = listOf(
                "lib/<abi>/libfilament-jni.so",
                "assets/licenses/Apache-2.0.txt",
                "assets/licenses/filament-NOTICE.txt"
            ),
            attribution = "Copyright Google LLC and contributors. Filament Android, utils, gltfio and filamat 1.74.0，未修改依赖；完整传递组件许可另附。"
        ),        OpenSourceComponent(
            id = "vxcl-cartridge",
            name = "Gameboy Advance Cartridge — Vxcl",
            license = "CC-BY-4.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://sketchfab.com/3d-models/gameboy-advance-cartridge-38c1e6702e5d4f21af1d0930689b1d10",
            revision = "Model UID 38c1e6702e5d4f21af1d0930689b1d10",
            bundledPaths = listOf(
                "assets/models/melravia-gba-cartridge.glb",
                "assets/models/melravia-gba-cartridge-production.glb",
                "assets/licenses/model-CC-BY-4.0.txt"
            ),
            attribution = UiResourceText.get(
                R.string.ui_gameboy_advance_cartridge_by_vxcl_https_sketchfab_com_vxclhd_cc_by_4_0_https_creat,
                UiLanguage.CHINESE
            )
        ),        OpenSourceComponent(
            id = "jvm-runtime",
            name = "Kotlin, coroutines and annotations",
            license = "Apache-2.0",
            distribution = OpenSourceComponent.Distribution.BUNDLED,
            sourceUrl = "https://github.com/JetBrains/kotlin/tree/v2.0.21",
            revision = "Kotlin 2.0.21; coroutines 1.9.0; AndroidX annotation 1.9.0; JetBrains annotations 23.0.0",
            bundledPaths = listOf(
                "classes*.dex",
                "assets/licenses/runtime-NOTICES.txt",
                "assets/licenses/Apache-2.0.txt"
            ),
            attribution = "Copyright JetBrains s.r.o., Kotlin contributors and The Android Open Source Project. 完整运行依赖树在发布记录保存，版权通知随应用提供。"
        )
    )

    /**
     * Keeps declaration order and returns only entries whose releaseBlocker is non-null; with no
     * such entry it returns an empty list, which summary treats as nothing to warn about.
     */
    fun releaseBlockers(): List<OpenSourceComponent> = components.filter { it.releaseBlocker != null }

    /**
     * Produces lines joined by "\n" with no trailing newline: a count header, an optional blocker
     * warning, then two fixed closing lines.
     */
    fun summary(): String = buildString {
        // The count covers the whole list, blocked entries included; with the twelve entries
        // declared above, the header reads "组件清单 · 12 项".
        append("组件清单 · ").append(components.size).append(" 项")
        // Computed once, so the emptiness check and the count below come from the same filtered
        // list.
        val blockers = releaseBlockers()
        if (blockers.isNotEmpty()) {
            // Added only when at least one entry is blocked. For example, two blocked entries add
            // a line reporting 2 and pointing to the details, which each component's detailText
            // supplies.
            append("\n公开发布前仍有 ").append(blockers.size).append(" 项阻断，请查看详情。")
        }
        // Appended unconditionally, so even with no blockers the summary still says that asset,
        // privacy and store checks remain before public release, and that ROMs, commercial covers
        // and user-imported skins are outside this list.
        append("\n公开发布前仍需完成应用素材、隐私和商店检查。\nROM、商业封面和用户导入皮肤不属于本清单。")
    }
}
