/*
 * Holds the app's interface text as two positional StringSet instances, one English and one Urdu,
 * and the Compose locals that hand a language and its text down the UI tree. langById turns a
 * stored id into a Lang, stringsFor picks the matching set, and fmt fills the {key} placeholders
 * that many entries carry, such as {n}, {a}, {b}, {name}, {pct}, {email} and {label}. Both locals
 * default to English when no provider sits above a composable. Nothing here links the two locals,
 * so a provider should derive the strings from the same Lang it provides, for example with
 * stringsFor.
 */
package com.lordavan.littlescholars.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Each argument's meaning comes only from its position, so any entry added or moved here must be
 * added or moved at the same position in UrStrings. Otherwise the two languages show different
 * texts in the same slot. The leading boolean is false here and true in UrStrings. Literal counts
 * such as "10 lessons" and "25 stars" are plain text and are not filled by fmt.
 */
val EnStrings = StringSet(
    false,
    "Hi there! 🦉", "Hi {name}! 🦉",
    "Little Scholars · Learn. Play. Grow.",
    "My Stars", "{n} earned", "AI Cards", "For parents",
    "Pick your colours", "Language", "Choose your class",
    "Pick a subject to play",
    "{n} lessons", "coming soon", "{n} questions",
    "New lessons for this subject are coming soon!", "Let's learn first!",
    "Learn", "Let's Play! ▶",
    "{n} fun questions", "Question {a} of {b}",
    "🎉 Great job! That's right.",
    "💡 Need a hint?", "🔊 Hear the hint", "Next ▶", "Finish 🎉",
    "👍 True", "👎 False", "Great work!", "{pct}% correct",
    "Play Again 🔁", "More Lessons 📖", "Wonderful! Three stars!",
    "Well done! Two stars!", "Good job! You finished!", "Look how much you've learned!",
    "Stars", "Lessons", "Day streak", "Badges",
    "Earned", "First Lesson", "Finish your first lesson",
    "Bookworm", "Finish 10 lessons", "Star Collector", "Earn 25 stars",
    "Perfect!", "Get every answer right", "Tech Explorer",
    "Finish a Computers, Internet or AI quiz", "Homework Hero", "Win a homework game",
    "Settings", "Child's name",
    "Type a name", "Colour theme", "Language",
    "Read aloud (voice)", "Speaks questions & hints for young learners",
    "Little Scholars · v1.1.0 · Made with ❤️ for kids", "AI Flashcards",
    "Photo of notes → flashcards (saved on this phone)",
    "📷 Camera", "🖼️ Gallery", "Saved flashcard sets",
    "No sets yet. Take a photo of your child's notes to make the first one! 📸",
    "{n} cards", "Reading the photo…", "Making flashcards…",
    "Couldn't read text. Try a clearer photo.", "On-device — nothing leaves your phone",
    "Parents Only", "Ask a grown-up",
    "What is {a} + {b} ?", "Try again", "Study", "Card {a} of {b}",
    "QUESTION", "ANSWER", "👆 tap to flip", "‹ Back",
    "Done", "This set is empty.", "More games coming soon!", "Lesson {label}",
    "Unit {n}", "Best so far:", "Pick your challenge",
    "Explorer", "A gentle warm-up", "Challenger",
    "Just right for this lesson", "Champion", "The toughest questions",
    "Start Lesson ▶",
    "Locked for now", "Finish the lesson before this one first!",
    "Warm-up", "Quick recap", "Start Questions ▶",
    "Skip", "Try again! 💪", "Questions to review",
    "{n} points", "Next Lesson ▶",
    "Try Champion? 🏆", "Let's warm up first 🌱",
    "Sign In", "Sign Up", "Email", "Password",
    "Your name", "Create Account", "Already have an account? Sign in",
    "Don't have an account? Sign up",
    "Sign Out", "Signed in as {email}", "Account",
    "Playing without an account — sign in to save progress across devices.",
    "Manage Child Profiles",
    "Who's playing?", "+ Add Profile", "Pick an avatar",
    "Pick a grade", "Child's name or nickname", "Save Profile",
    "Remove Profile", "Free roam", "Unlock every lesson for this child",
)

/**
 * Keeps the same order and count of entries as EnStrings. Placeholder keys stay in Latin letters
 * inside the braces, such as {a} and {b}, because fmt matches them by exact text. "زبان" appears
 * twice because the English set also repeats "Language" in two separate slots.
 */
val UrStrings = StringSet(
    true,
    "السلام علیکم! 🦉",
    "السلام علیکم {name}! 🦉",
    "لٹل اسکالرز · سیکھیں، کھیلیں، بڑھیں",
    "میرے ستارے",
    "{n} حاصل کیے",
    "اے آئی کارڈز",
    "والدین کے لیے",
    "اپنے رنگ چنیں",
    "زبان",
    "اپنی جماعت چنیں",
    "کھیلنے کے لیے مضمون چنیں",
    "{n} اسباق",
    "جلد آ رہا ہے",
    "{n} سوالات",
    "اس مضمون کے نئے اسباق جلد آ رہے ہیں!",
    "پہلے سیکھتے ہیں!",
    "سیکھیں",
    "آؤ کھیلیں! ▶",
    "{n} مزے دار سوالات",
    "سوال {a} / {b}",
    "🎉 بہت خوب! یہ درست ہے۔",
    "💡 اشارہ چاہیے؟",
    "🔊 اشارہ سنیں",
    "اگلا ▶",
    "مکمل 🎉",
    "👍 درست",
    "👎 غلط",
    "شاباش!",
    "{pct}% درست",
    "دوبارہ کھیلیں 🔁",
    "مزید اسباق 📖",
    "زبردست! تین ستارے!",
    "بہت اچھے! دو ستارے!",
    "اچھا کام! آپ نے مکمل کیا!",
    "دیکھیں آپ نے کتنا سیکھا!",
    "ستارے",
    "اسباق",
    "روزانہ سلسلہ",
    "تمغے",
    "حاصل",
    "پہلا سبق",
    "اپنا پہلا سبق مکمل کریں",
    "کتابی کیڑا",
    "10 اسباق مکمل کریں",
    "ستارے جمع کرنے والا",
    "25 ستارے حاصل کریں",
    "بہترین!",
    "ہر جواب درست دیں",
    "ٹیک ایکسپلورر",
    "کمپیوٹر، انٹرنیٹ یا AI کا کوئز مکمل کریں",
    "ہوم ورک ہیرو",
    "ہوم ورک کا کھیل جیتیں",
    "ترتیبات",
    "بچے کا نام",
    "نام لکھیں",
    "رنگ تھیم",
    "زبان",
    "بلند آواز سے پڑھیں",
    "چھوٹے بچوں کے لیے سوالات اور اشارے بولتا ہے",
    "لٹل اسکالرز · v1.1.0 · بچوں کے لیے ❤️ سے بنایا گیا",
    "اے آئی فلیش کارڈز",
    "نوٹس کی تصویر → فلیش کارڈز (اسی فون میں محفوظ)",
    "📷 کیمرہ",
    "🖼️ گیلری",
    "محفوظ شدہ سیٹ",
    "ابھی کوئی سیٹ نہیں۔ پہلا بنانے کے لیے اپنے بچے کے نوٹس کی تصویر لیں! 📸",
    "{n} کارڈز",
    "تصویر پڑھی جا رہی ہے…",
    "فلیش کارڈز بن رہے ہیں…",
    "متن نہیں پڑھا جا سکا۔ واضح تصویر لیں۔",
    "آپ کے فون میں — کچھ باہر نہیں جاتا",
    "صرف والدین",
    "کسی بڑے سے پوچھیں",
    "{a} + {b} کتنے ہوتے ہیں؟",
    "دوبارہ کوشش کریں",
    "مطالعہ",
    "کارڈ {a} / {b}",
    "سوال",
    "جواب",
    "👆 پلٹنے کے لیے ٹیپ کریں",
    "‹ پیچھے",
    "مکمل",
    "یہ سیٹ خالی ہے۔",
    "مزید کھیل جلد آ رہے ہیں!",
    "سبق {label}",
    "یونٹ {n}",
    "بہترین نتیجہ:",
    "اپنا چیلنج چنیں",
    "ایکسپلورر",
    "ہلکا سا وارم اپ",
    "چیلنجر",
    "اس سبق کے لیے بالکل مناسب",
    "چیمپئن",
    "سب سے مشکل سوالات",
    "سبق شروع کریں ▶",
    "ابھی بند ہے",
    "پہلے پچھلا سبق مکمل کریں!",
    "وارم اپ",
    "مختصر جائزہ",
    "سوالات شروع کریں ▶",
    "چھوڑیں",
    "دوبارہ کوشش کریں! 💪",
    "دوبارہ دیکھنے کے سوالات",
    "{n} پوائنٹس",
    "اگلا سبق ▶",
    "چیمپئن آزمائیں؟ 🏆",
    "پہلے وارم اپ کرتے ہیں 🌱",
    "سائن ان",
    "سائن اپ",
    "ای میل",
    "پاس ورڈ",
    "آپ کا نام",
    "اکاؤنٹ بنائیں",
    "پہلے سے اکاؤنٹ ہے؟ سائن ان کریں",
    "اکاؤنٹ نہیں ہے؟ سائن اپ کریں",
    "سائن آؤٹ",
    "{email} کے طور پر سائن ان ہیں",
    "اکاؤنٹ",
    "بغیر اکاؤنٹ کے کھیل رہے ہیں — پیش رفت محفوظ کرنے کے لیے سائن ان کریں۔",
    "بچوں کی پروفائلز",
    "کون کھیل رہا ہے؟",
    "+ پروفائل شامل کریں",
    "ایک اوتار چنیں",
    "جماعت چنیں",
    "بچے کا نام یا عرفی نام",
    "پروفائل محفوظ کریں",
    "پروفائل ہٹائیں",
    "آزادانہ رسائی",
    "اس بچے کے لیے ہر سبق کھول دیں",
)

/**
 * With staticCompositionLocalOf, a new provided value recomposes the whole subtree under the
 * provider rather than only the readers. That suits values like these, which change rarely.
 */
val LocalLang: ProvidableCompositionLocal<Lang> = staticCompositionLocalOf { Lang.EN }
/**
 * Defaults to EnStrings so previews and composables without a provider still get text, matching
 * LocalLang's default of Lang.EN.
 */
val LocalStrings: ProvidableCompositionLocal<StringSet> = staticCompositionLocalOf { EnStrings }

/**
 * Only the exact id "ur" selects Urdu. Any other id, including null, an empty one or "UR", falls back to
 * English.
 */
fun langById(id: String?): Lang = if (id == "ur") Lang.UR else Lang.EN

/**
 * Any Lang other than UR gets English, so a Lang value added later would fall back to EnStrings
 * until a branch is added here.
 */
fun stringsFor(lang: Lang): StringSet = if (lang == Lang.UR) UrStrings else EnStrings

/** Replaces each {key} in the template with its value. */
fun fmt(template: String, vararg pairs: Pair<String, Any>): String {
    // Starts from the template and rebuilds the string once for each pair. With no pairs, the
    // template comes back unchanged.
    var s = template
    // String.replace changes every occurrence, so a key that appears twice is filled twice. Pairs
    // are applied in order. A value that itself contains "{x}" is rewritten by a later pair with
    // key "x". Placeholders with no pair stay as literal braces. Example: fmt("Question {a} of
    // {b}", "a" to 3, "b" to 10) gives "Question 3 of 10".
    pairs.forEach { (k, v) -> s = s.replace("{$k}", v.toString()) }
    return s
}
