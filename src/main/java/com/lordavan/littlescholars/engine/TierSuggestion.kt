/*
 * Result of suggestTier: move one tier up or down, or stay put.
 */
package com.lordavan.littlescholars.engine

sealed class TierSuggestion {
    /**
     * up is true only when tier is current plus one.
     */
    data class Change(val tier: Int, val up: Boolean) : TierSuggestion()
    object None : TierSuggestion()
}
