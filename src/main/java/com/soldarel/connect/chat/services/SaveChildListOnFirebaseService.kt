/*
 * Signs each child from a parcelled list into Firebase Auth, writes their profile under the users
 * reference, and reports the resulting uid to the backend, all inside a foreground service.
 * onStartCommand reads the list and fetches the instance ID token. Only after that does
 * loginInUserInFirebaseDatabase run. Because every child uses the one FirebaseAuth, sign-ins are
 * chained through Tasks so each child starts only after the previous child's writes settle. The
 * service stops itself once the last link of that chain completes.
 */
package com.soldarel.connect.chat.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.soldarel.connect.BuildConfig
import com.soldarel.connect.R
import com.soldarel.connect.chat.utils.ChatPreferencesManager
import com.soldarel.connect.chat.utils.FireConstants
import com.soldarel.connect.chat.utils.FirebaseUserHelper
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.dashboard.UpdateChild
import com.soldarel.connect.model.dashboard.UpdateChildRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.SharedPreferenceManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Objects
import timber.log.Timber

class SaveChildListOnFirebaseService : Service() {

    /**
     * Assigned in onStartCommand before any sign-in starts; loginInUserInFirebaseDatabase
     * dereferences it with !!, so that order must hold.
     */
    private var loginAuth: FirebaseAuth? = null
    /**
     * Replaced by the intent's list; if the extra is absent this becomes null and
     * loginInUserInFirebaseDatabase does nothing.
     */
    private var childrenList: ArrayList<Children>? = ArrayList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the "MODEL_LIST" type does any work. Any other value, or a null intent such as a
        // sticky restart can deliver, stops the service at once.
        when (intent?.getStringExtra("type")) {
            "MODEL_LIST" -> {
                childrenList = intent.getParcelableArrayListExtra("MODEL_LIST")
                loginAuth = FirebaseAuth.getInstance()
                // The token arrives asynchronously, so all per-child work begins inside this
                // callback. A failed fetch or an empty token stops the service.
                FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Timber.e("getInstanceId failed")
                        stopSelf()
                        return@addOnCompleteListener
                    }
                    // Get new Instance ID token
                    val fcmToken = task.result?.token

                    if (!fcmToken.isNullOrEmpty()) {
                        loginInUserInFirebaseDatabase(fcmToken)
                    } else {
                        stopSelf()
                    }
                }

            }
            else -> stopSelf()
        }
        return START_STICKY
    }

    /**
     * Builds one Task chain over the children, one link per valid child, and stops the service
     * when the final link completes.
     */
    private fun loginInUserInFirebaseDatabase(fcmToken: String) {

        if (!childrenList.isNullOrEmpty()) {
            // Incremented for every entry, including the ones the name and id check skips.
            var count = 0
            // The children share one FirebaseAuth: each signs in after the previous one's writes have finished
            var previous: Task<Void> = Tasks.forResult<Void>(null)
            childrenList!!.forEach { children ->
                count++

                if (!children?.name.isNullOrEmpty() && !children?.id.isNullOrEmpty()) {
                    val userInfo = SharedPreferenceManager.getUserInfo(this@SaveChildListOnFirebaseService)

                    // The login name is derived from the child id, the password is the chat secret from the server
                    var patientId = "${children.id}_patient"
                    // For example, id 42 yields 42_patient, or 42_patient_release on staging
                    // builds.
                    if (BuildConfig.BUILD_TYPE == "staging") {
                        patientId = "${children.id}_patient_release"
                    }
                    val email = "$patientId@soldarel.in"
                    // Completed once this child's database write finishes, or once account
                    // creation fails. The next child waits on it through previous.
                    val done = TaskCompletionSource<Void>()
                    // continueWithTask fires when previous completes, whether it succeeded or
                    // failed, so one child's failure never blocks later ones. A null chat_secret
                    // is sent as an empty password.
                    previous.continueWithTask { loginAuth!!.signInWithEmailAndPassword(email, children.chat_secret ?: "") }
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                val loggedUID = task.result?.user?.uid ?: ""
                                val user =
                                    FirebaseUserHelper.getUserInfoHashMap(children, loggedUID, userInfo, fcmToken)

                                FireConstants.usersRef
                                    .child(loggedUID)
                                    .updateChildren(user)
                                    .addOnSuccessListener {
                                        // Local user info is saved only if the database write
                                        // succeeds. done is completed on success or failure, so
                                        // the chain never stalls.
                                        FirebaseUserHelper.checkUserIsExitNotExitThenSave(
                                            FirebaseUserHelper.getUserInfo(children, loggedUID, userInfo)
                                        )
                                    }
                                    .addOnCompleteListener { done.setResult(null) }
                                // Not part of the chain; this server call runs alongside the
                                // database write. Here `this` is the service, because Kotlin
                                // lambdas keep the outer receiver.
                                updateFirebaseIdOnServer(children, loggedUID, this)
                            } else {
                                // If sign in fails, register the user.
                                loginAuth?.createUserWithEmailAndPassword(email, children.chat_secret ?: "")
                                    ?.addOnCompleteListener {

                                        if (it.isSuccessful) {
                                            val loggedUID = it.result?.user?.uid ?: ""
                                            val user =
                                                FirebaseUserHelper.getUserInfoHashMap(children, loggedUID, userInfo, fcmToken)

                                            FireConstants.usersRef
                                                .child(loggedUID)
                                                .updateChildren(user)
                                                .addOnSuccessListener {
                                                    FirebaseUserHelper.checkUserIsExitNotExitThenSave(
                                                        FirebaseUserHelper.getUserInfo(children, loggedUID, userInfo)
                                                    )
                                                }
                                                .addOnCompleteListener { done.setResult(null) }

                                            updateFirebaseIdOnServer(children, loggedUID, this)

                                        } else {
                                            // Marks the token as not saved, then releases the
                                            // chain so the next child still proceeds.
                                            ChatPreferencesManager.setTokenSaved(false)
                                            done.setResult(null)
                                        }
                                    }
                            }
                        }
                    previous = done.task
                }
            }

            if (childrenList != null && childrenList!!.size == count) {
                // Attached to the last task in the chain, so stopSelf runs only after every valid
                // child has finished.
                previous.addOnCompleteListener { stopSelf() }
            }
        }
    }

    /**
     * Sends loggedUID, wrapped in an UpdateChildRequest, for the child's id under the stored user
     * id. A missing child id is sent as an empty string. The request runs on the io scheduler and
     * is observed on the main thread.
     */
    fun updateFirebaseIdOnServer(children: Children, loggedUID: String, context: Context) {
        val userId = SharedPreferenceManager.getUserId(context)

        val updateChild = UpdateChildRequest(
            UpdateChild(
                loggedUID
            )
        )

        // A new Retrofit service is created on each call.
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        apiService
            .callUpdateChildForFirebase(
                userId,
                children.id ?: "",
                updateChild
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    response.isSuccessful
                }, { }
            )

    }

    override fun onCreate() {
        super.onCreate()
        // Below Android O no channel is needed and the service is not promoted to foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val NOTIFICATION_CHANNEL_ID = "my_doctor"
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager).createNotificationChannel(channel)
            val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            val notification = notificationBuilder.setContentTitle(getString(R.string.app_name)).setContentText("Updating data").build()
            // Called in onCreate so the service is already in the foreground before onStartCommand
            // runs. onDestroy cancels the same notification id.
            startForeground(19099, notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must use the same id passed to startForeground.
        NotificationManagerCompat.from(this).cancel(19099)
        stopForeground(true)
    }

    /**
     * Binding is not supported; the service is used only as a started service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }


}
