// Stand-in for ColorPickerPreference's ColorPickerDialog: only its Builder is used, an AlertDialog
// builder whose content is a ColorPickerView and whose positive button reports the picked colour.
package com.skydoves.colorpickerpreference;

import android.app.AlertDialog;
import android.content.Context;

public class ColorPickerDialog {
    public static class Builder extends AlertDialog.Builder {
        private final ColorPickerView colorPickerView;

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            colorPickerView = new ColorPickerView(getContext());
            setView(colorPickerView);
        }

        public Builder setPreferenceName(String name) {
            colorPickerView.setPreferenceName(name);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, ColorListener listener) {
            setPositiveButton(text, (dialog, which) -> listener.onColorSelected(new ColorEnvelope(colorPickerView.getColor())));
            return this;
        }

        public ColorPickerView getColorPickerView() {
            return colorPickerView;
        }
    }
}
