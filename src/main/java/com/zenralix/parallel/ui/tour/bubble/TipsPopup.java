/*
 * Shows a tooltip bubble (a TipsView) inside a PopupWindow positioned relative to an anchor view.
 * setup() inflates and configures the bubble with a top-direction arrow, measures its natural size
 * once, and wraps it in a popup whose touch interceptor dismisses it on the first finger lift and,
 * when a click target is set, clicks that target after the popup closes. show() combines the
 * anchor's window position, the bubble's arrow direction and its relative arrow fraction into an
 * offset, picks a matching entry animation and places the popup. setup() must run before
 * setArrowOffset() or show(). generateViewId() supplies view ids to TipsView.
 */
package com.zenralix.parallel.ui.tour.bubble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenralix.parallel.R;

import java.util.concurrent.atomic.AtomicInteger;

public final class TipsPopup {
    /**
     * Fallback id counter used by generateViewId() only below API 17; it starts at 1 so 0 is never
     * handed out.
     */
    private static final AtomicInteger ID_GENERATOR = new AtomicInteger(1);
    PopupWindow popupWindow; // 弹出框
    private int popupWidth; // 弹出框宽度
    private int popupHeight;// 弹出框高度
    TipsView tipsView; // 内部的视图
    private View anchor; // 点击控件
    private Activity activity; // 使用的Activity
    /**
     * View whose click is performed once the popup has closed after a touch-up; while null, a
     * touch-up only dismisses.
     */
    View clickTarget;

    public TipsPopup() {
    }

    /**
     * The anchor is required, since its context inflates the bubble and show() measures against
     * it; the activity is kept only so show() can skip a finishing activity.
     */
    public final void setup(Activity activity, View anchor, String text) {
        this.activity = activity;
        tipsView = (TipsView) LayoutInflater.from(anchor.getContext()).inflate(
                R.layout.tips_view, null, false);
        tipsView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tipsView.setArrowDirection(TipsView.ARROW_TOP).setAnchor(anchor)
                .setText(text).setHasArrow(true).build();
        this.anchor = anchor;
        // Measuring with zero specs (UNSPECIFIED) gives the bubble's natural size before any
        // layout; show() relies on these cached values for its offset arithmetic, so later text or
        // size changes are not reflected.
        tipsView.measure(0, 0);
        popupWidth = tipsView.getMeasuredWidth();
        popupHeight = tipsView.getMeasuredHeight();
        popupWindow = new PopupWindow(tipsView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        // 设置浮框的背景图片
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置触摸抬起时消失
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercept = false;
                switch (event.getAction()) {
                    // Only a finger lift is handled; down and move events fall through and return
                    // false, so the popup receives them normally.
                    case MotionEvent.ACTION_UP: {
                        if (tipsView != null && clickTarget != null) {
                            // The dismiss listener is installed just before dismiss(), so the
                            // target's click runs after the window is gone; each lift replaces any
                            // earlier listener, so the click happens at most once per dismissal.
                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    clickTarget.performClick();
                                }
                            });
                            popupWindow.dismiss();
                            // Consuming the lift keeps it from reaching the popup content, since
                            // the click is delivered to clickTarget instead.
                            intercept = true;
                        } else {
                            popupWindow.dismiss();
                            intercept = false;
                        }
                        break;
                    }
                }
                return intercept;
            }
        });
        // 设置弹出框外部可触摸
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Sets only the arrow's left margin; TipsView.run() rewrites the arrow margins after the first
     * draw, so a value set before that pass is replaced.
     */
    public final void setArrowOffset(int offset) {
        tipsView.setArrowMargin(offset, 0, 0, 0);
    }

    public final void show() {
        int[] location = new int[2];
        // 获取需要显示的控件的坐标
        anchor.getLocationInWindow(location);
        // Offsets start as the anchor's width and height and each case adjusts them; the popup's
        // top-left ends up at the anchor's window position plus these offsets (plus 10 px
        // vertically).
        int showDirection = tipsView.getArrowDirection();
        int xoff = anchor.getWidth();
        int yoff = anchor.getHeight();
        switch (showDirection) {
            case TipsView.ArrowDirection.RIGHT:
                // The x offset stays the anchor width, so the popup starts at the anchor's right
                // edge; e.g. popupHeight 100, anchor height 40, relative 0.5 gives yoff = -60/2 +
                // (50 - 50) = -30, centring it vertically.
                yoff = -(popupHeight - yoff) / 2
                        + ((int) (popupHeight / 2) - (int) (popupHeight * tipsView
                        .getRelative()));
                break;
            case TipsView.ArrowDirection.BOTTOM:
            case TipsView.ArrowDirection.MENU:
                // The y offset stays the anchor height, so the popup sits below the anchor; with
                // popupWidth 200 and relative 0.5, xoff = -100 + (100 - 100) = -100.
                xoff = -(popupWidth / 2)
                        + ((int) (popupWidth / 2) - (int) (popupWidth * tipsView
                        .getRelative()));
                break;
            case TipsView.ArrowDirection.TOP:
                // The popup is raised by its full height to sit above the anchor; with popupWidth
                // 200, anchor width 40 and relative 0.5, xoff = -(160)/2 + 0 = -80, centring it
                // over the anchor.
                yoff = -popupHeight;
                xoff = -(popupWidth - xoff) / 2
                        + ((int) (popupWidth / 2) - (int) (popupWidth * tipsView
                        .getRelative()));
                break;
            default:
                // The left case places the popup's right edge 10 px left of the anchor, with
                // vertical centring computed as in the right case.
                xoff = -popupWidth - 10;
                yoff = -(popupHeight - yoff) / 2
                        + ((int) (popupHeight / 2) - (int) (popupHeight * tipsView
                        .getRelative()));
                break;
        }

        // 弹出popupWindow时代入动画效果
        switch (showDirection) {
            case TipsView.ArrowDirection.RIGHT:
                popupWindow.setAnimationStyle(R.style.Animation_TipsPopup_Right);
                break;
            case TipsView.ArrowDirection.LEFT:
                popupWindow.setAnimationStyle(R.style.Animation_TipsPopup_Left);
                break;
            case TipsView.ArrowDirection.TOP:
                popupWindow.setAnimationStyle(R.style.Animation_TipsPopup_Top);
                break;
            // BOTTOM and MENU both use the bottom animation.
            default:
                popupWindow.setAnimationStyle(R.style.Animation_TipsPopup_Bottom);
                break;
        }
        // 设置popupWindow的显示位置
        if (activity != null && !activity.isFinishing()) {
            try {
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xoff
                        + location[0], yoff + location[1] + 10);
            } catch (Throwable e) {

            }
        }
    }

    @SuppressLint("NewApi")
    public static int generateViewId() {
        // From API 17 the platform generator is used; below it, a compare-and-set loop retries
        // until this thread wins the increment, so concurrent callers get distinct ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = ID_GENERATOR.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the
                // range under that.
                int newValue = result + 1;
                // For example, when the counter holds 0x00FFFFFF, that value is returned and the
                // counter resets to 1.
                if (newValue > 0x00FFFFFF)
                    newValue = 1; // Roll over to 1, not 0.
                if (ID_GENERATOR.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * May be called before or after show(); the interceptor reads the field at touch-up time.
     */
    public final void setClickTarget(View clickTarget) {
        this.clickTarget = clickTarget;
    }
}
