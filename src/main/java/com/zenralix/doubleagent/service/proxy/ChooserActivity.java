/*
 * Implements a chooser screen on top of ResolverActivity. It reads the target intent, the title
 * and any extra initial intents from a chooser intent and hands them to the resolver. When a
 * component is picked, it reports that component back through the caller's IntentSender.
 * isChooserIntent lets other code test an intent for the chooser action, caching the platform's
 * chooser action string on first use.
 */
package com.zenralix.doubleagent.service.proxy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenralix.doubleagent.R;

public class ChooserActivity extends ResolverActivity {

    /**
     * The action is learned by building an empty chooser with Intent.createChooser and caching its
     * action in ACTION_CHOOSER. If that stays empty, Intent.ACTION_CHOOSER is used instead. Any
     * exception, such as from a null intent, gives false.
     */
    public static boolean isChooserIntent(Intent intent) {
        try {
            if (TextUtils.isEmpty(ACTION_CHOOSER)) {
                Intent chooser = Intent.createChooser(new Intent(), "");
                if (chooser != null) {
                    ACTION_CHOOSER = chooser.getAction();
                }
            }
            return TextUtils.equals(TextUtils.isEmpty(ACTION_CHOOSER) ? Intent.ACTION_CHOOSER : ACTION_CHOOSER, intent.getAction());
        } catch (Exception ignore) {

        }
        return false;
    }

    private IntentSender mChosenComponentSender;
    public static String ACTION_CHOOSER;


    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mChosenComponentSender =
                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);

        Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // A missing EXTRA_INTENT, or one that is not an Intent, finishes the activity.
        // super.onCreate(null) is still called because an Activity must call through to super in
        // onCreate.
        if (!(targetParcelable instanceof Intent)) {
            finish();
            super.onCreate(null);
            return;
        }
        Intent target = (Intent) targetParcelable;
        CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            title = getResources().getText(R.string.chooseActivity);
        }
        Intent[] initialIntents = null;
        Parcelable[] pa = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        if (pa != null) {
            initialIntents = new Intent[pa.length];
            for (int i = 0; i < pa.length; i++) {
                // A single non-Intent element aborts the whole chooser in the same way, even if
                // the other elements are valid.
                if (!(pa[i] instanceof Intent)) {
                    finish();
                    super.onCreate(null);
                    return;
                }
                initialIntents[i] = (Intent) pa[i];
            }
        }
        // The title falls back to the chooseActivity string resource when the caller sent none.
        super.onCreate(savedInstanceState, target, title, initialIntents, null, false);
    }

    @Override
    protected void onActivityStarted(ComponentName cn) {
        // Nothing is sent unless the caller supplied EXTRA_CHOSEN_COMPONENT_INTENT_SENDER. A
        // SendIntentException is swallowed.
        if (mChosenComponentSender != null && cn != null) {
            final Intent intent = new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, cn);
            try {
                mChosenComponentSender.sendIntent(ChooserActivity.this, Activity.RESULT_OK, intent,
                        null, null);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }
}
