/*
 * Builds a tabbed home screen: a ViewPager backed by an inner FragmentStatePagerAdapter that keeps
 * an ordered list of TabPage entries (fragment, title, tab type), with a SlidingTabLayout drawing
 * the tab strip. onViewCreated creates the adapter and adds the Call tab, then the Message tab
 * when sms is allowed, then the MobileTopUp tab only for a logged-on user who passes both top-up
 * checks. updateMobileTopUpTab adds or removes the top-up tab again on every onResume and every
 * CURRENT_USER_STATE broadcast. The pager, adapter and tab layout live in static fields shared by
 * all instances, so methods reading them depend on onViewCreated having run. The selected tab
 * index and title survive pause/resume through the fragment arguments and recreation through the
 * saved state bundle.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;
import app.core.log.Logger;
import app.calltab.ContainerFragment;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

public class TabControlFragment extends BaseFragment {

  /**
   * One tab entry: its fragment, its title and its type; the fragment may be left null and is then
   * created on first request.
   */
  public static class TabPage {
    private Fragment fragment = null;
    private String name = null;
    private TabFragmentType type = null;

    /**
     * The debug log calls fragment.getClass(), so the fragment passed here must not be null.
     */
    public static final TabPage newInstance(Fragment fragment, String name, TabFragmentType type) {
      TabPage tabPage = new TabPage(fragment, name, type);
      Logger.debug("ADAPTER", "[" + TabPage.class.getName() + "] >>>>>>>>  newInstance > fragment: " + fragment.getClass().getName() + " name: " + name);
      return tabPage;
    }

    public TabPage() {
    }

    public TabPage(Fragment fragment, String name, TabFragmentType type) {
      this.fragment = fragment;
      this.name = name;
      this.type = type;
    }

    /**
     * Creates a ContainerFragment for the stored type on first call and caches it in the field, so
     * later calls return that same instance.
     */
    public Fragment getFragment() {
      if (fragment == null) {
        fragment = ContainerFragment.newInstance(type, false);
      }
      return fragment;
    }

    public String getName() {
      return name;
    }

    public TabFragmentType getType() {
      return type;
    }

    public void setFragment(Fragment fragment) {
      this.fragment = fragment;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setType(TabFragmentType type) {
      this.type = type;
    }
  }

  /**
   * Static, so every TabControlFragment instance shares these; each onViewCreated replaces them
   * with the newest view's pager, adapter and tab strip.
   */
  private static TabPagerAdapter mAdapter = null;
  private static ViewPager mPager = null;
  private static SlidingTabLayout mSlidingTabLayout = null;

  /**
   * Layout resource inflated by onCreateView; it must contain the pager and sliding_tabs views
   * looked up in onViewCreated.
   */
  public static int getLayoutIds() {
    return R.layout.fragment_tabcontrol;
  }

  /**
   * Linear scan of the adapter's pages by type; mAdapter must already exist, so this only works
   * once onViewCreated has created it.
   */
  private boolean containsTabFragment(TabFragmentType type) {
    List<TabPage> tabPages = mAdapter.getItems();
    for (TabPage tabPage : tabPages) {
      if ( tabPage != null && tabPage.getType() == type ) {
        return true;
      }
    }
    return false;
  }

  /**
   * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
   * the fragments for each of the sections
   */
  private class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Index of the page last shown through setVisiblePage; -1 means none yet, so the first
     * selection has no old page to hide. updateMobileTopUpTab also moves it back when a tab is
     * removed.
     */
    private int mVisiblePage;
    private List<TabPage> mTabPages;

    /**
     * Child fragment manager that addTab searches, so fragments the framework already holds for a
     * tab type are reused instead of duplicated.
     */
    FragmentManager mFragmentManager = null;

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
      mFragmentManager = fm;

      if (mTabPages == null) {
        mTabPages = new ArrayList<>();
      }
      else {
        mTabPages.clear();
      }

      // Starts with no visible page; see setVisiblePage for how this value gates hiding the old
      // page.
      mVisiblePage = -1;
    }

    /**
     * Appends one tab, so tab order is the order of addTab calls. Every fragment in the manager is
     * cast to BaseFragment, so the manager must hold only BaseFragment subclasses; a match by tab
     * type wins over creating a new fragment.
     */
    public void addTab(TabFragmentType type) {
      String title = "";
      Fragment fragment = null;

      List<Fragment> fragments = mFragmentManager.getFragments();
      if (fragments != null) {
        for (Fragment listItem : fragments) {
          if (listItem != null) {
            BaseFragment baseFragment = (BaseFragment)listItem;
            if (baseFragment.getTabFragmentType() == type) {
              fragment = listItem;
              break;
            }
          }
        }
      }

      // Call gets a CallTabControlFragment, Message and MobileTopUp get a ContainerFragment; any
      // other type keeps an empty title and whatever fragment the search found, possibly null.
      switch(type) {
        case Call:
          title = getBaseResources().getString(R.string.tab_title_call);
          if (fragment == null) {
            fragment = CallTabControlFragment.newInstance(type);
          }
          break;
        case Message:
          title = getBaseResources().getString(R.string.tab_title_message);
          if (fragment == null) {
            fragment = ContainerFragment.newInstance(type, false);
          }
          break;
        case MobileTopUp:
          title = getBaseResources().getString(R.string.tab_title_topup);
          if (fragment == null) {
            fragment = ContainerFragment.newInstance(type, false);
          }
          break;
        default:
          break;
      }

      TabPage tabPage = TabPage.newInstance(fragment, title, type);
      try {
        mTabPages.add(tabPage);
      }
      catch (Exception e) {
        String errorText = e.getMessage();
        Logger.error("ADAPTER", "[" + getClass().getName() + "] addTab > Exception: " + errorText);
      }
    }

    @Override
    public int getCount() {
      return mTabPages.size();
    }

    /**
     * Returns null for a position at or past the page count; a negative position reaches List.get
     * and throws.
     */
    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;
      String fragmentName = null;
      if (mTabPages != null && position < getCount()) {
        fragment = mTabPages.get(position).getFragment();
        fragmentName = mTabPages.get(position).getName();
      }

      if (fragment != null) {
        Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  getItem > pos: " + position + " fragment: " +
                fragment.getClass().getName() + " name: " + fragmentName);
      }

      return fragment;
    }

    public List<TabPage> getItems() {
      return mTabPages;
    }

    /**
     * Unlike getItem there is no bounds check, so an out-of-range position throws from List.get.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      String fragmentName;
      fragmentName = mTabPages.get(position).getName();

      Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  getPageTitle > pos: " + position + " name: " + fragmentName);
      return fragmentName;
    }

    /**
     * POSITION_NONE makes the pager treat every current page as gone on notifyDataSetChanged and
     * rebuild them all, so pages after a removed tab move to their new index.
     */
    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Registered on the sliding tab layout in onViewCreated, so each page change switches fragment
     * visibility and reports analytics.
     */
    @Override
    public void onPageSelected(int position) {
      Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  onPageSelected(" + Integer.toString(position) + ") <<<<<<<<<<");
      setVisiblePage(position);
    }

    /**
     * Removes only the first page of the given type; the break right after remove stops the
     * for-each before it would touch the modified list and throw ConcurrentModificationException.
     */
    public void removeTab(TabFragmentType type) {
      for (TabPage tabPage : mTabPages) {
        if ( tabPage.getType() == type ) {
          mTabPages.remove(tabPage);
          break;
        }
      }
    }

    /**
     * page must be a valid index: getItem returns null otherwise and the log line dereferences the
     * result. Every page fragment is cast to BaseFragment.
     */
    public void setVisiblePage(int page) {
      // Example: going from page 0 to page 1 calls setVisibility(false) on page 0,
      // setVisibility(true) on page 1, then stores 1 in mVisiblePage.
      if (mVisiblePage >= 0)
      {
        // Hide old page
        BaseFragment fragment = (BaseFragment) getItem(mVisiblePage);
        Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(page) + "), old visible page: " + mVisiblePage + " fragment: " + fragment.getClass().getName());
        fragment.setVisibility(false);
      }

      // Set new visible page
      BaseFragment fragment = (BaseFragment) getItem(page);
      Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(page) + "), set visible page: " + page + " fragment: " + fragment.getClass().getName());
      fragment.setVisibility(true);

      mVisiblePage = page;
      Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + fragment.getFragmentTag());
      // Set Analytics
      String screenName;
      // A ContainerFragment is reported under its body fragment's tag, so the screen name follows
      // the content shown inside the tab, not the container.
      if ( fragment instanceof ContainerFragment) {
        screenName = ((ContainerFragment)fragment).getBodyFragmentTag();
      }
      else {
        screenName = fragment.getFragmentTag();
      }
      // Sends one event per selection: tab-control category, the tab type name as action,
      // total-clicks label and value 1, followed by a screen view.
      mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl),
              fragment.getTabFragmentType().toString(),
              getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),1L);

      mTracker.sendScreenView(screenName);
    }
  }

  /**
   * Reads the m_eTabFragmentType field of the fragment at the pager's current position.
   */
  public TabFragmentType getCurrentFragmentType() {
    BaseFragment fragment = (BaseFragment) mAdapter.getItem(mPager.getCurrentItem());
    TabFragmentType type = fragment.m_eTabFragmentType;
    return type;
  }

  public BaseFragment getCurrentTabFragment() {
    return (BaseFragment) mAdapter.getItem(mPager.getCurrentItem());
  }

  /**
   * Moves the pager to the first page of the given type. index counts every entry, including null
   * ones, so it matches the pager position. If mPager is null the loop runs on without setting
   * found and the error is logged.
   */
  public void goToTab(TabFragmentType type) {
    if (mAdapter != null) {
      List<TabPage> tabPages = mAdapter.getItems();
      boolean found = false;
      int index = 0;
      for (TabPage tabPage : tabPages) {
        if ( tabPage != null && tabPage.getType() == type ) {
          Fragment fragment = tabPage.getFragment();
          if (fragment == null) {
            mAdapter.getItem(index);
          }
          if (mPager != null) {
            mPager.setCurrentItem(index);
            found = true;
            break;
          }
        }
        index++;
      }
      if (!found) {
        Logger.error("TABCTRL", "TabPage NOT found! (" + type.toString() + ")");
      }
    }
  }

  /**
   * Makes sure an arguments bundle exists so onPause has somewhere to store the selected tab and
   * title.
   */
  public TabControlFragment() {
    mTitle = "Home";

    Bundle args = getArguments();
    if (args == null) {
      args = new Bundle();
      setArguments(args);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState){
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

    final int layoutIds = getLayoutIds();
    View fragmentView = inflater.inflate(layoutIds, parent, false);
    return fragmentView;
  }

  /**
   * Stores the current pager index and title in the arguments so onResume can restore them; mPager
   * must be set here.
   */
  @Override
  public void onPause() {
    super.onPause();

    Bundle args = getArguments();
    if (args != null) {
      int seletctedTab = mPager.getCurrentItem();
      args.putInt("SelectedTab", seletctedTab);
      args.putCharSequence("Title", mTitle);
      Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onPause() > seletctedTab: " + seletctedTab);
    }
    else {
      Logger.warn("TABCONTROL", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
    }
  }

  /**
   * For a LoggedOn state, adds the top-up tab only if both checks pass and it is absent, then
   * notifies the adapter and rebinds the tab strip so it redraws. Any other state removes the tab
   * if present.
   */
  private void updateMobileTopUpTab(int userStateValue) {
    DialogBuilder.FilterResult filterResult = new DialogBuilder.FilterResult();
    boolean topUpIsEnabled = getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_mobile_top_up);
    boolean topUpIsUserPermitted = getApp().userAccountHandler.checkPermission(DialogBuilder.ContactsOption.MobileTopUp, filterResult);
    final TabFragmentType mobileTopUpFragmentType = TabFragmentType.MobileTopUp;

    if ( IUserAccount.UserState.parse(userStateValue) == IUserAccount.UserState.LoggedOn ) {
      Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < LOGGED ON, show MobileTopUp");
      boolean found = containsTabFragment(TabFragmentType.MobileTopUp);
      if (topUpIsEnabled && topUpIsUserPermitted && !found) {
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < Add MobileTopUp Tab");
        mAdapter.addTab(mobileTopUpFragmentType);
        mAdapter.notifyDataSetChanged();
        mSlidingTabLayout.setViewPager(mPager);
      }
    }
    else {
      Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < LOGGED OFF, hide MobileTopUp (" + mAdapter.getCount() + ")");
      boolean found = containsTabFragment(TabFragmentType.MobileTopUp);
      if (found) {
        // Uses the enum's numeric value as the page position, so this removal expects the top-up
        // page to sit at that index.
        Fragment fragment = mAdapter.getItem(mobileTopUpFragmentType.getValue());
        if (fragment != null) {
          mAdapter.destroyItem(mPager, mobileTopUpFragmentType.getValue(), fragment);
        }
        mAdapter.removeTab(mobileTopUpFragmentType);
        // Keeps the visible index inside the shortened list: with three tabs and page 2 visible,
        // removal leaves a count of 2, so mVisiblePage becomes 1 and the pager moves there below.
        if (mAdapter.mVisiblePage >= mAdapter.getCount()) {
          mAdapter.mVisiblePage--;
        }
        mAdapter.notifyDataSetChanged();
        mSlidingTabLayout.setViewPager(mPager);

        mPager.setCurrentItem(mAdapter.mVisiblePage);
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() -> REMOVED from tabs (" + mAdapter.getCount() + ")");
      }
    }
  }

  /**
   * Updates the top-up tab before restoring the selection, so the saved index is applied to the
   * current tab list; -1 means no tab was saved.
   */
  @Override
  public void onResume() {
    super.onResume();

    final MobileVoipApplication app = (MobileVoipApplication) getBaseActivity().getApplication();
    final int userStateValue = app.userAccountHandler.getUserState().getId();
    updateMobileTopUpTab(userStateValue);

    Bundle args = getArguments();
    if (args != null) {
      int seletctedTab = args.getInt("SelectedTab", -1);
      mTitle = args.getCharSequence("Title", mTitle);
      if (seletctedTab >= 0) {
        mPager.setCurrentItem(seletctedTab);
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onResume() > seletctedTab: " + seletctedTab);
      }
    }
    getBaseActivity().updateTabs();
  }

  /**
   * Saves the same keys onPause uses; unlike onPause, the pager is null-checked here.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mPager != null) {
      int tabIndex = mPager.getCurrentItem();
      outState.putInt("SelectedTab", tabIndex);
    }
    outState.putCharSequence("Title", mTitle);
  }

  /**
   * Uses the child fragment manager, so tab fragments are nested in this fragment. The adapter is
   * set on the pager before tabs are added, and notifyDataSetChanged at the end publishes them.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    FragmentManager fragmentManager = getChildFragmentManager();
    DialogBuilder.FilterResult filterResult = new DialogBuilder.FilterResult();
    boolean smsIsEnabled = getApp().notificationHandler.isAllowed(PermissionDefs.Permission.sms);
    boolean topUpIsEnabled = getApp().notificationHandler.isAllowed(PermissionDefs.Permission.show_mobile_top_up);
    boolean topUpIsUserPermitted = getApp().userAccountHandler.checkPermission(DialogBuilder.ContactsOption.MobileTopUp, filterResult);

    mTitle = getResources().getString(R.string.tabcontrol_fragment_title);

    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onViewCreated() <<<<<<<<<<");

    // Get the ViewPager and set it's PagerAdapter to the Tab adapter so that it can show out tab pages
    mPager = (ViewPager) view.findViewById(R.id.pager);

    mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");
    mAdapter = new TabPagerAdapter(fragmentManager);

    // Set adapter
    mPager.setAdapter(mAdapter);
    // Keeps up to two pages on each side of the current one alive, so with at most three tabs none
    // is destroyed while swiping.
    mPager.setOffscreenPageLimit(2);

    mAdapter.addTab(TabFragmentType.Call);
    if (smsIsEnabled) {
      mAdapter.addTab(TabFragmentType.Message);
    }

    boolean found = containsTabFragment(TabFragmentType.MobileTopUp);
    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: " + topUpIsEnabled + " IsUserPermitted: " + topUpIsUserPermitted + " isTabAvailable: " + found);

    // Compares the UserState directly, while updateMobileTopUpTab parses an int value into one.
    if (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
      Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
      if (topUpIsEnabled && topUpIsUserPermitted) {
        mAdapter.addTab(TabFragmentType.MobileTopUp);
      }
    }
    else {
      Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> current state: " + getApp().userAccountHandler.getUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage");
      // getItem returns null when this index is at or past the current page count, in which case
      // destroyItem is skipped.
      Fragment fragment = mAdapter.getItem(TabFragmentType.MobileTopUp.getValue());
      if (fragment != null) {
        mAdapter.destroyItem(mPager, TabFragmentType.MobileTopUp.getValue(), fragment);
      }
      mAdapter.removeTab(TabFragmentType.MobileTopUp);
    }

    // With neither sms nor top-up allowed, only the Call tab can exist, so the tab strip is
    // hidden.
    if (!smsIsEnabled && !topUpIsEnabled) {
      mSlidingTabLayout.setVisibility(View.GONE);
    }

    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
    mSlidingTabLayout.setViewPager(mPager);

    Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
    mSlidingTabLayout.setOnPageChangeListener(mAdapter);

    mAdapter.notifyDataSetChanged();
  }

  @Override
  protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
    super.registerBroadcastReceivers(broadcastSubscription);

    // Each user-state broadcast re-runs the top-up update; a missing extra arrives as -1.
    broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
      new BroadcastHub.BroadcastListener() {
        @Override
        public void receive(Intent broadcastIntent) {
          int userStateValue = broadcastIntent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
          updateMobileTopUpTab(userStateValue);
        }
      }
    );
  }

  @Override
  public void removeDetailFragment(Intent intent) {
    // The cast requires the current page to be a ContainerFragment; the call is forwarded only
    // when getItem returns a fragment.
    ContainerFragment fragment = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
    if (fragment != null) {
      fragment.removeDetailFragment(intent);
    }
  }

  public void setDetailFragment(BaseFragment fragment) {
    // Same rule as removeDetailFragment: the current page must be a ContainerFragment, which then
    // receives the detail fragment.
    ContainerFragment tabFragment = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
    if (tabFragment != null) {
      tabFragment.setDetailFragment(fragment);
    }
  }

  public void setMainFragment(BaseFragment fragment, Intent intent) {
    // Forwards to the current page's setBodyFragmentAuto; the page must be a ContainerFragment for
    // the cast to succeed.
    ContainerFragment tabFragment = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
    if (tabFragment != null) {
      tabFragment.setBodyFragmentAuto(fragment, intent);
    }
  }
}
