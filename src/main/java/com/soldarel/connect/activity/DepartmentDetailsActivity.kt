/*
 * Shows one clinic department's details: the toolbar title, the description, a banner image, and
 * lists of its doctors and services. The department and a list of children arrive as intent extras
 * built by getIntent. onCreate reads them into the two fields, then setUpDataWithView fills the
 * views once. A service tap forwards the stored children to the service screen. A doctor tap
 * builds a ChildDoctor and picks a next screen from how many children pass the aadhaar filter.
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
import com.soldarel.connect.adapters.DepartmentDoctorsListAdapter
import com.soldarel.connect.adapters.DepartmentServicesListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.interfaces.ServiceItemClickListener
import com.soldarel.connect.model.clinic.ClinicsDepartment
import com.soldarel.connect.model.clinic.ClinicsServices
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboard.ClinicDoctor
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppImagesUtils

class DepartmentDetailsActivity : BaseActivity(), OnListItemClickListener<ClinicDoctor>, ServiceItemClickListener {

    companion object {
        fun getIntent(activity: Activity, item: ClinicsDepartment): Intent {
            val intent = Intent(activity, DepartmentDetailsActivity::class.java)
            intent.putExtra("MODEL", item)
            // The children list is copied from the shared BaseFragment.childrenList when the
            // intent is built, not when the screen opens.
            intent.putParcelableArrayListExtra("MODEL_LIST", BaseFragment.childrenList)
            return intent
        }
    }

    private var mClinicsDepartment: ClinicsDepartment = ClinicsDepartment()
    private var mChildrenList: ArrayList<Children> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_departments_details)
        // Missing extras fall back to an empty department and an empty list, so the code below
        // never sees null here.
        mClinicsDepartment = intent.getParcelableExtra("MODEL") ?: ClinicsDepartment()
        mChildrenList = intent?.getParcelableArrayListExtra("MODEL_LIST") ?: ArrayList<Children>()
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        mClinicsDepartment.department_name?.let {
            setUpActivityToolBar(it)
        }
        findViewById<TextView>(R.id.textViewDeptDescription)?.text = mClinicsDepartment.description
        // The department's own banner_image is preferred and the nested department's image is the
        // fallback. For example, own "" and nested "b.png" loads "b.png". When both are null or
        // empty, nothing loads and the progress bar is hidden.
        if (mClinicsDepartment.banner_image.isNullOrEmpty() && mClinicsDepartment.department?.banner_image.isNullOrEmpty()) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } else {
            if (mClinicsDepartment.banner_image.isNullOrEmpty()) {
                applyImageBanner(mClinicsDepartment.department?.banner_image)
            } else {
                applyImageBanner(mClinicsDepartment.banner_image)
            }
        }
        // A null or empty doctors list hides both the header and the list. The `?: ArrayList()`
        // below only satisfies the non-null parameter.
        if (mClinicsDepartment.doctors.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewDeptDoctors)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerViewDoctors)?.adapter = DepartmentDoctorsListAdapter(mClinicsDepartment.doctors ?: ArrayList(), this)
        }
        if (mClinicsDepartment.clinic_services.isNullOrEmpty()) {
            findViewById<TextView>(R.id.textViewDeptServices)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.recyclerViewServices)?.visibility = View.GONE
        } else {
            findViewById<RecyclerView>(R.id.recyclerViewServices)?.adapter =
                DepartmentServicesListAdapter(mClinicsDepartment.clinic_services ?: ArrayList(), this)
        }
    }

    private fun applyImageBanner(bannerImage: String?) {
        // The progress bar is made visible before the fetch starts. The same bar is passed to
        // fetchNormalImage together with the image view.
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        AppImagesUtils.fetchNormalImage(
            this,
            findViewById(R.id.imageViewDeptBanner),
            findViewById(R.id.progressBar),
            bannerImage ?: ""
        )
    }

    /**
     * Opens the service details screen with the children that arrived in this screen's intent.
     */
    override fun onItemClickListener(clinicsServices: ClinicsServices) {
        startActivity(ServicesDetailsActivity.getIntent(this, clinicsServices, mChildrenList))
        AppAndroidUtils.startFwdAnimation(this)
    }

    override fun onListItemClick(item: ClinicDoctor) {
        // Any exception while building the doctor or starting a screen is printed, and the tap
        // then has no other effect.
        try {
            val doctor = ChildDoctor(
                "",
                item.resource?.id.toString(),
                item.name,
                item.profile_image,
                item.resource?.specialization,
                item.gender,
                item.resource?.education_ary
            )
            var eligibleChildren: ArrayList<Children> = ArrayList()
            // Reads the shared BaseFragment.childrenList again instead of mChildrenList, and drops
            // each child whose aadhaar_no is exactly "Empty".
            for (child in BaseFragment.childrenList) {
                if (child.aadhaar_no != "Empty") {
                    eligibleChildren.add(child)
                }
            }
            // A doctor with a null or empty name sends the user to SelectChildAddDoctorActivity
            // with the filtered children.
            if (doctor.doctor_name.isNullOrEmpty()) {
                startActivity(SelectChildAddDoctorActivity.getIntent(this, eligibleChildren))
            } else {
                if ("sampleClinic" == "sampleConnect") {
                    if (eligibleChildren.isEmpty()) {
                        showToast(getString(R.string.error_no_child))
                    } else if (eligibleChildren.size == 1) {
                        getDoctorClinicList(doctor, eligibleChildren[0])
                    } else {
                        startActivity(DoctorWithChildListActivity.getIntent(this, doctor, eligibleChildren))
                    }
                } else {
                    // Exactly one eligible child goes straight to getDoctorClinicList. With zero
                    // or several, DoctorWithChildListActivity opens with the whole filtered list,
                    // which may be empty.
                    if (eligibleChildren.size == 1) {
                        getDoctorClinicList(doctor, eligibleChildren[0])
                    } else {
                        startActivity(DoctorWithChildListActivity.getIntent(this, doctor, eligibleChildren))
                    }
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AppAndroidUtils.startBackAnimation(this)
    }

}
