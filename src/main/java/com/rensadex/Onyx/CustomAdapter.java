/*
 * Holds the items for a list view, sorting them by the comparator when one is set and remembering
 * one selected position; subclasses supply getView and can use getInflater and getContext to build
 * rows.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List adapter over an ArrayList, sorted in place by an optional comparator, with one selected row.
 */
public abstract class CustomAdapter<T> extends BaseAdapter {
    /**
     * Weak so the adapter does not keep the context alive; getContext returns null once it is
     * collected.
     */
    private final WeakReference<Context> mContext;
    private final LayoutInflater mInflater;
    private ArrayList<T> mData = new ArrayList<>();
    private Comparator<T> mComparator;
    /**
     * -1 means no row is selected; the value is a position, not an item.
     */
    private int mSelected = -1;

    public CustomAdapter(Context context) {
        mContext = new WeakReference<>(context);
        mInflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<T> data) {
        // The list is kept as given, not copied, so the sort below reorders the caller's own list;
        // null becomes an empty list.
        mData = data != null ? data : new ArrayList<T>();
        if (mComparator != null) {
            Collections.sort(mData, mComparator);
        }
        notifyDataSetChanged();
    }

    public void setComparator(Comparator<T> comparator) {
        // Takes effect at the next setData; the current list is not re-sorted.
        mComparator = comparator;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list changes.
        return position;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    public Context getContext() {
        return mContext.get();
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }
}
