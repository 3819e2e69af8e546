package com.soldarel.connect.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.soldarel.connect.R
import com.soldarel.connect.model.graph.LessThanFive

/**
 * Builds the growth chart's lines: the percentile curves and the patient's own points.
 */
object GraphUtil {

    /** A plain percentile curve in its colour ("#RRGGBB"), without point markers or values. */
    fun getDataSet(entries: ArrayList<Entry>, color: String, label: String): ILineDataSet {
        val dataSet = LineDataSet(entries, label)
        val lineColor = try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Color.GRAY
        }
        dataSet.color = lineColor
        dataSet.lineWidth = 1.5f
        dataSet.setDrawCircles(false)
        dataSet.setDrawValues(false)
        return dataSet
    }

    /**
     * The patient's recorded points of this age section as a line with a circle on each point,
     * labelled with the patient's name; null when there are none.
     */
    fun getDataSetWithCircle(context: Context, section: LessThanFive, childName: String): ILineDataSet? {
        val entries = ArrayList<Entry>()
        section.child_values.orEmpty().forEach {
            val age = it.age?.toFloatOrNull()
            val value = it.value?.toFloatOrNull()
            if (age != null && value != null) entries.add(Entry(age, value))
        }
        if (entries.isEmpty()) return null
        entries.sortBy { it.x }
        val color = ContextCompat.getColor(context, R.color.blue)
        val dataSet = LineDataSet(entries, childName)
        dataSet.color = color
        dataSet.setCircleColor(color)
        dataSet.lineWidth = 2f
        dataSet.circleRadius = 4f
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawValues(false)
        dataSet.setDrawIcons(false)
        return dataSet
    }
}
