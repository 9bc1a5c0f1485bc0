/*
 * Shows grouped state key/value pairs. On view creation it first records the SIM and network
 * country and operator codes under the "Phone" group in StateRegister, then reads every group from
 * StateView and lists them. Both steps run while holding CLock's lock, which is released in a
 * finally block. The refresh button reads the groups again. The changes button asks the host to
 * show an EventListDetailFragment set to the state-change list. onAttach requires the host to
 * implement two listener interfaces, and onResume and onDestroy report the detail as shown or
 * hidden through one of them.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.Overview.StateRegister;
import GarleLin.Overview.StateView;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.log.Logger;
import solredor.MobileVoip.NonWidgets.NetworkInfoUtils;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.EventListType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

public class OverviewDetailFragment extends BaseDetailFragment
{

    private ListView overviewGroups = null;

    private Button refreshButton = null;
    private Button changesButton = null;

    public OverviewDetailFragment()
    {
        m_eTabFragmentType = TabFragmentType.Settings;
        m_eBodyFragmentType = BodyFragmentType.Overview;
    }

    /**
     * Takes a snapshot of the groups under the lock and builds a new adapter after unlocking. It
     * needs overviewGroups, so it works only after onCreateView.
     */
    private void reloadGroups() {
        StateView.Group[] groups = null;

        CLock.getInstance().myLock();

        try
        {
            groups = StateView.instance.GetGroups();
        }
        finally
        {
            // Releases the lock even when GetGroups throws.
            CLock.getInstance().myUnlock();
        }

        GroupAdapter ga = new GroupAdapter(getActivity(), groups);
        overviewGroups.setAdapter(ga);
    }

    /**
     * Checks the host at attach time, so a host missing either interface fails immediately rather
     * than at the first button press or resume.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        if (!(activity instanceof BaseFragment.OnDetailChangeListener))
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }
        m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) activity;

        // Verify that the host activity implements the callback interface
        if (!(activity instanceof BaseFragment.OnDisplayDetailFragmentListener))
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) activity;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("VIEW", "Creating DetailOverview Fragment");
        View rootView = inflater.inflate(getLayoutIds(), container, false);
        overviewGroups = (ListView) rootView.findViewById(R.id.ListViewOverviewGroups);
        refreshButton = (Button) rootView.findViewById(R.id.ButtonOverviewRefresh);
        changesButton = (Button) rootView.findViewById(R.id.ButtonOverviewChanges);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadGroups();
            }
        });

        changesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    Bundle bl = new Bundle();
                    // EventListDetailFragment looks this value up among the EventListType
                    // m_iValue values.
                    bl.putInt("ListType", EventListType.StateChanges.m_iValue);
                    // Any failure while requesting the new detail is caught and logged, so the
                    // click cannot crash the app.
                    m_onItemSelectedListener.onDisplayDetailFragment(bl,
                            OverviewDetailFragment.this,
                            new EventListDetailFragment(),
                            DebugSettingsFragment.class, false);
                }
                catch (Throwable e)
                {
                    Logger.error("MobileVoip", "", e);
                }
            }
        });

        try
        {
            CLock.getInstance().myLock();

            // fill overview page
            StateRegister.instance.Set(
                    "Phone",
                    "CountryCode",
                    getApp().phoneInfo.getSimMcc());

            StateRegister.instance.Set(
                    "Phone",
                    "CountryCodeOperator",
                    getApp().phoneInfo.getNetworkMcc());

            StateRegister.instance.Set(
                    "Phone",
                    "OperatorCode",
                    getApp().phoneInfo.getSimMnc());

            StateRegister.instance.Set(
                    "Phone",
                    "IsoCountry",
                    NetworkInfoUtils.getSimCountryIso(getActivity()));
        }
        catch (Throwable e)
        {
            // A failure is only logged; the view is still returned and the groups are still
            // loaded.
            Logger.logException("mv", e);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
        reloadGroups();

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Reports the detail as hidden, paired with the TRUE sent in onResume. onDestroy runs
        // before onDetach clears the listener.
        m_onDetailChangeListener.onDetailChanged(Boolean.FALSE, this);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        m_onItemSelectedListener = null;
        m_onDetailChangeListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_onDetailChangeListener.onDetailChanged(Boolean.TRUE, this);
    }

	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_overview;
	}

    public class GroupAdapter extends BaseAdapter {

        private Context context = null;
        private StateView.Group[] groups = null;

        public GroupAdapter(Context context, StateView.Group[] groups) {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public int getCount() {
            // One row per group; getItemId returns the position itself.
            return groups.length;
        }

        @Override
        public Object getItem(int i) {
            return groups[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {

            if(view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listview_row_overview_group_item, parent, false);
            }

            StateView.Group group = groups[i];
            TextView groupName = (TextView) view.findViewById(R.id.textViewOverviewGroupRowGroupName);
            groupName.setText(group.name);

            TableLayout table = (TableLayout) view.findViewById(R.id.tableOverviewGroupRow);
            // A recycled row still holds the previous group's table rows, so they are cleared
            // first. Each pair then adds one row: "key:", a space, and the value.
            table.removeAllViews();
            for(StateView.KeyValue p :  group.keyValues) {
                TableRow tr = new TableRow(context);
                TextView key = new TextView(context);
                key.setText(p.key + ":");
                TextView sep = new TextView(context);
                sep.setText(" ");
                TextView val = new TextView(context);
                val.setText(p.value);

                tr.addView(key);
                tr.addView(sep);
                tr.addView(val);

                table.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return view;
        }
    }
}
