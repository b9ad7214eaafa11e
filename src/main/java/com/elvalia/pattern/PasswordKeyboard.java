/*
 * Builds, on the first show, a non-cancelable dialog with a tip line, a three-column grid of nine
 * numbered cell buttons, and clear, cancel and confirm buttons. Each tap appends a cell's digit to
 * the pattern buffer and disables that cell. Confirm checks the length, saves the digits into the
 * app's PatternLock, dismisses the dialog and reports onConfirm with the attach object. Cancel,
 * and back through onKeyDown, clear the buffer, dismiss and report onCancel.
 */
package com.elvalia.pattern;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalia.netipay.R;

/**
 * The gesture password pad: nine cells tapped in order, at least four, each once. Confirm stores
 * the cells in the PatternLock and tells the listener; cancel and back tell it the user gave up.
 */
public class PasswordKeyboard {
    /**
     * The shortest pattern confirm accepts; since each of the nine cells can be used once, the
     * longest is nine.
     */
    static final int MIN_CELLS = 4;
    private static final String STATE_KEY = "netipay_pattern";

    private final Activity activity;
    private final PasswordListener listener;
    /**
     * Handed back unchanged in both onConfirm and onCancel.
     */
    private final Object attach;
    private final StringBuilder pattern = new StringBuilder();
    private Dialog dialog;
    private TextView tipView;
    /**
     * Null until show first builds the dialog, which is why refresh checks each entry.
     */
    private final Button[] cells = new Button[9];

    public PasswordKeyboard(Activity activity, PasswordListener listener, Object attach) {
        this.activity = activity;
        this.listener = listener;
        this.attach = attach;
    }

    public void show() {
        // The dialog is built once and reused; later calls skip building and only refresh which
        // cells are enabled.
        if (dialog == null) {
            dialog = new Dialog(activity);
            // A back press or outside touch handled by the dialog itself does not close it; it
            // closes only through confirm, cancel, onKeyDown or destroy.
            dialog.setCancelable(false);
            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            tipView = new TextView(activity);
            tipView.setText(R.string.STR_DRAW_GESTURE_PASSWORD);
            root.addView(tipView);
            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(3);
            for (int i = 0; i < 9; i++) {
                // Cells are numbered 1 to 9 row by row in the three-column grid; the final copy
                // lets each click listener append its own number.
                final int cell = i + 1;
                cells[i] = new Button(activity);
                cells[i].setText(String.valueOf(cell));
                cells[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCell(cell);
                    }
                });
                grid.addView(cells[i]);
            }
            root.addView(grid);
            LinearLayout buttons = new LinearLayout(activity);
            Button clear = new Button(activity);
            clear.setText(R.string.STR_PATTERN_CLEAR);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clear();
                }
            });
            Button cancel = new Button(activity);
            cancel.setText(R.string.STR_CANCEL);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            Button ok = new Button(activity);
            ok.setText(R.string.STR_CONFIRM);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            buttons.addView(clear);
            buttons.addView(cancel);
            buttons.addView(ok);
            root.addView(buttons);
            dialog.setContentView(root);
        }
        refresh();
        dialog.show();
    }

    /** A cell already in the pattern is ignored. */
    void addCell(int cell) {
        // Each digit is a single character, so indexOf on the text finds repeats: with pattern
        // "153", tapping 5 changes nothing.
        if (pattern.indexOf(String.valueOf(cell)) < 0) {
            pattern.append(cell);
            refresh();
        }
    }

    void clear() {
        pattern.setLength(0);
        refresh();
    }

    /** Too short a pattern is refused with a tip, and the pad stays open. */
    boolean confirm() {
        // For example, "152" has three cells and is refused, while "1528" is accepted.
        if (pattern.length() < MIN_CELLS) {
            if (tipView != null) {
                tipView.setText(R.string.STR_PATTERN_TOO_SHORT);
            }
            return false;
        }
        NetipayApp.getInstance().getPatternLock().setPassword(pattern.toString());
        // The buffer is cleared after storing so the next show starts empty, and the listener is
        // told last, after the dialog is gone.
        clear();
        dismiss();
        listener.onConfirm(attach);
        return true;
    }

    void cancel() {
        clear();
        dismiss();
        listener.onCancel(attach);
    }

    private void refresh() {
        for (int i = 0; i < 9; i++) {
            if (cells[i] != null) {
                // A cell is enabled only while its digit is not yet in the pattern, so clear
                // re-enables all nine.
                cells[i].setEnabled(pattern.indexOf(String.valueOf(i + 1)) < 0);
            }
        }
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Back while the pad is open cancels it; other keys are not handled. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && dialog != null && dialog.isShowing()) {
            cancel();
            return true;
        }
        return false;
    }

    public void saveState(Bundle save) {
        // Stores the cells drawn so far under STATE_KEY in the given bundle.
        save.putString(STATE_KEY, pattern.toString());
    }

    public void destroy() {
        dismiss();
        // Dropping the dialog makes the next show build a fresh one.
        dialog = null;
    }
}
