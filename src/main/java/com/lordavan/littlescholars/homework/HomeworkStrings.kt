/*
 * Holds the child-facing text of the homework game feature as two fixed tables, one English and
 * one Urdu. Each table is passed to the HwStrings constructor as one long list of plain strings in
 * a fixed order. The hwStrings function below returns the Urdu table only for Lang.UR and the
 * English table for every other language. Because arguments are matched by position, the two
 * tables stay in step only while each entry sits in the same slot in both. Inserting, dropping or
 * swapping one label moves every later label into the wrong place. The grouping comments inside
 * the lists name the part of the flow that each run of entries serves.
 */
package com.lordavan.littlescholars.homework

import com.lordavan.littlescholars.ui.Lang

/**
 * Tokens such as {n}, {a} and {b} stay in the text exactly as written, so whatever fills them in
 * has to look for these exact names. The game count is written as a literal 6 in the intro line
 * and the progress line instead of a token, so changing the number of games means editing those
 * lines in both tables. Delete appears twice near the end because two separate slots take it, and
 * the Urdu table words those two slots differently.
 */
private val EN = HwStrings(
    "Homework Helper", "Turn today's homework into 6 fun games", "Start",
    // home - sources
    "Homework Helper", "Show me your homework and I'll make games!",
    "Take a photo", "Snap your book or notes",
    "Pick a picture", "Choose from your photos",
    "Type it in", "Write or paste your homework",
    // input
    "Your homework", "Type or paste your homework here…", "Make my games!",
    "My game packs", "No game packs yet. Make your first one!", "{n} things to play",
    // generating
    "Reading your homework…", "Thinking about it…", "Building 6 games for you…", "Almost ready…",
    "This takes about a minute. Worth the wait!",
    // result
    "Made just for you", "Made on your phone",
    "The smart helper was busy, so your phone made this one.",
    "Add a bit more homework so we can build good games.",
    "I couldn't read that photo. Try a brighter one, or type it in.",
    "Pick a game", "Play them all", "{n} games",
    // game names + blurbs
    "Swipe Cards", "Flip and swipe to learn",
    "Quiz Time", "Pick the right answer",
    "True or False", "Is it right or wrong?",
    "Match Up", "Join each pair",
    "Spell It", "Build the word",
    "Put In Order", "First to last",
    // gameplay labels
    "Swipe ← if you need more practice, → if you knew it",
    "Tap the card to see the answer", "I knew it!", "Practise again",
    "True", "False", "Check", "Next", "Finish",
    "Correct!", "Not quite", "The answer was",
    "Tap the letters in order", "Clear",
    "Tap them from first to last", "Undo",
    "Tap one on the left, then its pair on the right",
    "Well done!", "You got {a} out of {b}",
    "Back to games", "Play again",
    "You finished every game!", "Keep going — {n} left",
    "Delete", "Delete this game pack?",
    "Cancel", "Delete",
    // parent gate
    "Ask a grown-up",
    "A grown-up helps the first time, then you can use it yourself.",
    "What is {a} + {b}?",
    "Try again", "Your homework is used only to make your games.",
)

/**
 * This table has to mirror the English list slot for slot. Its score line puts {b} before {a} to
 * suit Urdu word order. With a = 3 and b = 5, that line still means 3 right out of 5 only if the
 * tokens are replaced by name, not by the order in which they appear.
 */
private val UR = HwStrings(
    "ہوم ورک مددگار", "آج کے ہوم ورک کو 6 مزے دار کھیل بنائیں", "شروع کریں",
    // home - sources
    "ہوم ورک مددگار", "اپنا ہوم ورک دکھائیں، میں کھیل بنا دوں گا!",
    "تصویر لیں", "کتاب یا نوٹس کی تصویر",
    "تصویر چنیں", "اپنی تصویروں میں سے چنیں",
    "خود لکھیں", "ہوم ورک لکھیں یا چسپاں کریں",
    // input
    "آپ کا ہوم ورک", "یہاں اپنا ہوم ورک لکھیں…", "میرے کھیل بنائیں!",
    "میرے کھیل", "ابھی کوئی کھیل نہیں۔ پہلا کھیل بنائیں!",
    "{n} چیزیں کھیلنے کو",
    // generating
    "آپ کا ہوم ورک پڑھا جا رہا ہے…", "سوچا جا رہا ہے…",
    "آپ کے لیے 6 کھیل بن رہے ہیں…", "بس تھوڑا سا اور…",
    "اس میں تقریباً ایک منٹ لگتا ہے۔ انتظار کیجیے!",
    // result
    "خاص آپ کے لیے", "آپ کے فون نے بنایا",
    "سمارٹ مددگار مصروف تھا، اس لیے آپ کے فون نے یہ بنایا۔",
    "تھوڑا اور ہوم ورک لکھیں تاکہ اچھے کھیل بن سکیں۔",
    "یہ تصویر پڑھی نہیں جا سکی۔ روشنی میں دوبارہ لیں یا خود لکھیں۔",
    "کھیل چنیں", "سب کھیلیں", "{n} کھیل",
    // game names + blurbs
    "کارڈ گھمائیں", "پلٹیں اور سیکھیں",
    "سوال جواب", "درست جواب چنیں",
    "صحیح یا غلط", "کیا یہ درست ہے؟",
    "جوڑا ملائیں", "ہر جوڑا ملائیں",
    "ہجے کریں", "لفظ بنائیں",
    "ترتیب دیں", "پہلے سے آخر تک",
    // gameplay labels
    "مشق چاہیے تو ← اور آتا ہے تو → سوائپ کریں",
    "جواب دیکھنے کے لیے کارڈ پر ٹیپ کریں",
    "مجھے آتا ہے!", "پھر مشق کریں",
    "صحیح", "غلط", "دیکھیں", "اگلا", "ختم",
    "بہت خوب!", "بالکل نہیں", "جواب تھا",
    "حروف ترتیب سے ٹیپ کریں", "مٹائیں",
    "پہلے سے آخر تک ٹیپ کریں", "واپس",
    "بائیں طرف ایک، پھر دائیں طرف اس کا جوڑا ٹیپ کریں",
    "شاباش!", "آپ نے {b} میں سے {a} درست کیے",
    "کھیلوں پر واپس", "دوبارہ کھیلیں",
    "آپ نے سارے کھیل مکمل کر لیے!", "جاری رکھیں — {n} باقی",
    "حذف کریں", "یہ کھیل حذف کریں؟",
    "منسوخ", "حذف",
    // parent gate
    "کسی بڑے سے پوچھیں",
    "پہلی بار کوئی بڑا مدد کرے گا، پھر آپ خود استعمال کر سکتے ہیں۔",
    "{a} + {b} کتنا ہوتا ہے؟",
    "دوبارہ کوشش کریں", "آپ کا ہوم ورک صرف آپ کے کھیل بنانے کے لیے استعمال ہوتا ہے۔",
)

/** Urdu text for [Lang.UR], English for every other language. */
fun hwStrings(lang: Lang): HwStrings = if (lang == Lang.UR) UR else EN
