/*
 * Lists event entries in an Android list screen, newest at the top. On creation it loads up to the
 * configured limit from EventManager and registers for new events. Each new event is posted to the
 * UI-thread handler, which inserts it at the head of the list shared with the adapter and
 * refreshes the view. onDestroy unregisters and nulls the handler and adapter, so events arriving
 * afterwards are dropped.
 */
package shared.MobileVoip;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import solredor.SmartVoip.R;
import shared.MobileVoip.EventManager.EventListener;
import shared.MobileVoip.events.EventEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventLog extends ListActivity implements EventListener {

	/**
	 * Set to null in onDestroy; AddEventRunnable uses that to ignore late events.
	 */
	private EventAdapter adapter;

	/**
	 * The same list object is handed to the adapter, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<EventEntry> events = new ArrayList<EventEntry>();
	/**
	 * Bound to the looper of the thread that creates the activity, so posted work runs on the UI
	 * thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onEvent(EventEntry ev) {
		// The list is not changed here; the handler runs the insertion on its own thread.
		if(handler != null)
			handler.post(new AddEventRunnable(ev));
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText dummyFocusStealer = new EditText(this);
		dummyFocusStealer.setSelection(dummyFocusStealer.getText().length());
		
		int maxEvents = getResources().getInteger(R.integer.eventsLimit);
		// Replaces the initial empty list; the adapter must be created after this so both share
		// the loaded list.
		events = EventManager.instance.loadEvents(maxEvents);
		// An event arriving before the adapter exists is posted to the UI thread and runs only
		// after onCreate returns, by which time the adapter is set.
		EventManager.instance.addListener(this);
		
		// productCode is used as the row layout resource that getView inflates.
		adapter = new EventAdapter(EventLog.this, MobileApplication.productCode, events);
		setListAdapter(adapter);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.instance.removeListener(this);
		adapter = null;
		handler = null;		
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu, though no items are added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
	private class AddEventRunnable implements Runnable {

		public AddEventRunnable(EventEntry ev) {
			this.event = ev;
		}
		private EventEntry event;

		@Override
		public void run() {
			if (adapter != null) {
				// Inserting at index 0 puts the newest event at the top of the list.
				events.add(0, event);
				adapter.notifyDataSetChanged();
				getListView().invalidate();
			}
		}
	}

    public class EventAdapter extends ArrayAdapter<EventEntry> {

        private int layoutId;

        private List<EventEntry> items;

        public EventAdapter(Context context, int textViewResourceId, List<EventEntry> objects) {
            super(context, textViewResourceId, objects);
            this.layoutId = textViewResourceId;
            // The same list reference is kept and read directly by getItem and getCount.
            this.items = objects;
        }

        @Override
        public EventEntry getItem(int i) {
            if (items == null)
                return null;
            return items.get(i);
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        private TextView timeView;
        private TextView categoryView;
        private TextView textView;
        private LinearLayout rowLayout;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled row views are reused; a new row is inflated only when none is supplied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutId, parent, false);
            }
            EventEntry item = getItem(position);
            if (item != null) {
            	timeView = (TextView) v.findViewById(MobileApplication.eventTimeViewId);
            	categoryView = (TextView) v.findViewById(MobileApplication.eventCategoryViewId);
            	textView = (TextView) v.findViewById(MobileApplication.eventTextViewId);
            	rowLayout = (LinearLayout) v.findViewById(MobileApplication.eventRowLayoutId);
            	int textColor = Color.WHITE;
            	int backgroundColor = Color.BLACK;
            	// Each category gets its own row colours; any category not listed keeps white text
            	// on black.
            	switch(item.category){
					case C2DM:
						backgroundColor = Color.GREEN;
						textColor = Color.BLACK;						
						break;
					case Application:
						backgroundColor = Color.RED;
						textColor = Color.WHITE;						
						break;				
					case Connectivity:
						backgroundColor = Color.CYAN;
						textColor = Color.BLACK;						
						break;				
					case P2P:
						backgroundColor = Color.DKGRAY;
						textColor = Color.WHITE;						
						break;
					case User:
						backgroundColor = Color.MAGENTA;
						textColor = Color.WHITE;						
						break;
					case VCCB:
						backgroundColor = Color.BLUE;
						textColor = Color.WHITE;						
						break;
				}
            	rowLayout.setBackgroundColor(backgroundColor);
            	// Only the date is shown, in medium US format, not the time of day.
            	timeView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(item.time));
            	timeView.setTextColor(textColor);
            	categoryView.setText(item.category.getDisplayName());
            	categoryView.setTextColor(textColor);
            	textView.setText(item.message);
            	textView.setTextColor(textColor);
            }
            return v;
        }
    }
}
