package com.zenralix.parallel.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with one or two buttons in a floating window, shown from outside any activity (for
 * example when a clone crashed). getCloseMethod tells how it was closed: "positive",
 * "negative" or "back".
 */
public class FloatDialog extends BaseFloatWindow {

    private final CharSequence message;
    private final CharSequence positiveText;
    private final WindowButtonClickListener positiveListener;
    private final CharSequence negativeText;
    private final WindowButtonClickListener negativeListener;
    private String closeMethod;

    FloatDialog(Context context, CharSequence message, CharSequence positiveText,
                WindowButtonClickListener positiveListener, CharSequence negativeText,
                WindowButtonClickListener negativeListener) {
        super(context);
        this.message = message;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        this.negativeText = negativeText;
        this.negativeListener = negativeListener;
    }

    /**
     * Shows the dialog. A null negative text leaves the second button out.
     */
    public static FloatDialog show(Context context, CharSequence message, CharSequence positiveText,
                                   WindowButtonClickListener positiveListener, CharSequence negativeText,
                                   WindowButtonClickListener negativeListener,
                                   FloatWindowDismissListener dismissListener) {
        FloatDialog dialog = new FloatDialog(context, message, positiveText, positiveListener,
                negativeText, negativeListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        dialog.setEnableBackEvent(true);
        return dialog;
    }

    public String getCloseMethod() {
        return closeMethod;
    }

    @Override
    protected void onBackPressed() {
        closeMethod = "back";
        super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(20 * density);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        card.setBackgroundDrawable(background);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.DKGRAY);
        card.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        if (negativeText != null) {
            buttons.addView(createButton(context, negativeText, negativeListener, "negative"));
        }
        buttons.addView(createButton(context, positiveText, positiveListener, "positive"));
        card.addView(buttons);

        FrameLayout root = new FrameLayout(context);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.leftMargin = padding;
        cardParams.rightMargin = padding;
        root.addView(card, cardParams);
        return root;
    }

    private Button createButton(Context context, CharSequence text, final WindowButtonClickListener listener,
                                final String method) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMethod = method;
                if (listener != null) {
                    listener.onClick(FloatDialog.this);
                } else {
                    hide();
                }
            }
        });
        return button;
    }

    @Override
    public WindowManager.LayoutParams onCreateLayoutParams() {
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.dimAmount = 0.5f;
        return params;
    }
}
