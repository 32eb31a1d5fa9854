/*
 * Holds one batch's identity, status and task counters, with isWb derived from source.
 */
package ru.ellalin.tsd

/** Батч задач. */
data class TaskBatch(
    val id: Long,
    val owner: String,
    val source: String,
    val title: String,
    val lastSeq: Int,
    val status: String,
    val total: Int,
    val done: Int,
    val queued: Int,
) {
    /**
     * Case-sensitive exact match, so "WB" gives false.
     */
    val isWb: Boolean get() = source == "wb"
}
