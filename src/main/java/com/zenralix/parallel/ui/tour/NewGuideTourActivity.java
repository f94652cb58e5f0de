/*
 * Runs a guide tour of one or three pages, each a fragment in a container over an animated
 * gradient background with a description text below, and ends by opening HomeActivity when the
 * action button is tapped. onCreate reads whether a single page is requested and sizes the layout
 * on the second run of a pre-draw callback. Only then does it show the first page fragment,
 * because each fragment is passed the measured top height. onNextPage, the FinishListener
 * callback, advances the page; past lastPage createPageFragment returns null, so the replay button
 * appears and the action button starts a repeating pulse. Replay resets currentPage to firstPage
 * and steps through the same pages again.
 */
package com.zenralix.parallel.ui.tour;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.zenralix.parallel.AnimationInterpolator;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.R;
import com.zenralix.parallel.SimpleAnimatorListener;
import com.zenralix.parallel.base.LBEActivity;
import com.zenralix.parallel.service.SwipeZoneManager;
import com.zenralix.parallel.ui.HomeActivity;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.DeepLinkManager;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.GradientBackgroundLayout;
import com.zenralix.parallel.widgets.ReboundInterpolator;
import com.zenralix.parallel.widgets.drawable.FixedSizeDrawable;

public class NewGuideTourActivity
        extends LBEActivity
        implements View.OnClickListener,
        TourAnimationFragment.FinishListener
{
    /**
     * Start and end colour resource pairs for the gradient, indexed by page number 0 to 2;
     * onCreate and applyBackground look up the current page here, so the page range must stay
     * within these three rows.
     */
    private final int[][] pageBackgroundColors =
    {
            {R.color.tour_page1_start, R.color.tour_page1_end},
            {R.color.tour_page2_start, R.color.tour_page2_end},
            {R.color.tour_page3_start, R.color.tour_page3_end}};
    /**
     * Duration in milliseconds shared by the background transition, the text swap, the replay
     * button and both halves of the pulse.
     */
    int animDuration = 300;

    /**
     * 最上面的空间
     */
    private Space headerSpace;

    private GradientBackgroundLayout gradientLayout;

    /**
     * 存放当前Fragment的ViewGroup
     */
    FrameLayout fragmentContainer;

    /**
     * Fragment下面用于显示文本的Space
     */
    private Space firstSpace;
    private Space secondSpace;
    private Space thirdSpace;

    /**
     * 更换描述文本的文本控件
     */
    TextView descriptionText;

    /**
     * 用于跳转到HomeActivity的按钮
     */
    private Button actionButton;
    /**
     * 用于重复观看动画的按钮
     */
    Button replayButton;

    /**
     * fragment的最高高度
     */
    private int topHeight;

    /**
     * 用于动画计算后续高度
     */
    private int layoutPassCount = 0;

    /**
     * Index of the page on screen; it starts at firstPage, grows in onNextPage and ends one past
     * lastPage when the tour is over, which is what makes createPageFragment return null.
     */
    private int currentPage = 0;
    /**
     * Built on the first end of the tour and reused afterwards; it squashes and restores the
     * action button, then reschedules itself through pendingPulse.
     */
    private AnimatorSet pulseAnimator;
    /**
     * One instance is kept so the same object posted after each pulse can be removed in onDestroy;
     * it does nothing if pulseAnimator has not been built.
     */
    Runnable pendingPulse;
    /**
     * Set when replay is tapped so a pulse ending during the replay does not queue the next one;
     * cleared when the tour reaches its end again.
     */
    boolean isReplaying = false;
    /**
     * With EXTRA_SINGLE_DISPLAY true, firstPage and lastPage are both 1, so only the middle page
     * is shown; otherwise pages 0 to 2 are shown.
     */
    private boolean singleDisplay = false;
    private int firstPage = 0;
    private int lastPage = 2;
    /**
     * Drives outgoing motions (text sliding out, replay button shrinking, the pulse squash), while
     * reboundInterpolator drives the incoming ones.
     */
    private Interpolator dismissInterpolator = new AnimationInterpolator();
    Interpolator reboundInterpolator = ReboundInterpolator.create();
    /**
     * Reset on each resume, so the duration reported from onClick counts only the time since the
     * last resume.
     */
    private long startTime;

    /**
     * Title and subtitle string resources per page, indexed like pageBackgroundColors;
     * buildPageText returns null for an index outside this array.
     */
    private int[] pageTitles = {R.string.tour_page1_title, R.string.tour_page2_title, R.string.tour_page3_title};
    private int[] pageSubtitles =
    {
            R.string.tour_page1_subtitle,
            R.string.tour_page2_subtitle,
            R.string.tour_page3_subtitle};


    public NewGuideTourActivity()
    {
        pendingPulse = new Runnable() {
            public final void run() {
                if (NewGuideTourActivity.this.pulseAnimator != null) {
                    NewGuideTourActivity.this.pulseAnimator.start();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_guide_tour);
        // Zero for both animation resources turns off the window transition into this activity.
        overridePendingTransition(0, 0);

        //是否单页展示
        Intent intent = getIntent();
        // Without an intent the field defaults, pages 0 to 2, stay in place.
        if (intent != null)
        {
            singleDisplay = intent.getBooleanExtra("EXTRA_SINGLE_DISPLAY", false);
            if (singleDisplay)
            {
                currentPage =1;
                firstPage = 1;
                lastPage=1;
            }
            else
            {
                currentPage = 0;
                firstPage = 0;
                lastPage=2;
            }
        }
        // Records that the guide has been shown as soon as it is created, whether or not the user
        // finishes it.
        ConfigPreferences.getInstance().putBoolean2("has_show_guide_page", true);

        // 获取控件
        gradientLayout = (GradientBackgroundLayout)findViewById(R.id.new_guide_tour_gradient_bg_layout);
        fragmentContainer = (FrameLayout)findViewById(R.id.new_guide_tour_fragment_container);

        //适配状态栏
        final int statusBarHeight = ViewUtils.getStatusBarHeight(this);
        // The status bar height is padded in first; once the pre-draw pass sizes the fragment
        // container to cover it, this padding is removed.
        gradientLayout.setPadding(0, statusBarHeight, 0, 0);
        //设置replay按钮的位置
        replayButton = (Button)findViewById(R.id.new_guide_tour_replay_button);
        FrameLayout.LayoutParams rbParams = (FrameLayout.LayoutParams)replayButton.getLayoutParams();
        rbParams.topMargin = DisplayUtils.dpToPx(this, 8) + statusBarHeight;
        replayButton.setLayoutParams(rbParams);
        //设置replay按钮的icon大小
        int side = DisplayUtils.dpToPx(this, 22);
        // Wraps the replay icon in FixedSizeDrawable with a 22 dp side and sets it as the top
        // compound drawable.
        FixedSizeDrawable replayDrawable = new FixedSizeDrawable(getResources().getDrawable(R.drawable.ic_tour_replay), side);
        replayButton.setCompoundDrawablesWithIntrinsicBounds(null, replayDrawable, null, null);

        //获取各块Space
        headerSpace = (Space)findViewById(R.id.new_guide_tour_space_above_fragment);
        firstSpace = (Space)findViewById(R.id.new_guide_tour_space_first);
        secondSpace = (Space)findViewById(R.id.new_guide_tour_space_second);
        thirdSpace = (Space)findViewById(R.id.new_guide_tour_space_third);

        //获取下面的描述文本控件并为其设置间距
        descriptionText = (TextView)findViewById(R.id.new_guide_tour_description);

        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        int sdkVersion = Build.VERSION.SDK_INT;

        //特定机型的行距修正
        if ("Sony".equalsIgnoreCase(manufacturer))
        {
            // setLineSpacing takes the added spacing first and the multiplier second, so for this
            // one model on API 17 the old multiplier becomes the added spacing and 1.2 the
            // multiplier.
            if (model.equalsIgnoreCase("S39H") && sdkVersion == 17)
            {
                float multiplier = descriptionText.getLineSpacingMultiplier();
                descriptionText.setLineSpacing(multiplier, 1.2f);
            }
        }

        //设置按钮的事件
        actionButton = (Button)findViewById(R.id.new_guide_tour_action_button);
        // The activity is the click listener for both buttons; the replay button gets it only
        // after it has appeared in onNextPage.
        actionButton.setOnClickListener(this);

        // currentPage already reflects the intent here, so the gradient starts with the colours of
        // the first page to be shown.
        gradientLayout.setBackgroundById(pageBackgroundColors[currentPage]);
        gradientLayout.setDuration(animDuration);

        final NewGuideTourActivity activity = this;
        // The callback counts its runs and does the layout work only on the second, when
        // headerSpace has a measured height; every later run skips it because the count keeps
        // growing past 2.
        ViewUtils.doOnPreDraw(headerSpace, new Runnable()
        {
            @Override
            public final void run()
            {
                layoutPassCount++;
                if (layoutPassCount == 2)
                {
                    // headerSpace is sized by weight in the layout; its measured height becomes
                    // the reference for the lower spaces and the fragment.
                    topHeight = headerSpace.getHeight();

                    //底部空间设置
                    LinearLayout.LayoutParams fsLayoutParams =
                            (LinearLayout.LayoutParams)firstSpace.getLayoutParams();
                    // Turns each space's weight into a fixed height as a fraction of topHeight,
                    // e.g. weight 0.5 with topHeight 400 px gives 200 px, then zeroes the weight
                    // so hiding headerSpace does not make the remaining weighted spaces grow.
                    fsLayoutParams.height = (int)(fsLayoutParams.weight * topHeight);
                    fsLayoutParams.weight = 0;
                    firstSpace.setLayoutParams(fsLayoutParams);

                    LinearLayout.LayoutParams ssLayoutParams =
                            (LinearLayout.LayoutParams)secondSpace.getLayoutParams();
                    ssLayoutParams.height = (int)(ssLayoutParams.weight * topHeight);
                    ssLayoutParams.weight = 0;
                    secondSpace.setLayoutParams(ssLayoutParams);

                    LinearLayout.LayoutParams tsLayoutParams =
                            (LinearLayout.LayoutParams)thirdSpace.getLayoutParams();
                    tsLayoutParams.height = (int)(tsLayoutParams.weight * topHeight);
                    tsLayoutParams.weight = 0;
                    thirdSpace.setLayoutParams(tsLayoutParams);

                    headerSpace.setVisibility(View.GONE);

                    //设置中间显示得Fragment Container
                    ViewGroup.LayoutParams fLayoutParams =
                            (ViewGroup.LayoutParams)fragmentContainer.getLayoutParams();

                    // When there is a status bar the container also covers it, e.g. a 200 px
                    // dimension, topHeight 300 and a 72 px status bar give 572 px.
                    if (statusBarHeight > 0)
                    {
                        fLayoutParams.height = DisplayUtils.getDimensionPixelSize(activity,
                                        R.dimen.tour_fragment_height) + topHeight + statusBarHeight;
                        //去掉里面的padding，从真实的顶部开始
                        gradientLayout.setPadding(0, 0, 0, 0);
                    }
                    else
                    {
                        fLayoutParams.height = DisplayUtils.getDimensionPixelSize(activity,
                                        R.dimen.tour_fragment_height) + topHeight;
                    }

                    fragmentContainer.setLayoutParams(fLayoutParams);
                    //把顶部高度加上
                    if(statusBarHeight > 0)
                        topHeight += statusBarHeight;

                    // topHeight now includes the status bar, and createPageFragment passes it on
                    // as EXTRA_TOP_HEIGHT, so the fragment must be created after that addition.
                    Fragment fragment = createPageFragment(currentPage);
                    showFragment(fragment);
                    applyBackground(currentPage);
                }
            }
        });

        //真正的层叠加载动画
        ViewUtils.doOnLayout(actionButton, new Runnable() {
            @Override
            public void run() {
                // Text and button start two button heights below their place and invisible, e.g. a
                // 48 px button gives 96 px, then both rise and fade in over 600 ms after a 400 ms
                // delay.
                int playLocationY = actionButton.getHeight() << 1;
                descriptionText.setTranslationY(playLocationY);
                descriptionText.setAlpha(0f);
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(buildPageText(currentPage));

                actionButton.setTranslationY(playLocationY);
                actionButton.setAlpha(0f);
                actionButton.setVisibility(View.VISIBLE);

                actionButton.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setStartDelay(400)
                        .setInterpolator(reboundInterpolator)
                        .setDuration(600);
                descriptionText.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setStartDelay(400)
                        .setInterpolator(reboundInterpolator)
                        .setDuration(600);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Swipe zones are hidden while the tour is in front and shown again in onPause, so every
        // resume is paired with a pause.
        SwipeZoneManager.requestHideZones();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SwipeZoneManager.requestShowZones();
    }

    // 引导页中屏蔽返回键
    @Override
    public void onBackPressed()
    {
    }

    /**
     * With no current colours the page's pair is set directly; otherwise the gradient animates
     * from the colours now showing to the page's pair.
     */
    private void applyBackground(int pageIndex)
    {
        int[] currentColors = this.gradientLayout.getCurrentColors();
        if (currentColors == null)
        {
            this.gradientLayout.setBackground(this.pageBackgroundColors[pageIndex]);
            return;
        }
        this.gradientLayout.setColor(
                currentColors, this.gradientLayout.getColorById(this.pageBackgroundColors[pageIndex]));
        this.gradientLayout.startAnim();
    }

    /**
     * Joins title and subtitle with a newline and enlarges the title to 1.125 times the text size,
     * e.g. 16 sp text gives an 18 sp title.
     */
    private CharSequence buildPageText(int pageIndex)
    {
        SpannableString text = null;
        if ((pageIndex < 0) || (pageIndex >= this.pageTitles.length))
        {
            return text;
        }
        String title = getResources().getString(this.pageTitles[pageIndex]);
        String subtitle = getResources().getString(this.pageSubtitles[pageIndex]);
        StringBuffer buffer = new StringBuffer(title);
        buffer.append("\n").append(subtitle);
        text = new SpannableString(buffer);
        // Always 0, because the buffer begins with the title.
        int start = buffer.indexOf(title);
        text.setSpan(new RelativeSizeSpan(1.125F), start, title.length() + start, 33);
        return text;
    }

    /**
     * Replaces the fragment in the container, fading the new one in with no exit animation.
     * Running the pending transaction at once attaches the new fragment before the text and
     * background change. commitAllowingStateLoss does not throw if state has already been saved.
     */
    private void showFragment(Fragment fragment)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.new_guide_tour_fragment_container, fragment, fragment.getClass().getName());
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Returns null outside firstPage to lastPage, and onNextPage relies on that null to detect the
     * end of the tour. Each fragment gets the current topHeight, so calling this before the
     * pre-draw pass would pass 0.
     */
    public final Fragment createPageFragment(int index)
    {
        if (index < this.firstPage || index > this.lastPage)
        {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_TOP_HEIGHT", topHeight);
        // Page 1, TourIntroFragment, is the only page shown in single display mode.
        switch (index)
        {
            case 0:
                return TourPageFirst.newInstance(bundle);
            case 1:
                return TourIntroFragment.newInstance(bundle);
            case 2:
                return TourPageThird.newInstance(bundle);
            default:
                return null;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == actionButton)
        {
            // Whole seconds, truncated, e.g. 12,900 ms gives 12.
            long deltaSecond =(System.currentTimeMillis()-startTime)/1000L;
            Analytics.trackGuideTourDuration(deltaSecond);
            boolean fromTheme = DeepLinkManager.getInstance().isThemeLink();
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("com.zenralix.parallel.intl.extra_start_home_time", System.currentTimeMillis());
            intent.putExtra("INTENT_EXTRA_SNAPSHOT_WHEN_INIT_COMPLETED", true);
            intent.putExtra("EXTRA_IS_FROM_THEME_CHANNEL", fromTheme);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
        else if (v == replayButton)
        {
            // The listener is removed first so taps during the shrink do nothing; onNextPage
            // attaches it again once the button has grown back.
            replayButton.setOnClickListener(null);
            this.replayButton.animate().alpha(0.0f).scaleX(0.0f).scaleY(0.0f)
                    .setDuration(this.animDuration)
                    .setInterpolator(dismissInterpolator);
            // Set before the pages restart so a running pulse does not queue another; a pulse
            // already posted through pendingPulse can still start once.
            this.isReplaying = true;
            this.currentPage = this.firstPage;
            Fragment fragment = createPageFragment(this.currentPage);
            showFragment(fragment);
            animateTextChange(buildPageText(this.currentPage));
            applyBackground(this.currentPage);
            Analytics.logEvent("event_click_guide_tour_replay");
        }
    }

    /**
     * Ignored while finishing. Moves to the next page when createPageFragment returns one;
     * otherwise the tour is over, the replay button grows in from its centre and the action button
     * starts pulsing.
     */
    @Override
    public final void onNextPage() {
        if (!NewGuideTourActivity.this.isFinishing()) {
            NewGuideTourActivity.this.currentPage += 1;
            Fragment fm = NewGuideTourActivity.this.createPageFragment(NewGuideTourActivity.this.currentPage);
            if (fm != null) {
                NewGuideTourActivity.this.showFragment(fm);
                NewGuideTourActivity.this.animateTextChange(NewGuideTourActivity.this.buildPageText(NewGuideTourActivity.this.currentPage));
                NewGuideTourActivity.this.applyBackground(NewGuideTourActivity.this.currentPage);
                return;
            }
            NewGuideTourActivity.this.replayButton.setVisibility(View.VISIBLE);
            ViewUtils.doOnLayout(NewGuideTourActivity.this.replayButton, new Runnable() {
                public final void run() {
                    replayButton.setAlpha(0.0f);
                    replayButton.setScaleX(0.0f);
                    replayButton.setScaleY(0.0f);
                    // Pivot at the centre so the scale grows out from the middle of the button.
                    replayButton.setPivotX((float) (replayButton.getWidth() / 2));
                    replayButton.setPivotY((float) (replayButton.getHeight() / 2));
                    replayButton.animate().alpha(1.0f).scaleY(1.0f).
                            scaleX(1.0f).setDuration(animDuration).setInterpolator(reboundInterpolator);
                    replayButton.setOnClickListener(NewGuideTourActivity.this);
                }
            });
            View bottomButton = this.actionButton;
            if (pulseAnimator == null) {
                // Pivot at the bottom centre so the button stretches upward, to 95% width and 110%
                // height, and then springs back.
                bottomButton.setPivotX((float) (bottomButton.getWidth() / 2));
                bottomButton.setPivotY((float) bottomButton.getHeight());
                PropertyValuesHolder pZoomX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 0.95f);
                PropertyValuesHolder pZoomY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.1f);
                ObjectAnimator zoomIn = ObjectAnimator.ofPropertyValuesHolder(bottomButton, pZoomX, pZoomY);
                zoomIn.setDuration((long) animDuration).setInterpolator(dismissInterpolator);
                PropertyValuesHolder pResumeX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.95f, 1.0f);
                PropertyValuesHolder pResumeY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.1f, 1.0f);
                ObjectAnimator resume = ObjectAnimator.ofPropertyValuesHolder(bottomButton, pResumeY, pResumeX);
                resume.setDuration((long) animDuration).setInterpolator(reboundInterpolator);
                this.pulseAnimator = new AnimatorSet();
                this.pulseAnimator.playSequentially(zoomIn, resume);
                // Each end of the set posts pendingPulse 1500 ms later unless a replay is running,
                // giving a cycle of 300 + 300 + 1500 = 2100 ms at the default duration.
                this.pulseAnimator.addListener(new SimpleAnimatorListener() {
                    public final void onAnimationEnd(Animator animation) {
                        if (!NewGuideTourActivity.this.isReplaying) {
                            NewGuideTourActivity.this.fragmentContainer.postDelayed(NewGuideTourActivity.this.pendingPulse, 1500);
                        }
                    }
                });
            }
            // Starts at once each time the end is reached, then clears isReplaying so the loop
            // goes on after this run.
            this.pulseAnimator.start();
            this.isReplaying = false;
        }
    }

    /**
     * Slides the text out to the left by a screen width while it fades, then swaps the text, moves
     * it one screen width to the right and slides it back in. The exit listener removes itself
     * first, because a listener set on the view's ViewPropertyAnimator stays on for later
     * animations, including the entry one.
     */
    private void animateTextChange(final CharSequence text) {
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        this.descriptionText.animate().alpha(0.0f).translationX((float) (-screenWidth)).setDuration((long) this.animDuration).setInterpolator(this.dismissInterpolator).setListener(new SimpleAnimatorListener() {
            public final void onAnimationEnd(Animator animation) {
                NewGuideTourActivity.this.descriptionText.animate().setListener(null);
                NewGuideTourActivity.this.descriptionText.setText(text);
                NewGuideTourActivity.this.descriptionText.setTranslationX((float) screenWidth);
                NewGuideTourActivity.this.descriptionText.setTranslationY(0.2f);
                // Waits for layout so the new text has been measured before it slides back in.
                ViewUtils.doOnLayout(NewGuideTourActivity.this.descriptionText, new Runnable() {
                    public final void run() {
                        NewGuideTourActivity.this.descriptionText.animate().alpha(1.0f).translationX(0.0f).setDuration((long) NewGuideTourActivity.this.animDuration).setInterpolator(reboundInterpolator);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listeners and the posted pendingPulse stops the pulse loop from queuing or
        // starting again after the activity is destroyed.
        if (this.pulseAnimator != null) {
            this.pulseAnimator.removeAllListeners();
        }
        this.fragmentContainer.removeCallbacks(this.pendingPulse);
        this.pendingPulse = null;
        ViewUtils.releaseActivity(this);
    }

}
