/*
 * Shows one clinic service's name, description, banner and doctor list, then sends a tapped doctor
 * on to a booking screen. getIntent packs the service and a children list as extras, and onCreate
 * unpacks them into the two fields before setUpDataWithView reads them. The doctor adapter gets
 * this activity as its listener, so taps come back through onListItemClick. That method picks the
 * next screen by how many entries in the shared BaseFragment.childrenList pass the aadhaar_no
 * filter.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.soldarel.connect.R
import com.soldarel.connect.adapters.ServicesDoctorsListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.model.clinic.ServicesDoctors
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppImagesUtils

class ServicesDetailsActivity : BaseActivity(), OnListItemClickListener<ServicesDoctors> {
    companion object {
        private const val MODEL = "MODEL"
        private const val MODEL_LIST = "MODEL_LIST"
        fun getIntent(
            activity: Activity?,
            item: ClinicsServices,
            childrenList: List<Children>
        ): Intent {
            val intent = Intent(activity, ServicesDetailsActivity::class.java)
            intent.putExtra(MODEL, item)
            // Callers must pass a list that really is an ArrayList, because the cast throws
            // ClassCastException otherwise; a read-only list from listOf() would fail here.
            intent.putParcelableArrayListExtra(MODEL_LIST, childrenList as ArrayList<Children>)
            return intent
        }
    }

    /**
     * Both fields start empty so they are non-null before onCreate replaces them with the intent
     * extras.
     */
    private var mClinicsServices: ClinicsServices = ClinicsServices()
    private var mChildrenList: ArrayList<Children> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services_details)
        // A missing extra falls back to an empty ClinicsServices, so later reads meet null fields
        // instead of a null object.
        mClinicsServices = intent.getParcelableExtra(MODEL) ?: ClinicsServices()
        mChildrenList = intent?.getParcelableArrayListExtra(MODEL_LIST) ?: ArrayList()
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        mClinicsServices.service_name?.let { setUpActivityToolBar(it) }
        findViewById<TextView>(R.id.textViewDeptDescription)?.text =
            mClinicsServices.description
        // The service's own banner_image wins, then the nested service's banner_image, and with
        // neither the progress bar is hidden. For example, banner_image "" and
        // service.banner_image "x.png" loads "x.png".
        if (mClinicsServices.banner_image.isNullOrEmpty()) {
            if (mClinicsServices.service?.banner_image.isNullOrEmpty()) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            } else {
                applyImageBanner(mClinicsServices.service?.banner_image)
            }
        } else {
            applyImageBanner(mClinicsServices.banner_image)
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewDoctors)
        // A null doctors list gives an empty adapter.
        recyclerView?.adapter =
            ServicesDoctorsListAdapter(mClinicsServices.doctors ?: ArrayList(), this)
    }

    private fun applyImageBanner(bannerImage: String?) {
        findViewById<ProgressBar>(R.id.progressBar)?.visibility =
            View.VISIBLE
        // The same progress bar that was just made visible is handed over with the image view, and
        // a null URL becomes "".
        AppImagesUtils.fetchNormalImage(
            this,
            findViewById(R.id.imageViewServiceBanner),
            findViewById(R.id.progressBar),
            bannerImage ?: ""
        )
    }

    override fun onListItemClick(item: ServicesDoctors) {
        // ChildDoctor is built positionally: an empty first value, the doctor id as text, then
        // name, image, specialization, gender and education from the nested doctor details, with
        // nulls passed through.
        val mChildDoctor = ChildDoctor(
            "",
            item.doctor_id.toString(),
            item.doctor_details?.name,
            item.doctor_details?.profile_image,
            item.doctor_details?.resource?.specialization,
            item.doctor_details?.gender,
            item.doctor_details?.resource?.education_ary
        )
        val mFilteredChildrenList = ArrayList<Children>()
        // Children whose aadhaar_no is the literal "Empty" are skipped; the source is the shared
        // list on BaseFragment, not the intent extra.
        BaseFragment.childrenList.forEach {
            if (it.aadhaar_no != "Empty") {
                mFilteredChildrenList.add(it)
            }
        }
        // With no children left only a toast is shown; with one, that child goes straight to the
        // clinic details screen with nullable values as they are; with more, the whole list goes
        // to the child picker, with a null booking type or fee becoming "", a null id becoming 0,
        // and a true flag.
        if (mFilteredChildrenList.isEmpty()) {
            showToast(getString(R.string.error_no_child))
        } else if (mFilteredChildrenList.size == 1) {
            startActivity(
                DoctorClinicDetailsListActivity.getIntent(
                    this,
                    mChildDoctor,
                    mFilteredChildrenList[0],
                    mClinicsServices.booking_type,
                    item.fee,
                    mClinicsServices.id
                )
            )
        } else {
            startActivity(
                DoctorWithChildListActivity.getIntent(
                    this,
                    mChildDoctor,
                    mFilteredChildrenList,
                    mClinicsServices.booking_type ?: "",
                    item.fee ?: "",
                    mClinicsServices.id ?: 0,
                    true
                )
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The back transition runs after super has started finishing the activity.
        AppAndroidUtils.startBackAnimation(this)
    }
}
