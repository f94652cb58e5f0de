/*
 * Shows a confirmation dialog that cannot be cancelled by back press or outside touch, built from
 * an inflated layout with a title, a message and two buttons, and passes button taps to a
 * ButtonListener the caller supplies. The constructor builds the dialog once. setContent fills the
 * text and hides any button whose label is empty. show() displays the dialog at nine tenths of the
 * screen width, and onClick routes taps by view id. The buttons never close the dialog themselves,
 * so the listener or the caller has to call dismiss().
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenralix.parallel.R;

public final class ConfirmDialog implements View.OnClickListener {
    private Context context;
    private AlertDialog dialog;
    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private Button cancelButton;
    private ButtonListener listener;

    private View dialogView;

    public interface ButtonListener {
        void onConfirm();

        void onCancel();
    }

    public ConfirmDialog(Context context) {
        this.context = context;
        // Inflated with no parent, because the view becomes the dialog's content through setView
        // and its width is set later in show().
        dialogView = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_content, null, false);

        titleView = (TextView) dialogView.findViewById(R.id.title);
        messageView = (TextView) dialogView.findViewById(R.id.message);
        confirmButton = (Button) dialogView.findViewById(R.id.confirm);
        cancelButton = (Button) dialogView.findViewById(R.id.cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        // Back presses and touches outside do not close the dialog; only dismiss() does.
        dialog.setCancelable(false);
    }

    public void setContent(String title, String message, String leftString, String rightString) {
        titleView.setText(title);
        messageView.setText(message);
        // A null or empty label hides that button; if both labels are empty the dialog shows no
        // buttons at all.
        if (TextUtils.isEmpty(leftString)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(leftString);
            cancelButton.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(rightString)) {
            confirmButton.setVisibility(View.GONE);
        } else {
            confirmButton.setText(rightString);
            confirmButton.setVisibility(View.VISIBLE);
        }

    }

    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
        // Runs after dialog.show(), so the width goes to the window of the visible dialog.
        // Multiplying before dividing keeps int precision: 1080 px gives 9720 / 10 = 972 px, and
        // 1081 px also truncates to 972.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        int width = context.getResources().getDisplayMetrics().widthPixels * 9 / 10;
        params.width = width;
        dialog.getWindow().setAttributes(params);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps do nothing and the dialog stays open.
        switch (v.getId()) {
            case R.id.confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            case R.id.cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            default:
                break;
        }
    }
}
