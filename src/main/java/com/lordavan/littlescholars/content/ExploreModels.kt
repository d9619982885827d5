package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * Urdu wins only when non-blank; otherwise English is returned, even if blank.
 */
internal fun pick(en: String, ur: String?, lang: Lang): String =
    if (lang == Lang.UR && !ur.isNullOrBlank()) ur else en
