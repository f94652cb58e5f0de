package com.zenralix.parallel.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zenralix.parallel.AdManager;
import com.zenralix.parallel.FeedbackResponse;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.BaseFragment;

/**
 * The feedback form: what happened and an optional email, sent to the server's "feedback"
 * service. An empty text is not sent; the screen closes once the server took the report.
 */
public final class FeedbackFragment extends BaseFragment implements View.OnClickListener {
    private EditText contentView;
    private EditText emailView;
    private View sendButton;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        contentView = (EditText) view.findViewById(R.id.feedback_content);
        emailView = (EditText) view.findViewById(R.id.feedback_email);
        sendButton = view.findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(this);
        return view;
    }

    public boolean hasEmailInput() {
        return emailView != null && !TextUtils.isEmpty(emailView.getText());
    }

    public void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        final String content = contentView.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(getActivity(), R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        sendButton.setEnabled(false);
        final Context context = getActivity().getApplicationContext();
        final String email = emailView.getText().toString().trim();
        new AsyncTask<Void, Void, FeedbackResponse>() {
            @Override
            protected FeedbackResponse doInBackground(Void... params) {
                return AdManager.AdPolicy.sendFeedback(context,
                        AdManager.AdPolicy.buildFeedbackRequest(context, "feedback", null, content, email, null));
            }

            @Override
            protected void onPostExecute(FeedbackResponse response) {
                boolean sent = response != null && response.status == 1;
                Toast.makeText(context, sent ? R.string.feedback_sent : R.string.feedback_send_failed, Toast.LENGTH_SHORT).show();
                if (!isAdded()) {
                    return;
                }
                if (sent) {
                    getActivity().finish();
                } else {
                    sendButton.setEnabled(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
