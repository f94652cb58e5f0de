/*
 * Shares a promotional link, and for some apps an image, either from a grid of targets or directly
 * for a single package. onCreate either shares at once when a package name extra is present, or
 * shows the grid and starts AppShareLoader, whose onLoadFinished fills a ShareTargetAdapter.
 * Picking an item calls shareWith. It checks availability, builds an ACTION_SEND intent, attaches
 * a generated PNG for some apps, and launches it directly for outer targets or through
 * MiddlewareActivity for inner ones. Both paths end in finish, which logs an analytics event if
 * hasShared was never set.
 */
package com.zenralix.parallel.ui.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.doubleagent.utility.PackageManagerEx;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.config.Configuration;
import com.zenralix.doubleagent.config.IntentMaker;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.ui.MiddlewareActivity;
import com.zenralix.parallel.ui.share.AppShareLoader.ShareTarget;
import com.zenralix.parallel.widgets.ParallelIconView;
import com.zenralix.parallel.widgets.smoothprogressbar.CircularProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareActivity extends LBEActivity implements AdapterView.OnItemClickListener {
    /**
     * Base name only: localizedImageName prefixes the locale language, and the resulting file is
     * cached under the public Pictures directory.
     */
    private static String imageFileName = "parallel_space_share.png";

    private GridView gridView;
    private CircularProgressBar progressBar;
    private String packageName;
    private String shareText;
    private List<ShareTarget> shareTargets;
    /**
     * Set only after a share intent has been launched; finish reads it to decide whether to log
     * the no-share event.
     */
    private boolean hasShared = false;
    /**
     * True means the direct-share target is treated as outer, the app installed on the device;
     * startShare passes false.
     */
    private boolean isOrigin = true;

    /**
     * Raw LoaderCallbacks type, so results arrive as Object and are cast to List in
     * onLoadFinished.
     */
    private LoaderManager.LoaderCallbacks<List<ShareTarget>> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public final Loader<List<ShareTarget>> onCreateLoader(int id, Bundle bundle) {
            return new AppShareLoader(ShareActivity.this);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object result) {
            List list = (List) result;
            // A null or empty result leaves the progress bar showing and the grid hidden.
            if (list != null && list.size() > 0) {
                shareTargets = list;
                progressBar.setVisibility(View.GONE);
                // A delay of 0.5 times the 100 ms child animation starts each grid cell 50 ms
                // after the previous one; order 0 animates the cells in normal order.
                LayoutAnimationController lac = new LayoutAnimationController(getAnimationSet(), 0.5f);
                lac.setInterpolator(new DecelerateInterpolator());
                lac.setOrder(0);
                gridView.setLayoutAnimation(lac);
                gridView.setAdapter(new ShareTargetAdapter(ShareActivity.this, shareTargets));
                gridView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {

        }
    };

    /**
     * Always marks the target as inner. onCreate therefore shares the given package through the
     * parallel space and closes without showing the grid.
     */
    public static void startShare(Activity activity, String packageName) {
        Intent shareIntent = new Intent(activity, ShareActivity.class);
        shareIntent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        shareIntent.putExtra("EXTRA_IS_ORIGIN", false);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(shareIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animations open the activity without a transition; finish does the same on exit.
        overridePendingTransition(0, 0);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
        // Defaults to true, meaning outer, when the extra is absent.
        isOrigin = intent.getBooleanExtra("EXTRA_IS_ORIGIN", true);
        shareText = getResources().getString(R.string.text_share_prompt_text);
        // Direct-share path: the package name doubles as the label shown in any warning toast, and
        // icon 0 is never displayed.
        if (!TextUtils.isEmpty(packageName)) {
            ShareTarget target = new ShareTarget(packageName, 0, isOrigin, packageName);
            shareWith(target);
            finish();
            return;
        }

        setContentView(R.layout.activity_share);
        TextView appNameView;
        gridView = ((GridView) findViewById(R.id.gridView));
        progressBar = ((CircularProgressBar) findViewById(R.id.progressBar));
        appNameView = ((TextView) findViewById(R.id.app_name));
        findViewById(R.id.share_header);
        gridView.setOnItemClickListener(this);

        appNameView.setText(getResources().getString(R.string.en_app_name));
        ParallelIconView logView = (ParallelIconView) findViewById(R.id.icon);
        logView.setPadding(0, 0, 0, 0);
        logView.setBackgroundResource(0);
        logView.setImageDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        // Loader id 10; initLoader reuses an existing loader with that id, so a configuration
        // change does not rebuild the list.
        getSupportLoaderManager().initLoader(10, null, loaderCallbacks);
    }

    private static String localizedImageName(Resources resources) {
        // For example, an English locale gives "en_parallel_space_share.png", so each language
        // gets its own cached image.
        return resources.getConfiguration().locale.getLanguage() + "_" + imageFileName;
    }

    private static void reportShare(String pkgName, boolean isOuter, boolean success){
        // The analytics type label is chosen by isOuter and passed to Analytics unchanged.
        String type = isOuter ? "平行空间外应用" : "平行空间内应用";
        Analytics.logShare(pkgName, type, success);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes shareTargets directly, matching the adapter order. The activity
        // closes after every click, whether or not the share went through.
        shareWith(shareTargets.get(position));
        finish();
    }

    private void shareWith(ShareTarget target) {
        boolean unavailable = false;
        // An outer target needs the app installed on the device. An inner one needs PackageClient
        // to report it as a plugin package for the current mdServer flag. Either failure shows a
        // toast with target.label formatted in and reports a failed share.
        if (!isPackageInstalled(target.packageName) && target.isOuter) {
            String warning = getResources().getString(R.string.share_prompt_uninstalled);
            String warningFormat = String.format(warning, target.label);
            showToast(warningFormat);
            unavailable = true;
        }else if ((!target.isOuter &&
                !PackageClient.getInstance(DAApp.getInstance()).isPluginPackage(DAApp.getInstance()
                        .getMdServerFlag(), target.packageName))) {
            String warning = getResources().getString(R.string.share_prompt_disabled);
            String warningFormat = String.format(warning, target.label);
            showToast(warningFormat);
            unavailable = true;
        }
        if (unavailable) {
            reportShare(target.packageName, target.isOuter, false);
            return;
        }

        // Formats the target's share link into the prompt string; for an unknown package the link
        // is empty.
        String shareText = String.format(this.shareText, target.shareUrl);

        String imagePath = getShareImagePath(this, localizedImageName(getResources()));
        // A missing image only triggers a warning; the share goes on as plain text.
        if (imagePath == null) {
            Toast.makeText(this, R.string.share_image_unavailable, Toast.LENGTH_SHORT).show();
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The image is attached only when the package name contains "facebook" or "whatsapp";
        // every other target sends text only.
        boolean allowImage = target.packageName.contains("facebook") || target.packageName.contains("whatsapp");
        if (TextUtils.isEmpty(imagePath) || !allowImage) {
            sendIntent.setType("text/plain");
        } else {
            File imageFile = new File(imagePath);
            // If the path exists but is not a regular file, no MIME type is set on the intent.
            if (imageFile.exists() && imageFile.isFile()) {
                sendIntent.setType("image/png");
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            }
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setPackage(target.packageName);

        PackageManagerEx query = new PackageManagerEx(DAApp.getInstance());
        // Resolution goes through PackageManagerEx built on DAApp rather than this activity's
        // package manager, and only the first match is kept.
        List<ResolveInfo> shareActivitiesInfo = query.queryIntentActivities(sendIntent, 0);
        target.resolveInfo = shareActivitiesInfo != null && shareActivitiesInfo.size() > 0 ? shareActivitiesInfo.get(0) : null;
        if (target.isOuter) {
            String pkgName = target.packageName;
            // With a resolved activity name the intent becomes explicit; without one, the package
            // restriction set above stays in place.
            String name = target.resolveInfo != null ? target.resolveInfo.activityInfo.name : null;
            if (TextUtils.isEmpty(name)) {
                sendIntent.setPackage(pkgName);
            } else {
                sendIntent.setComponent(new ComponentName(pkgName, name));
            }
            startActivity(sendIntent);
        } else {
            // If nothing in the parallel space resolves the intent, the share ends silently: no
            // toast, no report, and hasShared stays false.
            if (target.resolveInfo == null) {
                return;
            }
            launchShareIntent(this, DAApp.getInstance().getMdServerFlag(), target.resolveInfo, sendIntent);
        }
        // Reached only after an intent was started, so only launched shares are reported as
        // successes and set hasShared.
        reportShare(target.packageName, target.isOuter,true);
        hasShared = true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * mapped to false.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            if (info != null)
                return true;
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * The stream URI is rewritten to the path returned by IOUtils.nativeRedirectMediaPath only
     * when all three hold: the intent lacks the inner-share flag, it carries EXTRA_STREAM, and its
     * MIME type starts with one of Configuration.SHARE_MULTI_MEDIA_TYPES. Only file-scheme URIs
     * are rewritten, and a null result keeps the old URI. The intent is then made explicit and
     * handed, with userId and the resolve info, to MiddlewareActivity.
     */
    private static void launchShareIntent(Activity activity, int userId, ResolveInfo resolve, Intent send) {
        if (IntentMaker.decodeShareInnerFlag(send) || !send.hasExtra(Intent.EXTRA_STREAM)) {
            //nothing
        } else {
            {
                boolean isDirShare = false;
                for (String type : Configuration.SHARE_MULTI_MEDIA_TYPES) {
                    if (send.getType().toLowerCase().startsWith(type)) {
                        isDirShare = true;
                        break;
                    }
                }
                if (isDirShare) {
                    Uri fileUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (fileUri != null && "file".equals(fileUri.getScheme())) {
                        String filePath = fileUri.getPath();
                        if (filePath != null) {
                            String newPath = IOUtils.nativeRedirectMediaPath(filePath, true);
                            if (newPath != null) {
                                Uri newUri = Uri.fromFile(new File(newPath));
                                send.putExtra(Intent.EXTRA_STREAM, newUri);
                            }
                        }
                    }
                }
            }
        }
        send.setPackage(resolve.activityInfo.packageName);
        String targetActivity = resolve.activityInfo.targetActivity;
        // targetActivity is set only for activity-alias entries; otherwise the activity's own name
        // is the component.
        if (TextUtils.isEmpty(targetActivity)) {
            targetActivity = resolve.activityInfo.name;
        }
        send.setComponent(new ComponentName(resolve.activityInfo.packageName, targetActivity));
        MiddlewareActivity.launchFromActivity(activity, userId, send, resolve, "share");
    }

    @Override
    public void finish() {
        if (!hasShared) {
            Analytics.logEvent("event_share_noshare_out");
        }
        super.finish();
        // Called after super.finish so the exit transition is suppressed too.
        overridePendingTransition(0, 0);
    }

    /**
     * Each cell fades from transparent to opaque while sliding up from half its own height to its
     * final place, both over 100 ms with deceleration.
     */
    private static AnimationSet getAnimationSet() {
        AnimationSet as = new AnimationSet(true);
        Animation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(100);
        as.addAnimation(alpha);

        Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(100);
        as.addAnimation(translate);
        as.setInterpolator(new DecelerateInterpolator());
        return as;
    }

    /**
     * Returns the path of a cached or newly drawn PNG in the public Pictures directory. It returns
     * null when external storage is not mounted, the directory cannot be made, drawing runs out of
     * memory, the file cannot be opened, or compression fails.
     */
    private static String getShareImagePath(Context context, String fileName) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        boolean dirReady = false;
        try {
            dirReady = dir.exists() || dir.mkdir();
        } catch (Exception ignore) {
        }
        if (!dirReady) {
            return null;
        }
        File imageFile = new File(dir, fileName);
        // An existing file is reused as is, so changes to the drawing below only affect files not
        // yet on disk.
        if (imageFile.exists()) {
            return imageFile.getAbsolutePath();
        }
        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            // Only the image for the current locale is drawn
            if (localizedImageName(context.getResources()).equals(fileName)) {
                Resources resources = context.getResources();
                // Fixed 720 by 1280 canvas; every offset below is in these pixels.
                bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint p = new Paint();
                canvas.drawColor(resources.getColor(R.color.share_image_background_color));
                Bitmap logo = BitmapFactory.decodeResource(resources, R.drawable.ic_space_logo_common);
                // The logo is centered horizontally at the top; for example, a 300 px wide logo
                // starts at x 210.
                canvas.drawBitmap(logo, (720 - logo.getWidth()) / 2, 0, p);
                Bitmap icon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher_play);
                Rect src = new Rect();
                src.set(0, 0, icon.getWidth(), icon.getHeight());
                Rect dest = new Rect();
                // The app icon is scaled into a 108 by 115 box from x 302 to 410 and y 150 to 265.
                dest.set(302, 150, 410, 265);
                canvas.drawBitmap(icon, src, dest, p);
                p.setColor(Color.WHITE);
                p.setAntiAlias(true);
                p.setTextSize(50);
                String appName = resources.getString(R.string.app_name);
                // Centered horizontally with its baseline at y 375.
                canvas.drawText(appName, (720 - (int) p.measureText(appName)) / 2, 375, p);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(30);
                textPaint.setColor(Color.WHITE);
                textPaint.setAntiAlias(true);
                canvas.save();
                // The 40 px shift plus the 640 px layout width leave a 40 px margin on each side;
                // save and restore undo the shift for the later draws.
                canvas.translate(40, 445);
                StaticLayout layout = new StaticLayout(resources.getString(R.string.ads_showtext), textPaint, 640, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                layout.draw(canvas);
                canvas.restore();

                Bitmap bkBottom = BitmapFactory.decodeResource(resources, R.drawable.bk_share_image_bottom);
                // The bottom 148 rows of the background are cropped and the rest is anchored to
                // the canvas bottom. For example, a 400 px tall image gives bottomH 1028 and draws
                // source rows 0 to 252 into y 1028 to 1280.
                int bottomH = 1280 - bkBottom.getHeight() + 148;
                src.set(0, 0, bkBottom.getWidth(), bkBottom.getHeight() - 148);
                dest.set((720 - bkBottom.getWidth()) / 2, bottomH, (720 - bkBottom.getWidth()) / 2 + bkBottom.getWidth(), 1280);
                canvas.drawBitmap(bkBottom, src, dest, p);

                Bitmap qrCode = BitmapFactory.decodeResource(resources, R.drawable.bk_share_image_qr_code);
                src.set(0, 0, qrCode.getWidth(), qrCode.getHeight());
                // The QR code sits 153 px above bottomH and is inset 5 px on each side, so it is
                // drawn 10 px narrower than its source.
                dest.set((720 - qrCode.getWidth()) / 2 + 5, bottomH - 153, (720 - qrCode.getWidth()) / 2 + qrCode.getWidth() - 5, qrCode.getHeight() + bottomH - 153);
                canvas.drawBitmap(qrCode, src, dest, p);
                // Its last 5 source rows are stretched from under the QR code down to the canvas
                // bottom to fill any gap.
                src.set(0, qrCode.getHeight() - 5, qrCode.getWidth(), qrCode.getHeight());
                dest.set((720 - qrCode.getWidth()) / 2 + 5, bottomH - 153 + qrCode.getHeight(), (720 - qrCode.getWidth()) / 2 + qrCode.getWidth() - 5, 1280);
                canvas.drawBitmap(qrCode, src, dest, p);
            }
            // bitmap stays null when fileName is not the current locale's name, so nothing is
            // written and null is returned.
            if (bitmap != null) {
                out = new FileOutputStream(imageFile);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    return imageFile.getAbsolutePath();
                }
            }
        } catch (OutOfMemoryError oom) {
        } catch (FileNotFoundException e) {
        } finally {
            // The finally block also runs after the early return on success, so the stream is
            // closed on every path.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
