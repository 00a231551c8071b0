package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * Stand-in for the colour picker library's dialog: the library is not served by Maven Central.
 * A row of preset swatches; tapping one sets the colour of the mNewColor panel below them, which
 * starts at the initial colour. The caller listens for clicks on mNewColor to take the colour.
 */
public class ColorPickerDialog extends Dialog {
    private static final int[] SWATCHES = {
            Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE
    };

    public ColorPickerPanelView mNewColor;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int size = Math.round(36 * context.getResources().getDisplayMetrics().density);
        int margin = size / 6;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int swatchColor : SWATCHES) {
            final ColorPickerPanelView swatch = new ColorPickerPanelView(context);
            swatch.setColor(swatchColor);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNewColor.setColor(swatch.getColor());
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        root.addView(row);

        mNewColor = new ColorPickerPanelView(context);
        mNewColor.setColor(initialColor);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size * 2);
        params.setMargins(margin, margin, margin, margin);
        root.addView(mNewColor, params);

        setContentView(root);
    }
}
