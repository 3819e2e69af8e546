/*
 * Lets a user edit one stored set of child measurements and send the changes to the server. The
 * record comes in as a parcelable extra under "MODEL", built by getIntent. onCreate fills the form
 * from it and adds live range checks on temperature and oxygen saturation. The update button runs
 * validatedEnterData, which stops at the first failed rule; only a fully valid form reaches
 * callUpdateUploadWeightHeightApi, which sends the request through Retrofit and RxJava. The child
 * id and the age that decides which fields show are read from MedicalHistoryActivity's shared
 * static state, not from the intent.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.graph.AddAnthropometry
import com.soldarel.connect.model.graph.AddWeightHeightRequest
import com.soldarel.connect.model.graph.Anthropometry
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class EditAnthropometryActivity : BaseActivity() {
    /**
     * Holds the pending update call so onStop can dispose it; each call to
     * callUpdateUploadWeightHeightApi replaces it.
     */
    private var disposableUploadWeightHeight: Disposable? = null

    /**
     * Record being edited; setUpDataWithView replaces it with the extra, and its id is sent as the
     * anthropometric id of the update.
     */
    private var anthropometry: Anthropometry = Anthropometry()

    companion object {
        // Puts the record under "MODEL", the key setUpDataWithView reads; a null record makes that
        // method fall back to an empty Anthropometry.
        fun getIntent(activity: Activity?, anthropometry: Anthropometry?): Intent {
            val intent = Intent(activity, EditAnthropometryActivity::class.java)
            intent.putExtra("MODEL", anthropometry)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_anthropometry)

        setUpActivityToolBar(getString(R.string.hint_update_records))
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        anthropometry = intent.extras?.getParcelable("MODEL") ?: Anthropometry()

        // The five vital-sign fields show only from 60 months of age; younger children see weight
        // and height alone. Hiding does not clear them: the lines below still fill every field,
        // and validatedEnterData still reads, checks and sends all seven.
        if (MedicalHistoryActivity.patientAgeInMonth >= 60) {
            findViewById<TextInputLayout>(R.id.tilTemp).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.tilPulse).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.tilRespRate).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.tilBP).visibility = View.VISIBLE
            findViewById<TextInputLayout>(R.id.tilOxy).visibility = View.VISIBLE

        } else {
            findViewById<TextInputLayout>(R.id.tilTemp).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.tilPulse).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.tilRespRate).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.tilBP).visibility = View.GONE
            findViewById<TextInputLayout>(R.id.tilOxy).visibility = View.GONE
        }

        // Strips a trailing ".0" so whole values display without a decimal. For example, "72.0" is
        // shown as "72" and "20.05" stays.
        findViewById<TextInputEditText>(R.id.editTextWeight).setText(anthropometry.weight?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextHeight).setText(anthropometry.height?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextTemperature).setText(anthropometry.temperature?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextPulse).setText(anthropometry.heart_rate?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextRespRate).setText(anthropometry.respiratory_rate?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextBP).setText(anthropometry.blood_pressure?.removeSuffix(".0"))
        findViewById<TextInputEditText>(R.id.editTextOXSat).setText(anthropometry.oxygen_saturation?.removeSuffix(".0"))

        // Hides the keyboard first, then validates; validation itself decides whether anything is
        // sent.
        findViewById<AppCompatButton>(R.id.buttonUpdate).setOnClickListener {
            AppAndroidUtils.hideKeyboard(this@EditAnthropometryActivity)
            validatedEnterData()
        }

        findViewById<TextInputEditText>(R.id.editTextTemperature).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Checks only once at least two characters are typed, so a first digit such as "9"
                // is not rejected mid-entry; "10" may still become 100-106.
                if (s.isNotEmpty() && s.length > 1 && s.toString() != "10") {
                    // When the value is out of range, validEnterTemperature empties the field;
                    // that fires this watcher again with empty text, which the isNotEmpty check
                    // skips.
                    validEnterTemperature()
                }
            }
        })

        findViewById<TextInputEditText>(R.id.editTextOXSat).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // No partial-entry exception here: any two-character value such as "98" passes,
                // then a third digit gives "100" (kept) or "101" (cleared).
                if (s.isNotEmpty() && s.length > 1) {
                    validEnterOxygenSaturation()
                }
            }
        })
    }

    /**
     * Parses the whole field as a Double and keeps it only within 96 to 106 inclusive. For
     * example, "98.6" stays, while "95" or "107" shows a toast and empties the field.
     */
    private fun validEnterTemperature() {
        val text = findViewById<TextInputEditText>(R.id.editTextTemperature).text.toString()
        val num = text.toDouble()
        if (num >= 96 && num <= 106) {
            print(text)
        } else {
            AppAndroidUtils.showLongToastMessage("Temperature range should be between 96-106")
            findViewById<TextInputEditText>(R.id.editTextTemperature).setText("")
        }
    }

    /**
     * Same pattern as validEnterTemperature, with the range 0 to 100 inclusive; "100" stays and
     * "101" is cleared with a toast.
     */
    private fun validEnterOxygenSaturation() {
        val text = findViewById<TextInputEditText>(R.id.editTextOXSat).text.toString()
        val num = text.toDouble()
        if (num >= 0 && num <= 100) {
            print(text)
        } else {
            AppAndroidUtils.showLongToastMessage("Oxygen Saturation should be less than 100")
            findViewById<TextInputEditText>(R.id.editTextOXSat).setText("")
        }
    }

    /**
     * Runs the rules in a fixed order and shows one toast for the first that fails; an empty
     * optional field skips its rule. Nothing is sent unless every rule passes.
     */
    private fun validatedEnterData() {
        // matches needs the whole string to fit. Weight and height allow one to three whole digits
        // and at most one decimal digit: "72.5" passes, "72.55" and ".5" fail. Blood pressure
        // needs two or three digits on each side of a slash: "120/80" passes, "120/8" fails. Pulse
        // and respiratory rate allow digits only.
        val weightRegex: Regex = Regex("""\d{1,3}((\.\d{1,1}){0,1})""")
        val heightRegex: Regex = Regex("""\d{1,3}((\.\d){0,1})""")
        val bloodPressureRegex: Regex = Regex("""^\d{2,3}\/\d{2,3}$""")
        val pulseRegex: Regex = Regex("""\d{1,3}""")
        val respiratoryRateRegex: Regex = Regex("""\d{1,2}""")

        val weight = findViewById<TextInputEditText>(R.id.editTextWeight).text.toString()
        val height = findViewById<TextInputEditText>(R.id.editTextHeight).text.toString()
        val temperature =
            findViewById<TextInputEditText>(R.id.editTextTemperature).text.toString()
        val pulse = findViewById<TextInputEditText>(R.id.editTextPulse).text.toString()
        val respRate = findViewById<TextInputEditText>(R.id.editTextRespRate).text.toString()
        val bloodPressure = findViewById<TextInputEditText>(R.id.editTextBP).text.toString()
        val oxygenSaturation = findViewById<TextInputEditText>(R.id.editTextOXSat).text.toString()

        // An empty temperature becomes 0. The range check below rejects only values above 0, so 0
        // counts as "not entered". One that is no number (a lone decimal point) falls outside it.
        val paramTemp: Float = if (!TextUtils.isEmpty(temperature)) {
            temperature.toFloatOrNull() ?: Float.MAX_VALUE
        } else {
            0.0f
        }

        if (weight.isEmpty() && height.isEmpty()) {
            AppAndroidUtils.showShortToast("Weight or Height is required")
        } else if (weight.isNotEmpty() && !weight.matches(weightRegex)) {
            AppAndroidUtils.showShortToast("Weight should be max 3 digit and 2 digit after decimal")
        } else if (height.isNotEmpty() && !height.matches(heightRegex)) {
            AppAndroidUtils.showShortToast("Height should be max 3 digit and 1 digit after decimal")
        } else if ((paramTemp > 0 && paramTemp < 96) || paramTemp > 106) {
            AppAndroidUtils.showShortToast("Temperature range should be between 96-106")
        } else if (pulse.isNotEmpty() && !pulse.matches(pulseRegex)) {
            AppAndroidUtils.showShortToast("Pulse should be max 3 digit")
        } else if (respRate.isNotEmpty() && !respRate.matches(respiratoryRateRegex)) {
            AppAndroidUtils.showShortToast("Respiratory Rate should be max 2")
        } else if (bloodPressure.isNotEmpty() && !bloodPressure.matches(bloodPressureRegex)) {
            AppAndroidUtils.showShortToast("Blood Pressure should be like 120/80")
        } else if (oxygenSaturation.isNotEmpty() && oxygenSaturation.toDouble() > 100) {
            AppAndroidUtils.showShortToast("Oxygen Saturation should be less than 100")
        } else if (weight.isEmpty() && height.isEmpty() && temperature.isEmpty() && pulse.isEmpty() && respRate.isEmpty() && bloodPressure.isEmpty() && oxygenSaturation.isEmpty()) {
            AppAndroidUtils.showLongToastMessage("Please enter values")
        } else {
            // Sends the strings as typed, not the parsed numbers, so "72" and "72.0" reach the
            // server unchanged.
            val addAnthropometry = AddAnthropometry(
                MedicalHistoryActivity.selectedChild.id,
                weight,
                height,
                temperature,
                pulse,
                respRate,
                bloodPressure,
                oxygenSaturation
            )
            val addweightHeight = AddWeightHeightRequest(addAnthropometry)
            // When this reports no network, the button press ends with no message; the toast in
            // callUpdateUploadWeightHeightApi is reached only after this check passes.
            if (AppAndroidUtils.isNetWorkAvailable()) {
                // A null child id or record id is sent as an empty string.
                callUpdateUploadWeightHeightApi(
                    MedicalHistoryActivity.selectedChild.id ?: "",
                    addweightHeight,
                    anthropometry.id ?: ""
                )
            }
        }
    }

    /**
     * Checks the network again, shows the loader, then runs the update on an io thread and handles
     * the result on the main thread. Success shows the server message and finishes with a result,
     * 401 goes to handleAuthorizationFailed, any other code shows the parsed error body, and a
     * thrown error shows a generic dialog. Every branch dismisses the loader first.
     */
    private fun callUpdateUploadWeightHeightApi(
        childId: String,
        mRequest: AddWeightHeightRequest,
        anthropometricId: String
    ) {
        if (!NetworkUtilities.isInternet(this)) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        val disposableObserver =
            RetrofitApiClient.createService(ApiInterface::class.java)
                .callUpdateUploadWeightHeight(childId, anthropometricId, mRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe({ response ->
                    dismissLoader()
                    if (response.isSuccessful) {
                        val commonResponse = response?.body()
                        showToast(commonResponse?.message)
                        onBackActivity()
                    } else if (response.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val error = ErrorUtils.parseError(response)
                        showAPIErrorDialog(error.message)
                    }
                }, {
                    dismissLoader()
                    showErrorDialog()
                }
                )
        disposableUploadWeightHeight = disposableObserver
    }

    /**
     * Disposing here drops a response that arrives after the screen stops, so the loader is
     * dismissed here because the subscription's callbacks will not run.
     */
    override fun onStop() {
        super.onStop()
        disposableUploadWeightHeight?.dispose()
        dismissLoader()
    }

    private fun onBackActivity() {
        // Only the success path sets result code 1239, with an empty intent; a plain back press
        // sets no result.
        setResult(1239, Intent())
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs the exit animation after the default back handling has started finishing the
        // activity.
        startBackAnimation(this)
    }
}
