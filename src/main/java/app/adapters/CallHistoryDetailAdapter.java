/*
 * Binds call log entries to detail rows, each showing a call-type icon, an optional phone number
 * and a full date-time. The showPhoneNumber flag from the constructor decides whether any row may
 * show a number. A null item list behaves as empty.
 */
package app.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.SmartVoip.R;

import java.text.DateFormat;
import java.util.List;

import shared.MobileVoip.CallLogOps.CallLogEntry;

public class CallHistoryDetailAdapter extends ArrayAdapter<CallLogEntry>{
	
	private Context context;
	private int rowLayout;
	private List<CallLogEntry> items;
	/**
	 * Each of these three fields holds the view of the row most recently bound. Every getView call
	 * overwrites them, so they never refer to one fixed row.
	 */
	private ImageView typeIcon;
	private TextView phoneView;
	private TextView dateView;
	/**
	 * When false, the number view is hidden on every row, whatever the entry holds.
	 */
	private boolean showPhoneNumber;

	public CallHistoryDetailAdapter(Context context, int rowLayout, List<CallLogEntry> items, boolean showPhoneNumber) {
		super(context, rowLayout, items);
		this.rowLayout = rowLayout;
		this.items = items;
		this.showPhoneNumber = showPhoneNumber;
		this.context = context;
	}

	@Override
	public CallLogEntry getItem(int position) {
		if (items == null) {
			return null;
		} else {
			return items.get(position);
		}
		
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowLayout, parent, false);
		}
		
		CallLogEntry item = getItem(position);
		if (item != null) {
			phoneView = (TextView) v.findViewById(R.id.history_calls_row_textview_phonenumber);
			dateView = (TextView) v.findViewById(R.id.history_calls_row_textview_date);

			
			ImageView typeIcon = (ImageView) v.findViewById(R.id.history_details_calls_row_imageview_type);
			this.typeIcon = typeIcon;			

			// Only the incoming, outgoing and missed types from CallLog.Calls set an icon. Any
			// other type leaves the image view as it is.
			switch(item.type)
			{
			case CallLog.Calls.INCOMING_TYPE:
				typeIcon.setImageResource(R.drawable.ic_call_ingoing_color_24dp);
				break;
			case  CallLog.Calls.OUTGOING_TYPE:
				typeIcon.setImageResource(R.drawable.ic_call_outgoing_color_24dp);
				break;
			case  CallLog.Calls.MISSED_TYPE:
				typeIcon.setImageResource(R.drawable.ic_call_missed_color_24dp);
				break;
			}
			
			if (phoneView != null) {
				if (showPhoneNumber)
				{
					// A null or empty number hides the view instead of leaving a blank line in the
					// row.
					if ((item.number != null) &&  (!item.number.isEmpty())) {
						phoneView.setVisibility(View.VISIBLE);
						phoneView.setText(item.number);
					} else {
						phoneView.setVisibility(View.GONE);
					}
					
				}
				else
				{
					phoneView.setVisibility(View.GONE);	
				}
			}
			// Uses MEDIUM for both date and time, so seconds are shown. Unlike the history list,
			// this line requires item.date to be non-null.
			dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(item.date.getTime()));
		}
		
		return v;
	}
	
}
