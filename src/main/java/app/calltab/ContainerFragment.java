/*
 * Hosts one tab's body fragment in its own child fragment manager and passes menu, back,
 * visibility and detail requests on to it. newInstance stores a TabFragmentType in the arguments.
 * onCreateView reads that type, reuses or creates the matching body in body_pane, and keeps it in
 * bodyFragment, which most other methods read. setBodyFragment later swaps the body for the Call
 * and Message tabs, trimming the child back stack first, and onBackPressed pops that stack and
 * re-reads body_pane. onPause and onSaveInstanceState write the body's tab and body types back
 * into the arguments and the saved state, where onCreate and onResume read them again.
 */
package app.calltab;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.log.Logger;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.SmartVoip.R;

import shared.MobileVoip.BroadcastSubscription;

/**
 * Owns body_pane, footer_pane, center_of_layout and the empty-detail text from fragment_container;
 * body fragments live in this fragment's child manager, so its back stack is separate from the
 * activity's.
 */
public class ContainerFragment extends BaseFragment {
    /**
     * Current body shown in body_pane, or null before onCreateView, for a tab type with no body,
     * or when body_pane is empty after a pop; most public methods check it and only log when it is
     * missing.
     */
    private BaseFragment bodyFragment = null;
    /**
     * Placeholder looked up in onCreateView; it stays null when the layout has no
     * empty_detail_pane_text, so every use checks for null.
     */
    private View emptyDetailPaneText = null;
    /**
     * Changed only by setVisibility, and only while a body exists; onCreateOptionsMenu passes menu
     * creation on to the body only while this is true.
     */
    private boolean visible = false;

    /**
     * The framework recreates fragments through this public no-argument constructor, so the tab
     * type has to come from the arguments that newInstance sets, not from constructor parameters.
     */
    public ContainerFragment() {
        Logger.info("CONTAINER", "[" + getClass().getName() + "]Constructor Container Fragment > Id: " + this.getId());
    }

    // ********************  Static Methods ********************
    static final public ContainerFragment newInstance(TabFragmentType aType, boolean visible) {
        // The visible parameter is only logged and not stored, so the container starts with
        // visible false until setVisibility is called.
        Logger.info("CONTAINER", "ContainerFragment > newInstance Container type: " + aType.toString() + ", visible: " + visible);

        // Create new ContainerFragment with the specified FragmentType Type
        ContainerFragment fragment = new ContainerFragment();

        // Store FragmentType Type in arguments, to create correct fragment in onCreateView
        Bundle arguments = new Bundle(1);
        // The same "TabFragmentType" key is read in onCreate, onCreateView and onResume and is
        // rewritten in onPause, so the value in this bundle can change after creation.
        arguments.putSerializable("TabFragmentType", aType);
        fragment.setArguments(arguments);

        return fragment;
    }

    // ********************  Public Methods ********************
    public String getBodyFragmentTag() {
        // Without a body the result is an empty string, never null.
        String sTag = "";
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentTag() + ")");
            sTag = bodyFragment.getFragmentTag();
        }
        return sTag;
    }

    /**
     * Reports the body's own tab type rather than m_eTabFragmentType from the arguments, and falls
     * back to Unknown when there is no body.
     */
    public TabFragmentType getFragmentType() {
        TabFragmentType fragmentType = TabFragmentType.Unknown;
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "getFragmentType (" + bodyFragment.getTabFragmentType().toString() + ")");
            fragmentType = bodyFragment.getTabFragmentType();
        }
        return fragmentType;
    }

    /**
     * Returns the last value set by setVisibility; it is false until that method runs with a body
     * present.
     */
    public boolean isContentVisible() {
        return visible;
    }

    /**
     * Hides body_pane and center_of_layout only in portrait; in landscape both stay as they are.
     * The empty-detail text is hidden in either orientation.
     */
    @Override
    public void hideMainPane() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            View view = getView();
            if (view != null) {
                View bodyPane = getView().findViewById(R.id.body_pane);
                View centerOfLayout = getView().findViewById(R.id.center_of_layout);
                if (bodyPane != null) {
                    bodyPane.setVisibility(View.GONE);
                }
                if (centerOfLayout != null) {
                    centerOfLayout.setVisibility(View.GONE);
                }
            }
        }
        if (emptyDetailPaneText != null) {
            emptyDetailPaneText.setVisibility(View.GONE);
        }
    }

    /**
     * The one layout this container inflates in onCreateView; every pane id looked up in this
     * class comes from it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_container;
    }

    /**
     * Returns true only when the child back stack had an entry and popping it worked. With an
     * empty stack it returns false, so the caller can handle back itself.
     */
    @Override
    public boolean onBackPressed() {

        Boolean backPressedHandled = Boolean.FALSE;

        // popBackStackImmediate runs the pop before returning, so the entry count checked further
        // down already reflects the state after the pop.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
                FragmentManager curFragManager = getChildFragmentManager();
                curFragManager.popBackStackImmediate();
                // Re-read from body_pane after popBackStackImmediate() so later forwarding reaches the fragment now
                // shown, not the one just left.
                bodyFragment = (BaseFragment) curFragManager.findFragmentById(R.id.body_pane);

                backPressedHandled = Boolean.TRUE;

            } catch (Exception ex) {
                // A failed pop, or a body_pane fragment that is not a BaseFragment and fails the
                // cast, ends up here and is reported as not handled.
                Logger.error("CONTAINER", "onBackPressed() Failed -> error: " + ex.getMessage());
                backPressedHandled = Boolean.FALSE;
            }
        }


        // After a pop, a Message body with nothing left on the stack shows the placeholder again,
        // and any other body hides it. For example, one entry plus a Message body: the pop leaves
        // 0 entries, the text becomes visible and the method returns true.
        if (bodyFragment != null && bodyFragment.getBodyFragmentType() == BodyFragmentType.Message) {
            if (emptyDetailPaneText != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                Drawable icon = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_create_white_96dp);
                icon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPaneText.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyDetailPaneText != null)
                emptyDetailPaneText.setVisibility(View.GONE);
        }

        Logger.info("CONTAINER", "[" + getClass().getName() + "] onBackPressed > done: " + backPressedHandled);
        return backPressedHandled;
    }

    /**
     * Reads types only when restoring from saved state; on a first creation nothing is read here,
     * and onCreateView takes the tab type from the arguments anyway.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // onSaveInstanceState writes this key only when a body existed, so a missing key gives
            // null and triggers the fallback below.
            m_eTabFragmentType = (TabFragmentType) savedInstanceState.getSerializable("TabFragmentType");
            if (m_eTabFragmentType == null) {
                // Fall back to the arguments when the saved state holds no type
                Bundle intentBundle = getArguments();
                // onPause may already have replaced these argument values with the body's types,
                // so the fallback sees the types from the last pause, not necessarily those from
                // newInstance.
                m_eTabFragmentType = (TabFragmentType) intentBundle.getSerializable("TabFragmentType");
                m_eBodyFragmentType = (BodyFragmentType) intentBundle.getSerializable("BodyFragmentType");
            }
            // These checks run whether the values came from saved state or from the arguments, so
            // neither field leaves this branch as null.
            if (m_eTabFragmentType == null) {
                m_eTabFragmentType = TabFragmentType.Unknown;
            }
            if (m_eBodyFragmentType == null) {
                m_eBodyFragmentType = BodyFragmentType.Unknown;
            }

        }
        Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);
    }

    /**
     * Only a visible container with a body adds menu items, so hidden tab containers add none even
     * though each one calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (visible && bodyFragment != null) {
            Logger.info("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(this.visible));
            bodyFragment.CreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declare Options Menu
        setHasOptionsMenu(true);

        // Starting from Unknown means a container without arguments, or with no stored type, ends
        // up in the default case and gets no body.
        m_eTabFragmentType = TabFragmentType.Unknown;

        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutIds(), container, false);

        Bundle intentBundle = getArguments();
        if (intentBundle != null) {
            m_eTabFragmentType = (TabFragmentType) intentBundle.getSerializable("TabFragmentType");
        }
        if (m_eTabFragmentType == null) {
            m_eTabFragmentType = TabFragmentType.Unknown;
        }

        // The root view's id becomes the tab type's value; onResume sets it again from the
        // arguments, so the id follows whatever type is stored there.
        view.setId(m_eTabFragmentType.getValue());

        Logger.info("CONTAINER", "[" + getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

        // Get BodyPane and Detail Fragment (if any)
        FragmentManager fragmentManager = getChildFragmentManager();
        // One transaction serves every branch. It reaches commit() even on the default branch, where
        // nothing was added to it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Looked up before the switch, so the placeholder is available even on the default branch
        // where no body is created.
        emptyDetailPaneText = view.findViewById(R.id.empty_detail_pane_text);

        // Create Body Fragment
        switch (m_eTabFragmentType) {
            // A MessagesFragment already registered under its class-name tag, for example one the
            // child manager restored after recreation, is reused rather than replaced, which keeps
            // its state and avoids a second copy.
            case Message:
                // Check if specified body fragment is already available.
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(MessagesFragment.class.getName());

                if ((bodyFragment == null) || (bodyFragment.getClass().getName() != MessagesFragment.class.getName())) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    // Create specified fragment type
                    bodyFragment = new MessagesFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                // The body type is taken from whichever instance ended up in bodyFragment, reused
                // or new, so the field matches the fragment actually shown.
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;

            // Unlike the other two cases, the reused fragment is accepted after a null check
            // alone.
            case Call:
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(CallTabControlFragment.class.getName());
                if (bodyFragment == null) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    // Create specified fragment type
                    bodyFragment = new CallTabControlFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;

            // Same reuse-or-create logic as the Message case, keyed by the MobileTopUpFragment
            // class name.
            case MobileTopUp:
                bodyFragment = (BaseFragment) fragmentManager.findFragmentByTag(MobileTopUpFragment.class.getName());

                if (bodyFragment == null || (bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName())) {
                    Logger.info("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    // Create specified fragment type
                    bodyFragment = new MobileTopUpFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;

            // Unknown and any other tab type leave body_pane empty; later calls then only log
            // warnings because bodyFragment is null.
            default:
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                break;
        }

        // Commit the body fragment transaction
        fragmentTransaction.commit();

        return view;
    }

    /**
     * A true result from the base class ends handling before the footer is touched. Otherwise the
     * footer hides while the keyboard is shown and reappears when it goes, a relayout is posted
     * one millisecond later, and false is returned.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean keyboardVisible) {

        if (super.onKeyboardVisibilityChanged(keyboardVisible))
            return true;

        View view = getView();

        if (view != null) {
            View footerPane = getView().findViewById(R.id.footer_pane);
            // Hide the footer when keyboard is shown.
            if (keyboardVisible) {
                Logger.info("Footer", "Hiding footer");
                if (footerPane != null) {
                    footerPane.setVisibility(View.GONE);
                }
            } else {
                Logger.info("Footer", "Showing footer");
                if (footerPane != null) {
                    footerPane.setVisibility(View.VISIBLE);
                    // On hide, the deferred layout targets only the footer; on show it targets the
                    // whole root view.
                    view = footerPane;
                }
            }
        }

        // If getView() was null at the start, nothing is posted.
        if (view != null) {
            final View finalView = view;
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // isInLayout exists from API 18 on; there requestLayout is skipped while a
                    // layout pass is running on the view, while older versions always request it.
                    // invalidate runs in both cases.
                    if (Build.VERSION.SDK_INT >= 18) {
                        if (!finalView.isInLayout())
                            finalView.requestLayout();
                    } else
                        finalView.requestLayout();

                    finalView.invalidate();

                }
            }, 1);
        }

        return false;
    }

    /**
     * Passes the item on whether or not the container is visible, unlike menu creation, ignores
     * the body's result and always reports the item as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (bodyFragment != null) {
            Logger.info("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getTabFragmentType().toString() + ")");
            bodyFragment.OptionsItemSelected(item);
        }

        return false;
    }

    /**
     * Writes the body's current types into the arguments, so a later onCreate fallback and
     * onResume see the body's tab type, which can differ from the one given to newInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString());
            Bundle intentBundle = getArguments();

            if (intentBundle != null) {
                intentBundle.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
                intentBundle.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());
            } else {
                Logger.warning("CONTAINER", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
            }
        }
    }

    /**
     * Only logs; the body is not asked to prepare the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")");
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the root view id again from the arguments; when no type is stored, the id becomes
     * Unknown's value.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getArguments();
        if (bundle != null) {

            TabFragmentType aType = TabFragmentType.Unknown;
            TabFragmentType aTypeBundle = (TabFragmentType) bundle.getSerializable("TabFragmentType");

            if (aTypeBundle != null) {
                aType = aTypeBundle;
            }

            if (getView() != null) {
                getView().setId(aType.getValue());
            }
        }

        if (bodyFragment != null) {
            Logger.info("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString());
        }
    }

    /**
     * Nothing is written when there is no body, so onCreate then falls back to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (bodyFragment != null) {
            outState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
            outState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription aBroadcastSubscription) {
        // Adds no receivers of its own beyond those the base class registers.
        super.registerBroadcastReceivers(aBroadcastSubscription);
    }

    /**
     * Only Call and Message bodies get the request, and only with a non-null intent; a null intent
     * returns quietly, and MobileTopUp has no detail pane to clear.
     */
    @Override
    public void removeDetailFragment(Intent aIntent) {
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");
            if (aIntent != null) {
                switch (bodyFragment.getTabFragmentType()) {
                    case Call:
                    case Message:
                        bodyFragment.removeDetailFragment(aIntent);
                        break;
                    case MobileTopUp:
                        // No detail fragment
                        break;

                    default:
                        Logger.error("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        } else {
            Logger.warning("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
        }
    }

    /**
     * In landscape every body is added to the back stack. In portrait only the three detail
     * classes are, for example OverviewDetailFragment gives true while a MessagesFragment gives
     * false.
     */
    public void setBodyFragmentAuto(BaseFragment aBodyFragment, Intent aIntent) {
        Boolean addToBackStack = Boolean.TRUE;
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The comparison is on the exact class, so subclasses of the three detail fragments
            // count as other fragments.
            Class aClass = aBodyFragment.getClass();
            if (aClass != DebugSettingsFragment.class && aClass != EventListDetailFragment.class && aClass != OverviewDetailFragment.class)
                addToBackStack = Boolean.FALSE;
        }
        setBodyFragment(aBodyFragment, aIntent, addToBackStack);
    }

    /**
     * Both fields are set before the switch for every tab type, including MobileTopUp and
     * unsupported types, where no transaction runs and body_pane keeps its current fragment.
     */
    public void setBodyFragment(BaseFragment aBodyFragment, Intent aIntent, boolean aAddToBackstack) {
        if (aBodyFragment != null) {
            bodyFragment = aBodyFragment;
            m_eBodyFragmentType = aBodyFragment.getBodyFragmentType();
            Logger.info("CONTAINER", "setBodyFragment (" + bodyFragment.getTabFragmentType().toString() + ") to: " + aBodyFragment.getClass().getName());
            switch (aBodyFragment.getTabFragmentType()) {
                case Call:

                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction newBodyTransaction = fragmentManager.beginTransaction();

                    BaseFragment currentBodyPaneFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.body_pane);
                    // If we are navigating between overview and event list, pop the back stack to its first entry.
                    try {
                        if (currentBodyPaneFragment != null) {
                            // popBackStack is called with the first back-stack entry and
                            // POP_BACK_STACK_INCLUSIVE unless the move goes forward along
                            // DebugSettings → Overview → EventList. Leaving EventList always
                            // triggers it. For example, Overview to EventList skips popBackStack, while
                            // Overview to DebugSettings calls it. On an empty back stack
                            // getBackStackEntryAt(0) throws; the catch only logs, and the new body
                            // is still placed below.
                            if ((currentBodyPaneFragment.getClass() == DebugSettingsFragment.class && aBodyFragment.getClass() != OverviewDetailFragment.class)
                                    || (currentBodyPaneFragment.getClass() == OverviewDetailFragment.class && aBodyFragment.getClass() != EventListDetailFragment.class)
                                    || currentBodyPaneFragment.getClass() == EventListDetailFragment.class) {
                                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("CONTAINER", "Error: " + ex.getMessage());
                    }

                    // popBackStack only queues the pop; this transaction is committed after it, so
                    // the queued actions run in that order: the stack is trimmed first and then
                    // the new body goes in.
                    newBodyTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());

                    // The entry is named after the fragment's tag; a later inclusive pop by the
                    // first entry's name removes that entry and every one above it.
                    if (aAddToBackstack)
                        newBodyTransaction.addToBackStack(bodyFragment.getTag());

                    newBodyTransaction.commit();
                    break;

                // Repeats the Call branch step for step, with the same trimming rule and
                // back-stack handling.
                case Message:
                    FragmentManager childFragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
                    BaseFragment curFragment = (BaseFragment) childFragmentManager.findFragmentById(R.id.body_pane);

                    // If we are navigating between overview and event list, pop the back stack to its first entry.
                    try {
                        if (curFragment != null) {
                            if ((curFragment.getClass() == DebugSettingsFragment.class && aBodyFragment.getClass() != OverviewDetailFragment.class)
                                    || (curFragment.getClass() == OverviewDetailFragment.class && aBodyFragment.getClass() != EventListDetailFragment.class)
                                    || curFragment.getClass() == EventListDetailFragment.class) {
                                childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error("CONTAINER", "Error: " + ex.getMessage());
                    }

                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());

                    if (aAddToBackstack)
                        fragmentTransaction.addToBackStack(bodyFragment.getTag());

                    fragmentTransaction.commit();

                    break;

                // MobileTopUp bodies are recorded in the fields above but never placed in
                // body_pane.
                case MobileTopUp:

                    break;

                default:
                    Logger.error("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " + aBodyFragment.getClass().getName() + ", " + aBodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
                    break;
            }
        } else {
            Logger.warning("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Any non-null detail hides the placeholder, even for Call and MobileTopUp bodies, which then
     * ignore it; only a Message body is handed the detail through showDetailFragment.
     */
    public void setDetailFragment(Fragment aDetailFragment) {
        if (bodyFragment != null) {
            Logger.info("CONTAINER", "setDetailFragment (" + bodyFragment.getTabFragmentType().toString() + ")");
            if (aDetailFragment != null) {

                if (emptyDetailPaneText != null)
                    emptyDetailPaneText.setVisibility(View.GONE);

                switch (bodyFragment.getTabFragmentType()) {
                    case Call:
                        break;

                    case MobileTopUp:

                        break;

                    case Message:
                        ((MessagesFragment) bodyFragment).showDetailFragment(aDetailFragment);

                        break;

                    default:
                        Logger.error("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        } else {
            Logger.warning("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and does nothing before the view
     * exists; a later keyboard change in onKeyboardVisibilityChanged sets the footer's visibility
     * again.
     */
    public void setFooterVisibility(int visibility) {
        View theView = getView();
        if (theView != null) {
            View footer = theView.findViewById(R.id.footer_pane);
            if (footer != null) {
                footer.setVisibility(visibility);
            }
        }
    }

    /**
     * Without a body the flag keeps its old value. Only becoming visible refreshes the body;
     * hiding sets the flag but does not notify the body.
     */
    @Override
    public void setVisibility(boolean aIsVisible) {
        if (bodyFragment != null) {
            visible = aIsVisible;
            Logger.info("CONTAINER", "Refresh setVisibility (" + bodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(visible));
            if (aIsVisible) {
                bodyFragment.refreshPage(aIsVisible);
            }
        } else {
            Logger.warning("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }

    }

    /**
     * Unlike hideMainPane, works in any orientation and leaves the empty-detail text as it is.
     */
    @Override
    public void showMainPane() {
        if (getView() != null) {
            View bodyPane = getView().findViewById(R.id.body_pane);
            View centerOfLayout = getView().findViewById(R.id.center_of_layout);
            if (bodyPane != null) {
                bodyPane.setVisibility(View.VISIBLE);
            }
            if (centerOfLayout != null) {
                centerOfLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
