/*
 * Runs a dialer screen in which a twelve-key pad writes into a number field whose soft keyboard is
 * held back. After each edit, the field's digits are passed to the app's dialer plugin as a
 * filter, and a predictive list shows matching contacts, or recent calls when the field is empty.
 * The call button, or a tap on a list row, reads the chosen call type from the call-type menu. If
 * that type needs the microphone or phone permission and it is missing, a dialog asks for it;
 * otherwise a logged-on user's call goes through CallController. onResume restores the typed
 * number and cursor from the app's call event dispatcher, broadcast subscriptions rebuild the list
 * when the filter or the call log changes, and every list rebuild runs while the shared CLock is
 * held.
 */
package app.calltab;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapters.CallTypeAdapter;
import app.adapters.ContactListAdapter;
import app.callcontrol.ConfigStore;
import app.callcontrol.CallController;
import app.callcontrol.ContactsApi.CallLogEntry;
import app.callcontrol.ContactsApi.ContactView;
import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

import app.core.log.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import data.contacts.ContactItem;

import solredor.MobileVoip.NonWidgets.CallTypeItem;
import solredor.MobileVoip.NonWidgets.CallTypeMenu;
import solredor.MobileVoip.NonWidgets.CallTypeProvider;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Fragment that owns the pad, the number field and the predictive list; views are found in
 * onCreateView and used by the listeners and lifecycle methods below, so onCreateView must run
 * before onResume or onPause touch them.
 */
public class DialerFragment extends BaseFragment {
/**
 * Static, so it outlives any one fragment; it is replaced by onUserStateChanged on each state
 * change and first built by onCreateView while it is still null.
 */
private static CallTypeAdapter callTypeAdapter;
/**
 * Single source of the number to call: startCall, callTypedNumber and the filter updates all read
 * its text.
 */
private EditText dialpadEditText;
private ListView predictiveContactsList;
/**
 * Assigned in bindDialpadButtons; each holds a listener that inserts its character at the caret.
 */
private ImageButton button1, button2, button3, button4, button5, button6, button7, button8, button9, button0, buttonStar, buttonPound;
private ImageButton buttonDelete;

/**
 * Created in setupCallTypeSelector; the call button, list rows, startCall and onResume all call
 * loadCallType on it, so setupCallTypeSelector has to have run first.
 */
private CallTypeMenu callTypeController;
private FloatingActionButton selectCallTypeButton;

private boolean initialized = false;
private ConfigStore appSettings = null;
/**
 * Together with poundLongPressed, arms a two-step long-press sequence: a long press on star
 * followed by a long press on pound opens the debug settings view, if the notification handler
 * allows it.
 */
private boolean starLongPressed;
/**
 * Set by a pound long press that did not complete the sequence; a following star long press clears
 * it instead of arming star.
 */
private boolean poundLongPressed;

/**
 * Points to the fragment whose view was most recently created in onCreateView.
 */
public static DialerFragment instance = null;

/**
 * Defaults to the VoIP type; overwritten by saveCallType and by every loadCallType call on click,
 * row tap, startCall and resume.
 */
private int callType = R.id.fab_voip_type;

/**
 * Layout resource that onCreateView inflates.
 */
public static int getLayoutIds() {
    return R.layout.detail_fragment_dialer;
}

/**
 * Sets the tab and body types and the title that the base fragment works with.
 */
public DialerFragment() {
    this.m_eTabFragmentType = TabFragmentType.Dialer;
    this.m_eBodyFragmentType = BodyFragmentType.Dialer;
    this.mTitle = "Dialer";

    // An empty argument bundle means getArguments returns a bundle rather than null for this
    // fragment.
    setArguments(new Bundle());
}

/**
 * Keeps the system keyboard from opening when the field gains focus, while the field still shows a
 * caret. From API 21 the public setter does this; below that, the window is set to keep input
 * hidden and a setter is called by reflection, falling back to TYPE_NULL input, which also stops
 * the keyboard.
 */
private void suppressSoftKeyboard(EditText et) {
    if (android.os.Build.VERSION.SDK_INT >= 21) {
        et.setShowSoftInputOnFocus(false);
    } else {

        // Applies only below API 21; onPause resets this mode and onResume sets it again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Older platforms only expose the flag through a hidden method
        String methodName = null;
        // The setter's name depends on the API level: setShowSoftInputOnFocus from 16 to 20,
        // setSoftInputShownOnFocus from 14 to 15; below 14 there is no name and TYPE_NULL is used
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= 14) {
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName != null) {
            try {
                Method method = EditText.class.getMethod(methodName, boolean.class);
                method.setAccessible(true);
                method.invoke(et, false);
            } catch (NoSuchMethodException e) {
                // When the method is missing, TYPE_NULL input keeps the keyboard closed instead.
                et.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (Exception e) {
                // Any other reflection failure is only printed, and the field keeps its input
                // type.
                e.printStackTrace();
            }
        } else {
            et.setInputType(InputType.TYPE_NULL);
        }
    }
}

/**
 * Keeps the first entry for each phone number in list order and drops later ones: for example,
 * entries A(555), B(777), C(555) give A, B. HashMap accepts a null key, so at most one entry with
 * a null number is kept.
 */
private ArrayList<CallLogEntry> removeDuplicateCalls(ArrayList<CallLogEntry> arrayList) {

    ArrayList<CallLogEntry> temp = new ArrayList<CallLogEntry>();
    Map<String, CallLogEntry> mapRecents = new HashMap<String, CallLogEntry>();

    for (CallLogEntry item : arrayList) {

        if (!mapRecents.containsKey(item.number)) {

            mapRecents.put(item.number, item);
            temp.add(item);
        }
    }

    return temp;
}

/**
 * Deletes one character before the caret, or the selected range. An unfocused field is treated as
 * having its caret at the end of the text.
 */
private void backspace() {

    int start, end;
    if (dialpadEditText.hasFocus()) {
        start = dialpadEditText.getSelectionStart();
        end = dialpadEditText.getSelectionEnd();
    } else {
        start = dialpadEditText.getText().length();
        end = dialpadEditText.getText().length();
    }

    // Delete the previous digit or the highlighted selection
    if (start == end) start -= 1;

    // Check if the edit text selection indices are valid.
    if (start < 0 || end < 0) return;

    // Example: "1234" with caret at 4 gives start 3 and end 4, so it becomes "123" with caret 3;
    // selection 1..3 of "1234" becomes "14" with caret 1. A caret at 0 made start -1 and returned
    // above.
    StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());

    // Guards the replace against indices outside the text, such as a stale selection on an empty
    // field.
    if (sb.length() > 0 && start < sb.length() && end <= sb.length()) {
        sb.replace(start, end, "");
        dialpadEditText.setText(sb);
        dialpadEditText.setSelection(start);

        // The filter keeps only digits, commas and plus, so "+1 (555)" is passed as "+1555". It is
        // applied only while the predictive list is shown.
        if (predictiveContactsList != null && predictiveContactsList.getVisibility() == View.VISIBLE) {

            getApp().dialerPlugin.setFilterAndFavorites(dialpadEditText.getText().toString().replaceAll("[^0-9,+]",""), true);
            getApp().dialerPlugin.getForcedContacts();
        }
    }
}

/**
 * Listen the user account state of the application.<br>
 */
public static void onUserStateChanged(BaseActivity activity, IUserAccount.UserState oldState, IUserAccount.UserState newState) {
    // Rebuilds the adapter only when the state actually differs; onCreateView passes Unknown and
    // null, which always differ, so that call always builds it.
    if (newState != oldState) {
        //Build menu items.
        final ArrayList<CallTypeItem> callTypes = CallTypeProvider.getInstance().buildCallTypes(activity, true);
        // An empty type list gets one placeholder row holding the not-logged-in text, so the
        // adapter always has at least one item.
        if (callTypes.size()<=0) {
            callTypes.add(new CallTypeItem(null, 0, activity.getString(R.string.not_loggedin_possible_call_types),null, null));
        }
        callTypeAdapter = new CallTypeAdapter(activity, android.R.layout.simple_spinner_item, callTypes);
    }

}

/**
 * Prepares the action buton for call depending on<br>
 * which call type is selected and if <br>
 * runtime permissions need to be granted.<br>
 */
private void bindCallButton(View viewParent) {

    // The call button loads the selected type, asks for a missing runtime permission and stops
    // there, or else looks up the typed number and starts the call.
    FloatingActionButton fab = (FloatingActionButton) viewParent.findViewById(R.id.fab_start_call);
    fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // get call type
            callType = callTypeController.loadCallType();
            // Set when a permission dialog was shown; the click then ends without calling.
            boolean needPermission = false;

            //if the user has VOIP call (or video) is selected,
            //test if we have the required permission
            if (callType ==R.id.fab_voip_type && Build.VERSION.SDK_INT >= 23) {

                // Without an activity there is nothing to check against, and the call goes ahead
                // to the number check.
                if(getBaseActivity() != null) {

                    // Runtime permissions exist only from API 23, so older versions skip this
                    // check and call directly.
                    int permissionGrantStatus = ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO);
                    if (permissionGrantStatus == PackageManager.PERMISSION_DENIED) {

                        needPermission = true;
                        Logger.warning("PERMISSION", "[" + getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                        // OK requests the permission and Cancel has no listener, so it only closes
                        // the dialog; neither button places the call, and the user has to press
                        // call again after granting.
                        getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                                getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                BaseActivity fragmentActivity = DialerFragment.this.getBaseActivity();
                                // The fragment is stored on the activity before requesting;
                                // without an activity the app info page is opened instead.
                                if (fragmentActivity != null) {
                                    // Request code 2 is used for RECORD_AUDIO here and in the list
                                    // row handler; CALL_PHONE uses 7.
                                    fragmentActivity.currentFragment = DialerFragment.this;
                                    ActivityCompat.requestPermissions(fragmentActivity,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            2);

                                }
                                else {

                                    openAppInfoPage();
                                }
                            }
                        }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));

                    }
                }
            }

            // The local access type dials through the phone, so it is checked against CALL_PHONE
            // instead of the microphone.
            if (callType ==R.id.fab_local_access_type && Build.VERSION.SDK_INT >= 23) {

                if(getBaseActivity() != null) {

                    int permissionGrantStatus = ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE);
                    if (permissionGrantStatus == PackageManager.PERMISSION_DENIED) {

                        needPermission = true;
                        Logger.warning("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                        getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                                getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                BaseActivity fragmentActivity = getBaseActivity();
                                if (fragmentActivity != null) {
                                    fragmentActivity.currentFragment = DialerFragment.this;
                                    ActivityCompat.requestPermissions(fragmentActivity,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            7);
                                }
                                else {

                                    openAppInfoPage();
                                }
                            }
                        }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                    }
                }
            }

            //if we need the permission, finish routine now.
            if (needPermission) {

                // A pending permission dialog ends the click here; the typed number stays in the
                // field.
                return;
            }

            Editable editable = dialpadEditText.getText();
            // An empty field does nothing, so pressing call with no digits neither shows a dialog
            // nor logs a call.
            if (editable == null || editable.toString().isEmpty()) {
                return;
            }

            // The contact matched by the exact typed text supplies its display name, or null with
            // no match, which startCall receives as its image_url argument.
            ContactItem contactItem = getApp().contactsPlugin.getContactByPhoneNumber(editable.toString());
            String contactImagePath = null;

            if (contactItem != null) {
                contactImagePath = contactItem.getDisplayName();
            }

            startCall(contactImagePath);
        }
            });
}

/**
 * Inserts one character at the caret or replaces the selection with it. Null or empty text is
 * ignored, and an unfocused field first moves its caret to the end.
 */
private void insertText(String text) {
    if (text == null || text.isEmpty()) {
        return;
    };

    if (dialpadEditText.hasFocus() == false) {
        dialpadEditText.setSelection(dialpadEditText.length());
    }
    // Every caller passes a single character, which the start + 1 caret moves below rely on.
    int start = dialpadEditText.getSelectionStart();
    int end = dialpadEditText.getSelectionEnd();

    // Insert the text or replace the highlighted selection with it
    if (start == end) { // If start == end, no text is highlighted, so only insert the text.
        // Example: "12" with caret at 1 and text "5" gives "152" with caret 2.
        StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());
        sb.insert(start, text);
        dialpadEditText.setText(sb);
        // With the caret at the end, updateContent later clears focus, so the next key appends
        // again.
        dialpadEditText.setSelection(start + 1);

        if (predictiveContactsList != null && predictiveContactsList.getVisibility() == View.VISIBLE) {
            getApp().dialerPlugin.setFilterAndFavorites(dialpadEditText.getText().toString().replaceAll("[^0-9,+]",""), true);
            getApp().dialerPlugin.getForcedContacts();
        }
    } else if (start < 0 || end < 0) {
        // A negative selection index means there is no usable caret, so nothing is inserted.
        return;
    } else { // If the text is highlighted, insert text & replace the highlighted selection.
        StringBuilder sb = new StringBuilder(dialpadEditText.getText().toString());
        // Example: "123" with 0..2 selected and text "9" gives "93" with caret 1.
        if (sb.length() > 0 && start < sb.length() && end <= sb.length()) {
            sb.replace(start, end, text);
            dialpadEditText.setText(sb);
            dialpadEditText.setSelection(start + 1);

            // Unlike the plain insert path, this path refilters and rebuilds the list directly,
            // without checking whether the list is visible.
            getApp().dialerPlugin.setFilterAndFavorites(dialpadEditText.getText().toString().replaceAll("[^0-9,+]",""), true);

            updateContactView(false);
        }
    }
}


/**
 * The selector button only toggles the call-type menu. The menu is built with this fragment and
 * bound to the floating buttons and bottom sheet of the same inflated view; it is created after
 * the listener is set, which works because no click can come before the view is shown.
 */
private void setupCallTypeSelector(View viewParent) {

    selectCallTypeButton = (FloatingActionButton) viewParent.findViewById(R.id.fab_select_call_type);
    selectCallTypeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            callTypeController.toggleMenu();
        }
    });

    callTypeController = new CallTypeMenu(this);
    callTypeController.bindFabs(viewParent);
    callTypeController.bindBottomSheet(viewParent);
}

/**
 * Closing the pad goes through the activity's back handling rather than removing the fragment
 * here.
 */
private void bindCloseButton(View viewParent) {

    FloatingActionButton closeButton = (FloatingActionButton) viewParent.findViewById(R.id.fab_close_dialpad);
    closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().onBackPressed();
        }
    });
}


/**
 * A tap deletes one character through backspace; a long press clears the whole field, sets an
 * empty filter and rebuilds the list, which then shows recent calls because the field is empty.
 */
private void bindDeleteButton(View viewParent) {
    buttonDelete = (ImageButton) viewParent.findViewById(R.id.imagebuttondelete);
    View.OnClickListener onClickListener = new OnClickListener() {
        public void onClick(View v) {

            backspace();
        }
    };

    OnLongClickListener onLongClickListener = new OnLongClickListener() {
        public boolean onLongClick(View v) {

            dialpadEditText.setText("");
            getApp().dialerPlugin.setFilterAndFavorites(dialpadEditText.getText().toString().replaceAll("[^0-9,+]",""), true);
            updateContactView(false);

            // Returning true consumes the long press, so no backspace tap follows it.
            return true;
        }
    };

    buttonDelete.setOnClickListener(onClickListener);
    buttonDelete.setOnLongClickListener(onLongClickListener);
    // Tints the delete icon with the backspace colour resource, resolved against the current
    // activity.
    buttonDelete.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ButtonBackspace));
}

/**
 * Each key inserts its character and then calls onDialpadDigit with 0 to 9 for digits, 10 for star
 * and 11 for pound. Sound effects are turned off on the digit keys only.
 */
private void bindDialpadButtons(View viewParent) {
    //Dialpad buttons
    button1 = (ImageButton) viewParent.findViewById(R.id.imagebutton1);
    button1.setSoundEffectsEnabled(false);
    button1.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("1");
            onDialpadDigit(1);
        }
    });

    button2 = (ImageButton) viewParent.findViewById(R.id.imagebutton2);
    button2.setSoundEffectsEnabled(false);
    button2.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("2");
            onDialpadDigit(2);
        }
    });

    button3 = (ImageButton) viewParent.findViewById(R.id.imagebutton3);
    button3.setSoundEffectsEnabled(false);
    button3.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("3");
            onDialpadDigit(3);
        }
    });

    button4 = (ImageButton) viewParent.findViewById(R.id.imagebutton4);
    button4.setSoundEffectsEnabled(false);
    button4.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("4");
            onDialpadDigit(4);
        }
    });

    button5 = (ImageButton) viewParent.findViewById(R.id.imagebutton5);
    button5.setSoundEffectsEnabled(false);
    button5.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("5");
            onDialpadDigit(5);
        }
    });

    button6 = (ImageButton) viewParent.findViewById(R.id.imagebutton6);
    button6.setSoundEffectsEnabled(false);
    button6.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("6");
            onDialpadDigit(6);
        }
    });

    button7 = (ImageButton) viewParent.findViewById(R.id.imagebutton7);
    button7.setSoundEffectsEnabled(false);
    button7.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("7");
            onDialpadDigit(7);
        }
    });

    button8 = (ImageButton) viewParent.findViewById(R.id.imagebutton8);
    button8.setSoundEffectsEnabled(false);
    button8.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("8");
            onDialpadDigit(8);
        }
    });

    button9 = (ImageButton) viewParent.findViewById(R.id.imagebutton9);
    button9.setSoundEffectsEnabled(false);
    button9.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("9");
            onDialpadDigit(9);
        }
    });

    button0 = (ImageButton) viewParent.findViewById(R.id.imagebutton0);
    button0.setSoundEffectsEnabled(false);
    // Zero needs long clicks for its plus shortcut.
    button0.setLongClickable(true);
    button0.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("0");
            onDialpadDigit(0);
        }
    });

    // A long press on zero inserts "+"; returning true consumes the press, so no "0" is also
    // inserted.
    button0.setOnLongClickListener(new OnLongClickListener() {
        public boolean onLongClick(View v) {
            insertText("+");

            return true;
        }
    });

    buttonPound = (ImageButton) viewParent.findViewById(R.id.imagebuttonpound);
    buttonPound.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("#");
            onDialpadDigit(11);
        }
    });

    buttonPound.setOnLongClickListener(new OnLongClickListener() {
        public boolean onLongClick(View v) {
            // The sequence completes only when star was long-pressed first and the notification
            // handler allows the custom test screen; any other pound long press just arms
            // poundLongPressed.
            if (starLongPressed && getApp().notificationHandler.isAllowed(PermissionDefs.Permission.display_custom_testscreen))
            {
                starLongPressed = false;
                try
                {
                    // Only MainActivity can show the slide view; for any other activity, or none,
                    // nothing opens.
                    BaseActivity baseActivity = getBaseActivity();
                    if (baseActivity instanceof MainActivity)
                    {
                        ((MainActivity) baseActivity).displaySlideView(DebugSettingsFragment.class);
                    }
                }
                catch(Throwable e)
                {
                    // Any failure while opening the debug view is logged and swallowed, so the
                    // long press still returns true.
                    Logger.error("MobileVoip", "", e);
                }
            }
            else
            {
                poundLongPressed = true;
            }
            return true;
        }

    });

    buttonStar = (ImageButton) viewParent.findViewById(R.id.imagebuttonstar);
    buttonStar.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            insertText("*");
            onDialpadDigit(10);
        }
    });

    buttonStar.setOnLongClickListener(new OnLongClickListener() {
        public boolean onLongClick(View v) {
            // A star long press after pound clears pound's flag, so pound then star never opens
            // anything, while star on its own arms the sequence.
            if (poundLongPressed)
            {
                poundLongPressed = false;
            }
            else
            {
                starLongPressed = true;
            }
            return true;
        }
    });
}




/**
 * Places a call for the field's number only when the user is logged on, and shows the login popup
 * otherwise. It reloads the call type, hands the source tag, type, number, image_url and activity
 * to CallController, and for local access, SMS and top-up types clears the stored number, cursor
 * and field so that onResume does not restore them.
 */
private void startCall(String image_url) {

    Logger.debug("DIALER", "[" + this.getClass().getName() + "] > ########## startCall() -> " + image_url);

    // Casts the activity's application, so getBaseActivity must not be null when this runs.
    if (((MobileVoipApplication) this.getBaseActivity().getApplication()).userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn) {
        Editable editable = dialpadEditText.getText();
        callType = callTypeController.loadCallType();

        CallController.getInstance().placeCall("Dialer", callType, editable.toString(), image_url, getBaseActivity());

        // The VoIP type is not in this list, so after a VoIP call the typed number stays in the
        // field.
        if (callType == R.id.fab_local_access_type || callType == R.id.fab_sms_type || callType == R.id.fab_topup_type) {
            MobileApplication.instance.callEventDispatcher.setCurrentNumber("", null);//clear number
            MobileApplication.instance.callEventDispatcher.setCursorPosition(0);//clear position

            dialpadEditText.setText("");
        }
    }

    else {
        showLoginPopup();
    }
}

/**
 * Rebuilds the list from the dialer plugin's current contact view while the shared CLock is held;
 * finally releases it even if updateContent throws.
 */
private void updateContactView(boolean clearList) {

    Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContactView() -> clearList: " + clearList);

    CLock.getInstance().myLock();

    try {

        updateContent(getApp().dialerPlugin.getCurrentContactView(), clearList);
    }
    finally {

        CLock.getInstance().myUnlock();
    }
}

/**
 * Chooses what the list shows. With clearList the adapter is removed; with the list GONE nothing
 * happens. An empty field shows recent calls from the call log, and typed digits show the plugin's
 * filtered contacts once they are loaded. Otherwise an adapter over an empty list is set, which
 * leaves the list blank.
 */
private void updateContent(ContactView contentView, boolean clearList) {

    Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContent() -> contentView: " + contentView + ", clearList: " + clearList);

    // Stays true unless a contacts adapter is set, in which case the recent-calls adapter below is
    // skipped.
    boolean recentCall = true;


    if (clearList) {
        predictiveContactsList.setAdapter(null);
        return;
    }

    if (predictiveContactsList.getVisibility() == View.GONE) {
        return;
    }

    List<ContactItem> callData = new ArrayList<ContactItem>();

    // toString never returns null, so in effect only the empty check decides.
    if (dialpadEditText.getText().toString() == null || dialpadEditText.getText().toString().isEmpty()) {
        Logger.info("DIALER", "[" + this.getClass().getName() + "] > updateContent() -> getApp().mPhoneDataControl.GetHistorySequenceCalls()");

        ArrayList<CallLogEntry> recentCalls = getApp().contactsPlugin.getHistorySequenceCalls();

        if (recentCalls != null && recentCalls.size() > 0) {

            // Duplicate numbers are dropped before the list is built, so each number appears once,
            // as its first entry in the log.
            recentCalls = removeDuplicateCalls(recentCalls);

            for (int i = 0, size = recentCalls.size(); i < size; i++) {
                // Entries without a name are skipped, so unknown numbers never show as recent
                // calls.
                if (recentCalls.get(i).name != null && !recentCalls.get(i).name.isEmpty()) {
                    ContactItem calllog = new ContactItem();
                    calllog.setPhoneNumber(recentCalls.get(i).number);
                    calllog.setDisplayName(recentCalls.get(i).name);
                    calllog.setRecentCall(true);
                    // The call time is formatted in the default locale with a medium date and
                    // short time style.
                    calllog.setCallDate(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(recentCalls.get(i).date.getTime()));
                    calllog.setImageId(recentCalls.get(i).imageId);

                    callData.add(calllog);
                    // On phones the loop stops after the first named entry, so only the most
                    // recent named call is shown; tablets keep all of them.
                    if (!getResources().getBoolean(R.bool.isTablet)) {
                        break;
                    }
                }
            }
        }
    }
    else if (getApp().dialerPlugin.isContactsLoaded()) {

        ContactItem[] contacts = null;

        contacts = getApp().dialerPlugin.getContacts();

        if (contacts != null) {
            // The adapter wraps the plugin's array directly; the final flag is true here and false
            // for the recent-calls adapter below.
            BaseAdapter predictiveContactsListAdapter = new ContactListAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, Arrays.asList(contacts), true);
            predictiveContactsList.setAdapter(predictiveContactsListAdapter);
            predictiveContactsListAdapter.notifyDataSetChanged();
            recentCall = false;
        }
    }

    if (recentCall) {
        BaseAdapter predictiveContactsListAdapter = new ContactListAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, callData, false);
        predictiveContactsList.setAdapter(predictiveContactsListAdapter);
        predictiveContactsListAdapter.notifyDataSetChanged();
    }

    // clear focus if done typing, so that last digit is not highlighted before performing any other action
    if (dialpadEditText.getSelectionStart() == dialpadEditText.getSelectionEnd()) {
        if (dialpadEditText.getText().length() == dialpadEditText.getSelectionStart()) dialpadEditText.clearFocus();
    }
}

/**
 * Public entry point that rebuilds the list without clearing it.
 */
public void refreshContacts() {
    updateContactView(false);
}

/**
 * Stores a type chosen elsewhere; the next click, row tap, startCall or resume replaces it with
 * loadCallType's result.
 */
public void saveCallType(int selectedId) {

    Logger.debug("DIALER", "[saveCallType] > type: " + selectedId);

    callType = selectedId;
}

/**
 * Calls the typed number the way the call button does, but without the permission checks; an empty
 * field does nothing.
 */
public void callTypedNumber() {

    Editable editable = dialpadEditText.getText();

    if(editable == null || editable.toString().isEmpty())
        return;

    ContactItem contactItem = getApp().contactsPlugin.getContactByPhoneNumber(editable.toString());
    String contactImagePath = null;

    if(contactItem != null)
        contactImagePath = contactItem.getDisplayName();

    startCall(contactImagePath);
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
}

/**
 * Inflates the layout, sets up the predictive list when the layout shows it, then binds the field
 * and all the buttons, and builds the shared call-type adapter if it is missing.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Logger.info("VIEW", "Creating Dialer Fragment");

    View viewParent = inflater.inflate(getLayoutIds(), container, false);

    // A click listener makes the root clickable, so taps on empty parts of the pad are consumed
    // instead of reaching the views behind the fragment.
    viewParent.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
            // nothing
        }
    });

        instance = this;

    // setup predictive list
    predictiveContactsList = (ListView) viewParent.findViewById(R.id.predictive_contacts);

    // The layout decides whether the list is used; when it is hidden, the plugin is not configured
    // and the list gets no listeners.
    if (predictiveContactsList.getVisibility() == View.VISIBLE) {

        // Starts with display-name matching and an empty filter, so the first rebuild shows recent
        // calls.
        getApp().dialerPlugin.setMatchByDisplayName(true);
        getApp().dialerPlugin.setFilterAndFavorites("", true);

        // setup predictive list
        predictiveContactsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long itemID) {

                // A row tap puts the contact's first number into the field, checks permissions
                // like the call button does, logs an analytics event and starts the call.
                ContactItem contact = (ContactItem) parent.getItemAtPosition(position);

                // callTypeController is set later in onCreateView, but rows can only be tapped
                // after the view exists.
                callType = callTypeController.loadCallType();
                boolean requesting = false;

                if (contact != null) {

                    ArrayList<String> list = contact.getPhoneNumbers();
                    // Only the contact's first number is used, and the tap is ignored when that
                    // number is missing or empty.
                    if ((list.size() > 0) && list.get(0) != null && (!list.get(0).isEmpty()) && dialpadEditText != null) {

                        // Set before the permission check, so even when a dialog interrupts the
                        // tap the number stays in the field for a later press of call.
                        dialpadEditText.setText(list.get(0));

                        //if the user has VOIP call (or video) is selected,
                        //test if we have the required permission
                        if (Build.VERSION.SDK_INT >= 23 && DialerFragment.this.getBaseActivity() != null) {

                            // A missing RECORD_AUDIO permission for the VoIP type shows the same
                            // dialog and request code 2 as the call button.
                            if (callType ==R.id.fab_voip_type &&
                                    ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {

                                // Stops this tap after the dialog so the call is not placed before
                                // the permission is granted.
                                requesting = true;
                                Logger.warning("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                                        getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                        new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        BaseActivity fragmentActivity = getBaseActivity();
                                        if (fragmentActivity != null) {
                                            fragmentActivity.currentFragment = DialerFragment.this;
                                            ActivityCompat.requestPermissions(fragmentActivity,
                                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                                    2);
                                        }
                                        else {

                                            openAppInfoPage();
                                        }
                                    }
                                }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            }

                            //if the user has GSM call is selected,
                            //test if we have the required permission
                            if (callType ==R.id.fab_local_access_type &&
                                    ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {

                                // A missing CALL_PHONE permission for the local access type uses
                                // request code 7, the same as the call button.
                                requesting = true;
                                Logger.warning("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                                getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                                        getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                        new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        BaseActivity fragmentActivity = getBaseActivity();
                                        if (fragmentActivity != null) {
                                            fragmentActivity.currentFragment = DialerFragment.this;
                                            ActivityCompat.requestPermissions(fragmentActivity,
                                                    new String[]{Manifest.permission.CALL_PHONE},
                                                    7);
                                        }
                                        else {

                                            openAppInfoPage();
                                        }

                                    }
                                }), new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel), null));
                            }
                        }

                        //if we need the permission, finish routine now.
                        if (requesting) {

                            return;
                        }

                        // Each tap sends one analytics event with value 1, with an action chosen
                        // by whether the row came from the call log or from predictive matching.
                        if (contact.isRecentCall()) {

                            mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LastCalledContact),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                        }
                        else {

                            mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_PredictiveContact),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                        }

                        //get CallType, Enter Number
                        startCall(contact.getDisplayName());
                    }
                }
            }
        });

        // Snaps the list to a whole row once scrolling stops; the work is posted so it runs after
        // the list has settled its layout.
        predictiveContactsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    if (view != null) {
                        view.post(new Runnable() {

                            @Override
                            public void run() {

                                final View item = predictiveContactsList.getChildAt(0);
                                int pos = predictiveContactsList.getFirstVisiblePosition();
                                // Example: rows 100 high with the first row's top at -60 gives 60
                                // > 50, so the next row becomes the target.
                                if (item != null && -item.getTop() > (item.getHeight() / 2)) {
                                    pos++;
                                }

                                predictiveContactsList.smoothScrollToPosition(pos);

                                // for tall rows, also jump to the position after a short delay
                                if (item != null && (item.getHeight() * 15 > predictiveContactsList.getHeight() * 10)) {
                                    final int callposition = pos;
                                    // The 20 ms delay lets the smooth scroll start before it is
                                    // stopped and replaced by a jump.
                                    predictiveContactsList.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Scrolling by zero stops any running smooth scroll,
                                            // so setSelection's jump is not undone by it.
                                            predictiveContactsList.smoothScrollBy(0, 0);
                                            predictiveContactsList.setSelection(callposition);
                                        }
                                    }, 20);
                                }
                                return;
                            }
                        });
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    // The field is looked up after the list listeners are set, but before any of them can run.
    dialpadEditText = (EditText) viewParent.findViewById(R.id.dialpad_edittext);
    // Keeps the system keyboard from appearing, since the pad buttons supply all input.
    suppressSoftKeyboard(dialpadEditText);

    // Binding order matters only for setupCallTypeSelector, which must create callTypeController
    // before any click or onResume uses it.
    bindDialpadButtons(viewParent);
    bindCallButton(viewParent);
    bindDeleteButton(viewParent);
    setupCallTypeSelector(viewParent);
    bindCloseButton(viewParent);

    // On the first view creation the adapter is built through onUserStateChanged, because Unknown
    // and null always differ.
    if(callTypeAdapter == null) {
        onUserStateChanged(getBaseActivity(), IUserAccount.UserState.Unknown, null);
    }

    return viewParent;
}

@Override
public void onDestroy() {

    // Closes the call-type menu so it is not left open when the fragment goes away.
    if (callTypeController != null) {
        callTypeController.hideMenu();
    }

    super.onDestroy();
}

@Override
public void onPause() {
    // Puts back the default keyboard mode so other screens are not left with the keyboard forced
    // hidden; clearing focus means the next edit starts at the end of the text.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    dialpadEditText.clearFocus();

    super.onPause();
}

@Override
public void onResume() {

    super.onResume();

    // Picks up any type chosen while the fragment was paused, before the stored number is
    // restored.
    callType = callTypeController.loadCallType();

    String phoneNo = getApp()
            .callEventDispatcher.getCurrentPhoneNumber();

    int cursorPos =
            getApp().callEventDispatcher.getCursorPosition();

    // A stored number is put back into the field and the filter before the list is rebuilt;
    // without one, the list is rebuilt for whatever the field holds.
    if (phoneNo != null) {

        dialpadEditText.setText(phoneNo);
        // The same digits, commas and plus filter as the key handlers, so the list matches the
        // restored number.
        getApp().dialerPlugin.setFilterAndFavorites(phoneNo.replaceAll("[^0-9,+]", ""), true);

        Logger.info("DIALER", "[" + this.getClass().getName() + "] > onResume() -> updateContactView() clearList: " + (phoneNo.length() == 0));
        updateContactView(false);

        if (cursorPos > 0) {

            int pos = cursorPos;
            // The stored cursor is clamped to the text length: for example, "1234" with a stored
            // cursor of 9 puts the caret at 4. A cursor of 0 leaves the selection as setText left
            // it.
            if (dialpadEditText.getText().length() < cursorPos) {
                pos = dialpadEditText.getText().length();
            }

            dialpadEditText.setSelection(pos);
        }
    }
    else {
        updateContactView(false);
    }
    // Refreshes the page after the field and list have been restored.
    refreshPage(true);

    // Hides the keyboard again, since onPause reset the window mode.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
}

@Override
protected void registerBroadcastReceivers(BroadcastSubscription Subscription) {

    // The base class registers its receivers first; the four below are added to the same
    // subscription.
    super.registerBroadcastReceivers(Subscription);

    Logger.verbose("FRAGMENT", "[DailerFragment] - registerBroadcastReceivers: Register receivers");

    // Register broadcast for bottom bar selection.
    Subscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new BroadcastHub.BroadcastListener() {

        // Reads the selected call type sent with a bottom bar selection, with the VoIP type as the
        // default.
        @Override
        public void receive(Intent intent)
        {
            intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", R.id.fab_voip_type);
        }
    });

    // Register broadcast for user state changes.
    Subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastHub.BroadcastListener() {

        // Parses the current and previous user states from their ids in the intent, with Unknown
        // as the default for either.
        @Override
        public void receive(Intent intent)
        {
            IUserAccount.UserState currentUserState = IUserAccount.UserState.Unknown;
            IUserAccount.UserState previousUserState = currentUserState;

            currentUserState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", currentUserState.getId()));
            previousUserState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", previousUserState.getId()));
        }
    });

    // A filter change rebuilds the list only while it is shown, and refreshes the page only while
    // the field has focus.
    Subscription.subscribe("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED",
            new BroadcastHub.BroadcastListener() {

                @Override
                public void receive(Intent intent) {

                    Logger.info("DIALER", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_DIALER_CONTACT_FILTER_CHANGED -> call updateContactView()");

                    if (predictiveContactsList != null && predictiveContactsList.getVisibility() == View.VISIBLE) {

                        updateContactView(false);
                        if (dialpadEditText.hasFocus()) {
                            refreshPage(true);
                        }
                    }
                }
            }
    );

    // A call log change rebuilds the list regardless; updateContent itself returns early when the
    // list is GONE.
    Subscription.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED",
            new BroadcastHub.BroadcastListener() {

                @Override
                public void receive(Intent intent) {

                    Logger.info("CALLLOG", "DIALER -> Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");

                    BaseActivity activity = getBaseActivity();

                    updateContactView(false);

                }
            }

    );
}

/**
 * Called after each pad key inserts its character, with 0 to 9 for digits, 10 for star and 11 for
 * pound; the long-press plus does not call it.
 */
void onDialpadDigit(int i) {


}

}
