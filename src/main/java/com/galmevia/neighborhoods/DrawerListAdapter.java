/*
 * Builds the navigation drawer rows from a string array, reusing row views through a holder stored
 * as each view's tag. Fixed position constants decide which row is disabled (the gap), which row
 * gets an orange tail after its colon, and which of the first three rows get icons.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An adapter to provide the rows of the nav. drawer
 */
public class DrawerListAdapter extends ArrayAdapter<String> {

    /**
     * These indices must match the order of drawerItems passed in, since getView, isEnabled and
     * drawableForPosition all key on position alone.
     */
    public static final int FIND_APARTMENTS_INDEX = 0;
    public static final int GET_SCORES_INDEX = 1;
    public static final int NEIGHBORHOOD_INDEX = 2;
    public static final int GAP_INDEX = 3;
    public static final int FEEDBACK_INDEX = 4;
    public static final int RATE_THIS_APP_INDEX = 5;
    private Context context;
    private int layoutResourceId;
    private String[] drawerItems;

    public DrawerListAdapter(Context context, int layoutResourceId,
                             String[] drawerItems) {
        super(context, layoutResourceId, drawerItems);
        this.context = context;
        this.drawerItems = drawerItems;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the gap row is not clickable; every other position, including any beyond these
        // constants, is enabled.
        return position != GAP_INDEX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DrawerListHolder holder;

        // A row is inflated only when there is nothing to recycle; the holder caches both child
        // lookups so recycled rows skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new DrawerListHolder();
            holder.text = (TextView) row.findViewById(R.id.drawer_text);
            holder.icon = (ImageView) row.findViewById(R.id.drawer_icon);
            row.setTag(holder);
        } else {
            holder = (DrawerListHolder) row.getTag();
        }

        // Colors from the first colon to the end of the string orange, e.g. "Rate: tap here"
        // colors ": tap here"; the item must contain a colon, since otherwise indexOf returns -1
        // as the span start.
        if (position == RATE_THIS_APP_INDEX) {
            SpannableString boldStart = new SpannableString(drawerItems[position]);
            boldStart.setSpan(new ForegroundColorSpan(Color.rgb(255, 150, 0)),
                    boldStart.toString().indexOf(":"), boldStart.toString().length(), 0);
            holder.text.setText(boldStart, TextView.BufferType.SPANNABLE);
        } else {
            holder.text.setText(drawerItems[position]);
        }

        Drawable drawable = drawableForPosition(position);

        // Rows without an icon clear the drawable and hide the ImageView, so a recycled row from
        // an icon position keeps neither its old image nor its spacing.
        if (drawable != null) {
            holder.icon.setImageDrawable(drawable);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setImageDrawable(null);
            holder.icon.setVisibility(View.GONE);
        }

        return row;
    }

    private Drawable drawableForPosition(int position) {
        Drawable drawable = null;

        if (position == FIND_APARTMENTS_INDEX) {
            drawable = context.getResources().getDrawable(R.drawable.drawer_list_apartments);
        } else if (position == GET_SCORES_INDEX) {
            drawable = context.getResources().getDrawable(R.drawable.drawer_list_scores);
        } else if (position == NEIGHBORHOOD_INDEX) {
            drawable = context.getResources().getDrawable(R.drawable.dm_hood);
        }

        return drawable;
    }

    static class DrawerListHolder {
        TextView text;
        ImageView icon;
    }
}
