/*
 * Shows the trend of one lab test: a header naming the test with its unit or normal range, a list
 * of recorded values, and a line chart of those values in list order. The patient and LabTrend
 * arrive as fragment arguments in onViewCreated. onActivityCreated then builds the header, list
 * and chart from them and wires the add button. Adding a value from the button, or editing one
 * through the adapter's callback, starts another activity with request code 1239. A result code of
 * 1239 makes the host activity reopen its lab test screen when the network is available.
 */
package com.soldarel.connect.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R
import com.soldarel.connect.activity.MedicalHistoryActivity
import com.soldarel.connect.activity.lab.AddLabValueActivity
import com.soldarel.connect.activity.lab.UpdateLabTestValueActivity
import com.soldarel.connect.adapters.lab.LabTrendPatientValueAdapter
import com.soldarel.connect.adapters.lab.PatientLabTrendItemListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.lab.LabTrend
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

/**
 * Implements PatientLabTrendItemListener so the value adapter can call back into updateLabTrend
 * for a tapped row.
 */
class LabTrendsFragment : Fragment(), PatientLabTrendItemListener {

    /**
     * Host activity, set once in onCreate and used only to reopen the lab test screen after a
     * result.
     */
    private var mActivity: MedicalHistoryActivity? = null
    /**
     * Empty defaults until onViewCreated replaces them with the "patient" and "MODEL" arguments; a
     * missing argument leaves the empty object in place.
     */
    private var patient: Children = Children()
    private var model: LabTrend = LabTrend()
    /**
     * Logged-in user read from shared preferences; its id is sent to both the add and the update
     * screens.
     */
    private var userData: Data = Data()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast requires the host to be a MedicalHistoryActivity and throws
        // ClassCastException otherwise.
        mActivity = activity as MedicalHistoryActivity
        userData = SharedPreferenceManager.getUserInfo(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_lab_trend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val data = arguments
        patient = data?.getParcelable("patient") ?: Children()
        model = data?.getParcelable("MODEL") ?: LabTrend()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both steps call requireView and read patient and model, so they depend on the view from
        // onCreateView and the arguments already read in onViewCreated.
        setUpDataWithView()
        setUpViewListener()
    }

    private fun setUpDataWithView() {
        when {
            // A limit counts as missing when it is null, empty, "0" or "0.0". Only when both
            // limits are present and unit is non-empty does the title show the range, e.g. name
            // "Hb", min "12.0", max "16.5", unit "g/dL" gives "Hb (12 - 16.5 g/dL)". Every other
            // branch gives "Hb (g/dL)" when there is a unit, or just "Hb" without one.
            model.min_unit.isNullOrEmpty() || model.min_unit == "0" || model.min_unit == "0.0" -> {
                when {
                    model.max_unit.isNullOrEmpty() || model.max_unit == "0" || model.max_unit == "0.0" -> {
                        when {
                            model.unit.isNullOrEmpty() -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    model.name
                            }
                            else -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    "${model.name} (${getValue(model.unit)})"
                            }
                        }
                    }
                    else -> {
                        when {
                            model.unit.isNullOrEmpty() -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    model.name
                            }
                            else -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    "${model.name} (${getValue(model.unit)})"
                            }
                        }
                    }
                }
            }
            else -> {
                when {
                    model.max_unit.isNullOrEmpty() || model.max_unit == "0" || model.max_unit == "0.0" -> {
                        when {
                            model.unit.isNullOrEmpty() -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    model.name
                            }
                            else -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    "${model.name} (${getValue(model.unit)})"
                            }
                        }
                    }
                    else -> {
                        when {
                            model.unit.isNullOrEmpty() -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    model.name
                            }
                            else -> {
                                requireView().findViewById<TextView>(R.id.textViewName)?.text =
                                    "${model.name} (${getValue(model.min_unit)} - ${getValue(model.max_unit)} ${model.unit})"
                            }
                        }
                    }
                }
            }
        }
        // The adapter is built only while attached to an activity; a null valuesList is passed as
        // an empty list, so the list shows no rows.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewValueList)?.adapter = activity?.let {
            LabTrendPatientValueAdapter(it, model, model.valuesList ?: ArrayList(), this)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewValueList)?.visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.recyclerViewValueList)?.setHasFixedSize(true)
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView)
            ?.setNestedScrollingEnabled(false)

        // The chart is filled only when there is at least one value; otherwise it is left unstyled
        // and without data.
        if (!model.valuesList.isNullOrEmpty()) {
            initCombineGraph(model)
        }
    }

    /**
     * Styles the chart before data is set: touch, description and legend are off, the left axis is
     * hidden, the right axis carries the labels with a blue line, and the x axis sits at the
     * bottom. Each step looks the chart up again, and the !! throws if the layout lacks
     * lineChartTest.
     */
    private fun initCombineGraph(model: LabTrend) {
        // initView
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisLeft?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.setTouchEnabled(false)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.setDescription(null)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.legend?.isEnabled = false
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis?.position =
            XAxis.XAxisPosition.BOTTOM
        // Granularity 1 keeps x ticks on whole steps, matching the integer indexes used as x
        // values in setLabValueData.
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis?.granularity = 1f
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis?.setDrawAxisLine(true)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis
            ?.axisLineColor = ContextCompat.getColor(requireActivity(), R.color.blue)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.xAxis?.axisLineWidth = 1f

        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisRight?.setDrawGridLines(false)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisRight?.setDrawAxisLine(true)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisRight?.setDrawLabels(true)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisRight
            ?.axisLineColor = ContextCompat.getColor(requireActivity(), R.color.blue)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisRight?.axisLineWidth = 1f

        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisLeft?.setDrawLabels(false)
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisLeft?.isEnabled = false
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.axisLeft?.setDrawAxisLine(false)

        setLabValueData(model)
    }

    /**
     * The x value is the position in valuesList, not a date, so the points are evenly spaced in
     * list order.
     */
    private fun setLabValueData(model: LabTrend) {
        val values = ArrayList<Entry>()
        var i = 0
        model.valuesList?.forEach {
            // Example: values 5.2, null, 6.1 become points (0, 5.2), (1, 0), (2, 6.1); a null
            // value is plotted as 0.
            values.add(Entry(i.toFloat(), it.value?.toFloat() ?: 0f))
            i++
        }

        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.setExtraBottomOffset(5f)
        // The label is empty because the legend is disabled in initCombineGraph.
        val lineDataSet = LineDataSet(values, "")
        lineDataSet.setDrawIcons(false)
        lineDataSet.color = ContextCompat.getColor(requireActivity(), R.color.blue)
        lineDataSet.setCircleColor(ContextCompat.getColor(requireActivity(), R.color.blue))
        lineDataSet.lineWidth = 1.5f
        lineDataSet.circleRadius = 2f
        lineDataSet.setDrawCircleHole(false)
        lineDataSet.valueTextSize = 10f

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(lineDataSet) // add the data sets

        // create a data object with the data sets
        val data = LineData(dataSets)

        // set data
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.data = data

        // Animates drawing along x over 2000 ms; the invalidate that follows forces a redraw with
        // the new data.
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.animateX(2000)

        //refresh
        requireView().findViewById<LineChart>(R.id.lineChartTest)!!.invalidate()
    }

    private fun setUpViewListener() {
        // Hides the keyboard, then opens the add screen with the patient's age in months, the user
        // and patient ids as Int (null when an id is missing), and this trend, using request code
        // 1239.
        requireView().findViewById<Button>(R.id.buttonAddLabTestValue)?.setOnClickListener {
            AppAndroidUtils.hideKeyboard(activity)
            startActivityForResult(
                AddLabValueActivity.getLaunchIntent(
                    activity,
                    MedicalHistoryActivity.getPatientAgeInMonth(),
                    userData.id?.toInt(),
                    patient.id?.toInt(),
                    model
                ), 1239
            )
        }
    }

    /**
     * Null becomes "". A trailing ".0" is removed, e.g. "5.0" becomes "5" and "3.05" stays.
     */
    private fun getValue(string: String?): String {
        return string?.removeSuffix(".0") ?: ""
    }

    /**
     * Called by the adapter. Only type "update_value" does anything: it opens the edit screen for
     * the given trend, which may differ from this fragment's model. Any other type is ignored.
     */
    override fun updateLabTrend(labTrend: LabTrend, type: String) {
        when (type) {
            "update_value" -> {
                startActivityForResult(
                    UpdateLabTestValueActivity.getLaunchIntent(
                        activity,
                        userData.id?.toInt(),
                        patient.id?.toInt(),
                        labTrend
                    ), 1239
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Compares resultCode, not requestCode, with 1239, so only a child screen that finishes
        // with that code triggers the reload. The reload also needs the network and a non-null
        // host activity.
        if (resultCode == 1239) {
            if (AppAndroidUtils.isNetWorkAvailable()) {
                mActivity?.let {
                    MedicalHistoryActivity.openLabTestFragment(
                        it
                    )
                }
            }
        }
    }
}
