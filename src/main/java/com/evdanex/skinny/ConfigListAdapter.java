package com.evdanex.skinny;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class is used to set up a list button adapter for the configuration activity
 */

public class ConfigListAdapter extends ArrayAdapter<ConfigListEntry> {
	private Context context;
    private ArrayList<ConfigListEntry> items;
	Typeface typeface;
    private boolean selectable;

    /**
     * Constructor
     * @param context app context
     * @param entries each list entry
     */
	public ConfigListAdapter(Context context, ArrayList<ConfigListEntry> entries) {
		// The layout passed here is not what is displayed, because getView builds every row
		// itself.
		super(context, R.layout.config_list_entry_layout, R.id.config_list_title, entries);
		this.context = context;
        this.items = entries;
        this.selectable = selectable;
	}	

	// inflate a row and fill it from the entry at this position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeface = Typeface.createFromAsset(context.getAssets(), "quicksand-book.otf" );
		View row = inflater.inflate(R.layout.list_black_text, parent, false);
		
		TextView text = (TextView)row.findViewById(R.id.list_content);
		ImageView img_item = (ImageView)row.findViewById(R.id.list_image);
        ImageView img_check = (ImageView)row.findViewById(R.id.list_check);

        // The checked flag picks both the check icon and which of the entry's two images is shown.
        if (items.get(position).checked) {
            img_check.setImageResource(R.drawable.check_white);
            img_item.setImageResource(items.get(position).checkedImage);
        } else {
            img_check.setImageResource(R.drawable.uncheck_white);
            img_item.setImageResource(items.get(position).uncheckedImage);
        }

		text.setText(items.get(position).label);
        return row;
	}

}
