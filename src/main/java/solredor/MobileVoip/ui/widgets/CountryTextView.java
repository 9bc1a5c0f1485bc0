/*
 * Token input for choosing a country, whose suggestion list is rebuilt on every text change. The
 * first change loads the country list from the application's configuration storage into a cached
 * copy; each change then filters that copy and installs a fresh adapter. List loading, adapter
 * swaps and refreshes all run under the shared CLock. The context must be an Activity, since the
 * application object is reached through it.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.adapters.CountryCodeAdapter;
import app.callcontrol.ConfigStore;
import app.core.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.SmartVoip.R;

import java.util.ArrayList;

public class CountryTextView extends TokenCompleteTextView<ConfigStore.CountryCode> {

    /**
     * Filled once on the first text change and not reloaded afterwards, so later changes to the
     * stored countries are not seen.
     */
    private ArrayList<ConfigStore.CountryCode> countries = null;

    /**
     * Replaced by each filter pass; notifyAdapterChanged refreshes whichever instance is current.
     */
    public CountryCodeAdapter adapter = null;

    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View getViewForObject(ConfigStore.CountryCode p) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView)l.inflate(R.layout.countrylistview_selected, (ViewGroup) getParent(), false);
        view.setText(p.name);

        return view;
    }

	private void updateAdapter(ArrayList<ConfigStore.CountryCode> filteredList, boolean authUpdate) {
		CLock.getInstance().myLock();
		try {
    		// Skipped while the view is not attached, so text changes before that leave the
    		// adapter unchanged.
    		if (getParent()!=null){
				if(filteredList!=null) {
					// SETUP THE ADAPTER
					adapter = new CountryCodeAdapter(getContext(), R.layout.dropdown_item, filteredList);
					setAdapter(adapter);
				}
				else
				{
					setAdapter(null);
				}
    		}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	private void loadCountries() {
		CLock.getInstance().myLock();
		try {
			countries = new ArrayList<>();
			countries.addAll(getApplication().configStorage.getCountries());
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Casts the context to Activity; any other context type throws ClassCastException.
	 */
	private MobileVoipApplication getApplication() {
		return (MobileVoipApplication)((Activity)getContext()).getApplication();
	}

	@Override
	protected ConfigStore.CountryCode defaultObject(String completionText) {
		// Free text becomes a country with that name, 0 and null for the other fields.
		return new ConfigStore.CountryCode(completionText, 0, null);
	}

    public void notifyAdapterChanged() {
        CLock.getInstance().myLock();
        try {
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        ArrayList<ConfigStore.CountryCode>filteredList = new ArrayList<>();

        if(countries == null) {
            loadCountries();
        }

        String textString = text.toString();

        // A country matches, case-insensitively, when any space-separated word of its name or its
        // prefix string starts with the text; e.g. "king" matches "United Kingdom" through its
        // second word. The continue statements keep each country from being added twice.
        if(!textString.isEmpty()  && textString!=null)
        {
            //filter if there is a filter text
            boolean isAdded;
            for (ConfigStore.CountryCode cc: countries){
                isAdded = false;
                String[] nameArr = cc.name.split(" ");

                for(String s : nameArr)
                {
                    if(s.toLowerCase().startsWith(textString.toLowerCase())) {
                        filteredList.add(cc);
                        isAdded = true;
                        break;
                    }
                }
                if(isAdded){
                    continue;
                }
                else {
                    if (cc.prefix.toLowerCase().startsWith(textString.toLowerCase())) {
                        filteredList.add(cc);
                        continue;
                    }
                }
            }

        }
        else
        {
            //show complete list if there is no filter
            filteredList.addAll(countries);
        }

		// Adapter errors are logged, not thrown, so typing is not interrupted by them.
		try {
			updateAdapter(filteredList, true);
		} catch(Throwable t) {
			Logger.error("EXCEPTION", t.toString());
		}
    }

}
