/*
 * Walks a folder tree breadth-first from a root, using caller-supplied callbacks to list children
 * and read manifest targets, and turns the files it finds into migration inputs. scan queues pairs
 * of folder id and relative path, checks each listing, records every file as a Located entry and
 * gathers the paths declared by any backup.properties manifest. After the walk it drops files that
 * a manifest declares, by path or by id, and keeps manifests and files with known save extensions.
 * Each save is paired with at most one .rtc sidecar from the same folder.
 */
package com.melravia.app

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

object SaveMigrationDirectoryPlan {
    data class Node(
        val id: String,
        val name: String,
        val directory: Boolean = false,
    )

    data class Input(
        val node: Node,
        val manifest: Boolean = false,
        val rtc: Node? = null,
        val problem: Exception? = null,
        val relativePath: String = "",
    )

    fun scan(
        root: String,
        children: (String) -> List<Node>,
        declared: (String, Node) -> Set<String>,
        changed: () -> String,
        maxItems: Int = 100_000,
    ): List<Input> {
        /**
         * Called between steps so that an interrupted thread stops the scan with
         * CancellationException.
         */
        fun cancelled() {
            if (Thread.currentThread().isInterrupted) throw CancellationException()
        }
        val queue = ArrayDeque<Pair<String, String>>().apply { add(root to "") }
        val parents = linkedSetOf<String>()
        val flat = mutableListOf<Located>()
        val manifestTargets = linkedSetOf<String>()
        var items = 0
        while (queue.isNotEmpty()) {
            cancelled()
            val (parent, prefix) = queue.removeFirst()
            // A folder id reached twice means the listing is cyclic or has changed, so the scan
            // aborts with the changed() message.
            if (!parents.add(parent)) throw IllegalArgumentException(changed())
            val entries = children(parent)
            val names = linkedSetOf<String>()
            entries.forEach { node ->
                cancelled()
                // items counts entries across every folder, so maxItems bounds the whole tree
                // rather than one listing.
                if (++items > maxItems) {
                    throw IllegalArgumentException(SaveManagementTransferLimits.exceeded())
                }
                // Rejects self or root references, blank names, dot names, path separators and
                // duplicate names within one folder.
                if (node.id == parent || node.id == root || node.name.isBlank() || node.name == "." || node.name == ".." || node.name.contains('/') || node.name.contains('\\') || !names.add(node.name)) {
                    throw IllegalArgumentException(changed())
                }
            }
            val manifest = entries.firstOrNull {
                !it.directory && it.name == "backup.properties"
            }
            val targets = manifest?.let { evidence ->
                var problem: Exception? = null
                // Cancellation is rethrown and interruption ends in cancelled(); any other error
                // is kept as the problem, with no targets.
                val loaded = try {
                    declared(parent, evidence)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    if (error is InterruptedException) Thread.currentThread().interrupt()
                    cancelled()
                    problem = error
                    emptySet()
                }
                // Every declared name must pass safePath before it gets prefixed.
                loaded.forEach { name ->
                    if (!BackupFolderStore.safePath(name)) throw IllegalArgumentException(changed())
                }
                // With prefix "a/b" and target "x.sav", the stored path is "a/b/x.sav".
                loaded.map { target -> if (prefix.isEmpty()) target else "$prefix/$target" } to problem
            }
            manifestTargets.addAll(targets?.first.orEmpty())
            entries.forEach { node ->
                cancelled()
                // An unreadable manifest keeps only the manifest itself from this folder.
                if (targets?.second == null || node == manifest) {
                    val path = if (prefix.isEmpty()) node.name else "$prefix/${node.name}"
                    // Subfolders are queued with their path, while files are recorded whatever
                    // their name.
                    if (node.directory) queue += node.id to path else {
                        flat += Located(parent, path, node, targets?.second)
                    }
                }
            }
        }
        cancelled()
        val declaredItems = flat.filter { it.path in manifestTargets }
        /**
         * Ids let a declared file be dropped even when the same node shows up under another path.
         */
        val declaredIdentities = declaredItems.mapTo(hashSetOf()) { it.node.id }
        val byParent = flat.groupBy { it.parent }
        return flat.filterNot { it.path in manifestTargets || it.node.id in declaredIdentities }.mapNotNull { item ->
            cancelled()
            val node = item.node
            if (node.name == "backup.properties") Input(
                node,
                manifest = true,
                problem = item.problem,
                relativePath = item.path,
            ) else {
                // The extension is the text after the last dot, lowercased; a name without a dot
                // gives an empty extension and is skipped.
                if (node.name.substringAfterLast('.', "").lowercase() !in setOf("sav", "srm", "sa1", "sa2", "dat", "gsv", "sps", "xps", "melravia-backup", "state")) return@mapNotNull null
                // For "game.sav", both "game.sav.rtc" and "game.rtc" match, ignoring case.
                val sidecars = byParent.getValue(item.parent).filter {
                    it.node.name.equals(node.name + ".rtc", ignoreCase = true) ||
                        it.node.name.equals(node.name.substringBeforeLast('.') + ".rtc", ignoreCase = true)
                }
                if (sidecars.size > 1) throw IllegalArgumentException(changed())
                // A sidecar claimed by a manifest cannot also attach to a loose save.
                if (sidecars.any { it.path in manifestTargets || it.node.id in declaredIdentities })
                    throw IllegalArgumentException(changed())
                Input(node, rtc = sidecars.singleOrNull()?.node, relativePath = item.path)
            }
        }
    }

    /**
     * parent groups siblings for the sidecar lookup, and problem carries a manifest read error.
     */
    private data class Located(
        val parent: String,
        val path: String,
        val node: Node,
        val problem: Exception? = null,
    )
}
