// Stand-in for the map library's fling interpolator: the pan step falls from full speed to zero.
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorFling implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (1 - input) * (1 - input);
    }
}
