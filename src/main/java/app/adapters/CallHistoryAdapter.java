/*
 * Turns call log entries into list rows that show the caller name, an optional number and a
 * date-time. When the sort_history permission is granted, the constructor walks the entries once
 * and records a "today", "yesterday" or "older" label at the position where each group begins.
 * getView then shows that label in an optional header view on the row at that position and hides
 * the header on every other row. Rows for grouped calls get the count appended to the name.
 */
package app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.callcontrol.ContactsApi;
import app.callcontrol.PermissionDefs;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CallHistoryAdapter extends ArrayAdapter<ContactsApi.CallLogEntry>{
	
	private Context context;
	private int rowLayout;
	private List<ContactsApi.CallLogEntry> items;
	/**
	 * Maps a row position to the section label drawn above that row. Positions not in the map get
	 * no header. It is filled only in the constructor, so it no longer matches if the list changes
	 * later.
	 */
	private SparseArray<String> sectionHeaders = new SparseArray<>();
	private BaseFragment fragment;
	private MobileVoipApplication app;
	
	public CallHistoryAdapter(Context context, int rowLayout, List<ContactsApi.CallLogEntry> items, BaseFragment fragment) {
		super(context, rowLayout, items);
		this.rowLayout = rowLayout;
		this.items = items;
		this.context = context;
		this.fragment = fragment;
		this.app = (MobileVoipApplication) fragment.getActivity().getApplication();
		
		// Without this permission the map stays empty, so every row's header view is hidden.
		if (this.app.permissions.isAllowed(PermissionDefs.Permission.sort_history))
		{
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar yesterday = new GregorianCalendar();
			boolean todayDrawn = false;
			boolean yesterdayDrawn = false;
			// Encodes a day as one int so days compare with ==: year*10000 + month*100 + day,
			// where Calendar.MONTH is zero-based. For example, 15 March 2024 gives 20240000 + 200
			// + 15 = 20240215. Month stays at 11 or below and day at 31 or below, so two different
			// days never share a value.
			int todayValue = 10000 * now.get(Calendar.YEAR) + 100 * now.get(Calendar.MONTH) + now.get(Calendar.DAY_OF_MONTH);
			// add() rolls the month and year over, so on 1 January this yields 31 December of the
			// previous year.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			int yesterdayValue = 10000 * yesterday.get(Calendar.YEAR) + 100 * yesterday.get(Calendar.MONTH) + yesterday.get(Calendar.DAY_OF_MONTH);
			int currentPosition = 0;
			//Bezeichnungen für Sektionen ermitteln
			for (ContactsApi.CallLogEntry entry : items) {
				// Null entries and entries without a date are skipped, but currentPosition still
				// advances below, which keeps the map keys equal to adapter positions.
				if ((entry != null) && (entry.date != null)) {
					int currenDateValue = 10000 * entry.date.get(Calendar.YEAR) + 100 * entry.date.get(Calendar.MONTH) + entry.date.get(Calendar.DAY_OF_MONTH);
					if (currenDateValue == todayValue) {
						if (!todayDrawn) {
							sectionHeaders.put(currentPosition, this.fragment.getBaseResources().getString(R.string.HistoryActivity_today));
							todayDrawn = true;
						}
					} else if (currenDateValue == yesterdayValue){
						if (!yesterdayDrawn) {
							sectionHeaders.put(currentPosition, this.fragment.getBaseResources().getString(R.string.HistoryActivity_yesterday));
							yesterdayDrawn = true;
						}
					} else {
						sectionHeaders.put(currentPosition, this.fragment.getBaseResources().getString(R.string.HistoryActivity_older));
						break;
					}
				}
				currentPosition++;
			}
		}
	}
	
	@Override
	public ContactsApi.CallLogEntry getItem(int i)
	{
		// A null list acts as empty: getCount returns 0 and getItem returns null.
		if (items == null) {
			return null;
		}
		return items.get(i);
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
			// Inflates a new row only when the list has no recycled view to reuse.
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowLayout, parent, false);
		}
		
		ContactsApi.CallLogEntry item = getItem(position);
		if (item != null) {
			TextView name = (TextView) v.findViewById(R.id.history_calls_row_textview_contact);
			TextView date = (TextView) v.findViewById(R.id.history_calls_row_textview_date);
			TextView number = null;
			// Resolves the number view by name at runtime. getIdentifier returns 0 when the layout
			// set has no such id, and then the row simply shows no number.
			int numberId = this.fragment.getBaseResources().getIdentifier("history_calls_row_textview_number", "id", this.app.getPackageName());
			if (numberId != 0)
			{
				number = (TextView) v.findViewById(numberId);
			}
			// The row that opens a section shows its label above the entry.
			int headerId = this.fragment.getBaseResources().getIdentifier("history_calls_row_textview_header", "id", this.app.getPackageName());
			TextView header = headerId != 0 ? (TextView) v.findViewById(headerId) : null;
			if (header != null)
			{
				// Rows are recycled, so both the text and the visibility are set on every bind. A
				// null label clears the text and hides the header.
				header.setText(sectionHeaders.get(position));
				header.setVisibility(sectionHeaders.get(position) != null ? View.VISIBLE : View.GONE);
			}
			// For example, name "Anna" with count 3 shows "Anna (3)". Locale.US keeps the digits
			// ASCII whatever the device locale is.
			if (item.count > 1)
			{
				String groupedName = String.format(Locale.US,"%s (%d)", item.name, item.count);
				name.setText(groupedName);
			}
			else
			{
				name.setText(item.name);	
			}
			
			if (number != null)
			{
				number.setText(item.number);
				// Hides the number when it would only repeat the name, or when the name is the
				// literal "Private".
				if ((item.name.compareTo(item.number) == 0) || (item.name.compareTo("Private") == 0))
				{
					number.setVisibility(View.GONE);
				}
				else
				{
					number.setVisibility(View.VISIBLE);	
				}
			}
			// Formats the date part MEDIUM and the time part SHORT in the default locale. A
			// missing date writes "" so a recycled row loses its old text.
			date.setText(item.date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(item.date.getTime()) : "");
		}
		
		return v;
	}
}
