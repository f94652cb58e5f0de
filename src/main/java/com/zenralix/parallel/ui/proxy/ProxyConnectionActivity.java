/*
 * Runs a screen that starts and stops a proxy connection and shows its state on a score circle,
 * status texts and buttons. A connect click enters the scanning state and calls
 * ProxyManager.start(), and ProxyManager answers through onProxyStatus. That callback sets the
 * process-wide DownloadConfig.initialized flag and moves the screen to connected, disconnected or
 * expired. A disconnect click stops the manager, clears the flag, logs the session length and
 * measures ping on a background thread. onResume rebuilds the state from that flag and the stored
 * availability preference. The binder from the bound LocalProxyService is handed to ProxyManager,
 * which is created on the first connect or disconnect click.
 */
package com.zenralix.parallel.ui.proxy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.RevealInfo;
import com.zenralix.parallel.RevealAnimator;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.service.localproxy.LocalProxyService;
import com.zenralix.parallel.service.localproxy.ProxyServiceBinder;
import com.zenralix.parallel.ui.CloneAndIncognitoInstallActivity;
import com.zenralix.parallel.ui.browser.BrowserActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.DownloadConfig;
import com.zenralix.parallel.utility.ViewAnimatorHelper;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.ScoreCircleView;
import com.zenralix.parallel.widgets.circularreveal.widget.RevealFrameLayout;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen listens to its own clicks and receives proxy results as the ProxyManager listener.
 * setState uses four codes: 0 ready to connect, 1 checking, 2 connected, 3 expired.
 */
public class ProxyConnectionActivity extends LBEActivity implements View.OnClickListener, ProxyManager.ProxyListener {
    private static final String KEY_HAS_CONNECT_VPN = "has_connect_vpn";
    /**
     * Holds the wall-clock millis at which a connection succeeded, or 0 when none is active.
     * Disconnect reads it to compute the session length and then resets it.
     */
    private static final String KEY_VPN_LINK_START_TIME = "vpn_link_start_time";
    private Toolbar toolbar;
    /**
     * Its click listener is set only in state 0, so performClick on it does nothing in the other
     * states.
     */
    View connectButton;
    private View disconnectButton;
    private TextView statusText;
    private TextView subtitleText;
    private TextView linkText;
    private ScrollView scrollView;
    private ViewStub guideStub;
    private ScoreCircleView scoreCircle;
    private RevealFrameLayout revealLayout;
    private Interpolator interpolator = new AnimationInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    /**
     * Holds the score circle's size in pixels rather than the screen width. startRevealAnimation
     * uses it as the centre and extent of the reveal.
     */
    private int screenWidth;
    private SpannableString spannableText;
    private Handler handler;
    private LinearLayout disconnectedLayout;
    private LinearLayout connectedLayout;
    private TextView updateButton;
    private TextView browserButton;
    private String source;
    /**
     * Stays null until onServiceConnected runs.
     */
    private ProxyServiceBinder proxyService;
    /**
     * Created on the first connect or disconnect click and reused afterwards, so later clicks
     * reach the same manager.
     */
    private ProxyManager proxyManager;
    private ServiceConnection serviceConnection;

    /**
     * The receiver field has no initializer, so this assignment is the one registered in onCreate.
     * When system dialogs are closed while connected, it clears the proxy indicator.
     */
    public ProxyConnectionActivity() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                        && DownloadConfig.initialized) {
                    ViewUtils.clearProxyIndicator(ProxyConnectionActivity.this);
                }
            }
        };
    }

    /**
     * SINGLE_TOP reuses an instance already on top of the stack instead of stacking a second one.
     * The source extra drives the analytics label, the guide, auto-connect and finish().
     */
    public static void start2(Context context, String source) {
        final Intent intent = new Intent(context, ProxyConnectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("page_source", source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proxy_connection);
        final Intent intent = getIntent();
        if (intent != null) {
            source = intent.getStringExtra("page_source");
        }
        // With no extra, or an empty one, the page is treated as opened from the notification.
        if (TextUtils.isEmpty(source)) {
            source = "fromNotification";
        }
        Analytics.trackProxyPageSource(source);
        handler = new Handler();
        screenWidth = DisplayUtils.getDimensionPixelSize(this, R.dimen.score_circle_size);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        int statusHeight = ViewUtils.getStatusBarHeight(this);
        // Padding the scroll view by the status bar height keeps the content below the status bar.
        scrollView.setPadding(0, statusHeight, 0, 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitleOnly(getString(R.string.proxy_free_proxy_title));
        revealLayout = (RevealFrameLayout) findViewById(R.id.container_layout);
        scoreCircle = (ScoreCircleView) findViewById(R.id.score_circle_view);
        // Starts with the circle full.
        scoreCircle.setPercent(100);
        connectButton = findViewById(R.id.connect_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        statusText = (TextView) findViewById(R.id.status_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        updateButton = (TextView) findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);
        findViewById(R.id.brand_label);
        linkText = (TextView) findViewById(R.id.link_text);
        browserButton = (TextView) findViewById(R.id.browser_button);
        browserButton.setOnClickListener(this);
        connectedLayout = (LinearLayout) findViewById(R.id.connected_layout);
        disconnectedLayout = (LinearLayout) findViewById(R.id.disconnected_layout);
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        final Resources resources = getResources();
        final int linkColor = resources.getColor(R.color.proxy_text_color_status_connecting);
        String clone = resources.getString(R.string.proxy_loading_two_apps_clone);
        String incognito = resources.getString(R.string.proxy_loading_two_apps_incognito_browsing);
        // The two link phrases are formatted into one sentence. Each is then found by indexOf to
        // get its span range.
        String append = resources.getString(R.string.proxy_loading_two_apps, clone, incognito);
        spannableText = new SpannableString(append);
        int start = append.indexOf(clone);
        // If a translation does not contain the phrase verbatim, indexOf gives -1 and that phrase
        // gets no colour or click. For example, "A" at index 10 with length 5 spans 10 to 15.
        if (start != -1) {
            int end = start + clone.length();
            spannableText.setSpan(new ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Page index 0 opens the clone page, and the incognito link below opens index
                    // 1.
                    CloneAndIncognitoInstallActivity.startAtPage(ProxyConnectionActivity.this, true, null, 0, "fromProxyPage");
                    Analytics.trackProxyAction("clone");
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int start1 = append.indexOf(incognito);
        if (start1 != -1) {
            int end1 = start1 + incognito.length();
            spannableText.setSpan(new ForegroundColorSpan(linkColor), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    CloneAndIncognitoInstallActivity.startAtPage(ProxyConnectionActivity.this, true, null, 1, "fromProxyPage");
                    Analytics.trackProxyAction("incognito");
                }
            }, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // SPANNABLE together with LinkMovementMethod set above lets the ClickableSpans receive
        // taps.
        linkText.setText(spannableText, TextView.BufferType.SPANNABLE);
        // The guide is shown at most once per install and never when arriving from the browser.
        // The flag is stored as soon as it is shown, so leaving without tapping "start now" still
        // counts as seen.
        if (!ConfigPreferences.getInstance().getBooleanWithDefault("has_show_proxy_guide")) {
            if (!TextUtils.equals(source, "fromBrowser")) {
                guideStub = (ViewStub) findViewById(R.id.proxy_guide_layout);
                final View inflate = guideStub.inflate();
                guideStub.setVisibility(View.VISIBLE);
                final TextView startNowButton = (TextView) inflate.findViewById(R.id.start_now_button);
                startNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuide();
                    }
                });
                ConfigPreferences.getInstance().putBoolean2("has_show_proxy_guide", true);
                Analytics.logEvent("event_vpn_page_guide_show");
            }
        }
        // This check runs before the flag is reloaded from preferences below, so it uses the
        // static value left from earlier in the process. The one-second delay performs a connect
        // click only if the screen is then in state 0.
        if (TextUtils.equals(source, "fromBrowser") && !DownloadConfig.initialized) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectButton.performClick();
                }
            }, 1000);
        }
        // Restores the connected flag from preferences, which later onResume and the receiver
        // read.
        DownloadConfig.initialized = ConfigPreferences.getInstance().getBooleanWithDefault("vpn_proxy_is_connecting");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                proxyService = ProxyServiceBinder.ProxyServiceStub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE starts LocalProxyService if it is not running. The matching unbind is
        // in onDestroy.
        bindService(new Intent(this, LocalProxyService.class), serviceConnection, BIND_AUTO_CREATE);
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * This runs on every return to the screen, so state is rebuilt without animation. Expired (3)
     * takes priority, then connected (2), otherwise ready (0).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The key is spelled exactly as onProxyStatus writes it when the server reports expiry.
        final boolean available = ConfigPreferences.getInstance().getBooleanWithDefault("vpn_is_availabl");
        if (available) {
            if (DownloadConfig.initialized) {
                setState(2, false);
            } else {
                setState(0, false);
            }
        } else {
            setState(3, false);
        }
        // The indicator follows the connected flag, so it is shown or cleared each time the page
        // resumes.
        if (DownloadConfig.initialized) {
            ViewUtils.showProxyIndicator(this);
        } else {
            ViewUtils.clearProxyIndicator(this);
        }
    }

    /**
     * Nulling guideStub makes onBackPressed fall through to normal back handling afterwards, and
     * repeated calls do nothing.
     */
    final void hideGuide() {
        if (guideStub != null) {
            guideStub.setVisibility(View.GONE);
            guideStub = null;
        }
    }

    /**
     * The circle is re-enabled on every call because only state 3 disables it. animate selects
     * timed transitions over instant ones.
     */
    private void setState(int state, boolean animate) {
        scoreCircle.setEnabled(true);
        final Resources resources = getResources();
        switch (state) {
            case 0:
                connectButton.setOnClickListener(this);
                disconnectButton.setOnClickListener(null);
                // The animated path cross-fades the status text, fades the disconnect button and
                // collapses its reveal. Both end callbacks hide the button, and alpha is restored
                // to 1 so a later state 2 shows it opaque.
                if (animate && !isFinishing()) {
                    final int defaultColor = resources.getColor(android.R.color.white);
                    final int linkColor = resources.getColor(R.color.proxy_text_color_status_connecting);
                    final CharSequence status = resources
                            .getString(R.string.proxy_score_circle_disconnect_text_connect);
                    final AnimatorSet textAnimatorSet =
                            createTextAnimation(statusText.getText(), defaultColor, status, linkColor);
                    final Animator alphaAnimator =
                            ViewAnimatorHelper.animateAlpha(disconnectButton, 600, accelerateInterpolator,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            disconnectButton.setVisibility(View.GONE);
                                            disconnectButton.setAlpha(1f);
                                        }
                                    }, 1f, 0f);
                    startRevealAnimation(disconnectButton, false, new Runnable() {
                        @Override
                        public void run() {
                            disconnectButton.setVisibility(View.GONE);
                        }
                    });
                    textAnimatorSet.start();
                    alphaAnimator.start();
                } else {
                    disconnectButton.setVisibility(View.GONE);
                    statusText.setText(R.string.proxy_score_circle_disconnect_text_connect);
                    statusText.setTextColor(resources.getColor(R.color.proxy_text_color_status_connecting));
                }
                subtitleText
                        .setText(R.string.proxy_score_circle_subtitle_text_disconnect);
                // The browser button is only offered while connected.
                setBrowserButtonVisible(false, animate);
                break;
            // Both click listeners are cleared so taps during the check cannot start or stop the
            // proxy again.
            case 1:
                connectButton.setOnClickListener(null);
                disconnectButton.setOnClickListener(null);
                subtitleText.setText(null);
                statusText.setText(R.string.proxy_score_circle_disconnect_text_checking);
                scoreCircle.startScan();
                break;
            case 2:
                scoreCircle.stopScan();
                connectButton.setOnClickListener(null);
                disconnectButton.setOnClickListener(this);
                if (animate) {
                    final int currentColor = resources.getColor(R.color.proxy_text_color_status_connecting);
                    final int textColor = resources.getColor(android.R.color.white);
                    final CharSequence status = resources
                            .getString(R.string.proxy_score_circle_disconnect_text_connected);
                    final AnimatorSet animatorSet = createTextAnimation(statusText.getText(), currentColor, status, textColor);
                    final Animator animator = ViewAnimatorHelper.animateAlpha(disconnectButton, 600, interpolator, null, 0f, 1f);
                    startRevealAnimation(disconnectButton, true, null);
                    // The button is made visible right after the reveal starts so the reveal and
                    // fade are seen drawing it in.
                    disconnectButton.setVisibility(View.VISIBLE);
                    animatorSet.start();
                    animator.start();

                } else {
                    disconnectButton.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.proxy_score_circle_disconnect_text_connected);
                    statusText.setTextColor(getResources().getColor(android.R.color.white));
                }
                subtitleText.setText(R.string.proxy_score_circle_subtitle_text_connect);
                setBrowserButtonVisible(true, animate);
                break;
            // Expired disables connecting, greys the status text and swaps to the layout holding
            // the update button. The browser button is left as it is.
            case 3:
                connectButton.setOnClickListener(null);
                disconnectButton.setOnClickListener(null);
                scoreCircle.stopScan();
                statusText.setText(R.string.proxy_score_circle_disconnect_text_connect);
                statusText.setTextColor(Color.parseColor("#BBBBBB"));
                subtitleText.setText(getString(R.string.proxy_score_circle_connect_expired_text));
                scoreCircle.setEnabled(false);
                disconnectedLayout.setVisibility(View.VISIBLE);
                connectedLayout.setVisibility(View.GONE);
                updateButton.setOnClickListener(this);
                break;
            default:
                break;
        }
    }

    /**
     * Builds two 300 ms steps played back to back, 600 ms in total, matching the button
     * animations. The first takes the colour value from currentColor to 0, a fully transparent
     * colour int, and swaps the text when it ends. The second takes it from 0 to textColor, so the
     * new text appears as the old one vanishes.
     */
    private AnimatorSet createTextAnimation(final CharSequence currentStatus, final int currentColor, final CharSequence status, final int textColor) {
        final AnimatorSet animatorSet = new AnimatorSet();
        // Sets the starting text and colour first so the animation begins from a known look even
        // if the view was changed.
        statusText.setTextColor(currentColor);
        statusText.setText(currentStatus);
        final Animator disconnectAnimator =
                ViewAnimatorHelper.animateValues(
                        300, interpolator,
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                statusText.setTextColor((Integer) animation.getAnimatedValue());
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                statusText.setText(status);
                            }
                        }, Integer.valueOf(currentColor), Integer.valueOf(0));
        final Animator connectAnimator =
                ViewAnimatorHelper.animateValues(
                        300, interpolator,
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                statusText.setTextColor((Integer) animation.getAnimatedValue());
                            }
                        }, null, Integer.valueOf(0), Integer.valueOf(textColor));
        animatorSet.playSequentially(disconnectAnimator, connectAnimator);
        return animatorSet;
    }

    /**
     * Reveals are centred on the circle. With a size of 300 px the centre is (150, 150) and the
     * radius is hypot(150, 150) ≈ 212.1, reaching the corners of the circle's square. show swaps
     * the start and end radii.
     */
    private void startRevealAnimation(final View targetView, final boolean show, final Runnable runnable) {
        // screenWidth / 2 is integer division, so an odd size such as 301 gives a centre at 150.
        final float radius = (float) Math.hypot(screenWidth / 2, screenWidth / 2);
        final RevealInfo.RevealParams revealInfo =
                new RevealInfo.RevealParams(screenWidth / 2, screenWidth / 2, show ? radius : 0, show ? 0 : radius,
                        new WeakReference<View>(targetView));
        final Interpolator interpolator = this.interpolator;
        revealLayout.attachRevealInfo(revealInfo);
        final RevealAnimator revealAnimator = revealLayout.startReverseAnimation();
        revealAnimator.setInterpolator(interpolator);
        revealAnimator.setDuration(600);
        if (runnable != null) {
            // The callback is posted at 590 ms, just before the 600 ms animation ends, so the
            // button is hidden as the reveal finishes.
            revealLayout.postDelayed(runnable, 590);
        }
        if (revealAnimator != null && !isFinishing()) {
            revealAnimator.start();
        }
    }

    /**
     * Buttons are matched by identity. updateButton and browserButton keep their listener from
     * onCreate, so their branches run in any state.
     */
    @Override
    public void onClick(View v) {
        if (disconnectButton == v) {
            // Ping spawns a process and blocks on its output, so it runs on the thread pool, and
            // the average is logged with the "disable" action.
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String[] params) {
                    Analytics.trackProxyPing("disable",
                            measurePing());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            // The screen switches to ready at once, before the manager is told to stop.
            setState(0, true);
            if (proxyManager == null) {
                proxyManager = new ProxyManager(this, getSupportLoaderManager(), proxyService);
                proxyManager.setListener(this);
            }
            proxyManager.stop();
            DownloadConfig.initialized = false;
            // Session length is now minus the stored start. For example, a start of 1000 and a now
            // of 61000 logs 60000 ms. A missing start (0) logs nothing.
            long startTime = ConfigPreferences.getInstance().getLong(KEY_VPN_LINK_START_TIME, 0L);
            long intervalTime = 0;
            if (startTime > 0) {
                intervalTime = System.currentTimeMillis() - startTime;
            }
            if (intervalTime > 0) {
                Analytics.trackProxyDuration(intervalTime);

            }
            // Resetting the start to 0 stops a second disconnect from logging the same session
            // again.
            ConfigPreferences.getInstance().putLong2(KEY_VPN_LINK_START_TIME, 0L);
            ViewUtils.clearProxyIndicator(this);
        } else if (connectButton == v) {
            setState(1, true);
            if (proxyManager == null) {
                proxyManager = new ProxyManager(this, getSupportLoaderManager(), proxyService);
                proxyManager.setListener(this);
            }
            // The answer arrives later through onProxyStatus, which leaves state 1.
            proxyManager.start();
            Analytics.trackProxyAction("enable");
            // Records that the user has connected at least once.
            ConfigPreferences.getInstance().putBoolean2(KEY_HAS_CONNECT_VPN, true);
        } else if (updateButton == v) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            PackageManager pm = this.getPackageManager();
            // The launch intent of the com.android.vending package is redirected to this app's
            // details page. Without that package, a plain ACTION_VIEW on the market URI is sent
            // instead.
            Intent inc = pm.getLaunchIntentForPackage("com.android.vending");
            if (inc != null) {
                inc.setData(uri);
                inc.setAction(Intent.ACTION_VIEW);
                inc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inc);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
            Analytics.trackProxyAction("update");
        } else if (browserButton == v) {
            // The browser is opened only while connected.
            if (DownloadConfig.initialized) {
                BrowserActivity.start(this, "byVpn", true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!TextUtils.isEmpty("")) {
            getMenuInflater().inflate(R.menu.proxy_connection, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The help item shows a small popup anchored under its toolbar icon. Any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        int id = item.getItemId();
        if (id == R.id.menu_help) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View contentView = inflater.inflate(R.layout.popup_window, null);
            TextView contentText = (TextView) contentView.findViewById(R.id.message);
            contentText.setText("");
            PopupWindow popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // The transparent background together with outside-touchable lets a tap outside the
            // popup dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popupWindow.showAsDropDown(toolbar.findViewById(R.id.menu_help));
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;
    }

    /**
     * Back first closes the first-run guide if it is showing, and only the next back leaves the
     * page.
     */
    @Override
    public void onBackPressed() {
        if (guideStub != null) {
            hideGuide();
        } else {
            super.onBackPressed();
        }
    }

    // Averages up to three ping round-trip times to the stored proxy server; 0 on failure.
    static int measurePing() {
        InputStreamReader reader = null;
        Process p = null;
        int timingResult = 0;
        try {
            String server = ConfigPreferences.getInstance().getStringWithDefault("vpn_server_address");
            if (!TextUtils.isEmpty(server)) {
                List<Integer> timings = new ArrayList<Integer>();
                // At most three pings within ten seconds, so ping exits and readLine ends even
                // when the server never answers.
                p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "3", "-w", "10", server});
                reader = new InputStreamReader(p.getInputStream());
                String line;
                LineNumberReader returnData = new LineNumberReader(reader);
                // Output is read line by line until ping exits or three positive times have been
                // collected. Lines without a time parse to 0 and are skipped.
                while ((line = returnData.readLine()) != null) {
                    // For example, "64 bytes from host: icmp_seq=1 ttl=56 time=23.4 ms" gives 23,
                    // because the fraction is dropped.
                    int timing = parsePingTime(line);
                    if (timing > 0) {
                        timings.add(timing);
                        if (timings.size() >= 3) {
                            break;
                        }
                    }
                }
                int sum = 0;
                for (int num : timings) {
                    sum += num;
                }
                // Integer average, for example 23, 30 and 31 give 84 / 3 = 28. If no time was
                // parsed, dividing by zero throws ArithmeticException, the catch absorbs it and
                // the result stays 0.
                timingResult = sum / timings.size();
            }
        } catch (Exception e) {
            // ignore any exceptions
        } finally {
            // The process is destroyed in finally so it does not outlive an early break or an
            // exception.
            if (p != null) {
                p.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore any errors on close
                }
            }
        }
        return timingResult;
    }

    /**
     * Returns the whole milliseconds after the first "time=" in the line, or 0 when there is none.
     */
    private static int parsePingTime(String line) {
        int timing = 0;
        try {
            // The digits are optional, so a bare "time=" matches. The empty remainder then makes
            // Integer.valueOf throw, and the catch returns 0.
            Pattern pattern = Pattern.compile("time=[0-9]*",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String data = matcher.group();
                data = data.replace("time=", "");
                data = data.toLowerCase().trim();
                timing = Integer.valueOf(data);
            }
        } catch (Exception e) {
            // ignore any exceptions
        }
        return timing;
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the button keeps its layout space and nothing
     * shifts.
     */
    private void setBrowserButtonVisible(boolean visible, boolean animate) {
        if (visible) {
            browserButton.setVisibility(View.VISIBLE);
            if (animate) {
                browserButton.setAlpha(0f);
                // setListener(null) clears the listener left by an earlier fade-out.
                // ViewPropertyAnimator keeps listeners between runs, so that listener would
                // otherwise hide the button when this fade-in ends.
                browserButton.animate().alpha(1.0f)
                        .setDuration(300).setListener(null).start();
            }
        } else {
            if (animate) {
                browserButton.animate().alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                browserButton.setVisibility(View.INVISIBLE);
                            }
                        }).setDuration(300).start();
            } else {
                browserButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Undoes the bind and the registration made in onCreate. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so that call is wrapped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        interpolator = null;
        accelerateInterpolator = null;
        linkText = null;
        spannableText = null;
        unbindService(serviceConnection);
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver receiver;

    /**
     * Called by ProxyManager with a status string, and ignored once the screen is finishing.
     * Unknown statuses change nothing.
     */
    @Override
    public final void onProxyStatus(String status) {
        if (isFinishing() || isFinishing()) {
            return;
        }
        switch (status) {
            case "GET_PROXY_SERVER_OK":
                // Marks the proxy connected and stamps the start time that disconnect later uses
                // to compute the session length.
                DownloadConfig.initialized = true;
                setState(2, true);
                ConfigPreferences.getInstance().putLong2(KEY_VPN_LINK_START_TIME, System.currentTimeMillis());
                break;
            case "GET_PROXY_SERVER_FAILED":
                // Stops the scanning spinner started in state 1 and returns to ready with a
                // failure toast.
                scoreCircle.stopScan();
                setState(0, true);
                DownloadConfig.initialized = false;
                Analytics.logEvent("event_vpn_page_proxy_link_fail");
                Toast.makeText(this, getResources().getString(R.string.proxy_loading_two_apps_failed_connect), Toast.LENGTH_SHORT).show();
                break;
            case "GET_PROXY_SERVER_EXPIRED":
                setState(3, true);
                // Persists unavailability, so onResume keeps showing state 3 on later visits.
                ConfigPreferences.getInstance().putBoolean2("vpn_is_availabl", false);
                break;
            default:
                break;
        }
    }

    /**
     * Every way of leaving, back press included, reopens the browser when the page was opened from
     * it.
     */
    @Override
    public void finish() {
        if (TextUtils.equals(source, "fromBrowser")) {
            BrowserActivity.start(this, "byVpn", true);
        }
        super.finish();
    }
}
