/*
 * Shows a browser guide for the package passed to launch and reports the user's choice to the
 * caller through result codes. Continue returns 201. Start returns 202 and also sets
 * has_used_parallel_browser. The package name and launch source decide the continue button's text,
 * or replace the button with a browser icon hint. Each opening removes the package from the stored
 * dual_app_browser_guide_set.
 */
package com.zenralix.parallel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.util.Set;

public class BrowserGuideActivity extends LBEActivity {
    private View browserIconGuide;
    private TextView continueButton;
    private String packageName = "";
    private TextView startButton;

    /**
     * Starts the guide for a result with request code 200; the guide answers with result 201 or
     * 202.
     */
    public static void launch(Activity activity, String packageName, String launchSource) {
        Intent intent = new Intent(activity, BrowserGuideActivity.class);
        intent.addFlags(536870912);
        intent.putExtra("package_name", packageName);
        intent.putExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE", launchSource);
        activity.startActivityForResult(intent, 200);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Called before setContentView so the guide opens with no transition.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_browser_guide);
        Intent intent = getIntent();
        if (intent != null) {
            this.packageName = intent.getStringExtra("package_name");
        }
        String stringExtra = intent.getStringExtra("com.zenralix.parallel.EXTRA_LAUNCH_SOURCE");
        Analytics.logBrowserGuideShown(this.packageName, stringExtra);
        this.browserIconGuide = findViewById(R.id.browser_guide_browser_icon);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.browser_guide_content_container);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
        // The content container fills the screen height minus the status bar height; the cast
        // assumes its parent is a FrameLayout.
        layoutParams.height = DisplayUtils.getScreenHeight() - ViewUtils.getStatusBarHeight(this);
        linearLayout.setLayoutParams(layoutParams);
        final BrowserGuideActivity activity = this;
        this.continueButton = (TextView) findViewById(R.id.browser_guide_continue_btn);
        this.continueButton.setVisibility(0);
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Analytics.logBrowserGuideClick("parallel", activity.packageName, "continue");
                activity.setResult(201);
                activity.finish();
            }
        });
        // There are three cases. With no package and source byBrowserIcon, continue is hidden (8)
        // and the icon hint is shown. With no package from any other source, continue keeps
        // generic upper-case text. With a package, its app label is put into
        // browser_guide_continue_with, and any failure leaves the layout's default text.
        if (TextUtils.isEmpty(this.packageName)) {
            if (TextUtils.equals("byBrowserIcon", stringExtra)) {
                this.continueButton.setVisibility(8);
                this.browserIconGuide.setVisibility(0);
            } else {
                this.browserIconGuide.setVisibility(8);
                this.continueButton.setText(R.string.browser_guide_continue);
                this.continueButton.setAllCaps(true);
            }
        } else {
            try {
                CharSequence appLabel = ViewUtils.getAppLabel(this.packageName);
                String string = getResources().getString(R.string.browser_guide_continue_with, appLabel);
                this.continueButton.setText(string);
            } catch (Exception e) {
                // keep the default button text if the label cannot be resolved
            }
        }
        this.startButton = (TextView) findViewById(R.id.browser_guide_start_btn);
        final BrowserGuideActivity activity2 = this;
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Analytics.logBrowserGuideClick("parallel", activity2.packageName, "start");
                activity2.setResult(202);
                ConfigPreferences.getInstance().putBoolean2("has_used_parallel_browser", true);
                activity2.finish();
            }
        });
        String guidedPackage = this.packageName;
        // The package is removed and the set is written back only when the set is non-empty; a
        // null or empty set is left alone.
        Set<String> stringSetWithDefault = ConfigPreferences.getInstance().getStringSetWithDefault("dual_app_browser_guide_set");
        if (stringSetWithDefault != null && stringSetWithDefault.size() > 0) {
            stringSetWithDefault.remove(guidedPackage);
            ConfigPreferences.getInstance().putStringSet2("dual_app_browser_guide_set", stringSetWithDefault);
        }
    }
}
