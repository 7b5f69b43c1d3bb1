package ego.emy.boxmaker.detail.share;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;

/**
 * A dialog under the given title that offers a few colours. Picking one hands it to the listener
 * and closes the dialog; closing it without a pick calls nothing.
 */
class ColorPickerDialog {
    private static final String[] NAMES = {"Black", "Red", "Green", "Blue"};
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
    private final AlertDialog dialog;

    interface OnColorPickedListener {
        void colorPicked(int color);
    }

    ColorPickerDialog(Context context, String title, OnColorPickedListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(NAMES, (picked, which) -> listener.colorPicked(COLORS[which]))
                .create();
    }

    void show() {
        dialog.show();
    }
}
