/*
 * Shows a RecyclerView list of holidays, one row per UTHoliday with its description and a delete
 * button. setData swaps in a new list and refreshes every row. Each bind wires the row and its
 * delete button to two separate optional listeners, which receive that row's holiday, so row taps
 * and delete taps can be handled differently. enableAlertSelectionAndDeletion runs at the end of
 * each bind.
 */
package com.rensadex.OnyxCML.Controllers.Holidays;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Models.UTHoliday;

import java.util.ArrayList;

public class HolidayAdapter extends RecyclerView.Adapter<HolidayAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView text;
        public ImageButton delete;

        public ViewHolder(View v) {
            super(v);
            container = v;
            text = (TextView) v.findViewById(R.id.item_text);
            delete = (ImageButton) v.findViewById(R.id.item_delete);
        }
    }

    /**
     * Starts empty so getItemCount is 0 until setData is called; setData keeps the caller's list
     * rather than copying it.
     */
    private ArrayList<UTHoliday> mData = new ArrayList<>();
    public void setData(ArrayList<UTHoliday> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(UTHoliday item);
    }
    private OnItemClickListener mHolidayListener = null;
    /**
     * Handlers are attached only at bind time, so set listeners before setData, or rows already
     * shown won't respond until they are rebound.
     */
    public void setOnHolidayClickListener(OnItemClickListener listener) {
        mHolidayListener = listener;
    }
    private OnItemClickListener mDeleteListener = null;
    public void setOnHolidayDeleteClickListener(OnItemClickListener listener) {
        mDeleteListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_delete, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.text.setText(mData.get(position).getDescription());

        // The holiday is captured at bind time, so a tap reports the item this row was bound to.
        final UTHoliday holiday = mData.get(position);
        if (mHolidayListener != null) {
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mHolidayListener.onItemClick(holiday);
                }
            });
        }
        if (mDeleteListener != null) {
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDeleteListener.onItemClick(holiday);
                }
            });
        }

        enableAlertSelectionAndDeletion(holder);
    }

    /**
     * Empty here; it is public and called at the end of every bind, so a subclass can override it
     * to adjust a row.
     */
    public void enableAlertSelectionAndDeletion(final ViewHolder holder) {}
}
