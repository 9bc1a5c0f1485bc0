/*
 * Shows one of two recent-history lists in a ListView: state changes from a StateChangeLog or
 * event entries from an EventLog, each fetched once and capped at 200 items. The list kind is an
 * int stored under "ListType". onCreate reads it from the saved state, or from the fragment
 * arguments when there is none. onSaveInstanceState writes it back, and so does onPause (into the
 * arguments), so a recreated fragment shows the same list. onCreateView picks one of two adapters
 * by that kind, and each adapter fills the same row layout with time, type and detail text and
 * colours the row.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.Overview.StateView;

import android.content.Context;
import android.graphics.Color;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.log.Logger;
import solredor.MobileVoip.NonWidgets.EventLog;
import solredor.MobileVoip.NonWidgets.StateChangeLog;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.SmartVoip.R;
import shared.MobileVoip.events.EventEntry;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventListDetailFragment extends BaseDetailFragment
{

    private ListView eventList = null;
    private EventListType listType;
    private StateChangeLog stateChangeLog = null;
    private StateChangeAdapter stateChangeAdapter = null;
    /**
     * Set only when the list kind is Events; it stays null for state changes.
     */
    private EventLog eventLog = null;
    /**
     * Stays null unless the Events list was built, which is what refresh() checks.
     */
    private EventAdapter eventAdapter = null;

    public EventListDetailFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.EventList;
        listType = EventListType.Unknown;
    }

    /**
     * Has an effect only for the Events list, because stateChangeAdapter is never refreshed here.
     * It re-reads the same list object the adapter was given, so it shows only changes made to
     * that list in place.
     */
    public void refresh()
    {
        if (eventAdapter != null && eventList != null)
        {
            // Tells the ListView that the adapter's rows changed so it rebinds them; invalidate()
            // then requests a redraw.
            eventAdapter.notifyDataSetChanged();
            eventList.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);

        // Saved state wins over the arguments, so the arguments are read only on a first creation.
        if (paramBundle == null)
        {
            paramBundle = getArguments();
        }

        // Reset first so that a bundle without the key, or with a value matching no type, yields
        // Unknown.
        listType = EventListType.Unknown;
        if (paramBundle != null && paramBundle.containsKey("ListType"))
        {
            // The stored int is the type's m_iValue, as the writers store it; an unknown value
            // leaves Unknown.
            for (EventListType type : EventListType.values())
            {
                if (type.m_iValue == paramBundle.getInt("ListType"))
                    listType = type;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("FAGMENT", "Creating EventListDetail Fragment");
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        eventList = (ListView) rootView.findViewById(R.id.ListViewEventRows);
        // Depends on onCreate having set listType. Unknown or any other kind matches no case, so
        // the ListView gets no adapter and stays empty.
        switch (this.listType)
        {
            case StateChanges:
                stateChangeLog = new StateChangeLog();
                // The 200 most recent changes are a snapshot taken when the view is built; later
                // changes appear only when the view is recreated.
                stateChangeAdapter = new StateChangeAdapter(getActivity(), R.layout.listview_row_events_item, stateChangeLog.getRecentChanges(200));
                eventList.setAdapter(stateChangeAdapter);
                break;
            case Events:
                eventLog = new EventLog(this);
                eventAdapter = new EventAdapter(getActivity(), R.layout.listview_row_events_item, eventLog.getRecentEvents(200));
                eventList.setAdapter(eventAdapter);
                break;
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Bundle args = getArguments();

        if (args != null)
        {
            // Writing into the arguments means that a recreation from the arguments alone, with no
            // saved state, still restores the same list kind.
            args.putInt("ListType", listType.m_iValue);
        }
        else
        {
            // Only logged; the kind then survives recreation only through onSaveInstanceState.
            Logger.warning("FRAGMENT", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
        }
    } 


    /**
     * Stores the list type so it is restored when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        paramBundle.putInt("ListType", listType.m_iValue);
    }

	/**
	 * Unlike EventAdapter, colours rows by group name rather than by a fixed table, so equal
	 * groups share a colour.
	 */
	public class StateChangeAdapter extends ArrayAdapter<StateView.StateChange>
	{
		private List<StateView.StateChange> row_data;
		private int m_two_views_layout_id;
        private TextView whenView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout row;
        private int backgroundColor = Color.DKGRAY;
        /**
         * Group name to row colour; it lives as long as the adapter, so a group keeps its colour
         * while scrolling.
         */
        private HashMap<String, Integer> colorByGroup = new HashMap<String, Integer>();

        
        /**
         * Colours are handed out in the order rows are first bound, which follows scrolling, not
         * list order. Example: the first new group gets BLUE, the second RED, the third MAGENTA,
         * the fourth BLACK, the fifth DKGRAY and the sixth BLUE again.
         */
        private int colorForGroup(String strGroup) {
        	if(colorByGroup.containsKey(strGroup)) {
        		return colorByGroup.get(strGroup);
        	}
        	
        	int newColor = nextColor();
        	colorByGroup.put(strGroup, newColor);
        	return newColor;
		}

        // Cycles through a fixed set of background colours
        private int nextColor() {
        	// backgroundColor starts at DKGRAY and is only ever set to one of these five values,
        	// so each call steps to the next one and wraps around.
        	switch(backgroundColor){
        	case Color.DKGRAY: backgroundColor = Color.BLUE; break;
        	case Color.BLUE: backgroundColor = Color.RED; break;
        	case Color.RED: backgroundColor = Color.MAGENTA; break;
        	case Color.MAGENTA: backgroundColor = Color.BLACK; break;
        	case Color.BLACK: backgroundColor = Color.DKGRAY; break;
        	default: break;
        	}
        	
        	return backgroundColor;
		}

		public StateChangeAdapter(Context context, int m_two_views_layout_id, List<StateView.StateChange> row_data)
		{
             super(context, m_two_views_layout_id, row_data);
             this.m_two_views_layout_id = m_two_views_layout_id;
             this.row_data = row_data;
         }

		@Override
		public StateView.StateChange getItem(int position)
		{
			// A null list is treated as empty, matching getCount() returning 0.
			if (row_data == null)
			{
				return null;
			}
			else
			{
				return row_data.get(position);
			}
		}

		@Override
		public int getCount()
		{
			if (row_data == null)
			{
				return 0;
			}
			else
			{
				return row_data.size();
			}
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View currentView = convertView;
			// With no rows, the incoming convertView is returned unchanged.
			if (getCount() > 0)
			{


				// A recycled row is reused; a new row is inflated only when none is passed in.
				if (currentView == null)
				{
					// This is the enclosing fragment's inflater, since the adapter is an inner
					// class.
					LayoutInflater inflater = getLayoutInflater(null);
					currentView = (View) inflater.inflate(m_two_views_layout_id, parent, false);
				}

				
				final StateView.StateChange stateChange= getItem(position);
				
				if (stateChange != null)
				{
                    //
                    // Lookup view for data population
                    //
					whenView = (TextView) currentView.findViewById(R.id.event_when);
					// These fields are overwritten on every call and only hold the views of the
					// last row bound.
					typeView = (TextView) currentView.findViewById(R.id.event_type);
					infoView = (TextView) currentView.findViewById(R.id.event_info);
					row = (LinearLayout) currentView.findViewById(R.id.event_row);

					int bgColor = colorForGroup(stateChange.groupName);
					row.setBackgroundColor(bgColor);
					
					// Populate the data into the template view using the data object                    
					SimpleDateFormat sdf = null;
					try
					{
						// The month name follows the device locale, and seconds are not padded: 7
						// seconds shows as ":7" while minutes show as ":07".
						sdf = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						whenView.setText(sdf.format(stateChange.pointOfTime));
						whenView.setTextColor(Color.WHITE);
						
						typeView.setText(stateChange.groupName);
						typeView.setTextColor(Color.WHITE);
						
						// Locale.US fixes the formatting of "key=value" regardless of the device
						// locale.
						infoView.setText(String.format(Locale.US, "%s=%s", stateChange.key, stateChange.value));
						infoView.setTextColor(Color.WHITE);
					}
					catch (ParseException e)
					{
						throw new IllegalArgumentException();
					}

				}

			}

			return currentView;
		}


	}




	/**
	 * Same binding flow as StateChangeAdapter, but colours come from the entry's category.
	 */
	public class EventAdapter extends ArrayAdapter<EventEntry>
	{
		private List<EventEntry> row_data;
		private int m_two_views_layout_id;
        private TextView whenView;
        private TextView typeView;
        private TextView infoView;
        private LinearLayout row;

		public EventAdapter(Context context, int m_two_views_layout_id, List<EventEntry> row_data)
		{
             super(context, m_two_views_layout_id, row_data);
             this.m_two_views_layout_id = m_two_views_layout_id;
             this.row_data = row_data;
         }

		@Override
		public EventEntry getItem(int position)
		{
			if (row_data == null)
			{
				return null;
			}
			else
			{
				return row_data.get(position);
			}
		}

		@Override
		public int getCount()
		{
			if (row_data == null)
			{
				return 0;
			}
			else
			{
				return row_data.size();
			}
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			View currentView = convertView;
			if (getCount() > 0)
			{


				if (currentView == null)
				{
					LayoutInflater inflater = getLayoutInflater(null);
					currentView = (View) inflater.inflate(m_two_views_layout_id, parent, false);
				}

				
				final EventEntry entry= getItem(position);
				
				if (entry != null)
				{
                    //
                    // Lookup view for data population
                    //
					whenView = (TextView) currentView.findViewById(R.id.event_when);
					typeView = (TextView) currentView.findViewById(R.id.event_type);
					infoView = (TextView) currentView.findViewById(R.id.event_info);
					row = (LinearLayout) currentView.findViewById(R.id.event_row);

					int textColor = Color.WHITE;
					int bgColor = Color.BLACK;

					// Example: a C2DM entry gets a green row with black text, while a category not
					// listed keeps the black background and white text.
					switch(entry.category)
                    {
                    	case Application: bgColor = Color.RED; break;
                    	case User: bgColor = Color.MAGENTA; break;
                    	case C2DM: bgColor = Color.GREEN; textColor = Color.BLACK; break;
                    	case Connectivity: bgColor = Color.CYAN; textColor = Color.BLACK;break;
                    	case P2P: bgColor = Color.DKGRAY; break;
                    	case VCCB: bgColor = Color.BLUE; break;
                    	default: break;
                    }

					row.setBackgroundColor(bgColor);
					
					// Populate the data into the template view using the data object                    
					SimpleDateFormat sdf = null;
					try
					{
						sdf = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
						whenView.setText(sdf.format(entry.time));
						whenView.setTextColor(textColor);
						
						typeView.setText(entry.category.getDisplayName());
						typeView.setTextColor(textColor);
						
						infoView.setText(entry.message);
						infoView.setTextColor(textColor);
					}
					catch (ParseException e)
					{
						throw new IllegalArgumentException();
					}

				}

			}

			return currentView;
		}


	}

	/**
	 * Static so that onCreateView can inflate the layout by this id.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_eventlist;
	}
}
