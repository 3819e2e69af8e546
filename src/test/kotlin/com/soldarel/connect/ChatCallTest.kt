/*
 * Signs in as the seeded demo family and checks the video consultation's payment and call links
 * and the chat with a doctor. The call test follows the appointment card's Pay now into a WebView
 * and its Consult now through a confirmation dialog into the outgoing call screen and the Jitsi
 * conference intent, and matches both links against the appointment's server id. The chat test
 * writes to Firebase directly for the doctor's side, sends and receives messages, then checks the
 * doctor's details, photo and media gallery by reading the model each Glide request was given.
 */
package com.soldarel.connect

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase
import com.soldarel.connect.activity.CallerOutgoingActivity
import com.soldarel.connect.activity.MainActivity
import com.soldarel.connect.activity.PayNowActivity
import com.soldarel.connect.chat.activities.ChatActivity
import com.soldarel.connect.chat.activities.MediaGalleryActivity
import com.soldarel.connect.chat.activities.ProfilePhotoActivity
import com.soldarel.connect.chat.activities.UserDetailsActivity
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.utils.FireConstants
import com.soldarel.connect.util.SharedPreferenceManager
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** Job 21, for the demo family: the consultation call and its payment from the appointment card; the chat with the doctor. */
class ChatCallTest : AppTest() {

    /**
     * Read on each access, because signIn stores the signed-in parent's id in shared preferences.
     */
    private val userId get() = SharedPreferenceManager.getUserId(RuntimeEnvironment.getApplication())

    /** The demo family's mobile number: its seed holds a video consultation and a chat card from doctor 11. */
    private val demo = "9876543210"

    /** The address Glide was asked to load into [view]. */
    private fun loaded(view: View) = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        .let { request -> request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request) }

    /**
     * Builds a new dashboard on each call: the first idle lets it load, and the second lets the
     * feed tab load.
     */
    private fun feed(): RecyclerView {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.navigation_activities
        idle()
        return main.findViewById(R.id.recyclerViewNotification)
    }

    /**
     * Images and other non-text views add nothing, so a row is matched only by what it reads.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }

    /**
     * Lays the list out once at 1080 by 4000 without scrolling, so it returns only the rows
     * attached within that height.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * first throws NoSuchElementException when no row contains the text.
     */
    private fun RecyclerView.row(text: String): View = rows().first { v -> v.texts().any { text in it } }

    @Test
    fun videoConsultationCallAndPayment() {
        signIn(demo)
        // single with type ONLINE picks the seeded video consultation; its id appears in both the
        // payment link and the meeting room.
        val id = server.backend.appointments.single { it.parentId == userId && it.type == "ONLINE" }.id
        val card = feed().row("is booked")
        // On this card the time field shows the kind of consultation.
        assertEquals("Video-consultation", card.findViewById<TextView>(R.id.textViewAppointmentTime).text.toString())

        card.findViewById<View>(R.id.textViewPayNow).performClick()
        val pay = open(PayNowActivity::class.java)
        // Robolectric's WebView shadow records the URL it was asked to load.
        val link = shadowOf(pay.findViewById<WebView>(R.id.webViewPayNow)).lastLoadedUrl
        assertTrue(link, link.endsWith("pay/appointment-$id"))
        // The link is fetched over HTTP from the in-process server, whose page says that payment
        // cannot be taken there.
        assertTrue(URL(link).readText().contains("Payment cannot be taken here"))

        card.findViewById<View>(R.id.textViewConsultNow).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs what the confirmation posted before the call screen is looked for.
        idle()
        val call = open(CallerOutgoingActivity::class.java)
        assertEquals("Dr. Anjali Deshpande", call.findViewById<TextView>(R.id.textViewCallerName).text.toString())
        // The Jitsi activity receives its options as a Serializable extra under this key.
        val options = started(JitsiMeetActivity::class.java)!!.getSerializableExtra("JitsiMeetConferenceOptions") as JitsiMeetConferenceOptions
        assertTrue(options.room, options.room.endsWith("meet/appointment-$id"))
        assertEquals(false, options.videoMuted)
    }

    @Test
    fun chatWithDoctorFromChatCard() {
        signIn(demo)
        // The doctor's app has given the doctor a photo.
        val photo = BuildConfig.API_BASE_URL + "connect-media/doctor-11.png"
        // Writing the photo under the doctor's user node gives the chat and details screens a
        // photo to read.
        FirebaseDatabase.getInstance().reference.child("users/doctor-11/imagePath").setValue(photo)
        // Chat now on the doctor's message card opens the chat.
        feed().row("sent you a message").findViewById<View>(R.id.textViewChatNow).performClick()
        idle()

        val chat = open(ChatActivity::class.java)
        // The text is set directly, with no key events, before send is pressed.
        chat.findViewById<TextView>(R.id.editTextMessage).text = "Fever since last night"
        chat.findViewById<View>(R.id.buttonSend).performClick()
        idle()
        assertEquals(View.VISIBLE, chat.findViewById<RecyclerView>(R.id.recyclerViewMessages).row("Fever since last night").visibility)
        val picture = BuildConfig.API_BASE_URL + "connect-media/chat/rash.png"
        // A message pushed straight to this chat's node arrives as the doctor's picture, so the
        // details screen has one media item.
        FireConstants.messagesRef.child(FireConstants.chatId("doctor-11")).push().setValue(Message(fromId = "doctor-11", mediaUrl = picture))
        idle()

        // Tapping the toolbar title opens the doctor's details.
        chat.findViewById<View>(R.id.toolbarTitle).performClick()
        val details = open(UserDetailsActivity::class.java)
        assertEquals("9822000011", details.findViewById<TextView>(R.id.tv_number_details).text.toString())
        details.findViewById<View>(R.id.user_image_toolbar).performClick()
        // ProfilePhotoActivity's image is the first child of its content view, and loaded reads
        // the model Glide was given for it.
        assertEquals(photo, loaded(open(ProfilePhotoActivity::class.java).findViewById<ViewGroup>(android.R.id.content).getChildAt(0)))
        assertEquals("1", details.findViewById<TextView>(R.id.tv_count_media).text.toString())
        details.findViewById<View>(R.id.rlMedia).performClick()
        val media = open(MediaGalleryActivity::class.java).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        // Each gallery row is compared by the URL Glide was asked to load into it.
        assertEquals(listOf(picture), media.rows().map { loaded(it) })
    }
}
