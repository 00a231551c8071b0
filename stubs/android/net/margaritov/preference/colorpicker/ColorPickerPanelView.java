package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the colour picker library's colour panel: the library is not served by Maven
 * Central. A view that paints its colour inside a thin grey border.
 */
public class ColorPickerPanelView extends View {
    private final Paint borderPaint = new Paint();
    private final Paint colorPaint = new Paint();
    private int color;

    public ColorPickerPanelView(Context context) {
        super(context);
        borderPaint.setColor(Color.GRAY);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        colorPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int border = Math.max(1, getWidth() / 50);
        canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
        canvas.drawRect(border, border, getWidth() - border, getHeight() - border, colorPaint);
    }
}
