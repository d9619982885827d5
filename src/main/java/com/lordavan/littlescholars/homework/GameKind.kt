package com.lordavan.littlescholars.homework

/** The six game types a pack can contain. */
enum class GameKind(val id: String, val emoji: String) {
    /**
     * id is the lowercase string tag for each kind, separate from the enum name.
     */
    Cards("cards", "🃏"),
    Quiz("quiz", "❓"),
    TrueFalse("truefalse", "🤔"),
    Match("match", "🔗"),
    Spell("spell", "🔤"),
    Order("order", "🔢")
}
