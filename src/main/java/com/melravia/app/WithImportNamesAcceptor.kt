/*
 * Binds a preferences object and a continuation up front, so a two-argument callback can reach
 * acceptImportNames.
 */
package com.melravia.app

internal class WithImportNamesAcceptor(
    private val activity: LibraryDemoActivity,
    private val memory: NameOrganizationPreferences,
    private val proceed: () -> Unit,
) : Function2<ImportNameChoice, Boolean, Unit> {
    override fun invoke(
        choice: ImportNameChoice,
        rememberChoice: Boolean,
    ) {
        // The two captured values go first, then the callback's own arguments.
        activity.acceptImportNames(memory, proceed, choice, rememberChoice)
    }
}
