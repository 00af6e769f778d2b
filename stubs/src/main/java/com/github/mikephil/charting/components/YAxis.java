// Stand-in for MPAndroidChart's YAxis: a left or right value axis of the LineChart stand-in.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
