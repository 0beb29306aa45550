/*
 * Every read the dropdown makes (count, item, row text) goes to mShown, while the filter scans
 * only mFull and then refills mShown on the UI thread. Both lists are the caller's own objects,
 * held by reference, so the caller sees each filtering as a change to its shown list. mFull must
 * keep every item so that a wider query can bring items back. Shown and full must be two separate
 * lists: if they were one, clearing mShown would also shrink the full list to the last matches.
 */
package com.ixvenor.ivoted.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixvenor.ivoted.models.IDisplayValue;

import java.util.ArrayList;

/**
 * Dropdown adapter that shows one list and filters it from a full one. The filter refills the
 * shown list object itself, so the caller can index it with the positions its dropdown reports.
 */
public class ListAdapterOneWay extends BaseAdapter implements Filterable {

    Context mContext;
    ArrayList<IDisplayValue> mShown;
    ArrayList<IDisplayValue> mFull;

    /**
     * Nothing is copied here. Shown is the list the caller indexes; full is only read, by the
     * filter.
     */
    public ListAdapterOneWay(Context context, ArrayList<IDisplayValue> shown, ArrayList<IDisplayValue> full) {
        mContext = context;
        mShown = shown;
        mFull = full;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public Object getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes whenever a filtering reorders or
        // shrinks mShown.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's one-line dropdown row is inflated only when no recycled view is
            // offered. That layout's root is a TextView, which the cast below relies on.
            convertView = LayoutInflater.from(mContext)
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(mShown.get(position).GetDisplayLevel1());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Runs on the filter's own thread: it only reads the full list
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test. A null or empty constraint
                // matches every item, so clearing the text restores the whole list. For example,
                // "VALE" becomes "vale" and matches "North Vale".
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                ArrayList<IDisplayValue> matches = new ArrayList<>();
                for (IDisplayValue item : mFull) {
                    if (item.GetDisplayLevel1().toLowerCase().contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The same list is cleared and refilled rather than replaced by a new one, so the
                // caller's reference keeps naming exactly what the dropdown shows.
                mShown.clear();
                mShown.addAll((ArrayList<IDisplayValue>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
