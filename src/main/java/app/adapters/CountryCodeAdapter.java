/*
 * Shows country names and dialling prefixes in a spinner. The collapsed view and the dropdown rows
 * are bound in the same way from the listview_row_country_item layout, whatever row layout is
 * passed to the constructor. The item list is read without null checks, so it must be non-null for
 * the adapter's whole life.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.callcontrol.ConfigStore;

import solredor.SmartVoip.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<ConfigStore.CountryCode>{
	
	private List<ConfigStore.CountryCode> items;
	/**
	 * Both fields hold the views of the row most recently bound and are overwritten on each call.
	 */
	private TextView codeView;
	private TextView nameView;
	
	public CountryCodeAdapter(Context context, int rowLayout, List<ConfigStore.CountryCode> items) {
		super(context, rowLayout, items);
		this.items = items;
	}

	@Override
	public ConfigStore.CountryCode getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listview_row_country_item, parent, false);
		}
		
		ConfigStore.CountryCode item = getItem(position);
		nameView = (TextView) v.findViewById(R.id.country_name);
		codeView = (TextView) v.findViewById(R.id.country_abbrev);
		if (item != null) {
			nameView.setText(item.name);
			// Prefixes a plus sign to the stored prefix, so a prefix of 49 is shown as "+49".
			codeView.setText("+"+item.prefix);
		}
		else
		{
			// Clears both texts so a recycled row does not keep another country's values.
			nameView.setText("");
			codeView.setText("");
		}
		
		return v;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listview_row_country_item, parent, false);
		}
		
		ConfigStore.CountryCode item = getItem(position);
		nameView = (TextView) v.findViewById(R.id.country_name);
		codeView = (TextView) v.findViewById(R.id.country_abbrev);
		if (item != null) {
			nameView.setText(item.name);
			codeView.setText("+"+item.prefix);
		}
		else
		{
			nameView.setText("");
			codeView.setText("");
		}
		
		return v;
	}

}
