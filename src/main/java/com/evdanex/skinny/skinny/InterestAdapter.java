/*
 * Backs a list of interest rows, each showing a label and a checkbox, from a list of InterestItem
 * that it keeps and exposes through getItems. Rows are recycled through a ViewHolder stored in the
 * view tag. On each bind the click listeners are replaced and holder.position is set, so a click
 * always acts on the item the row currently shows. Clicks write the new checked state straight
 * into the shared items. Locked items are drawn checked and disabled and ignore clicks.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdanex.skinny.R;

import java.util.ArrayList;

public class InterestAdapter extends ArrayAdapter<InterestItem> {
    private Context context;
    Typeface typeface;
    private ArrayList<InterestItem> items;

    public InterestAdapter(Context context, ArrayList<InterestItem> items) {
        super(context, R.layout.skinny_interest_item, R.id.txtName, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder boundHolder = null;
        View rowView = convertView;
        // A new row is inflated only when there is nothing to recycle. Otherwise the holder saved
        // in the tag is reused, avoiding findViewById on every bind.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.skinny_interest_item, parent, false);

            boundHolder = new ViewHolder();

            boundHolder.rowLayout = rowView.findViewById(R.id.rlItem);
            boundHolder.label = rowView.findViewById(R.id.txtName);

            boundHolder.checkBox = rowView.findViewById(R.id.cbCheck);

            rowView.setTag(boundHolder);

        } else {
            boundHolder = (ViewHolder) rowView.getTag();
        }

        typeface = Typeface.createFromAsset(context.getAssets(), "quicksand-book.otf");

        // The final copy lets the listeners below capture the holder.
        final ViewHolder holder = boundHolder;

        // A tap on the row flips the checkbox and then copies its state into the item. The
        // position is read at click time from the holder, not from this call's argument.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!items.get(holder.position).locked) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    items.get(holder.position).checked = holder.checkBox.isChecked();
                }
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!items.get(holder.position).locked) {
                    // Tapping the checkbox toggles the box itself, so only the item's flag is
                    // flipped here to match it.
                    items.get(holder.position).checked = !items.get(holder.position).checked;
                }
            }
        });

        holder.position = position;
        holder.label.setText(items.get(position).label);

        // Locked items always show as checked, whatever their checked flag says, and the disabled
        // box blocks direct taps.
        if (items.get(position).locked) {
            holder.label.setTextColor(context.getResources().getColor(R.color.skinny_list_always_active));
            holder.checkBox.setChecked(true);
            holder.checkBox.setEnabled(false);
        } else {
            holder.label.setTextColor(context.getResources().getColor(R.color.skinny_text_color));
            holder.checkBox.setChecked(items.get(position).checked);
            holder.checkBox.setEnabled(true);
        }
        return rowView;
    }

    public ArrayList<InterestItem> getItems() {
        return items;
    }

    /**
     * Caches a row's views and the list position it is bound to.
     */
    static class ViewHolder {
        RelativeLayout rowLayout;
        TextView label;
        CheckBox checkBox;
        int position;
    }
}
