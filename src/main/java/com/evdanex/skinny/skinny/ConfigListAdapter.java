/*
 * Shows a list of LockscreenConfigItem entries as numbered rows with a title, a subtitle and a
 * fixed drag icon. getView inflates a row only when the list offers no view to recycle. It keeps
 * the row's child views in a ViewHolder stored as the view's tag, then fills them from the items
 * list for the requested position.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanex.skinny.LockscreenConfigItem;
import com.evdanex.skinny.R;

import java.util.ArrayList;

public class ConfigListAdapter extends ArrayAdapter<LockscreenConfigItem> {
	private Context context;
	private ArrayList<LockscreenConfigItem> items;

	public ConfigListAdapter(Context context, ArrayList<LockscreenConfigItem> items) {
		super(context, R.layout.config_list_entry_layout, R.id.config_list_title, items);
		this.context = context;
		this.items = items;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder;
        // A null convertView means no row can be recycled, so one is inflated and its children are
        // looked up once; a recycled row brings its holder back through getTag.
        if(convertView==null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.skinny_drag_list_layout, parent, false);
            holder=new ViewHolder();
            holder.numberText=(TextView)convertView.findViewById(R.id.txtNumber);
            holder.titleText=(TextView)convertView.findViewById(R.id.config_list_title_1);
            holder.subtitleText=(TextView)convertView.findViewById(R.id.config_list_subtitle_1);
            holder.iconImage=(ImageView)convertView.findViewById(R.id.config_list_image_1);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }       
        holder.iconImage.setImageResource(R.drawable.drag_icon);
        // Numbers start at one: position 0 shows "1" and position 4 shows "5".
        holder.numberText.setText(String.valueOf(position+1));
        holder.titleText.setText(items.get(position).title);
        holder.subtitleText.setText(items.get(position).subtitle);
        return convertView;
    }

    static class ViewHolder {
        TextView numberText;
        TextView titleText;
        TextView subtitleText;
        ImageView iconImage;
    }
}
