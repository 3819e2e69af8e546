/*
 * Lets the user enter values for a list of lab tests under one recorded date, then posts them to
 * the server. getLaunchIntent packs the ids into the intent. onCreate loads the saved user, and
 * getBundleData then reads the extras and sets up the list and buttons. The rows come from
 * MedicalHistoryActivity.getFinalTestList(), and the adapter holds the values typed into them.
 * Saving collects the filled rows into one request; on success the screen returns result code 1239
 * and finishes.
 */
package com.soldarel.connect.activity.lab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.adapters.lab.AddLabTrendValueAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.lab.AddLabTrendValueRequest
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppDateTimeUtils
import com.soldarel.connect.util.SharedPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_add_lab_value.*

class AddLabValueActivity : BaseActivity() {

    // Loaded from shared preferences in onCreate; its id becomes the first argument of the post
    // call.
    private var userData: Data = Data()
    // Both ids stay 0 when the intent lacks them. They fill the request body and every sent row,
    // and childId is also passed to the post call.
    private var parentId: Int = 0
    private var childId: Int = 0

    private var mAdapter: AddLabTrendValueAdapter? = null
    private var labTrend: LabTrend? = null

    companion object {
        /**
         * Nullable Int extras are stored boxed, so getIntExtra still reads them, and a null id is
         * read back as the default 0.
         */
        fun getLaunchIntent(context: Context?, monthsDiff: Int?, parentId: Int?, childId: Int?, labTrend: LabTrend?): Intent {
            return Intent(context, AddLabValueActivity::class.java).also {
                it.putExtra("month", monthsDiff)
                it.putExtra("parent_id", parentId)
                it.putExtra("child_id", childId)
                it.putExtra("MODEL", labTrend)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_lab_value)

        userData = SharedPreferenceManager.getUserInfo(this)

        setUpActivityToolBar(getString(R.string.hint_add_lab_value))
        getBundleData()
    }

    /**
     * Get the bundle data from the previous activity
     */
    private fun getBundleData() {
        parentId = intent?.getIntExtra("parent_id", 0) ?: 0
        childId = intent?.getIntExtra("child_id", 0) ?: 0
        // A missing MODEL extra falls back to an empty LabTrend, not null.
        labTrend = intent?.getParcelableExtra("MODEL") ?: LabTrend()
        setUpDataWithRecyclerView()
        setUpViewListener()
    }

    /**
     * Set up view listener
     */
    private fun setUpViewListener() {
        textViewTestDate?.text = AppDateTimeUtils.getCurrentMMMDDYYYYDate()
        // String format to show on the UI
        val mStringFormat = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        // The picker allows only past dates, starts from the current text, and writes the choice
        // back in the same MMM dd, yyyy pattern.
        textViewTestDate?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@AddLabValueActivity)
            // open date picker
            AppDateTimeUtils.openDatePicker(this@AddLabValueActivity,
                    isForFutureDate = false,
                    oldDateValue = textViewTestDate.text.toString(),
                    onDatePickerDialogListener = object : AppDateTimeUtils.OnDatePickerDialogListener {
                        override fun onDateSelectionClick(newTime: Date) {
                            textViewTestDate.text = mStringFormat.format(newTime)
                        }
                    })
        }

        buttonSave.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@AddLabValueActivity)
            if (textViewTestDate.text.isEmpty()) {
                AppAndroidUtils.showLongToastMessage("Recorded on date is required")
                return@setOnClickListener
            }
            val addLabTrendRequest = AddLabTrendValueRequest()
            addLabTrendRequest.parent_id = parentId
            addLabTrendRequest.child_id = childId
            val labTrendRequestList = mAdapter?.itemList ?: arrayListOf()
            val list = arrayListOf<LabTrend>()
            // Rows with a null or empty value are skipped. For example, values "5.2", "" and null
            // give a request with one entry.
            labTrendRequestList.forEach { lab ->
                if (!lab.value.isNullOrEmpty()) {
                    val data = LabTrend().also {
                        // Every entry gets the same recorded date, converted from the displayed
                        // text.
                        it.date = AppDateTimeUtils.formatMMMDDYYYYInToYYYYMMDDHHMMSSSSS(textViewTestDate.text.toString())
                        it.test_id = lab.id
                        it.value = lab.value
                        it.child_id = childId
                        it.updated_by_id = parentId
                    }
                    list.add(data)
                }
            }
            addLabTrendRequest.child_lab_trends = list
            // With no network nothing is sent and the screen stays open.
            if (AppAndroidUtils.isNetWorkAvailable()) {
                callPostAddLabTrendTestValues(addLabTrendRequest)
            }
        }

    }

    private var disposableAddLabTrend: Disposable? = null

    /**
     * Call api for the new value of the lab
     * @param addLabTrendRequest: Parameters for the add new lab for trend value
     */
    private fun callPostAddLabTrendTestValues(addLabTrendRequest: AddLabTrendValueRequest) {
        showLoader()
        val api = RetrofitApiClient.createService(ApiInterface::class.java)
        disposableAddLabTrend = api.postAddLabTrendTestValuesList(userData.id?.toInt(), childId, addLabTrendRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    dismissLoader()
                    when {
                        result.isSuccessful -> {
                            AppAndroidUtils.showLongToastMessage(result.body()?.message)
                            onBackActivity()
                        }
                        // A 401 goes to the base class's authorization handler instead of the
                        // error dialog.
                        result.code() == 401 -> handleAuthorizationFailed()
                        else -> {
                            val error = ErrorUtils.parseError(result)
                            showAPIErrorDialog(error.message)
                        }
                    }
                }, { _ ->
                    dismissLoader()
                    showErrorDialog()
                })
    }

    /**
     * Set up data with recycler view to populate the list of the labs
     */
    private fun setUpDataWithRecyclerView() {
        // With no tests, no adapter is created and the button is hidden, which is why the save
        // handler falls back to an empty list.
        if (MedicalHistoryActivity.getFinalTestList().isNullOrEmpty()) {
            buttonSave.visibility = View.GONE
        } else {
            mAdapter = AddLabTrendValueAdapter(MedicalHistoryActivity.getFinalTestList())
            recyclerViewValueList?.adapter = mAdapter
            recyclerViewValueList?.setHasFixedSize(true)
            buttonSave.visibility = View.VISIBLE
        }
    }

    /**
     * Back to the previous activity
     */
    private fun onBackActivity() {
        // The opener must check for this same code to see that values were added.
        setResult(1239, Intent())
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AppAndroidUtils.hideKeyboard(this@AddLabValueActivity)
    }

    // Disposing drops a reply that arrives after the stop, so neither the toast nor finish
    // happens. The loader is closed here because the dropped callbacks would have closed it.
    override fun onStop() {
        super.onStop()
        disposableAddLabTrend?.dispose()
        dismissLoader()
    }

}
