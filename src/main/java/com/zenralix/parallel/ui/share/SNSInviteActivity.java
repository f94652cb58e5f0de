package com.zenralix.parallel.ui.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.ui.tour.RatingGuideActivity;

/**
 * After a cloned social app has been used a few times (SnsInviteReceiver counts), offers to share
 * the app with friends through it.
 */
public class SNSInviteActivity extends Activity implements View.OnClickListener {
    public static final ComponentName FACEBOOK_COMPONENT = new ComponentName("com.facebook.katana", "com.facebook.katana.LoginActivity");
    public static final ComponentName TWITTER_COMPONENT = new ComponentName("com.twitter.android", "com.twitter.android.StartActivity");

    public static void start(Context context, String packageName) {
        Intent intent = new Intent(context, SNSInviteActivity.class);
        intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt);
        ((TextView) findViewById(R.id.title)).setText(R.string.sns_invite_message);
        RatingGuideActivity.bindButton(this, R.id.prompt_positive, R.string.invite_friends);
        RatingGuideActivity.bindButton(this, R.id.prompt_negative, R.string.button_no_thanks);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prompt_positive) {
            ShareActivity.startShare(this, getIntent().getStringExtra("EXTRA_PACKAGE_NAME"));
        }
        finish();
    }
}
