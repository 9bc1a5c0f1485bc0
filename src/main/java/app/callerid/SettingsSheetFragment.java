/*
 * Shows a grid of settings entries inside a bottom sheet, opened expanded. onCreateView wires two
 * dismiss controls, builds the item list (some entries only when a permission check passes), then
 * sets up the sheet; refreshPage then shows or hides entries by login state, finding each one by
 * its layoutId key. Every way of closing (toggle button, outside tap, back press, sheet collapsing
 * or hiding) goes through dismiss(), which hands control back to the host activity's stored tab.
 * refreshPage uses adapter, so buildSettingsList must have run before it.
 */
package app.callerid;

import GarleLin.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SettingsAdapter;
import app.audio.AudioSettings;
import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsSheetFragment extends BaseFragment {

    private String firstArg;
    private String secondArg;
    /**
     * Tab index reselected on dismiss; stays 0 until setLastTabItem supplies one.
     */
    private int selectedTab = 0;
    private String title = "Settings";

    RecyclerView settingsList;
    List<SettingItem> items;
    SettingsAdapter adapter;
    ImageView toggleButton;
    BottomSheetBehavior bottomSheetBehavior;
    RelativeLayout touchOutsideLayout;

    /**
     * Set only by the one-argument constructor; with the empty constructor it stays 0.
     */
    private int source;

    public SettingsSheetFragment() {
        // Required empty public constructor
    }

    /**
     * Android recreates fragments through the empty constructor, so a source passed here is not
     * kept across recreation.
     */
    public SettingsSheetFragment(int source)
    {
        this.source = source;
    }

    public static int getLayoutIds() {
        return R.layout.bottomsheet_persistent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both fields stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutIds(), container, false);
        settingsList = (RecyclerView) view.findViewById(R.id.settingsList);
        toggleButton = (ImageView) view.findViewById(R.id.toggleBottomSheet);
        // The tint colour is resolved against the hosting activity as context.
        toggleButton.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.DropdownlistIcon));
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        touchOutsideLayout = (RelativeLayout) view.findViewById(R.id.touch_outside_layout);
        touchOutsideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Order matters: buildSettingsList sets the adapter on settingsList, which must be found
        // first, and both run before the sheet is expanded.
        buildSettingsList();
        setupBottomSheet(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        int height = view.getHeight();
    }

    @Override
    public void setLastTabItem(int lastSelectedTab){
        selectedTab = lastSelectedTab;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Builds the items in display order, adds the permission-gated ones only when allowed, then
     * attaches a four-column grid and applies login visibility.
     */
    private void buildSettingsList() {
        items = new ArrayList<>();

        //set account information layout
        items.add(new SettingItem(AccountFragment.getLayoutIds(), "Account", R.drawable.ic_account_circle));

        //caller id
        if (MobileApplication.instance.notificationHandler.isAllowed(PermissionDefs.Permission.caller_id))
            items.add(new SettingItem(CallerIdFragment.getLayoutIds(), "Caller ID", R.drawable.ic_caller_id_white_48dp));

        //local access
        DialogBuilder.FilterResult filterResult = new DialogBuilder.FilterResult();
        // Local Access needs both the notification-handler permission and the account permission
        // check; filterResult is handed to checkPermission.
        if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.local_access) && getApp().userAccountHandler.checkPermission(DialogBuilder.ContactsOption.LocalAccess, filterResult))
            items.add(new SettingItem(LocalAccessFragment.getLayoutIds(), "Local Access", R.drawable.ic_language_white_36dp));

        //new user
        items.add(new SettingItem(R.drawable.ic_person_add_white_36dp, "New User", R.drawable.ic_person_add_white_36dp));

        //forgot username
        if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.forgot_username))
            items.add(new SettingItem(R.drawable.ic_forgot_username_white_36dp, "Forgot Username", R.drawable.ic_forgot_username_white_36dp));

        //forgot password
        if (getApp().notificationHandler.isAllowed(PermissionDefs.Permission.forgot_password))
            items.add(new SettingItem(R.drawable.ic_forgot_password_white_36dp, "Forgot Password", R.drawable.ic_forgot_password_white_36dp));

        //volume control dialog
        items.add(new SettingItem(VolumeControlFragment.getLayoutIds(), "Volume Control", R.drawable.ic_volume_up_white_36dp));

        //enable/disable proximity sensor
        enabled_proximity_sensor:
        {
            AudioSettings audioSettings = AudioSettings.getInstance();
            boolean enabled = audioSettings.isProximitySensorEnabled();
            int drawableResource = enabled ? R.drawable.ic_proximity_on_36dp : R.drawable.ic_proximity_off_36dp;
            // The key is always the on-icon id, so it stays fixed while the shown icon follows the
            // current state; with the sensor disabled the key is ic_proximity_on and the icon
            // ic_proximity_off.
            items.add(new SettingItem(R.drawable.ic_proximity_on_36dp, "Proximity Sensor", drawableResource));
        }

        //diagnose dialog
        items.add(new SettingItem(DiagnoseFragment.getLayoutIds(), "Diagnose", R.drawable.ic_diagnose_white_48dp));

        //feedback/report dialog
        items.add(new SettingItem(FeedbackFragment.getLayoutIds(), "Customer Service", R.drawable.ic_comment_white_36dp));

        adapter = new SettingsAdapter(this, items);
        // Four columns laid out vertically: with all ten items present that gives rows of 4, 4 and
        // 2.
        GridLayoutManager grid = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        settingsList.setLayoutManager(grid);
        settingsList.setAdapter(adapter);

        // Applies login-state visibility right away, before the first display.
        refreshPage(true);
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        // Returning true consumes the back press so the default back handling does not also run.
        return true;
    }

    @Override
    public void refreshPage(boolean contentChanged)
    {
        super.refreshPage(contentChanged);
        // Login state is read once, so every visibility call below sees the same value.
        final boolean userLoggedOn = (getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn);

        // Logged on shows Account, Caller ID and Local Access; logged off shows New User and both
        // forgot entries; every other item is not touched here.
        adapter.setItemVisibility(AccountFragment.getLayoutIds(), userLoggedOn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(CallerIdFragment.getLayoutIds(), userLoggedOn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(LocalAccessFragment.getLayoutIds(), userLoggedOn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(R.drawable.ic_forgot_password_white_36dp, !userLoggedOn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(R.drawable.ic_forgot_username_white_36dp, !userLoggedOn ? View.VISIBLE : View.GONE);
        adapter.setItemVisibility(R.drawable.ic_person_add_white_36dp, !userLoggedOn ? View.VISIBLE : View.GONE);
    }

    private void setupBottomSheet(View view) {

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.bottom_sheet_layout);
        bottomSheetBehavior = BottomSheetBehavior.from(layout);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {
               //empty implemented
            }

            @Override
            public void onStateChanged(View view, int newState) {
                // Dragging the sheet down to collapsed or hidden closes settings just like the
                // toggle button does.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss(); //returns to previous tab selection
                }
            }
        });
    }

    /**
     * Does not remove the fragment itself; it asks the host to reselect the stored tab. The cast
     * fails with ClassCastException if the host is not a BaseActivity.
     */
    public void dismiss()
    {
        BaseActivity parent = (BaseActivity) getActivity();
        parent.selectTab(selectedTab);
    }

    /**
     * Inner (non-static) class, so each item holds a reference to the fragment; layoutId doubles
     * as the identity key used by the adapter's visibility calls.
     */
    public class SettingItem {
        String title;
        int iconRes;
        int layoutId;

        public SettingItem(int id, String text, int iconRes) {
            this.title = text;
            this.iconRes = iconRes;
            this.layoutId = id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public String getTitle() {
            return title;
        }
    }
}
