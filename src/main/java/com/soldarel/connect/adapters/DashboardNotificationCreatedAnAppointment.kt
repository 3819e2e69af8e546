/*
 * Caches the views of an appointment notification row for a RecyclerView, all looked up once when
 * the holder is created, so a binder can fill and wire them for each item. The row combines two
 * profile pictures, patient and doctor details, the appointment time, the clinic address and
 * contact, several text views used as action links, and a delete button.
 */
package com.soldarel.connect.adapters

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import de.hdodenhof.circleimageview.CircleImageView

class DashboardNotificationCreatedAnAppointment(view: View) : RecyclerView.ViewHolder(view) {

    val imageViewPic1: CircleImageView = view.findViewById(R.id.imageViewPic1)
    val imageViewPic2: CircleImageView = view.findViewById(R.id.imageViewPic2)
    val textViewPatientName: TextView = view.findViewById(R.id.textViewPatientName)
    val textViewNotificationDate: TextView = view.findViewById(R.id.textViewNotificationDate)
    val textViewNotificationMessage : TextView = view.findViewById(R.id.textViewNotificationMessage)

    val textViewEdit : TextView = view.findViewById(R.id.textViewEdit)

    val textViewCancel : TextView = view.findViewById(R.id.textViewCancel)

    val textViewDoctorName : TextView = view.findViewById(R.id.textViewDoctorName)
    val textViewDocType : TextView = view.findViewById(R.id.textViewDocType)
    val textViewDocDegree : TextView = view.findViewById(R.id.textViewDocDegree)
    val textViewAppointmentTime : TextView = view.findViewById(R.id.textViewAppointmentTime)
    val textViewClinicAddress : TextView = view.findViewById(R.id.textViewClinicAddress)

    /**
     * Although the name says button, this is a TextView bound to textViewConsultNow, so callers
     * use it through the TextView API.
     */
    val buttonConsultNow : TextView = view.findViewById(R.id.textViewConsultNow)
    val textViewPayNow : TextView = view.findViewById(R.id.textViewPayNow)

    val labelContact : TextView = view.findViewById(R.id.labelContact)
    val textViewClinicContact : TextView = view.findViewById(R.id.textViewClinicContact)
    val imageButtonDeleteAppointment : ImageButton = view.findViewById(R.id.imageButtonDeleteAppointment)



}
