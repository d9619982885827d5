/*
 * Closed set of step kinds: Match holds a PicItem list, while FindPicture and FindWord each hold a
 * target plus option PicItems.
 */
package com.lordavan.littlescholars.ui.screens

import com.lordavan.littlescholars.content.PicItem

internal sealed class PmStep {
    data class Match(val items: List<PicItem>) : PmStep()
    data class FindPicture(val target: PicItem, val options: List<PicItem>) : PmStep()
    data class FindWord(val target: PicItem, val options: List<PicItem>) : PmStep()
}
