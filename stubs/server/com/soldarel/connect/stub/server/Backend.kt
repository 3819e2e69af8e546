/*
 * Stand-in for the clinic's backend (part of StubServer): the in-memory store and the rules of every
 * ApiInterface route. Callers hold the StubServer's lock (synchronized on this object).
 */
package com.soldarel.connect.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * A signed-up parent. apiKey and authToken stay null until verifyOtp sets them, and logout clears
 * them again. dispatch lets the account through closed routes only while both match the request
 * headers.
 */
class Account(val id: String, var mobile: String) {
    var name = ""
    var email = ""
    var gender = ""
    var dob = ""
    var profileImage = ""
    var language = ""
    var address: JsonObject? = null
    var apiKey: String? = null
    var authToken: String? = null
}

/**
 * A child or other family member of the account whose id is parentId. merge and changeMobile move
 * members between accounts by rewriting that field. dob is kept as the utc text form, which
 * ageInMonths, vaccines and growthChart parse back.
 */
class Member(val id: String, var parentId: String, var name: String, var gender: String, var dob: String, var relation: String) {
    var profileImage = ""
    var mobile = ""
    var firebaseUid = ""
    /** The password of the member's chat account: random, handed only to its parent with the member. */
    val chatSecret = UUID.randomUUID().toString()
    /**
     * Set when the object is built. childInfo reports it as the subscription start, and one year
     * later, counted in the server zone, as its expiry.
     */
    var joined: Instant = Instant.now()
    /** Assignment id to doctor id. */
    val doctors = LinkedHashMap<String, String>()
}

/**
 * A booked slot whose id comes from the shared id sequence. end is start plus the clinic's slot
 * length, and reschedule keeps that length. Cancelling only sets cancelled: the appointment stays
 * in the list, and the slot code skips it.
 */
class Appointment(
    val id: Long, var parentId: String, var childId: String, val doctorId: String, var clinicId: String,
    var start: Instant, var end: Instant, var schedule: String, val type: String, val purpose: String
) {
    var cancelled = false
    /** The fee asked for (a tele-consultation, a clinic service); paid through the payment link. */
    var fee = ""
}

/**
 * A seeded or uploaded file. byUser is true only for records added through addRecords, and only
 * those may be deleted. The records route lists types ending in "certificate" separately.
 */
class Record(val id: String, var childId: String, val type: String, val file: String, val fileType: String, val testDate: String, val byUser: Boolean)

/**
 * Only loadFamily creates these, from seed records typed "Invoice". merge re-points them with the
 * child.
 */
class Invoice(val id: String, var childId: String, val date: String, val file: String)

/**
 * One set of measurements. values maps keys from vitalKeys to the text entered. role "Parent"
 * marks entries made through the app, the only ones ownVital lets anyone change or delete; seeded
 * entries default to "doctor".
 */
class Vital(val id: String, var childId: String, val role: String, var captureDate: String, val values: MutableMap<String, String>)

/**
 * There is at most one entry per child and milestone: saveMilestone refuses a second, and merge
 * drops the absorbed child's duplicates before moving the rest.
 */
class MilestoneEntry(var childId: String, val milestoneId: String, var date: String, var file: String)

/**
 * byId is the parent_id the app sent, kept as text ("0" when absent). Only the account with that
 * id may change the value.
 */
class LabValue(val id: String, var childId: String, val testId: String, var value: String, var date: String, val byId: String)

/**
 * A feed card. Its title and description are fixed when it is made, but activityJson rebuilds most
 * of the card from the child, appointment, doctor and handout it points to, so the feed follows
 * later changes to them.
 */
class Activity(
    val id: String, var parentId: String, var childId: String, val title: String, val description: String,
    val created: Instant, val appointmentId: Long? = null, val doctorId: String? = null,
    val handoutId: String? = null, val file: String? = null
) {
    /**
     * Starts equal to created. reschedule and cancel move it forward, which lifts the card in the
     * feed; for a live appointment it also makes activityJson retitle the card "Appointment
     * Updated".
     */
    var updated: Instant = created
}

/**
 * Holds the whole in-memory state, built from the seed JSON in init. base prefixes the file,
 * meeting and payment links it hands out. Requests enter through dispatch, which matches the route
 * table and resolves the caller before a handler runs.
 */
class Backend(private val seed: JsonObject, private val base: String) {

    /**
     * pattern is the path split on '/', with "{name}" segments as placeholders. An open route
     * skips the session check.
     */
    private class Route(val method: String, val pattern: List<String>, val open: Boolean, val handler: (Req) -> JsonElement)

    private val routes = ArrayList<Route>()
    private val random = SecureRandom()
    /**
     * One counter serves every kind of id. nextId pre-increments it, so the first id handed out is
     * "1001" and no two ids from it are equal.
     */
    private var sequence = 1000L
    /**
     * The server's own zone. Local dates and times from the app, clinic hours, birthdays and
     * vaccine due dates are all read in it, while stored timestamps are written as UTC text by
     * utc().
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    /**
     * Served by the open version route; it falls back to "1.0.0" when the seed has no app_version.
     */
    var appVersion: String = seed.s("app_version") ?: "1.0.0"
    val accounts = ArrayList<Account>()
    val members = ArrayList<Member>()
    val appointments = ArrayList<Appointment>()
    val records = ArrayList<Record>()
    val invoices = ArrayList<Invoice>()
    val vitals = ArrayList<Vital>()
    val milestoneEntries = ArrayList<MilestoneEntry>()
    val labValues = ArrayList<LabValue>()
    val activities = ArrayList<Activity>()
    /** Mobile number to the OTP last sent to it. */
    val otps = HashMap<String, String>()
    /**
     * These four sets hold keys of the form "childId/handoutId" (vaccinesGiven holds
     * "childId/vaccine name"). merge rewrites their child part when it folds one child into
     * another.
     */
    private val likes = HashSet<String>()
    private val favourites = HashSet<String>()
    private val removedHandouts = HashSet<String>()
    private val vaccinesGiven = HashSet<String>()

    /**
     * Seed lists read once at construction. Nothing here adds to or removes from them, so doctors,
     * clinics and handouts stay as seeded.
     */
    private val clinics = seed.list("clinics")
    private val doctors = seed.list("doctors")
    private val handouts = seed.list("handouts")

    /**
     * Tries routes in the order they were added, and the first whose method, segment count and
     * literal segments all match wins; each "{name}" segment is captured into params. A closed
     * route then needs an account whose authToken equals the auth-token header and whose apiKey
     * equals api-key, else 401. No match at all gives 404. Example: GET with segments api,
     * doctors, 7 matches "api/doctors/{doctorId}" with doctorId "7", but not
     * "api/doctors/{doctorId}/clinics", which has four segments.
     */
    fun dispatch(method: String, path: List<String>, query: Map<String, String>, form: Map<String, String>,
                 body: JsonObject, headers: Map<String, String>): JsonElement {
        for (route in routes) {
            if (route.method != method || route.pattern.size != path.size) continue
            val params = HashMap<String, String>()
            val matches = route.pattern.indices.all { i ->
                val part = route.pattern[i]
                // A placeholder segment matches any value and records it; a literal must be equal.
                if (part.startsWith("{")) { params[part.trim('{', '}')] = path[i]; true } else part == path[i]
            }
            if (!matches) continue
            val req = Req(params, query, form, body, headers)
            if (!route.open) {
                val token = headers["auth-token"]
                // Both headers must match one account. A null authToken never matches, so a
                // logged-out account is refused even when no header is sent.
                req.user = accounts.firstOrNull { it.authToken != null && it.authToken == token && it.apiKey == headers["api-key"] }
                    ?: throw ApiException(401, "Your session has expired. Please sign in again.")
            }
            return route.handler(req)
        }
        throw ApiException(404, "No such call: $method /${path.joinToString("/")}")
    }

    /**
     * Routes are closed unless open is true. The path is split on '/', so patterns are written
     * without a leading slash.
     */
    private fun on(method: String, path: String, open: Boolean = false, handler: (Req) -> JsonElement) {
        routes.add(Route(method, path.split('/'), open, handler))
    }

    /**
     * Builds the route table once, from init. Handlers whose path has {userId} or {parentId} go
     * through self, parent or child, which refuse ids other than the caller's. Routes without
     * those segments, such as cancel or like, check ownership through ownAppointment or ownChild
     * instead.
     */
    private fun routes() {
        // Account and start
        on("GET", "api/app/version", open = true) { obj("version" to appVersion) }
        on("POST", "api/auth/login", open = true) { r -> login(r.form["mobile"] ?: "") }
        on("POST", "api/auth/register", open = true) { r -> register(r.body.o("user") ?: JsonObject()) }
        on("POST", "api/auth/verify-otp", open = true) { r -> verifyOtp(r.body.o("session") ?: JsonObject()) }
        on("POST", "api/auth/logout") { r ->
            r.me().authToken = null
            r.me().apiKey = null
            msg("You have been logged out")
        }
        // Open to anyone. A key missing from the seed's settings object is 404; otherwise the
        // value comes back under its own key, as the seed holds it.
        on("GET", "api/settings/{key}", open = true) { r ->
            obj(r.p("key") to (seed.o("settings")?.get(r.p("key")) ?: throw ApiException(404, "Unknown setting")))
        }
        on("PUT", "api/users/{userId}") { r -> updateProfile(self(r), r.body.o("user") ?: JsonObject()) }
        on("POST", "api/users/{userId}/mobile/otp") { r -> sendMobileOtp(self(r), r.body) }
        on("PUT", "api/users/{userId}/mobile") { r -> changeMobile(self(r), r.body) }
        on("GET", "api/countries") { obj("countries" to seed.get("countries")) }
        // An unknown country code gives an empty object, not an error.
        on("GET", "api/countries/{code}/states") { r -> obj("states" to (seed.o("states")?.get(r.p("code")) ?: JsonObject())) }

        // Family
        on("GET", "api/parents/{parentId}/children") { r ->
            obj("data" to obj("children" to childrenOf(parent(r)).map { childJson(it) }))
        }
        on("POST", "api/parents/{userId}/children") { r -> addChild(self(r), r.body.o("child") ?: JsonObject()) }
        on("GET", "api/parents/{userId}/children/{childId}") { r -> childInfo(child(r)) }
        on("PUT", "api/parents/{userId}/children/{childId}") { r -> updateChild(child(r), r.body.o("child") ?: JsonObject()) }
        on("PUT", "api/parents/{parentId}/children/{childId}/firebase") { r ->
            child(r).firebaseUid = r.body.o("updateChild")?.s("firebase_uid") ?: ""
            msg("Chat id saved")
        }
        on("DELETE", "api/parents/{parentId}/children/{childId}/profile-image") { r ->
            child(r).profileImage = ""
            msg("Profile picture removed")
        }
        on("PUT", "api/parents/{parentId}/children/{childId}/remove") { r -> removeChild(child(r)) }
        on("POST", "api/parents/{userId}/children/merge") { r -> merge(self(r), r.body) }

        // Doctors and clinic
        on("GET", "api/clinics/{appId}/doctors") { r ->
            clinicApp(r)
            // clinicApp only checks the app id, so every valid app gets the same doctor list.
            obj("personalized_clinic_app" to obj("id" to r.p("appId")), "clinic_doctors" to doctors.map { clinicDoctorJson(it) })
        }
        on("GET", "api/clinics/{appId}/departments") { r ->
            clinicApp(r)
            obj("clinic_departments" to seed.list("departments").map { departmentJson(it) })
        }
        on("GET", "api/clinics/{appId}/services") { r ->
            clinicApp(r)
            obj("clinic_services" to seed.list("services").map { serviceJson(it) })
        }
        on("GET", "api/clinics/{appId}/doctors/search") { r ->
            clinicApp(r)
            // The match is a case-insensitive substring of the name. A blank or missing term trims
            // to nothing and so matches all doctors.
            val text = (r.query["search"] ?: "").trim()
            JsonArray().also { a ->
                doctors.filter { it.s("name")!!.contains(text, ignoreCase = true) }.forEach {
                    a.add(obj("id" to it.s("id"), "name" to it.s("name"), "gender" to it.s("gender"),
                        "profile_image" to it.s("profile_image"), "resource" to resourceJson(it)))
                }
            }
        }
        on("GET", "api/doctors/{doctorId}") { r ->
            val d = doctor(r.p("doctorId"))
            // Picture paths in the seed may contain "{base}", which is replaced with this server's
            // base. position is the picture's index in the seed list.
            obj("website_url" to d.s("website_url"), "linkedin" to d.s("linkedin"), "twitter" to d.s("twitter"),
                "facebook" to d.s("facebook"), "instagram" to d.s("instagram"), "youtube_channel" to d.s("youtube_channel"),
                "pictures" to d.strings("pictures").mapIndexed { i, image -> obj("image" to image.replace("{base}", base), "position" to i) })
        }
        on("GET", "api/doctors/{doctorId}/testimonials") { r -> obj("result" to doctor(r.p("doctorId")).get("testimonials")) }
        on("GET", "api/doctors/{doctorId}/handouts") { r ->
            val ids = doctor(r.p("doctorId")).strings("trending_handouts")
            // Keeps the order of the handouts list, not the doctor's trending order. handoutJson
            // gets no child here, so liked and favourite both read false.
            obj("result" to handouts.filter { it.s("id") in ids }.map { handoutJson(it, null) })
        }
        on("POST", "api/parents/{userId}/children/{childId}/doctors") { r -> assignDoctor(child(r), r.form["doctor_id"] ?: "") }
        on("DELETE", "api/children/{childId}/doctors/{doctorId}") { r ->
            val c = child(r)
            // The assignment is found by its value, the doctor id, and then removed by its key,
            // the assignment id.
            val entry = c.doctors.entries.firstOrNull { it.value == r.p("doctorId") }
                ?: throw ApiException(404, "This doctor is not assigned to ${c.name}")
            c.doctors.remove(entry.key)
            msg("${doctor(entry.value).s("name")} has been removed from ${c.name}'s doctors")
        }

        // Appointments
        on("GET", "api/doctors/{doctorId}/clinics") { r ->
            val d = doctor(r.p("doctorId"))
            // The date query is required. Any form instant() accepts works, and it is reduced to a
            // local day in the server zone.
            val date = day(r.query["date"])
            // One entry per clinic the doctor lists, each showing that day's sessions, free slots
            // and bookings.
            JsonArray().also { a -> d.strings("clinics").forEach { a.add(clinicJson(clinic(it), d, date)) } }
        }
        on("GET", "api/doctors/{doctorId}/clinics/{clinicId}/slots") { r -> slots(r) }
        on("POST", "api/parents/{userId}/appointments") { r -> book(self(r), r.body) }
        on("PUT", "api/parents/{userId}/appointments/{appointmentId}") { r -> reschedule(self(r), r.p("appointmentId"), r.body) }
        on("PUT", "api/appointments/{appointmentId}/cancel") { r -> cancel(r.me(), r.p("appointmentId")) }
        on("POST", "api/appointments/{appointmentId}/call") { r ->
            val a = ownAppointment(r.me(), r.p("appointmentId"))
            // Only an ONLINE appointment that is not cancelled qualifies. A call may start before
            // the slot begins, but not once its end has passed.
            if (a.cancelled || a.type != "ONLINE") throw ApiException(400, "This appointment has no video consultation")
            if (Instant.now().isAfter(a.end)) throw ApiException(400, "This consultation has ended")
            msg("The doctor has been called")
        }

        // Activity feed
        on("GET", "api/parents/{parentId}/activities") { r ->
            val user = parent(r)
            // Newest first by updated, so a rescheduled or cancelled appointment's card moves to
            // the top.
            val all = activities.filter { it.parentId == user.id }.sortedByDescending { it.updated }
            // history=true sends the whole feed; anything else sends only the first 20 cards.
            val shown = if (r.query["history"] == "true") all else all.take(20)
            obj("activities" to shown.map { activityJson(it) }, "parent_children" to childrenOf(user).map { childJson(it) })
        }
        on("DELETE", "api/parents/{parentId}/activities/{activityId}") { r ->
            val user = parent(r)
            // removeIf also requires the card to be the caller's, so another family's activity id
            // gives 404, not 403.
            if (!activities.removeIf { it.id == r.p("activityId") && it.parentId == user.id }) throw ApiException(404, "No such activity")
            msg("Activity deleted")
        }

        // Handouts
        on("GET", "api/handouts", open = true) { obj("result" to handouts.map { handoutJson(it, null) }) }
        on("GET", "api/children/{childId}/handouts/search") { r ->
            val c = child(r)
            val text = (r.query["search"] ?: "").trim()
            // The text may appear in the name, short description or category name, in any case. A
            // handout lacking one of those fields simply fails that field.
            obj("result" to handouts.filter { h ->
                listOf("name", "short_description", "category_name").any { h.s(it)?.contains(text, ignoreCase = true) == true }
            }.map { handoutJson(it, c) })
        }
        on("GET", "api/parents/{parentId}/children/{childId}/handouts") { r ->
            val c = child(r)
            // Whole months from the child's dob to today, both as local dates in the server zone.
            // A child born on the 10th is still 2 months old on the 9th three months later.
            val months = ageInMonths(c.dob, LocalDate.now(zone))
            // The main list holds age-suited handouts not removed for this child. Favourites
            // ignore age and removal, so a removed favourite still appears there.
            obj("child_handouts" to handouts.filter { suits(it, months) && "${c.id}/${it.s("id")}" !in removedHandouts }.map { handoutJson(it, c) },
                "favourites" to handouts.filter { "${c.id}/${it.s("id")}" in favourites }.map { handoutJson(it, c) })
        }
        on("DELETE", "api/parents/{parentId}/children/{childId}/handouts/{handoutId}") { r ->
            val c = child(r)
            // Removal is per child and only hides the handout from that child's list. handout()
            // turns an unknown id into 404 before anything is stored.
            removedHandouts.add("${c.id}/${handout(r.p("handoutId")).s("id")}")
            msg("Handout removed")
        }
        on("PUT", "api/handouts/{handoutId}/like") { r ->
            mark(r, likes, "mark_as_liked", "You liked this handout", "You unliked this handout")
        }
        on("PUT", "api/handouts/{handoutId}/favourite") { r ->
            mark(r, favourites, "mark_as_favourite", "Added to favourites", "Removed from favourites")
        }

        // Records, prescriptions, certificates, invoices
        on("GET", "api/parents/{parentId}/children/{childId}/records") { r ->
            val c = child(r)
            // testDate is fixed-width utc text, so sorting the strings sorts by time, newest
            // first.
            val own = records.filter { it.childId == c.id }.sortedByDescending { it.testDate }
            // Records whose type ends in "certificate", in any case, go to certificates; all
            // others go to data.
            val isCertificate = { rec: Record -> rec.type.endsWith("certificate", ignoreCase = true) }
            obj("data" to own.filterNot(isCertificate).map { recordJson(it) }, "certificates" to own.filter(isCertificate).map { recordJson(it) })
        }
        on("GET", "api/parents/{parentId}/children/{childId}/invoices") { r ->
            val c = child(r)
            // Sorted by the utc date text, newest first.
            obj("data" to invoices.filter { it.childId == c.id }.sortedByDescending { it.date }
                .map { obj("id" to it.id, "invoice_date" to it.date, "file" to it.file) })
        }
        on("POST", "api/parents/{userId}/children/{childId}/records") { r -> addRecords(child(r), r.body) }
        on("DELETE", "api/parents/{parentId}/children/{childId}/records/{recordId}") { r ->
            val c = child(r)
            val rec = records.firstOrNull { it.id == r.p("recordId") && it.childId == c.id } ?: throw ApiException(404, "No such record")
            // Seeded records carry byUser false, so only files uploaded through addRecords can be
            // deleted.
            if (!rec.byUser) throw ApiException(403, "Only records you uploaded can be deleted")
            records.remove(rec)
            msg("Record deleted")
        }

        // Vitals and growth charts
        on("GET", "api/children/{childId}/anthropometries") { r ->
            val c = child(r)
            // Newest capture date first, by its utc text.
            obj("anthropometries" to vitals.filter { it.childId == c.id }.sortedByDescending { it.captureDate }.map { vitalJson(it) })
        }
        // A missing anthropometry object becomes empty and then fails saveVital's
        // at-least-one-value check.
        on("POST", "api/children/{childId}/anthropometries") { r -> saveVital(child(r), null, r.body.o("anthropometry") ?: JsonObject()) }
        // ownVital is evaluated before the body is read, so an unknown id or a record the parent
        // did not enter fails first.
        on("PUT", "api/children/{childId}/anthropometries/{id}") { r -> saveVital(child(r), ownVital(r), r.body.o("anthropometry") ?: JsonObject()) }
        on("DELETE", "api/children/{childId}/anthropometries/{id}") { r ->
            vitals.remove(ownVital(r))
            msg("Record deleted")
        }
        on("GET", "api/children/{childId}/growth") { r -> growthChart(child(r), r.query["chart_type"] ?: "") }

        // Milestones and vaccines
        on("GET", "api/parents/{userId}/children/{childId}/milestones") { r ->
            val c = child(r)
            // Milestones are sorted by age_months, and each is joined with this child's entry if
            // there is one. achieved only reports whether an entry exists; child_id is empty when
            // none does.
            obj("milestones" to seed.list("milestones").sortedBy { it.get("age_months").asInt }.map { m ->
                val e = milestoneEntries.firstOrNull { it.childId == c.id && it.milestoneId == m.s("id") }
                obj("id" to m.s("id"), "name" to m.s("name"), "age" to m.s("age"), "achieved" to (e != null),
                    "date_achieved" to e?.date, "file" to e?.file, "child_id" to (e?.childId ?: ""))
            })
        }
        // POST records a new milestone and PUT changes an existing one; the edit flag passed to
        // saveMilestone picks which.
        on("POST", "api/parents/{userId}/children/{childId}/milestones/{milestoneId}") { r -> saveMilestone(child(r), r, false) }
        on("PUT", "api/parents/{userId}/children/{childId}/milestones/{milestoneId}") { r -> saveMilestone(child(r), r, true) }
        on("GET", "api/parents/{userId}/children/{childId}/vaccines") { r -> vaccines(child(r)) }

        // Lab trends
        on("GET", "api/parents/{userId}/children/{childId}/lab-trends") { r -> labTrends(child(r)) }
        on("POST", "api/parents/{userId}/children/{childId}/lab-trends") { r -> addLabValues(child(r), r.body) }
        on("PUT", "api/parents/{userId}/children/{childId}/lab-trends/{valueId}") { r ->
            val c = child(r)
            val v = labValues.firstOrNull { it.id == r.p("valueId") && it.childId == c.id } ?: throw ApiException(404, "No such lab value")
            // Only the account whose id equals the value's byId may change it.
            if (v.byId != r.me().id) throw ApiException(403, "Only values you entered can be changed")
            // Only the first item of child_lab_trends is used. The value must be numeric; a date
            // is optional and, when sent, is normalised through instant() and utc().
            val item = r.body.arr("child_lab_trends").firstOrNull() ?: throw ApiException(400, "Please enter a value")
            v.value = number(item.s("value"))
            item.s("date")?.let { v.date = utc(instant(it)) }
            msg("Lab value updated")
        }
    }

    // ---- Account ----

    private fun login(mobile: String): JsonElement {
        // Login only issues an OTP; the session itself is made by verifyOtp. The OTP is returned
        // in the response and replaces any earlier one for this number.
        val account = accounts.firstOrNull { it.mobile == mobile }
            ?: throw ApiException(401, "This mobile number is not registered. Please create an account.")
        return obj("message" to "OTP sent to ${account.mobile}", "otp" to newOtp(account.mobile))
    }

    private fun register(user: JsonObject): JsonElement {
        val mobile = user.s("mobile") ?: ""
        // Exactly ten digits with nothing else, so a number written with spaces or a plus sign
        // fails.
        if (!Regex("\\d{10}").matches(mobile)) throw ApiException(400, "Please enter a valid mobile number")
        if (user.s("name").isNullOrBlank()) throw ApiException(400, "Please enter your name")
        // A taken number is 409. The account is stored before any OTP is checked; sign-up still
        // ends with verifyOtp to get a session.
        if (accounts.any { it.mobile == mobile }) throw ApiException(409, "This mobile number is already registered. Please sign in.")
        val account = Account(nextId(), mobile)
        account.name = user.s("name")!!.trim()
        account.email = user.s("email") ?: ""
        account.gender = user.s("gender") ?: ""
        account.dob = user.s("dob") ?: ""
        account.profileImage = user.s("profile_image") ?: ""
        account.language = user.s("language") ?: ""
        accounts.add(account)
        return obj("message" to "Account created. OTP sent to $mobile", "otp" to newOtp(mobile))
    }

    private fun verifyOtp(session: JsonObject): JsonElement {
        val mobile = session.s("mobile") ?: ""
        val account = accounts.firstOrNull { it.mobile == mobile } ?: throw ApiException(401, "This mobile number is not registered")
        // The OTP must equal the last one sent to this number, and it is removed once used, so
        // each code signs in only once.
        if (otps[mobile] == null || otps[mobile] != session.s("otp")) throw ApiException(401, "Invalid OTP")
        otps.remove(mobile)
        // Fresh credentials replace any earlier pair, so headers held from a previous sign-in stop
        // working.
        account.authToken = UUID.randomUUID().toString()
        account.apiKey = UUID.randomUUID().toString().replace("-", "")
        return obj("message" to "Signed in", "data" to userJson(account))
    }

    private fun updateProfile(user: Account, update: JsonObject): JsonElement {
        // Only fields present in the update change. A blank name is refused, while the other
        // fields accept any text.
        update.s("name")?.let { if (it.isBlank()) throw ApiException(400, "Please enter your name") else user.name = it.trim() }
        update.s("email")?.let { user.email = it }
        update.s("gender")?.let { user.gender = it }
        update.s("dob")?.let { user.dob = it }
        update.s("profile_image")?.let { user.profileImage = it }
        update.o("address_attributes")?.let { user.address = it }
        return obj("message" to "Profile updated successfully", "data" to userJson(user))
    }

    private fun sendMobileOtp(user: Account, body: JsonObject): JsonElement {
        // new_mobile_no is read as a number and turned back into text before the ten-digit check;
        // old_mobile_no must equal the current number exactly.
        val newMobile = body.get("new_mobile_no")?.asLong?.toString() ?: ""
        if (!Regex("\\d{10}").matches(newMobile)) throw ApiException(400, "Please enter a valid new mobile number")
        if (body.s("old_mobile_no") != user.mobile) throw ApiException(400, "The old mobile number does not match your account")
        if (newMobile == user.mobile) throw ApiException(400, "The new mobile number is the same as the old one")
        // When another account already has the new number, its children are listed beside the
        // caller's. Nothing is moved here; changeMobile does that after the OTP.
        val other = accounts.firstOrNull { it.mobile == newMobile }
        // The OTP is stored for the new number and also returned inside the message text.
        val otp = newOtp(newMobile)
        val childList = { a: Account? -> if (a == null) emptyList() else childrenOf(a).map { obj("name" to it.name, "gender" to it.gender) } }
        return obj("message" to "OTP $otp sent to $newMobile",
            "data" to obj("old_user_children" to childList(user), "new_mobile_no_children" to childList(other)))
    }

    /** The account takes the new number; an account that had it hands over its family and is closed. */
    private fun changeMobile(user: Account, body: JsonObject): JsonElement {
        val newMobile = body.get("new_mobile_no")?.asLong?.toString() ?: ""
        // The OTP arrives as a number, so it is turned back into text and padded to four digits
        // before the comparison: 42 becomes "0042".
        val otp = body.get("otp")?.asInt?.toString()?.padStart(4, '0')
        if (otps[newMobile] == null || otps[newMobile] != otp) throw ApiException(400, "Invalid OTP")
        otps.remove(newMobile)
        // An account already on the new number hands its members, appointments and activities to
        // the caller and is removed. Records, vitals and other child data need no change, since
        // they point at children, who keep their ids. The identity check stops the caller from
        // matching itself.
        accounts.firstOrNull { it.mobile == newMobile && it !== user }?.let { other ->
            members.filter { it.parentId == other.id }.forEach { it.parentId = user.id }
            appointments.filter { it.parentId == other.id }.forEach { it.parentId = user.id }
            activities.filter { it.parentId == other.id }.forEach { it.parentId = user.id }
            accounts.remove(other)
        }
        user.mobile = newMobile
        return msg("Mobile number updated")
    }

    // ---- Family ----

    private fun addChild(user: Account, child: JsonObject): JsonElement {
        val name = child.s("name")?.trim() ?: ""
        if (name.isEmpty()) throw ApiException(400, "Please enter the name")
        // dob is required and normalised to utc text; a date-only value means midnight in the
        // server zone.
        val dob = utc(instant(child.s("dob") ?: throw ApiException(400, "Please enter the date of birth")))
        if (instant(dob).isAfter(Instant.now())) throw ApiException(400, "The date of birth cannot be in the future")
        val m = Member(nextId(), user.id, name, child.s("gender") ?: "", dob, child.s("relation") ?: "")
        m.profileImage = child.s("profile_image") ?: ""
        m.mobile = child.s("phone_number") ?: ""
        members.add(m)
        // Two feed cards may follow: the one for the new child, and a handout card for the first
        // handout in seed order that suits the child's age, if any does.
        activity(m, "Child Added", "$name has been added to your family")
        handouts.firstOrNull { suits(it, ageInMonths(dob, LocalDate.now(zone))) }?.let {
            activity(m, "Automated Handout", "A handout for ${m.name}: ${it.s("name")}", handoutId = it.s("id"))
        }
        return obj("message" to "$name has been added to your family", "child" to childJson(m))
    }

    private fun updateChild(m: Member, child: JsonObject): JsonElement {
        // As in updateProfile, only fields present change. A new dob must parse and must not lie
        // in the future.
        child.s("name")?.let { if (it.isBlank()) throw ApiException(400, "Please enter the name") else m.name = it.trim() }
        child.s("dob")?.let {
            val dob = instant(it)
            if (dob.isAfter(Instant.now())) throw ApiException(400, "The date of birth cannot be in the future")
            m.dob = utc(dob)
        }
        child.s("gender")?.let { m.gender = it }
        child.s("relation")?.let { m.relation = it }
        child.s("profile_image")?.let { m.profileImage = it }
        child.s("phone_number")?.let { m.mobile = it }
        return msg("${m.name}'s profile has been updated")
    }

    private fun removeChild(m: Member): JsonElement {
        members.remove(m)
        // Only appointments that start after now and are not yet cancelled get cancelled; past
        // ones are left as they are.
        appointments.filter { it.childId == m.id && !it.cancelled && it.start.isAfter(Instant.now()) }.forEach { it.cancelled = true }
        // The child's own feed cards are deleted with it.
        activities.removeIf { it.childId == m.id }
        return msg("${m.name} has been removed from your family")
    }

    private fun merge(user: Account, body: JsonObject): JsonElement {
        // Both children must belong to the caller; merge_child_id is folded into keep_child_id.
        val keep = ownChild(user, body.s("keep_child_id") ?: "")
        val gone = ownChild(user, body.s("merge_child_id") ?: "")
        if (keep === gone) throw ApiException(400, "Please choose two different family members")
        // Every child-keyed list is re-pointed through this mapping, which changes only the
        // absorbed child's id and leaves every other id as it is.
        val moved = { id: String -> if (id == gone.id) keep.id else id }
        appointments.forEach { it.childId = moved(it.childId) }
        records.forEach { it.childId = moved(it.childId) }
        invoices.forEach { it.childId = moved(it.childId) }
        vitals.forEach { it.childId = moved(it.childId) }
        labValues.forEach { it.childId = moved(it.childId) }
        activities.forEach { it.childId = moved(it.childId) }
        // This must run before the re-pointing: it drops the absorbed child's milestone entries
        // that the kept child already has, so one entry per milestone remains and the kept child's
        // date wins.
        milestoneEntries.removeIf { e -> e.childId == gone.id && milestoneEntries.any { it.childId == keep.id && it.milestoneId == e.milestoneId } }
        milestoneEntries.forEach { it.childId = moved(it.childId) }
        // Keys are "childId/rest". With gone 1005 and keep 1003, "1005/h7" becomes "1003/h7";
        // since these are sets, a key the kept child already had simply stays once.
        for (set in listOf(likes, favourites, removedHandouts, vaccinesGiven)) {
            val keys = set.filter { it.startsWith("${gone.id}/") }
            set.removeAll(keys.toSet())
            keys.forEach { set.add(keep.id + "/" + it.substringAfter('/')) }
        }
        // Doctors the kept child already has are skipped; the others move over with their
        // assignment ids.
        gone.doctors.forEach { (k, d) -> if (d !in keep.doctors.values) keep.doctors[k] = d }
        // The absorbed member is removed last. Its feed cards were re-pointed, not deleted.
        members.remove(gone)
        return msg("${gone.name} has been merged into ${keep.name}")
    }

    private fun assignDoctor(m: Member, doctorId: String): JsonElement {
        // doctor() makes an unknown id 404 first; a doctor already assigned to this child is then
        // 409.
        val d = doctor(doctorId)
        if (doctorId in m.doctors.values) throw ApiException(409, "${d.s("name")} is already ${m.name}'s doctor")
        m.doctors[nextId()] = doctorId
        activity(m, "Doctor added", "${d.s("name")} has been added as ${m.name}'s doctor", doctorId = doctorId)
        return msg("${d.s("name")} has been added as ${m.name}'s doctor")
    }

    // ---- Clinics, sessions and slots ----

    private class Session(val name: String, val start: Instant, val end: Instant, val held: Boolean)

    /**
     * Builds the Morning and Evening sessions for the date from the clinic's "morning" and
     * "evening" start/end time pairs. The days object maps English weekday names to a string of
     * letters, and a session is held if that string contains the first letter of its name. So "ME"
     * holds both sessions, while "M" holds only the morning, and a missing day holds neither.
     */
    private fun sessions(clinic: JsonObject, date: LocalDate): List<Session> {
        val day = date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        val held = clinic.o("days")?.s(day) ?: ""
        return listOf("Morning" to "morning", "Evening" to "evening").map { (name, key) ->
            val times = clinic.strings(key)
            Session(name, at(date, times[0]), at(date, times[1]), held.contains(name[0]))
        }
    }

    /**
     * The local clock time on that date in the server zone, as an instant: "09:30" gives half past
     * nine local time that day.
     */
    private fun at(date: LocalDate, time: String): Instant = date.atTime(LocalTime.parse(time)).atZone(zone).toInstant()

    /**
     * Live appointments of this doctor at this clinic whose start falls in the session, from its
     * start inclusive to its end exclusive.
     */
    private fun active(doctorId: String, clinicId: String, s: Session) = appointments.filter {
        !it.cancelled && it.doctorId == doctorId && it.clinicId == clinicId && !it.start.isBefore(s.start) && it.start.isBefore(s.end)
    }

    /** The session's free slots: not past, not booked (except by [ignore]). */
    private fun freeSlots(doctorId: String, clinic: JsonObject, s: Session, ignore: Appointment? = null): List<Pair<Instant, Instant>> {
        if (!s.held) return emptyList()
        // The slot length comes from the clinic's slot_minutes, or 15 when unset.
        val step = Duration.ofMinutes(clinic.get("slot_minutes")?.asLong ?: 15)
        // Excluding ignore lets reschedule treat the appointment's own current slot as free.
        val taken = active(doctorId, clinic.s("id")!!, s).filter { it !== ignore }.map { it.start }.toSet()
        val now = Instant.now()
        val result = ArrayList<Pair<Instant, Instant>>()
        var t = s.start
        // A slot is kept only if it ends by the session end. For 09:00 to 10:00 with 25-minute
        // slots, the starts are 09:00 and 09:25; a 09:50 slot would end at 10:15 and is left out.
        while (!t.plus(step).isAfter(s.end)) {
            // A slot must start strictly after now, and a slot whose start is already taken is
            // skipped.
            if (t.isAfter(now) && t !in taken) result.add(t to t.plus(step))
            t = t.plus(step)
        }
        return result
    }

    private fun clinicJson(clinic: JsonObject, doctor: JsonObject, date: LocalDate): JsonObject {
        val (morning, evening) = sessions(clinic, date)
        val status = JsonObject()
        for (s in listOf(morning, evening)) {
            val key = s.name.lowercase()
            val free = freeSlots(doctor.s("id")!!, clinic, s)
            val booked = active(doctor.s("id")!!, clinic.s("id")!!, s)
            // A session counts as available only while it has a free slot.
            status.addProperty("is_available_in_$key", free.isNotEmpty())
            // The message is null while slots remain. Otherwise the session is either not held on
            // that weekday, has no free slot while its end is still ahead, or is over.
            status.addProperty("${key}_availibility_msg", when {
                !s.held -> "The doctor does not consult in the $key on ${date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)}. Please choose another day."
                free.isEmpty() && s.end.isAfter(Instant.now()) -> "All $key slots are booked. Please choose another day."
                free.isEmpty() -> "The $key session is over. Please choose another day."
                else -> null
            })
            // eta is the start of the first free slot, or null when there is none.
            status.add("${key}_eta", json(free.firstOrNull()?.let { utc(it.first) }))
            status.addProperty("${key}_total_appointment", booked.size)
            // Completed counts this session's live bookings that ended before now.
            status.addProperty("${key}_completed_appointment", booked.count { it.end.isBefore(Instant.now()) })
        }
        // Working days test the letters 'M' and 'E' directly, the same letters sessions() takes
        // from the session names.
        val days = DayOfWeek.values().map { d ->
            val held = clinic.o("days")?.s(d.getDisplayName(TextStyle.FULL, Locale.ENGLISH)) ?: ""
            obj("day" to d.getDisplayName(TextStyle.FULL, Locale.ENGLISH), "is_morning" to held.contains('M'), "is_evening" to held.contains('E'))
        }
        // Other doctors at this clinic are all shown as active, and as available for the day if
        // either session is held, whatever their own bookings.
        val others = doctors.filter { it.s("id") != doctor.s("id") && clinic.s("id") in it.strings("clinics") }.map {
            obj("name" to it.s("name"), "gender" to it.s("gender"), "profile_image" to it.s("profile_image"), "is_active" to true,
                "is_available_for_day" to (morning.held || evening.held), "resource" to resourceJson(it))
        }
        // consultation_time gives both sessions' times even on a day they are not held.
        return obj("id" to clinic.s("id"), "name" to clinic.s("name"), "logo" to clinic.s("logo"), "landline" to clinic.s("landline"),
            "mobile" to clinic.s("mobile"), "email" to clinic.s("email"),
            "consultation_time" to obj("is_active_morning" to morning.held, "is_active_evening" to evening.held,
                "morning_start_time" to utc(morning.start), "morning_end_time" to utc(morning.end),
                "evening_start_time" to utc(evening.start), "evening_end_time" to utc(evening.end)),
            "current_status" to status, "other_doctors" to others, "clinic_working_day" to days,
            "custom_purpose_of_visits" to clinic.get("custom_purpose_of_visits"))
    }

    /**
     * Without a schedule query, both sessions' free slots come back under
     * online_appointment_slots. With one, only the named session's slots come back, under
     * appointment_slots; the name is matched in any case, and anything but Morning or Evening is
     * 400. The clinic's status for the day is included either way.
     */
    private fun slots(r: Req): JsonElement {
        val d = doctor(r.p("doctorId"))
        val clinic = doctorClinic(d, r.p("clinicId"))
        val date = day(r.query["date"])
        val all = sessions(clinic, date)
        val slotJson = { s: Session -> obj("slots" to freeSlots(d.s("id")!!, clinic, s).map {
            obj("available" to true, "start_time" to utc(it.first), "end_time" to utc(it.second), "schedule" to s.name) }) }
        val schedule = r.query["schedule"] ?: ""
        val answer = obj("clinic" to clinicJson(clinic, d, date))
        if (schedule.isEmpty()) answer.add("online_appointment_slots", obj("morning_slot" to slotJson(all[0]), "evening_slot" to slotJson(all[1])))
        else answer.add("appointment_slots", slotJson(all.firstOrNull { it.name.equals(schedule, true) } ?: throw ApiException(400, "Unknown session $schedule")))
        return answer
    }

    /** The requested slot, if it is one of the doctor's free slots at the clinic. */
    private fun checkSlot(body: JsonObject, ignore: Appointment?): Triple<JsonObject, Instant, Session> {
        // A missing doctor_id or clinic_id turns into an empty id and therefore into a 404 from
        // the lookups.
        val d = doctor(body.s("doctor_id") ?: "")
        val clinic = doctorClinic(d, body.s("clinic_id") ?: "")
        val start = instant(body.s("start_time") ?: throw ApiException(400, "Please choose a time slot"))
        // The session is the one containing start, on start's local date. start must equal the
        // start of one of its free slots, so an off-grid time such as 09:07 with 15-minute slots
        // is refused with 409.
        val session = sessions(clinic, start.atZone(zone).toLocalDate()).firstOrNull { !start.isBefore(it.start) && start.isBefore(it.end) }
        if (session == null || freeSlots(d.s("id")!!, clinic, session, ignore).none { it.first == start }) {
            throw ApiException(409, "This slot is no longer available. Please choose another slot.")
        }
        return Triple(clinic, start, session)
    }

    private fun book(user: Account, body: JsonObject): JsonElement {
        // The child must belong to the caller, and the slot is checked before anything is stored.
        val m = ownChild(user, body.s("child_id") ?: "")
        val (clinic, start, session) = checkSlot(body, null)
        appoint(m, clinic, start, session.name, body)
        return msg("Appointment booked for ${m.name}")
    }

    /**
     * Books [m] with the body's doctor at [clinic] from [start]: a video consultation or a clinic service is shown by
     * that purpose (the service named on its card), and a fee asked for is paid through the payment link.
     */
    private fun appoint(m: Member, clinic: JsonObject, start: Instant, schedule: String, body: JsonObject) {
        val type = body.s("consultation_type") ?: "OFFLINE"
        val service = seed.list("services").firstOrNull { it.s("id") == body.s("clinic_service_id") }
        // An ONLINE type wins over a matched service, and a service wins over a non-blank
        // purpose_of_visit; otherwise the purpose is "Consultation".
        val purpose = when {
            type == "ONLINE" -> "Video-consultation"
            service != null -> "Service"
            else -> body.s("purpose_of_visit")?.ifBlank { null } ?: "Consultation"
        }
        val step = Duration.ofMinutes(clinic.get("slot_minutes")?.asLong ?: 15)
        // The body must carry doctor_id: checkSlot has used it for bookings, and loadFamily's seed
        // entries must include it. end is one slot length after start.
        val a = Appointment(nextId().toLong(), m.parentId, m.id, body.s("doctor_id")!!, clinic.s("id")!!, start, start.plus(step), schedule, type, purpose)
        // Stored as text. A non-empty fee makes activityJson add a payment link to the card.
        a.fee = body.s("consultation_fee") ?: ""
        appointments.add(a)
        // The card names the matched service, or says "Appointment" when none matched.
        activity(m, "Appointment Created", "${service?.s("name") ?: "Appointment"} for ${m.name} with ${doctor(a.doctorId).s("name")} is booked",
            appointmentId = a.id, doctorId = a.doctorId)
    }

    private fun reschedule(user: Account, id: String, body: JsonObject): JsonElement {
        val a = ownAppointment(user, id)
        // A cancelled appointment or one already over cannot move.
        if (a.cancelled) throw ApiException(400, "This appointment was cancelled")
        if (a.end.isBefore(Instant.now())) throw ApiException(400, "This appointment is over")
        // A missing doctor_id or clinic_id defaults to the appointment's own, written into the
        // body so checkSlot reads it. A different doctor is refused, while another clinic of the
        // same doctor is allowed.
        if (body.s("doctor_id") == null) body.addProperty("doctor_id", a.doctorId)
        if (body.s("doctor_id") != a.doctorId) throw ApiException(400, "An appointment cannot move to another doctor")
        if (body.s("clinic_id") == null) body.addProperty("clinic_id", a.clinicId)
        val (clinic, start, session) = checkSlot(body, a)
        a.clinicId = clinic.s("id")!!
        // end is computed from the old start before start is overwritten, which keeps the original
        // length even if the clinic's slot length has changed since.
        a.end = start.plus(Duration.between(a.start, a.end))
        a.start = start
        a.schedule = session.name
        // Moving updated lifts the appointment's cards in the feed and makes activityJson retitle
        // them.
        activities.filter { it.appointmentId == a.id }.forEach { it.updated = Instant.now() }
        return msg("Appointment rescheduled")
    }

    private fun cancel(user: Account, id: String): JsonElement {
        val a = ownAppointment(user, id)
        // Cancelling twice is 400, as is cancelling after the end has passed.
        if (a.cancelled) throw ApiException(400, "This appointment is already cancelled")
        if (a.end.isBefore(Instant.now())) throw ApiException(400, "This appointment is over")
        a.cancelled = true
        activities.filter { it.appointmentId == a.id }.forEach { it.updated = Instant.now() }
        return msg("Appointment cancelled")
    }

    // ---- Records, vitals, charts ----

    private fun addRecords(m: Member, body: JsonObject): JsonElement {
        val list = body.arr("records")
        // An empty or missing records array is 400.
        if (list.isEmpty()) throw ApiException(400, "Please add at least one file")
        for (item in list) {
            // Each item needs a non-blank file. A failing item stops the loop, so items before it
            // are already stored.
            val file = item.s("file")?.ifBlank { null } ?: throw ApiException(400, "A record has no file")
            // Defaults: type "Record", file type "Image" and test date now. Records uploaded here
            // are marked byUser.
            records.add(Record(nextId(), m.id, item.s("record_type")?.ifBlank { null } ?: "Record", file,
                item.s("file_type") ?: "Image", item.s("test_date")?.ifBlank { null }?.let { utc(instant(it)) } ?: utc(Instant.now()), true))
        }
        // One feed card covers the whole batch.
        activity(m, "Records Uploaded", "${list.size} record(s) uploaded for ${m.name}")
        return msg("Records uploaded successfully")
    }

    /**
     * The only keys saveVital and loadFamily keep; any other key in the body is ignored.
     */
    private val vitalKeys = listOf("weight", "height", "head_circumference", "temperature", "heart_rate", "respiratory_rate",
        "blood_pressure", "oxygen_saturation")

    private fun saveVital(m: Member, old: Vital?, body: JsonObject): JsonElement {
        // Blank values are dropped, and at least one must remain.
        val values = vitalKeys.mapNotNull { k -> body.s(k)?.trim()?.takeIf { it.isNotEmpty() }?.let { k to it } }.toMap()
        if (values.isEmpty()) throw ApiException(400, "Please enter at least one value")
        for ((k, v) in values) {
            // Blood pressure must be two or three digits, a slash, then two or three digits, as in
            // "120/80"; every other value must parse as a number, as "12.5" does.
            if (k == "blood_pressure") { if (!Regex("\\d{2,3}/\\d{2,3}").matches(v)) throw ApiException(400, "Invalid blood pressure") }
            else if (v.toDoubleOrNull() == null) throw ApiException(400, "Invalid value for ${k.replace('_', ' ')}")
        }
        val date = body.s("capture_date")?.ifBlank { null }?.let { utc(instant(it)) }
        if (old == null) {
            vitals.add(Vital(nextId(), m.id, "Parent", date ?: utc(Instant.now()), values.toMutableMap()))
            return msg("Record saved")
        }
        // An edit replaces the whole set of values, so a field left out of the edit disappears;
        // the date changes only when one is sent.
        old.values.clear()
        old.values.putAll(values)
        if (date != null) old.captureDate = date
        return msg("Record updated")
    }

    private fun ownVital(r: Req): Vital {
        val c = child(r)
        val v = vitals.firstOrNull { it.id == r.p("id") && it.childId == c.id } ?: throw ApiException(404, "No such record")
        // Only records entered through the app, role "Parent", may be changed or deleted.
        if (v.role != "Parent") throw ApiException(403, "Only records you entered can be changed")
        return v
    }

    /**
     * Each percentile name with the multiplier growthChart applies: value = median × (1 +
     * multiplier × cv).
     */
    private val percentiles = listOf("3rd" to -1.881, "10th" to -1.2816, "50th" to 0.0, "90th" to 1.2816, "97th" to 1.881)

    /**
     * Percentile curves from the standard's medians and spread, plus the child's own points; ages in months up to five
     * years, in years above (the app labels that chart's axis in years).
     */
    private fun growthChart(m: Member, chartType: String): JsonElement {
        // chart_type is matched to a growth_standards key after trimming, lower-casing and turning
        // spaces into underscores, so "Head Circumference" becomes "head_circumference".
        val key = chartType.trim().lowercase().replace(' ', '_')
        val standard = seed.o("growth_standards")?.o(key) ?: throw ApiException(404, "No chart for $chartType")
        // A gender starting with f or F reads as female; anything else, including an empty gender,
        // reads as male.
        val gender = if (m.gender.startsWith("f", true)) "female" else "male"
        val dob = instant(m.dob).atZone(zone).toLocalDate()
        val points = vitals.filter { it.childId == m.id }.mapNotNull { v ->
            val value = if (key == "bmi") {
                val w = v.values["weight"]?.toDoubleOrNull()
                val h = v.values["height"]?.toDoubleOrNull()
                // Weight divided twice by height/100. Weight 20 and height 110 give 20 / 1.1 / 1.1
                // ≈ 16.53; a missing or zero height skips the visit.
                if (w == null || h == null || h == 0.0) null else w / (h / 100) / (h / 100)
            } else v.values[key]?.toDoubleOrNull()
            // The x value is days from birth to the capture date divided by 30.4375, so 365 days
            // gives about 11.99. Points are then sorted by that age.
            value?.let { ChronoUnit.DAYS.between(dob, instant(v.captureDate).atZone(zone).toLocalDate()) / 30.4375 to it }
        }.sortedBy { it.first }
        // A section missing from the standard comes out as null.
        val section = { name: String ->
            standard.o(name)?.let { sec ->
                val ages = sec.get("ages").asJsonArray.map { it.asDouble }
                val medians = sec.get(gender).asJsonArray.map { it.asDouble }
                val cv = sec.get("cv").asDouble
                // Ages in greater_than_five are divided by 12 on output only; the filter below
                // compares the child's ages with the raw seed ages.
                val perUnit = if (name == "greater_than_five") 12.0 else 1.0
                val out = obj("standard_ages" to ages.map { fmt(it / perUnit) })
                // With a median of 10 and cv 0.1, the 50th percentile prints "10", and the 97th
                // gives 10 × 1.1881 = 11.881, printed "11.9".
                percentiles.forEachIndexed { i, (p, z) ->
                    out.add("percentile_$p", obj("name" to "$p percentile", "color" to COLORS[i], "values" to medians.map { fmt(it * (1 + z * cv)) }))
                }
                // Only points between the section's first and last age, inclusive, are drawn in
                // it.
                out.add("child_values", json(points.filter { it.first >= ages.first() && it.first <= ages.last() }
                    .map { obj("age" to fmt(it.first / perUnit), "value" to fmt(it.second)) }))
                out
            }
        }
        return obj("chart_data" to obj("unit" to standard.s("unit"), "less_than_five" to section("less_than_five"),
            "greater_than_five" to section("greater_than_five")))
    }

    // ---- Milestones, vaccines, lab trends ----

    private fun saveMilestone(m: Member, r: Req, edit: Boolean): JsonElement {
        val milestone = seed.list("milestones").firstOrNull { it.s("id") == r.p("milestoneId") } ?: throw ApiException(404, "No such milestone")
        val body = r.body.o("milestone") ?: JsonObject()
        // achieved must be true; this method refuses anything else.
        if (body.get("achieved")?.asBoolean != true) throw ApiException(400, "Please mark the milestone as achieved")
        val date = instant(body.s("date") ?: throw ApiException(400, "Please choose the date"))
        // The date must fall between the child's birth and now, both ends allowed.
        if (date.isAfter(Instant.now()) || date.isBefore(instant(m.dob))) throw ApiException(400, "The date must lie between the birth date and today")
        val entry = milestoneEntries.firstOrNull { it.childId == m.id && it.milestoneId == milestone.s("id") }
        // An edit needs an existing entry and replaces its date and file; a new record refuses a
        // second entry for the same milestone.
        if (edit) {
            entry ?: throw ApiException(404, "This milestone is not recorded yet")
            entry.date = utc(date)
            entry.file = body.s("file") ?: ""
        } else {
            if (entry != null) throw ApiException(409, "This milestone is already recorded")
            milestoneEntries.add(MilestoneEntry(m.id, milestone.s("id")!!, utc(date), body.s("file") ?: ""))
        }
        return msg("Milestone saved")
    }

    /**
     * One header row per schedule group, then one row per vaccine in it, due the group's weeks
     * after birth. At most one row is marked first_future_vaccine: the first vaccine in seed order
     * that is not given and is due today or later.
     */
    private fun vaccines(m: Member): JsonElement {
        val dob = instant(m.dob).atZone(zone).toLocalDate()
        val today = LocalDate.now(zone)
        val rows = JsonArray()
        var futureSeen = false
        for (group in seed.list("vaccine_schedule")) {
            rows.add(obj("is_header" to true, "header_name" to group.s("header")))
            val due = dob.plusWeeks(group.get("weeks").asLong)
            for (name in group.strings("vaccines")) {
                val given = "${m.id}/$name" in vaccinesGiven
                // A vaccine due today already counts as future.
                val first = !given && !due.isBefore(today) && !futureSeen
                if (first) futureSeen = true
                rows.add(obj("is_header" to false, "display_name" to name, "given" to given, "date_unknown" to false,
                    "vaccination_date" to utc(due.atStartOfDay(zone).toInstant()), "first_future_vaccine" to first,
                    "status" to when {
                        // A given vaccine wins; otherwise a due date before today is late, and
                        // today or later still has time.
                        given -> "immunized"
                        due.isBefore(today) -> "Not immunized on time"
                        else -> "Still have time for immunization"
                    }))
            }
        }
        return obj("vaccines" to rows)
    }

    /**
     * Every seed test is listed, with this child's values sorted by their utc date text and so by
     * time. The author's name is that of the matching account, or "Doctor" when byId matches none;
     * updated_by_id is null when byId is not a number.
     */
    private fun labTrends(m: Member): JsonElement = obj("lab_trends" to seed.list("lab_tests").map { t ->
        val values = labValues.filter { it.childId == m.id && it.testId == t.s("id") }.sortedBy { it.date }.map { v ->
            obj("id" to v.id, "test_id" to v.testId, "test_name" to t.s("name"), "value" to v.value, "unit" to t.s("unit"),
                "date" to v.date, "updated_by" to (accounts.firstOrNull { it.id == v.byId }?.name ?: "Doctor"),
                "updated_by_id" to v.byId.toIntOrNull(), "child_id" to m.id.toInt())
        }
        obj("id" to t.s("id"), "name" to t.s("name"), "unit" to t.s("unit"), "min_unit" to t.s("min_unit"),
            "max_unit" to t.s("max_unit"), "valuesList" to values)
    })

    private fun addLabValues(m: Member, body: JsonObject): JsonElement {
        // An empty or missing child_lab_trends array is 400.
        val items = body.arr("child_lab_trends")
        if (items.isEmpty()) throw ApiException(400, "Please enter at least one value")
        val tests = seed.list("lab_tests").mapNotNull { it.s("id") }
        // parent_id may be a number or null; missing or null gives "0". The same author is stored
        // on every value in the batch.
        val byId = (body.get("parent_id")?.takeIf { !it.isJsonNull }?.asInt ?: 0).toString()
        // Every item is checked and built before any is added, so one bad item leaves the whole
        // batch unstored. A missing date parses as empty text and fails with 400.
        val added = items.map { item ->
            if (item.s("test_id") !in tests) throw ApiException(400, "Unknown lab test")
            LabValue(nextId(), m.id, item.s("test_id")!!, number(item.s("value")), utc(instant(item.s("date") ?: "")), byId)
        }
        labValues.addAll(added)
        return msg("Lab values saved")
    }

    // ---- JSON forms ----

    /** The account as its owner sees it, with the session's credentials. */
    private fun userJson(a: Account) = obj("id" to a.id, "resource_id" to a.id, "name" to a.name, "email" to a.email,
        "mobile" to a.mobile, "gender" to a.gender, "dob" to a.dob, "profile_image" to a.profileImage,
        "api_key" to a.apiKey, "auth_token" to a.authToken,
        "address_attributes" to a.address)

    private fun parentJson(m: Member): JsonObject {
        // Reports the member's parent account together with the member's own relation to it.
        val p = accounts.first { it.id == m.parentId }
        return obj("relation" to m.relation, "name" to p.name, "email" to p.email, "mobile" to p.mobile, "profile_image" to p.profileImage)
    }

    /**
     * Under 60 months the head circumference chart is offered; from 60 months on, BMI takes its
     * place.
     */
    private fun parameters(m: Member) = if (ageInMonths(m.dob, LocalDate.now(zone)) < 60) listOf("Weight", "Height", "Head Circumference")
    else listOf("Weight", "Height", "BMI")

    /**
     * Assigned doctors come out in the order they were assigned, which LinkedHashMap keeps; each
     * carries the address of the first clinic it lists.
     */
    private fun childJson(m: Member) = obj("aadhaar_no" to "CN${m.id}", "id" to m.id, "name" to m.name, "gender" to m.gender,
        "dob" to m.dob, "profile_image" to m.profileImage, "child_mobile" to m.mobile, "chat_secret" to m.chatSecret, "assigned_chart_type" to "WHO",
        "relevant_anthropometical_parameters" to parameters(m), "child_parent" to listOf(parentJson(m)),
        "assigned_child_doctors" to m.doctors.map { (id, doctorId) ->
            val d = doctor(doctorId)
            obj("id" to id, "doctor_id" to doctorId, "doctor_name" to d.s("name"), "doctor_profile_img" to d.s("profile_image"),
                "specialization" to d.s("specialization"), "doctor_gender" to d.s("gender"), "education_ary" to d.get("qualifications"),
                "address_attributes" to clinic(d.strings("clinics").first()).get("address_attributes"))
        })

    /**
     * The expiry is one year after joined, added in the server zone so calendar rules apply.
     */
    private fun childInfo(m: Member) = obj("id" to m.id, "name" to m.name, "gender" to m.gender, "dob" to m.dob,
        "profile_image" to m.profileImage, "child_mobile" to m.mobile, "uid" to m.firebaseUid,
        "subscription_info" to obj("joining_date" to utc(m.joined), "expiry_date" to utc(m.joined.atZone(zone).plusYears(1).toInstant())),
        "child_parent" to listOf(parentJson(m)), "relevant_anthropometical_parameters" to parameters(m), "assigned_chart_type" to "WHO")

    /**
     * The qualifications value is sent under two names.
     */
    private fun resourceJson(d: JsonObject) = obj("id" to d.s("id"), "specialization" to d.s("specialization"),
        "education_ary" to d.get("qualifications"), "qualifications" to d.get("qualifications"))

    /**
     * A doctor's address is that of the first clinic it lists.
     */
    private fun clinicDoctorJson(d: JsonObject) = obj("resource_id" to d.s("id"), "name" to d.s("name"), "gender" to d.s("gender"),
        "profile_image" to d.s("profile_image"), "resource" to resourceJson(d),
        "address_attributes" to clinic(d.strings("clinics").first()).get("address_attributes"))

    private fun departmentJson(dep: JsonObject) = obj("id" to dep.s("id"), "department_name" to dep.s("name"),
        "description" to dep.s("description"), "banner_image" to dep.s("banner_image"), "department" to obj("banner_image" to dep.s("banner_image")),
        "doctors" to dep.strings("doctors").map { clinicDoctorJson(doctor(it)) },
        "clinic_services" to seed.list("services").filter { it.s("id") in dep.strings("services") }.map { serviceJson(it) })

    /**
     * The seed's service id is sent through asInt, so it must be numeric; each doctor entry's fee
     * is passed on as text.
     */
    private fun serviceJson(s: JsonObject) = obj("id" to s.get("id").asInt, "service_name" to s.s("name"),
        "description" to s.s("description"), "banner_image" to s.s("banner_image"), "booking_type" to s.s("booking_type"),
        "service" to obj("banner_image" to s.s("banner_image"), "icon" to s.s("icon")),
        "doctors" to s.list("doctors").map { sd ->
            val d = doctor(sd.s("doctor_id")!!)
            obj("doctor_id" to d.s("id"), "fee" to sd.s("fee"), "doctor_details" to obj("name" to d.s("name"),
                "profile_image" to d.s("profile_image"), "gender" to d.s("gender"), "resource" to resourceJson(d)))
        })

    private fun handoutJson(h: JsonObject, m: Member?): JsonObject {
        // Works on a copy so the removals below leave the shared seed object intact.
        val out = h.deepCopy()
        out.remove("content")
        out.remove("min_age_months")
        out.remove("max_age_months")
        out.addProperty("file", base + "files/handouts/" + h.s("id"))
        out.addProperty("shareable_link", base + "files/handouts/" + h.s("id"))
        // Both flags are false when no child is given.
        out.addProperty("mark_as_liked", m != null && "${m.id}/${h.s("id")}" in likes)
        out.addProperty("mark_as_favourite", m != null && "${m.id}/${h.s("id")}" in favourites)
        return out
    }

    private fun recordJson(r: Record) = obj("id" to r.id, "record_type" to r.type, "file" to r.file, "file_type" to r.fileType,
        "test_date" to r.testDate, "uploaded_by_user" to r.byUser)

    private fun vitalJson(v: Vital): JsonObject {
        val out = obj("id" to v.id, "recorded_by_role" to v.role, "capture_date" to v.captureDate)
        v.values.forEach { (k, value) -> out.addProperty(k, value) }
        return out
    }

    /** A feed card, built from the current state of what it refers to. */
    private fun activityJson(a: Activity): JsonObject {
        // If the child has been removed, child is null and none of its fields are copied into
        // content.
        val m = members.firstOrNull { it.id == a.childId }
        val child = m?.let { obj("name" to it.name, "profile_image" to it.profileImage, "gender" to it.gender, "relationship" to it.relation) }
        val content = JsonObject()
        child?.entrySet()?.forEach { content.add(it.key, it.value) }
        content.add("child", child ?: JsonNull.INSTANCE)
        a.doctorId?.let { id ->
            val d = doctor(id)
            content.add("doctor", obj("id" to id, "name" to d.s("name"), "profile_image" to d.s("profile_image"),
                "specialization" to d.s("specialization"), "qualifications" to d.get("qualifications"), "gender" to d.s("gender")))
        }
        var title = a.title
        var description = a.description
        var appointment: JsonElement = JsonNull.INSTANCE
        // The lookup finds nothing when appointmentId is null, since appointment ids are not
        // nullable.
        appointments.firstOrNull { it.id == a.appointmentId }?.let { ap ->
            val clinic = clinic(ap.clinicId)
            content.add("appointment", obj("start_time" to utc(ap.start), "end_time" to utc(ap.end), "schedule" to ap.schedule, "clinic_id" to ap.clinicId))
            content.add("clinic", obj("name" to clinic.s("name"), "landline" to clinic.s("landline"), "address_attributes" to clinic.get("address_attributes")))
            // A cancelled appointment rewrites the title and description and sends no appointment
            // object. A live one is retitled only once updated has moved, and it gets a meeting
            // link when ONLINE and a payment link when its fee is non-empty.
            if (ap.cancelled) {
                title = "Appointment Cancelled"
                description = "Appointment for ${m?.name} with ${doctor(ap.doctorId).s("name")} was cancelled"
            } else {
                if (a.updated != a.created) title = "Appointment Updated"
                appointment = obj("id" to ap.id, "purpose_of_visit" to ap.purpose, "is_ios_doctor_app" to false,
                    "show_video_consultation_link" to (if (ap.type == "ONLINE") base + "meet/appointment-${ap.id}" else null),
                    "teleconsultation_payment_link" to (if (ap.fee.isNotEmpty()) base + "pay/appointment-${ap.id}" else null))
            }
        }
        a.handoutId?.let { id ->
            val h = handout(id)
            // Seed fields that are missing become JSON null.
            listOf("name", "banner", "handout_type", "slug").forEach { content.add(it, h.get(it) ?: JsonNull.INSTANCE) }
            content.addProperty("handout_id", id)
            content.addProperty("file", base + "files/handouts/$id")
            content.addProperty("shareable_link", base + "files/handouts/$id")
        }
        // Invoice cards carry their file as invoice_file, other cards as file.
        a.file?.let { content.addProperty(if (a.title == "Appointment Invoice") "invoice_file" else "file", it) }
        // resource_id is the first of appointment id, handout id and doctor id that is set.
        return obj("id" to a.id, "child_id" to a.childId, "resource_id" to (a.appointmentId?.toString() ?: a.handoutId ?: a.doctorId),
            // Chat cards carry their time as epoch milliseconds, as the chat service writes it.
            "title" to title, "description" to description,
            "created_at" to (if (a.title == "Chat Notification") a.created.toEpochMilli().toString() else utc(a.created)), "updated_at" to utc(a.updated),
            "assigned_doctors_count" to (m?.doctors?.size ?: 0),
            "deleted_handout" to (a.handoutId != null && "${a.childId}/${a.handoutId}" in removedHandouts),
            "handout" to a.handoutId?.let { handoutJson(handout(it), m) }, "appointment" to appointment, "content" to content)
    }

    fun handoutPage(name: String): String? {
        // name is expected as "handouts/" plus an id. removePrefix leaves any other name
        // unchanged, and an id that matches no handout gives null.
        val id = name.removePrefix("handouts/")
        val h = handouts.firstOrNull { it.s("id") == id } ?: return null
        // The handout's text goes into the page as stored, using short_description when content is
        // missing.
        return "<html><head><meta charset=\"utf-8\"><title>${h.s("name")}</title></head><body><h1>${h.s("name")}</h1>" +
            "<p>${h.s("content") ?: h.s("short_description")}</p></body></html>"
    }

    // ---- Lookups ----

    private fun self(r: Req): Account {
        // The {userId} segment must equal the id of r.me(), else 403.
        if (r.p("userId") != r.me().id) throw ApiException(403, "You can only change your own account")
        return r.me()
    }

    private fun parent(r: Req): Account {
        // The {parentId} segment must equal the id of r.me(), else 403.
        if (r.p("parentId") != r.me().id) throw ApiException(403, "You can only see your own family")
        return r.me()
    }

    private fun childrenOf(a: Account) = members.filter { it.parentId == a.id }

    /**
     * A member of another family is 404 here, not 403.
     */
    private fun ownChild(a: Account, id: String) = members.firstOrNull { it.id == id && it.parentId == a.id }
        ?: throw ApiException(404, "No such family member")

    private fun child(r: Req): Member {
        // Whichever of userId and parentId the route has must match the caller; routes with
        // neither rely on ownChild alone.
        listOf("userId", "parentId").mapNotNull { r.params[it] }.forEach {
            if (it != r.me().id) throw ApiException(403, "You can only see your own family")
        }
        return ownChild(r.me(), r.p("childId"))
    }

    /**
     * The path id is compared as text with the numeric id, and the appointment must belong to the
     * account.
     */
    private fun ownAppointment(a: Account, id: String) = appointments.firstOrNull { it.id.toString() == id && it.parentId == a.id }
        ?: throw ApiException(404, "No such appointment")

    private fun doctor(id: String) = doctors.firstOrNull { it.s("id") == id } ?: throw ApiException(404, "No such doctor")

    private fun clinic(id: String) = clinics.firstOrNull { it.s("id") == id } ?: throw ApiException(404, "No such clinic")

    private fun doctorClinic(d: JsonObject, clinicId: String): JsonObject {
        // A clinic the doctor does not list is 404, even if the clinic exists.
        if (clinicId !in d.strings("clinics")) throw ApiException(404, "The doctor does not consult at this clinic")
        return clinic(clinicId)
    }

    private fun handout(id: String) = handouts.firstOrNull { it.s("id") == id } ?: throw ApiException(404, "No such handout")

    private fun clinicApp(r: Req) {
        // Every clinic route checks against the seed's single app_id.
        if (r.p("appId") != seed.s("app_id")) throw ApiException(404, "No such clinic app")
    }

    /**
     * Missing bounds mean 0 and no upper limit, and both ends count, so a range of 6 to 12 suits a
     * child of 6 or of 12 months.
     */
    private fun suits(h: JsonObject, months: Int) =
        months >= (h.get("min_age_months")?.asInt ?: 0) && months <= (h.get("max_age_months")?.asInt ?: Int.MAX_VALUE)

    private fun mark(r: Req, set: MutableSet<String>, field: String, on: String, off: String): JsonElement {
        // The child comes from the body and must be the caller's.
        val m = ownChild(r.me(), r.body.s("child_id") ?: "")
        val h = handout(r.p("handoutId"))
        val key = "${m.id}/${h.s("id")}"
        // A missing field counts as false and clears the key. The reply shows the handout as that
        // child now sees it.
        val value = r.body.get(field)?.asBoolean ?: false
        if (value) set.add(key) else set.remove(key)
        return obj("message" to if (value) on else off, "handout" to handoutJson(h, m))
    }

    private fun activity(m: Member, title: String, description: String, appointmentId: Long? = null, doctorId: String? = null,
                         handoutId: String? = null, file: String? = null) {
        // The card is filed under the member's current parent and child, with created and updated
        // both now.
        activities.add(Activity(nextId(), m.parentId, m.id, title, description, Instant.now(), appointmentId, doctorId, handoutId, file))
    }

    // ---- Helpers ----

    private fun nextId() = (++sequence).toString()

    private fun newOtp(mobile: String): String {
        // 1000 + nextInt(9000) lies from 1000 to 9999, so the OTP has four digits. Storing it
        // replaces any OTP still pending for the number.
        val otp = (1000 + random.nextInt(9000)).toString()
        otps[mobile] = otp
        return otp
    }

    private fun number(s: String?): String =
        s?.trim()?.takeIf { it.toDoubleOrNull() != null } ?: throw ApiException(400, "Please enter a number")

    /**
     * A missing date is 400.
     */
    private fun day(s: String?): LocalDate = instant(s ?: throw ApiException(400, "Please give a date")).atZone(zone).toLocalDate()

    /**
     * Whole months completed, counted between local dates.
     */
    private fun ageInMonths(dob: String, on: LocalDate) = ChronoUnit.MONTHS.between(instant(dob).atZone(zone).toLocalDate(), on).toInt()

    /** A date the app sent: ISO UTC, or a local "yyyy-MM-dd[ HH:mm:ss[.SSS]]". */
    private fun instant(s: String): Instant {
        // Tries ISO UTC first, then three local date-time patterns, then a bare date at midnight;
        // the local forms are read in the server zone. The first form that parses wins, and if
        // none does, the error is 400 and quotes the text as sent.
        val text = s.trim()
        try {
            return Instant.parse(text)
        } catch (e: Exception) {
        }
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")) {
            try {
                return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern)).atZone(zone).toInstant()
            } catch (e: Exception) {
            }
        }
        try {
            return LocalDate.parse(text).atStartOfDay(zone).toInstant()
        } catch (e: Exception) {
            throw ApiException(400, "Invalid date: $s")
        }
    }

    private fun loadFamily(f: JsonObject) {
        // Builds one seeded family: the account, which needs a mobile, then each child with its
        // doctors, given vaccines, records, vitals, appointments and chat cards, in that order, so
        // ids follow seed order.
        val a = Account(nextId(), f.s("mobile")!!)
        a.name = f.s("name") ?: ""
        a.email = f.s("email") ?: ""
        a.gender = f.s("gender") ?: ""
        accounts.add(a)
        for (c in f.list("children")) {
            val m = Member(nextId(), a.id, c.s("name")!!, c.s("gender") ?: "", utc(instant(c.s("dob")!!)), c.s("relation") ?: "")
            members.add(m)
            c.strings("doctors").forEach { m.doctors[nextId()] = it }
            c.strings("vaccines_given").forEach { vaccinesGiven.add("${m.id}/$it") }
            for (r in c.list("records")) {
                val file = r.s("file")!!.replace("{base}", base)
                val date = utc(instant(r.s("date")!!))
                // Records typed "Invoice" become invoices with an invoice card. "Prescription"
                // records get a feed card, and all other records are stored without one.
                if (r.s("type") == "Invoice") {
                    invoices.add(Invoice(nextId(), m.id, date, file))
                    activity(m, "Appointment Invoice", "An invoice for ${m.name} is ready", file = file)
                } else {
                    records.add(Record(nextId(), m.id, r.s("type")!!, file, r.s("file_type") ?: "Image", date, false))
                    if (r.s("type") == "Prescription") activity(m, "Appointment Prescription", "A prescription for ${m.name} is ready", file = file)
                }
            }
            for (v in c.list("vitals")) {
                // Only vitalKeys are kept. The role defaults to "doctor", so a seeded entry can be
                // edited only if the seed says "Parent".
                val values = vitalKeys.mapNotNull { k -> v.s(k)?.let { k to it } }.toMap().toMutableMap()
                vitals.add(Vital(nextId(), m.id, v.s("role") ?: "doctor", utc(instant(v.s("date")!!)), values))
            }
            for (ap in c.list("appointments")) {
                // Seed appointments are placed days_ahead days from the day the server starts, at
                // the given local time. They bypass checkSlot and go through appoint, with the
                // seed object itself as the body.
                appoint(m, clinic(ap.s("clinic_id")!!), at(LocalDate.now(zone).plusDays(ap.get("days_ahead").asLong), ap.s("time")!!), "", ap)
            }
            // Chat cards carry the seed message and doctor.
            c.list("chats").forEach { activity(m, "Chat Notification", it.s("message")!!, doctorId = it.s("doctor_id")) }
        }
    }

    init {
        routes()
        // This block comes after every property, so the route table, the seed lists and vitalKeys
        // are set before loadFamily uses them; Kotlin runs initialisers and init blocks in text
        // order.
        seed.list("families").forEach { loadFamily(it) }
    }

    companion object {
        /**
         * One colour for each entry of percentiles, matched by index.
         */
        private val COLORS = listOf("#E53935", "#FB8C00", "#43A047", "#1E88E5", "#8E24AA")
        /**
         * Always milliseconds and a Z suffix, as in "…T09:30:00.000Z". Because the width is fixed,
         * these strings sort in time order.
         */
        private val UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun utc(i: Instant): String = UTC_FORMAT.format(i)

        /**
         * Whole numbers print without decimals, as "12"; others get one decimal in US form, so
         * 11.881 prints "11.9" and 11.99 prints "12.0".
         */
        private fun fmt(v: Double): String = if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)

        fun msg(message: String) = obj("message" to message)

        fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
            val o = JsonObject()
            // Each value goes through json(); a null becomes JSON null, so its key is still
            // present.
            pairs.forEach { (k, v) -> o.add(k, json(v)) }
            return o
        }

        /**
         * Iterables become arrays, converted item by item; any other type, such as a Map or an
         * Instant, throws.
         */
        fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(json(it)) } }
            else -> throw IllegalArgumentException("Not JSON: $v")
        }

        /**
         * Text of a field: a primitive as its string form (so a number 7 gives "7"), an object or
         * array as JSON text, and a missing or null field as null.
         */
        private fun JsonObject.s(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

        private fun JsonObject.o(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

        /**
         * Items that are not objects are skipped, and a missing or non-array field gives an empty
         * list.
         */
        private fun JsonObject.arr(name: String): List<JsonObject> =
            get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()

        private fun JsonObject.list(name: String): List<JsonObject> = arr(name)

        /**
         * Each item is read with asString, and a missing field gives an empty list.
         */
        private fun JsonObject.strings(name: String): List<String> =
            get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    }
}
