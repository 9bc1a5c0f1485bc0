/*
 * Lists a contact's phone numbers, each with its label, sorted on construction. Inside a
 * ContactDetailsFragment, the row at the fragment's saved position gets a checked radio image and
 * the others an unchecked one. The constructor resets that saved position to 0 when it lies beyond
 * the list size. Separately, setSelectedPosition highlights one row's background, and -1 means no
 * highlight.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Collections;

import solredor.MobileVoip.NonWidgets.ContactListItem;

public class PhoneNumberAdapter extends ArrayAdapter<ContactListItem> {
	
		private ArrayList<ContactListItem> items;
		Context context;
		private int rowLayout;
		private BaseFragment fragment;
		
		private int selectedPosition;
		
		public PhoneNumberAdapter(Context context, int rowLayout, ArrayList<ContactListItem> items, BaseFragment fragment) {
			super(context, rowLayout, items);
			this.items = items;
			this.context = context;
			// Sorts the caller's list in place by ContactListItem's natural ordering, so positions
			// refer to the sorted order.
			Collections.sort(this.items);
			this.rowLayout = rowLayout; 	
			this.fragment = fragment;
			
			if (this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {
				int savedPosition = ((ContactDetailsFragment) this.fragment).getSavedPosition();
				// Resets only when the size is less than the saved position. For example, with 2
				// numbers a saved 3 is reset to 0, while a saved 2 is kept.
				if (items.size() < savedPosition) {
					((ContactDetailsFragment) this.fragment).setSavedPosition(0);
				}
			}
			
			// Starts with no highlighted row until setSelectedPosition is called.
			this.selectedPosition = -1;
		}
		
		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(rowLayout, parent, false);
			}
						
			ContactListItem item = items.get(position);
			if (item != null) {
				
				TextView numberView = (TextView) v.findViewById(R.id.phone_row_text);
				TextView labelView = (TextView) v.findViewById(R.id.phone_row_text_label);
			
				
				// Resolves the radio image by name at runtime, so layouts without it give a null
				// view, which the checks below allow for.
				ImageView selectorView = (ImageView) v.findViewById(this.fragment.getBaseResources().getIdentifier("phone_row_image", "id", context.getPackageName()));

					
				if (numberView != null) {
					// When the number view exists, the label view is expected to exist too.
					labelView.setText(item.label);
					numberView.setText(item.number);
					if (this.fragment.getClass().getName() == ContactDetailsFragment.class.getName()) {	
						// Only ContactDetailsFragment tracks a chosen number. In other fragments
						// the radio image is left untouched.
						if (((ContactDetailsFragment) this.fragment).getSavedPosition() == position && selectorView != null) {
							selectorView.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
						} else if (selectorView != null) {
							selectorView.setBackgroundResource(R.drawable.btn_radio_unchecked_24dp);
						}
					}
				}
				
				//Colorfilter für Options Image
				ImageView optionsImageView = (ImageView) v.findViewById(R.id.listview_row_contactdetails_detail_show_options);
				if (optionsImageView != null) {
					optionsImageView.setColorFilter(ContextCompat.getColor(context, R.color.ContentImage));
				}
				// Every branch sets the background, so a recycled row never keeps the previous
				// highlight.
				if (this.selectedPosition != -1)
				{
					if (this.selectedPosition == position)
					{
						v.setBackgroundColor(ContextCompat.getColor(context, R.color.DropdownlistBackground));
					}
					else
					{
						v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
					}
				}
				else
				{
					v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
				}
			}
				
			return v;
		}

}
