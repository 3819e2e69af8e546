/*
 * Searches the clinic's doctors as the user types and assigns a tapped doctor to the patient whose
 * id came in the intent. Every text change fires a new search, which first disposes the one still
 * running, so only the latest term's results reach the list. Results, an empty list, a server
 * message and the no-network notice share one area: either the list or the message layout is
 * shown. The assignment goes through sendThenOpenDashboard, and both requests are disposed in
 * onStop.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import com.soldarel.connect.R
import com.soldarel.connect.adapters.AddDoctorListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.searchAndAddDoctor.SearchDoctorResponse
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_add_doctor.*

/**
 * Finds the clinic's doctors by name and assigns the tapped one to the patient given by getIntent. After the
 * assignment the dashboard opens again, so its doctor cards show the new doctor.
 */
class AddDoctorActivity : BaseActivity(), OnListItemClickListener<SearchDoctorResponse> {

    // Patient id from the intent; it stays empty when the extra is missing and is sent as it is.
    private var childId = ""
    // Held so that a newer search, or onStop, can cancel the request before its reply arrives.
    private var disposableSearch: Disposable? = null
    private var disposableAssign: Disposable? = null

    companion object {
        private const val ARG_CHILD_ID = "child_id"

        fun getIntent(activity: Activity?, childId: String): Intent {
            val intent = Intent(activity, AddDoctorActivity::class.java)
            intent.putExtra(ARG_CHILD_ID, childId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_doctor)
        setUpActivityToolBar(getString(R.string.add_doctor))
        childId = intent.getStringExtra(ARG_CHILD_ID) ?: ""
        editTextSearchDoctor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchDoctors(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Retry repeats the search with whatever text is in the box now.
        findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { searchDoctors(editTextSearchDoctor.text.toString()) }
        // The first load uses an empty search term, before the user has typed anything.
        searchDoctors("")
    }

    // The list is hidden whenever a message shows, so an old list never sits under the message.
    private fun showMessage(message: String?) {
        recyclerViewAddDoctor.visibility = View.GONE
        findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewNoData)?.text = message
    }

    private fun searchDoctors(search: String) {
        if (!AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            showMessage(getString(R.string.no_internet_connection))
            return
        }
        // Cancelling the previous search keeps an earlier, slower reply from replacing the results
        // for the current text.
        disposableSearch?.dispose()
        disposableSearch = RetrofitApiClient.createService(ApiInterface::class.java)
            .callSearchDoctorToAdd(getString(R.string.app_id), search)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                when {
                    response.isSuccessful -> {
                        // A successful reply with no body counts as an empty list and shows the
                        // no-data message.
                        val doctors = response.body() ?: listOf()
                        if (doctors.isEmpty()) {
                            showMessage(getString(R.string.no_data_available))
                        } else {
                            findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
                            recyclerViewAddDoctor.visibility = View.VISIBLE
                            recyclerViewAddDoctor.adapter = AddDoctorListAdapter(doctors, this, this)
                        }
                    }
                    // A 401 goes to the base class's authorization handler instead of showing a
                    // message.
                    response.code() == 401 -> handleAuthorizationFailed()
                    else -> showMessage(ErrorUtils.parseError(response).message)
                }
            }, { showMessage(getString(R.string.error_server_error_message)) })
    }

    override fun onListItemClick(item: SearchDoctorResponse) {
        AppAndroidUtils.hideKeyboard(this)
        if (!AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            showNoInternetDialog()
            return
        }
        // Sends the signed-in user's id, the patient id and the tapped doctor's id, which is an
        // empty string when the doctor has none.
        disposableAssign = sendThenOpenDashboard(RetrofitApiClient.createService(ApiInterface::class.java)
            .callAssignDoctor(SharedPreferenceManager.getUserId(this), childId, item.id ?: ""))
    }

    override fun onStop() {
        super.onStop()
        disposableSearch?.dispose()
        disposableAssign?.dispose()
    }
}
