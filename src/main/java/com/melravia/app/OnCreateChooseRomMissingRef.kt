/*
 * Binds a LibraryDemoActivity into a one-argument callback that passes a game id to
 * chooseRomForMissingGame.
 */
package com.melravia.app

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCreateChooseRomMissingRef(
    receiver: LibraryDemoActivity
) : FunctionReferenceImpl(
    1,
    receiver,
    LibraryDemoActivity::class.java,
    "chooseRomForMissingGame",
    "chooseRomForMissingGame(Ljava/lang/String;)V",
    0
),
    Function1<String, Any?> {
    /**
     * The id goes through unchanged; the cast recovers the activity the base class stores untyped.
     */
    override fun invoke(gameId: String) = (receiver as LibraryDemoActivity).chooseRomForMissingGame(gameId)
}

internal fun onCreateChooseRomMissingRef(receiver: LibraryDemoActivity): (String) -> Unit = OnCreateChooseRomMissingRef(receiver) as (String) -> Unit
