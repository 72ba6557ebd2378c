// Stand-in for MPAndroidChart's ChartAnimator: the chart's animation state (this stand-in does not animate).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
