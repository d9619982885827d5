package com.lordavan.littlescholars.engine

/** Wrong/seen stats for one (topicId, activityIdx). */
data class ActivityStat(val wrong: Int = 0, val seen: Int = 0)
