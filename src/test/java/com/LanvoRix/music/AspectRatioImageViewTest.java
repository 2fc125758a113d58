/*
 * Builds AspectRatioImageView from an attribute set and gives it a drawable of a set intrinsic
 * size. The view sits inside a 400x200 FrameLayout with id recycler. It is measured with an exact
 * width and an at-most height, and the measured size is compared as "WxH" text.
 */
package com.LanvoRix.music;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a view with the attrs and a w x h drawable in the given space; "w x h". */
    String measure(String adjust, String widthRatio, int w, int h, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust);
        // The width ratio is only set together with a parent id that points at the FrameLayout
        // created below.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(w);
        drawable.setIntrinsicHeight(h);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(activity);
        // The id must match the parentId attribute so the view can find this parent.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfToTheDrawable() {
        // Expected sizes: a 50x50 drawable adjusting both sides in 200 by at most 100 gives
        // 100x100; a 600x400 drawable adjusting width at width 300 gives height 200, keeping 3:2;
        // adjusting height at 100 gives width 150.
        assertEquals("100x100", measure("width|height", null, 50, 50, 200, 100));
        assertEquals("300x200", measure("width", null, 600, 400, 300, 1000));
        assertEquals("150x100", measure("height", null, 600, 400, 1000, 100));
        // With a width ratio of 0.25 in a 1000 by 1000 space, a 50x50 drawable still measures
        // 100x100.
        assertEquals("100x100", measure("width|height", "0.25", 50, 50, 1000, 1000));
    }
}
