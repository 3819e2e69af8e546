// Stand-in for MPAndroidChart's Description: the chart's caption (set to null to hide it).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
