/*
 * The four severities. FeedbackHost maps each one to a FeedbackTone.
 */
package com.melravia.app

enum class FeedbackKind { ERROR, WARNING, INFO, SUCCESS }
