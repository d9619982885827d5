package com.lordavan.littlescholars.content

/** Pointer to a lesson by course, topic, module and lesson index. */
data class LessonRef(
    val courseId: String,
    val topicId: String,
    val moduleIndex: Int,
    val lessonIndex: Int
) { val label get() = "$moduleIndex.$lessonIndex" }
