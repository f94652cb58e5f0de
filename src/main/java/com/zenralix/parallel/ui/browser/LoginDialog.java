/*
 * Wraps a non-cancelable alert dialog, built from the login_dialog layout, that collects a
 * username and password for a LoginListener. The constructor inflates the view, wires the confirm
 * and cancel buttons and creates the dialog. show() then displays it, focuses the username field
 * and logs an analytics event. Each button notifies the listener and then dismisses the dialog.
 */
package com.zenralix.parallel.ui.browser;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.utility.DisplayUtils;

public final class LoginDialog {
    private EditText usernameEdit;
    private EditText passwordEdit;
    private LoginListener listener;
    private TextView confirmButton;
    private TextView cancelButton;
    private AlertDialog dialog;
    private Context context;

    public interface LoginListener {
        void onCancel();

        void onLogin(String str, String str2);
    }

    public LoginDialog(Context context, LoginListener loginListener) {
        this.context = context;
        this.listener = loginListener;
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.login_dialog, null);
        this.usernameEdit = (EditText) viewGroup.findViewById(R.id.username);
        this.passwordEdit = (EditText) viewGroup.findViewById(R.id.password);
        this.confirmButton = (TextView) viewGroup.findViewById(R.id.confirm);
        this.cancelButton = (TextView) viewGroup.findViewById(R.id.cancel);
        if (DisplayUtils.isRtl()) {
            // Gravity.RIGHT | Gravity.CENTER_VERTICAL
            this.passwordEdit.setGravity(21);
        }
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String username = LoginDialog.this.usernameEdit.getText().toString();
                String password = LoginDialog.this.passwordEdit.getText().toString();
                // The listener gets the raw text, which may be empty; the dialog is dismissed
                // whether or not a listener was set.
                if (!(username == null || password == null || LoginDialog.this.listener == null)) {
                    LoginDialog.this.listener.onLogin(username, password);
                }
                // The dialog field is read at click time, after the constructor has assigned it
                // below.
                LoginDialog.this.dialog.dismiss();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Requires a non-null listener.
                LoginDialog.this.listener.onCancel();
                LoginDialog.this.dialog.dismiss();
            }
        });
        this.dialog = new AlertDialog.Builder(this.context).setView(viewGroup).create();
        // Back presses and outside touches cannot close the dialog, so it ends only through
        // confirm or cancel.
        this.dialog.setCancelable(false);
    }

    public final void show() {
        this.dialog.show();
        this.usernameEdit.requestFocus();
        Analytics.logEvent("event_browser_show_login_dialog");
    }
}
