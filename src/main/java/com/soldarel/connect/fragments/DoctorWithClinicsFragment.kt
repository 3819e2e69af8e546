package com.soldarel.connect.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.activity.AppointmentTimeSlotActivity
import com.soldarel.connect.activity.BookAnAppointmentActivity
import com.soldarel.connect.activity.ClinicProfileActivity
import com.soldarel.connect.adapters.ClinicDoctorsListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.interfaces.SimpleCallbackListener
import com.soldarel.connect.model.appointment.GetClinicListResponse
import com.soldarel.connect.model.appointment.OtherDoctor
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.fragment_doctor_clinic_page.*

/**
 * One clinic of the doctor on the chosen date: the clinic card, the morning and evening sessions with "Book Now"
 * (opens the time slots; the rest of a session row opens the clinic's day) and the clinic's other doctors (a tap
 * switches the host screen to that doctor).
 */
open class DoctorWithClinicsFragment : BaseFragment(), OnListItemClickListener<Int> {
    protected var clinic = GetClinicListResponse()
    protected var doctor = ChildDoctor()
    protected var child = Children()
    protected var selectedDate = ""
    private var otherDoctors: List<OtherDoctor> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_doctor_clinic_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        clinic = arguments?.getParcelable("clinic") ?: GetClinicListResponse()
        doctor = arguments?.getParcelable("child_doctor") ?: ChildDoctor()
        child = arguments?.getParcelable("selected_child") ?: Children()
        selectedDate = arguments?.getString("selected_date") ?: ""
        val doctors: ArrayList<OtherDoctor> = arguments?.getParcelableArrayList("MODEL_LIST") ?: arrayListOf()
        otherDoctors = doctors.filter { it.is_active == true }

        textViewClinicName.text = clinic.name
        textViewClinicContact.text = listOfNotNull(clinic.landline, clinic.mobile).filter { it.isNotEmpty() }.joinToString("  ")
        if (!clinic.logo.isNullOrEmpty()) Glide.with(this).load(clinic.logo).into(imageViewClinicPic)
        layoutClinic.setOnClickListener {
            startActivity(ClinicProfileActivity.getIntent(requireActivity(), clinic, doctor))
            AppAndroidUtils.startFwdAnimation(requireActivity())
        }
        val time = clinic.consultation_time
        layoutMorningSlot.visibility = if (time?.is_active_morning != false) View.VISIBLE else View.GONE
        layoutEveningSlot.visibility = if (time?.is_active_evening != false) View.VISIBLE else View.GONE
        textViewNoSession.visibility =
            if (time?.is_active_morning == false && time?.is_active_evening == false) View.VISIBLE else View.GONE
        textViewMorningClinicTime.text = AppAndroidUtils.getStartAndEndTime(time?.morning_start_time, time?.morning_end_time)
        textViewEveningClinicTime.text = AppAndroidUtils.getStartAndEndTime(time?.evening_start_time, time?.evening_end_time)
        textViewBookNowMorningSlot.visibility =
            if (clinic.current_status?.is_available_in_morning != false) View.VISIBLE else View.INVISIBLE
        textViewBookNowEveningSlot.visibility =
            if (clinic.current_status?.is_available_in_evening != false) View.VISIBLE else View.INVISIBLE
        textViewBookNowMorningSlot.setOnClickListener { if (AppAndroidUtils.isNetWorkAvailable()) openTimeSlotActivity("Morning") }
        textViewBookNowEveningSlot.setOnClickListener { if (AppAndroidUtils.isNetWorkAvailable()) openTimeSlotActivity("Evening") }
        // A session row opens the clinic's day in full: waiting patients, next turn, working days.
        val openClinicDay = View.OnClickListener {
            startActivity(BookAnAppointmentActivity.getIntent(requireActivity(), doctor, child, clinic, selectedDate))
        }
        layoutMorningSlot.setOnClickListener(openClinicDay)
        layoutEveningSlot.setOnClickListener(openClinicDay)

        if (otherDoctors.isEmpty()) {
            layoutOtherDoctors.visibility = View.GONE
        } else {
            layoutOtherDoctors.visibility = View.VISIBLE
            recyclerViewDoctors.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
            recyclerViewDoctors.adapter = ClinicDoctorsListAdapter(otherDoctors, requireActivity(), this)
        }
    }

    /** Opens the time slots of [session] ("Morning" or "Evening") at this clinic. */
    protected open fun openTimeSlotActivity(session: String) {
        startActivity(AppointmentTimeSlotActivity.getIntent(requireActivity(), doctor, child.id ?: "", child.name ?: "",
            selectedDate, clinic.id ?: "", "OFFLINE", "", session, clinic.name ?: "", false, clinic))
    }

    override fun onListItemClick(item: Int) {
        val other = otherDoctors[item]
        val newDoctor = ChildDoctor()
        newDoctor.doctor_id = other.resource?.id ?: ""
        newDoctor.doctor_name = other.name
        newDoctor.doctor_gender = other.gender
        newDoctor.doctor_profile_img = other.profile_image
        newDoctor.specialization = other.resource?.specialization
        newDoctor.education_ary = other.resource?.qualifications
        @Suppress("UNCHECKED_CAST")
        (activity as? SimpleCallbackListener<ChildDoctor>)?.setData(newDoctor)
    }
}
