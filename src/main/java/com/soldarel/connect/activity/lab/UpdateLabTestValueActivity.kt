/*
 * Edits one lab value. onCreate reads the parent id, child id and LabTrend from the extras that
 * getLaunchIntent writes, shows them, and lets a date picker rewrite the date text. On save the
 * value is checked as a number, then updateValue sends a one-entry AddLabTrendValueRequest with
 * RxJava. The date lives on screen as the text of textViewTestDate and is converted back only when
 * sending.
 */
package com.soldarel.connect.activity.lab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.lab.AddLabTrendValueRequest
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.AppDateTimeUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_update_lab_test_value.*

/**
 * Changes the value and date of one lab value the user entered. Finishes with result code 1239, which makes
 * LabTrendsFragment reload the lab tab.
 */
class UpdateLabTestValueActivity : BaseActivity() {

    private var parentId = 0
    private var childId = 0
    private var labTrend = LabTrend()
    private var disposableUpdate: Disposable? = null

    companion object {
        /**
         * A null id comes back from getIntExtra as the default 0.
         */
        fun getLaunchIntent(context: Context?, parentId: Int?, childId: Int?, labTrend: LabTrend): Intent {
            return Intent(context, UpdateLabTestValueActivity::class.java).also {
                it.putExtra("parent_id", parentId)
                it.putExtra("child_id", childId)
                it.putExtra("MODEL", labTrend)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_lab_test_value)
        setUpActivityToolBar(getString(R.string.hint_update_records))
        parentId = intent.getIntExtra("parent_id", 0)
        childId = intent.getIntExtra("child_id", 0)
        labTrend = intent.getParcelableExtra("MODEL") ?: LabTrend()

        textViewTestName.text = labTrend.test_name
        // Drops a trailing .0 only: 12.0 shows as 12, while 12.05 and 12.50 stay as they are.
        editTextValue.setText(labTrend.value?.removeSuffix(".0"))
        textViewTestDate.text = AppDateTimeUtils.formatDateIntoMMMDDYYYY(labTrend.date)
        textViewTestDate.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            AppDateTimeUtils.openDatePicker(this, isForFutureDate = false, oldDateValue = textViewTestDate.text.toString(),
                onDatePickerDialogListener = object : AppDateTimeUtils.OnDatePickerDialogListener {
                    override fun onDateSelectionClick(newTime: Date) {
                        // Writes the date as MMM dd, yyyy, the text that updateValue later
                        // converts; month names follow the device locale.
                        textViewTestDate.text = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(newTime)
                    }
                })
        }
        buttonSave.setOnClickListener {
            AppAndroidUtils.hideKeyboard(this)
            val value = editTextValue.text.toString().trim()
            // Only text that parses as a double passes: 7.5 is accepted, while 12,5 or a lone dash
            // shows the error. The trimmed text, not the parsed number, is what gets sent.
            if (value.isEmpty() || value.toDoubleOrNull() == null) {
                editTextValue.error = "Enter a value"
                return@setOnClickListener
            }
            if (AppAndroidUtils.isNetWorkAvailable()) updateValue(value)
        }
    }

    private fun updateValue(value: String) {
        // A fresh LabTrend carries only the fields the update needs, so labTrend itself stays as
        // loaded and can still supply the date.
        val changed = LabTrend().also {
            it.id = labTrend.id
            it.test_id = labTrend.test_id
            it.value = value
            // If the on-screen date cannot be converted, the value's original date is kept.
            it.date = AppDateTimeUtils.formatMMMDDYYYYInToYYYYMMDDHHMMSSSSS(textViewTestDate.text.toString()) ?: labTrend.date
            it.child_id = childId
            it.updated_by_id = parentId
        }
        val request = AddLabTrendValueRequest()
        request.parent_id = parentId
        request.child_id = childId
        request.child_lab_trends = arrayListOf(changed)
        showLoader()
        // subscribeOn puts the call on the io scheduler, and observeOn delivers the result on the
        // main thread, where the loader and dialogs are touched.
        disposableUpdate = RetrofitApiClient.createService(ApiInterface::class.java)
            .callUpdateLabTrendValue(parentId, childId, labTrend.id ?: "", request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                dismissLoader()
                when {
                    result.isSuccessful -> {
                        AppAndroidUtils.showLongToastMessage(result.body()?.message)
                        setResult(1239, Intent())
                        finish()
                    }
                    // A 401 is handed to handleAuthorizationFailed instead of showing the server's
                    // error message.
                    result.code() == 401 -> handleAuthorizationFailed()
                    else -> showAPIErrorDialog(ErrorUtils.parseError(result).message)
                }
            }, {
                dismissLoader()
                showErrorDialog()
            })
    }

    // Leaving the screen drops a pending call, so no result code is set and the loader does not
    // stay up.
    override fun onStop() {
        super.onStop()
        disposableUpdate?.dispose()
        dismissLoader()
    }
}
