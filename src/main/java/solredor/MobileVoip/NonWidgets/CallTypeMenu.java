/*
 * Drives a call-type picker: a floating menu of option buttons, each paired with an info button,
 * plus a bottom sheet that describes one option and can confirm it. The host fragment must call
 * bindFabs and bindBottomSheet on its inflated view first, because every other method reads the
 * views and animations those two store. toggleMenu and hideMenu then show or hide the menu, and
 * each time it opens the entries are filtered again by the application's account and notification
 * permission checks. Picking an option, either directly or through the sheet's accept text, hides
 * the menu, stores the choice in the activity preferences, refreshes the main button icon and
 * passes the R.id value to the host when it is a DialerFragment or ContactDetailsFragment.
 * loadCallType and savedCallType read the stored choice back as an R.id value and fall back to the
 * VoIP option.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;
import app.core.log.Logger;
import app.calltab.DialerFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.Locale;

import shared.MobileVoip.MobileApplication;

/**
 * The option buttons' own R.id values double as the call-type codes throughout. Saving, loading,
 * the sheet's hidden value text, the icon switch and the host callbacks all pass these ids, so a
 * new option needs a button id, a case in showCallTypeInfo and a case in updateMainFabIcon.
 */
public class CallTypeMenu {
    private TextView typeLabel;
    private TextView info1Text;
    private TextView info2Text;
    private TextView info3Text;
    private TextView currentTypeText;
    private TextView currentTypeInfoText;
    private TextView acceptTypeText;
    private TextView callTypeValue;

    private ImageView toggleImage;
    private ImageView callTypeImage;
    private ImageView line1Image;
    private ImageView line2Image;
    private ImageView line3Image;

    /**
     * Parent of every option and info button. Showing or hiding this one view shows or hides the
     * whole menu, and setTopMargin edits its layout params.
     */
    private RelativeLayout fabHolder;

    private ExtendedFloatingActionButton voipTypeFab;
    private ExtendedFloatingActionButton callBackTypeFab;
    private ExtendedFloatingActionButton localAccessTypeFab;
    private ExtendedFloatingActionButton smsTypeFab;
    private ExtendedFloatingActionButton topUpTypeFab;
    private ExtendedFloatingActionButton loginFab;

    /**
     * Looked up only when the host is exactly a DialerFragment, so it stays null on other screens,
     * and every use checks for null first.
     */
    private FloatingActionButton mainFab;
    private FloatingActionButton voipTypeInfoFab;
    private FloatingActionButton callBackTypeInfoFab;
    private FloatingActionButton localAccessTypeInfoFab;
    private FloatingActionButton smsTypeInfoFab;
    private FloatingActionButton topUpTypeInfoFab;

    /**
     * Host fragment. Its activity supplies the preferences and the application object, its
     * resources supply texts and colours, and its exact class decides which host callback a
     * selection reaches.
     */
    private BaseFragment fragment;

    private ConstraintLayout bottomSheetLayout;
    /**
     * Created in bindBottomSheet only when the sheet layout exists. Otherwise it stays null, and
     * showCallTypeInfo returns before touching it.
     */
    private BottomSheetBehavior bottomSheet;

    /**
     * All four are loaded at the end of bindFabs. Only the rotate pair is started here, on the
     * main button, when the menu opens or closes.
     */
    private Animation rotateOpenAnim;
    private Animation rotateCloseAnim;
    private Animation fromBottomAnim;
    private Animation toBottomAnim;

    /**
     * Records whether the menu was last shown or hidden. toggleMenu and setTopMargin both flip it
     * through setMenuVisible, so it must change only inside that method.
     */
    private boolean expanded = false;

    /**
     * Only stores the host. No view is looked up until bindFabs and bindBottomSheet run with the
     * fragment's inflated view.
     */
    public CallTypeMenu(BaseFragment argFragment) {
        fragment = argFragment;
    }

    /**
     * Saves the chosen option by its resource name, which an update that renumbers the R.id values
     * leaves as it is, under "sCalltype" in the activity's own preferences, which
     * getPreferences keys by activity class, so another activity reads a separate store. The main
     * button icon changes only when commit reports success, so a failed write keeps the old icon.
     * Any exception is logged and swallowed.
     */
    private void saveCallType(int callType) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        try {
            sharedPref = fragment.getActivity().getPreferences(Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString("sCalltype", fragment.getResources().getResourceName(callType));
            if ( editor.commit() ) {
                updateMainFabIcon(callType);
                Logger.log( "CALLTYPE", "CallType saved");
            }

        }
        catch(Exception e) {
            Logger.log("CALLTYPE", "CallType not saved, error:" +e.getMessage());
        }
    }

    /**
     * Opening the menu rechecks permissions and login state every time, so entries follow account
     * changes made while the menu was closed. Both branches need bindFabs to have found the
     * holder, because the holder and the button fields are used without null checks.
     */
    private void setMenuVisible( boolean visible ) {

        if ( visible == true ) {
            // One FilterResult is passed to every permission check, and this method never reads it
            // afterwards.
            DialogBuilder.FilterResult result = new DialogBuilder.FilterResult();

            boolean callVoipAllowed;
            boolean callBackAllowed;
            boolean localAccessAllowed;
            boolean smsAllowed;
            boolean topUpAllowed;

            // The application object must be a MobileVoipApplication, or the cast throws. The
            // value is then used through its MobileApplication type for the two handlers.
            MobileApplication voipApp = (MobileVoipApplication)(fragment.getActivity().getApplication());
            callVoipAllowed = voipApp.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.CallVoip,result);
            // Apart from VoIP, each option needs both the notification handler's feature flag and
            // the account permission. Because && short-circuits, checkPermission is not called
            // when the flag is already false.
            callBackAllowed = voipApp.notificationHandler.isAllowed(PermissionDefs.Permission.call_back) && voipApp.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.CallBack,result);
            localAccessAllowed = voipApp.notificationHandler.isAllowed(PermissionDefs.Permission.local_access) && voipApp.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.LocalAccess,result);
            smsAllowed = voipApp.notificationHandler.isAllowed(PermissionDefs.Permission.sms) && voipApp.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.SendMessage,result);
            topUpAllowed = voipApp.notificationHandler.isAllowed(PermissionDefs.Permission.show_mobile_top_up) && voipApp.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.MobileTopUp,result);

            // The login entry shows only for a user who is not LoggedOn, whichever other state the
            // account reports.
            boolean isUserLoggedOn = voipApp.userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn;

            loginFab.setVisibility( isUserLoggedOn ? View.GONE : View.VISIBLE);

            // Each option and its info button share one visibility, so an info button never
            // appears without its option.
            voipTypeFab.setVisibility( callVoipAllowed ? View.VISIBLE : View.GONE);
            voipTypeInfoFab.setVisibility( callVoipAllowed ? View.VISIBLE : View.GONE);

            callBackTypeFab.setVisibility( callBackAllowed ? View.VISIBLE : View.GONE);
            callBackTypeInfoFab.setVisibility( callBackAllowed ? View.VISIBLE : View.GONE);

            localAccessTypeFab.setVisibility( localAccessAllowed ? View.VISIBLE : View.GONE);
            localAccessTypeInfoFab.setVisibility( localAccessAllowed ? View.VISIBLE : View.GONE);

            smsTypeFab.setVisibility( smsAllowed ? View.VISIBLE : View.GONE );
            smsTypeInfoFab.setVisibility( smsAllowed ? View.VISIBLE : View.GONE);

            topUpTypeFab.setVisibility( topUpAllowed ? View.VISIBLE : View.GONE);
            topUpTypeInfoFab.setVisibility( topUpAllowed ? View.VISIBLE : View.GONE);


            // Raises the holder above its siblings so that the opened menu is drawn over them and
            // receives their touches.
            fabHolder.bringToFront();

            if (mainFab != null) {
                mainFab.startAnimation(rotateOpenAnim);
            }

            expanded = true;
            fabHolder.setVisibility(View.VISIBLE);
        }
        else {
            // Hidden with INVISIBLE rather than GONE, so the holder keeps its place in the layout
            // while closed.
            fabHolder.setVisibility(View.INVISIBLE);

            if (mainFab != null) {
                mainFab.startAnimation(rotateCloseAnim);
            }

            expanded = false;
        }
    }

    /**
     * Always runs the hide branch, so the close rotation plays on the main button even when the
     * menu was already closed.
     */
    public void hideMenu() {
        setMenuVisible(false);
    }

    /**
     * Returns the saved option's R.id value, or R.id.fab_voip_type when nothing was saved or the read
     * throws. The result is a resource id, not an index, and callers must compare it against the
     * same R.id constants.
     */
    public int loadCallType( ) {
        // The VoIP id is the fallback when the read below throws before an assignment, for example
        // when the fragment has no activity.
        int dialCallType;
        dialCallType = R.id.fab_voip_type;

        try {
            dialCallType = savedCallType(fragment.getActivity());
            // Only reached when the read succeeded, so a failed read leaves the main icon
            // unchanged.
            updateMainFabIcon( dialCallType );
        }
        catch(Exception e) {
            // Do nothing if something goes wrong, just return default value
        }

        return dialCallType;
    }

    /**
     * The R.id value of the option saved in the activity's preferences, or R.id.fab_voip_type when
     * nothing was saved or an update removed the saved option.
     */
    public static int savedCallType(Activity activity) {
        // The stored text is the full resource name produced by getResourceName, in the form
        // package:id/entry.
        String name = activity.getPreferences(Context.MODE_PRIVATE).getString("sCalltype", null);
        // With a null type and package, getIdentifier parses the full name itself and returns 0
        // when no such resource exists. A missing key is also mapped to 0 here, so both cases fall
        // through to the VoIP default. For example, a stored package:id/fab_sms_type resolves to
        // the current R.id.fab_sms_type.
        int callType = (name != null) ? activity.getResources().getIdentifier(name, null, null) : 0;
        return (callType != 0) ? callType : R.id.fab_voip_type;
    }

    /**
     * Binds the description sheet. Screens whose layout has no sheet leave all the sheet fields
     * null, which showCallTypeInfo checks through bottomSheetLayout.
     */
    public void bindBottomSheet( View view ) {

        bottomSheetLayout = view.findViewById(R.id.bottom_sheet_call_type);

        // All lookups below assume the sheet's child views exist whenever the sheet itself does.
        if( bottomSheetLayout != null ) {
            callTypeValue = view.findViewById( R.id.txtCallTypeValue );

            toggleImage = view.findViewById(R.id.toggleBottomSheet );
            currentTypeText = view.findViewById( R.id.txtCurrentType );
            currentTypeInfoText = view.findViewById( R.id.txtCurrentTypeInfo );
            callTypeImage = view.findViewById( R.id.imageCallType );
            line1Image = view.findViewById( R.id.imageLine1 );
            line2Image = view.findViewById( R.id.imageLine2 );
            line3Image = view.findViewById( R.id.imageLine3 );

            // The three row icons and the toggle icon get the same tint. The images set later in
            // showCallTypeInfo keep this filter, because setImageResource does not clear it.
            line1Image.setColorFilter( ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            line2Image.setColorFilter( ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));
            line3Image.setColorFilter( ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));

            typeLabel = view.findViewById( R.id.txtCallType );

            info1Text = view.findViewById( R.id.textInfo1 );
            info2Text = view.findViewById( R.id.textInfo2 );
            info3Text = view.findViewById( R.id.textInfo3 );
            acceptTypeText = view.findViewById( R.id.textAcceptCallType);

            // BottomSheetBehavior.from throws IllegalArgumentException unless the layout is a
            // direct child of a CoordinatorLayout with a BottomSheetBehavior attached.
            bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
            bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int i) {

                }

                @Override
                public void onSlide(View view, float v) {

                }
            });

            toggleImage.setColorFilter( ContextCompat.getColor(fragment.getContext(), R.color.DropdownlistIcon));

            // The toggle only collapses the sheet. Expanding happens only through
            // showCallTypeInfo.
            toggleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bottomSheet.setState( BottomSheetBehavior.STATE_COLLAPSED);
                }
            });

            acceptTypeText = view.findViewById( R.id.textAcceptCallType);
            acceptTypeText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reads back the id that showCallTypeInfo wrote as plain decimal text. This
                    // works only after showCallTypeInfo has run for a known option, since the text
                    // is otherwise whatever the layout holds.
                    int callType = Integer.parseInt(callTypeValue.getText().toString());
                    // The menu is hidden first and the choice stored next, so the main icon update
                    // in saveCallType happens on a closed menu. The host is told only after that.
                    setMenuVisible(false);

                    saveCallType(callType);

                    // Compares exact classes, so a subclass of either fragment gets no callback at
                    // all.
                    if ( fragment.getClass() == DialerFragment.class ) {
                        ((DialerFragment)fragment).saveCallType( callType );
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( callType );
                    }

                    // The sheet collapses after the host callback. A host that reopens the sheet
                    // from its callback would therefore have it collapsed again here.
                    bottomSheet.setState( BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
        }
    }

    /**
     * Binds the menu buttons and their listeners, and loads the animations. If the holder is
     * missing, only mainFab may be set and every other field stays null.
     */
    public void bindFabs( View view ) {
        fabHolder = view.findViewById(R.id.calltype_fab_holder);

        // Exact class match, as in the selection handlers: a DialerFragment subclass gets no main
        // button.
        if ( fragment.getClass() == DialerFragment.class ) {
            // Main FAB is only used on the dialer screen
            mainFab = view.findViewById(R.id.fab_select_call_type);
        }

        if (fabHolder != null) {
            // Giving the holder a click listener makes it clickable. Taps on its empty area are
            // then consumed by the holder instead of reaching the views drawn beneath the open
            // menu.
            fabHolder.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // DO nothing
                }
            });

            voipTypeFab = fabHolder.findViewById(R.id.fab_voip_type);
            // Each option's click handler follows the same order: hide the menu, persist the
            // choice and update the icon, then notify the host by its exact class. Only the dialer
            // also shows a toast.
            voipTypeFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible(false);
                    saveCallType(R.id.fab_voip_type);

                    if ( fragment.getClass() == DialerFragment.class ) {
                        Toast.makeText(fragment.getContext(), "Voip Call Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment)fragment).saveCallType( R.id.fab_voip_type);
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( R.id.fab_voip_type );
                    }
                }
            });

            // Bring the matching info button to the front once the touch ends
            voipTypeFab.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // getActionMasked strips the pointer index bits, so ACTION_UP compares
                    // correctly even when several fingers are involved.
                    int action = motionEvent.getActionMasked();

                    Logger.log("CALLTYPE", "Select Action is: " + action);

                    if (action == MotionEvent.ACTION_UP) {
                        voipTypeInfoFab.bringToFront();
                    }

                    // Returning false leaves the event unconsumed, so the click listener on the
                    // same button still receives the tap.
                    return false;
                }
            });

            // The touch listener above reads this field only when a touch arrives. Assigning it
            // after registering that listener is therefore enough, provided it happens before the
            // first touch.
            voipTypeInfoFab = fabHolder.findViewById(R.id.fab_voip_type_info);
            voipTypeInfoFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Info buttons pass false, which keeps the accept text visible, so the sheet
                    // can also confirm the option it describes.
                    showCallTypeInfo( R.id.fab_voip_type, false );
                }
            });

            // Same pattern as VoIP: the R.id of the pressed button is saved and passed to the
            // host.
            callBackTypeFab = fabHolder.findViewById(R.id.fab_call_back_type);
            callBackTypeFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible( false );
                    saveCallType(R.id.fab_call_back_type);

                    if ( fragment.getClass() == DialerFragment.class ) {
                        Toast.makeText(fragment.getContext(), "Call Back Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment)fragment).saveCallType( R.id.fab_call_back_type );
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( R.id.fab_call_back_type );
                    }
                }
            });

            // Bring the matching info button to the front once the touch ends
            callBackTypeFab.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    int action = motionEvent.getActionMasked();

                    Logger.log("CALLTYPE", "Select Action is: " + action);

                    if (action == MotionEvent.ACTION_UP) {
                        callBackTypeInfoFab.bringToFront();
                    }

                    return false;
                }
            });

            callBackTypeInfoFab = fabHolder.findViewById(R.id.fab_call_back_type_info);
            callBackTypeInfoFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCallTypeInfo( R.id.fab_call_back_type, false);
                }
            });

            // The local access option uses the same handler order, only with its own id.
            localAccessTypeFab = fabHolder.findViewById(R.id.fab_local_access_type);
            localAccessTypeFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible( false );
                    saveCallType(R.id.fab_local_access_type);

                    if ( fragment.getClass() == DialerFragment.class ) {
                        Toast.makeText(fragment.getContext(), "Local Access Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment)fragment).saveCallType( R.id.fab_local_access_type );
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( R.id.fab_local_access_type );
                    }
                }
            });

            // Bring the matching info button to the front once the touch ends
            localAccessTypeFab.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    int action = motionEvent.getActionMasked();

                    Logger.log("CALLTYPE", "Select Action is: " + action);

                    if (action == MotionEvent.ACTION_UP) {
                        localAccessTypeInfoFab.bringToFront();
                    }

                    return false;
                }
            });

            localAccessTypeInfoFab = fabHolder.findViewById(R.id.fab_local_access_type_info);
            localAccessTypeInfoFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCallTypeInfo( R.id.fab_local_access_type, false);
                }
            });

            // The SMS option uses the same handler order, only with its own id.
            smsTypeFab = fabHolder.findViewById(R.id.fab_sms_type);
            smsTypeFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible( false );
                    saveCallType(R.id.fab_sms_type);

                    if ( fragment.getClass() == DialerFragment.class ) {
                        Toast.makeText(fragment.getContext(), "SMS Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment)fragment).saveCallType( R.id.fab_sms_type );
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( R.id.fab_sms_type );
                    }
                }
            });

            // Bring the matching info button to the front once the touch ends
            smsTypeFab.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    int action = motionEvent.getActionMasked();

                    Logger.log("CALLTYPE", "Select Action is: " + action);

                    if (action == MotionEvent.ACTION_UP) {
                        smsTypeInfoFab.bringToFront();
                    }

                    return false;
                }
            });

            smsTypeInfoFab = fabHolder.findViewById(R.id.fab_sms_type_info);
            smsTypeInfoFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCallTypeInfo( R.id.fab_sms_type, false );
                }
            });

            // The top-up option uses the same handler order, only with its own id.
            topUpTypeFab = fabHolder.findViewById(R.id.fab_topup_type);
            topUpTypeFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible( false );
                    saveCallType(R.id.fab_topup_type);

                    if ( fragment.getClass() == DialerFragment.class ) {
                        Toast.makeText(fragment.getContext(), "TopUp Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment)fragment).saveCallType( R.id.fab_topup_type );
                    }
                    else if ( fragment.getClass() == ContactDetailsFragment.class) {
                        ((ContactDetailsFragment)fragment).handleCallTypeSelected( R.id.fab_topup_type );
                    }
                }
            });

            // Bring the matching info button to the front once the touch ends
            topUpTypeFab.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    int action = motionEvent.getActionMasked();

                    Logger.log("CALLTYPE", "Select Action is: " + action);

                    if (action == MotionEvent.ACTION_UP) {
                        topUpTypeInfoFab.bringToFront();
                    }

                    return false;
                }
            });

            topUpTypeInfoFab = fabHolder.findViewById(R.id.fab_topup_type_info);
            topUpTypeInfoFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCallTypeInfo( R.id.fab_topup_type, false);
                }
            });

            // The login entry stores nothing and does not notify the host. It only closes the menu
            // and opens the login panel.
            loginFab = fabHolder.findViewById(R.id.fab_login);
            loginFab.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setMenuVisible( false );

                    // Launch login screen
                    FragmentActivity fragmentAct = fragment.getActivity();

                    // The login panel opens only when the host activity is a MainActivity. Under
                    // any other activity, the tap just closes the menu.
                    if (fragmentAct instanceof MainActivity) {
                        ((MainActivity) fragmentAct).displaySlideView(LoginDetailsFragment.class);
                    }
                }
            });

            // Loaded only when the holder exists. setMenuVisible starts the rotate animations only
            // when mainFab is non-null, so screens without a main button never read them.
            rotateOpenAnim = AnimationUtils.loadAnimation( fragment.getContext(), R.anim.ctype_rotate_open_anim);
            rotateCloseAnim = AnimationUtils.loadAnimation( fragment.getContext(), R.anim.ctype_rotate_close_anim);
            fromBottomAnim = AnimationUtils.loadAnimation( fragment.getContext(), R.anim.ctype_from_bottom_anim);
            toBottomAnim = AnimationUtils.loadAnimation( fragment.getContext(), R.anim.ctype_to_bottom_anim);
        }
    }

    /**
     * Fills the sheet with the texts, colour and icons for one option and expands it. It also
     * stores the option id as text for the accept handler to parse. Unknown ids leave the content
     * as it was and the sheet in its current state.
     */
    public void showCallTypeInfo( int callTypeId, boolean callTypeSelectionMode ) {

        Logger.log("CALLTYPEFAB", "[showBottomSheetCallTypeInfo] id: " + callTypeId + ", info only: " + callTypeSelectionMode);

        // Screens without a sheet ignore the call, which makes the info buttons inert there.
        if ( bottomSheetLayout == null ) {
            return;
        }

        // True hides the accept text, so the sheet is only descriptive. This runs before the
        // switch, so an unknown id still changes the accept text's visibility.
        if ( callTypeSelectionMode == true ) {
            acceptTypeText.setVisibility( View.GONE );
        }
        else {
            acceptTypeText.setVisibility( View.VISIBLE );
        }

        switch ( callTypeId ) {
            case R.id.fab_voip_type:
                // Locale.US keeps the digits ASCII, which Integer.parseInt in the accept handler
                // requires. Some locales would format the id with other digit characters that
                // parseInt rejects.
                callTypeValue.setText( String.format(Locale.US,"%d", R.id.fab_voip_type ));
                typeLabel.setText( fragment.getResources().getText(R.string.CallTypeType));
                acceptTypeText.setText( fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText( fragment.getResources().getText(R.string.fab_call_type_voip));
                currentTypeText.setTextColor( fragment.getResources().getColor(R.color.calltype_orange));
                currentTypeInfoText.setText( fragment.getResources().getText(R.string.CallTypePromote_Voip_Call));

                callTypeImage.setImageResource( R.drawable.ic_card_orange_voipcall);

                line1Image.setImageResource(R.drawable.ic_icon_wifi);

                line2Image.setImageResource(R.drawable.ic_icon_mobile);
                line3Image.setImageResource(R.drawable.ic_icon_settings);

                info1Text.setText( fragment.getResources().getText(R.string.CallTypeInfo1_Voip_Call));
                info2Text.setText( fragment.getResources().getText(R.string.CallTypeInfo2_Voip_Call));
                info3Text.setText( fragment.getResources().getText(R.string.CallTypeInfo3_Voip_Call));

                // Expanding comes last in each case, so the sheet opens with its content already
                // filled.
                bottomSheet.setState( BottomSheetBehavior.STATE_EXPANDED);
                break;

            // Each case fills the same set of views. Only the string, colour and drawable
            // resources differ, so a new option must set every one of these views to avoid showing
            // leftovers from the previously described option.
            case R.id.fab_call_back_type:
                callTypeValue.setText( String.format(Locale.US,"%d", R.id.fab_call_back_type ));
                typeLabel.setText( fragment.getResources().getText(R.string.CallTypeType));
                acceptTypeText.setText( fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText( fragment.getResources().getText(R.string.fab_call_type_call_back));
                currentTypeText.setTextColor( fragment.getResources().getColor(R.color.calltype_green));
                currentTypeInfoText.setText( fragment.getResources().getText(R.string.CallTypePromote_Call_Back));

                callTypeImage.setImageResource( R.drawable.ic_card_green_callback);

                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callback);
                line3Image.setImageResource(R.drawable.ic_icon_call);

                info1Text.setText( fragment.getResources().getText(R.string.CallTypeInfo1_Call_Back));
                info2Text.setText( fragment.getResources().getText(R.string.CallTypeInfo2_Call_Back));
                info3Text.setText( fragment.getResources().getText(R.string.CallTypeInfo3_Call_Back));

                bottomSheet.setState( BottomSheetBehavior.STATE_EXPANDED);
                break;

            case R.id.fab_local_access_type:
                callTypeValue.setText( String.format(Locale.US,"%d", R.id.fab_local_access_type ));
                typeLabel.setText( fragment.getResources().getText(R.string.CallTypeType));
                acceptTypeText.setText( fragment.getResources().getText(R.string.CallTypeChooseType));
                currentTypeText.setText( fragment.getResources().getText(R.string.fab_call_type_local_access));
                currentTypeText.setTextColor( fragment.getResources().getColor(R.color.calltype_blue));
                currentTypeInfoText.setText( fragment.getResources().getText(R.string.CallTypePromote_Local_Access));

                callTypeImage.setImageResource( R.drawable.ic_card_blue_locallaccess);

                line1Image.setImageResource(R.drawable.ic_icon_nointernet);
                line2Image.setImageResource(R.drawable.ic_icon_callout);
                line3Image.setImageResource(R.drawable.ic_icon_call);

                info1Text.setText( fragment.getResources().getText(R.string.CallTypeInfo1_Local_Access));
                info2Text.setText( fragment.getResources().getText(R.string.CallTypeInfo2_Local_Access));
                info3Text.setText( fragment.getResources().getText(R.string.CallTypeInfo3_Local_Access));

                bottomSheet.setState( BottomSheetBehavior.STATE_EXPANDED);
                break;

            // The SMS and top-up cases use the Feature label and the Choose Feature text, while
            // the three calling options use the Type wording.
            case R.id.fab_sms_type:
                callTypeValue.setText( String.format(Locale.US,"%d", R.id.fab_sms_type ));
                typeLabel.setText( fragment.getResources().getText(R.string.CallTypeFeature));
                acceptTypeText.setText( fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText( fragment.getResources().getText(R.string.fab_call_type_message));
                currentTypeText.setTextColor( fragment.getResources().getColor(R.color.calltype_aqua));
                currentTypeInfoText.setText( fragment.getResources().getText(R.string.CallTypePromote_Message));

                callTypeImage.setImageResource( R.drawable.ic_card_aqua_message);

                line1Image.setImageResource(R.drawable.ic_icon_reliablemessaging);
                line2Image.setImageResource(R.drawable.ic_icon_multiplemessaging);
                line3Image.setImageResource(R.drawable.ic_icon_lowcost);

                info1Text.setText( fragment.getResources().getText(R.string.CallTypeInfo1_Message));
                info2Text.setText( fragment.getResources().getText(R.string.CallTypeInfo2_Message));
                info3Text.setText( fragment.getResources().getText(R.string.CallTypeInfo3_Message));

                bottomSheet.setState( BottomSheetBehavior.STATE_EXPANDED);
                break;

            case R.id.fab_topup_type:
                callTypeValue.setText( String.format(Locale.US,"%d", R.id.fab_topup_type ));
                typeLabel.setText( fragment.getResources().getText(R.string.CallTypeFeature));
                acceptTypeText.setText( fragment.getResources().getText(R.string.CallTypeChooseFeature));
                currentTypeText.setText( fragment.getResources().getText(R.string.fab_call_type_topup));
                currentTypeText.setTextColor( fragment.getResources().getColor(R.color.calltype_yellow));
                currentTypeInfoText.setText( fragment.getResources().getText(R.string.CallTypePromote_TopUp));

                callTypeImage.setImageResource( R.drawable.ic_card_yellow_topup);

                line1Image.setImageResource(R.drawable.ic_icon_question);
                line2Image.setImageResource(R.drawable.ic_icon_topup);
                line3Image.setImageResource(R.drawable.ic_icon_lowestrates);

                info1Text.setText( fragment.getResources().getText(R.string.CallTypeInfo1_TopUp));
                info2Text.setText( fragment.getResources().getText(R.string.CallTypeInfo2_TopUp));
                info3Text.setText( fragment.getResources().getText(R.string.CallTypeInfo3_TopUp));

                bottomSheet.setState( BottomSheetBehavior.STATE_EXPANDED);
                break;

            // Unknown ids leave the previous content in place and do not expand the sheet.
            default:
                break;
        }
    }

    /**
     * Flips the menu based on the expanded flag, which setMenuVisible keeps up to date.
     */
    public void toggleMenu( ) {
        setMenuVisible( !expanded);
    }

    /**
     * Writes the margin into the holder's existing LayoutParams object. The cast requires the
     * holder's parent to be a RelativeLayout and bindFabs to have found the holder.
     */
    public void setTopMargin( int margin ) {
        RelativeLayout.LayoutParams calltypeParams = (RelativeLayout.LayoutParams) fabHolder.getLayoutParams();
        calltypeParams.topMargin = margin;
        setMenuVisible(!expanded);
    }

    /**
     * Shows the icon for the given option on the main button. Screens without a main button and
     * unknown ids leave everything as it is.
     */
    public void updateMainFabIcon( int callTypeId) {

        if (mainFab != null) {
            // The VoIP case uses a 48dp drawable and the top-up case a drawable without a size
            // suffix, unlike the 36dp icons of the other options.
            switch (callTypeId) {
                case R.id.fab_call_back_type:
                    mainFab.setImageDrawable( ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_callback_white_36dp));
                    break;

                case R.id.fab_local_access_type:
                    mainFab.setImageDrawable( ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_language_white_36dp));
                    break;

                case R.id.fab_sms_type:
                    mainFab.setImageDrawable( ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_textsms_white_36dp));
                    break;

                case R.id.fab_topup_type:
                    mainFab.setImageDrawable( ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_airtime3));
                    break;

                case R.id.fab_voip_type:
                    mainFab.setImageDrawable( ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_call_white_48dp));
                    break;

                default:
                break;
            }
        }
    }
}
