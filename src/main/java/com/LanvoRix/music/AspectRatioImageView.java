/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, with one or both dimensions
 * taken from the space the parent offers. The constructor reads the adjust bit flags, an ancestor
 * id and two ratios from XML attributes once. onMeasure may first cap the available content area
 * by a scaled size of that ancestor. It then builds exact measure specs from the drawable's
 * intrinsic size before handing them to ImageView. With no drawable, or with neither adjust bit
 * set, the incoming specs pass through unchanged.
 */
package com.LanvoRix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor whose size, scaled by widthRatio and heightRatio, caps the available
     * space; View.NO_ID turns the cap off.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                        defStyle, 0);

        // The adjust attribute is a bit mask: 0x01 sets adjustWidth and 0x02 sets adjustHeight, so
        // 3 enables both and the default 0 enables neither.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and while both are 1 the ancestor cap is skipped even if
        // parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The TypedArray must be recycled once all attributes are read; nothing is read from it
        // after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content area left after padding; it goes negative when the padding is larger than the
        // spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // limits availableWidth and availableHeight to the size of the ancestor with parentId, scaled by the ratios
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent parent = getParent();
            // Walks up the tree and uses only the nearest ancestor with the matching id; if none
            // matches, the loop ends at the first parent that is not a View and the available size
            // is left as it was.
            while (parent instanceof View) {
                final View view = (View) parent;
                final int id = view.getId();
                if (id == parentId) {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null) {
                        double width = -1;
                        double height = -1;
                        if (params.width > 0) { // only support exact ones
                            width = params.width;
                        } else {
                            width = view.getMeasuredWidth();
                        }
                        if (params.height > 0) { // only support exact ones
                            height = params.height;
                        } else {
                            height = view.getMeasuredHeight();
                        }
                        // Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
                        // give 180, so an availableWidth of 300 is cut to 180 while one of 150
                        // stays.
                        width *= widthRatio;
                        width -= paddingWidth;
                        height *= heightRatio;
                        height -= paddingHeight;
                        // A result that is zero or negative, such as from an ancestor not yet
                        // measured, never applies the cap.
                        if ((width > 0) && (availableWidth > width)) {
                            availableWidth = width;
                        }
                        if ((height > 0) && (availableHeight > height)) {
                            availableHeight = height;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (adjustWidth && adjustHeight) {
                // adjust both width and height in order to maintain the aspect ratio
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report zero or less here and fall back to
                // the default measurement.
                if ((w > 0) && (h > 0)) {
                    final double widthAdjusted =
                            availableWidth / w;
                    final double heightAdjusted =
                            availableHeight / h;

                    // Example: 300 by 200 available with a 100 by 50 drawable gives factors 3 and
                    // 4; the smaller, 3, gives an exact 300 by 150 content box plus padding.
                    // Math.abs keeps the scale non-negative when padding made an available size
                    // negative.
                    final double scale =
                            Math.min(Math.abs(widthAdjusted), Math.abs(heightAdjusted));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (scale * w + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (scale * h + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Keeps the incoming width spec and forces the height to the available width
                    // times the drawable's height-to-width ratio: 300 wide with a 100 by 50
                    // drawable gives (int)(0.5 + 150) = 150 plus vertical padding, the 0.5
                    // rounding to the nearest pixel.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (0.5 + availableWidth * d.getIntrinsicHeight() / w) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the branch above: the height spec is kept and the width becomes
                    // the available height times the drawable's width-to-height ratio, rounded,
                    // plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + availableHeight * d.getIntrinsicWidth() / h) + paddingWidth,
                            MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
