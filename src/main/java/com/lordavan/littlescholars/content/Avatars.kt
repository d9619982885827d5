/*
 * Lists the emoji avatars a child can pick, keyed by id, and resolves or validates an id against
 * that list.
 */
package com.lordavan.littlescholars.content

/**
 * The emoji "avatar" tiles a child picks for themselves.
 */
object Avatars {

    data class AvatarOption(val id: String, val emoji: String, val label: String)

    val ALL: List<AvatarOption> = listOf(
        AvatarOption("owl", "\uD83E\uDD89", "Owl"),
        AvatarOption("fox", "\uD83E\uDD8A", "Fox"),
        AvatarOption("cat", "\uD83D\uDC31", "Cat"),
        AvatarOption("panda", "\uD83D\uDC3C", "Panda"),
        AvatarOption("lion", "\uD83E\uDD81", "Lion"),
        AvatarOption("rabbit", "\uD83D\uDC30", "Rabbit"),
        AvatarOption("elephant", "\uD83D\uDC18", "Elephant"),
        AvatarOption("unicorn", "\uD83E\uDD84", "Unicorn"),
        AvatarOption("dinosaur", "\uD83E\uDD96", "Dinosaur"),
        AvatarOption("penguin", "\uD83D\uDC27", "Penguin"),
        AvatarOption("monkey", "\uD83D\uDC35", "Monkey"),
        AvatarOption("turtle", "\uD83D\uDC22", "Turtle"),
    )

    /**
     * A null or unknown id returns the same emoji string as the "owl" entry, so callers always get
     * a glyph.
     */
    fun emoji(id: String?): String = ALL.firstOrNull { it.id == id }?.emoji ?: "\uD83E\uDD89"

    /**
     * Unlike emoji, this rejects null and unknown ids, so check an id here before storing it.
     */
    fun isValid(id: String?): Boolean = id != null && ALL.any { it.id == id }
}
