/*
 * The four tones that statusTone returns and toneColor maps to colours.
 */
package com.melravia.app.ui

enum class FeedbackTone { INFO, SUCCESS, WARNING, ERROR }
