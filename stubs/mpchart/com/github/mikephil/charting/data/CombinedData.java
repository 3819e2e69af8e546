// Stand-in for MPAndroidChart's CombinedData: the data of a CombinedChart (only its line part is used).
package com.github.mikephil.charting.data;

public class CombinedData {

    private LineData lineData;

    public LineData getLineData() {
        return lineData;
    }

    public void setData(LineData data) {
        lineData = data;
    }
}
