/*
 * Shows one operating message inside a fragment. newInstance packs the message, target width and
 * package name into the arguments, and onCreate reads them back. onCreateView then inflates a
 * portrait or landscape layout and fills the banner, icon, title, description and call-to-action
 * button from the message's in-app info. Banner and icon images load asynchronously, their request
 * handles collect in imageContainers, and onDestroy cancels them. A tap on the button parses the
 * message's intent URI and launches it if isLaunchable allows; it then logs the click with the
 * time since the view was built, marks the message read and notifies the host activity through the
 * callback taken in onAttach.
 */
package com.zenralix.parallel.ui.operatingcenter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.zenralix.parallel.Analytics;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.R;
import com.zenralix.parallel.ads.placement.PlacementManager;
import com.zenralix.parallel.base.BaseFragment;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.utility.ViewUtils;
import com.zenralix.parallel.widgets.HtmlTextView;
import com.zenralix.parallel.widgets.drawable.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 展示单条运营消息的 Fragment
 */
public class OperatingMessageFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Parcelable message read from the arguments in onCreate; when it is null, onCreateView leaves
     * every view as inflated.
     */
    private OperatingMessage message;
    /**
     * Width in pixels that the banner is sized against, passed through newInstance.
     */
    private int widthPixels;
    private String packageName;
    /**
     * Set each time onCreateView runs; onClick subtracts it from the click time to report how long
     * the message was shown.
     */
    private long createTime;
    /**
     * Label of packageName, substituted for %1$s in the title and description.
     */
    private CharSequence appLabel;
    /**
     * Host activity cast in onAttach; it receives onAction("byClickAd") after a launch.
     */
    private OperatingCallback callback;
    ImageView bannerView;
    private View    iconContainer;
    ImageView iconView;
    private TextView titleView;
    private HtmlTextView descView;
    private Button ctaButton;
    private View ctaContainer;
    private View rootView;
    /**
     * Handles of every banner and icon request started in onCreateView, kept so onDestroy can
     * cancel them; entries are only ever added, so a recreated view adds more.
     */
    private List<ImageLoader.ImageContainer> imageContainers;

    public OperatingMessageFragment() {
        this.imageContainers = new ArrayList<>();
    }

    /**
     * 代码与布局关联
     */
    private void initId() {
        // Must run after rootView is inflated, since each lookup searches that view; ctaContainer
        // comes back null if the inflated layout has no such id, which onCreateView checks.
        this.bannerView     = (ImageView) rootView.findViewById(R.id.img_jczx_banner);
        this.iconContainer  =       rootView.findViewById(R.id.ll_jczx_icon_container);
        this.iconView       = (RoundedImageView) rootView.findViewById(R.id.iv_jczx_icon);
        this.titleView      = (TextView) rootView.findViewById(R.id.tv_jczx_title);
        this.descView       = (HtmlTextView) rootView.findViewById(R.id.tv_jczx_desc);
        this.ctaButton      = (Button) rootView.findViewById(R.id.btn_jczx_cta);
        this.ctaContainer   = rootView.findViewById(R.id.ll_jczx_cta_container);
    }

    /**
     * 静态工厂方法
     */
    public static OperatingMessageFragment newInstance(OperatingMessage message, String packageName, int width) {
        // message.toString() below dereferences message, so this factory needs a non-null message
        // even though onCreateView tolerates a null one.
        OperatingMessageFragment operatingMessageFragment = new OperatingMessageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("width", width);
        arguments.putParcelable("message", message);
        arguments.putString("packageName", packageName);
        operatingMessageFragment.setArguments(arguments);
        Object[] objArr = { message.toString() };
        return operatingMessageFragment;
    }

    /**
     * activity 与 fragmnet 关联
     */
    @Override
    public void onAttach(Context applicationContext) {
        super.onAttach(applicationContext);
        // The context passed here is cast to OperatingCallback, so attaching to a host that does
        // not implement it throws ClassCastException.
        this.callback = (OperatingCallback) applicationContext;
    }

    /**
     * onCreateView之前
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // From the arguments, so that a fragment the system restores shows the same message.
        this.widthPixels = getArguments().getInt("width");
        this.message = getArguments().getParcelable("message");
        this.packageName = getArguments().getString("packageName");
    }

    /**
     * 处理fragment布局
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Both values are captured on each view creation; the label is looked up once here and
        // reused for the title and description.
        this.createTime    = System.currentTimeMillis();
        this.appLabel    = ViewUtils.getAppLabel(this.packageName);
        Context context = layoutInflater.getContext();

        // Inflates with a null parent, so the root's layout_ attributes have no parent to apply
        // against.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.rootView = layoutInflater.inflate(R.layout.operating_message_landscape, null);
        } else {
            this.rootView = layoutInflater.inflate(R.layout.operating_message_portrait, null);
        }
        this.initId();
        OperatingMessage message       = this.message;
        int widthPixels     = this.widthPixels;
        // Everything below reads getContext(), which is null when the fragment is not added; in
        // that case the bare inflated layout is returned.
        if (isAdded()) {
            int dp;
            LinearLayout.LayoutParams layoutParams;
            boolean z;
            float bannerScale;
            ImageLoader.ImageContainer container;
            String title;
            String desc;
            Configuration configuration = getContext().getResources().getConfiguration();
            // z3 is landscape; z (below) is whether a CTA label exists, and together they decide
            // title gravity and description visibility.
            boolean z3 = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (message != null) {
                PlacementManager.InAppInfo inAppInfo = message.getInAppInfo();
                if (inAppInfo != null) {
                    /** 处理横幅属性*/
                    if (TextUtils.isEmpty(inAppInfo.getBanner())) {
                        this.bannerView.setVisibility(View.GONE);
                    } else {
                        this.bannerView.setVisibility(View.VISIBLE);
                        // Banner width is widthPixels minus a 2dp margin on each side (dp << 1
                        // doubles it), and its height is bannerScale times that width. For
                        // example, with widthPixels 1080 and dpToPx giving 6, the width is 1068,
                        // and a scale of 0.5 gives a height of 534.
                        dp = DisplayUtils.dpToPx(getContext(), 2);
                        layoutParams = (LinearLayout.LayoutParams) this.bannerView.getLayoutParams();
                        float f = (float) (widthPixels - (dp << 1));
                        layoutParams.width = (int) f;
                        layoutParams.bottomMargin = dp;
                        layoutParams.topMargin = dp;
                        layoutParams.rightMargin = dp;
                        layoutParams.leftMargin = dp;
                        bannerScale = message.getInAppInfo().getBannerScale();
                        // A scale of exactly 0 falls back to 2, making the banner twice as tall as
                        // it is wide.
                        if (bannerScale == 0.0f) {
                            bannerScale = 2.0f;
                        }
                        layoutParams.height = (int) (bannerScale * f);
                        this.bannerView.setLayoutParams(layoutParams);
                        Object[] objArr = {layoutParams.width, layoutParams.height };
                        // Copied into a final local so the anonymous listener can read the
                        // computed size for its placeholder.
                        final ViewGroup.LayoutParams bannerParams = layoutParams;
                        container = ViewUtils.loadImage(inAppInfo.getBanner(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    bannerView.setImageBitmap(response.getBitmap());
                                } else {
                                    // A response without a bitmap, such as Volley's immediate
                                    // callback before the image is ready, shows the placeholder at
                                    // the banner's computed size.
                                    showBannerPlaceholder(OperatingMessageFragment.this, bannerView, bannerParams.width, bannerParams.height);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showBannerPlaceholder(OperatingMessageFragment.this, bannerView, bannerParams.width, bannerParams.height);
                            }
                        });
                        // Stored for onDestroy to cancel.
                        this.imageContainers.add(container);
                    }
                    /** 处理Cta */
                    z = !TextUtils.isEmpty(inAppInfo.getCtaBtn());
                    if (TextUtils.isEmpty(inAppInfo.getIconUrl())) {
                        this.iconContainer.setVisibility(View.GONE);
                    } else {
                        this.iconContainer.setVisibility(View.VISIBLE);
                        container = ViewUtils.loadImage(inAppInfo.getIconUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                if (response.getBitmap() != null) {
                                    iconView.setImageBitmap(response.getBitmap());
                                }
                            }

                            // A failed icon load leaves the icon view as inflated.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        this.imageContainers.add(container);
                    }
                    String text;
                    if (TextUtils.isEmpty(inAppInfo.getTitle())) {
                        this.titleView.setVisibility(View.GONE);
                    } else {
                        this.titleView.setVisibility(View.VISIBLE);
                        /** 处理标题*/
                        text = inAppInfo.getTitle();
                        // %1$s is replaced literally rather than through String.format, so other
                        // format tokens stay as written; e.g. "Open %1$s now" with label Foo
                        // becomes "Open Foo now".
                        title = text.contains("%1$s") ? text.replace("%1$s", this.appLabel) : text;
                        this.titleView.setText(title);
                        /** 处理是否居中*/
                        if (z3) {
                            if (z) {
                                this.titleView.setGravity(Gravity.LEFT);
                            } else {
                                this.titleView.setGravity(Gravity.CENTER);
                            }
                        } else {
                            this.titleView.setGravity(Gravity.CENTER);
                        }
                    }
                    if (TextUtils.isEmpty(inAppInfo.getDesc())) {
                        this.descView.setVisibility(View.GONE);
                    } else if (z3 && z) {
                        this.descView.setVisibility(View.GONE);
                    } else {
                        this.descView.setVisibility(View.VISIBLE);
                        /** 处理描述*/
                        text = inAppInfo.getDesc();
                        desc = text.contains("%1$s") ? text.replace("%1$s", this.appLabel) : text;
                        // The scrolling movement method lets a long description scroll inside its
                        // own view, and the text is rendered as HTML.
                        this.descView.setMovementMethod(ScrollingMovementMethod.getInstance());
                        this.descView.setHtmlText(desc);
                    }
                    /** 处理Cta的点击事件*/
                    if (z) {
                        // Guarded because findViewById may have returned null for this container;
                        // the button itself is used unguarded.
                        if (this.ctaContainer != null) {
                            this.ctaContainer.setVisibility(View.VISIBLE);
                        }
                        this.ctaButton.setVisibility(View.VISIBLE);
                        this.ctaButton.setText(inAppInfo.getCtaBtn());
                        this.ctaButton.setOnClickListener(this);
                    } else {
                        if (this.ctaContainer != null) {
                            this.ctaContainer.setVisibility(View.GONE);
                        }
                        this.ctaButton.setVisibility(View.GONE);
                    }
                }
            }
        }
        /** 返回视图*/
        return this.rootView;
    }

    // true when f and f2 differ by less than 0.01
    static boolean nearlyEquals(float f, float f2) {
        if (Math.abs(f - f2) < 0.01f) {
            return true;
        }
        return false;
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onClick(View view) {
        boolean z;
        // Only the CTA button is handled; any exception along the way, including a malformed URI
        // or a failed launch, is caught and printed.
        if (this.ctaButton == view) {
            try {
                String ctaIntent = this.message.getInAppInfo().getCtaIntent();
                Object[] objArr = { ctaIntent };
                // Flag 1 is Intent.URI_INTENT_SCHEME, so the string is parsed in intent: URI form.
                Intent parseUri = Intent.parseUri(ctaIntent, 1);
                // The selector and the four URI-grant flags are cleared from whatever the message
                // string supplied, so the launch carries no selector and grants no URI read,
                // write, persistable or prefix permission.
                parseUri.setSelector(null);
                parseUri.setFlags(parseUri.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // Launches only while the fragment is attached, and only when isLaunchable accepts
                // the resolved activity.
                if (isAdded() && isLaunchable(parseUri)) {
                    getActivity().startActivity(parseUri);
                    if (this.message != null) {
                        // Milliseconds since onCreateView; abs keeps the value non-negative if the
                        // clock moved backwards.
                        long abs = Math.abs(System.currentTimeMillis() - this.createTime);
                        PlacementManager.InAppInfo inAppInfo = this.message.getInAppInfo();
                        String pkg = this.packageName;
                        long mid = inAppInfo.getMid();
                        String title = inAppInfo.getTitle();
                        // The last logClick argument is true in landscape.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            z = true;
                        } else {
                            z = false;
                        }
                        Analytics.logClick(pkg, mid, title, abs, z);
                    }
                    // After the launch, the message is marked read by mid in the read store, and
                    // then the host is told the message was acted on.
                    OperatingReadStore.getInstance(DAApp.getInstance()).markRead(this.message.getInAppInfo().getMid());
                    if (this.callback != null) {
                        this.callback.onAction("byClickAd");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts when no activity resolves (startActivity then throws and the catch in onClick
     * absorbs it), when the target is exported, or when it belongs to another package; it rejects
     * only a non-exported activity of this app's own package.
     */
    private boolean isLaunchable(Intent intent) {
        ActivityInfo info = intent.resolveActivityInfo(getActivity().getPackageManager(), 0);
        return info == null || info.exported || !getActivity().getPackageName().equals(info.packageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the outstanding banner and icon loads recorded in imageContainers.
        ViewUtils.cancelImageRequests(this.imageContainers);
    }

    /**
     * 按横幅宽高比设置占位图, 其他比例用纯色矩形填充
     */
    static void showBannerPlaceholder(OperatingMessageFragment fragment, ImageView view, int width, int height) {
        // The ratio is width over height, matched with the 0.01 tolerance of nearlyEquals. For
        // example, 1068 x 534 gives 2.0 and the 2:1 drawable, while 1068 x 2136 (the default
        // scale) gives 0.5 and falls to the solid rectangle. A zero height yields infinity or NaN,
        // which also lands in the else branch.
        float ratio = (float) width / height;
        if (nearlyEquals(ratio, 2.0f)) {
            view.setImageResource(R.drawable.op_banner_placeholder_2x1);
        } else if (nearlyEquals(ratio, 4.5454f)) {
            view.setImageResource(R.drawable.op_banner_placeholder_wide);
        } else {
            // The fallback is a rectangle sized to the banner and filled with the placeholder
            // color from resources.
            RectShape shape = new RectShape();
            shape.resize(width, height);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setColor(fragment.getResources().getColor(R.color.op_banner_placeholder));
            view.setImageDrawable(drawable);
        }
    }
}
