/*
 * Maps grade ids to display labels and checks ids against this fixed list.
 */
package com.lordavan.littlescholars.content

/**
 * Grade/age bands the account surface labels a child with.
 */
object AccountGrades {

    data class GradeOption(val id: String, val label: String)

    val ALL: List<GradeOption> = listOf(
        GradeOption("pg", "Playgroup"),
        GradeOption("kg", "Kindergarten"),
        GradeOption("g1", "Grade 1"),
        GradeOption("g2", "Grade 2"),
        GradeOption("g3", "Grade 3"),
        GradeOption("g4", "Grade 4"),
        GradeOption("g5", "Grade 5"),
    )

    /**
     * Unknown ids fall back to the upper-cased id, so "g6" shows as "G6". Matching is
     * case-sensitive, so "KG" is also unknown and shows as "KG".
     */
    fun label(id: String): String = ALL.firstOrNull { it.id == id }?.label ?: id.uppercase()

    fun isValid(id: String?): Boolean = id != null && ALL.any { it.id == id }
}
