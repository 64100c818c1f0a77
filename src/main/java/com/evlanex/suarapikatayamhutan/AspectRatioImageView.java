package com.evlanex.suarapikatayamhutan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable when scaled.
 * The size of the view may be limited to a given ratio of the size
 * of a specified ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * A flag indicating whether the view's height should be calculated from its width and the aspect ratio of the image.
     */
    private final boolean widthDominant;
    /**
     * A flag indicating whether the view's width should be calculated from its height and the aspect ratio of the image.
     */
    private final boolean heightDominant;
    /** The resource ID of the ancestor view. */
    private final int parentId;
    /** The ratio of the width to the width of the ancestor. */
    private final double widthRatio;
    /** The ratio of the height to the height of the ancestor. */
    private final double heightRatio;
    
    /**
     * Constructs a new instance.
     * @param context the context.
     * @param attrs the set of attributes from the layout definition.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * constructs a new instance.
     * @param context the context.
     * @param attrs the set of attributes from the layout definition.
     * @param defStyle the default style in the theme.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // dominantSide is a bit set: bit 1 makes the width dominant, bit 2 the height. A value of 3
        // sets both, which fits the image inside the available box.
        widthDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantSide, 0) & 1) == 1;
        heightDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantSide, 0) & 2) == 2;
        // A missing ID gives View.NO_ID, which turns off the ancestor limit below.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    /**
     * Sizes are worked out for the content area without padding, and the padding is added back.
     * The derived axis is always passed on as EXACTLY.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int horizontalPadding = pl + pr;
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();
        final int verticalPadding = pt + pb;
        
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // The ancestor is searched for only when an ID is set and at least one ratio is not 1.0.
        // With both ratios at 1.0 no limit applies.
        if (parentId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            // find the ancestor with the given ID and limit the size to its size times the ratios
            View parentView = (View) getParent();
            double pw = 0.0;
            double ph = 0.0;
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
                        // they fall back to the measured size, which in this pass may still be 0
                        // or an earlier value.
                        if (params.width > 0) {
                            pw = params.width * widthRatio - horizontalPadding;
                        } else {
                            pw = parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (params.height > 0) {
                            ph = params.height * heightRatio - verticalPadding;
                        } else {
                            ph = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A limit of 0 or less is ignored. For example, an ancestor 1000 wide with
                        // ratio 0.5 and padding 20 gives a width limit of 480.
                        if (ph > 0 && newHeight > ph) {
                            newHeight = ph;
                        }
                        if (pw > 0 && newWidth > pw) {
                            newWidth = pw;
                        }
                    }
                    // The search stops at the first ancestor with the ID, even when it has no
                    // layout params.
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // Both axes dominant: the smaller scale is used so the image fits. A 400x300 box and a
            // 200x100 image give scales 2 and 3, so 2 is used and the content is 400x200.
            if (widthDominant && heightDominant) {
                final double imageWidth = drawable.getIntrinsicWidth();
                final double imageHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 here, so the default measuring is
                // used.
                if (imageWidth > 0 && imageHeight > 0) {
                    final double ratio = Math.min(Math.abs(newWidth / imageWidth), Math.abs(newHeight / imageHeight));
                    widthSize = (int) (imageWidth * ratio + .5) + horizontalPadding;
                    heightSize = (int) (imageHeight * ratio + .5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDominant) {
                final int imageWidth = drawable.getIntrinsicWidth();
                final int imageHeight = drawable.getIntrinsicHeight();
                if (imageWidth > 0) {
                    // The width spec is passed on unchanged. Content 300 wide with a 600x400 image
                    // gives a height of 200 plus the vertical padding.
                    heightSize = (int) ((newWidth * imageHeight / imageWidth) + .5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDominant) {
                final double imageWidth = drawable.getIntrinsicWidth();
                final double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0) {
                    // The height spec is passed on unchanged. Content 200 high with a 600x400
                    // image gives a width of 300 plus the horizontal padding.
                    widthSize = (int) ((newHeight * imageWidth / imageHeight) + .5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
