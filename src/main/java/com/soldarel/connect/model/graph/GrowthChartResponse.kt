package com.soldarel.connect.model.graph

/**
 * A growth chart: its unit and the percentile curves up to and over five years.
 */
class GrowthChartResponse(var chart_data: ChartData? = null) {
    /** Unit and the two age sections of the chart. */
    class ChartData(
        var unit: String? = null,
        var less_than_five: LessThanFive? = null,
        var greater_than_five: LessThanFive? = null
    )
}
