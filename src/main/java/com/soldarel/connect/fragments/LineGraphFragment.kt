/*
 * Shows one growth chart for the child held in MedicalHistoryActivity.Companion.selectedChild,
 * with chart type, title and tab position taken from the arguments that newInstance builds.
 * setUpDataWithView reads the arguments, starts the network request and configures the
 * CombinedChart in one pass. The request then delivers its response on the main thread, where
 * setGrowthChartData and drawGraphWithData turn it into line data sets. The child's age in months
 * picks the under-five or over-five section, with a cutoff of 60. disposableGetGrowthChart and the
 * progress bar's visibility are shared state: onStop disposes the request, and onStart starts it
 * again while the progress bar still shows.
 */
package com.soldarel.connect.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.soldarel.connect.R
import com.soldarel.connect.activity.FullScreenGraphActivity
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.base.BaseFragment
import com.soldarel.connect.model.graph.GraphValues
import com.soldarel.connect.model.graph.GrowthChartResponse
import com.soldarel.connect.model.graph.LessThanFive
import com.soldarel.connect.network.ApiInterface
import com.soldarel.connect.network.ErrorUtils
import com.soldarel.connect.network.RetrofitApiClient
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.GraphUtil
import com.soldarel.connect.util.NetworkUtilities
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import retrofit2.Response

class LineGraphFragment : BaseFragment() {

    /**
     * Set in setUpDataWithView before callGetGrowthChartDataApi reads it, so the API call must
     * never run before that method.
     */
    private lateinit var chartType: String

    companion object {

        /**
         * Bundle keys written by newInstance and read back in setUpDataWithView.
         */
        private var ARG_CHART_TYPE = "ARG_CHART_TYPE"
        private var ARG_CHART = "ARG_CHART"
        private var ARG_TAB_POSITION = "ARG_TAB_POSITION"

        /**
         * Request code used when the full-screen button opens FullScreenGraphActivity; other code
         * can read it but only this class can set it.
         */
        var reqCode = 108
            private set

        fun newInstance(chartType: String, tabPosition: Int, chartTitle: String?): LineGraphFragment {
            val args = Bundle()
            val fragment = LineGraphFragment()
            // Stored with putSerializable but read with getString; this works because the value is
            // a String.
            args.putSerializable(ARG_CHART_TYPE, chartType)
            args.putInt(ARG_TAB_POSITION, tabPosition)
            args.putString(ARG_CHART, chartTitle)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Subscription of the latest chart request; it is null until the first online request, which
     * the offline branch never creates.
     */
    private var disposableGetGrowthChart: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_line_graph, container, false)
    }

    /**
     * The view already exists here, which the requireView calls in setUpDataWithView depend on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpDataWithView()
    }

    private fun setUpDataWithView() {
        // A missing argument becomes an empty chart type, which is still sent (lowercased) in the
        // request.
        chartType = arguments?.getString(ARG_CHART_TYPE) ?: ""
        val tabPosition = arguments?.getInt(ARG_TAB_POSITION) ?: 0

        requireView().findViewById<TextView>(R.id.chartName)?.text = chartType
        requireView().findViewById<TextView>(R.id.textViewGraphType)?.text = arguments?.getString(ARG_CHART) ?: ""

        // Above 60 months the footer switches to years, matching the greater_than_five choice in
        // drawGraphWithData; exactly 60 months stays in months and less_than_five, and 61 switches
        // both.
        val totalMonths = AppAndroidUtils.getTotalMonthsFromUTCdate(MedicalHistoryActivity.Companion.selectedChild.dob)
        requireView().findViewById<TextView>(R.id.txtViewGraphFooter)?.text = getString(R.string.age_months)
        if (totalMonths > 60) {
            requireView().findViewById<TextView>(R.id.txtViewGraphFooter)?.text = getString(R.string.age_years)
        }

        // A null child id is sent as an empty string.
        val childId = MedicalHistoryActivity.Companion.selectedChild.id ?: ""
        // The main-thread callback is queued, so it cannot run before initCombineGraph finishes
        // within this same call.
        callGetGrowthChartDataApi(childId)
        initCombineGraph()
        // Inside FullScreenGraphActivity the button is hidden so the full-screen view cannot open
        // another copy of itself.
        if (activity is FullScreenGraphActivity) {
            requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen)?.visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen)?.visibility = View.VISIBLE
        }

        requireView().findViewById<ImageButton>(R.id.imageBtnFullScreen)?.setOnClickListener {
            startActivityForResult(FullScreenGraphActivity.getIntent(requireActivity(), tabPosition, -1), reqCode)
        }
    }

    /**
     * Turns the left axis off completely, so values are labelled only on the right axis; the
     * legend is drawn inside the chart as a vertical list of circles at the top left.
     */
    private fun initCombineGraph() {
        requireView().findViewById<CombinedChart>(R.id.chart).axisLeft.setDrawGridLines(false)
        requireView().findViewById<CombinedChart>(R.id.chart).xAxis.setDrawGridLines(false)
        requireView().findViewById<CombinedChart>(R.id.chart).axisRight.setDrawGridLines(false)
        requireView().findViewById<CombinedChart>(R.id.chart).description = null
        requireView().findViewById<CombinedChart>(R.id.chart).axisLeft.setDrawLabels(false)
        requireView().findViewById<CombinedChart>(R.id.chart).legend.isEnabled = true
        requireView().findViewById<CombinedChart>(R.id.chart).xAxis.position = XAxis.XAxisPosition.BOTTOM

        requireView().findViewById<CombinedChart>(R.id.chart).xAxis.textColor = ContextCompat.getColor(requireActivity(), R.color.blue_border_color)
        requireView().findViewById<CombinedChart>(R.id.chart).axisRight.textColor = ContextCompat.getColor(requireActivity(), R.color.blue_border_color)

        requireView().findViewById<CombinedChart>(R.id.chart).setPinchZoom(true)
        requireView().findViewById<CombinedChart>(R.id.chart).xAxis.setDrawAxisLine(false)
        requireView().findViewById<CombinedChart>(R.id.chart).axisRight.setDrawAxisLine(false)

        requireView().findViewById<CombinedChart>(R.id.chart).axisLeft.apply {
            isEnabled = false
            setDrawAxisLine(false)
        }


        val legend = requireView().findViewById<CombinedChart>(R.id.chart).legend
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.form = Legend.LegendForm.CIRCLE
        legend.setDrawInside(true)
    }

    private fun callGetGrowthChartDataApi(childId: String) {
        // When offline, the no-data layout shows the network error and no request is made; the
        // progress bar stays hidden, so onStart will not retry this load.
        if (!NetworkUtilities.isInternet(requireActivity())) {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cardView)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textViewNoData)?.text = getString(R.string.hint_networkError)
            requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
            return
        }
        // A visible progress bar is the marker onStart uses to detect a load that onStop cut off.
        showProgressBar()
        // A local lazy delegate, so a service is built on the first use below, once for each call
        // of this method.
        val apiService: ApiInterface by lazy { RetrofitApiClient.createService(ApiInterface::class.java) }
        // subscribeOn(io) runs the network work off the main thread; observeOn(main) lets both
        // callbacks touch views.
        disposableGetGrowthChart = apiService.callGetGrowthChartDetails(
                childId, "chart", chartType.lowercase(Locale.getDefault())
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                dismissProgressBar()
                // A successful response with a body is drawn, and any exception thrown while
                // building the chart becomes a generic error toast; 401 goes to
                // handleAuthorizationFailed, and other codes show the parsed error message.
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        try {
                            setGrowthChartData(response)
                        } catch (e: Exception) {
                            showToast(getString(R.string.error_something_went_wrong))
                        }
                    } else {
                        // dismissProgressBar has just shown the card, so these lines hide it again
                        // and show the no-data message instead.
                        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        requireView().findViewById<CardView>(R.id.cardView)?.visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.textViewNoData)?.text = getString(R.string.no_data_available)
                        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.VISIBLE
                    }
                } else if (response.code() == 401) {
                    handleAuthorizationFailed()
                } else {
                    val error = ErrorUtils.parseError(response)
                    showToast(error.message!!)
                }
            }, { throwable ->
                showToast(getString(R.string.error_server_error_message))
                // Dismissing also shows the card, so after a failed request the unfilled chart
                // stays visible.
                dismissProgressBar()
            }
            )
    }

    private fun setGrowthChartData(response: Response<GrowthChartResponse>) {
        // A response that arrives while the fragment is hidden is dropped; the progress bar is
        // already dismissed by then, so onStart will not reload it.
        if (!isVisible) {
            return
        }
        // The caller has already checked that the body is non-null.
        val growthChartResponse = response.body()!!

        requireView().findViewById<TextView>(R.id.textViewUnitName)?.text = growthChartResponse.chart_data?.unit?.lowercase(Locale.getDefault())
        val data = CombinedData()
        // The combined data holds only line data sets here.
        data.setData(drawGraphWithData(growthChartResponse))
        requireView().findViewById<CombinedChart>(R.id.chart).data = data

        // Animates along the x axis for 1500 ms.
        requireView().findViewById<CombinedChart>(R.id.chart).animateX(1500)
        requireView().findViewById<CombinedChart>(R.id.chart).invalidate()
    }

    /**
     * Builds line data sets from the age section the child falls in. percentiles gathers the named
     * series in fixed order from 3rd to 97th, but only indices 0 to 4 are plotted, each labelled
     * with its own name and colour. If the 3rd has an empty name, index 0 is the 5th and index 4
     * is the 71st. With fewer than five named series the index lookup throws, and the caller turns
     * that into a toast.
     */
    private fun drawGraphWithData(growthChartResponse: GrowthChartResponse): LineData {
        val totalMonths = AppAndroidUtils.getTotalMonthsFromUTCdate(MedicalHistoryActivity.Companion.selectedChild.dob)

        val chartSection: LessThanFive = if (totalMonths <= 60) {
            growthChartResponse.chart_data!!.less_than_five!!
        } else {
            growthChartResponse.chart_data!!.greater_than_five!!
        }

        val lineData = LineData()

        val entry3rd = ArrayList<Entry>()
        val entry5th = ArrayList<Entry>()
        val entry10th = ArrayList<Entry>()
        val entry25th = ArrayList<Entry>()
        val entry50th = ArrayList<Entry>()

        val standardAges = chartSection.standard_ages!!
        val percentiles: MutableList<Pair<String, GraphValues>> = ArrayList()

        if (!TextUtils.isEmpty(chartSection.percentile_3rd?.name)) {
            percentiles.add(Pair(chartSection.percentile_3rd?.name!!, chartSection.percentile_3rd!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_5th?.name)) {
            percentiles.add(Pair(chartSection.percentile_5th?.name!!, chartSection.percentile_5th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_10th?.name)) {
            percentiles.add(Pair(chartSection.percentile_10th?.name!!, chartSection.percentile_10th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_25th?.name)) {
            percentiles.add(Pair(chartSection.percentile_25th?.name!!, chartSection.percentile_25th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_50th?.name)) {
            percentiles.add(Pair(chartSection.percentile_50th?.name!!, chartSection.percentile_50th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_71st?.name)) {
            percentiles.add(Pair(chartSection.percentile_71st?.name!!, chartSection.percentile_71st!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_75th?.name)) {
            percentiles.add(Pair(chartSection.percentile_75th?.name!!, chartSection.percentile_75th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_90th?.name)) {
            percentiles.add(Pair(chartSection.percentile_90th?.name!!, chartSection.percentile_90th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_95th?.name)) {
            percentiles.add(Pair(chartSection.percentile_95th?.name!!, chartSection.percentile_95th!!))
        }

        if (!TextUtils.isEmpty(chartSection.percentile_97th?.name)) {
            percentiles.add(Pair(chartSection.percentile_97th?.name!!, chartSection.percentile_97th!!))
        }

        // values[i] pairs with standardAges[i] as y and x, and index 0 is skipped. With ages 0, 1,
        // 2 and values "3.3", "4.5", "", only (1, 4.5) is added, because an empty value drops its
        // point.
        for (i in 0 until standardAges.size) {
            if (i != 0) {
                if (!TextUtils.isEmpty(percentiles[0].second.values[i])) {
                    entry3rd.add(Entry(standardAges[i].toFloat(), percentiles[0].second.values[i].toFloat()))
                }

                if (!TextUtils.isEmpty(percentiles[1].second.values[i])) {
                    entry5th.add(Entry(standardAges[i].toFloat(), percentiles[1].second.values[i].toFloat()))
                }

                if (!TextUtils.isEmpty(percentiles[2].second.values[i])) {
                    entry10th.add(Entry(standardAges[i].toFloat(), percentiles[2].second.values[i].toFloat()))
                }

                if (!TextUtils.isEmpty(percentiles[3].second.values[i])) {
                    entry25th.add(Entry(standardAges[i].toFloat(), percentiles[3].second.values[i].toFloat()))
                }

                if (!TextUtils.isEmpty(percentiles[4].second.values[i])) {
                    entry50th.add(Entry(standardAges[i].toFloat(), percentiles[4].second.values[i].toFloat()))
                }
            }
        }

        // Series are added from index 4 down to 0, which sets their order in the legend; a series
        // with no points is left out.
        if (entry50th.isNotEmpty()) {
            lineData.addDataSet(GraphUtil.getDataSet(entry50th, percentiles[4].second.color!!, percentiles[4].second.name!!))
        }

        if (entry25th.isNotEmpty()) {
            lineData.addDataSet(GraphUtil.getDataSet(entry25th, percentiles[3].second.color!!, percentiles[3].second.name!!))
        }

        if (entry10th.isNotEmpty()) {
            lineData.addDataSet(GraphUtil.getDataSet(entry10th, percentiles[2].second.color!!, percentiles[2].second.name!!))
        }

        if (entry5th.isNotEmpty()) {
            lineData.addDataSet(GraphUtil.getDataSet(entry5th, percentiles[1].second.color!!, percentiles[1].second.name!!))
        }

        if (entry3rd.isNotEmpty()) {
            lineData.addDataSet(GraphUtil.getDataSet(entry3rd, percentiles[0].second.color!!, percentiles[0].second.name!!))
        }
        // The child's own points are built by GraphUtil from the chosen section and the child's
        // name, and are added last when present.
        GraphUtil.getDataSetWithCircle(requireActivity(), chartSection, MedicalHistoryActivity.Companion.selectedChild.name!!)?.let {
            lineData.addDataSet(it)
        }

        return lineData
    }

    /**
     * Show Full Screen Progress bar
     */
    private fun showProgressBar() {
        // The card and any message stay hidden while the request runs.
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
        requireView().findViewById<CardView>(R.id.cardView)?.visibility = View.GONE
    }

    /**
     * Hide Full Screen Progress bar
     */
    private fun dismissProgressBar() {
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        requireView().findViewById<CardView>(R.id.cardView)?.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutNoInternet)?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // A chart load cut off by the last stop (its progress bar still showing) starts again.
        if (disposableGetGrowthChart?.isDisposed == true && requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility == View.VISIBLE)
            callGetGrowthChartDataApi(MedicalHistoryActivity.Companion.selectedChild.id ?: "")
    }

    override fun onStop() {
        super.onStop()
        // Disposing stops a pending response from touching the view after the fragment stops;
        // onStart loads a chart so cut off again.
        disposableGetGrowthChart?.dispose()
        // Redraws the chart with whatever data it already holds.
        requireView().findViewById<CombinedChart>(R.id.chart).invalidate()
    }
}
