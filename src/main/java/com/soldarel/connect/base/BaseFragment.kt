/*
 * Gives the app's fragments shared helpers that pass work to the hosting BaseActivity (images,
 * loader, authorization failure) or to AppAndroidUtils (alert dialogs). Children, doctor and
 * handout lists live in the companion object, so all fragments share one copy for the life of the
 * process. updateChildOnFirebase hands a children list to SaveChildListOnFirebaseService by
 * starting it.
 */
package com.soldarel.connect.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.soldarel.connect.R
import com.soldarel.connect.chat.services.SaveChildListOnFirebaseService
import com.soldarel.connect.model.dashboard.ChildDoctor
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.util.AppAndroidUtils

import java.util.ArrayList

abstract class BaseFragment : Fragment() {

    /*
     * this method shows toast
     * @param message (message to show)
     */
    protected fun showToast(message: String?) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT)
                .show()
    }

    /**
     * These delegates require the fragment to be attached to a BaseActivity; otherwise the cast
     * throws.
     */
    fun loadCircularImage(imageUrl: String?, imageView: ImageView? ,isCircularImage : Boolean)
    {
        (activity as BaseActivity).loadCircularImage(imageUrl, imageView)
    }

    fun loadDoctorImageGenderWise(imageUrl: String?, imageView: ImageView, isMale: Boolean)
    {
        (activity as BaseActivity).loadDoctorImageGenderWise(imageUrl, imageView, isMale)
    }

    fun showLoader()
    {
        (activity as BaseActivity).showLoader()
    }

    fun dismissLoader()
    {
        (activity as BaseActivity).dismissLoader()
    }

    fun handleAuthorizationFailed()
    {
        (activity as BaseActivity).handleAuthorizationFailed()
    }

    companion object {
        /**
         * childrenList is a val, so only its contents change; the other two lists can be replaced
         * outright.
         */
        val childrenList : ArrayList<Children> = ArrayList()
        var doctorList : ArrayList<ChildDoctor> = ArrayList()
        var handoutList : ArrayList<HandoutData> = ArrayList()
    }

    fun updateChildOnFirebase(children : ArrayList<Children>?) {
        val intent = Intent(activity, SaveChildListOnFirebaseService::class.java)
        // The "type" extra tells the service that the payload sits under the "MODEL_LIST" key.
        intent.putExtra("type", "MODEL_LIST")
        intent.putParcelableArrayListExtra("MODEL_LIST", children)

        // From Android O, startForegroundService is used to start the service, which must then
        // call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity?.startForegroundService(intent)
        } else {
            activity?.startService(intent)
        }
    }

    fun showErrorDialog()
    {
        // The dialog needs a Context, so nothing is shown while the fragment is detached.
        if(activity!= null) {
            AppAndroidUtils.showNeturalAlertDialog(
                activity as Context,
                getString(R.string.error_server_error_message)
            )
        }
    }
    fun showAPIErrorDialog(message: String?)
    {
        if(activity!= null) {
            AppAndroidUtils.showNeturalAlertDialog(
                activity as Context,
                message
            )
        }
    }

    fun showValidationDialog(message: String?)
    {
        if(activity!= null) {
            AppAndroidUtils.showNeturalAlertDialog(
                activity as Context,
                message
            )
        }
    }

    fun showNoInternetDialog()
    {
        if(activity!= null) {
            AppAndroidUtils.showNoInternetAlertDialog(activity as Context)
        }
    }
}
