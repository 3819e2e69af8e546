/*
 * Lists health handouts for the child chosen in MedicalHistoryActivity and lets the user search,
 * open, delete, like and favourite them. On start it loads the child's handout list and the
 * favourites, flags the handouts that are favourites, and shows them in the trending recycler.
 * Typing in the search box sends a search on every edit and shows up to ten hits in a second
 * recycler; clearing the box loads the trending list again. Card actions from both adapters come
 * back to this class and lead to a web view, a confirmed delete or a like or favourite request,
 * each held as an RxJava Disposable that onDestroyView releases. Each request checks the network
 * first, switches progressBar and nestedScrollView, and sends a 401 to handleAuthorizationFailed.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.WebViewActivity
import com.soldarel.connect.adapters.DashboardHandoutListAdapter
import com.soldarel.connect.adapters.OnHandoutClickListener
import com.soldarel.connect.adapters.SearchHandoutListAdapter
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.interfaces.OnSeparateHandoutItemClickListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.model.handouts.HandoutListingResponse
import com.soldarel.connect.model.handouts.HandoutSetFavouriteRequest
import com.soldarel.connect.model.handouts.HandoutSetLikeFavouriteResponse
import com.soldarel.connect.model.handouts.HandoutSetLikeRequest
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.NetworkUtilities
import com.soldarel.connect.util.SharedPreferenceManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import kotlinx.android.synthetic.main.fragment_handout.view.*
import retrofit2.Response

/**
 * Both list adapters are given this fragment as their listener, so card taps, deletes, likes and
 * favourites from either list arrive at the handlers below.
 */
class HandoutFragment : BaseFragment(), OnHandoutClickListener, OnSeparateHandoutItemClickListener {

    /**
     * Handle for the latest trending-and-favourites load, released in onDestroyView.
     */
    private var disposableGetHandoutList: Disposable? = null
    var timer = Timer()
    private var disposableSearchHandouts: Disposable? = null
    private var disposableDeleteHandout: Disposable? = null
    private var disposableSetLikeFavourite: Disposable? = null
    /**
     * Read from the "selected_child" argument in onViewCreated, or an empty Children when that
     * argument is absent.
     */
    private var selectedPatient: Children = Children()
    // The search results on screen, so a deleted card can be taken out of them.
    private var searchResults: MutableList<HandoutData> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_handout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedPatient = arguments?.getParcelable("selected_child")?: Children()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so requireView() already returns the inflated layout inside
        // setUpDataWithView.
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // The first load starts before the text listener is attached, so it doesn't depend on any
        // edit to the search box.
        callTrendingAndFavouriteHandoutsApi()

        // afterTextChanged fires after every edit, so typing "abc" starts three searches; each new
        // search disposes the one before it.
        requireView().editTextSearchHandout?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty query brings back the trending list
                if (s.isNullOrEmpty()) {
                    callTrendingAndFavouriteHandoutsApi()
                } else {
                    callSearchHandoutsApi(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Without a connection it hides the progress bar and the scroll view, shows the no-internet
     * text and sends nothing. Otherwise the hits replace the trending list on screen, and
     * searchResults keeps them for the delete handler.
     */
    fun callSearchHandoutsApi(searchString: String) {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            requireView().progressBar?.visibility = View.GONE
            requireView().nestedScrollView?.visibility = View.GONE
            requireView().textViewNoInternet?.visibility = View.VISIBLE
            requireView().textViewNoInternet?.text = getString(R.string.no_internet_connection)
            return
        }
        requireView().textViewNoInternet?.visibility = View.GONE
        // Hides the scroll view and shows the progress bar until a response handler calls
        // dismissProgressDialog.
        showProgressDialog()
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        // The request uses MedicalHistoryActivity.selectedChild, not selectedPatient from the
        // arguments. A search still in flight is dropped, so its older answer cannot come last.
        disposableSearchHandouts?.dispose()
        // subscribeOn runs the network call on the io scheduler and observeOn brings the result to
        // the main thread, where the views can be changed. A null child id is sent as an empty
        // string.
        disposableSearchHandouts = apiService.callSearchHandoutListAPI(MedicalHistoryActivity.selectedChild.id?:"", searchString)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                if (response.isSuccessful) {
                    dismissProgressDialog()
                    if (response.body() != null) {
                        try {
                            // take(10) keeps at most the first ten hits: 25 results show 10, and 3
                            // results show 3. toMutableList gives a list that the delete handler
                            // can shrink.
                            val results: MutableList<HandoutData>? = response.body()?.result?.take(10)?.toMutableList()
                            // A null result and an empty result are treated the same way: the
                            // no_data_available text appears in the no-internet text view, and the
                            // list stays hidden.
                            if (results.isNullOrEmpty()) {
                                requireView().nestedScrollView?.visibility = View.GONE
                                requireView().progressBar?.visibility = View.GONE
                                requireView().textViewNoInternet?.visibility = View.VISIBLE
                                requireView().textViewNoInternet?.text =
                                    getString(R.string.no_data_available)
                            } else {
                                AppAndroidUtils.hideKeyboard(requireActivity())
                                // The trending list and its empty-state text are hidden so that
                                // only the search recycler is visible.
                                requireView().recyclerViewTrendingHandouts?.visibility = View.GONE
                                requireView().textViewErrorNoTrendingHandouts?.visibility =
                                    View.GONE
                                requireView().recyclerViewSeparateHandouts?.visibility = View.VISIBLE
                                requireView().recyclerViewSeparateHandouts
                                    ?.setLayoutManager(LinearLayoutManager(requireActivity()))
                                // The same list goes to searchResults and to the adapter. After a
                                // delete removes items from searchResults, notifyDataSetChanged
                                // redraws the recycler.
                                searchResults = results
                                requireView().recyclerViewSeparateHandouts?.adapter =
                                    SearchHandoutListAdapter(
                                    results, requireActivity(), this
                                    )
                            }
                        } catch (e: Exception) {
                            // Any exception while the hits are being shown ends in a generic
                            // toast.
                            dismissProgressDialog()
                            showToast("Something went wrong.")
                        }
                    } else {
                        showToast(getString(R.string.no_data_available))
                    }
                } else if (response.code() == 401) {
                    dismissProgressDialog()
                    // A 401 goes to handleAuthorizationFailed from BaseFragment instead of to a
                    // toast.
                    handleAuthorizationFailed()
                } else {
                    // ErrorUtils.parseError reads the message out of the error response body.
                    val apiError = ErrorUtils.parseError(response)
                    showToast(apiError.message ?: throw NullPointerException())
                    dismissProgressDialog()
                }
            }, { error ->
                showToast(getString(R.string.error_server_error_message))
                dismissProgressDialog()
            })
    }

    /**
     * Loads the child's handouts and favourites in one request. The user id comes from
     * SharedPreferenceManager and the child id from MedicalHistoryActivity.selectedChild.
     */
    fun callTrendingAndFavouriteHandoutsApi() {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            requireView().progressBar?.visibility = View.GONE
            requireView().nestedScrollView?.visibility = View.GONE
            requireView().textViewNoInternet?.visibility = View.VISIBLE
            requireView().textViewNoInternet?.text = getString(R.string.no_internet_connection)
            return
        }
        requireView().textViewNoInternet?.visibility = View.GONE
        val parentId = SharedPreferenceManager.getUserId(requireActivity())
        showProgressDialog()
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        // Unlike the search request, this one replaces the stored handle without disposing the
        // previous one first.
        disposableGetHandoutList = apiService.callGetHandoutListAPI(parentId, MedicalHistoryActivity.selectedChild.id?:"")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissProgressDialog()
                // dismissProgressDialog runs before the branch, so success, 401 and other errors
                // all show the scroll view again.
                if (response.isSuccessful) {
                    AppAndroidUtils.hideKeyboard(requireActivity())
                    // The body may be null; setDataForTrendingAndFavouriteHandouts then shows the
                    // empty state.
                    setDataForTrendingAndFavouriteHandouts(response.body())
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val apiError = ErrorUtils.parseError(response)
                    showToast(apiError.message ?: throw NullPointerException())
                }
            }, { error ->
                showToast(getString(R.string.error_server_error_message))
                dismissProgressDialog()
            })
    }

    /**
     * Every child handout whose id matches a favourite gets mark_as_favourite set before the
     * adapter is built, so the adapter receives the flag with the data. For example, with
     * favourite ids [7] and handout ids [3, 7, 9], only the handout with id 7 is flagged. The
     * check runs over every pair of favourite and handout.
     */
    private fun setDataForTrendingAndFavouriteHandouts(body: HandoutListingResponse?) {
        if (body != null && !body.child_handouts.isNullOrEmpty()) {
            if (!body.favourites.isNullOrEmpty()) {
                body.favourites?.forEach { favouriteItem ->
                    body.child_handouts?.forEachIndexed { index, handoutData ->
                        if (favouriteItem.id == handoutData.id) {
                            handoutData.mark_as_favourite = true
                            body.child_handouts?.get(index) == handoutData
                        }
                    }
                }
            }
            // A vertical layout manager that is not reversed, replaced each time the list loads.
            requireView().recyclerViewTrendingHandouts.layoutManager =
                LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
            requireView().recyclerViewTrendingHandouts?.adapter =
                DashboardHandoutListAdapter(
                    body.child_handouts!! ,
                    requireActivity(), this
                )
            requireView().recyclerViewTrendingHandouts?.visibility = View.VISIBLE
        } else {
            // With no body or no handouts, the recycler is hidden and the no-trending text is
            // shown.
            requireView().recyclerViewTrendingHandouts?.visibility = View.GONE
            requireView().textViewErrorNoTrendingHandouts?.visibility = View.VISIBLE
        }
        // This runs in both cases, so clearing the query always hides the search recycler and its
        // empty-state text.
        requireView().recyclerViewSeparateHandouts?.visibility = View.GONE
        requireView().textViewErrorNoHandouts?.visibility = View.GONE
    }

    /**
     * Deletes the handout for the logged-in user and the selected child. On success the card
     * leaves the search list, and MedicalHistoryActivity.profileUpdated is set.
     */
    private fun callDeleteHandoutApi(parentId: String, handoutId: String, position: Int) {
        if (!NetworkUtilities.isInternet(requireActivity())) {
            requireView().progressBar?.visibility = View.GONE
            requireView().nestedScrollView?.visibility = View.GONE
            requireView().textViewNoInternet?.visibility = View.VISIBLE
            requireView().textViewNoInternet?.text = getString(R.string.no_internet_connection)
            return
        }
        requireView().textViewNoInternet?.visibility = View.GONE
        showProgressDialog()
        val apiService = RetrofitApiClient.createService(ApiInterface::class.java)
        disposableDeleteHandout =
            apiService.callDeleteHandout(parentId, MedicalHistoryActivity.selectedChild.id?:"", handoutId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        AppAndroidUtils.hideKeyboard(requireActivity())
                        MedicalHistoryActivity.profileUpdated = true
                        showToast(response.body()?.message)
                        // The card is removed by id, not by position: deleting id 5 from [2, 5, 8]
                        // leaves [2, 8]. The trending recycler is not redrawn here.
                        searchResults.removeAll { it.id == handoutId }
                        requireView().recyclerViewSeparateHandouts?.adapter?.notifyDataSetChanged()
                    } else if (response.code() == 401) {
                        handleAuthorizationFailed()
                    } else {
                        val apiError = ErrorUtils.parseError(response)
                        showToast(apiError.message ?: throw NullPointerException())
                    }
                }, { error ->
                    showToast(getString(R.string.error_server_error_message))
                    dismissProgressDialog()
                })
    }

    /**
     * Uses showLoader and dismissLoader instead of showProgressDialog, so the list stays on screen
     * while the request runs.
     */
    private fun callSetHandoutLikeFavouriteApi(
        handoutId: String,
        isMarked: Boolean,
        isSetLike: Boolean,
        position: Int
    ) {
        // Without a connection there is only a toast, and no request is sent.
        if (!NetworkUtilities.isInternet(requireActivity())) {
            showToast(getString(R.string.hint_networkError))
            return
        }
        showLoader()
        // isSetLike picks the like or the favourite endpoint. isMarked carries the new checked
        // state for either one.
        val request: Observable<Response<HandoutSetLikeFavouriteResponse>> = if(isSetLike) {
            // Both calls return the same response type, so one subscription handles the like and
            // the favourite result.
            RetrofitApiClient.createService(ApiInterface::class.java).callSetLike(
                handoutId, HandoutSetLikeRequest(MedicalHistoryActivity.selectedChild.id, isMarked))
        } else {
            RetrofitApiClient.createService(ApiInterface::class.java).callSetFavourite(
                handoutId, HandoutSetFavouriteRequest(MedicalHistoryActivity.selectedChild.id, isMarked))
        }
        disposableSetLikeFavourite = request
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response: Response<HandoutSetLikeFavouriteResponse> ->
                if (response.isSuccessful) {
                    AppAndroidUtils.hideKeyboard(requireActivity())
                    // Only the favourite answer shows the server message; a successful like is
                    // silent.
                    if(!isSetLike) {
                        showToast(response.body()?.message)
                    }
                    // Set after either kind of change succeeds, just as it is after a delete.
                    MedicalHistoryActivity.profileUpdated = true
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val apiError = ErrorUtils.parseError(response)
                    showToast(apiError.message)
                }
                // The loader is dismissed after every response branch, and again in the error
                // callback.
                dismissLoader()
            }, { error: Throwable? ->
                showToast(getString(R.string.error_server_error_message))
                dismissLoader()
            })
    }

    override fun onSeparateHandoutItemClick(item: HandoutData) {
        // A null shareable_link opens the web view with an empty string.
        startActivity(WebViewActivity.getIntent(requireActivity(), item.shareable_link?:"", getString(R.string.hint_handout_detail)))
    }

    override fun onDeleteHandoutCard(item: Pair<Int, HandoutData>) {
        // The delete request is sent only from the positive button of the confirmation dialog.
        AppAndroidUtils.openAlertDialog(requireActivity(),
            "Delete Handout?", "Are you sure want to delete this handout?",
            object : AppAndroidUtils.OnAlertDialogSelectListener{
                override fun onPositiveButtonClick() {
                    callDeleteHandoutApi(
                        SharedPreferenceManager.getUserId(activity!!), item.second.id?:"", item.first
                    )
                }
            }
        )
    }

    override fun onClickOfLikeButton(isChecked: Boolean, item: Pair<Int, HandoutData>) {
        // A like uses the shared handler with isSetLike set to true; isChecked is the new state to
        // store.
        callSetHandoutLikeFavouriteApi(item.second.id?:"", isChecked, true, item.first)
    }

    override fun onClickOfFavouriteButton(isChecked: Boolean, item: Pair<Int, HandoutData>) {
        // A favourite uses the same handler with isSetLike set to false.
        callSetHandoutLikeFavouriteApi(item.second.id?:"", isChecked, false, item.first)
    }

    /**
     * To show progress dialog.
     */
    private fun showProgressDialog() {
        // The progress bar and the scroll view are shown one at a time; this shows the bar.
        requireView().progressBar?.visibility = View.VISIBLE
        requireView().nestedScrollView?.visibility = View.GONE
    }

    /**
     * To dismiss progress dialog.
     */
    private fun dismissProgressDialog() {
        // The reverse of showProgressDialog: the content comes back and the bar goes away.
        requireView().progressBar?.visibility = View.GONE
        requireView().nestedScrollView?.visibility = View.VISIBLE
    }

    /**
     * Handle click events of Trending Handouts card.
     *
     * @param item clicked handout card data
     */
    override fun onHandoutClick(item: HandoutData) {
        // This matches onSeparateHandoutItemClick, but passes the nullable activity instead of
        // requireActivity().
        startActivity(WebViewActivity.getIntent(activity, item.shareable_link?:"", getString(R.string.hint_handout_detail)))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here drops responses that arrive after the view is gone. A new view loads
        // again from onActivityCreated.
        disposableGetHandoutList?.dispose()
        disposableSearchHandouts?.dispose()
        disposableDeleteHandout?.dispose()
        disposableSetLikeFavourite?.dispose()
    }
}
