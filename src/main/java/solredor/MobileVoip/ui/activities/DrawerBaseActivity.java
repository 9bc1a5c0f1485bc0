/*
 * Base screen for activities that host a navigation drawer and a notification badge in the action
 * bar. onCreate loads the greeting and sets the badge count to zero. onPostCreate finds the drawer
 * layout and the navigation header in the layout the subclass set, and onCreateOptionsMenu
 * inflates the drawer menu and binds the badge view. onResume fills the header's balance label
 * from the application's user control and permission settings, requests push messages, and starts
 * a fast reconnect when the user state is NoInternet. A back press closes an open drawer before
 * the base behavior runs, and a drawer toggle, when one is set, receives configuration changes,
 * option selections and a state sync.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.UserAccount.IUserAccount;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import app.callcontrol.AppUserControl;
import app.callcontrol.PermissionDefs;

import app.core.log.Logger;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.widgets.DrawerToggle;
import solredor.SmartVoip.R;

import shared.MobileVoip.BroadcastSubscription;

public abstract class DrawerBaseActivity extends BaseActivity {

    /**
     * Stays null until onPostCreate runs; onBackPressed checks for null, so a layout without the
     * drawer id still gets normal back handling.
     */
    private DrawerLayout drawerLayout;

    /**
     * First header view of the navigation view, set in onPostCreate; while it is null, onResume
     * skips all balance, push and user-state work.
     */
    private View navHeader;
    private DrawerToggle drawerToggle;

    /**
     * Count shown on the badge; onCreate sets it to zero, and setupBadge hides the badge for zero.
     */
    private int notificationCount;

    /**
     * Action view of the notifications menu item, assigned in onCreateOptionsMenu; setupBadge
     * tolerates it being null before the menu exists.
     */
    TextView notificationBadge;

    /**
     * Localized greeting text loaded in onCreate; it is protected, so subclasses can read it.
     */
    protected String greeting;

    //----------------------------------------------------------------------------------------------

    /**
     * Set up the badge view that will be shown in the action bar.
     */
    private void setupBadge() {
        Logger.debug("DRAWERBASEACTIVTY", "[setupBadge]");
        if (notificationBadge != null) {
            if (notificationCount == 0) {
                // Visibility is changed only when it differs from the target state.
                if (notificationBadge.getVisibility() != View.GONE) {
                    notificationBadge.setVisibility(View.GONE);
                }
            } else {
                // The count is capped at 99 before display: a count of 5 shows "5", and a count of
                // 150 shows "99".
                notificationBadge.setText(String.valueOf(Math.min(notificationCount, 99)));

                if (notificationBadge.getVisibility() != View.VISIBLE) {
                    notificationBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        Logger.debug("DRAWERACTIVITY", "[registerBroadcastReceivers]");
        // Adds no subscriptions of its own; it only logs and delegates to the base class.
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Logger.debug("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);

        // The drawer and its header come from the layout that the screen set in its onCreate.
        drawerLayout = findViewById(R.id.drawer_layout);
        // The navigation view is optional; without it navHeader stays null, and onResume does no
        // header work.
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navHeader = navigationView.getHeaderView(0);
        }

        // The toggle is synced only when one has been set.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("DRAWERACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("DRAWERACTIVITY", "[onCreate]");
        super.onCreate(savedInstanceState);

        // Loaded in onCreate, so it is ready before onPostCreate, the menu callbacks and onResume.
        greeting = getResources().getString(R.string.hello);

        notificationCount = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("DRAWERBASEACTIVTY", "[onCreateOptionsMenu] total menu items: " + menu.size());

        // Inflate the menu; this adds items to the action bar as necessary
        // (including notifications button).
        getMenuInflater().inflate(R.menu.drawer_menu, menu);

        // Get the notifications MenuItem.
        final MenuItem item = menu.findItem(R.id.nav_notifications);

        // Set the badge icon in the action bar.
        notificationBadge = (TextView) item.getActionView();
        // Applies the current count to the newly bound badge, so the badge starts either hidden or
        // showing the capped number.
        setupBadge();

        // Forward clicks on the badge to the notifications menu item.
        notificationBadge.setOnClickListener(new View.OnClickListener() {

            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // they are routed there as if the notifications item had been chosen. The menu must
            // contain nav_notifications with a TextView action view, because the cast and the
            // listener depend on both.
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("DRAWERACTIVITY", "[onOptionsItemSelected]");

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Items the toggle does not handle, including the forwarded badge clicks, go to the base
        // activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debug("DRAWERACTIVITY", "[onPrepareOptionsMenu] menu items: " + menu.size());

        // Returns exactly what the base class returns; the branch adds nothing beyond the log line
        // above.
        if (super.onPrepareOptionsMenu(menu)) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        Logger.debug("DRAWERACTIVITY", "[onBackPressed]");

        // Close drawer menu first
        if ((drawerLayout != null) && (drawerLayout.isDrawerOpen(GravityCompat.START))) {
            drawerLayout.closeDrawer(GravityCompat.START);

            // Returning here consumes the press, so the activity is not closed while the drawer
            // was open.
            return;
        }

        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------

    private void onUserStateChanged(IUserAccount.UserState userState) {
    }

    @Override
    protected void onResume() {
        Logger.debug("DRAWERACTIVITY", "[onResume]");

        // All header updates depend on onPostCreate having found the navigation header.
        if (navHeader != null) {
            Logger.debug("DRAWERACTIVITY", "[onResume] Setup balance");

            // Setup balance, user status
            TextView balanceLabel = (TextView) navHeader.findViewById(R.id.balance);

            MobileVoipApplication app = (MobileVoipApplication) getApplication();

            AppUserControl uc = app.appUserControl;

            // A null balance clears the label, so no earlier text stays behind.
            if (uc.getBalanceInfo().balance != null) {
                balanceLabel.setText(uc.getBalanceInfo().balance);
            }
            else {
                balanceLabel.setText("");
            }

            // Both branches set a color, so a balance that is no longer low loses the warning
            // color on the next resume.
            if (uc.getBalanceInfo().lowBalance == true) {
                balanceLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            } else {
                balanceLabel.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
            }

            // Visibility follows the show_balance permission, so the text and color set above may
            // stay hidden.
            if (getMobileVoipApplication().permissionSettings.isAllowed(PermissionDefs.Permission.show_balance)) {
                balanceLabel.setVisibility(View.VISIBLE);
            }
            else {
                balanceLabel.setVisibility(View.GONE);
            }

            // Get push messages
            Logger.debug("DRAWERACTIVITY", "[onResume] Get push messages");

            getMobileVoipApplication().contactsPlugin.requestPushMessages();

            Logger.debug("DRAWERACTIVITY", "[onResume] Get user state");
            // Get user state
            IUserAccount.UserState userState = getMobileVoipApplication().appUserControl.getUserState();
            onUserStateChanged(userState);

            // Only the NoInternet state triggers the toast and fastReconnect.
            if (userState == IUserAccount.UserState.NoInternet) {
                getMobileVoipApplication().appUserControl.showToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

                // Test the connection
                getMobileVoipApplication().connectionHandler.fastReconnect();
            }
        }

        super.onResume();
    }
}
