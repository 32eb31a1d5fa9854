package ru.ellalin.tsd

// Статусы задания.
object TaskState { const val WAIT = 0; const val SCANNED = 1; const val BOUND = 2; const val REJECTED = 3 }
