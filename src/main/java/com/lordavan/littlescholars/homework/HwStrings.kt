package com.lordavan.littlescholars.homework

/**
 * Texts of the Homework Helper screens, one language per instance (see [hwStrings]). Braced
 * tokens {n}, {a} and {b} are placeholders filled in by the screen.
 */
class HwStrings(
    // home tile
    val tileTitle: String, val tileSubtitle: String, val tileStart: String,
    // home - sources
    val homeTitle: String, val homeSubtitle: String,
    val takePhoto: String, val takePhotoHint: String,
    val pickPicture: String, val pickPictureHint: String,
    val typeIt: String, val typeItHint: String,
    // input
    val yourHomework: String, val inputPlaceholder: String, val makeGames: String,
    val myPacks: String, val noPacks: String, val thingsToPlay: String,
    // generating
    val genReading: String, val genThinking: String, val genBuilding: String, val genAlmost: String,
    val genWait: String,
    // result
    val madeForYou: String, val madeOnPhone: String,
    val offlineNote: String,
    val tooShort: String,
    val photoUnreadable: String,
    val pickGame: String, val playAll: String, val gamesCount: String,
    // game names + blurbs
    val cardsName: String, val cardsBlurb: String,
    val quizName: String, val quizBlurb: String,
    val trueFalseName: String, val trueFalseBlurb: String,
    val matchName: String, val matchBlurb: String,
    val spellName: String, val spellBlurb: String,
    val orderName: String, val orderBlurb: String,
    // gameplay labels
    val swipeHint: String,
    val tapToFlip: String, val knewIt: String, val practiseAgain: String,
    val trueLabel: String, val falseLabel: String, val check: String, val next: String, val finish: String,
    val correct: String, val notQuite: String, val answerWas: String,
    val spellHint: String, val clear: String,
    val orderHint: String, val undo: String,
    val matchHint: String,
    val wellDone: String, val scoreLine: String,
    val backToGames: String, val playAgain: String,
    val allDone: String, val keepGoing: String,
    val delete: String, val deleteConfirm: String,
    val cancel: String, val deleteConfirmButton: String,
    // parent gate
    val gateTitle: String,
    val gateBody: String,
    val gateQuestion: String,
    val tryAgain: String, val privacyNote: String,
)
