/*
 * Shows a dashboard feed of notification cards in a RecyclerView, picking a card layout from each
 * item's title and filling it from the item's nested content. getItemViewType maps the title to a
 * numeric view type, onCreateViewHolder inflates a layout and holder for that type, and
 * onBindViewHolder picks its branch by the holder's class. Button, checkbox and card taps are
 * handed to the listener passed in, often with the bound position, so the caller decides what a
 * tap does and updates the list. Images load through Glide, either directly or via setDoctorImage
 * and AppAndroidUtils.setChildImage, and dates are formatted by AppAndroidUtils helpers.
 */
package com.soldarel.connect.adapters

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.chat.utils.FirebaseUserHelper
import com.soldarel.connect.interfaces.OnDashboardNotificationItemClickListener
import com.soldarel.connect.model.dashboardNotifications.ActivitiesDashboard
import com.soldarel.connect.model.dashboardNotifications.DoctorDashboard
import com.soldarel.connect.util.AppAndroidUtils
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The list is read in place and never changed here, so whoever owns it must notify the adapter
 * after edits. The activity is used to inflate layouts, start Glide requests, supply the package
 * name for the install line and share text.
 */
class DashboardNotificationListAdapter(private val notificationList:MutableList<ActivitiesDashboard>,val context:Activity,private val onDashboardNotificationItemClickListener:OnDashboardNotificationItemClickListener):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type keys returned by getItemViewType. They only need to differ from one another;
         * COMMON_NOTIFICATION has no case in onCreateViewHolder and reaches its else branch like
         * any unknown type.
         */
        private val ADDED_CHILD:Int=1
        private val ADDED_DOCTOR:Int=2
        private val CREATED_APPOINTMENT:Int=3
        private val HANDOUT_SEPERATE_CARD:Int=4
        private val CHAT_NOTIFICATION:Int=501
        private val COMMON_NOTIFICATION:Int=101
        private val VIEW_PRESCRIPTION:Int=295
        private val VIEW_INVOICE:Int=29
        /**
         * Parses the formatted date strings for the appointment-end check, using the device locale
         * for month names and the AM/PM marker.
         */
        private var dfDate = SimpleDateFormat("dd MMM yyyy, hh:mm a ", Locale.getDefault())
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Two keys share item_dashboard_add_doctor but get different holder classes.
            // onBindViewHolder tests that class, so the holder type, not the layout, decides which
            // binding runs.
            when(viewType) {
                ADDED_CHILD -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_add_doctor,parent,false)
                    return DashboardNotificationAddDoctor(view)
                }
                ADDED_DOCTOR -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_add_doctor,parent,false)
                    return DashboardNotificationBookAnAppointment(view)
                }
                CREATED_APPOINTMENT -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_appointment,parent,false)
                    return DashboardNotificationCreatedAnAppointment(view)
                }
                HANDOUT_SEPERATE_CARD -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_separate_handout,parent,false)
                    return DashboardHandoutSeparateCard(view)
                }
                CHAT_NOTIFICATION -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_chat_notification,parent,false)
                    return DashboardNotificationChat(view)
                }
                VIEW_PRESCRIPTION -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_prescription,parent,false)
                    return DashboardNotificationViewPrescription(view)
                }
                VIEW_INVOICE -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_invoice,parent,false)
                    return DashboardNotificationViewInvoice(view)
                }
                else -> {
                    val view= LayoutInflater.from(context).inflate(R.layout.item_dashboard_common_notification,parent,false)
                    return DashboardNotificationCommon(view)
                }
            }
        }

        /**
         * Tests the holder's class in turn and binds one card kind per branch. Click listeners
         * capture the notification and the position at bind time; delete taps on every card kind
         * except chat go to onDeleteHandoutCard with that pair.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // The same list entry that getItemViewType classified for this position, so it matches
            // the holder created for it.
            val notification =notificationList[position]
            if(holder is DashboardNotificationAddDoctor){
                holder.textViewChildName.text=notification.content?.name
                holder.textViewDate.text=
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.created_at)
                        holder.textViewMessage.text = notification.description
                holder.buttonNotification.text="Add ${notification.content?.name}'s doctor"

                // Missing child fields become empty strings before they reach setChildImage.
                val profileImage = notification.content?.profile_image ?: ""
                val gender = notification.content?.gender ?: ""
                val relationship = notification.content?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewChildPic)

                // build flavor compared against the connect flavor
                if(BuildConfig.FLAVOR == "soldarelConnect") {
                    // A null count counts as 0, so the add-doctor button shows until at least one
                    // doctor is assigned; a count of 2, for example, hides it.
                    holder.buttonNotification.visibility=if((notification.assigned_doctors_count ?: 0) > 0) View.GONE else View.VISIBLE
                }
                else{
                    // In every other flavor the button stays hidden, though its click listener is
                    // still set below.
                    holder.buttonNotification.visibility=View.GONE
                }
                holder.buttonNotification.setOnClickListener {
                    onDashboardNotificationItemClickListener.onAddDoctorButtonClick(notification)
                }

                holder.imageButtonDeleteAddDoctor.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
            }
            else if(holder is DashboardNotificationBookAnAppointment){
                holder.textViewChildName.text="${notification.content?.doctor?.name} (${notification.content?.doctor?.specialization})"
                holder.textViewDate.text=AppAndroidUtils.getNotificationDateTimeFromUTC(notification.created_at)
                holder.textViewMessage.text=notification.description
                holder.buttonNotification.text="Book your first appointment"

                val doctor=notification.content?.doctor
                // setDoctorImage also takes a null doctor and then shows the female doctor icon.
                setDoctorImage(doctor,holder.imageViewChildPic)

                holder.buttonNotification.setOnClickListener {
                    onDashboardNotificationItemClickListener.onBookAnAppointmentButtonClick(notification)
                }
                holder.imageButtonDeleteAddDoctor.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
            }
            else if(holder is DashboardNotificationCreatedAnAppointment){

                // The doctor id, which may be null, goes to
                // FirebaseUserHelper.checkUserSaveInRealm. Any exception is printed and binding
                // carries on, so a failure there does not stop the card from being filled.
                try {
                    val firebaseuserid = notification.content?.doctor?.id

                    FirebaseUserHelper.checkUserSaveInRealm(firebaseuserid)
                }catch (e:Exception){
                    e.printStackTrace()
                }
                val doctor=notification.content?.doctor
                setDoctorImage(doctor,holder.imageViewPic1)//imageViewPic1=doctor imageViewPic2=child

                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewPic2)

                holder.textViewPatientName.text=notification.content?.child?.name
                        holder.textViewNotificationDate.text =
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.created_at)
                holder.textViewNotificationMessage.text=notification.description
                holder.textViewDoctorName.text= AppAndroidUtils.getDoctorNameWithDr(notification.content?.doctor?.name)
                holder.textViewDocType.text=notification.content?.doctor?.specialization
                holder.textViewDocDegree.text=AppAndroidUtils.convertStringArrayListToCommaSeparatedString(notification.content?.doctor?.qualifications)

                // Two lines: the start date, then the start and end times joined by a dash. Remote
                // visit types overwrite this text further down.
                holder.textViewAppointmentTime.text="${AppAndroidUtils.getDateFromUTC(notification.content?.appointment?.start_time)}\n${AppAndroidUtils.getTimeFromUTC(notification.content?.appointment?.start_time)}-${AppAndroidUtils.getTimeFromUTC(notification.content?.appointment?.end_time)}"
                val clinic=notification.content?.clinic

                // Each address part that is present and not the text "null" gets a trailing comma.
                // A clinic named C with address A, city B and nothing else therefore shows C, a
                // line break, then "A,B,".
                holder.textViewClinicAddress.text ="${clinic?.name}\n${checkNotNullStringForAddress(clinic?.address_attributes?.address)}" +
                        "${checkNotNullStringForAddress(clinic?.address_attributes?.address_line2)}" +
                        "${checkNotNullStringForAddress(clinic?.address_attributes?.area)}" +
                        "${checkNotNullStringForAddress(clinic?.address_attributes?.city)}" +
                        checkNotNullStringForAddress(clinic?.address_attributes?.postal_code)
                // TextUtils.isEmpty is true for null as well as "", so a clinic with no landline
                // hides both the number and its label.
                if(TextUtils.isEmpty(clinic?.landline)){
                    holder.textViewClinicContact.visibility=View.GONE
                    holder.labelContact.visibility=View.GONE
                }
                else {
                    holder.textViewClinicContact.text = clinic?.landline
                    holder.textViewClinicContact.visibility=View.VISIBLE
                    holder.labelContact.visibility=View.VISIBLE
                }
               // With no appointment on the notification, edit and cancel become INVISIBLE and so
               // still take up their space in the layout.
               if(notification.appointment==null){
                   holder.textViewEdit.visibility=View.INVISIBLE
                   holder.textViewCancel.visibility=View.INVISIBLE
               }
                else{
                   // Both values pass through dfDate, so the comparison is only as precise as the
                   // pattern, which is to the minute. If endDateTime is null the appointment counts
                   // as upcoming.
                   val currentDateTime = dfDate.parse(AppAndroidUtils.getCurrentDateTime())
                   val endDateTime = dfDate.parse(AppAndroidUtils.getNotificationDateTimeFromUTC(notification.content?.appointment?.end_time))
                   // Only an end strictly before now marks a past appointment: edit and cancel are
                   // hidden and the delete button shows. Equal minutes count as upcoming, so an
                   // end of 10:30 AM with now at 10:30 AM keeps edit and cancel.
                   if(endDateTime!=null && endDateTime.before(currentDateTime)){
                           holder.textViewEdit.visibility=View.INVISIBLE
                           holder.textViewCancel.visibility=View.INVISIBLE
                           holder.imageButtonDeleteAppointment.visibility = View.VISIBLE
                   }
                    else{
                       holder.textViewEdit.visibility=View.VISIBLE
                       holder.textViewCancel.visibility=View.VISIBLE
                       holder.imageButtonDeleteAppointment.visibility = View.INVISIBLE
                   }
                }

                holder.textViewEdit.setOnClickListener {
                    onDashboardNotificationItemClickListener.onEditAppointmentButtonClick(notification)
                }
                holder.textViewCancel.setOnClickListener {
                    onDashboardNotificationItemClickListener.onCancelAppointmentButtonClick(notification)
                }
                holder.imageButtonDeleteAppointment.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
                holder.buttonConsultNow.setOnClickListener {
                    onDashboardNotificationItemClickListener.onConsultNowButtonClick(notification)
                }
                holder.textViewPayNow.setOnClickListener {
                    onDashboardNotificationItemClickListener.onPayNowButtonClick(notification)
                }

                // Read from notification.appointment. A null appointment gives null, which matches
                // none of the names below and takes the in-clinic path.
                val purposeOfVisit=notification.appointment?.purpose_of_visit
                // Only the label changes here, "Call Now" for a tele-consultation. Its visibility is
                // decided in the block below.
                if(purposeOfVisit=="Tele-consultation"){
                    holder.buttonConsultNow.text = "Call Now"
                }
                else{
                    holder.buttonConsultNow.text = "Consult now"
                }

                // Remote and service visits: the time line is replaced by the purpose text, and
                // the address and edit link are hidden, overriding the visibility set above. Pay
                // and consult then depend on the appointment's links. The match is exact and
                // case-sensitive.
                if(purposeOfVisit=="Tele-consultation"||purposeOfVisit=="Video-consultation"||purposeOfVisit=="Home Care"||purposeOfVisit=="Service"){
                    holder.textViewEdit.visibility=View.GONE
                    holder.textViewClinicAddress.visibility=View.GONE
                    holder.textViewAppointmentTime.text="${notification.appointment?.purpose_of_visit}"
                    val paymentLink=notification.appointment?.teleconsultation_payment_link
                    // Pay now shows only when the teleconsultation payment link is non-empty.
                    if(paymentLink.isNullOrEmpty()){
                        holder.textViewPayNow.visibility=View.GONE
                    }
                    else
                    holder.textViewPayNow.visibility=View.VISIBLE

                    val videoConsultationLink=notification.appointment?.show_video_consultation_link
                    // Consult needs a non-empty video link and a description that lacks "requested
                    // payment". A null description counts as containing it, so a card with no
                    // description never shows the button in this branch.
                    if(videoConsultationLink.isNullOrEmpty() || (notification.description?.contains("requested payment") ?: true)){
                        holder.buttonConsultNow.visibility=View.GONE
                    }
                    else{
                        holder.buttonConsultNow.visibility=View.VISIBLE
                    }
                }
                else{
                    // Pay and consult show as on a new card.
                    holder.textViewClinicAddress.visibility=View.VISIBLE
                    holder.textViewPayNow.visibility=View.VISIBLE
                    holder.buttonConsultNow.visibility=View.VISIBLE
                }
            }
            else if(holder is DashboardHandoutSeparateCard){
                val doctor=notification.content?.doctor
                setDoctorImage(doctor,holder.imageViewDocPic)//imageViewDocPic=doctor imageViewKidPic=child

                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewKidPic)

                holder.textViewKidName.text=notification.content?.child?.name
                        holder.textViewDateNotification.text =
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.created_at)
                holder.textViewHandoutTitle.text=notification.description
                holder.textViewHandoutName.text=notification.content?.name
                // Banner is center-cropped, with the thumbnail icon shown while it loads and if
                // loading fails.
                Glide.with(context).load(notification.content?.banner)
                    .apply(
                        RequestOptions().centerCrop().placeholder(R.drawable.icon_photo_thumbnail)
                    .error(R.drawable.icon_photo_thumbnail)
                    )
                    .into(holder.imageViewHandout)
                // A missing handout leaves both checkboxes unchecked.
                holder.checkboxLike.isChecked=notification.handout?.mark_as_liked?:false
                holder.checkboxFavourite.isChecked = notification.handout?.mark_as_favourite ?: false

                // Only an explicit true counts as deleted, and then the delete button replaces the
                // share row. Null or false keep sharing available.
                if(notification.deleted_handout == true){
                    holder.imageButtonDeleteCard.visibility = View.VISIBLE
                    holder.layoutShare.visibility = View.GONE
                }
                else{
                    holder.imageButtonDeleteCard.visibility = View.GONE
                    holder.layoutShare.visibility = View.VISIBLE
                }

                holder.textViewShare.setOnClickListener {
                    var file =""
                    // HTML handouts share a public link built from the slug. Other types share
                    // content.file, or an empty string when it is null.
                    file = if(notification.content?.handout_type == "HTML"){
                        "https://api.handouts.example/public_handout/"+ notification.content?.slug
                    }else{
                        notification.content?.file ?: ""
                    }
                    // The shared text is the handout name, then the link, then an install line
                    // that points to this app's store page through its package name.
                    AppAndroidUtils.shareLink(context, "${notification.content?.name}"+" "+ file + " " + "Install application from https://play.google.com/store/apps/details?id="+context.packageName)
                }
                holder.imageButtonDeleteCard.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }

                holder.cardViewHandout.setOnClickListener {
                    onDashboardNotificationItemClickListener.onHandoutItemClick(notification)
                }

                holder.checkboxFavourite.setOnClickListener {
                    // A CheckBox toggles before its click listener runs, so isChecked here is the
                    // new state the user just chose.
                    onDashboardNotificationItemClickListener.onClickOfFavouriteButton(holder.checkboxFavourite.isChecked,Pair(position,notification))
                }

                holder.checkboxLike.setOnClickListener{
                    onDashboardNotificationItemClickListener.onClickOfLikeButton(holder.checkboxLike.isChecked,Pair(position,notification))
                }
            }
            else if(holder is DashboardNotificationChat){

                val doctor=notification.content?.doctor
                setDoctorImage(doctor,holder.imageViewDoctorChat)

                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewChildPicChat)
                holder.textViewChildNameChat.text=notification.content?.child?.name
                // Here created_at is read as a number and handed to convertTimestampIntoDate, with
                // 0 when it is null. Other cards pass it to getNotificationDateTimeFromUTC
                // instead.
                holder.textViewDateChat.text =
                    AppAndroidUtils.convertTimestampIntoDate(notification.created_at?.toLong()
                        ?: 0)
                holder.textViewChatNotificationMessage.text=notification.updated_at
                holder.textViewChatMessage.text=notification.description
                holder.textViewChatNow.setOnClickListener {
                    // Chat passes the position as its own argument rather than in a Pair, and this
                    // card gets no delete handler.
                    onDashboardNotificationItemClickListener.onChatNowButtonClick(notification,position)
                }

            }
            else if(holder is DashboardNotificationViewPrescription){

                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewPrescribeChildPic)

                holder.textViewPrescribeName.text=notification.content?.child?.name
                // Prescription and invoice cards are dated by updated_at rather than created_at.
                holder.textViewPrescribeDate.text =
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.updated_at)
                holder.textViewPrescriptionMessage.text=notification.description
                holder.textViewViewPrescription.setOnClickListener {
                    onDashboardNotificationItemClickListener.onViewPrescriptionClick(notification)
                }
                holder.imageButtonDeleteViewPrescription.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
            }
            else if(holder is DashboardNotificationViewInvoice){

                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewInvoiceChildPic)

                holder.textViewInvoiceName.text=notification.content?.child?.name
                holder.textViewInvoiceDate.text =
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.updated_at)
                holder.textViewInvoiceMessage.text=notification.description
                holder.textViewViewInvoice.setOnClickListener {
                    onDashboardNotificationItemClickListener.onViewInvoiceClick(notification)
                }
                holder.imageButtonDeleteViewInvoice.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
            }
            else if(holder is DashboardNotificationCommon){
                val profileImage = notification.content?.child?.profile_image ?: ""
                val gender = notification.content?.child?.gender ?: ""
                val relationship = notification.content?.child?.relationship ?: ""
                AppAndroidUtils.setChildImage(context,profileImage,gender,relationship,holder.imageViewChildPic)

                holder.textViewChildName.text=notification.content?.child?.name
                holder.textViewDate.text =
                    AppAndroidUtils.getNotificationDateTimeFromUTC(notification.created_at)
                holder.textViewMessage.text=notification.description
                holder.imageButtonDeleteNotification.setOnClickListener {
                    onDashboardNotificationItemClickListener.onDeleteHandoutCard(Pair(position,notification))
                }
            }
        }

        override fun getItemCount(): Int {
            return notificationList.size
        }

    /**
     * Titles are compared ignoring case, and the first match wins. For example, "appointment
     * updated" gives CREATED_APPOINTMENT and "HANDOUT" gives HANDOUT_SEPERATE_CARD. Any other
     * title, or a null one, falls to COMMON_NOTIFICATION and the common card.
     */
    override fun getItemViewType(position: Int): Int {
        return when{
            notificationList[position].title.equals("Child Added",ignoreCase = true)->ADDED_CHILD
            notificationList[position].title.equals("Doctor added",ignoreCase = true)->ADDED_DOCTOR
            notificationList[position].title.equals("Appointment Created",ignoreCase = true)||notificationList[position].title.equals("Appointment Updated",ignoreCase = true)->CREATED_APPOINTMENT
            notificationList[position].title.equals("Handout",ignoreCase = true)||notificationList[position].title.equals("Automated Handout",true)->HANDOUT_SEPERATE_CARD
            notificationList[position].title.equals("Chat Notification",ignoreCase = true)->CHAT_NOTIFICATION
            notificationList[position].title.equals("Appointment Prescription",ignoreCase = true)->VIEW_PRESCRIPTION
            notificationList[position].title.equals("Appointment Invoice",ignoreCase = true)->VIEW_INVOICE
            else->{
                    COMMON_NOTIFICATION
            }
        }
    }

    /**
     * Picks a fallback icon by gender: only "male", in any case, gives the male icon, so null,
     * empty or other values give the female one. With no profile image the icon itself is loaded.
     * Otherwise the URL is loaded, with a generic placeholder while it loads and the gender icon
     * if it fails.
     */
    private fun setDoctorImage(doctor: DoctorDashboard?, imageView: CircleImageView){
        val gender = doctor?.gender
        val drawableId = if (gender.equals("male",true)) R.drawable.ic_male_doctor else R.drawable.ic_female_doctor
        if (doctor?.profile_image.isNullOrEmpty()) Glide.with(context).load(drawableId).into(imageView)
        else {
            Glide.with(context).load(doctor?.profile_image)
                .apply(RequestOptions().placeholder(R.drawable.user_img).error(drawableId))
                .into(imageView)
        }
    }

    /**
     * Returns the part followed by a comma, so "Main Road" becomes "Main Road,". Null, empty, or
     * the text "null" in any case give an empty string, so that part adds nothing to the joined
     * address.
     */
    private fun checkNotNullStringForAddress(string: String?): String {
        return if (!TextUtils.isEmpty(string) && !string.equals("null",true)) "$string," else ""
    }
}
