/*
 * Supplies the Call tab page, a plain frame created in code into which a single dialer fragment is
 * placed through the child fragment manager. The page type is kept in the arguments so it survives
 * recreation.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import app.calltab.DialerFragment;

import solredor.MobileVoip.enums.TabFragmentType;
import solredor.SmartVoip.R;

/**
 * Page of the Call tab: it holds the dialer.
 */
public class CallTabControlFragment extends BaseFragment {

    /**
     * The type goes into both the arguments and the field. The framework recreates the fragment
     * with the no-argument constructor, which sets Call, and onCreate then restores the type from
     * the arguments.
     */
    public static CallTabControlFragment newInstance(TabFragmentType type) {
        CallTabControlFragment fragment = new CallTabControlFragment();
        Bundle args = new Bundle();
        args.putSerializable("TabFragmentType", type);
        fragment.setArguments(args);
        fragment.m_eTabFragmentType = type;
        return fragment;
    }

    public CallTabControlFragment() {
        m_eTabFragmentType = TabFragmentType.Call;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey("TabFragmentType")) {
            m_eTabFragmentType = (TabFragmentType) args.getSerializable("TabFragmentType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout bodyPane = new FrameLayout(inflater.getContext());
        // The id lets the child transaction below target this frame.
        bodyPane.setId(R.id.body_pane);
        return bodyPane;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        // After recreation the child manager restores the tagged dialer by itself, so this check
        // keeps a second dialer from being added.
        if (fragmentManager.findFragmentByTag(DialerFragment.class.getName()) == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.body_pane, new DialerFragment(), DialerFragment.class.getName())
                    .commit();
        }
    }
}
