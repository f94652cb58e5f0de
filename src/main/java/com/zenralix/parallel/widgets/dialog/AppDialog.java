package com.zenralix.parallel.widgets.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/**
 * The app's alert dialog: icon, title, message or a custom view, and up to two buttons, built
 * with AppDialogBuilder.
 */
public class AppDialog extends AlertDialog {

    /**
     * Reaches the dialog's parts once it is shown.
     */
    public final Controller controller = new Controller();

    public final class Controller {
        public Button getPositiveButton() {
            return getButton(BUTTON_POSITIVE);
        }
    }

    AppDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class AppDialogBuilder {
        private final Context context;
        private int theme;
        private int iconId;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnDismissListener dismissListener;

        public AppDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Uses the light alert-dialog theme whatever the context's theme.
         */
        public AppDialogBuilder withDefaultStyle() {
            theme = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
            return this;
        }

        /**
         * Leaves the title out.
         */
        public AppDialogBuilder noTitle() {
            title = null;
            return this;
        }

        public AppDialogBuilder setIcon(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public AppDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public AppDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AppDialogBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public AppDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            return this;
        }

        public AppDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            return this;
        }

        public AppDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AppDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public AppDialog create() {
            AppDialog dialog = new AppDialog(context, theme);
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveTextId != 0) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            }
            if (negativeTextId != 0) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        public AppDialog show() {
            AppDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
