/*
 * Builds AspectRatioImageView from attribute sets, gives it a ShapeDrawable of chosen intrinsic
 * size and measures it with chosen MeasureSpecs. The expected sizes follow from the image's ratio,
 * the padding and an ancestor found through parentId.
 */
package com.evlanex.suarapikatayamhutan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AspectRatioImageView reads its attributes by index and sizes itself from the image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Used only as a Context; the activity is built but never created.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(String dominant, String widthRatio, int imageWidth, int imageHeight) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dominantSide, dominant)
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(imageWidth);
        image.setIntrinsicHeight(imageHeight);
        view.setImageDrawable(image);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void oneDominantSideDerivesTheOther() {
        // Width EXACTLY 310 less 5 + 5 padding leaves 300 of content; the 600×400 image gives 200
        // of height, plus 10 + 10 padding makes 220.
        AspectRatioImageView view = view("width", "1.0", 600, 400);
        view.setPadding(5, 10, 5, 10);
        int[] size = measure(view, MeasureSpec.EXACTLY, 310, MeasureSpec.AT_MOST, 1000);
        assertEquals(310, size[0]);
        assertEquals(220, size[1]);

        // Height EXACTLY 200 with no padding gives a width of 200 × 600 / 400 = 300.
        size = measure(view("height", "1.0", 600, 400), MeasureSpec.AT_MOST, 1000, MeasureSpec.EXACTLY, 200);
        assertEquals(300, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void bothDominantFitsTheImageInTheBox() {
        // In a 400×300 box a 2:1 image that fills the width is 200 high and fits; filling the
        // height would need 600 of width, so 400×200 wins.
        int[] size = measure(view("width|height", "1.0", 200, 100), MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST, 300);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void ancestorWithTheIdLimitsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width|height", "0.5", 200, 100);
        parent.addView(view);
        // The ancestor's layout width is 1000 and widthRatio 0.5 caps the width at 500, below the
        // 800 the spec allows; the 2:1 image then gives 250.
        int[] size = measure(view, MeasureSpec.AT_MOST, 800, MeasureSpec.AT_MOST, 800);
        assertEquals(500, size[0]);
        assertEquals(250, size[1]);
    }
}
