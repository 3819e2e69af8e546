/*
 * The hub shows one tab's content at a time. showTab hides every container, then either puts a
 * fragment in the frame or starts that tab's request, whose reply fills a pager or list or shows a
 * message. Tab selection, the retry button, setTransitionEntry and OK results from child screens
 * all end in showTab. The patient and the flags live in the companion, so fragments and other
 * screens read the same values; onCreate resets them for the patient in the intent. Requests are
 * collected in one CompositeDisposable that is cleared in onDestroy, and profileUpdated turns into
 * RESULT_OK on back.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.soldarel.connect.R
import com.soldarel.connect.adapters.MilestoneItemListAdapter
import com.soldarel.connect.adapters.OnVaccineListItemClickListener
import com.soldarel.connect.adapters.PatientHistoryPagerAdapter
import com.soldarel.connect.adapters.VaccineListAdapter
import com.soldarel.connect.adapters.lab.LabTrendPagerAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.fragments.CasePaperFragment
import com.soldarel.connect.fragments.GrowthChartFragment
import com.soldarel.connect.fragments.HandoutFragment
import com.soldarel.connect.fragments.InvoicesFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.model.medicalHistory.GetChildInfoResponse
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryRecords
import com.soldarel.connect.model.milestone.MilestoneData
import com.soldarel.connect.model.vaccine.VaccineItem
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

import kotlinx.android.synthetic.main.activity_medical_history.*

/**
 * The patient hub. Tabs, by the index callers pass: 0 profile (case paper), 1 medical history (prescriptions,
 * records, invoices, certificates), 2 growth and vitals, 3 lab trends, 4 milestones, 5 vaccines, 6 summary & bill
 * (the patient's invoices; a tap on its tab runs SummaryBillClickListener), 7 handouts.
 * The companion holds the patient that the tabs' fragments and the screens they open read.
 */
class MedicalHistoryActivity : BaseActivity() {

    companion object {
        private const val ARG_TAB = "tab"
        private const val ARG_CHILD = "MODEL"
        /**
         * Request codes for the milestone editor and the record screens; only a RESULT_OK reply to
         * either is acted on.
         */
        private const val REQ_MILESTONE = 1240
        const val REQ_RECORDS = 1239

        @JvmField
        var selectedChild: Children = Children()

        /**
         * The patient's age in whole months from the date of birth, worked out once in onCreate.
         */
        @JvmField
        var patientAgeInMonth: Int = 0

        /** Set when something shown on the dashboard changed; the hub then finishes with RESULT_OK. */
        @JvmField
        var profileUpdated: Boolean = false

        /** The lab tests of the open patient, the tests AddLabValueActivity offers. */
        private val labTests = arrayListOf<LabTrend>()

        /**
         * The tab index is clamped later, so an out-of-range value opens the nearest end tab; a
         * null child leaves the hub on an empty Children.
         */
        fun getIntent(activity: Activity?, tab: Int, child: Children?): Intent {
            val intent = Intent(activity, MedicalHistoryActivity::class.java)
            intent.putExtra(ARG_TAB, tab)
            intent.putExtra(ARG_CHILD, child)
            return intent
        }

        fun getSelectedChild(): Children = selectedChild

        fun getPatientAgeInMonth(): Int = patientAgeInMonth

        /**
         * Lets the tabs' fragments mark a change, so the hub returns RESULT_OK on back.
         */
        fun setProfileUpdated(updated: Boolean) {
            profileUpdated = updated
        }

        /** Fresh copies, so values typed into one form never show up in the next. */
        fun getFinalTestList(): List<LabTrend> {
            // Each test is serialized with Gson and parsed back, so nested objects are copied as
            // well and share nothing with labTests.
            val gson = Gson()
            return labTests.map { gson.fromJson(gson.toJson(it), LabTrend::class.java) }
        }

        /** Reloads the lab tab, e.g. after a value was added or changed. */
        fun openLabTestFragment(activity: MedicalHistoryActivity) {
            // Going through setTransitionEntry reloads the tab even when it is already selected.
            activity.setTransitionEntry(3)
        }
    }

    var historyClicked = false
    var casePaperClicked = false
    var detailsClicked = false
    var diagnoseClicked = false
    var prescribeClicked = false
    var instructClicked = false

    // Full display height in pixels, read fresh on each access.
    val screenHeight: Int
        get() = resources.displayMetrics.heightPixels

    // One container for all of the hub's requests, so onDestroy can dispose of them together.
    private val disposables = CompositeDisposable()

    /** The page of the medical history tab to show: 0 prescriptions, 1 records, 2 invoices, 3 certificates. */
    private var historyPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_history)
        // A missing extra gives an empty Children, whose null id is later sent as an empty string.
        selectedChild = intent.getParcelableExtra(ARG_CHILD) ?: Children()
        patientAgeInMonth = AppAndroidUtils.getTotalMonthsFromUTCdate(selectedChild.dob)
        // The companion keeps values from an earlier hub, so the flag is cleared for each new one.
        profileUpdated = false
        casePaperCardHeaderSetup()
        // The order of these titles fixes the index each tab answers to in showTab and
        // setTransitionEntry.
        val titles = listOf("Profile", "Medical History", "Growth & Vitals", "Lab Trends", "Milestones", "Vaccines", "Summary & Bill", "Handouts")
        for (title in titles) {
            tabLayoutMedicalHistory.addTab(tabLayoutMedicalHistory.newTab().setText(title))
        }
        // The first addTab already selected tab 0, before this listener existed, so no load ran
        // then; the setTransitionEntry call at the end starts the first one.
        tabLayoutMedicalHistory.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // This listener is tied to position 6, so index 6 must stay the summary & bill tab.
        tabLayoutMedicalHistory.getTabAt(6)?.view?.setOnClickListener(SummaryBillClickListener(this))
        // Retry reloads whichever tab is selected now, by the same path as a tab change.
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener {
            showTab(tabLayoutMedicalHistory.selectedTabPosition)
        }
        setTransitionEntry(intent.getIntExtra(ARG_TAB, 0))
    }

    /** Opens (or reloads) the tab at [index]. */
    fun setTransitionEntry(index: Int) {
        // Clamps to the tabs that exist: with eight tabs an index of 10 becomes 7, and -1 becomes
        // 0.
        val position = index.coerceIn(0, tabLayoutMedicalHistory.tabCount - 1)
        // Selecting a tab that is already selected only fires onTabReselected, which does nothing
        // here, so the load is started directly; onCreate's first call with index 0 takes this
        // path.
        if (tabLayoutMedicalHistory.selectedTabPosition == position) {
            showTab(position)
        } else {
            tabLayoutMedicalHistory.getTabAt(position)?.select()
        }
    }

    /** The header shows the patient's name. */
    fun casePaperCardHeaderSetup() {
        // Falls back to the app name when the patient has no name.
        setUpActivityToolBar(selectedChild.name ?: getString(R.string.app_name))
    }

    /** Slides [view] to [offset], then runs [onEnd]; with no such view (the hub has no cards) [onEnd] runs at once. */
    fun slideUpSingleView(view: View?, offset: Int, onEnd: (() -> Unit) = {}) {
        if (view == null) onEnd() else view.animate().y(offset.toFloat()).withEndAction { onEnd() }.start()
    }

    // The result is truncated: 3 dp at density 1.5 gives 4.5, which becomes 4 px.
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun showTab(position: Int) {
        // Every container is hidden first, so afterwards only the one the chosen tab fills is
        // visible.
        frameMedicalHistory.visibility = View.GONE
        layoutHistory.visibility = View.GONE
        viewPagerLab.visibility = View.GONE
        recyclerViewMilestones.visibility = View.GONE
        recyclerViewVaccines.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
        when (position) {
            0 -> {
                val fragment = CasePaperFragment()
                val bundle = Bundle()
                // The case paper gets a response object that carries only the patient id; its
                // callback redraws the toolbar title, so a renamed patient shows at once.
                bundle.putParcelable("MODEL", GetChildInfoResponse().apply { id = selectedChild.id })
                fragment.arguments = bundle
                fragment.setSimpleCallBackListener(object : SimpleCallbackListener<String> {
                    override fun setData(data: String) {
                        casePaperCardHeaderSetup()
                    }
                })
                showFragment(fragment)
            }
            1 -> loadMedicalHistory()
            2 -> showFragment(GrowthChartFragment())
            3 -> loadLabTrends()
            4 -> loadMilestones()
            5 -> loadVaccines()
            // The summary & bill tab reuses the invoice request with null records, which shows the
            // invoices fragment on its own.
            6 -> if (isOnline()) {
                showLoader()
                loadInvoices(SharedPreferenceManager.getUserId(this), selectedChild.id ?: "", null)
            }
            7 -> {
                val fragment = HandoutFragment()
                val bundle = Bundle()
                // Handouts receive the whole patient object under "selected_child", not only the
                // id.
                bundle.putParcelable("selected_child", selectedChild)
                fragment.arguments = bundle
                showFragment(fragment)
            }
        }
    }

    private fun showFragment(fragment: Fragment) {
        frameMedicalHistory.visibility = View.VISIBLE
        // commitAllowingStateLoss lets a reply that arrives after the state was saved still swap
        // the fragment instead of throwing.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameMedicalHistory, fragment)
            .commitAllowingStateLoss()
    }

    // Only shows the message area; the containers stay as showTab left them.
    private fun showMessage(message: String?) {
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = message
    }

    /** Every list call ends here on failure: 401 logs out, anything else shows the server's message. */
    private fun onCallFailed(response: Response<*>) {
        if (response.code() == 401) {
            handleAuthorizationFailed()
        } else {
            // When the error body carries no message, the generic server error text is used.
            showMessage(ErrorUtils.parseError(response).message ?: getString(R.string.error_server_error_message))
        }
    }

    // Reached when a request throws instead of returning an HTTP reply; it also dismisses the
    // loader, which onCallFailed leaves to its callers.
    private fun onCallError() {
        dismissLoader()
        showMessage(getString(R.string.error_server_error_message))
    }

    // Shows the no-internet message itself, so callers only need to return on false.
    private fun isOnline(): Boolean {
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) return true
        showMessage(getString(R.string.no_internet_connection))
        return false
    }

    // Creates a service from RetrofitApiClient on every call.
    private fun api() = RetrofitApiClient.createService(ApiInterface::class.java)

    /** Records first, then invoices; the pager is built when both have arrived (the summary & bill tab loads invoices only). */
    private fun loadMedicalHistory() {
        if (!isOnline()) return
        val userId = SharedPreferenceManager.getUserId(this)
        val childId = selectedChild.id ?: ""
        showLoader()
        // The loader stays up between the two chained calls; it is dismissed when the invoice
        // reply or an error arrives, or when the records call fails.
        disposables.add(api().callGetMedicalHistoryRecords(userId, childId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ records ->
                if (records.isSuccessful) {
                    // A successful reply with no body is passed on as an empty
                    // GetMedicalHistoryRecords, so non-null records always lead to the pager.
                    loadInvoices(userId, childId, records.body() ?: GetMedicalHistoryRecords())
                } else {
                    dismissLoader()
                    onCallFailed(records)
                }
            }, { onCallError() }))
    }

    private fun loadInvoices(userId: String, childId: String, records: GetMedicalHistoryRecords?) {
        disposables.add(api().callGetMedicalHistoryInvoice(userId, childId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ invoices ->
                dismissLoader()
                val body = invoices.body()
                // A successful reply without a body is still treated as a failure.
                if (!invoices.isSuccessful || body == null) {
                    onCallFailed(invoices)
                } else if (records == null) {
                    showFragment(InvoicesFragment().apply {
                        arguments = Bundle().apply { putParcelableArrayList("MODEL_LIST", body.data) }
                    })
                } else {
                    layoutHistory.visibility = View.VISIBLE
                    viewPagerHistory.adapter = PatientHistoryPagerAdapter(supportFragmentManager, records, body, false)
                    tabLayoutHistory.setupWithViewPager(viewPagerHistory)
                    // historyPage is kept between loads, so a reload after a records result opens
                    // the page that result named.
                    viewPagerHistory.currentItem = historyPage
                }
            }, { onCallError() }))
    }

    private fun loadLabTrends() {
        if (!isOnline()) return
        val userData = SharedPreferenceManager.getUserInfo(this)
        showLoader()
        // Both ids are converted to Int here; a null id is passed as null.
        disposables.add(api().callGetLabTrends(userData.id?.toInt(), selectedChild.id?.toInt())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful) {
                    // The companion list is replaced, not appended to, so it holds only the latest
                    // reply's tests.
                    labTests.clear()
                    labTests.addAll(response.body()?.lab_trends ?: arrayListOf())
                    if (labTests.isEmpty()) {
                        showMessage(getString(R.string.no_data_available))
                    } else {
                        viewPagerLab.visibility = View.VISIBLE
                        // The adapter gets its own copy, so a later reload that clears labTests
                        // leaves the pages already built unchanged.
                        viewPagerLab.adapter = LabTrendPagerAdapter(supportFragmentManager, selectedChild, ArrayList(labTests))
                    }
                } else {
                    onCallFailed(response)
                }
            }, { onCallError() }))
    }

    private fun loadMilestones() {
        if (!isOnline()) return
        showLoader()
        disposables.add(api().callGetChildMilestones(SharedPreferenceManager.getUserId(this), selectedChild.id ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful) {
                    val milestones: List<MilestoneData> = response.body()?.milestones ?: arrayListOf()
                    if (milestones.isEmpty()) {
                        showMessage(getString(R.string.no_data_available))
                    } else {
                        recyclerViewMilestones.visibility = View.VISIBLE
                        recyclerViewMilestones.layoutManager = LinearLayoutManager(this)
                        recyclerViewMilestones.adapter = MilestoneItemListAdapter(milestones, this,
                            object : OnListItemClickListener<Int> {
                                // The listener receives a position, used as an index into the same
                                // milestones list.
                                override fun onListItemClick(item: Int) {
                                    startActivityForResult(
                                        AddUpdateMilestoneActivity.getIntent(this@MedicalHistoryActivity, milestones[item]),
                                        REQ_MILESTONE)
                                    AppAndroidUtils.startFwdAnimation(this@MedicalHistoryActivity)
                                }
                            })
                    }
                } else {
                    onCallFailed(response)
                }
            }, { onCallError() }))
    }

    private fun loadVaccines() {
        if (!isOnline()) return
        showLoader()
        disposables.add(api().callGetChildVaccines(SharedPreferenceManager.getUserId(this), selectedChild.id ?: "")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful) {
                    val vaccines: List<VaccineItem> = response.body()?.vaccines ?: arrayListOf()
                    if (vaccines.isEmpty()) {
                        showMessage(getString(R.string.no_data_available))
                    } else {
                        recyclerViewVaccines.visibility = View.VISIBLE
                        recyclerViewVaccines.layoutManager = LinearLayoutManager(this)
                        recyclerViewVaccines.adapter = VaccineListAdapter(vaccines, this,
                            object : OnVaccineListItemClickListener<VaccineItem> {
                                // A vaccine row has no screen of its own.
                                override fun onListItemClick(item: VaccineItem) {}

                                // Booking starts from the doctor search, as on the dashboard.
                                override fun onBookAnAppointmentButtonClick(item: Pair<Int, VaccineItem>) {
                                    openSearchDoctorActivity()
                                }
                            })
                    }
                } else {
                    onCallFailed(response)
                }
            }, { onCallError() }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled child screen changes nothing; any OK result marks the profile as changed.
        if (resultCode != RESULT_OK) return
        profileUpdated = true
        when (requestCode) {
            // Reloads the milestones tab, so the edited milestone shows.
            REQ_MILESTONE -> setTransitionEntry(4)
            // AddRecordsActivity names the history page to show in its result (1, records); so does a deleted record.
            REQ_RECORDS -> {
                // A null data intent also falls back to page 1.
                historyPage = data?.getIntExtra("tab_type", 1) ?: 1
                setTransitionEntry(1)
            }
        }
    }

    override fun onBackPressed() {
        // RESULT_OK is set only when something changed; otherwise the result is left as it was.
        if (profileUpdated) setResult(RESULT_OK)
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // The loader is dismissed when the screen stops, but requests keep running until
        // onDestroy.
        dismissLoader()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every pending request, so no reply reaches this activity's views after it
        // is destroyed.
        disposables.clear()
    }
}
