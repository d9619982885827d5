package com.lordavan.littlescholars.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lordavan.littlescholars.engine.ActivityStat
import org.json.JSONObject

/**
 * Local SQLite store: topic progress, badges, streak, flashcard decks, packs,
 * child profiles, per-child progress/activity stats and the sync journal.
 *
 *   children             → child profiles
 *   child_progress       → stars/best/plays per child×topic
 *   activity_stats       → aggregated wrong/seen counts per activity
 *   journal              → learning events waiting to be synced
 */
class Store(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * onCreate runs only when no database file exists yet. It builds the v1 tables inline and then
     * calls the same v2 and v3 builders that onUpgrade uses, so a fresh install ends up with the
     * same schema as an upgraded one.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // v1 tables
        db.execSQL(
            """CREATE TABLE progress (
                topic_id    TEXT PRIMARY KEY,
                stars       INTEGER NOT NULL DEFAULT 0,
                best        INTEGER NOT NULL DEFAULT 0,
                plays       INTEGER NOT NULL DEFAULT 0,
                last_played INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // The badge id is the primary key, so awardBadge's INSERT OR IGNORE keeps the first
        // earned_at when a badge is awarded again.
        db.execSQL("CREATE TABLE badges (id TEXT PRIMARY KEY, earned_at INTEGER NOT NULL)")
        // Key/value text store for the streak_day, streak and active_child_id entries. Numbers are
        // kept as strings and parsed back on read.
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        // Flashcard decks (v1)
        db.execSQL("CREATE TABLE decks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, ts INTEGER NOT NULL)")
        // deck_id is declared without a foreign key, so deleteDeck removes a deck's cards itself
        // before removing the deck.
        db.execSQL("CREATE TABLE cards (id INTEGER PRIMARY KEY AUTOINCREMENT, deck_id INTEGER NOT NULL, question TEXT NOT NULL, answer TEXT NOT NULL)")
        // Speeds up the deck_id lookups in cardsFor, deleteDeck and the join in listDecks.
        db.execSQL("CREATE INDEX idx_cards_deck ON cards(deck_id)")
        createV2Tables(db)
        createV3Tables(db)
    }

    /**
     * Each step is gated on the old version and applied in order. A v1 database gets
     * createV2Tables and then createV3Tables, while a v2 database gets only createV3Tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createV2Tables(db)
        if (oldVersion < 3) createV3Tables(db)
    }

    /**
     * IF NOT EXISTS lets this builder run on a database that already has these tables without
     * raising an error.
     */
    private fun createV2Tables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS children (
                id                 TEXT PRIMARY KEY,
                name               TEXT NOT NULL,
                avatar             TEXT NOT NULL DEFAULT 'owl',
                grade              TEXT NOT NULL,
                difficulty_default INTEGER NOT NULL DEFAULT 2,
                free_roam          INTEGER NOT NULL DEFAULT 0,
                synced             INTEGER NOT NULL DEFAULT 0,
                deleted            INTEGER NOT NULL DEFAULT 0,
                updated_at         INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // The composite key gives one row per child and topic, which is the conflict target the
        // upsert in saveTopicResultForChild depends on.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS child_progress (
                child_id    TEXT NOT NULL,
                topic_id    TEXT NOT NULL,
                stars       INTEGER NOT NULL DEFAULT 0,
                best        INTEGER NOT NULL DEFAULT 0,
                plays       INTEGER NOT NULL DEFAULT 0,
                last_played INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (child_id, topic_id)
            )"""
        )
        // activity_idx is part of the key, so bumpActivityStat keeps one counter row per activity
        // position within a child's topic.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS activity_stats (
                child_id     TEXT NOT NULL,
                topic_id     TEXT NOT NULL,
                activity_idx INTEGER NOT NULL,
                wrong        INTEGER NOT NULL DEFAULT 0,
                seen         INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (child_id, topic_id, activity_idx)
            )"""
        )
        // event_id as the primary key is what lets appendJournal silently drop a repeated event.
        // child_id may be NULL for events not tied to a child.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS journal (
                event_id  TEXT PRIMARY KEY,
                child_id  TEXT,
                kind      TEXT NOT NULL,
                payload   TEXT NOT NULL,
                client_ts INTEGER NOT NULL,
                synced    INTEGER NOT NULL DEFAULT 0
            )"""
        )
        // Matches the synced=0 filter and client_ts ordering used by unsyncedJournal.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_journal_unsynced ON journal(synced, client_ts)")
    }

    /**
     * v3: the pack library. Every generated pack is persisted so it can be
     * reloaded and replayed later. `json` holds the full pack.
     */
    private fun createV3Tables(db: SQLiteDatabase) {
        // The column defaults only apply when an insert omits a column; savePack always supplies
        // every column. child_id may be NULL.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS packs (
                id       INTEGER PRIMARY KEY AUTOINCREMENT,
                title    TEXT NOT NULL,
                emoji    TEXT NOT NULL DEFAULT '',
                subject  TEXT NOT NULL DEFAULT 'gk',
                source   TEXT NOT NULL DEFAULT 'ai',
                items    INTEGER NOT NULL DEFAULT 0,
                child_id TEXT,
                json     TEXT NOT NULL,
                ts       INTEGER NOT NULL
            )"""
        )
        // Matches the newest-first ordering in listPacks.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_packs_ts ON packs(ts DESC)")
    }

    // --- Progress ---
    fun saveTopicResult(topicId: String, stars: Int, scorePct: Int, now: Long) {
        val db = writableDatabase
        // Stars and best score never decrease: each is the larger of the incoming value and the
        // stored one, and a topic with no row reads as 0. Example: stored 2 stars and 80, a new
        // run of 1 star and 90 stores 2 and 90.
        val newStars = maxOf(stars, topicStars(topicId))
        val newBest = maxOf(scorePct, bestScore(topicId))
        // On the first play a row is inserted with plays=1; later plays add one. The values appear
        // twice because the INSERT and the UPDATE branches each bind their own placeholders.
        db.execSQL(
            "INSERT INTO progress(topic_id,stars,best,plays,last_played) VALUES(?,?,?,1,?) ON CONFLICT(topic_id) DO UPDATE SET stars=?, best=?, plays=plays+1, last_played=?",
            arrayOf(topicId, newStars, newBest, now, newStars, newBest, now)
        )
    }

    fun topicStars(topicId: String): Int =
        intCol("SELECT stars FROM progress WHERE topic_id=?", topicId)

    private fun bestScore(topicId: String): Int =
        intCol("SELECT best FROM progress WHERE topic_id=?", topicId)

    fun playsForTopic(topicId: String): Int =
        intCol("SELECT plays FROM progress WHERE topic_id=?", topicId)

    /**
     * COALESCE turns the NULL that SUM gives on an empty table into 0.
     */
    fun totalStars(): Int = intCol("SELECT COALESCE(SUM(stars),0) FROM progress")

    /**
     * A topic counts as completed once it holds at least one star.
     */
    fun completedTopics(): Int = intCol("SELECT COUNT(*) FROM progress WHERE stars>0")

    /**
     * Returns the first column of the first row, or 0 when nothing matches. This is why a topic
     * with no progress row reads as 0 stars, 0 best and 0 plays. With no arguments it passes null
     * selection args.
     */
    private fun intCol(sql: String, vararg args: String): Int =
        readableDatabase.rawQuery(sql, args.ifEmpty { null }).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // --- Badges ---
    fun awardBadge(id: String, now: Long) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO badges(id, earned_at) VALUES(?,?)", arrayOf(id, now)
        )
    }

    /**
     * Returns every awarded id; the earned_at timestamps are not read.
     */
    fun badges(): Set<String> {
        val set = HashSet<String>()
        readableDatabase.rawQuery("SELECT id FROM badges", null).use {
            while (it.moveToNext()) set.add(it.getString(0))
        }
        return set
    }

    // --- Streak: bumps when the calendar day advances; resets after a gap ---
    fun bumpStreak(dayIndex: Long): Int {
        // Only a day exactly one after the stored day extends the streak. Example: stored day 10
        // with streak 4, called with 11 gives 5, called again with 10 keeps 4, called with 13
        // gives 1. A first call with no stored day gives 1. Both keys are rewritten on every call.
        val lastDay = meta("streak_day")?.toLongOrNull()
        var current = meta("streak")?.toIntOrNull() ?: 0
        if (lastDay != dayIndex) {
            current = if (lastDay == dayIndex - 1) current + 1 else 1
        }
        setMeta("streak_day", dayIndex.toString())
        setMeta("streak", current.toString())
        return current
    }

    fun streak(): Int = meta("streak")?.toIntOrNull() ?: 0

    // --- Decks/cards ---
    fun createDeck(title: String, cards: List<Card>, now: Long): Long {
        // The deck and its cards are written in one transaction. If any insert throws,
        // endTransaction runs without setTransactionSuccessful and everything rolls back. The
        // deck's row id from insert is both the cards' deck_id and the return value.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val deckId = db.insert("decks", null, ContentValues().apply {
                put("title", title); put("ts", now)
            })
            for (c in cards) {
                db.insert("cards", null, ContentValues().apply {
                    put("deck_id", deckId); put("question", c.question); put("answer", c.answer)
                })
            }
            db.setTransactionSuccessful()
            deckId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * LEFT JOIN with COUNT(c.id) keeps decks that have no cards, reporting a count of 0. Decks
     * come newest first.
     */
    fun listDecks(): List<Deck> {
        val out = ArrayList<Deck>()
        readableDatabase.rawQuery(
            """SELECT d.id,d.title,d.ts,COUNT(c.id) FROM decks d
               LEFT JOIN cards c ON c.deck_id=d.id GROUP BY d.id ORDER BY d.ts DESC""", null
        ).use {
            while (it.moveToNext()) out.add(
                Deck(it.getLong(0), it.getString(1), it.getLong(2), it.getInt(3))
            )
        }
        return out
    }

    /**
     * Ordering by id returns cards in the order createDeck inserted them.
     */
    fun cardsFor(deckId: Long): List<Card> {
        val out = ArrayList<Card>()
        readableDatabase.rawQuery(
            "SELECT id,deck_id,question,answer FROM cards WHERE deck_id=? ORDER BY id ASC",
            arrayOf(deckId.toString())
        ).use {
            while (it.moveToNext()) out.add(
                Card(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3))
            )
        }
        return out
    }

    /**
     * Cards and deck are deleted in one transaction, so either both go or neither does.
     */
    fun deleteDeck(deckId: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("cards", "deck_id=?", arrayOf(deckId.toString()))
            db.delete("decks", "id=?", arrayOf(deckId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // --- Pack library ---
    fun savePack(
        title: String, emoji: String, subject: String, source: String,
        items: Int, childId: String?, json: String, now: Long
    ): Long = writableDatabase.insert("packs", null, ContentValues().apply {
        // Returns the new row id from insert. childId may be null and is stored as NULL; json
        // holds the caller's full serialized pack.
        put("title", title); put("emoji", emoji); put("subject", subject)
        put("source", source); put("items", items); put("child_id", childId)
        put("json", json); put("ts", now)
    })

    /**
     * Lists newest first, capped by limit, which is bound as a string parameter. The json column
     * is left out; packJson loads it one pack at a time.
     */
    fun listPacks(limit: Int = 50): List<PackRow> {
        val out = ArrayList<PackRow>()
        readableDatabase.rawQuery(
            "SELECT id,title,emoji,subject,source,items,ts FROM packs ORDER BY ts DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use {
            while (it.moveToNext()) out.add(
                PackRow(
                    it.getLong(0), it.getString(1), it.getString(2), it.getString(3),
                    it.getString(4), it.getInt(5), it.getLong(6)
                )
            )
        }
        return out
    }

    /**
     * Returns null when no pack has this id.
     */
    fun packJson(id: Long): String? =
        readableDatabase.rawQuery(
            "SELECT json FROM packs WHERE id=?",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    fun deletePack(id: Long) {
        writableDatabase.delete("packs", "id=?", arrayOf(id.toString()))
    }

    // --- Child profiles ---
    fun upsertChild(
        id: String, name: String, avatar: String, grade: String,
        difficultyDefault: Int, freeRoam: Boolean, synced: Boolean, now: Long
    ) {
        // A new row starts with deleted=0. The conflict branch updates the profile fields but not
        // deleted, so upserting a soft-deleted id leaves it hidden from children(). Booleans are
        // stored as 0/1.
        writableDatabase.execSQL(
            """INSERT INTO children(id,name,avatar,grade,difficulty_default,free_roam,synced,deleted,updated_at)
               VALUES(?,?,?,?,?,?,?,0,?)
               ON CONFLICT(id) DO UPDATE SET name=?,avatar=?,grade=?,difficulty_default=?,free_roam=?,synced=?,updated_at=?""",
            arrayOf(
                id, name, avatar, grade, difficultyDefault, if (freeRoam) 1 else 0, if (synced) 1 else 0, now,
                name, avatar, grade, difficultyDefault, if (freeRoam) 1 else 0, if (synced) 1 else 0, now
            )
        )
        // ChildrenBus.bump() follows every write to children in this class: this upsert,
        // softDeleteChild and both paths of relinkChild.
        ChildrenBus.bump()
    }

    /**
     * Skips soft-deleted rows and lists the least recently updated profile first.
     */
    fun children(): List<ChildProfile> {
        val out = ArrayList<ChildProfile>()
        readableDatabase.rawQuery(
            "SELECT id,name,avatar,grade,difficulty_default,free_roam,synced FROM children WHERE deleted=0 ORDER BY updated_at ASC",
            null
        ).use {
            while (it.moveToNext()) {
                out.add(
                    ChildProfile(
                        id = it.getString(0),
                        name = it.getString(1),
                        avatar = it.getString(2),
                        grade = it.getString(3),
                        difficultyDefault = it.getInt(4),
                        freeRoam = it.getInt(5) != 0,
                        synced = it.getInt(6) != 0
                    )
                )
            }
        }
        return out
    }

    /**
     * Loads the visible list and filters it, so a soft-deleted or unknown id gives null.
     */
    fun childById(id: String): ChildProfile? = children().firstOrNull { it.id == id }

    /**
     * Only the flag is set; the row and the child's progress, stats and journal rows stay in
     * place.
     */
    fun softDeleteChild(id: String) {
        writableDatabase.execSQL("UPDATE children SET deleted=1 WHERE id=?", arrayOf(id))
        ChildrenBus.bump()
    }

    /**
     * Re-links a provisional child to its server id. Rekeys every row that
     * references the id so no progress/journal history is orphaned.
     */
    fun relinkChild(oldId: String, newId: String) {
        if (oldId == newId) {
            // Same id: only mark the profile as synced.
            writableDatabase.execSQL("UPDATE children SET synced=1 WHERE id=?", arrayOf(newId))
            ChildrenBus.bump()
            return
        }
        val db = writableDatabase
        // All six tables are rekeyed in one transaction. If newId already exists as a key, SQLite
        // raises a constraint error, everything rolls back and the bump is skipped.
        db.beginTransaction()
        try {
            // The profile is rekeyed and marked synced in a single statement before the dependent
            // tables are updated.
            db.execSQL("UPDATE children SET id=?, synced=1 WHERE id=?", arrayOf(newId, oldId))
            db.execSQL("UPDATE child_progress SET child_id=? WHERE child_id=?", arrayOf(newId, oldId))
            db.execSQL("UPDATE activity_stats SET child_id=? WHERE child_id=?", arrayOf(newId, oldId))
            db.execSQL("UPDATE journal SET child_id=? WHERE child_id=?", arrayOf(newId, oldId))
            db.execSQL("UPDATE packs SET child_id=? WHERE child_id=?", arrayOf(newId, oldId))
            // The active-child pointer moves only if it currently names oldId.
            db.execSQL("UPDATE meta SET v=? WHERE k='active_child_id' AND v=?", arrayOf(newId, oldId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        ChildrenBus.bump()
    }

    // --- Per-child progress / activity stats / journal ---
    // All writes below take an explicit child id.

    fun saveTopicResultForChild(childId: String, topicId: String, stars: Int, scorePct: Int, now: Long) {
        // Applies the same never-decrease rule as saveTopicResult, scoped to one child. Example:
        // stored 3 stars for this child, a 2-star run keeps 3 and adds one play.
        val prevStars = topicStarsForChild(childId, topicId)
        val prevBest = bestScoreForChild(childId, topicId)
        writableDatabase.execSQL(
            "INSERT INTO child_progress(child_id,topic_id,stars,best,plays,last_played) VALUES(?,?,?,?,1,?) ON CONFLICT(child_id,topic_id) DO UPDATE SET stars=?, best=?, plays=plays+1, last_played=?",
            arrayOf(
                childId, topicId, maxOf(stars, prevStars), maxOf(scorePct, prevBest), now,
                maxOf(stars, prevStars), maxOf(scorePct, prevBest), now
            )
        )
    }

    fun topicStarsForChild(childId: String, topicId: String): Int =
        intCol("SELECT stars FROM child_progress WHERE child_id=? AND topic_id=?", childId, topicId)

    private fun bestScoreForChild(childId: String, topicId: String): Int =
        intCol("SELECT best FROM child_progress WHERE child_id=? AND topic_id=?", childId, topicId)

    fun totalStarsForChild(childId: String): Int =
        intCol("SELECT COALESCE(SUM(stars),0) FROM child_progress WHERE child_id=?", childId)

    fun completedTopicsForChild(childId: String): Int =
        intCol("SELECT COUNT(*) FROM child_progress WHERE child_id=? AND stars>0", childId)

    /** Plays for one topic under one child. */
    fun playsForChildTopic(childId: String, topicId: String): Int =
        intCol("SELECT plays FROM child_progress WHERE child_id=? AND topic_id=?", childId, topicId)

    /** Topic ids this child has completed with at least one star. */
    fun completedTopicIdsForChild(childId: String): List<String> {
        val out = ArrayList<String>()
        readableDatabase.rawQuery(
            "SELECT topic_id FROM child_progress WHERE child_id=? AND stars>0",
            arrayOf(childId)
        ).use {
            while (it.moveToNext()) out.add(it.getString(0))
        }
        return out
    }

    /** Aggregated (wrong, seen) counts per activity index; individual answers
     *  are not stored. */
    fun bumpActivityStat(childId: String, topicId: String, activityIdx: Int, wasWrong: Boolean) {
        // The first sighting inserts seen=1 with wrong set to 0 or 1; later sightings add to both
        // counters. Example: three answers with one wrong give wrong=1, seen=3.
        writableDatabase.execSQL(
            "INSERT INTO activity_stats(child_id,topic_id,activity_idx,wrong,seen) VALUES(?,?,?,?,1) ON CONFLICT(child_id,topic_id,activity_idx) DO UPDATE SET wrong=wrong+?, seen=seen+1",
            arrayOf(childId, topicId, activityIdx, if (wasWrong) 1 else 0, if (wasWrong) 1 else 0)
        )
    }

    /**
     * Results are keyed by activity_idx. Activities never bumped are missing from the map rather
     * than present with zero counts.
     */
    fun activityHistoryFor(childId: String, topicId: String): Map<Int, ActivityStat> {
        val out = HashMap<Int, ActivityStat>()
        readableDatabase.rawQuery(
            "SELECT activity_idx,wrong,seen FROM activity_stats WHERE child_id=? AND topic_id=?",
            arrayOf(childId, topicId)
        ).use {
            while (it.moveToNext()) out[it.getInt(0)] = ActivityStat(it.getInt(1), it.getInt(2))
        }
        return out
    }

    /** Appends one learning event as unsynced; an event id already present is
     *  ignored. */
    fun appendJournal(eventId: String, childId: String?, kind: String, payload: JSONObject, clientTs: Long) {
        // The payload is stored as its JSON text. Every new event starts with synced=0.
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO journal(event_id,child_id,kind,payload,client_ts,synced) VALUES(?,?,?,?,?,0)",
            arrayOf(eventId, childId, kind, payload.toString(), clientTs)
        )
    }

    /**
     * Returns only unsynced events, oldest first, up to limit, so repeated calls after
     * markJournalSynced walk the backlog in client time order.
     */
    fun unsyncedJournal(limit: Int = 200): List<JournalEntry> {
        val out = ArrayList<JournalEntry>()
        readableDatabase.rawQuery(
            "SELECT event_id,child_id,kind,payload,client_ts FROM journal WHERE synced=0 ORDER BY client_ts ASC LIMIT ?",
            arrayOf(limit.toString())
        ).use {
            while (it.moveToNext()) out.add(
                JournalEntry(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getLong(4))
            )
        }
        return out
    }

    fun markJournalSynced(eventIds: Collection<String>) {
        // An empty collection returns before any transaction is opened.
        if (eventIds.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            // One UPDATE per id inside a single transaction. Ids not present in the journal change
            // nothing.
            for (id in eventIds) db.execSQL("UPDATE journal SET synced=1 WHERE event_id=?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // --- Active child id ---
    fun activeChildId(): String? = meta("active_child_id")

    fun setActiveChildId(id: String?) {
        // null removes the key, so activeChildId() then returns null.
        if (id == null) writableDatabase.delete("meta", "k=?", arrayOf("active_child_id"))
        else setMeta("active_child_id", id)
    }

    /**
     * Returns null when the key has no row.
     */
    private fun meta(k: String): String? =
        readableDatabase.rawQuery("SELECT v FROM meta WHERE k=?", arrayOf(k)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    private fun setMeta(k: String, v: String) {
        // INSERT OR REPLACE on the primary key k overwrites any existing value.
        writableDatabase.execSQL("INSERT OR REPLACE INTO meta(k,v) VALUES(?,?)", arrayOf(k, v))
    }

    companion object {
        private const val DB_NAME = "littlescholars.db"
        /**
         * SQLiteOpenHelper compares this with the version stored in the database file to choose
         * between onCreate and onUpgrade. The value 3 corresponds to the createV3Tables step.
         */
        private const val DB_VERSION = 3
    }
}
