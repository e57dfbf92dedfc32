/*
 * Recovery actions an event may offer. NONE is the FeedbackEvent default.
 */
package com.melravia.app

enum class FeedbackRecovery { RETRY_FILE, CHOOSE_FILE, CHOOSE_FOLDER, ADOPT_NAME, NONE }
