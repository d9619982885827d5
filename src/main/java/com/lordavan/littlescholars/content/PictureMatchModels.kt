package com.lordavan.littlescholars.content

import com.lordavan.littlescholars.ui.Lang

/**
 * Urdu wins only when requested and non-blank; otherwise English text is returned.
 */
internal fun pick(en: String, ur: String?, lang: Lang): String =
    if (lang == Lang.UR && !ur.isNullOrBlank()) ur else en
