/*
 * Backs a ViewPager with views that are already built. A page is created by attaching the stored
 * view to the pager and destroyed by detaching it, so each view is reused rather than made again.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a fixed list of slide views: each page is the slide at its position.
 */
public class SliderPagerAdapter extends PagerAdapter {
    private final List<View> slides;

    public SliderPagerAdapter(@NonNull List<? extends View> slides) {
        // Copies the list, so later changes to the caller's list do not change the page count.
        this.slides = new ArrayList<View>(slides);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity is enough because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View slide = slides.get(position);
        // A View can have only one parent, and addView throws if it still has one. So the slide is
        // first removed from wherever it is attached.
        if (slide.getParent() instanceof ViewGroup) {
            ((ViewGroup) slide.getParent()).removeView(slide);
        }
        container.addView(slide);
        return slide;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
