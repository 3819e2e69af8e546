/*
 * Drives the home dashboard. setUpDataWithView binds three RecyclerViews to lists, and
 * fetchPatientList then sends RxJava/Retrofit requests for children, clinic doctors and handouts.
 * This happens on first load and whenever the add-patient or medical-history screens return OK.
 * Each response refills its list in place and notifies its adapter, while showErrorLayout and
 * hideErrorLayout swap the dashboard sections for a message panel. Card taps go to MainActivity
 * helpers or to the add-doctor, add-patient and medical-history screens, choosing by how many real
 * children are loaded. onStop disposes pending requests, and onStart restarts those whose list is
 * still empty.
 */
package com.soldarel.connect.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.activity.AddDoctorActivity
import com.soldarel.connect.activity.AddPatientActivity
import com.soldarel.connect.activity.DoctorWithChildListActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.SelectChildAddDoctorActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.adapters.DashboardChildListAdapter
import com.soldarel.connect.adapters.DashboardDoctorListAdapter
import com.soldarel.connect.adapters.HomeHandoutAdapter
import com.soldarel.connect.adapters.OnDoctorCardClickListener
import com.soldarel.connect.adapters.OnHandoutClickListener
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnChildListItemClickListener
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboard.ClinicDoctor
import com.soldarel.connect.model.dashboard.ClinicDoctorResponse
import com.soldarel.connect.model.dashboard.GetChildrenDetailsResponse
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.LinePagerIndicatorDecoration
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Acts as the listener for its own three adapters, so child taps, doctor-card taps and handout
 * taps all come back to methods in this class.
 */
class HomeFragment : com.soldarel.connect.base.BaseFragment(), OnChildListItemClickListener, OnDoctorCardClickListener, OnHandoutClickListener {

    /**
     * Set in onCreate by casting the host activity; the cast throws if the fragment is hosted by
     * anything other than MainActivity.
     */
    private var mActivity: MainActivity? = null
    /**
     * Replaced in onCreate with the stored user; its resource_id is the parent id sent when
     * loading children, and an empty string is sent when it is null.
     */
    private var userData= Data()
    private var dashboardChildListAdapter: DashboardChildListAdapter? = null
    private var dashboardDoctorListAdapter: DashboardDoctorListAdapter? = null
    /**
     * The two request codes are kept apart, yet onActivityResult handles both the same way, by
     * rebuilding the view on RESULT_OK.
     */
    private val reqCodeAddPatient = 100
    private val reqCodeUpdateScreen = 101

    /**
     * Held so that onStop can dispose each request and onStart can test isDisposed to decide
     * whether to load again.
     */
    private var disposableGetChildList: Disposable? = null
    private var disposableGetDoctorList: Disposable? = null

    private var disposableHandoutList: Disposable? = null
    private var dashboardHandoutListAdapter: HomeHandoutAdapter? = null
    /**
     * The handouts shown on the home screen, a subset of the shared handoutList; the handout
     * adapter is built over it, so it is changed in place and never reassigned.
     */
    private var homeHandoutList= ArrayList<HandoutData>()

    /**
     * Only RESULT_OK reloads, so a cancelled add-patient or medical-history screen leaves the
     * lists as they are; a reload clears children and doctors and fetches everything again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == reqCodeAddPatient && resultCode == Activity.RESULT_OK) {
            setUpDataWithView()
        }
        if (requestCode == reqCodeUpdateScreen && resultCode == Activity.RESULT_OK) {
            setUpDataWithView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
        userData= SharedPreferenceManager.getUserInfo(mActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs once the view exists, because both calls reach every widget through view.
        setUpDataWithView()
        setUpViewListener()
    }

    /**
     * Wires each dashboard card to its screen, hiding the keyboard first; the three record cards
     * differ only in the mode string passed to openPatientListActivity. This runs once per view
     * creation, unlike setUpDataWithView, which runs again on every reload.
     */
    private fun setUpViewListener() {
        view?.findViewById<CardView>(R.id.cardViewViewPrescription)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openViewPrescriptionsActivity()
            }
        })

        view?.findViewById<CardView>(R.id.cardViewMedicine)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openOrderMedicinesActivity()
            }
        })

        view?.findViewById<CardView>(R.id.cardViewLabTest)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openOrderLabTestActivity()
            }
        })

        view?.findViewById<CardView>(R.id.cardViewRecordVital)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openPatientListActivity("VITALS")
            }
        })

        view?.findViewById<CardView>(R.id.cardViewRecordLabTest)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openPatientListActivity("LAB_TEST")
            }
        })

        view?.findViewById<CardView>(R.id.cardViewSearchDoctor)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                // In the "soldarelConnect" flavor this card adds a doctor to a patient instead of
                // searching. setUpDataWithView also relabels it to match.
                if (BuildConfig.FLAVOR == "soldarelConnect") {
                    openAddDoctorActivity()
                } else {
                    mActivity?.openSearchDoctorActivity()
                }
            }
        })

        view?.findViewById<CardView>(R.id.cardViewRecords)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openPatientListActivity("UPLOAD_RECORD")
            }
        })

        view?.findViewById<CardView>(R.id.cardViewDevice)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openConnectDevicesActivity()
            }
        })

        view?.findViewById<TextView>(R.id.textViewShowAll)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                mActivity?.openDiscoverActivity()
            }
        })

        view?.findViewById<CardView>(R.id.cardViewShare)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                AppAndroidUtils.hideKeyboard(activity)
                AppAndroidUtils.shareApp(activity)
            }
        })
    }

    /**
     * Keeps only children whose aadhaar_no is not "Empty". With exactly one, the add-doctor screen
     * opens for its id (an empty string if null); with zero or several, the child picker opens
     * with that list, so an empty list also reaches the picker.
     */
    private fun openAddDoctorActivity() {
        val availableChildrenList= ArrayList<Children>()
        for (i in childrenList){
            if(i.aadhaar_no!="Empty"){
                availableChildrenList.add(i)
            }
        }
        if(availableChildrenList.size==1){
            startActivity(AddDoctorActivity.getIntent(mActivity, availableChildrenList[0].id ?: ""))
        }
        else{
            startActivity(SelectChildAddDoctorActivity.getIntent(mActivity,availableChildrenList))
        }
    }

    /**
     * Resets the children and doctor lists, builds fresh adapters over them and then fetches,
     * which is why onActivityResult can reuse it as a full refresh.
     */
    private fun setUpDataWithView() {
        childrenList.clear()
        doctorList.clear()
        if (BuildConfig.FLAVOR == "soldarelConnect") {
            view?.findViewById<TextView>(R.id.textViewSearchAddDoctor)?.setText(getString(R.string.add_doctor))
        }

        dashboardChildListAdapter = DashboardChildListAdapter(childrenList, this)
        view?.findViewById<RecyclerView>(R.id.recyclerViewChildren)?.setAdapter(dashboardChildListAdapter)
        dashboardDoctorListAdapter = DashboardDoctorListAdapter(doctorList, this)
        view?.findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.setAdapter(dashboardDoctorListAdapter)

        // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if the RecyclerView
        // already has an OnFlingListener, so the one set by a previous call is cleared first.
        view?.findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.onFlingListener = null
        PagerSnapHelper().attachToRecyclerView(view?.findViewById(R.id.recyclerViewDoctors))
        view?.findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.addItemDecoration(LinePagerIndicatorDecoration())

        dashboardHandoutListAdapter= HomeHandoutAdapter(homeHandoutList, this)
        // Unlike the other lookups this one asserts non-null, so this method must only run while
        // the fragment has a view.
        view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)!!.setAdapter(dashboardHandoutListAdapter)

        fetchPatientList()
    }

    /**
     * Without a network only the error panel with its retry link is shown and nothing is
     * requested; with one, the children and handout requests are always sent.
     */
    private fun fetchPatientList() {
        if (AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            callGetChildrenList(userData.resource_id?:"")
            // In the "soldarelConnect" flavor the doctor cards come from the children response
            // (setChildrenAndDoctorData), not from the clinic doctor API.
            if (BuildConfig.FLAVOR != "soldarelConnect") {
                callDoctorListAPI()
            }
            callHandoutList()
        } else {
            showErrorLayout(getString(R.string.no_internet_connection))
        }
    }

    /**
     * Hides every dashboard section behind the message panel. The retry link appears only when the
     * message equals the no-internet string resource; any other message, such as no data, leaves
     * it hidden. The retry listener is set again on each call and reruns fetchPatientList.
     */
    private fun showErrorLayout(message: String) {
        view?.findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.textViewNoData)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.textViewNoData)?.text = message

        view?.findViewById<TextView>(R.id.textViewMyFamily)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.recyclerViewChildren)?.visibility = View.GONE
        view?.findViewById<View>(R.id.viewPatientList)?.visibility = View.GONE

        view?.findViewById<TextView>(R.id.textViewYourDoctor)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.visibility = View.GONE

        view?.findViewById<LinearLayout>(R.id.llHandoutTitle)?.visibility= View.GONE
        view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility= View.GONE

        if(message==getString(R.string.no_internet_connection)){
            view?.findViewById<TextView>(R.id.textViewRetry)?.visibility= View.VISIBLE
        }
        else{
            view?.findViewById<TextView>(R.id.textViewRetry)?.visibility= View.GONE
        }
        view?.findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                fetchPatientList()
            }
        })
    }

    /**
     * Reverses showErrorLayout; it is called when children load, so a later handout response can
     * still hide the sections again.
     */
    private fun hideErrorLayout() {
        view?.findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.textViewNoData)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.textViewRetry)?.visibility= View.GONE

        view?.findViewById<TextView>(R.id.textViewMyFamily)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.recyclerViewChildren)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.viewPatientList)?.visibility = View.VISIBLE

        view?.findViewById<TextView>(R.id.textViewYourDoctor)?.visibility = View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.visibility = View.VISIBLE

        view?.findViewById<LinearLayout>(R.id.llHandoutTitle)?.visibility= View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility= View.VISIBLE
    }

    /**
     * The only request that shows the loader, so it dismisses it in both callbacks. A successful
     * response with no body is treated as an empty response, and 401 goes to
     * handleAuthorizationFailed. Other codes show the parsed server message, and transport errors
     * show a generic dialog.
     */
    private fun callGetChildrenList(parentId: String) {
        showLoader()
        disposableGetChildList = RetrofitApiClient.createService(ApiInterface::class.java).callGetChildrenDetails(parentId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                if (response.isSuccessful) {
                    // Runs before the data is set, so a successful children load restores the
                    // sections that an earlier no-internet or no-data panel hid.
                    hideErrorLayout()
                    setChildrenAndDoctorData(response.body() ?: GetChildrenDetailsResponse())
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error = ErrorUtils.parseError(response)
                    showAPIErrorDialog(error.message)
                }
            }, { _ ->
                dismissLoader()
                showErrorDialog()
            })
    }

    /**
     * Non-empty children update the list and call updateChildOnFirebase, while an empty list only
     * hides the children RecyclerView and leaves childrenList as setUpDataWithView cleared it. In
     * the soldarelConnect flavor, doctors are then taken from the children. Both branches append
     * an empty ChildDoctor, so the carousel ends in one card with no name, which
     * onItemClickListener treats as add doctor.
     */
    private fun setChildrenAndDoctorData(getChildrenDetailsResponse: GetChildrenDetailsResponse) {
        val data = getChildrenDetailsResponse.data.children
        if(data.isNotEmpty())
        {
            // Update the UI with new data
            mActivity?.runOnUiThread(Runnable {
                updateChildrenList(data)
            })
            mActivity?.runOnUiThread(Runnable {
                updateChildOnFirebase(data)
            })
        }
        else{
            view?.findViewById<RecyclerView>(R.id.recyclerViewChildren)?.visibility = View.GONE
        }
        if (BuildConfig.FLAVOR == "soldarelConnect") {
            val doctorList = getAllDoctorsList(data)
            if (doctorList.isEmpty()) {
                doctorList.add(ChildDoctor())
                updateDoctorList(doctorList)
            } else {
                doctorList.add(ChildDoctor())
                updateDoctorList(doctorList)
            }
        }
    }

    /**
     * Appends Children("Empty") after the real entries, so the adapter's last position is the
     * add-patient card that onListItemClickListener finds by index. For two children the list
     * holds three items, and position 2 opens add patient.
     */
    private fun updateChildrenList(data: List<Children>) {
        childrenList.clear()
        childrenList.addAll(data)
        childrenList.add(Children("Empty"))
        dashboardChildListAdapter?.notifyDataSetChanged()
    }

    /**
     * Merges doctors across children keyed by doctor_id, so a doctor assigned to several children
     * appears once, holding the last child's entry. Null ids share one key and collapse into one
     * doctor. For example, child A with d1 and d2 and child B with d1 give two doctors, d1 then
     * d2, with d1 taken from B, since the map keeps first-insertion order.
     */
    private fun getAllDoctorsList(childList: List<Children>): MutableList<ChildDoctor> {
        val doctorList = ArrayList<ChildDoctor>()
        val mapOfDoctors = mutableMapOf<String, ChildDoctor>()
        for (i in childList) {
            for (j in i.assigned_child_doctors) {
                mapOfDoctors[j.doctor_id.orEmpty()] = j
            }
        }
        if (!mapOfDoctors.isNullOrEmpty()) {
            doctorList.addAll(mapOfDoctors.values)
        }
        return doctorList
    }

    /**
     * Loads the clinic's doctors for the app_id string resource; unlike the children request it
     * neither shows nor dismisses the loader.
     */
    private fun callDoctorListAPI() {
        val id = getString(R.string.app_id)
        disposableGetDoctorList = RetrofitApiClient.createService(ApiInterface::class.java).getClinicDoctorList(id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    setClinicDoctorData(response.body())
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error = ErrorUtils.parseError(response)
                    showAPIErrorDialog(error.message)
                }
            }, { _ ->
                showErrorDialog()
            })
    }

    /**
     * Stores the personalized clinic id, or an empty string when it is absent, before building the
     * cards. Unlike the children path, a placeholder ChildDoctor is added only when no clinic
     * doctors come back, so a non-empty list gets no add card.
     */
    private fun setClinicDoctorData(body: ClinicDoctorResponse?) {
        activity?.let { SharedPreferenceManager.setPersonalClinicId(it,body?.personalized_clinic_app?.id ?: "") }
        val doctorList = getAllClinicDoctorsList(body?.clinic_doctors)
        if (doctorList.isEmpty()) {
            doctorList.add(ChildDoctor())
            updateDoctorList(doctorList)
        } else {
            updateDoctorList(doctorList)
        }
    }

    /**
     * Copies each clinic doctor into the ChildDoctor shape the doctor adapter shows.
     * Specialization and education come from the nested resource and stay null when it is null,
     * and a null or empty input yields an empty list.
     */
    private fun getAllClinicDoctorsList(clinicDoctors: List<ClinicDoctor>?): MutableList<ChildDoctor> {
        val doctorList = ArrayList<ChildDoctor>()
        if (!clinicDoctors.isNullOrEmpty()) {
            for (i in clinicDoctors) {
                val item = ChildDoctor()
                item.doctor_id = i.resource_id
                item.doctor_gender = i.gender
                item.doctor_name = i.name
                item.doctor_profile_img = i.profile_image
                item.specialization = i.resource?.specialization
                item.education_ary = i.resource?.education_ary
                item.address_attributes = i.address_attributes
                doctorList.add(item)
            }
        }
        return doctorList
    }

    /**
     * Refills the class-level doctorList in place and notifies the adapter; the BaseFragment
     * qualifier is needed because the parameter shadows that name.
     */
    private fun updateDoctorList(doctorList: List<ChildDoctor>) {
        BaseFragment.doctorList.clear()
        BaseFragment.doctorList.addAll(doctorList)
        dashboardDoctorListAdapter?.notifyDataSetChanged()
    }

    /**
     * Waits for a result under reqCodeAddPatient, so a saved patient triggers a full reload.
     */
    private fun openAddPatientActivity() {
        startActivityForResult(Intent(mActivity, AddPatientActivity::class.java), reqCodeAddPatient)
    }

    /**
     * Expects a result under reqCodeUpdateScreen, so an OK return reloads the dashboard; the
     * transition override comes right after the start so that it applies to this launch.
     */
    private fun openMedicalHistoryActivity(children: Children) {
        startActivityForResult(MedicalHistoryActivity.getIntent(activity,2,children), reqCodeUpdateScreen)
        mActivity?.overridePendingTransition(R.anim.slide_up_info, R.anim.slide_up)
    }

    /**
     * The last index is the placeholder added by updateChildrenList, and any other index is a real
     * child.
     */
    override fun onListItemClickListener(position: Int) {
        if (childrenList.size - 1 == position) {
            openAddPatientActivity()
        }
        else {
            openMedicalHistoryActivity(childrenList[position])
        }
    }

    /**
     * Uses the same real-children filter as openAddDoctorActivity. A card with no doctor name, the
     * appended placeholder, adds a doctor: with one child it goes straight to add doctor,
     * otherwise to the child picker. A named doctor needs a child: with none a toast is shown,
     * with one MainActivity loads that doctor's clinics for it, and with several a list opens to
     * pick the child.
     */
    override fun onItemClickListener(childDoctor: ChildDoctor) {
        val availableChildrenList= ArrayList<Children>()
        for (i in childrenList){
            if(i.aadhaar_no!="Empty"){
                availableChildrenList.add(i)
            }
        }
        if (childDoctor.doctor_name.isNullOrEmpty()) {
            if(availableChildrenList.size==1){
                startActivity(AddDoctorActivity.getIntent(mActivity, availableChildrenList[0].id ?: ""))
            }
            else{
                startActivity(SelectChildAddDoctorActivity.getIntent(mActivity,availableChildrenList))
            }
        }
        else{
            if (availableChildrenList.isEmpty()) {
                showToast(getString(R.string.error_no_child))
            }
            else if(availableChildrenList.size==1){
                mActivity?.getDoctorClinicList(childDoctor, availableChildrenList[0])
            }
            else{
                startActivity(DoctorWithChildListActivity.getIntent(requireActivity(),childDoctor,availableChildrenList))
            }
        }
    }

    /**
     * Fetches handouts without the loader. An empty result replaces the whole dashboard with the
     * no-data panel, hiding children and doctors too and showing no retry link. Other failed codes
     * only show a toast, unlike the dialogs the other requests show.
     */
    private fun callHandoutList() {
        disposableHandoutList = RetrofitApiClient.createService(ApiInterface::class.java).callPreLoginHandouts()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    // Only a present but empty result list counts here; a missing body or result
                    // gives null, falls through to setUpDataHandoutData and hides the handout
                    // section there.
                    if(response.body()?.result?.isNullOrEmpty() == true){
                        showErrorLayout(getString(R.string.no_data_available))
                        return@subscribe
                    }
                    view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility = View.VISIBLE
                    setUpDataHandoutData(response.body()?.result)
                }
                else if (response.code() == 401) {
                    handleAuthorizationFailed()
                }
                else {
                    val error = ErrorUtils.parseError(response)
                    showToast(error.message)
                }
            }, { _ ->
                showErrorDialog()
            })
    }

    /**
     * Keeps the full list in the shared handoutList and copies up to three into homeHandoutList:
     * five handouts show the first three, and two show both.
     */
    private fun setUpDataHandoutData(result: List<HandoutData>?) {
        handoutList.clear()
        handoutList.addAll(result ?: ArrayList())
        if (handoutList.isNotEmpty()) {
            // The home screen shows at most the first three handouts
            homeHandoutList.clear()
            if(handoutList.size>3){
                homeHandoutList.addAll(handoutList.subList(0,3))
            }
            else{
                homeHandoutList.addAll(handoutList)
            }

            view?.findViewById<LinearLayout>(R.id.llHandoutTitle)?.visibility= View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility= View.VISIBLE
            dashboardHandoutListAdapter?.notifyDataSetChanged()
        }
        else {
            view?.findViewById<LinearLayout>(R.id.llHandoutTitle)?.visibility= View.GONE
            view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility= View.GONE
        }
    }

    override fun onHandoutClick(item: HandoutData) {
        // Opens the handout's shareable link in the web view titled with its name, passing empty
        // strings for missing values.
        startActivity(WebViewActivity.getIntent(activity,item.shareable_link ?: "",item.name ?: ""))
    }

    override fun onStart() {
        super.onStart()
        // A load cut off by the last stop (its list still empty, and not hidden by an answer) starts again.
        if (disposableGetChildList?.isDisposed == true && childrenList.isEmpty() && view?.findViewById<RecyclerView>(R.id.recyclerViewChildren)?.visibility == View.VISIBLE)
            callGetChildrenList(userData.resource_id?:"")
        // In the soldarelConnect flavor this request is never sent, so its disposable stays null
        // and this check never passes.
        if (disposableGetDoctorList?.isDisposed == true && doctorList.isEmpty()) callDoctorListAPI()
        if (disposableHandoutList?.isDisposed == true && homeHandoutList.isEmpty() &&
            view?.findViewById<RecyclerView>(R.id.recyclerViewHandouts)?.visibility == View.VISIBLE) callHandoutList()
    }

    override fun onStop() {
        super.onStop()
        // Pending requests are disposed here, so responses that arrive after the fragment stops
        // are dropped; onStart loads again what was so cut off. The loader is dismissed because
        // its own callback will no longer run.
        dismissLoader()
        disposableGetChildList?.dispose()
        disposableGetDoctorList?.dispose()
        disposableHandoutList?.dispose()
    }

}
