// Stand-in for the material-design ButtonFlat (not served): a flat button with a ripple speed.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {
    private float rippleSpeed = 10f;

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_Material_Button_Borderless);
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }
}
