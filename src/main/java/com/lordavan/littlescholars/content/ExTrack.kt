/*
 * Holds a track: title and optional text with Ur forms, a timeline of milestones, its levels, and
 * an optional nextId with its label.
 */
package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

data class ExTrack(
    val id: String,
    val title: String,
    val titleUr: String?,
    val emoji: String,
    val color: String,
    val tagline: String?,
    val taglineUr: String?,
    val intro: String?,
    val introUr: String?,
    val nextId: String?,
    val nextLabel: String?,
    val nextLabelUr: String?,
    val timeline: List<ExMilestone>,
    val levels: List<ExLevel>
) {
    fun titleL(l: Lang): String = pick(title, titleUr, l)
    /**
     * Each of these getters uses the Ur field only under Lang.UR and when it is not blank;
     * otherwise it returns the base field, which may be null.
     */
    fun taglineL(l: Lang): String? = if (l == Lang.UR && !taglineUr.isNullOrBlank()) taglineUr else tagline
    fun introL(l: Lang): String? = if (l == Lang.UR && !introUr.isNullOrBlank()) introUr else intro
    fun nextLabelL(l: Lang): String? = if (l == Lang.UR && !nextLabelUr.isNullOrBlank()) nextLabelUr else nextLabel
}
