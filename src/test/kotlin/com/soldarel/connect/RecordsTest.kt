/*
 * Robolectric tests for the records features: uploading files to a member's records, and listing,
 * viewing, downloading and deleting them. They also browse prescriptions, certificates, invoices
 * and clinic pictures. Test data goes straight into server.backend members, records and invoices
 * under the backend's lock. File contents are PUT into the server's bucket, so the app reads back
 * real bytes. Screens are reached by clicks and then built from the intent they started; picker
 * and permission answers come back through receiveResult and onRequestPermissionsResult.
 * Background uploads and downloads are awaited with waitFor, which idles the main looper until a
 * condition holds or 30 seconds pass.
 */
package com.soldarel.connect

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.soldarel.connect.activity.AddRecordsActivity
import com.soldarel.connect.activity.ClinicProfileActivity
import com.soldarel.connect.activity.ImageFullScreenActivity
import com.soldarel.connect.activity.InvoiceDetailActivity
import com.soldarel.connect.activity.InvoicePrescriptionActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.MedicalHistoryDetailActivity
import com.soldarel.connect.activity.MyCertificatesActivity
import com.soldarel.connect.activity.MyInvoicesActivity
import com.soldarel.connect.activity.MyPrescriptionsActivity
import com.soldarel.connect.activity.MyRecordsActivity
import com.soldarel.connect.activity.ViewPrescriptionsActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.fragments.CertificateFragment
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.doctor.DoctorPictures
import com.soldarel.connect.stub.server.Invoice
import com.soldarel.connect.stub.server.Member
import com.soldarel.connect.stub.server.Record
import kotlinx.android.synthetic.main.activity_add_records.*
import kotlinx.android.synthetic.main.activity_image_full_screen.*
import kotlinx.android.synthetic.main.activity_invoice_prescription.*
import kotlinx.android.synthetic.main.activity_medical_history_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Jobs 22-25: upload records; browse, view, download and delete them; prescriptions, certificates, invoices; pictures. */
class RecordsTest : AppTest() {

    /**
     * Bytes decoded from the Base64 text, used wherever a test needs image content. Downloads and
     * fetched pictures are compared with them byte for byte.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0)
    /**
     * Both storage permissions, granted together by grantStorage and passed as the requested set
     * to onRequestPermissionsResult.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** FileProvider keeps its roots from the first test; each test has new app folders. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** A new account with these family members (registered on the server before sign-in). */
    private fun family(vararg names: String): Pair<String, List<Member>> {
        // The account lookup and the member adds run under the backend's lock, the same lock the
        // other helpers take.
        val mobile = newMobile().also { register(it) }
        val b = server.backend
        val kids = synchronized(b) {
            val parent = b.accounts.first { it.mobile == mobile }
            // Each member id is "rec", the number and the name, e.g. rec9876543210A for a member
            // named A. Ids therefore differ per account and per name.
            names.map { Member("rec$mobile$it", parent.id, it, "Female", "2019-05-01T00:00:00.000Z", "Daughter").also(b.members::add) }
        }
        return mobile to kids
    }

    private fun record(kid: Member, type: String, file: String, fileType: String, day: String, byUser: Boolean) =
        synchronized(server.backend) {
            // nanoTime ids keep records apart within a run, and each record's time is fixed at
            // 10:00 UTC on the given day. byUser marks a record the parent added; the tests show
            // Delete only for those.
            Record("rec${System.nanoTime()}", kid.id, type, file, fileType, "${day}T10:00:00.000Z", byUser).also(server.backend.records::add)
        }

    /** Stores an object in the server's S3 bucket and returns its public URL. */
    private fun s3Put(key: String, bytes: ByteArray): String {
        // The object goes to endpoint + bucket + "/" + key. A 200 reply is required, and that same
        // URL is returned for records to point at.
        val url = URL(BuildConfig.S3_ENDPOINT + BuildConfig.S3_BUCKET + "/" + key)
        val c = url.openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.outputStream.use { it.write(bytes) }
        assertEquals(200, c.responseCode)
        return url.toString()
    }

    private fun localFile(name: String, text: String) =
        File(RuntimeEnvironment.getApplication().cacheDir, "${System.nanoTime()}_$name").apply { writeText(text) }

    /**
     * Idles before each check so posted work runs, sleeps 50 ms between checks, and fails with
     * "timed out" plus the label once 30 seconds pass.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /**
     * The height is exactly 4000, so rows up to that height are bound before the click; a position
     * past them makes the !! throw.
     */
    private fun clickRow(list: RecyclerView, position: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * item is a MainActivity.MENU_* position in the drawer list.
     */
    private fun drawer(main: MainActivity, item: Int) = clickRow(main.findViewById(R.id.list), item)

    /**
     * Takes the next activity started for a result, checks its class, and builds that class from
     * the same intent so it gets the caller's extras. The request is returned for a later
     * receiveResult.
     */
    private fun <T : Activity> openForResult(from: Activity, cls: Class<T>): Pair<T, ShadowActivity.IntentForResult> {
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        return Robolectric.buildActivity(cls, started.intent).setup().get() to started
    }

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)

    /** Answers the gallery (system) picker with these files. */
    private fun pickFiles(add: AddRecordsActivity, vararg files: File): Intent {
        // Item 0 of the upload-choice dialog leads to the gallery request only when storage is
        // already granted, so callers grant it first. The first file starts the ClipData and each
        // further file is added as a file URI. The picker intent is returned so callers can read
        // EXTRA_PICK_IMAGES_MAX.
        add.buttonUploadFile.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        return pick.intent
    }

    private fun recordCount(add: AddRecordsActivity) = add.recyclerViewRecords.adapter!!.itemCount

    private fun count(a: Activity) = a.findViewById<TextView>(R.id.textViewCount).text.toString()

    private fun fetch(url: String) = URL(url).readBytes()

    private fun downloaded(from: Activity): ByteArray {
        var view: Intent? = null
        waitFor("the downloaded file opens") {
            // generateSequence stops at the first null, so each check drains every activity
            // started so far, keeping the first ACTION_VIEW one.
            view = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            view != null
        }
        // The downloaded file is read from the app's external Downloads folder, under the last
        // path segment of the view intent's data.
        return File(from.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), view!!.data!!.lastPathSegment!!).readBytes()
    }

    @Test
    fun uploadImageVideoAndPdfRecordsForMember() {
        val (mobile, kids) = family("Kabir")
        val main = signIn(mobile)
        main.findViewById<View>(R.id.cardViewRecords).performClick()
        val add = open(AddRecordsActivity::class.java)

        // "Image & Video" asks for storage first; the grant opens the same image-and-video picker.
        add.buttonUploadFile.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Without the permission, the first choice is recorded as a request with code 112 instead
        // of the picker.
        assertEquals(112, shadowOf(add).nextStartedActivityForResult.requestCode)
        grantStorage()
        // The grant is delivered by calling the callback directly with the same code, and the
        // picker request follows.
        add.onRequestPermissionsResult(112, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picker accepts both image and video MIME types.
        assertEquals(listOf("image/*", "video/*"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val photo = localFile("photo.jpg", "photo bytes")
        val clip = localFile("clip.mp4", "video bytes")
        // A photo of the same name from another folder is kept apart from the first.
        val twin = File(File(photo.parentFile, "twin").apply { mkdirs() }, photo.name).apply { writeText("twin photo bytes") }
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", Uri.fromFile(photo)).apply {
                addItem(ClipData.Item(Uri.fromFile(clip)))
                addItem(ClipData.Item(Uri.fromFile(twin)))
            }
        })
        // Three files must become three rows.
        waitFor("three uploads") { recordCount(add) == 3 }

        // A PDF through the document picker, answered with a content URI.
        add.buttonUploadFile.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val doc = shadowOf(add).nextStartedActivityForResult
        // Item 1 is the document choice, requested with code 126.
        assertEquals(126, doc.requestCode)
        val pdf = localFile("report.pdf", "%PDF-1.4 report")
        // The content URI uses the package name plus ".provider" as authority.
        val pdfUri = FileProvider.getUriForFile(add, add.packageName + ".provider", pdf)
        // Robolectric cannot hand over a provider's file descriptor on this JVM: the stream is given directly.
        shadowOf(add.contentResolver).registerInputStream(pdfUri, pdf.inputStream())
        shadowOf(add).receiveResult(doc.intent, Activity.RESULT_OK, Intent().setData(pdfUri))
        waitFor("the pdf upload") { recordCount(add) == 4 }

        add.buttonSave.performClick()
        assertEquals("Records uploaded successfully", lastToast())
        assertTrue(add.isFinishing)
        // Saving must show the success toast and finish with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val saved = synchronized(server.backend) { server.backend.records.filter { it.childId == kids[0].id } }
        // associate keeps one entry per extension, so both jpg records must agree on "Image".
        assertEquals(mapOf("jpg" to "Image", "mp4" to "Video", "pdf" to "PDF"),
            saved.associate { it.file.substringAfterLast('.') to it.fileType })
        assertTrue(saved.all { it.type == "Record" && it.byUser })
        // Each stored object is fetched back, and the four bodies must match the four source
        // files.
        assertEquals(setOf("photo bytes", "twin photo bytes", "video bytes", "%PDF-1.4 report"), saved.map { String(fetch(it.file)) }.toSet())
    }

    @Test
    fun recordsNeedOneFileAndAllowFive() {
        val (mobile, kids) = family("Kabir")
        val main = signIn(mobile)
        // Built directly for the first member's id, with nothing picked yet.
        val add = Robolectric.buildActivity(AddRecordsActivity::class.java, AddRecordsActivity.getIntent(main, kids[0].id)).setup().get()
        add.buttonSave.performClick()
        // Saving with no files only shows this toast.
        assertEquals("Please select at least 1 record image.", lastToast())

        grantStorage()
        val first = pickFiles(add, *Array(3) { localFile("p$it.jpg", "p$it") })
        // The first pick allows 5 files; after 3 uploads the second allows 5 - 3 = 2.
        assertEquals(5, first.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        waitFor("three uploads") { recordCount(add) == 3 }
        val second = pickFiles(add, localFile("q0.jpg", "q0"), localFile("q1.jpg", "q1"))
        assertEquals(2, second.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        waitFor("five uploads") { recordCount(add) == 5 }

        // At five records the button shows a toast and opens no dialog, so the latest dialog is
        // still the same object.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        add.buttonUploadFile.performClick()
        assertEquals("You can't select more than 5 images.", lastToast())
        assertTrue(dialog === ShadowAlertDialog.getLatestAlertDialog())
        add.buttonSave.performClick()
        // Saving keeps exactly five records for the member.
        assertEquals(5, synchronized(server.backend) { server.backend.records.count { it.childId == kids[0].id } })
    }

    @Test
    fun browseViewDownloadAndDeleteOwnRecord() {
        val (mobile, kids) = family("Kabir")
        // ownUrl is used twice: by the parent's Record and by a clinic Prescription, which must
        // not appear in My records.
        val ownUrl = s3Put("document/parent/own_${System.nanoTime()}.png", png)
        val own = record(kids[0], "Record", ownUrl, "Image", "2024-03-02", true)
        record(kids[0], "Record", s3Put("clinic_${System.nanoTime()}.pdf", "clinic".toByteArray()), "PDF", "2024-03-01", false)
        record(kids[0], "Prescription", ownUrl, "Image", "2024-03-03", false)
        val main = signIn(mobile)
        drawer(main, MainActivity.MENU_MY_RECORDS)
        val list = open(MyRecordsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerViewRecords)
        // Two Record rows; the Prescription is left out.
        assertEquals(2, rows.adapter!!.itemCount)

        clickRow(rows, 0)
        val (detail, started) = openForResult(list, MedicalHistoryDetailActivity::class.java)
        // Opened for a result with code 1239, and the detail pages through both records.
        assertEquals(1239, started.requestCode)
        // Row 0 is the parent's record, whose day is later than the clinic record's; it opens
        // first and offers Delete.
        assertEquals("1 / 2", count(detail))
        assertEquals(View.VISIBLE, detail.imageViewDeleteRecord.visibility)
        // The clinic's record offers no Delete.
        detail.viewPagerMedicalHistory.currentItem = 1
        assertEquals("2 / 2", count(detail))
        assertEquals(View.GONE, detail.imageViewDeleteRecord.visibility)
        detail.viewPagerMedicalHistory.currentItem = 0
        assertEquals(View.VISIBLE, detail.imageViewDeleteRecord.visibility)

        grantStorage()
        // onDownloadButtonClick is called directly, and the saved file must equal the uploaded
        // bytes.
        detail.onDownloadButtonClick(View(detail))
        assertTrue(png.contentEquals(downloaded(detail)))

        detail.imageViewDeleteRecord.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the delete request finish before the toast is read.
        idle()
        assertEquals("Record deleted", lastToast())
        assertTrue(detail.isFinishing)
        assertFalse(synchronized(server.backend) { server.backend.records.contains(own) })
        // The list gets the detail's result code with no data and must reload to one row.
        shadowOf(list).receiveResult(started.intent, shadowOf(detail).resultCode, null)
        assertEquals(1, list.findViewById<RecyclerView>(R.id.recyclerViewRecords).adapter!!.itemCount)
    }

    @Test
    fun patientHubRecordsTabOpensRecordsAndAddsMore() {
        val (mobile, kids) = family("Kabir")
        // One Record and one Leave-certificate; the records tab shows only the first.
        record(kids[0], "Record", s3Put("hub_${System.nanoTime()}.png", png), "Image", "2024-02-02", true)
        record(kids[0], "Leave-certificate", s3Put("leave_${System.nanoTime()}.pdf", "leave".toByteArray()), "PDF", "2024-02-03", false)
        val main = signIn(mobile)
        val hub = Robolectric.buildActivity(MedicalHistoryActivity::class.java,
            MedicalHistoryActivity.getIntent(main, 1, BaseFragment.childrenList[0])).setup().get()
        idle()
        // Page 1 is the records tab, and idle lets it load.
        hub.findViewById<ViewPager>(R.id.viewPagerHistory).currentItem = 1
        idle()
        val rows = hub.findViewById<RecyclerView>(R.id.recyclerViewRecords)
        assertEquals(1, rows.adapter!!.itemCount)
        clickRow(rows, 0)
        val (detail, _) = openForResult(hub, MedicalHistoryDetailActivity::class.java)
        assertEquals(View.VISIBLE, detail.imageViewDeleteRecord.visibility)
        // The certificates tab lists each certificate once, also when its view is made again.
        hub.findViewById<ViewPager>(R.id.viewPagerHistory).currentItem = 3
        idle()
        // Detaching and then attaching the fragment rebuilds its view, after which the list must
        // still hold one row, not two.
        val certificates = hub.supportFragmentManager.fragments.single { it is CertificateFragment }
        hub.supportFragmentManager.beginTransaction().detach(certificates).commitNow()
        hub.supportFragmentManager.beginTransaction().attach(certificates).commitNow()
        assertEquals(1, certificates.requireView().findViewById<RecyclerView>(R.id.recyclerViewCertificate).adapter!!.itemCount)

        hub.findViewById<View>(R.id.fabAddRecord).performClick()
        val (add, started) = openForResult(hub, AddRecordsActivity::class.java)
        // The fab starts AddRecordsActivity with REQ_RECORDS, and its result is passed back to the
        // hub.
        assertEquals(MedicalHistoryActivity.REQ_RECORDS, started.requestCode)
        grantStorage()
        pickFiles(add, localFile("more.jpg", "more"))
        waitFor("the upload") { recordCount(add) == 1 }
        add.buttonSave.performClick()
        shadowOf(hub).receiveResult(started.intent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        idle()
        hub.findViewById<ViewPager>(R.id.viewPagerHistory).currentItem = 1
        idle()
        // Back on the records tab, the list shows the earlier record plus the new one.
        assertEquals(2, hub.findViewById<RecyclerView>(R.id.recyclerViewRecords).adapter!!.itemCount)
    }

    @Test
    fun prescriptionsCertificatesAndInvoicesBrowseViewDownload() {
        val (mobile, kids) = family("Kabir", "Meera")
        val kabir = kids[0]
        record(kabir, "Prescription", s3Put("rx_${System.nanoTime()}.png", png), "Image", "2024-01-10", false)
        record(kabir, "Medical-certificate", s3Put("cert_${System.nanoTime()}.pdf", "cert".toByteArray()), "PDF", "2024-01-11", false)
        val invoiceFile = s3Put("inv_${System.nanoTime()}.png", png)
        // Invoices live in their own backend list, holding the member's id and the file address.
        synchronized(server.backend) { server.backend.invoices.add(Invoice("inv${System.nanoTime()}", kabir.id, "2024-01-12T10:00:00.000Z", invoiceFile)) }
        val main = signIn(mobile)
        // The first member must head the children list, since rows and tabs are read by index
        // below.
        assertEquals("Kabir", BaseFragment.childrenList[0].name)

        drawer(main, MainActivity.MENU_MY_PRESCRIPTIONS)
        val prescriptions = open(MyPrescriptionsActivity::class.java)
        clickRow(prescriptions.findViewById(R.id.recyclerViewMyPrescriptions), 0)
        val rx = open(MedicalHistoryDetailActivity::class.java)
        assertEquals("Prescription", rx.textViewRecordType.text.toString())
        // A clinic prescription shows no Delete.
        assertEquals(View.GONE, rx.imageViewDeleteRecord.visibility)

        drawer(main, MainActivity.MENU_MY_CERTIFICATES)
        val certificates = open(MyCertificatesActivity::class.java)
        clickRow(certificates.findViewById(R.id.recyclerViewCertificate), 0)
        val (cert, _) = openForResult(certificates, MedicalHistoryDetailActivity::class.java)
        assertEquals("Medical-certificate", cert.textViewRecordType.text.toString())
        // Certificates come from the clinic too, so no Delete; download gives back the stored
        // text.
        assertEquals(View.GONE, cert.imageViewDeleteRecord.visibility)
        grantStorage()
        cert.onDownloadButtonClick(View(cert))
        assertEquals("cert", String(downloaded(cert)))

        drawer(main, MainActivity.MENU_MY_INVOICES)
        val invoices = open(MyInvoicesActivity::class.java)
        clickRow(invoices.findViewById(R.id.recyclerViewInvoices), 0)
        val invoice = open(InvoiceDetailActivity::class.java)
        // One invoice gives "1 / 1", and its download must equal the uploaded image.
        assertEquals("1 / 1", count(invoice))
        invoice.onDownloadButtonClick(View(invoice))
        assertTrue(png.contentEquals(downloaded(invoice)))

        // Home's "view prescriptions": one tab per member, each with its own prescriptions.
        main.findViewById<View>(R.id.cardViewViewPrescription).performClick()
        val tabs = open(ViewPrescriptionsActivity::class.java)
        val tabLayout = tabs.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Kabir", "Meera"), (0 until tabLayout.tabCount).map { tabLayout.getTabAt(it)!!.text.toString() })
        idle()
        val pager = tabs.findViewById<ViewPager>(R.id.viewPager)
        val lists = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions) }
        // A list that is not VISIBLE counts as 0 rows, so the first tab has its one prescription
        // and the second none.
        assertEquals(listOf(1, 0), lists.map { if (it.visibility == View.VISIBLE) it.adapter?.itemCount ?: 0 else 0 })

        // A prescription file from the activity feed, full screen, downloadable.
        main.openInvoicePrescriptionActivity(invoiceFile, main.getString(R.string.prescriptions))
        val single = open(InvoicePrescriptionActivity::class.java)
        // The download label appears only after the image has loaded.
        waitFor("the image loads") { single.textViewDownload.visibility == View.VISIBLE }
        single.textViewDownload.performClick()
        assertTrue(png.contentEquals(downloaded(single)))
    }

    @Test
    fun viewPrescriptionsShowsTheListAfterLeavingWhileItLoads() {
        val (mobile, kids) = family("Kabir")
        record(kids[0], "Prescription", s3Put("rx_${System.nanoTime()}.png", png), "Image", "2024-01-10", false)
        val main = signIn(mobile)
        main.findViewById<View>(R.id.cardViewViewPrescription).performClick()
        // holdRequests is called before the screen is built, and leaveWhileLoading gets the
        // controller. The first tab's list it leads to must still show the one prescription.
        holdRequests()
        val screen = Robolectric.buildActivity(ViewPrescriptionsActivity::class.java, started(ViewPrescriptionsActivity::class.java)).setup()
        val tabs = leaveWhileLoading(screen)
        val list = tabs.findViewById<ViewPager>(R.id.viewPager).getChildAt(0).findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter?.itemCount)
    }

    @Test
    fun prescriptionRowRecycledForARecordWithoutDateShowsNoOtherDate() {
        val (mobile, kids) = family("Kabir")
        // The second record has an empty date string. The row view recycled(list, 0, 1) returns
        // must show an empty date, not the first record's.
        record(kids[0], "Prescription", "", "PDF", "2024-01-10", false)
        synchronized(server.backend) { server.backend.records.add(Record("rec${System.nanoTime()}", kids[0].id, "Prescription", "", "PDF", "", false)) }
        drawer(signIn(mobile), MainActivity.MENU_MY_PRESCRIPTIONS)
        val list = open(MyPrescriptionsActivity::class.java).findViewById<RecyclerView>(R.id.recyclerViewMyPrescriptions)
        assertEquals("", recycled(list, 0, 1).findViewById<TextView>(R.id.textViewDate).text.toString())
    }

    @Test
    fun recordListsOpenForAnAccountWithoutMembers() {
        // Signs in with no members added, so each list screen must show layoutNoInternet.
        val main = signIn()
        for ((item, cls) in listOf(MainActivity.MENU_MY_PRESCRIPTIONS to MyPrescriptionsActivity::class.java,
                MainActivity.MENU_MY_INVOICES to MyInvoicesActivity::class.java,
                MainActivity.MENU_MY_CERTIFICATES to MyCertificatesActivity::class.java,
                MainActivity.MENU_MY_RECORDS to MyRecordsActivity::class.java)) {
            drawer(main, item)
            val screen = open(cls)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutNoInternet).visibility)
        }
    }

    @Test
    fun clinicPicturesFullScreen() {
        val main = signIn()
        // Two pictures are put under clinic/, and the clinic profile is built straight from its
        // intent.
        listOf("reception", "play-area").forEach { s3Put("clinic/$it.png", png) }
        val clinic = Robolectric.buildActivity(ClinicProfileActivity::class.java,
            ClinicProfileActivity.getIntent(main, GetClinicListResponse(id = "1"), ChildDoctor(doctor_id = "11"))).setup().get()
        // Row 1 opens the viewer at the second picture: "2 / 2" and current item 1.
        clickRow(clinic.findViewById(R.id.recyclerViewDoctorTrending), 1)
        val pictures = open(ImageFullScreenActivity::class.java)
        assertEquals("2 / 2", count(pictures))
        assertEquals(1, pictures.viewPagerImageList.currentItem)
        pictures.viewPagerImageList.currentItem = 0
        // Each picture is loaded from the address the server gives, where it is served.
        assertTrue(pictures.intent.getParcelableArrayListExtra<DoctorPictures>("MODEL_LIST")!!.all { png.contentEquals(fetch(it.image!!)) })
        assertEquals("1 / 2", count(pictures))
        // Back finishes the viewer.
        pictures.textViewBack.performClick()
        assertTrue(pictures.isFinishing)
    }
}
