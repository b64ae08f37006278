// Stand-in for material-calendarview's LineSpan (missing from the served 1.4.3 AAR): draws a
// line of the given thickness and colour along the bottom of the spanned text's line.
package com.prolificinteractive.materialcalendarview.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class LineSpan implements LineBackgroundSpan {
    private final int thickness;
    private final int color;

    public LineSpan(int thickness, int color) {
        this.thickness = thickness;
        this.color = color;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lineNumber) {
        int oldColor = paint.getColor();
        paint.setColor(color);
        canvas.drawRect(left, bottom - thickness, right, bottom, paint);
        paint.setColor(oldColor);
    }
}
