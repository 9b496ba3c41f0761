// Stand-in for the AndroidPicker WheelPicker library's picker dialog (shared part): only the members this app calls.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A dialog with a cancel and an ok text on top and a body of wheels below; ok reports the wheels and closes. */
public abstract class PickerDialog extends Dialog {
    private final LinearLayout root;
    private final TextView cancelView;
    private final TextView okView;
    private View body;

    PickerDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelView = action(android.R.string.cancel, Gravity.START);
        cancelView.setOnClickListener(v -> dismiss());
        okView = action(android.R.string.ok, Gravity.END);
        okView.setOnClickListener(v -> {
            onOk();
            dismiss();
        });
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(cancelView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(okView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private TextView action(int textId, int gravity) {
        TextView view = new TextView(getContext());
        view.setText(textId);
        view.setGravity(gravity);
        int padding = dp(12);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    void setBody(View view) {
        body = view;
        root.addView(body, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Reports the wheels' values to the listener; called when ok is tapped. */
    abstract void onOk();

    /** The width of the wheels, in dp; the cancel/ok bar keeps the dialog's full width. */
    public void setBodyWidth(int width) {
        body.getLayoutParams().width = dp(width);
        body.requestLayout();
    }

    public TextView getCancelView() {
        return cancelView;
    }

    public TextView getOkView() {
        return okView;
    }
}
