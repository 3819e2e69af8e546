package com.soldarel.connect.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_clinic_catalogue.*
import retrofit2.Response

/**
 * A dashboard tab listing one of the clinic's catalogues (response body [B] holding items [T]), searchable; the search
 * opens the full screen, which filters the list as the user types; a tap opens the item.
 */
abstract class ClinicCatalogueFragment<B, T> : BaseFragment(), OnListItemClickListener<T> {
    private var disposable: Disposable? = null

    /** The search field's hint. */
    protected abstract val searchHint: Int
    /** Shown when the server refuses without a message. */
    protected abstract val unavailableMessage: Int
    /** Shown when the clinic lists nothing. */
    protected abstract val emptyMessage: Int

    protected abstract fun searchIntent(): Intent
    protected abstract fun fetch(api: ApiInterface, appId: String): Observable<Response<B>>
    protected abstract fun itemsOf(body: B?): List<T>?
    /** The list's adapter over [items], in the order to show. */
    protected abstract fun adapterFor(items: List<T>): RecyclerView.Adapter<*>
    protected abstract fun detailIntent(item: T): Intent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_clinic_catalogue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editTextSearch.hint = getString(searchHint)
        editTextSearch.isFocusable = false
        editTextSearch.setOnClickListener {
            startActivity(searchIntent())
            AppAndroidUtils.startFwdAnimation(requireActivity())
        }
        view.findViewById<TextView>(R.id.textViewRetry)?.setOnClickListener { fetchItems() }
        fetchItems()
    }

    private fun fetchItems() {
        if (!AppAndroidUtils.isNetWorkAvailableNoMsg()) {
            showErrorLayout(getString(R.string.no_internet_connection))
            return
        }
        showLoader()
        disposable = fetch(RetrofitApiClient.createService(ApiInterface::class.java), getString(R.string.app_id))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissLoader()
                when {
                    response.isSuccessful -> setItems(itemsOf(response.body()))
                    response.code() == 401 -> handleAuthorizationFailed()
                    else -> showErrorLayout(ErrorUtils.parseError(response).message
                        ?: getString(unavailableMessage))
                }
            }, {
                dismissLoader()
                showErrorLayout(getString(R.string.error_server_error_message))
            })
    }

    private fun setItems(items: List<T>?) {
        if (items.isNullOrEmpty()) {
            showErrorLayout(getString(emptyMessage))
            return
        }
        recyclerViewItems.adapter = adapterFor(items)
        recyclerViewItems.visibility = View.VISIBLE
        editTextSearch.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    private fun showErrorLayout(message: String?) {
        recyclerViewItems?.visibility = View.GONE
        view?.findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.textViewNoData)?.text = message
    }

    override fun onListItemClick(item: T) {
        startActivity(detailIntent(item))
        AppAndroidUtils.startFwdAnimation(requireActivity())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }
}
