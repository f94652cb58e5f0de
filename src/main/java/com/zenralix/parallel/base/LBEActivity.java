/*
 * Base activity that sends lookups of one configured shared-preferences name to ConfigPreferences,
 * reports start and stop to Analytics, and adds action-bar and launch helpers. Subclasses that
 * return true from shouldRegisterListener get a RemoteObserver that is registered with
 * PackageClient in onCreate and removed in onDestroy. That observer passes progress events, status
 * text and error text to overridable hooks.
 */
package com.zenralix.parallel.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zenralix.mdremote.common.RemoteObserver;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.ConfigManager;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.ProcessClient;
import com.zenralix.parallel.utility.ConfigPreferences;

public class LBEActivity extends AppCompatActivity {
    private String sharedPrefsName;
    /**
     * Adapter whose only non-empty callbacks are onProgressEvent, onStatusText and onErrorText,
     * each forwarded to the hook of the same name on this activity.
     */
    private RemoteObserver remoteListener;
    /**
     * Set in onCreate, so wasRestored is only meaningful after super.onCreate has run.
     */
    private boolean restored;

    public LBEActivity() {
        remoteListener = new RemoteObserver() {
            @Override
            public final void onProgressEvent(int event, String msg) {
                LBEActivity.this.onProgressEvent(event, msg);
            }

            @Override
            public final void onCommandResult(int code, String data) {
            }

            @Override
            public final void onStatusText(String status) {
                LBEActivity.this.onStatusText(status);
            }

            @Override
            public final void onLogText(String log) {
            }

            @Override
            public final void onErrorText(String error) {
                LBEActivity.this.onErrorText(error);
            }

            @Override
            public final void onProgressState(int event, String msg, boolean done) {
            }

            @Override
            public final void onCommandState(int code, String data, boolean done) {
            }

            @Override
            public final void onRemoteMessage(String message) {
            }

            @Override
            public final void onRemoteState(String message, boolean enabled) {
            }
        };
        this.restored = false;
    }

    /**
     * Empty by default; called only while the listener is registered, which needs
     * shouldRegisterListener to return true.
     */
    public void onProgressEvent(int code, String msg) {
    }

    public void onStatusText(String text) {
    }

    public void onErrorText(String text) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean z;
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated from saved state, for example
        // after a configuration change.
        if (savedInstanceState != null) {
            z = true;
        } else {
            z = false;
        }
        this.restored = z;
        this.sharedPrefsName = ConfigManager.getInstance(this).getSharedPreferencesName();
        // Registration here and removal in onDestroy both ask shouldRegisterListener, so an
        // override must give the same answer in both places or the observer may stay registered.
        if (shouldRegisterListener()) {
            ProcessClient.getInstance(getApplicationContext());
            PackageClient.getInstance(getApplicationContext()).registerObserver(this.remoteListener);
        }
    }

    public final boolean wasRestored() {
        return this.restored;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // super.onCreate runs before sharedPrefsName is set in onCreate, so a call made then finds
        // the field empty and fetches the name here.
        if (TextUtils.isEmpty(this.sharedPrefsName)) {
            this.sharedPrefsName = ConfigManager.getInstance(this).getSharedPreferencesName();
        }
        // Only an exact match is redirected; every other name goes to the normal per-context
        // preferences with the given mode.
        if (TextUtils.equals(this.sharedPrefsName, name)) {
            return ConfigPreferences.getInstance();
        }
        return super.getSharedPreferences(name, mode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onActivityStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shouldRegisterListener()) {
            ProcessClient.getInstance(getApplicationContext());
            PackageClient.getInstance(getApplicationContext()).unregisterObserver(this.remoteListener);
        }
    }

    /**
     * Defaults to false, so the remote observer is neither registered nor removed unless a
     * subclass overrides this.
     */
    public boolean shouldRegisterListener() {
        return false;
    }

    /**
     * Always turns the up indicator on and the home icon off, unlike setupActionBar, which sets
     * both from one flag. Does nothing when no action bar is set.
     */
    public final void setTitleOnly(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    public final void setupActionBar(boolean showAsButton, String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(showAsButton);
            actionBar.setDisplayShowHomeEnabled(showAsButton);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This one fixed item id finishes the activity and consumes the event; any other id goes
        // to the superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts clazz from this activity with one fixed flag added to the intent.
     */
    public final void launchActivity(Class clazz) {
        startActivity(new Intent(this, clazz).addFlags(536870912));
    }
}
