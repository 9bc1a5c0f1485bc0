/*
 * Renders filter choices for a dropdown, styling the selected one with the selected background and
 * text colours. getView and getDropDownView bind a row in the same way. Both ignore the row layout
 * passed to the constructor and always inflate action_contact_filter. setSelectedPosition changes
 * only the items' selected flags, so the views show the change the next time they are bound.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.FilterItem;
import solredor.SmartVoip.R;

import java.util.ArrayList;

public class ContactFilterAdapter extends ArrayAdapter<FilterItem>{
	
	private ArrayList<FilterItem> items;
	/**
	 * Used for the layout inflater and for resolving colours in both view methods.
	 */
	Context context;
	
	public ContactFilterAdapter(Context context, int rowLayout, ArrayList<FilterItem> items) {
		super(context, rowLayout, items);
		this.items = items;
		this.context = context;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.action_contact_filter, parent, false);
		}

		if (v != null) {
			
			// Reads the adapter's own list directly, so position must lie within it.
			FilterItem item = items.get(position);
			if (item != null) {
				TextView filterTextView = (TextView) v.findViewById(R.id.action_filter_name);
				filterTextView.setText(item.getName());
				// Both branches set the selected state, the background and the text colour,
				// because a recycled row may still carry the other style.
				if (item.isSelected())
				{
					v.setSelected(true);
					v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistSelected));
					filterTextView.setTextColor(ContextCompat.getColor(context, R.color.ListTextSelected));
				}
				else
				{
					v.setSelected(false);
					v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistBackground));
					filterTextView.setTextColor(ContextCompat.getColor(context, R.color.ListText));
				}
			}
		}
		return v;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.action_contact_filter, parent, false);
		}

		if (v != null) {
			// Same binding as the dropdown rows, so the collapsed spinner shows the same styling
			// as the open list.
			FilterItem item = items.get(position);
			if (item != null) {
				
				TextView filterTextView = (TextView) v.findViewById(R.id.action_filter_name);
				filterTextView.setText(item.getName());
				if (item.isSelected())
				{
					v.setSelected(true);
					v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistSelected));
					filterTextView.setTextColor(ContextCompat.getColor(context, R.color.ListTextSelected));
				}
				else
				{
					v.setSelected(false);
					v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistBackground));
					filterTextView.setTextColor(ContextCompat.getColor(context, R.color.ListText));
				}
			}
		}
		return v;
	}

	/**
	 * Leaves exactly one item selected when position is in range; an out-of-range position clears
	 * every selection. Example: with three items and position 1, items 0 and 2 become unselected.
	 */
	public void setSelectedPosition(int position)
	{
		int i = 0;
		for(FilterItem item: items)
		{
			if (i == position)
			{
				item.setSelected(true);
			}
			else
			{
				item.setSelected(false);
			}
			i++;
		}
	}
}
