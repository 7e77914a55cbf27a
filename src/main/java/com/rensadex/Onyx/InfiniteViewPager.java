package com.rensadex.Onyx;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * This class is a template ViewPager serving to allow continuous scrolling
 * between its pagers attached to the screen.
 */
public class InfiniteViewPager extends ViewPager {

    /**
     * Instantiates ViewPager with only one context given.
     * @param context context the view runs in
     */
    public InfiniteViewPager(Context context) {
        super(context);
    }

    /**
     * Instantiates ViewPager with a context and set of custom XML attributes.
     * @param context context the view runs in
     * @param attrs attribute set of the ViewPager to be inflated
     */
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the fragment navigated to by the support libraries ViewPager the medianByPosition value.
     * @param position new fragment position
     */
    @Override
    public void setCurrentItem(int position) {
        // Callers pass an item index, which is converted to a position near the middle of the
        // range. ViewPager's own arrow-key and accessibility paging pass a pager position, which
        // getMedianByPosition keeps.
        position = getMedianByPosition(position);
        super.setCurrentItem(position);
    }

    /**
     * Sets the fragment navigated to by the support libraries ViewPager the medianByPosition value
     * in a potentially smooth scrolling fashion.
     * @param position new fragment position
     * @param smoothScroll smooth scrolling
     */
    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        position = getMedianByPosition(position);
        super.setCurrentItem(position, smoothScroll);
    }

    /**
     * Gets the first pager position at or after the middle that shows the given item. A position
     * past the items is returned unchanged.
     * @param position new fragment position
     * @return median position
     */
    public int getMedianByPosition(int position) {
        // The adapter must be an InfiniteFragmentAdapter, or this cast throws.
        InfiniteFragmentAdapter adapter = (InfiniteFragmentAdapter) getAdapter();
        // Integer.MAX_VALUE / 2 = 1073741823, which leaves about a billion pages on either side.
        int median = adapter.getCount() / 2;

        // Past the items it is already a pager position, such as the current one plus one.
        if (position >= adapter.getRealCount()) {
            return position;
        }

        int counter = 0;
        // position must be from 0 to getRealCount()-1, or the loop never ends. With 4 items the
        // median leaves remainder 3, so position 0 gives median + 1.
        while ((median + counter) % adapter.getRealCount() != position) {
            counter++;
        }

        return median + counter;
    }

}
