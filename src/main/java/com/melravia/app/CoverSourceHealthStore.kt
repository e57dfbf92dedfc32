package com.melravia.app

import android.content.Context

/**
 * Health of the online cover sources. This release downloads no covers
 * (ReleasePrivacyPolicy.ONLINE_COVERS is false), so there is nothing to record.
 */
class CoverSourceHealthStore(@Suppress("UNUSED_PARAMETER") context: Context)
