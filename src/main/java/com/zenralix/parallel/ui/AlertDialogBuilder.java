package com.zenralix.parallel.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenralix.parallel.R;

/**
 * An AlertDialog whose body is a layout of the app's own: the header image goes into its
 * R.id.image and the message into its R.id.message.
 */
public final class AlertDialogBuilder extends AlertDialog.Builder {
    private View contentView;

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder setContentLayout(int layoutId) {
        contentView = LayoutInflater.from(getContext()).inflate(layoutId, null);
        setView(contentView);
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public AlertDialogBuilder setHeaderImage(int drawableId) {
        ((ImageView) contentView.findViewById(R.id.image)).setImageResource(drawableId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        ((TextView) contentView.findViewById(R.id.message)).setText(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        return setMessage(getContext().getText(messageId));
    }
}
