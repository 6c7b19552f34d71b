/*
 * Wraps Firebase Auth and Firestore for the screens. The private `user` flow holds the current
 * uid, and each per-user stream is built with flatMapLatest over it: a uid change cancels the old
 * listener and starts one for the new user. Most streams are turned hot with stateIn(Eagerly) in
 * `scope`. Incoming documents pass through the to* mappers, which turn missing or blank fields
 * into defaults. Writes go through me(), which throws when no one is signed in. The sign-in
 * methods set `user` only after the auth call has succeeded.
 */
package ai.obrerel.app.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The signed-in user and the store. Screens read state flows that follow the user (they empty on
 * sign-out) and write the user's own documents under `users/{uid}`; the backend writes the rest.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object Repo {
    /**
     * Looked up on every access rather than held in a field.
     */
    internal val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    /** Snapshot listeners are delivered here, off the main thread, one at a time. */
    internal val listenerExecutor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the latest failure text, prefixed with the collection it came from, as in "users: …".
     * signOut resets it to null.
     */
    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError
    /** The collection paths that have delivered a snapshot for the current user. */
    internal val _loaded = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Read-only view of `_loaded`. The activity screen hands it to its empty-list texts.
     */
    val loaded: StateFlow<Set<String>> = _loaded

    /**
     * SupervisorJob keeps one failing collector from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Seeded from Auth when the object is first used. Inside this object only signIn, signUp,
     * signInAsGuest and signOut write it, and every user-bound flow switches on its changes.
     */
    private val user = MutableStateFlow(auth.currentUser?.uid)
    /** The run the user is watching; answers go to it. */
    private val watched = MutableStateFlow<String?>(null)

    /**
     * Read live from Auth, so it can run ahead of `user` until a sign-in method has assigned it.
     */
    val uid: String? get() = auth.currentUser?.uid
    val email: String? get() = auth.currentUser?.email

    /**
     * Field-reading helpers: a missing string becomes "". Any numeric type is truncated to Long,
     * with a missing or non-numeric value giving 0. strOrNull treats a blank string as absent.
     */
    internal fun DocumentSnapshot.str(key: String): String = getString(key) ?: ""
    internal fun DocumentSnapshot.num(key: String): Long = (get(key) as? Number)?.toLong() ?: 0L
    private fun DocumentSnapshot.strOrNull(key: String): String? = getString(key)?.ifBlank { null }
    @Suppress("UNCHECKED_CAST")
    private fun DocumentSnapshot.map(key: String): Map<String, Any?>? = get(key) as Map<String, Any?>?

    // ── auth ──────────────────────────────────────────────────────────────────

    fun isSignedIn(): Boolean = auth.currentUser != null

    /**
     * The email is trimmed but the password is not. If the await throws, `user` keeps its old
     * value and no flow switches.
     */
    suspend fun signIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email.trim(), password).await()
        user.value = uid
    }

    /**
     * Same contract as signIn: `user` changes only after the account is created and signed in.
     */
    suspend fun signUp(email: String, password: String) {
        auth.createUserWithEmailAndPassword(email.trim(), password).await()
        user.value = uid
    }

    /**
     * An anonymous account gets a uid like any other, so every user flow starts for it.
     */
    suspend fun signInAsGuest() {
        auth.signInAnonymously().await()
        user.value = uid
    }

    /**
     * Auth is signed out first. `user` is cleared last, and that switch makes every flatMapLatest
     * stream drop to its signed-out branch.
     */
    fun signOut() {
        auth.signOut()
        watched.value = null
        _lastError.value = null
        user.value = null
    }

    /**
     * Every write below resolves its path here. When signed out, the write fails with this
     * exception before any request is made.
     */
    private fun me(): DocumentReference =
        db.collection("users").document(uid ?: throw IllegalStateException("Not signed in"))

    /** Notes on the user's document that the app was opened; a failure is only reported. */
    suspend fun touchProfile() {
        // Merge keeps the document's other fields, such as prefs and pushToken, when only these
        // two are written.
        runCatching { me().set(mapOf("email" to email, "lastSeenAt" to System.currentTimeMillis()), SetOptions.merge()).await() }
            .onFailure { _lastError.value = "users: ${it.message}" }
    }

    suspend fun savePushToken(token: String) {
        // Unlike the other writes, this returns quietly when signed out, so a token that arrives
        // before sign-in is not written here.
        if (uid == null) return
        runCatching { me().set(mapOf("pushToken" to token), SetOptions.merge()).await() }
            .onFailure { _lastError.value = "users: ${it.message}" }
    }

    fun markOnboardedRemote() {
        // The uid is captured now, so the background write targets this user even if a sign-out
        // happens before it runs.
        val u = uid ?: return
        scope.launch { markOnboardedRemote(u) }
    }

    // ── flows ─────────────────────────────────────────────────────────────────

    internal fun <T : Any> rawCollectionFlow(uid: String, path: String, query: (CollectionReference) -> Query, map: (DocumentSnapshot) -> T?): Flow<List<T>> =
        callbackFlow { rawCollectionFlow(query, uid, path, map) }

    /**
     * callbackFlow is cold, so each collector of these raw flows gets its own listener.
     */
    internal fun <T : Any> rawDocFlow(uid: String, path: String, id: String, map: (DocumentSnapshot) -> T?): Flow<T?> =
        callbackFlow { rawDocProducer(uid, path, id, map) }

    /**
     * Starts with an empty list and re-queries whenever the uid changes. Because it is Eagerly
     * shared, one listener per path feeds every screen.
     */
    private fun <T : Any> userList(path: String, query: (CollectionReference) -> Query, map: (DocumentSnapshot) -> T?): StateFlow<List<T>> =
        user.flatMapLatest { uid -> flow { emitSharedCollection(uid, path, query, map) } }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Sorts on the given field, largest value first.
     */
    private fun newestFirst(field: String): (CollectionReference) -> Query = { it.orderBy(field, Query.Direction.DESCENDING) }

    /**
     * Lazy, so no listener exists until a screen first asks. Once built, it keeps collecting in
     * `scope` across sign-ins.
     */
    private val agentsFlow by lazy { userList("agents", { it.orderBy("createdAt") }, ::toAgent) }
    private val molgsFlow by lazy { userList("molgs", { it.orderBy("createdAt") }, ::toMolg) }
    private val profilesFlow by lazy { userList("profiles", { it.orderBy("createdAt") }, ::toProfile) }
    /**
     * Runs and live entries are ordered newest first by startedAt; the others are ordered oldest
     * first by createdAt.
     */
    private val runsFlow by lazy { userList("runs", newestFirst("startedAt"), ::toRun) }
    private val tasksFlow by lazy { userList("tasks", { it.orderBy("createdAt") }, ::toTask) }
    private val liveFlow by lazy { userList("live", newestFirst("startedAt"), ::toLive) }

    /**
     * Each call returns the same StateFlow instance, so repeated calls do not add listeners.
     */
    fun agents(): StateFlow<List<Agent>> = agentsFlow
    fun molgs(): StateFlow<List<Molg>> = molgsFlow
    fun profiles(): StateFlow<List<Profile>> = profilesFlow
    fun runs(): StateFlow<List<Run>> = runsFlow
    fun tasks(): StateFlow<List<Task>> = tasksFlow
    /** The user's runs as the backend streams them (status, log, frame, a pending question). */
    fun live(): StateFlow<List<Live>> = liveFlow

    /** One profile's saved logins; a new listener for each collector. */
    fun logins(profileId: String): Flow<List<Login>> = callbackFlow { loginsProducer(profileId) }

    /**
     * Emits null while signed out. It is not stateIn-shared and is used only inside meter().
     */
    private val accountFlow: Flow<Account?> by lazy {
        user.flatMapLatest { uid -> if (uid == null) flowOf(null) else callbackFlow { accountFlowProducer(uid) } }
    }
    /** The plan catalogue: plan id → its limits. */
    private val plansFlow: Flow<Map<String, Any>?> by lazy {
        // The catalogue is a top-level document, config/plans, not one under the user, yet it is
        // still restarted when the uid changes.
        user.flatMapLatest { uid -> flow { emitSharedTopDoc(uid, "config", "plans") { it.data } } }
    }
    /**
     * null means the catalogue has not arrived, which is different from an empty list.
     */
    private val demoTasksFlow by lazy {
        user.flatMapLatest { uid -> flow { emitSharedTopDoc(uid, "config", "demoTasks", ::toDemoTasks) } }
            .stateIn(scope, SharingStarted.Eagerly, null)
    }
    /**
     * Reads the prefs map on the user's own document under users.
     */
    private val prefsFlow by lazy {
        user.flatMapLatest { uid -> flow { emitSharedTopDoc(uid, "users", uid ?: "", ::toPrefs) } }
            .stateIn(scope, SharingStarted.Eagerly, null)
    }
    /**
     * Caches keyed by month, so repeated calls for a month share one StateFlow. Entries are never
     * removed here.
     */
    private val usages = ConcurrentHashMap<String, StateFlow<Usage?>>()
    private val meters = ConcurrentHashMap<String, StateFlow<Meter>>()

    /** The examples anyone may launch; null until the catalogue arrives. */
    fun demoTasks(): StateFlow<List<DemoTask>?> = demoTasksFlow
    /** The preferences on the user's document; null until it is read. */
    fun prefs(): StateFlow<Prefs?> = prefsFlow

    /**
     * A StateFlow for the month's usage document, starting at null.
     */
    fun usage(month: String): StateFlow<Usage?> = usages.getOrPut(month) {
        user.flatMapLatest { uid -> flow { emitSharedDoc(uid, "usage", month, ::toUsage) } }.stateIn(scope, SharingStarted.Eagerly, null)
    }

    fun meter(month: String): StateFlow<Meter> = meters.getOrPut(month) {
        // combine emits only after all three sources have produced a value; until then the
        // StateFlow holds an empty Meter for the month. A null catalogue is passed on as an empty
        // map.
        combine(accountFlow, usage(month), plansFlow) { a, u, p -> buildMeter(a, u, p ?: emptyMap(), month) }
            .stateIn(scope, SharingStarted.Eagerly, Meter(month = month))
    }

    /** The limits of the account's plan in the catalogue; a missing plan or entry is the free plan. */
    internal fun resolvePlan(plan: Map<String, Any>, account: Account?): PlanLimits {
        // A blank or missing plan counts as "free". Example: the account plan "pro" with a
        // catalogue {"pro": {"cloud": 50}} gives id "pro", label "pro", cloud 50, and defaults for
        // everything else. If "pro" has no entry, the plain PlanLimits() is returned.
        val id = account?.plan?.ifBlank { null } ?: "free"
        val p = plan[id] as? Map<*, *> ?: return PlanLimits()
        val d = PlanLimits()
        // Accepts any number and truncates it, so 2.9 becomes 2. A missing or non-numeric entry
        // keeps the default.
        fun int(k: String, def: Int) = (p[k] as? Number)?.toInt() ?: def
        return PlanLimits(
            id = id,
            label = p["label"] as? String ?: id,
            cloud = int("cloud", d.cloud),
            browser = int("browser", d.browser),
            cloudPerDay = int("cloudPerDay", d.cloudPerDay),
            lifetime = p["lifetime"] == true,
            demoOnly = p["demoOnly"] == true,
        )
    }

    // ── writes ────────────────────────────────────────────────────────────────

    suspend fun createMolg(name: String, instructions: String): String {
        // document() makes the id on the device, so it is known before the write finishes and can
        // be returned. createdAt uses the device clock and drives the list order.
        val ref = me().collection("molgs").document()
        ref.set(mapOf("name" to name, "instructions" to instructions, "createdAt" to System.currentTimeMillis())).await()
        return ref.id
    }

    suspend fun createProfile(name: String, context: String): String {
        // Same pattern as createMolg: a client-made id, and a createdAt used for ordering.
        val ref = me().collection("profiles").document()
        ref.set(mapOf("name" to name, "context" to context, "createdAt" to System.currentTimeMillis())).await()
        return ref.id
    }

    suspend fun saveProfile(id: String, name: String, context: String) {
        // update, unlike set, fails when the profile document does not exist.
        me().collection("profiles").document(id).update(mapOf("name" to name, "context" to context)).await()
    }

    suspend fun deleteProfile(id: String) {
        me().collection("profiles").document(id).delete().await()
    }

    /** Saves a login under the profile; the password is sealed by [Secrets] and never stored in the clear. */
    suspend fun addLogin(profileId: String, site: String, username: String, password: String, label: String) {
        // Each login gets an auto id under profiles/{id}/credentials.
        me().collection("profiles").document(profileId).collection("credentials").document().set(
            mapOf(
                "site" to site, "username" to username, "label" to label,
                "password" to Secrets.encrypt(password), "createdAt" to System.currentTimeMillis(),
            ),
        ).await()
    }

    suspend fun deleteLogin(profileId: String, loginId: String) {
        me().collection("profiles").document(profileId).collection("credentials").document(loginId).delete().await()
    }

    suspend fun savePrefs(prefs: Prefs) {
        me().set(mapOf("prefs" to mapOf("maxSteps" to prefs.maxSteps, "smartRouting" to prefs.smartRouting)), SetOptions.merge()).await()
    }

    /** Marks [runId] as the run the user is looking at. */
    fun watchRun(runId: String) {
        // Stays set until another run is watched or signOut clears it.
        watched.value = runId
    }

    /** Answers the watched run, or else the run that is waiting for input. */
    suspend fun respondToRun(input: String) {
        // Example: with watched "r2", if r2 is awaiting then r2 is answered. If only r5 is
        // awaiting, r5 is answered, being the first awaiting run in the newest-first list. If
        // nothing awaits, the call throws before any write.
        val runId = watched.value?.takeIf { id -> live().value.any { it.runId == id && it.awaiting != null } }
            ?: live().value.firstOrNull { it.awaiting != null }?.runId
            ?: throw IllegalStateException("No run is waiting for an answer")
        // The reply is merged into the live document, leaving the status and log fields the
        // backend writes untouched.
        me().collection("live").document(runId)
            .set(mapOf("reply" to mapOf("text" to input, "at" to System.currentTimeMillis())), SetOptions.merge()).await()
    }

    // ── mappers ───────────────────────────────────────────────────────────────

    private fun toAgent(d: DocumentSnapshot) = Agent(
        id = d.id, name = d.str("name"), templateId = d.str("templateId"), settings = d.map("settings") ?: emptyMap(),
        surface = d.strOrNull("surface") ?: "cloud", mode = d.strOrNull("mode") ?: "scheduled", profileId = d.strOrNull("profileId"),
        avatar = d.map("avatar"), doneCount = d.num("doneCount"), createdAt = d.num("createdAt"), updatedAt = d.num("updatedAt"),
        preamble = d.str("preamble"), ledgerScope = d.str("ledgerScope"), warmup = d.map("warmup"),
    )

    @Suppress("UNCHECKED_CAST")
    private fun toMolg(d: DocumentSnapshot) = Molg(
        id = d.id, name = d.str("name"), instructions = d.str("instructions"), profileId = d.strOrNull("profileId"),
        avatar = d.get("avatar") as Map<String, Any>?, createdAt = d.num("createdAt"),
    )

    /**
     * Positional arguments: id, name, context, createdAt.
     */
    private fun toProfile(d: DocumentSnapshot) = Profile(d.id, d.str("name"), d.str("context"), d.num("createdAt"))

    @Suppress("UNCHECKED_CAST")
    private fun toRun(d: DocumentSnapshot) = Run(
        id = d.id, status = d.str("status"), prompt = d.str("prompt"), summary = d.str("summary"), error = d.str("error"),
        steps = d.num("steps"), source = d.str("source"), agentId = d.strOrNull("agentId"), profileId = d.strOrNull("profileId"),
        startedAt = d.num("startedAt"), finishedAt = d.num("finishedAt"), newItems = d.num("newItems"),
        net = d.get("net") as Map<String, Any>?,
    )

    /**
     * Defaults when a field is absent: enabled true, needsSetup false, target "cloud",
     * everyMinutes 1440 (24 × 60, one day). Day numbers are widened to Long.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toTask(d: DocumentSnapshot) = Task(
        id = d.id, prompt = d.str("prompt"), enabled = d.getBoolean("enabled") ?: true, needsSetup = d.getBoolean("needsSetup") ?: false,
        target = d.strOrNull("target") ?: "cloud", everyMinutes = (d.get("everyMinutes") as? Number)?.toLong() ?: 1440,
        atLocal = d.str("atLocal"), atLocals = d.get("atLocals") as List<String>?, jitterMinutes = d.num("jitterMinutes").toInt(),
        tz = d.str("tz"), days = (d.get("days") as List<Number>?)?.map { it.toLong() } ?: emptyList(),
        nextRunAt = d.num("nextRunAt"), lastRunAt = d.num("lastRunAt"), agentId = d.strOrNull("agentId"),
        profileId = d.strOrNull("profileId"), doneCount = d.num("doneCount"), progressCursor = d.str("progressCursor"),
        lastRunSummary = d.str("lastRunSummary"),
    )

    /**
     * runId falls back to the document id when the field is missing or blank.
     */
    @Suppress("UNCHECKED_CAST")
    private fun toLive(d: DocumentSnapshot) = Live(
        runId = d.strOrNull("runId") ?: d.id, queueId = d.str("queueId"), status = d.str("status"), action = d.str("action"),
        stepNo = d.num("stepNo"), botName = d.str("botName"), botAvatar = d.map("botAvatar"), source = d.str("source"),
        startedAt = d.num("startedAt"), log = d.get("log") as List<Map<String, Any?>>? ?: emptyList(),
        awaiting = d.map("awaiting"), frame = d.str("frame"),
    )

    /**
     * Positional arguments: month id, then the counters in the order cloud, extension, desktop,
     * cloudSteps, cloudBytes, captchas. A missing counter is 0.
     */
    private fun toUsage(d: DocumentSnapshot) = Usage(
        d.id, d.num("cloud"), d.num("extension"), d.num("desktop"), d.num("cloudSteps"), d.num("cloudBytes"), d.num("captchas"),
    )

    private fun toDemoTasks(d: DocumentSnapshot): List<DemoTask> =
        (d.get("tasks") as List<*>? ?: emptyList<Any>()).map { t ->
            val m = t as Map<*, *>
            // title is optional and becomes "" when missing.
            DemoTask(m["id"] as String, m["title"] as? String ?: "", m["prompt"] as String)
        }

    private fun toPrefs(d: DocumentSnapshot): Prefs {
        // A document without a prefs map gives Prefs(). A non-numeric maxSteps keeps the default,
        // and smartRouting is on only when stored as boolean true.
        val p = d.map("prefs") ?: return Prefs()
        return Prefs((p["maxSteps"] as? Number)?.toInt() ?: Prefs().maxSteps, p["smartRouting"] == true)
    }
}
