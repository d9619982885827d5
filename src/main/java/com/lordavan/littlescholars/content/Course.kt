package com.lordavan.littlescholars.content

/** A whole course = subject + grade + ordered modules. */
data class Course(val id: String, val grade: String, val subject: String, val modules: List<ModuleInfo>) {
    /**
     * Counts topic ids across all modules, e.g. modules of 3 and 4 give 7.
     */
    val lessonCount get() = modules.sumOf { it.topicIds.size }
}
