// Stand-in for ColorPickerPreference's ColorEnvelope: the colour the user picked.
package com.skydoves.colorpickerpreference;

public class ColorEnvelope {
    private final int color;

    ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
