/*
 * Draws a tooltip bubble: a RelativeLayout holding a rounded, coloured content area and a tinted
 * arrow image attached to one side. Styled attributes supply defaults; fluent setters store
 * direction, anchor, text and arrow visibility, and build() applies them by wiring RelativeLayout
 * rules between content and arrow and leaving the view invisible. After the arrow's first pre-draw
 * the view posts itself, and run() positions the arrow along its edge (toward the anchor for top
 * and bottom arrows, at the relative fraction for side arrows) before making everything visible.
 * ARROW_* codes are what setArrowDirection() accepts; ArrowDirection codes are what is stored and
 * returned.
 */
package com.zenralix.parallel.ui.tour.bubble;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenralix.parallel.R;
import com.zenralix.parallel.Styleables;
import com.zenralix.parallel.utility.DisplayUtils;
import com.zenralix.parallel.widgets.TintedBitmapDrawable;

public class TipsView extends RelativeLayout implements Runnable {
    /**
     * Input codes for setArrowDirection(); they differ from the stored ArrowDirection codes, e.g.
     * ARROW_TOP (4) is stored as ArrowDirection.TOP (2).
     */
    public static final int ARROW_LEFT = 1;
    public static final int ARROW_RIGHT = 2;
    public static final int ARROW_BOTTOM = 3;
    public static final int ARROW_TOP = 4;
    public static final int ARROW_MENU = 5;
    protected Context mContext;
    protected RelativeLayout contentLayout;
    protected ImageView arrowImage;
    protected int pressBackgroundColor;
    private float radius;
    protected int backgroundColor;
    private int textColor;
    private float textSize;
    private String contentText;
    /**
     * Holds an ArrowDirection value; any value other than TOP, RIGHT, BOTTOM or MENU takes the
     * left-arrow branches in initContent() and run().
     */
    protected int arrowDirection;
    private View anchor;
    /**
     * Fraction along a side edge where the arrow's centre sits, kept within 0.2–0.8; TipsPopup
     * also uses it to shift the popup.
     */
    protected float relative;
    private boolean hasArrow = true;
    /**
     * Last arrow margin computed by run(); 0 until run() has executed.
     */
    protected int mArrowOffset; // 箭头偏移的距离

    private TextView tvContent;

    public TipsView(Context context) {
        super(context);
        initialize(context, null, 0);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;

        // Attributes are read by index from Styleables.TIPS_VIEW, falling back to
        // R.style.Widget_TipsView. A corner radius of 2dp, transparent colours and a text size of
        // 0 act as defaults; transparent text colour and zero size later mean the layout's own
        // values are kept.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                Styleables.TIPS_VIEW, defStyle, R.style.Widget_TipsView);
        radius = typedArray.getDimension(0, dip2px(2));
        backgroundColor = typedArray.getColor(
                1, Color.TRANSPARENT);
        pressBackgroundColor = typedArray.getColor(
                8, Color.TRANSPARENT);
        textColor = typedArray.getColor(3, Color.TRANSPARENT);
        textSize = typedArray.getDimension(2, 0);
        contentText = typedArray.getString(4);
        // Default 3 is ARROW_BOTTOM, so an unstyled bubble gets ArrowDirection.BOTTOM.
        setArrowDirection(typedArray.getInt(6, 3));
        setRelativePosition(typedArray.getFraction(7, 1, 1, 0.5f));
        typedArray.recycle();
    }

    private void setRelativePosition(float fraction) {
        // Clamps the fraction so the arrow stays off the corners: 0.1 becomes 0.2, 0.9 becomes
        // 0.8, 0.5 is kept.
        if (fraction < 0.2f) {
            relative = 0.2f;
        } else if (fraction > 0.8f) {
            relative = 0.8f;
        } else {
            relative = fraction;
        }
    }

    /**
     * Translates an ARROW_* code into an ArrowDirection value. Under RTL, ARROW_LEFT is mirrored
     * to RIGHT. An unknown code leaves the previous direction unchanged. The change only takes
     * effect at the next build().
     */
    public TipsView setArrowDirection(int arrowDirection) {
        switch (arrowDirection) {
            case ARROW_LEFT:
                this.arrowDirection = DisplayUtils.isRtl() ? ArrowDirection.RIGHT : ArrowDirection.LEFT;
                break;
            case ARROW_RIGHT:
                this.arrowDirection = ArrowDirection.RIGHT;
                break;
            case ARROW_BOTTOM:
                this.arrowDirection = ArrowDirection.BOTTOM;
                break;
            case ARROW_TOP:
                this.arrowDirection = ArrowDirection.TOP;
                break;
            case ARROW_MENU:
                this.arrowDirection = ArrowDirection.MENU;
                break;
        }
        return this;
    }

    private void initContent(float radius, int backgroundColor, int textColor, float textSize,
                             String text) {
        initContent(radius, backgroundColor, textColor, textSize, text, true);
    }

    private void initContent(float radius, int backgroundColor, int textColor, float textSize,
                             String text, boolean hasArrow) {
        // The inflated layout must already contain these two children; the arrow is inflated
        // without attaching so it can be added later with its own rules.
        contentLayout = (RelativeLayout) findViewById(R.id.rl_bubble_content);
        tvContent = (TextView) findViewById(R.id.tv_tips_content);
        arrowImage = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.tips_arrow, this, false);
        // RelativeLayout rules refer to views by id, so the arrow needs a fresh id before the
        // content can be placed relative to it.
        arrowImage.setId(TipsPopup.generateViewId());
        tvContent.setText(text);
        if (textColor != Color.TRANSPARENT) {
            tvContent.setTextColor(textColor);
        }
        if (textSize > 0) {
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        TipsBackgroundDrawable
                tipsBackground = new TipsBackgroundDrawable(backgroundColor, radius);
        contentLayout.setBackgroundDrawable(tipsBackground);

        // These are the content layout's params; each direction adds one rule tying content and
        // arrow together, and the arrow bitmap is rotated to point outward.
        RelativeLayout.LayoutParams arrowLayoutParams = (RelativeLayout.LayoutParams) contentLayout
                .getLayoutParams();
        RelativeLayout.LayoutParams cornerLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int arrowId = arrowImage.getId();
        int contentId = contentLayout.getId();
        int cornerRotate = 0;
        switch (arrowDirection) {
            // Content is placed to the right of the arrow with a 10dp end margin, and the arrow is
            // rotated 180°.
            case ArrowDirection.RIGHT:
                cornerRotate = 180;
                arrowLayoutParams.addRule(RelativeLayout.RIGHT_OF, arrowId);
                arrowLayoutParams.setMargins(0, 0, dip2px(10), 0);
                break;
            case ArrowDirection.BOTTOM:
            // Content goes below the arrow, so the arrow sits on top, rotated 270°.
            case ArrowDirection.MENU:
                cornerRotate = 270;
                arrowLayoutParams.addRule(RelativeLayout.BELOW, arrowId);
                setContentMargin(arrowLayoutParams);
                break;
            case ArrowDirection.TOP:
                // Here the arrow is placed below the content, rotated 90°.
                cornerRotate = 90;
                cornerLayoutParams.addRule(RelativeLayout.BELOW, contentId);
                setContentMargin(arrowLayoutParams);
                break;
            default:
                // ArrowDirection.LEFT
                cornerRotate = 0;
                // Under RTL the content is placed left of the arrow; otherwise the arrow is placed
                // right of the content.
                if (DisplayUtils.isRtl()) {
                    arrowLayoutParams.addRule(RelativeLayout.LEFT_OF, arrowId);
                    break;
                }
                cornerLayoutParams.addRule(RelativeLayout.RIGHT_OF, contentId);
                break;
        }
        Bitmap leftBitmap = rotateBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.tips_arrow),
                cornerRotate);
        // Tinting with the background colour keeps the arrow the same colour as the bubble body.
        TintedBitmapDrawable bitmapDrawable = new TintedBitmapDrawable(mContext.getResources(),
                leftBitmap, backgroundColor);

        arrowImage.setImageDrawable(bitmapDrawable);
        arrowImage.setVisibility(hasArrow ? View.VISIBLE : View.INVISIBLE);
        contentLayout.setLayoutParams(arrowLayoutParams);
        addView(arrowImage, cornerLayoutParams);
        // The bubble stays hidden until run() has moved the arrow to its final spot, so an
        // unpositioned arrow is never drawn.
        setVisibility(View.INVISIBLE);

        final TipsView view = this;
        // 布局完成后再定位箭头
        arrowImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so run() is queued only once per build; posting
                // defers run() until after this draw pass, when screen positions are valid, and
                // returning true lets the frame draw.
                arrowImage.getViewTreeObserver().removeOnPreDrawListener(this);
                view.post(view);
                return true;
            }
        });
    }

    /**
     * Overwrites all four arrow margins and requests a relayout; build() must have run so
     * arrowImage exists.
     */
    public void setArrowMargin(int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams cornerParams = (LayoutParams) arrowImage.getLayoutParams();
        cornerParams.leftMargin = left;
        cornerParams.rightMargin = right;
        cornerParams.topMargin = top;
        cornerParams.bottomMargin = bottom;
        arrowImage.setLayoutParams(cornerParams);
        requestLayout();
    }

    private void setContentMargin(RelativeLayout.LayoutParams arrowLayoutParams) {
        // At density 3, dip2px(10) = (int)(30 + 0.5) = 30 px on both sides.
        int margin = dip2px(10);
        arrowLayoutParams.setMargins(margin, 0, margin, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (DisplayUtils.isRtl()) {
                RelativeLayout.LayoutParams.class.cast(arrowLayoutParams).setMarginStart(margin);
            }
        }
    }

    /**
     * Takes the angle in degrees; createBitmap applies the matrix and sizes the result to the
     * rotated bounds, so 90 or 270 swap width and height.
     */
    public Bitmap rotateBitmap(Bitmap origin, float alpha) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(alpha);
        // 围绕原地进行旋转
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        return newBM;
    }

    protected int dip2px(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 2dp at density 1.5 gives (int)3.5 = 3.
        return (int) (dipValue * scale + 0.5f);
    }

    @Override
    public void run() {
        // Content is measured unconstrained to get the natural size used for the side-arrow offset
        // and passed to onPostCallBack().
        contentLayout.measure(0, 0);
        int width = contentLayout.getMeasuredWidth();
        int height = contentLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams cornerParams = (LayoutParams) arrowImage.getLayoutParams();
        switch (arrowDirection) {
            case ArrowDirection.BOTTOM:
            case ArrowDirection.MENU:
            case ArrowDirection.TOP:

                // 存储锚点控件的位置
                int[] location = new int[2];

                // 存储PopupWindow箭头的位置
                int[] toplocation = new int[2];

                // 内容布局
                int[] contentlocation = new int[2];

                /**
                 * 获取点击项的位置
                 */
                anchor.getLocationOnScreen(location);

                // 获取箭头的位置
                arrowImage.getLocationOnScreen(toplocation);

                // 获取容器布局的位置
                contentLayout.getLocationOnScreen(contentlocation);
                // Horizontal distance between anchor and arrow; e.g. anchor x 300, arrow x 100,
                // arrow width 20, anchor width 60 gives 200, so TOP yields 200 - 10 = 190 and
                // BOTTOM yields 200 + (60 - 20)/2 = 220.
                int arrowOffset = Math.abs(location[0] - toplocation[0]);
                if (arrowDirection == ArrowDirection.TOP) {
                    mArrowOffset = arrowOffset - arrowImage.getWidth() / 2;
                } else {
                    mArrowOffset = arrowOffset + (anchor.getWidth() - arrowImage.getWidth()) / 2;
                }
                cornerParams.setMargins(mArrowOffset, 0, 0, 0);
                // Under RTL the same offset is applied to the right margin too, so it also holds
                // when the layout is mirrored.
                if (DisplayUtils.isRtl()) {
                    cornerParams.setMargins(mArrowOffset, 0, mArrowOffset, 0);
                }
                break;
            default:
                // Side arrows are centred at the relative point of the content height; height 100,
                // relative 0.5 and arrow height 20 give 50 - 10 = 40.
                mArrowOffset = (int) (height * relative - arrowImage.getHeight() / 2);
                cornerParams.setMargins(0, mArrowOffset, 0, 0);
                break;
        }
        arrowImage.setVisibility(hasArrow ? View.VISIBLE : View.INVISIBLE);
        setVisibility(View.VISIBLE);
        requestLayout();
        // Runs after the arrow is placed and the view made visible, with the content's measured
        // size.
        onPostCallBack(width, height);
    }

    /**
     * Empty hook for subclasses that need the content's measured size once the bubble is shown.
     */
    protected void onPostCallBack(int width, int height) {
    }

    public int getArrowDirection() {
        return arrowDirection;
    }

    public int getArrowOffset() {
        return mArrowOffset;
    }

    public float getRelative() {
        return relative;
    }

    public TipsView setAnchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /**
     * Only stored; the text reaches the TextView at the next build(), as do the anchor and arrow
     * visibility.
     */
    public TipsView setText(String text) {
        this.contentText = text;
        return this;
    }

    public boolean isHasArrow() {
        return hasArrow;
    }

    public TipsView setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        return this;
    }

    /**
     * Must run after the setters and only once the view has its inflated children; it adds the
     * arrow view and registers the pre-draw hook that triggers run().
     */
    public void build() {
        initContent(radius, backgroundColor, textColor, textSize, contentText, hasArrow);
    }

    /**
     * Stored direction codes returned by getArrowDirection() and switched on by TipsPopup.show().
     */
    public static final class ArrowDirection {
        public static final int LEFT = 1;
        public static final int TOP = 2;
        public static final int RIGHT = 3;
        public static final int BOTTOM = 4;
        public static final int MENU = 5;
        private static final int[] VALUES = {LEFT, TOP, RIGHT, BOTTOM, MENU};

        public static int[] values() {
            // Returns a copy, so callers cannot alter the internal array.
            return (int[]) VALUES.clone();
        }

        protected ArrowDirection() {
        }
    }
}
