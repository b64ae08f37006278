// Stand-in for ColorPickerPreference's ColorPickerView: a row of colour swatches; a tap selects
// one (shown full size, the others smaller). saveData() stores the selection under the
// preference name, and setting that name restores it.
package com.skydoves.colorpickerpreference;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout {
    /**
     * Only these eight fixed colours can be picked in this stub, unlike the library's view, which
     * picks any colour from a palette or colour-wheel image.
     */
    private static final int[] COLORS = {
            0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4, 0xFF2196F3, 0xFF9C27B0, Color.GRAY};
    private String preferenceName;
    private int color = COLORS[0];

    public ColorPickerView(Context context) {
        super(context);
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        int margin = size / 6;
        setPadding(margin, margin * 3, margin, margin * 3);
        for (int c : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(c);
            swatch.setOnClickListener(v -> select(c));
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(swatch, params);
        }
        select(color);
    }

    void setPreferenceName(String name) {
        preferenceName = name;
        select(getContext().getSharedPreferences("ColorPickerView", Context.MODE_PRIVATE).getInt(name, color));
    }

    int getColor() {
        return color;
    }

    public void saveData() {
        if (preferenceName == null) return;
        getContext().getSharedPreferences("ColorPickerView", Context.MODE_PRIVATE).edit().putInt(preferenceName, color).apply();
    }

    private void select(int color) {
        this.color = color;
        for (int i = 0; i < getChildCount(); i++) {
            float scale = COLORS[i] == color ? 1f : 0.7f;
            getChildAt(i).setScaleX(scale);
            getChildAt(i).setScaleY(scale);
        }
    }
}
