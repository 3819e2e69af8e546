/*
 * Lets the user pick a country, or a state of a given country, from a searchable list and returns
 * the choice to the caller. getIntent writes the two extras that setUpDataWithView reads to choose
 * which request to make. The success callback stores the full result in mapRegions and draws it,
 * and each change in the search box redraws a filtered copy of that map. Tapping a row sends the
 * chosen pair back as the activity result, and onDestroy cancels the one subscription held in
 * disposableRegions.
 */
package com.soldarel.connect.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.soldarel.connect.R
import com.soldarel.connect.adapters.SearchAddressListAdapter
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.user.AddressCountriesResponse
import com.soldarel.connect.model.user.AddressStatesResponse
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.NetworkUtilities

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search_address.*

import retrofit2.Response

class SearchAddressActivity : BaseActivity(), OnListItemClickListener<Pair<String, String>> {

    /**
     * Holds whichever of the two requests was started, since only one runs per launch.
     */
    private var disposableRegions: Disposable? = null
    /**
     * Unfiltered map from the last successful response; until then it is empty, so searching early
     * shows an empty list.
     */
    private var mapRegions = hashMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_address)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // 1 loads the countries, 2 loads the states of the given country
        when (intent?.getIntExtra(ARG_COUNTRY_STATE, 1)) {
            // Values other than 1 and 2 start no request, leaving the list empty while search
            // still runs on the empty map.
            1 -> {
                callApiForCountries()
            }
            2 -> {
                // A missing code falls back to "IN", the same default getIntent uses.
                val countryCode = intent?.getStringExtra(ARG_COUNTRY_CODE) ?: "IN"
                callApiForStates(countryCode)
            }
        }
        // Both submit and every text change re-filter, so the list follows the query as it is
        // typed.
        searchViewRegion.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                filterRegionList(query)
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                filterRegionList(query)
                return true
            }
        })
    }

    private fun callApiForCountries() {
        // Offline, the no-data panel shows the no-connection message in place of the list, and
        // neither the loader nor a request is started.
        if (!NetworkUtilities.isInternet(this@SearchAddressActivity)) {
            textViewNoData.text = getString(R.string.no_internet_connection)
            layoutNoInternet.visibility = View.VISIBLE
            recyclerViewRegion.visibility = View.GONE
            return
        }
        showLoader()
        // The request runs on the io scheduler and results come back on the main thread, since the
        // callbacks touch views. The disposable is kept so onDestroy can cancel it.
        disposableRegions = RetrofitApiClient.createService(ApiInterface::class.java)
            .callAllCountriesList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response: Response<AddressCountriesResponse?>? ->
                    if (response!!.isSuccessful) {
                        val addressCountriesResponse = response.body()
                        val countryList = addressCountriesResponse?.countries
                        // isEmpty is null when the body or its countries are null, true when
                        // countries is empty and false otherwise, which gives the three branches
                        // below.
                        val isEmpty = countryList?.isNullOrEmpty()
                        // The throw skips the dismissLoader call below; RxJava hands the exception
                        // to the error consumer, which shows the server-error toast and hides the
                        // loader.
                        if (isEmpty == null) throw NullPointerException() else if (isEmpty == true) {
                            textViewNoData.text = getString(R.string.no_data_available)
                            layoutNoInternet.visibility = View.VISIBLE
                            recyclerViewRegion.visibility = View.GONE
                        } else {
                            // The full result replaces mapRegions so later searches filter from
                            // it.
                            mapRegions = addressCountriesResponse?.countries!!
                            setDataIntoListView(mapRegions)
                        }
                    } else {
                        // A 401 goes to the shared authorization-failure handling, and any other
                        // error response shows the message ErrorUtils parses from it.
                        if (response.code() == 401) handleAuthorizationFailed() else {
                            val error = ErrorUtils.parseError(response)
                            showToast(error.message)
                        }
                    }
                    dismissLoader()
                }, {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()
                })
    }

    /**
     * Same flow as callApiForCountries, with the same offline, empty and error handling, but for
     * the states of countryCode.
     */
    private fun callApiForStates(countryCode: String) {
        if (!NetworkUtilities.isInternet(this@SearchAddressActivity)) {
            textViewNoData.text = getString(R.string.no_internet_connection)
            layoutNoInternet.visibility = View.VISIBLE
            recyclerViewRegion.visibility = View.GONE
            return
        }
        showLoader()
        disposableRegions = RetrofitApiClient.createService(ApiInterface::class.java)
            .callAllStatesFromCountry(countryCode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response: Response<AddressStatesResponse?>? ->
                    if (response!!.isSuccessful) {
                        val addressStatesResponse = response.body()
                        val stateList = addressStatesResponse?.states
                        val isEmpty = stateList?.isNullOrEmpty()
                        if (isEmpty == null) throw NullPointerException() else if (isEmpty == true) {
                            textViewNoData.text = getString(R.string.no_data_available)
                            layoutNoInternet.visibility = View.VISIBLE
                            recyclerViewRegion.visibility = View.GONE
                        } else {
                            mapRegions = addressStatesResponse?.states!!
                            setDataIntoListView(mapRegions)
                        }
                    } else {
                        if (response.code() == 401) handleAuthorizationFailed() else {
                            val error = ErrorUtils.parseError(response)
                            showToast(error.message)
                        }
                    }
                    dismissLoader()
                }, {
                    showToast(getString(R.string.error_server_error_message))
                    dismissLoader()
                })
    }

    /**
     * Keeps entries whose map value starts with the query, ignoring case. The emptiness check
     * trims the query, but matching uses it as typed: "in" keeps "India" and "Indonesia", while "
     * in" keeps neither. A blank query restores the full map.
     */
    private fun filterRegionList(query: String?) {
        if (query?.trim().isNullOrEmpty()) {
            setDataIntoListView(mapRegions)
            return
        }

        val filteredMap = hashMapOf<String, String>()

        mapRegions.forEach { (key, value) ->

            if (value.startsWith(query ?: "", ignoreCase = true)) {
                filteredMap[key] = value
            }
        }
        setDataIntoListView(filteredMap)

    }

    /**
     * Builds a new layout manager and adapter on every call. Rows are ordered by key, not value:
     * keys "IN" and "AU" put "AU" first, and toMap keeps that order.
     */
    private fun setDataIntoListView(countryList: HashMap<String, String>) {
        recyclerViewRegion.layoutManager = LinearLayoutManager(this@SearchAddressActivity)
        val list = countryList.toList().sortedBy { it.first }.toMap()
        val searchAddressListAdapter =
            SearchAddressListAdapter(list, this@SearchAddressActivity)
        recyclerViewRegion.adapter = searchAddressListAdapter
    }

    /**
     * Returns the tapped pair as a Serializable extra under "KEY_ADDRESS_INTENT" with RESULT_OK.
     */
    override fun onListItemClick(item: Pair<String, String>) {
        val intent =
            Intent().apply {
                putExtra("KEY_ADDRESS_INTENT", item)
            }
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still in flight. Loading happens only in onCreate, so it is kept
        // while the activity is stopped and only dropped when it is destroyed.
        disposableRegions?.dispose()
        // Hides the loader if the activity is destroyed mid-request, because the disposed
        // subscription will not reach either callback to dismiss it.
        dismissLoader()
    }

    companion object {

        private const val ARG_COUNTRY_STATE = "ARG_COUNTRY_STATE"
        private const val ARG_COUNTRY_CODE = "ARG_COUNTRY_CODE"

        /**
         * countryOrState is 1 for countries or 2 for states of countryCode; the code is stored
         * even in mode 1, where it is not read.
         */
        fun getIntent(
            activity: Activity, countryOrState: Int = 1,
            countryCode: String = "IN"
        ): Intent {
            val intent = Intent(activity, SearchAddressActivity::class.java)
            intent.putExtra(ARG_COUNTRY_STATE, countryOrState)
            intent.putExtra(ARG_COUNTRY_CODE, countryCode)
            return intent
        }
    }
}
