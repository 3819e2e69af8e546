/*
 * Lets the user edit the postal address kept with their account and send it to the server as a
 * profile update. The form is filled from the stored user info when it opens. Country and state
 * come from SearchAddressActivity, and each pick sets both the visible name and a hidden code kept
 * in countryCode or stateCode. Save checks the fields in order, builds an AddressAttributes from
 * the trimmed text and the two codes, and posts it. Clear empties every field and both codes, and
 * the pending request is disposed in onStop.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.model.dashboard.AddressAttributes
import com.soldarel.connect.model.dashboard.UpdateUserProfile
import com.soldarel.connect.model.user.UserUpdate
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AddressActivity : BaseActivity() {

    /**
     * These request codes let onActivityResult tell a country pick from a state pick.
     */
    private val reqCodeCountry = 1
    private val reqCodeStates = 2

    /**
     * Codes returned by the picker that go with the visible names; they are sent with the address
     * but never shown, and an empty string means nothing has been chosen yet.
     */
    private var countryCode: String = ""
    private var stateCode: String = ""
    /**
     * Held so that onStop can dispose the update request.
     */
    private var disposableUpdateAddress: Disposable? = null

    companion object {
        fun getIntent(activity: Activity): Intent {
            return Intent(activity, AddressActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        setUpDataWithView()
    }

    /**
     * setUp Data With View
     */
    private fun setUpDataWithView() {
        // The form opens with the address kept with the account, if any.
        val address = SharedPreferenceManager.getUserInfo(this).address_attributes ?: return
        findViewById<EditText>(R.id.editTextAddress1).setText(address.address)
        findViewById<EditText>(R.id.editTextAddress2).setText(address.address_line2)
        findViewById<EditText>(R.id.editTextArea).setText(address.area)
        findViewById<EditText>(R.id.editTextPinCode).setText(address.postal_code)
        findViewById<EditText>(R.id.editTextCountry).setText(address.country)
        // If the stored address has no code, the field stays empty, so the state picker stays
        // closed until a country is chosen again.
        countryCode = address.country_code ?: ""
        findViewById<EditText>(R.id.editTextStates).setText(address.state)
        stateCode = address.state_code ?: ""
        findViewById<EditText>(R.id.editTextCity).setText(address.city)
    }

    /**
     * On Cancel Button Click
     */
    fun onCancelButtonClick(view: View) {
        onBackPressed()
    }

    /**
     * On Clear Button Click
     */
    fun onClearButtonClick(view: View) {
        clearData()
    }

    /**
     * On Save Button Click
     */
    fun onSaveButtonClick(view: View) {
        // The checks run in order and only the first failing field gets a toast; for example, an
        // empty first line hides every later error until it is filled.
        if (findViewById<EditText>(R.id.editTextAddress1).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_address_1))
        } else if (findViewById<EditText>(R.id.editTextAddress2).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_address_2))
        } else if (findViewById<EditText>(R.id.editTextArea).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_area))
        } else if (findViewById<EditText>(R.id.editTextPinCode).text.toString().trim().length != 6) {
            showToast(getString(R.string.error_pincode))
        } else if (findViewById<EditText>(R.id.editTextCountry).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_country_name))
        } else if (findViewById<EditText>(R.id.editTextStates).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_state_name))
        } else if (findViewById<EditText>(R.id.editTextCity).text.toString().trim().isEmpty()) {
            showToast(getString(R.string.error_city_name))
        } else {
            // Text values are trimmed again here, so spaces typed around an entry are not sent.
            callUpdateAddressApi(AddressAttributes(
                address = findViewById<EditText>(R.id.editTextAddress1).text.toString().trim(),
                address_line2 = findViewById<EditText>(R.id.editTextAddress2).text.toString().trim(),
                area = findViewById<EditText>(R.id.editTextArea).text.toString().trim(),
                city = findViewById<EditText>(R.id.editTextCity).text.toString().trim(),
                postal_code = findViewById<EditText>(R.id.editTextPinCode).text.toString().trim(),
                country = findViewById<EditText>(R.id.editTextCountry).text.toString().trim(),
                country_code = countryCode,
                state = findViewById<EditText>(R.id.editTextStates).text.toString().trim(),
                state_code = stateCode
            ))
        }
    }

    /**
     * Keeps the address with the account through the profile update; the user it returns is stored, as My Account
     * does, and the form closes.
     */
    private fun callUpdateAddressApi(address: AddressAttributes) {
        showLoader()
        // The address is wrapped in UserUpdate and UpdateUserProfile and sent for the user id held
        // in shared preferences.
        disposableUpdateAddress = RetrofitApiClient.createService(ApiInterface::class.java)
            .callUpdateUserProfile(SharedPreferenceManager.getUserId(this), UpdateUserProfile(UserUpdate(address_attributes = address)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                dismissLoader()
                // On success, the returned user replaces the stored info, so the next time this
                // form opens it shows the saved address. A 401 goes to handleAuthorizationFailed,
                // and any other HTTP error shows the message parsed from the error body.
                if (it.isSuccessful) {
                    SharedPreferenceManager.setUserInfo(this, it.body()!!.data!!)
                    showToast(it.body()?.message)
                    finish()
                } else if (it.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    showAPIErrorDialog(ErrorUtils.parseError(it).message)
                }
            }, {
                // This callback handles failures that have no HTTP response, such as a lost
                // connection, so only a generic dialog can be shown.
                dismissLoader()
                showErrorDialog()
            })
    }

    override fun onStop() {
        super.onStop()
        // This keeps the loader from outliving the visible screen, and disposing stops the
        // callbacks from running after the activity has stopped.
        dismissLoader()
        disposableUpdateAddress?.dispose()
    }

    /**
     * On Country EditText Ckilck
     */
    fun onEditTextCountryClick(view: View) {
        startActivityForResult(SearchAddressActivity.getIntent(this, 1), reqCodeCountry)
    }

    /**
     * On States EditText Ckilck
     */
    fun onEditTextStatesClick(view: View) {
        // The state search is opened with the country code, so a state cannot be picked before a
        // country.
        if (countryCode.isEmpty())
            showToast(getString(R.string.error_select_country))
        else
            startActivityForResult(
                SearchAddressActivity.getIntent(this, 2, countryCode),
                reqCodeStates
            )
    }

    /**
     * On Activity Result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the fields and codes as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == reqCodeCountry) {
                // The picker returns a Pair under "KEY_ADDRESS_INTENT": the first value is the
                // code kept in the field, and the second is the name shown in the text box.
                val pair =
                    (data!!.extras?.get("KEY_ADDRESS_INTENT") as? Pair<*, *>)!!
                countryCode = pair.first as String
                findViewById<EditText>(R.id.editTextCountry).setText(pair.second as CharSequence?)
            } else if (requestCode == reqCodeStates) {
                val pair =
                    (data!!.extras?.get("KEY_ADDRESS_INTENT") as? Pair<*, *>)!!
                stateCode = pair.first as String
                findViewById<EditText>(R.id.editTextStates).setText(pair.second as CharSequence?)
            }
        }
    }

    /**
     * Clear Data
     */
    private fun clearData() {
        findViewById<EditText>(R.id.editTextAddress1).setText("")
        findViewById<EditText>(R.id.editTextAddress2).setText("")
        findViewById<EditText>(R.id.editTextArea).setText("")
        findViewById<EditText>(R.id.editTextPinCode).setText("")
        findViewById<EditText>(R.id.editTextCountry).setText("")
        // Each code is cleared with its text so that an old country code cannot open the state
        // picker after Clear.
        countryCode = ""
        findViewById<EditText>(R.id.editTextStates).setText("")
        stateCode = ""
        findViewById<EditText>(R.id.editTextCity).setText("")
    }
}
