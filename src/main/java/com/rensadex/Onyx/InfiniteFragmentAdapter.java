package com.rensadex.Onyx;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Class Description - this repeats a fixed set of fragment classes endlessly
 */
class InfiniteFragmentAdapter extends FragmentPagerAdapter {

    Class<?>[] mItems;

    /**
     * Defines the fragment adapter.
     * @param fm fragment manager used by the adapter
     * @param items fragment classes to repeat
     */
    public InfiniteFragmentAdapter(FragmentManager fm, Class<?>[] items) {
        super(fm);

        mItems = items;
    }

    /**
     * Reports a practically endless number of pages.
     * @return max integer value
     */
    @Override
    public int getCount() {
        // The huge count lets the pager scroll in either direction from a middle start position
        // without reaching an end.
        return Integer.MAX_VALUE;
    }

    /**
     * Provides the number of distinct fragment classes.
     * @return length of the item array
     */
    public int getRealCount() {
        return mItems.length;
    }

    /**
     * Maps a pager position to an index in the item array.
     * @param position pager position
     * @return position modulo the number of items
     */
    public int getRealPosition(int position) {
        // The items array must not be empty, or the modulo divides by zero. With 3 items, position
        // 7 maps to index 1.
        return position % getRealCount();
    }

    /**
     * Creates a new instance of the fragment class for the given position.
     * @param position pager position
     * @return new fragment, otherwise null
     */
    @Override
    public Fragment getItem(int position) {
        position = getRealPosition(position);

        Fragment fragment = null;
        try {
            // Every position gets a new instance, even when positions share a class. Each class
            // needs an accessible no-argument constructor; otherwise the error is printed and null
            // is returned.
            fragment = (Fragment) mItems[position].newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return fragment;
    }
}
