/*
 * Works out, once per process, which text colors and background brightness the system uses for
 * notifications. The three synchronized getters each run detectColors first. It fills the shared
 * static fields with defaults for the API level, then tries to measure the real values. On API 21
 * and up it inflates a sample notification and reads its text colors; below that it draws one and
 * samples a pixel. colorDistance and findTextView are helpers for that measurement.
 */
package com.zenralix.parallel;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NotificationColors {
    /**
     * Set only after detection finishes; if detection throws before that, it stays false and the
     * next getter call retries.
     */
    private static boolean initialized = false;
    private static boolean lightBackground = false;
    private static int primaryTextColor = 0;
    private static int secondaryTextColor = 0;

    /**
     * Synchronized on the class, like the other getters, so detectColors never runs twice at once
     * and the fields are read only after it has finished.
     */
    public static synchronized boolean isLightBackground(Context context) {
        detectColors(context);
        return lightBackground;
    }

    public static synchronized int getPrimaryTextColor(Context context) {
        detectColors(context);
        return primaryTextColor;
    }

    public static synchronized int getSecondaryTextColor(Context context) {
        detectColors(context);
        return secondaryTextColor;
    }

    // Renders a sample notification once to find the system's notification text colors.
    private static void detectColors(Context context) {
        if (!initialized) {
            // Fallback values for each API level; the measuring code below overwrites them only
            // when it finds the views or pixel it looks for.
            if (Build.VERSION.SDK_INT < 21) {
                primaryTextColor = -1;
                secondaryTextColor = -1291845633;
            } else {
                primaryTextColor = -16777216;
                secondaryTextColor = -1308622848;
            }
            lightBackground = false;
            Context appContext = context.getApplicationContext();
            Notification notification;
            Notification.Builder builder;
            ViewGroup layout;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new Notification.Builder(appContext);
                builder.setSmallIcon(android.R.drawable.sym_def_app_icon);
                builder.setWhen(System.currentTimeMillis());
                builder.setTicker("Ticker Text");
                builder.setContentTitle("Content Title");
                builder.setContentText("Content Text");
                notification = builder.getNotification();
                // The title and text strings set above are later searched for by exact value in
                // the inflated views, so they must match the arguments passed to findTextView.
                if (notification != null && notification.contentView != null) {
                    LinearLayout container = new LinearLayout(appContext);
                    View view = notification.contentView.apply(appContext, container);
                    if (view instanceof ViewGroup) {
                        layout = (ViewGroup) view;
                        TextView textView = findTextView(layout, "Content Title");
                        if (textView != null) {
                            primaryTextColor = textView.getCurrentTextColor();
                            // The background counts as light when the title text color is nearer
                            // to MEASURED_STATE_MASK than to -1 by colorDistance.
                            lightBackground = colorDistance(primaryTextColor, ViewCompat.MEASURED_STATE_MASK) < colorDistance(primaryTextColor, -1);
                        }
                        textView = findTextView(layout, "Content Text");
                        if (textView != null) {
                            secondaryTextColor = textView.getCurrentTextColor();
                        }
                    }
                }
            } else {
                Notification.Builder builder2 = new Notification.Builder(appContext);
                builder2.setSmallIcon(17170445);
                builder2.setWhen(System.currentTimeMillis());
                builder2.setTicker(" ");
                builder2.setContentTitle(" ");
                builder2.setContentText(" ");
                Notification notif = builder2.getNotification();
                if (notif != null && notif.contentView != null) {
                    LinearLayout ll = new LinearLayout(appContext);
                    // Below API 21 the view gets a fixed size, is measured unconstrained, laid out
                    // and drawn into its drawing cache so one pixel can be read back.
                    ll.setLayoutParams(new LinearLayout.LayoutParams(320, 64));
                    ll.addView(notif.contentView.apply(appContext, ll));
                    ll.setLayerType(0, null);
                    ll.setDrawingCacheBackgroundColor(0);
                    ll.setDrawingCacheEnabled(true);
                    ll.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());
                    Bitmap bitmap = ll.getDrawingCache();
                    if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                        // Only the centre pixel is sampled and taken as the background color; an
                        // empty or missing cache skips this, so the defaults stay.
                        int color = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                        int whiteDistance = colorDistance(color, -1);
                        int blackDistance = colorDistance(color, ViewCompat.MEASURED_STATE_MASK);
                        // A matching manufacturer string forces the light result whatever the
                        // pixel shows.
                        if (Build.MANUFACTURER.equalsIgnoreCase("huawei") || whiteDistance < blackDistance) {
                            lightBackground = true;
                            primaryTextColor = ViewCompat.MEASURED_STATE_MASK;
                            secondaryTextColor = -1308622848;
                        }
                    }
                }
            }
            // Reached even when nothing was found, so the defaults then stay in effect for the
            // life of the process.
            initialized = true;
        }
    }

    /**
     * Squared RGB distance with alpha ignored and no square root, which is enough for comparisons.
     * Example: (200,100,50) against (190,100,80) gives 100 + 0 + 900 = 1000. The largest possible
     * value, 3 × 255², fits easily in an int.
     */
    public static int colorDistance(int color1, int color2) {
        int r = Color.red(color1) - Color.red(color2);
        int g = Color.green(color1) - Color.green(color2);
        int b = Color.blue(color1) - Color.blue(color2);
        return ((r * r) + (g * g)) + (b * b);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals title
     * by content; returns null when none matches.
     */
    private static TextView findTextView(ViewGroup parent, String title) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (TextUtils.equals(title, textView.getText())) {
                    return textView;
                }
            } else if (child instanceof ViewGroup) {
                TextView textView2 = findTextView((ViewGroup) child, title);
                if (textView2 != null) {
                    return textView2;
                }
            }
        }
        return null;
    }
}
