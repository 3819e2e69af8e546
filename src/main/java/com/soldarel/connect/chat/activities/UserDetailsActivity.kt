/*
 * Shows the detail screen for a chat contact. onCreate binds the views, loads the user named by
 * the "uid" extra from RealmHelper, and fills in the name, phone, status, media count and mute
 * state; clicks then open the profile photo or the media gallery for the same uid. When the
 * network is available it requests medical history records, and only after that succeeds does it
 * request invoices, building a tabbed pager from both results. Both requests are kept as
 * disposables and disposed in onStop, while the app bar offset toggles the creator line.
 */
package com.soldarel.connect.chat.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.adapters.PatientHistoryPagerAdapter
import com.soldarel.connect.animation.ZoomOutPageTransformer
import com.soldarel.connect.chat.adapter.MediaHorizontalAdapter
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.chat.utils.RealmHelper
import com.soldarel.connect.model.medicalHistory.GetMedicalHistoryRecords
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Implements the offset listener so that setUpDataWithView can register this activity on the app
 * bar.
 */
class UserDetailsActivity : AppCompatActivity(), AppBarLayout.OnOffsetChangedListener {

    var toolbar: Toolbar? = null
    /**
     * Assigned in onCreate from RealmHelper and nullable, so most reads below use safe calls.
     */
    var user: User? = null
    private var appBar: AppBarLayout? = null
    private var toolbarLayout: CollapsingToolbarLayout? = null


    private var userImageToolbar: ImageView? = null
    private var cardViewMedia: CardView? = null
    private var tvCountMedia: TextView? = null
    private var rvHorizontalMedia: RecyclerView? = null
    private var layoutMute: FrameLayout? = null
    private var switchMute: SwitchCompat? = null
    private var tvStatusDetails: TextView? = null
    private var tvNumberDetails: TextView? = null
    private var tvBlock: TextView? = null
    private var aboutAndPhoneNumber: CardView? = null
    private var tvCreatedBy: TextView? = null
    private var rlMedia: RelativeLayout? = null
    /**
     * Result of getMediaInChat, shared by the count text, the horizontal adapter and the refresh
     * in onResume.
     */
    private var mediaList: List<Message>? = null

    private var adapter: MediaHorizontalAdapter? = null
    /**
     * Both request handles are kept so that onStop can dispose whichever requests are still
     * pending.
     */
    private var disposableGetRecordsList: Disposable? = null
    private var disposableGetInvoiceList: Disposable? = null

    private var tvMedicalHistory: TextView? = null
    private var tabLayoutPatientHistory: TabLayout? = null
    private var viewPagerPatientHistory: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        // Must run after setContentView so findViewById finds the inflated views, and before
        // setSupportActionBar, which uses the toolbar found here.
        setUpDataWithView()
        setSupportActionBar(toolbar)

        // The same "uid" key is passed on to ProfilePhotoActivity and MediaGalleryActivity below.
        val userId = intent.getStringExtra("uid")
        user = RealmHelper.getInstance().getUser(userId)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val userName = user?.userName
        toolbarLayout?.title = userName
        toolbar?.title = userName

        mediaList = RealmHelper.getInstance().getMediaInChat(user?.uid)
        val sizeMedia = mediaList?.size
        tvCountMedia?.text = sizeMedia.toString() + ""


        // A null list gives a null size, which is not equal to 0, so the card is hidden only for
        // an empty list.
        if (sizeMedia == 0)
            cardViewMedia!!.visibility = View.GONE

        tvMedicalHistory?.text = (SharedPreferenceManager.getSelectedChildName() + " " + getString(R.string.hint_medical_history))
        tvNumberDetails?.text = user?.phone
        tvStatusDetails?.text = user?.status


        // If a chat exists, the switch shows its stored mute flag; if not, both the mute row and
        // the media card are hidden.
        if (RealmHelper.getInstance().getChat(user?.uid) != null) {
            val chat = RealmHelper.getInstance().getChat(user?.uid)
            switchMute?.isChecked = chat!!.isMuted
        } else {
            layoutMute?.visibility = View.GONE
            cardViewMedia?.visibility = View.GONE
        }
        // Runs after user is assigned, because the image path is read from it.
        loadUserImageLocally()


        // Called after mediaList and user are set, since the adapter is built from both.
        setAdapter()


        // Tapping the toolbar image opens the full photo only when the user has an image path;
        // TextUtils.isEmpty also treats a null path as empty.
        userImageToolbar?.setOnClickListener {
            if (!TextUtils.isEmpty(user?.getImagePath())) {
                val intent = Intent(this@UserDetailsActivity, ProfilePhotoActivity::class.java)
                intent.putExtra("uid", user?.uid)
                startActivity(intent)
            }
        }

        // The media row and the count text both open the same gallery for this uid.
        rlMedia?.setOnClickListener {
            val intent = Intent(this@UserDetailsActivity, MediaGalleryActivity::class.java)
            intent.putExtra("uid", user?.uid)
            startActivity(intent)
        }

        tvCountMedia?.setOnClickListener {
            val intent = Intent(this@UserDetailsActivity, MediaGalleryActivity::class.java)
            intent.putExtra("uid", user?.uid)
            startActivity(intent)
        }

        // Attached after isChecked was set above, so the initial state is not written back; each
        // later toggle stores the mute flag for this uid.
        switchMute?.setOnCheckedChangeListener { buttonView, isChecked -> RealmHelper.getInstance().setMuted(user?.uid, isChecked) }

        // Without a network connection no request is made and the history tabs keep their layout
        // visibility.
        if (AppAndroidUtils.isNetWorkAvailable()) {
            callGetMedicalHistoryRecordsList(SharedPreferenceManager.getUserId(this), SharedPreferenceManager.getSelectedChildID())
        }
    }

    /**
     * Subscribes on the io scheduler for the network call and observes on the main thread, so
     * toasts and the chained invoice request start from the UI thread. An unsuccessful response
     * shows the parsed error message, and a thrown error shows the generic server message.
     */
    private fun callGetMedicalHistoryRecordsList(parent_id: String, patient_id: String) {
        disposableGetRecordsList = RetrofitApiClient.createService(ApiInterface::class.java).callGetMedicalHistoryRecords(parent_id, patient_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ medicalHistoryRecordsResponse ->
                    if (medicalHistoryRecordsResponse.isSuccessful) {
                        // Passes the records body along so both results reach the pager adapter
                        // together.
                        callGetMedicalHistoryInvoiceList(parent_id, patient_id, medicalHistoryRecordsResponse.body())
                    } else {
                        val error = ErrorUtils.parseError(medicalHistoryRecordsResponse)
                        AppAndroidUtils.showLongToastMessage(error.message!!)
                    }
                }) { throwable ->
                    AppAndroidUtils.showLongToastMessage(getString(R.string.error_server_error_message))
                }
    }

    /**
     * Second step of the chain: it only runs after a successful records response and follows the
     * same threading and error handling as the first request.
     */
    private fun callGetMedicalHistoryInvoiceList(parent_id: String, patient_id: String, getMedicalHistoryRecords: GetMedicalHistoryRecords?) {
        disposableGetInvoiceList = RetrofitApiClient.createService(ApiInterface::class.java).callGetMedicalHistoryInvoice(parent_id, patient_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ medicalHistoryInvoiceResponse ->
                    if (medicalHistoryInvoiceResponse.isSuccessful) {
                        // Clears any existing page views before the new adapter is attached.
                        viewPagerPatientHistory?.removeAllViews()
                        viewPagerPatientHistory?.visibility = View.VISIBLE
                        tabLayoutPatientHistory?.visibility = View.VISIBLE

                        // Both bodies are non-null asserted here, and the final true is passed to
                        // PatientHistoryPagerAdapter unchanged.
                        val pagerAdapter = PatientHistoryPagerAdapter(supportFragmentManager, getMedicalHistoryRecords!!, medicalHistoryInvoiceResponse.body()!!, true)
                        viewPagerPatientHistory?.adapter = pagerAdapter
                        viewPagerPatientHistory?.setPageTransformer(true, ZoomOutPageTransformer())
                        // Links the tabs to the pager after its adapter is set, so the tabs come
                        // from that adapter's pages; the first page is then selected.
                        tabLayoutPatientHistory?.setupWithViewPager(viewPagerPatientHistory)
                        viewPagerPatientHistory?.currentItem = 0
                    } else {
                        val error = ErrorUtils.parseError(medicalHistoryInvoiceResponse)
                        AppAndroidUtils.showLongToastMessage(error.message!!)
                    }
                }) { throwable ->
                    AppAndroidUtils.showLongToastMessage(getString(R.string.error_server_error_message))
                }
    }


    /**
     * Refreshes the media strip and its count each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Relies on setAdapter having run in onCreate, which always happens before onResume.
        adapter!!.notifyDataSetChanged()
        if (mediaList != null)
            tvCountMedia?.text = mediaList?.size.toString() + ""
    }

    /**
     * Disposing stops pending callbacks from touching the views once the screen is stopped; no
     * request is made again later, because requests start only in onCreate.
     */
    override fun onStop() {
        super.onStop()
        if (disposableGetRecordsList != null) disposableGetRecordsList!!.dispose()
        if (disposableGetInvoiceList != null) disposableGetInvoiceList!!.dispose()
    }

    private fun setAdapter() {
        adapter = MediaHorizontalAdapter(this, mediaList, user)
        // Horizontal and not reversed, so media items scroll left to right.
        rvHorizontalMedia?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvHorizontalMedia?.adapter = adapter
    }

    /**
     * Glide loads the stored image path into the toolbar image; nothing is loaded when the path is
     * null or empty.
     */
    private fun loadUserImageLocally() {
        if (!TextUtils.isEmpty(user?.getImagePath()))
            Glide.with(this)
                    .load(user!!.getImagePath())
                    .into(userImageToolbar!!)
    }

    private fun setUpDataWithView() {
        appBar = findViewById(R.id.app_bar)
        appBar?.addOnOffsetChangedListener(this)
        toolbarLayout = findViewById(R.id.toolbar_layout)
        // The toolbar, tab layout and pager ids come from a different R class than the other
        // views.
        toolbar = findViewById(com.soldarel.connect.cuddles.care.R.id.toolbar)
        userImageToolbar = findViewById(R.id.user_image_toolbar)
        cardViewMedia = findViewById(R.id.card_view_media)
        rlMedia = findViewById(R.id.rlMedia)
        tvCountMedia = findViewById(R.id.tv_count_media)
        rvHorizontalMedia = findViewById(R.id.rv_horizontal_media)

        layoutMute = findViewById(R.id.layout_mute)
        switchMute = findViewById(R.id.switch_mute)
        tvStatusDetails = findViewById(R.id.tv_status_details)
        tvNumberDetails = findViewById(R.id.tv_number_details)
        tvBlock = findViewById(R.id.tv_block)
        aboutAndPhoneNumber = findViewById(R.id.about_and_phone_number)
        tvCreatedBy = findViewById(R.id.tv_created_by)

        tvMedicalHistory = findViewById(R.id.tvMedicalHistory)
        tabLayoutPatientHistory = findViewById(com.soldarel.connect.cuddles.care.R.id.tabLayoutPatientHistory)
        viewPagerPatientHistory = findViewById(com.soldarel.connect.cuddles.care.R.id.viewPagerPatientHistory)

    }

    /**
     * The home (up) arrow acts like the back button, and then the item still goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * verticalOffset runs from 0 when expanded to minus totalScrollRange when collapsed. For
     * example, with a range of 300, an offset of -300 gives 300 >= 300, so the line is hidden;
     * -150 keeps it visible.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Hide the creator line once the app bar is fully collapsed
        if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
            tvCreatedBy?.visibility = View.GONE
        } else {
            tvCreatedBy?.visibility = View.VISIBLE
        }
    }
}
