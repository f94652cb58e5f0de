/*
 * Builds the About screen: app name, version, and links to the contact, privacy, volunteer and
 * special thanks pages. The volunteer entry is shown only for languages in a resource array. Two
 * hidden long presses lead to tools gated by DisplayUtils.isDebugBuild(). The version opens a
 * dialog of device and build details. The app name starts loader id 0, whose PluginInstallLoader
 * scans Downloads for APKs and records them through AppInstallManager, and whose
 * PluginInstallCallbacks toast when the scan ends.
 */
package com.zenralix.parallel.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.parallel.R;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.ui.volunteer.VolunteerActivity;
import com.zenralix.parallel.utility.AbstractResultLoader;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class AboutActivity extends LBEActivity implements View.OnClickListener {
    private TextView appNameView;
    private TextView contactView;
    private TextView privacyView;
    private ImageView logoView;
    private TextView specialThanksView;
    private Toolbar toolbar;
    private TextView versionView;
    private TextView volunteerView;

    /**
     * Holds the context weakly so a pending load does not keep the activity alive. Once the
     * context has been collected, the finish toast is skipped.
     */
    static final class PluginInstallCallbacks implements LoaderManager.LoaderCallbacks<Object> {
        private WeakReference<Context> contextRef;

        public PluginInstallCallbacks(WeakReference<Context> context) {
            this.contextRef = context;
        }

        @Override
        public final Loader<Object> onCreateLoader(int id, Bundle bundle) {
            // The loader manager calls this only when no loader with this id exists yet.
            return new PluginInstallLoader(this.contextRef.get());
        }

        @Override
        public final void onLoadFinished(Loader<Object> loader, Object obj) {
            Context context = this.contextRef.get();
            if (context != null) {
                Toast.makeText(context, "plugin install success.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public final void onLoaderReset(Loader<Object> loader) {
        }
    }

    static final class PluginInstallLoader extends AbstractResultLoader<Object> {
        /**
         * Reads package details from APK files on disk by archive path.
         */
        private PackageManagerEx packageReader = null;

        public PluginInstallLoader(Context context) {
            super(context);
            this.packageReader = new PackageManagerEx(context);
        }

        // Registers APKs found in the public Downloads folder that are not yet recorded.
        @Override
        public final Object loadInBackground() {
            // Nothing is scanned unless external storage reports the mounted state. The result is
            // always null, so the callbacks learn only that the scan ended.
            if (TextUtils.equals("mounted", Environment.getExternalStorageState())) {
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (externalStoragePublicDirectory != null) {
                    // Only regular files ending in .apk pass. listFiles gives null when the folder
                    // cannot be read, and the next check handles that.
                    File[] listFiles = externalStoragePublicDirectory.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isFile() && file.getName().endsWith(".apk");
                        }
                    });
                    if (listFiles != null && listFiles.length > 0) {
                        for (File file : listFiles) {
                            // Files that yield no package info are skipped. Packages whose name
                            // contains com.zenralix.parallel are never recorded. Packages that already
                            // have a record are left out, so rescans add no duplicates.
                            PackageInfo packageArchiveInfo = this.packageReader.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                            if (packageArchiveInfo != null
                                    && !packageArchiveInfo.packageName.contains("com.zenralix.parallel")
                                    && !AppInstallManager.getInstance().hasInstallRecord(packageArchiveInfo.packageName)) {
                                // Each record carries the value of getMdServerFlag(), the package
                                // name and the APK's absolute path.
                                AppInstallManager.getInstance().addInstallRecord(DAApp.getInstance().getMdServerFlag(), packageArchiveInfo.packageName, file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected final void onStartLoading() {
            super.onStartLoading();
            Toast.makeText(getContext(), "start install plugin", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_about);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        setTitleOnly(getString(R.string.about));
        this.logoView = (ImageView) findViewById(R.id.logo);
        this.logoView.setOnClickListener(this);
        // This app's own package info supplies the version name set below.
        PackageInfo packageInfo = ViewUtils.getPackageInfo(this, getPackageName());
        this.appNameView = (TextView) findViewById(R.id.app_name);
        this.versionView = (TextView) findViewById(R.id.app_version);
        this.appNameView.setText(R.string.app_name);
        this.appNameView.setOnLongClickListener(new View.OnLongClickListener() {
            // Scans the Downloads folder for APKs to record as plugin installs; only in debug mode.
            @Override
            public boolean onLongClick(View v) {
                startPluginInstallLoader(AboutActivity.this);
                return true;
            }
        });
        this.versionView.setText(getString(R.string.about_version, new Object[]{packageInfo.versionName}));
        this.versionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDebugInfoDialog(AboutActivity.this);
                return true;
            }
        });
        this.contactView = (TextView) findViewById(R.id.about_contact);
        this.contactView.setOnClickListener(this);
        this.volunteerView = (TextView) findViewById(R.id.about_volunteer);
        this.volunteerView.setOnClickListener(this);
        this.privacyView = (TextView) findViewById(R.id.about_privacy);
        this.privacyView.setOnClickListener(this);
        this.specialThanksView = (TextView) findViewById(R.id.about_special_thanks);
        this.specialThanksView.setOnClickListener(this);
        // The volunteer entry is hidden (8) unless the locale's language code, for example en, is
        // listed in volunteer_languages.
        String language = getResources().getConfiguration().locale.getLanguage();
        if (!Arrays.asList(getResources().getStringArray(R.array.volunteer_languages)).contains(language)) {
            this.volunteerView.setVisibility(8);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the stored fields. A click on the logo, which also
        // registers this listener, matches none and does nothing.
        if (this.contactView == view) {
            ViewUtils.openUrl(this, getString(R.string.url_contact));
        } else if (this.privacyView == view) {
            ViewUtils.openUrl(this, getString(R.string.url_privacy_policy));
        } else if (this.specialThanksView == view) {
            launchActivity(SpecialThanksActivity.class);
            Analytics.logEvent("event_click_about_specialthanks");
        } else if (this.volunteerView == view) {
            launchActivity(VolunteerActivity.class);
            Analytics.logEvent("event_click_about_volunteer");
        }
    }

    // Shows device and build details; only in debug mode.
    static void showDebugInfoDialog(AboutActivity activity) {
        if (DisplayUtils.isDebugBuild()) {
            // Builds a plain text report with one key:value pair per line. It draws on display
            // metrics, fixed build strings, device identifiers and Build fields, and shows the
            // result in a dialog with no buttons.
            StringBuffer buffer = new StringBuffer();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            buffer.append("ScreenWidth:").append(displayMetrics.widthPixels).append("\n");
            buffer.append("ScreenHeight:").append(displayMetrics.heightPixels).append("\n");
            buffer.append("ScreenDensity:").append(displayMetrics.density).append("\n");
            buffer.append("DensityDPI:").append(displayMetrics.densityDpi).append("\n");
            buffer.append("VersionName:3.1.7070\n");
            buffer.append("VersionCode:34\n");
            buffer.append("CommitHash:a7cbf279c0b566b7a3e24ddf0f5b141ee1da3882\n");
            buffer.append("Channel:P1\n");
            buffer.append("GoogleADID:").append(DisplayUtils.getAdvertisingId(activity)).append("\n");
            buffer.append("UserDimen:").append(Analytics.getUserDimension(activity)).append("\n");
            buffer.append("VersionTag:rel_intl_2.2.4961\n");
            buffer.append("AndroidID:").append(DisplayUtils.getAndroidId(activity)).append("\n");
            buffer.append("Build.MANUFACTURER:").append(Build.MANUFACTURER).append("\n");
            buffer.append("Build.MODEL:").append(Build.MODEL).append("\n");
            buffer.append("Build.PRODUCT:").append(Build.PRODUCT).append("\n");
            buffer.append("Build.VERSION.RELEASE:").append(Build.VERSION.RELEASE).append("\n");
            buffer.append("Build.VERSION.SDK_INT:").append(Build.VERSION.SDK_INT).append("\n");
            new AlertDialog.Builder(activity).setMessage(buffer).show();
        }
    }

    // Starts or restarts the plugin install loader; only in debug mode.
    static void startPluginInstallLoader(AboutActivity activity) {
        if (DisplayUtils.isDebugBuild()) {
            // Loader id 0 is the only id used here. The first call creates the loader with fresh
            // callbacks. Later calls find the existing loader and mark its content changed, which
            // makes a started loader scan again.
            Loader loader = activity.getSupportLoaderManager().getLoader(0);
            if (loader == null) {
                activity.getSupportLoaderManager().initLoader(0, null, new PluginInstallCallbacks(new WeakReference<>(activity)));
            } else {
                loader.onContentChanged();
            }
        }
    }
}
