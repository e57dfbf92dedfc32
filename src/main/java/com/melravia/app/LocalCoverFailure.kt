/*
 * Unchecked exception that carries only a LocalCoverReason, with no message or cause set.
 */
package com.melravia.app

internal class LocalCoverFailure(val reason: LocalCoverReason) : RuntimeException()
