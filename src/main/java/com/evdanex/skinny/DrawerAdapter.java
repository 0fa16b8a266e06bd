/*
 * Fills navigation-drawer rows from a list of DrawerItem, each showing an icon and a name in a
 * light Roboto face loaded once from assets. New rows are inflated and their child views looked up
 * once, then stored in the row's tag. Recycled rows reuse that tag, so findViewById runs only for
 * fresh rows.
 */
package com.evdanex.skinny;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerAdapter  extends ArrayAdapter<DrawerItem> {
    Context context;
    int layoutResource;
    List<DrawerItem> items;
    Typeface typeface;

    public DrawerAdapter(Context context, int layoutResource, List<DrawerItem> items) {
        super(context, layoutResource, items);
        this.context = context;
        this.items = items;
        this.layoutResource = layoutResource;
        // Loaded once per adapter instead of once per row.
        typeface = Typeface.createFromAsset(context.getAssets(), "roboto-light.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null){
            // The cast needs the adapter to be built with an Activity; any other Context type
            // throws ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            holder = new ViewHolder();
            // Passing false takes layout params from the parent without attaching the row, since
            // the list view adds it itself.
            row = inflater.inflate(layoutResource, parent, false);
            holder.itemName = (TextView)row.findViewById(R.id.drawer_itemName);
            holder.itemName.setTypeface(typeface);
            holder.icon = (ImageView)row.findViewById(R.id.drawer_icon);

            row.setTag(holder);
        } else{
            holder = (ViewHolder)row.getTag();
        }

        // Indexes the same list handed to super, so both see the same items.
        DrawerItem drawerItem = items.get(position);
        // getIcon is treated as a drawable resource id.
        holder.icon.setImageDrawable(row.getResources().getDrawable(drawerItem.getIcon()));
        holder.itemName.setText(drawerItem.getName());


        return row;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView itemName;
    }
}
