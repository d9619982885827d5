/*
 * Loads curriculum content into lists and maps held by a singleton, and answers lookups from them
 * under the object's lock. ensureLoaded loads once. reload empties every collection, loads again
 * and then bumps revision. loadInternal tries the downloaded cache first, then bundled assets in
 * split form (index, one file per subject, courses.json), and otherwise uses the single
 * curriculum.json. Parsing is lenient: missing fields become empty or null, and malformed entries
 * are skipped. When no explicit grouping exists, modules and lesson references fall back to
 * chunking a course's topics into units of five.
 */
package com.lordavan.littlescholars.content

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.lordavan.littlescholars.ui.Lang
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the curriculum from a downloaded cache or from bundled assets and serves
 * lookups. Call [ensureLoaded] before querying.
 *
 *  - prefers the cache dir `filesDir/content/` when it holds a usable index,
 *    else falls back to bundled assets;
 *  - observable [revision] that bumps after a reload, so Compose screens
 *    reading it recompose when fresh content arrives.
 *
 * Supports both the split format (`index.json` + one file per subject)
 * and the single `curriculum.json`.
 */
object CurriculumRepo {
    private val grades = mutableListOf<Grade>()
    private val subjects = mutableListOf<Subject>()
    private val topics = mutableListOf<Topic>()
    /**
     * Only per-subject files fill this, so the single-file format always leaves it empty and
     * modulesFor falls back to chunking.
     */
    private val modulesByKey = mutableMapOf<String, List<ModuleInfo>>() // "subjectId|gradeId" -> modules
    /**
     * Only courses.json fills this; if a grade has no entry here, offeredSubjects returns every
     * subject.
     */
    private val courseMatrix = mutableMapOf<String, List<String>>()    // gradeId -> subjectIds offered
    /**
     * Blank names stored here are ignored by displayName.
     */
    private val displayOverrides = mutableMapOf<String, Map<String, String>>() // subjectId -> {gradeId: name}
    /**
     * Set after loadInternal returns even if it loaded nothing, so ensureLoaded never retries a
     * failed load; only reload does.
     */
    private var loaded = false

    // Bumps after reload() so Compose recomposes on fresh content.
    val revision: MutableIntState = mutableIntStateOf(0)

    /**
     * Root of the downloaded content under the app's private files dir; cacheValid and
     * loadSplitFromDir read index.json and subject files from here.
     */
    fun cacheDir(ctx: Context) = File(ctx.filesDir, "content")

    /**
     * The second check inside the lock makes a caller that waited on a concurrent load return
     * without loading again.
     */
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            loadInternal(ctx)
            loaded = true
        }
    }

    /** Clears and re-reads all content. */
    fun reload(ctx: Context) {
        // The parse helpers only append, so every collection must be emptied first or a reload
        // would duplicate grades, subjects and topics.
        synchronized(this) {
            grades.clear(); subjects.clear(); topics.clear()
            modulesByKey.clear(); courseMatrix.clear(); displayOverrides.clear()
            loadInternal(ctx)
            loaded = true
        }
        // Incremented after the lock is released; Compose readers of revision.intValue recompose
        // and then read the new content through the accessors.
        revision.intValue++
    }

    /**
     * A usable cache returns early, so assets are not read at all; an exception on the cache path
     * resets the three lists and falls through to assets.
     */
    private fun loadInternal(ctx: Context) {
        // 1) downloaded cache, if it looks complete
        try {
            val cdir = cacheDir(ctx)
            if (cacheValid(cdir)) {
                loadSplitFromDir(cdir); loadCoursesFromDir(cdir); return
            }
        } catch (_: Exception) { grades.clear(); subjects.clear(); topics.clear() }
        // 2) bundled assets
        try {
            // The presence of content/index.json selects the split format; the single file carries
            // no modules or course data.
            if (assetExists(ctx, "content/index.json")) { loadSplitFromAssets(ctx); loadCoursesFromAssets(ctx) }
            else loadSingleFromAssets(ctx)
        } catch (_: Exception) { /* leave empty */ }
    }

    /**
     * Usable means index.json parses and has a non-empty "subjects" array, e.g. {"subjects":[]}
     * gives false; per-subject files are not checked here.
     */
    private fun cacheValid(dir: File): Boolean {
        val idx = File(dir, "index.json")
        if (!idx.exists()) return false
        return try { JSONObject(idx.readText()).optJSONArray("subjects")?.length()?.let { it > 0 } ?: false }
        catch (_: Exception) { false }
    }

    /**
     * Opening and closing the stream is the whole check; any exception counts as absent.
     */
    private fun assetExists(ctx: Context, path: String): Boolean =
        try { ctx.assets.open(path).close(); true } catch (_: Exception) { false }

    private fun read(ctx: Context, path: String): String =
        ctx.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * Each subject file is optional and parsed in its own try, so one missing or broken file drops
     * only that subject's topics and modules; topics keep the grade and subject named inside them,
     * not the file's.
     */
    private fun loadSplitFromDir(dir: File) {
        val index = JSONObject(File(dir, "index.json").readText())
        parseGrades(index.optJSONArray("grades"))
        parseSubjects(index.optJSONArray("subjects"))
        subjects.forEach { s ->
            val f = File(dir, "${s.id}.json")
            if (f.exists()) try {
                val obj = JSONObject(f.readText())
                parseTopics(obj.optJSONArray("topics"))
                parseModules(s.id, obj.optJSONObject("modules"))
            } catch (_: Exception) { /* skip */ }
        }
    }

    /**
     * Same flow as loadSplitFromDir, reading from assets under content/.
     */
    private fun loadSplitFromAssets(ctx: Context) {
        val index = JSONObject(read(ctx, "content/index.json"))
        parseGrades(index.optJSONArray("grades"))
        parseSubjects(index.optJSONArray("subjects"))
        subjects.forEach { s ->
            val path = "content/${s.id}.json"
            if (assetExists(ctx, path)) try {
                val obj = JSONObject(read(ctx, path))
                parseTopics(obj.optJSONArray("topics"))
                parseModules(s.id, obj.optJSONObject("modules"))
            } catch (_: Exception) { /* skip */ }
        }
    }

    /**
     * Reads grades, subjects and topics only, so displayName uses plain subject names and
     * offeredSubjects returns all subjects.
     */
    private fun loadSingleFromAssets(ctx: Context) {
        val root = JSONObject(read(ctx, "content/curriculum.json"))
        parseGrades(root.optJSONArray("grades"))
        parseSubjects(root.optJSONArray("subjects"))
        parseTopics(root.optJSONArray("topics"))
    }

    /**
     * Course data is optional; a missing or unparsable file leaves the course matrix and display
     * names to their fallbacks.
     */
    private fun loadCoursesFromDir(dir: File) {
        val f = File(dir, "courses.json"); if (!f.exists()) return
        try { parseCourses(JSONObject(f.readText())) } catch (_: Exception) { /* no-op */ }
    }
    private fun loadCoursesFromAssets(ctx: Context) {
        if (!assetExists(ctx, "content/courses.json")) return
        try { parseCourses(JSONObject(read(ctx, "content/courses.json"))) } catch (_: Exception) { /* no-op */ }
    }

    /**
     * Expects {"curriculum":{gradeId:[subjectIds]}, "display":{subjectId:{gradeId:name}}}; entries
     * of the wrong JSON type are skipped.
     */
    private fun parseCourses(root: JSONObject) {
        root.optJSONObject("curriculum")?.let { curr ->
            for (g in curr.keys()) {
                val arr = curr.optJSONArray(g) ?: continue
                courseMatrix[g] = toStringList(arr)
            }
        }
        root.optJSONObject("display")?.let { disp ->
            for (s in disp.keys()) {
                val gmap = disp.optJSONObject(s) ?: continue
                val m = mutableMapOf<String, String>()
                gmap.keys().forEach { g -> m[g] = gmap.optString(g) }
                displayOverrides[s] = m
            }
        }
    }

    // Optional modules grouping: {"modules": {"<gradeId>": [ {id,title,...,"topicIds":[...]} ]}}
    private fun parseModules(subjectId: String, byGrade: JSONObject?) {
        // Without a "modules" object the subject gets no explicit grouping.
        byGrade ?: return
        for (g in byGrade.keys()) {
            val arr = byGrade.optJSONArray(g) ?: continue
            val list = mutableListOf<ModuleInfo>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val ids = o.optJSONArray("topicIds")?.let { toStringList(it) } ?: emptyList()
                // Modules that list no topics are dropped, so every stored module has at least one
                // topic id.
                if (ids.isEmpty()) continue
                list.add(ModuleInfo(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    titleUr = o.optString("titleUr").ifBlank { null },
                    objective = o.optString("objective").ifBlank { null },
                    objectiveUr = o.optString("objectiveUr").ifBlank { null },
                    topicIds = ids
                ))
            }
            // The key is subject first, then grade, which is the order modulesFor builds it in; a
            // grade with no usable modules gets no key and falls back to chunking.
            if (list.isNotEmpty()) modulesByKey["$subjectId|$g"] = list
        }
    }

    /**
     * Absent fields become empty strings via optString, so an entry without an id is still added.
     */
    private fun parseGrades(arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            grades.add(Grade(
                id = o.optString("id"), name = o.optString("name"),
                nameUr = o.optString("nameUr"), short = o.optString("short"),
                emoji = o.optString("emoji")
            ))
        }
    }
    private fun parseSubjects(arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            subjects.add(Subject(
                id = o.optString("id"), name = o.optString("name"),
                nameUr = o.optString("nameUr"), emoji = o.optString("emoji")
            ))
        }
    }
    /**
     * Topics are appended in file order, which later sets chunk order in modulesFor.
     */
    private fun parseTopics(arr: JSONArray?) {
        if (arr == null) return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val acts = parseActivities(o.optJSONArray("activities"))
            // A topic without at least one parseable activity is dropped, so every stored topic
            // has an activity to show.
            if (acts.isEmpty()) continue
            topics.add(Topic(
                id = o.optString("id"),
                grade = o.optString("grade"),
                subject = o.optString("subject"),
                title = o.optString("title"),
                titleUr = o.optString("titleUr").ifBlank { null },
                note = o.optString("note"),
                noteUr = o.optString("noteUr").ifBlank { null },
                activities = acts,
                fact = o.optString("fact").ifBlank { null },
                factUr = o.optString("factUr").ifBlank { null },
                module = if (o.has("module")) o.optInt("module") else null,
                lesson = if (o.has("lesson")) o.optInt("lesson") else null,
                objective = o.optString("objective").ifBlank { null },
                objectiveUr = o.optString("objectiveUr").ifBlank { null }
            ))
        }
    }
    /**
     * Each activity is parsed in its own try. getJSONArray throws when mcq options or order
     * items/answer are missing, which skips only that activity. Unknown types are ignored, and
     * count defaults max to 5.
     */
    private fun parseActivities(arr: JSONArray?): List<Activity> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Activity>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val prompt = o.optString("prompt"); val hint = o.optString("hint")
            val promptUr = o.optString("promptUr").ifBlank { null }
            val hintUr = o.optString("hintUr").ifBlank { null }
            // Null only when the key is absent; a present but non-numeric tier becomes 0 via
            // optInt.
            val tier = if (o.has("tier")) o.optInt("tier") else null
            val skill = o.optString("skill").ifBlank { null }
            try {
                when (o.optString("type")) {
                    "mcq" -> out.add(Activity.Mcq(prompt, toStringList(o.getJSONArray("options")),
                        o.optInt("answer"), hint, o.optString("emoji").ifBlank { null },
                        o.optBoolean("optionsAreEmoji", false), promptUr, hintUr,
                        o.optJSONArray("optionsUr")?.let { toStringList(it) }, tier, skill,
                        o.optBoolean("optionsFixed", false)))
                    "spell" -> out.add(Activity.Spell(prompt, o.optString("word"),
                        o.optString("emoji").ifBlank { null }, hint, promptUr, hintUr, tier, skill))
                    "count" -> out.add(Activity.Count(prompt, o.optString("emoji"), o.optInt("n"),
                        o.optInt("max", 5), hint, promptUr, hintUr, tier, skill))
                    "truefalse" -> out.add(Activity.TrueFalse(prompt, o.optBoolean("answer"),
                        hint, o.optString("emoji").ifBlank { null }, promptUr, hintUr, tier, skill))
                    "match" -> out.add(Activity.Match(prompt, parsePairs(o.optJSONArray("pairs")),
                        hint, promptUr, hintUr, o.optJSONArray("pairsUr")?.let { parsePairs(it) },
                        tier, skill))
                    "order" -> out.add(Activity.Order(prompt, toStringList(o.getJSONArray("items")),
                        toStringList(o.getJSONArray("answer")), hint, promptUr, hintUr,
                        o.optJSONArray("itemsUr")?.let { toStringList(it) },
                        o.optJSONArray("answerUr")?.let { toStringList(it) }, tier, skill))
                    else -> { /* ignore unknown type */ }
                }
            } catch (_: Exception) { /* skip malformed activity */ }
        }
        return out
    }
    /**
     * A missing pairs array gives an empty list, but a pair that is not a two-element array
     * throws, and the enclosing try in parseActivities then skips the whole match activity.
     */
    private fun parsePairs(arr: JSONArray?): List<Pair<String, String>> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONArray(i)
            out.add(p.getString(0) to p.getString(1))
        }
        return out
    }
    /**
     * Each element is coerced with optString, so non-string values are kept as text rather than
     * rejected.
     */
    private fun toStringList(arr: JSONArray): List<String> =
        (0 until arr.length()).map { arr.optString(it) }

    // --- accessors (pair with ensureLoaded) ---
    fun grades(): List<Grade> = synchronized(this) { grades.toList() }
    /**
     * Reads take the lock that reload() holds, so a reload on another thread is never seen half
     * done; the lists are copies, taken at the call.
     */
    fun subjects(): List<Subject> = synchronized(this) { subjects.toList() }
    /**
     * With duplicate ids, the first subject in load order wins.
     */
    fun subject(id: String): Subject? = synchronized(this) { subjects.firstOrNull { it.id == id } }
    fun grade(id: String): Grade? = synchronized(this) { grades.firstOrNull { it.id == id } }
    fun topicsFor(gradeId: String, subjectId: String): List<Topic> =
        synchronized(this) { topics.filter { it.grade == gradeId && it.subject == subjectId } }
    /**
     * Builds the full filtered list only to count it.
     */
    fun topicCount(gradeId: String, subjectId: String): Int =
        topicsFor(gradeId, subjectId).size
    fun topicById(id: String): Topic? = synchronized(this) { topics.find { it.id == id } }

    // subjects offered in a grade (course matrix); falls back to all if not specified
    fun offeredSubjects(gradeId: String): List<Subject> {
        // Only a grade absent from the matrix falls back to all subjects; an empty array gives an
        // empty list, and ids with no matching subject are dropped.
        val ids = synchronized(this) { courseMatrix[gradeId] } ?: return subjects()
        return ids.mapNotNull { subject(it) }
    }
    fun displayName(subjectId: String, gradeId: String, lang: Lang): String {
        // A blank override falls through to the subject's localized name, then to the raw id when
        // the subject is unknown.
        val override = synchronized(this) { displayOverrides[subjectId]?.get(gradeId) }
        if (!override.isNullOrBlank()) return override
        return subject(subjectId)?.nameL(lang) ?: subjectId
    }

    // units for a course; explicit grouping when present, else chunks of 5 topics
    fun modulesFor(gradeId: String, subjectId: String): List<ModuleInfo> {
        // An explicit grouping wins even if it leaves some of the course's topics out.
        synchronized(this) { modulesByKey["$subjectId|$gradeId"] }?.let { return it }
        val list = topicsFor(gradeId, subjectId)
        if (list.isEmpty()) return emptyList()
        // Chunking example: 12 topics give units of 5, 5 and 2 with ids grade_subject_u1 to _u3
        // and titles "Unit 1" to "Unit 3".
        return list.map { it.id }.chunked(5).mapIndexed { idx, ids ->
            ModuleInfo("${gradeId}_${subjectId}_u${idx + 1}", "Unit ${idx + 1}", null, null, null, ids)
        }
    }
    /**
     * The course id is gradeId_subjectId, the same form lessonRef uses for its course id.
     */
    fun courseFor(gradeId: String, subjectId: String): Course =
        Course("${gradeId}_$subjectId", gradeId, subjectId, modulesFor(gradeId, subjectId))

    // resolve a topicId -> courseId/module/lesson (explicit tags else grouping order, 1-based)
    fun lessonRef(topicId: String): LessonRef? {
        // Explicit tags are used only when both module and lesson are present. Otherwise the
        // position within modulesFor decides: under chunking, the topic at index 6 of 12 is module
        // 2, lesson 2.
        val t = topicById(topicId) ?: return null
        val cid = "${t.grade}_${t.subject}"
        if (t.module != null && t.lesson != null) return LessonRef(cid, topicId, t.module, t.lesson)
        modulesFor(t.grade, t.subject).forEachIndexed { i, m ->
            val l = m.topicIds.indexOf(topicId)
            if (l >= 0) return LessonRef(cid, topicId, i + 1, l + 1)
        }
        // Reached when the topic is in no module, e.g. an explicit grouping that omits it.
        return null
    }
}
