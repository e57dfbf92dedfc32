/*
 * Binds a LibraryDemoActivity into a callback taking a Boolean, which it forwards as useController
 * to completeOnboarding.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateCompleteOnboardingRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "completeOnboarding",
    "completeOnboarding(Z)V",
    0
),
    Function1<Boolean, Any?> {
    /**
     * The Z in the signature is the JVM descriptor for that boolean parameter.
     */
    override fun invoke(useController: Boolean) = (receiver as LibraryDemoActivity).completeOnboarding(useController)
}

internal fun onCreateCompleteOnboardingRef(receiver: LibraryDemoActivity): (Boolean) -> Unit = OnCreateCompleteOnboardingRef(receiver) as (Boolean) -> Unit
