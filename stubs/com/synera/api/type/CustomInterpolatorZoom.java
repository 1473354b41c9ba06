// Stand-in for the map library's zoom interpolator: eases from 0 to 1.
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorZoom implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) (1 - Math.cos(input * Math.PI)) / 2;
    }
}
