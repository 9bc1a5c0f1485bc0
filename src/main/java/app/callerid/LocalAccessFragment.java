package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callcontrol.ConfigStore;
import app.callcontrol.DialogBuilder;
import app.core.log.Logger;
import app.core.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment {
    protected View rootView;
    protected ViewFlipper viewFlipper;

    RelativeLayout headerF1Layout;
    RelativeLayout headerF2Layout;
    RelativeLayout headerF3Layout;
    RelativeLayout headerF4Layout;
    RelativeLayout headerF5Layout;
    RelativeLayout headerF6Layout;

    TextView howDescriptionText;

    Button getStartedButton;
    ImageView explainedImageView;
    Button explainedBackButton;
    TextView whatDescriptionText;
    TextView moreInfoText;

    EditText phoneNumberEdit;
    Button phoneEntryPreviousButton;
    Button phoneEntryNextButton;

    Button simCountryPreviousButton;
    Button simCountryNextButton;

    Button callCountryPreviousButton;
    Button callCountryNextButton;

    TextView simCountryText;
    TextView callingCountryText;
    ImageView callImageView;
    TextView receiverLabelText;
    TextView receiverValueText;
    TextView phoneNumberValueText;
    TextView simCountryValueText;
    TextView callCountryValueText;
    Button finishButton;
    Button summaryPreviousButton;
    /**
     * Reset to false on every onResume. It is set once the SIM number has been offered in a dialog
     * or filled in. This keeps the dialog to at most one offer per resume.
     */
    Boolean numberPrefilled;

    /**
     * Makes sure an arguments bundle exists. A caller can then put "phonenumber" into
     * getArguments() without replacing the bundle.
     */
    public LocalAccessFragment() {
        mTitle = "Local Access";
        if (this.getArguments() == null) {
            this.setArguments(new Bundle());
        }
    }

    /**
     * Sends the full list of stored numbers plus the summary number to setPhoneNumbers, with the
     * new number last. With two stored numbers the array has three entries and the new one sits at
     * index 2. An empty summary number sends nothing.
     */
    private void addPhoneNumber() {
        String number = phoneNumberValueText.getText().toString();

        if (number.isEmpty()) {
            return;
        }

        // The extra slot holds the new number.
        final int oneForNewNumber = 1;
        // The read of the stored list and the write of the new list both happen under CLock. The
        // finally block releases it on every exit, including the early return on a duplicate.
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            UserAccount.PhoneNumberInfo phoneNumberInfo = this.getApp().mUserControl.getPhoneNumberInfo();

            int nrPhoneNumbers = phoneNumberInfo.phoneVerifyInfoList.size() + oneForNewNumber;
            UserAccount.PhoneInfo[] phoneInfoPickList = new UserAccount.PhoneInfo[nrPhoneNumbers];

            // add original numbers to list, the new number goes last
            for (int i = 0; i < nrPhoneNumbers; i++) {
                if (i == nrPhoneNumbers - 1) {
                    phoneInfoPickList[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number);
                } else {
                    // If the number is already stored, the method returns without calling
                    // setPhoneNumbers, so a duplicate is never sent.
                    if (number.equals(phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo.phoneNr)) {
                        return;
                    }
                    phoneInfoPickList[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            boolean bWithCustomConfirm = false;

            Logger.debug("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()[" +
                    nrPhoneNumbers + "], number[" + (nrPhoneNumbers - 1) + "]: " + phoneInfoPickList[nrPhoneNumbers - 1].phoneNr);

            this.getApp().mUserControl.setPhoneNumbers(phoneInfoPickList, bWithCustomConfirm);
        } finally {
            TraceLog.leave();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Only input longer than two characters is accepted: "123" passes and "12" shows a toast. The
     * accepted text is copied into the summary field, and addPhoneNumber reads the number only
     * from there.
     */
    private boolean validateAndSaveNumber() {
        if (phoneNumberEdit.getText().length() > 2) {
            this.getApp().mPhoneControl.setOwnNumber(phoneNumberEdit.getText().toString());
            phoneNumberValueText.setText(phoneNumberEdit.getText());
            return true;
        } else {
            Toast.makeText(this.getActivity().getApplicationContext(),
                    R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Finishes the wizard. It registers the number, thanks the user in a toast, and marks setup
     * complete, in that order. Then it either places a call to the receiver, asks for CALL_PHONE,
     * or just closes the fragment.
     */
    private void finishWizard(boolean toCallNumber) {
        InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the fragment goes away, so it does not stay open over the next
        // screen.
        imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        // This runs before the setup is completed, so the new number is already handed to
        // setPhoneNumbers when a call requests local access.
        this.addPhoneNumber();
        final int toastDuration = 1;
        final int toastGravity = 0;
        this.getApp().mUserControl.showToast(this.getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), toastDuration, toastGravity);
        this.getApp().mPhoneControl.completeWizard();

        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

        // The receiver text is empty when no "phonenumber" argument was given, because onResume
        // clears it. In that case no call is attempted and the fragment is removed.
        if (toCallNumber && !receiverValueText.getText().toString().isEmpty()) {
            // Check to see if we've been granted the permission needed to place a phone call, We need this
            // for SDK23 devices.
            BaseActivity activity = this.getBaseActivity();

            // The runtime permission check applies only from API 23. On older versions the call is
            // placed directly.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (activity != null) &&
                    (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)) {
                // Permission has not been granted yet. Request it directly.
                Logger.error("PERMISSION", "[" + this.getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");
                // The fragment is recorded as the activity's current fragment before the
                // permission request is made.
                activity.currentFragment = this;
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CALL_PHONE},
                        7);
                // On this path the fragment is not removed and no call is placed. Setup has
                // already been completed above.
                return;
            } else {
                this.getApp().mPhoneControl.startLocalAccessCall(this.getBaseActivity(), receiverValueText.getText().toString(), "");
            }
        }
        Logger.info("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()));

        // This is reached only when no permission request was made.
        this.getBaseActivity().popBackStackByTags(this.getFragmentTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutIds(),
                container, false);

        /* Empty listener keeps clicks from reaching the views underneath */
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        //initialize viewflipper and level navigation
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.layout_local_access_view_flipper);
        // Points the shared navigator at this fragment's flipper. All step buttons below rely on
        // it.
        LocalAccessNavigator.setViewFlipper(viewFlipper);

        Drawable drawableback = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        drawableback.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        Drawable drawableforward = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        drawableforward.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);


        //explained view description text
        whatDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        String phoneNumber = this.getApp().getLocalAccessNumber();
        String moreInfo = getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained);
        // The local access number is formatted into the explanation text. Locale.US keeps the
        // output independent of the device locale.
        moreInfo = String.format(Locale.US, moreInfo.toString(), phoneNumber);
        whatDescriptionText.setText(moreInfo);

        //explained view imageview
        explainedImageView = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImageView.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage));

        //headers
        headerF1Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        headerF2Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        headerF3Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        headerF4Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        headerF5Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        headerF6Layout = (RelativeLayout) rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        /**
         * Initialize get started button and add a click event for which will start the local access wizard
         */
        getStartedButton = (Button) rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //ask for permission again, if the user denied once
                if (getApp().mUserControl.hasPermission(DialogBuilder.ContactsOption.LocalAccess)) {
                    mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                    // prefill phonenumber field
                    prefillPhoneNumber();

                    //show step 1 of local access wizard
                    LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep1);

                }
            }
        });

        /**
         * Initialize more information text and add a click event which will open up the explained
         * view in order to show more information about local access
         */
        moreInfoText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                //show explained overview
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessExplained);
            }
        });

        /**
         * Initialize back button from the local access explained  view and add a click
         * event which will go to the first main local access view with
         * the information about local access
         */
        explainedBackButton = (Button) rootView.findViewById(R.id.layout_local_access_button_back_f2);
        explainedBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to view f1
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupIntro);
            }
        });

        /**
         * Initialize back button from the enter your phone number view entry view and add a click
         * event which will go to the first main local access view with
         * the information about local access
         */
        phoneEntryPreviousButton = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        phoneEntryPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to view f1
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupIntro);
            }
        });

        /**
         * Initialize next button from the enter your phone number view and add a click
         * event which will go to the sim country overview
         */
        phoneEntryNextButton = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f3);
        phoneEntryNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //validate number and save if valid
                if (validateAndSaveNumber() == true) {
                    //go to view f4
                    LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep2);
                }
            }
        });

        /**
         * Initialize phonenumber edit field from the phone number entry view
         * and add onfocuschange event which will make sure the keyboard
         * is shown when editing the phonenumber
         */
        phoneNumberEdit = (EditText) rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (hasFocus) {
                    // Panning keeps the number field visible above the keyboard while it is
                    // edited. Losing focus restores the unspecified mode and hides the keyboard.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        /**
         * Initialize back button from the sim country overview view and add a click
         * event which will go to the phone number entry view
         */
        simCountryPreviousButton = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        simCountryPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // prefill phonenumber field
                prefillPhoneNumber();
                //go to view f3
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep1);
            }
        });

        /**
         * Initialize next button from the sim country overview view and add a click
         * event which will go to the calling country overview
         */
        simCountryNextButton = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f4);
        simCountryNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to view f5
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep3);
            }
        });

        // Initialize simcard country field
        simCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        /**
         * Initialize back button from the calling country overview view and add a click
         * event which will go to the sim country overview
         */
        callCountryPreviousButton = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        callCountryPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to view f4
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep2);
            }
        });

        /**
         * Initialize next button from the calling country overview view and add a click
         * event which will go to the summary local access overview where the user
         * can finish the wizard
         */
        callCountryNextButton = (Button) rootView.findViewById(R.id.layout_local_access_button_next_f5);
        callCountryNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //go to summary
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep4);
            }
        });

        //  Initialize calling country field, which in this fragment is the network country
        callingCountryText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);

        /**
         * Initialize back button from the summary overview view and add a click
         * event which will go to the calling country overview
         */
        summaryPreviousButton = (Button) rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        summaryPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to view f5
                LocalAccessNavigator.showStep(LocalAccessNavigator.SetupStep.LocalAccessSetupStep3);
            }
        });

        /**
         * Initialize finish button from the summary overview view and add a click
         * event which will call the finishWizard
         */
        finishButton = (Button) rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish wizard and call receiver
                finishWizard(true);
            }
        });

        //  Initialize phone icon imageview, which in this fragment is a call button to dial the entered receiver
        callImageView = (ImageView) rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        callImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish wizard and call receiver
                finishWizard(true);
            }
        });

        //initialize receiver number field, used by finishWizard method
        receiverValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);

        //initialize receiver label
        receiverLabelText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);

        //initialize entered phonenumber field, used by addPhoneNumber method
        phoneNumberValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);

        //initialize entered simCountry value
        simCountryValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);

        //initialize entered callCountry value
        callCountryValueText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        // initialize description text of f1 view
        howDescriptionText = (TextView) rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        FloatingActionButton btClose = (FloatingActionButton) rootView.findViewById(R.id.close_subview);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing works like the back key. It does not go through finishWizard, so nothing
                // is registered or requested.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        /*Fill in the fields from stored info */
        numberPrefilled = false;

        // A non-null "phonenumber" argument turns on the receiver row and the call icon on the
        // summary. Without it they are hidden and the receiver text is cleared.
        Bundle argsBundle = getArguments();
        if ((argsBundle != null) && null != argsBundle.getString("phonenumber")) {
            // load passed destination and enable call button
            receiverValueText.setText(argsBundle.getString("phonenumber"));
            receiverValueText.setVisibility(View.VISIBLE);
            callImageView.setVisibility(View.VISIBLE);
            receiverLabelText.setVisibility(View.VISIBLE);
        } else {
            // clear destination and hide call button
            receiverValueText.setText("");
            receiverValueText.setVisibility(View.GONE);
            callImageView.setVisibility(View.GONE);
            receiverLabelText.setVisibility(View.GONE);
        }

        TelephonyManager tm = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);

        //get locale information from simcard country
        ConfigStore.CountryCode country = this.getApp().mConfigStore.getCountryByIso(tm.getSimCountryIso());

        if (country != null) {
            // found countrycode, set field
            simCountryText.setText(country.name);

            // put in overview
            simCountryValueText.setText(country.name);
        } else {
            // did not find country code, fall back to the stored country
            simCountryText.setText(this.getApp().mPhoneControl.getSimCountryCode());

            // put in overview
            simCountryValueText.setText(this.getApp().mPhoneControl.getSimCountryCode());
        }

        //get locale information from network country
        country = this.getApp().mConfigStore.getCountryByIso(tm.getNetworkCountryIso());

        if (country != null) {
            // got a valid country code, set country name field
            callingCountryText.setText(country.name);

            // put in overview
            callCountryValueText.setText(country.name);
        } else {
            // invalid country code, fall back on the stored location country
            callingCountryText.setText(this.getApp().mPhoneControl.getCallCountryCode());

            // put in overview
            callCountryValueText.setText(this.getApp().mPhoneControl.getCallCountryCode());
        }

        /* Update 'How does it work' ? */
        DialogBuilder.FilterResult filterResult = new DialogBuilder.FilterResult();
        // When local access is not allowed, the intro text explains why and the get started button
        // is hidden. Nothing in onResume makes it visible again.
        if (this.getApp().mUserControl.checkPermission(DialogBuilder.ContactsOption.LocalAccess, filterResult)) {
            howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessage);
        } else {
            //the filter result carries the reason why access is denied
            if (getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(filterResult.reason)) {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            } else {
                howDescriptionText.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }

            //if we have message and no access, don't show get started button.
            getStartedButton.setVisibility(View.GONE);
        }

        this.getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Pre-fill the phone number field with the stored number, offering the SIM number when it differs.
     */
    protected void prefillPhoneNumber() {
        String number = null;

        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                    (this.getBaseActivity() != null) &&
                    (ContextCompat.checkSelfPermission(this.getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
                TelephonyManager telephonyManager = (TelephonyManager) this.getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);

                number = telephonyManager.getLine1Number();
            }

            // If the stored number is set and the SIM number differs, the user is asked whether to
            // switch to the SIM number. Without a stored number, a non-empty SIM number is filled
            // in silently.
            if (this.getApp().mPhoneControl.getOwnNumber().length() > 1) {
                phoneNumberEdit.setText(this.getApp().mPhoneControl.getOwnNumber());

                if ((number != null) &&
                        (number.length() > 0) &&
                        (this.getApp().mPhoneControl.getOwnNumber().compareTo(number) != 0) &&
                        !numberPrefilled) {
                    /* We have a different number from the one we were having. */

                    numberPrefilled = true;
                    // The listener needs a final copy of the local variable.
                    final String fNumber = number;
                    this.getApp().mUserControl.showAlertDialog(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), number),
                            new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextYes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            phoneNumberEdit.setText(fNumber);
                                        }
                                    }),
                            new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null));
                }
            } else if ((number != null) && (number.length() > 0)) {
                numberPrefilled = true;
                phoneNumberEdit.setText(number);
            }
        } catch (Throwable t) {
            Logger.error("FRAGMENT", "Unable to get phone number, error: " + t.toString());
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        Logger.trace("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * Dials whatever is in the receiver field. That field is empty when the fragment was opened
     * without a "phonenumber" argument.
     */
    public void startCall() {
        this.getApp().mPhoneControl.startLocalAccessCall(this.getBaseActivity(), receiverValueText.getText().toString(), "");
    }

    /**
     * Layout inflated by onCreateView. Its flipper children must line up with the SetupStep
     * indices.
     */
    public static int getLayoutIds() {
        int defaultLayoutId = R.layout.fragment_localaccess_wizard;
        return defaultLayoutId;
    }

    public static class LocalAccessNavigator {
        /**
         * One static flipper is shared by every instance. It holds whichever ViewFlipper was
         * passed last to setViewFlipper, so showStep always acts on the most recently created
         * view.
         */
        static ViewFlipper flipper;

        private enum SetupStep {
            /**
             * Each index is compared with ViewFlipper child positions, so it must match the child
             * order in the layout. fromIndex must map the same numbers back.
             */
            LocalAccessSetupIntro(0), LocalAccessExplained(1), LocalAccessSetupStep1(2), LocalAccessSetupStep2(3), LocalAccessSetupStep3(4), LocalAccessSetupStep4(5), LocalAccessOverview(6);

            public static SetupStep fromIndex(int index) {
                switch (index) {
                    case (0):
                        return LocalAccessSetupIntro;
                    case (1):
                        return LocalAccessExplained;
                    case (2):
                        return LocalAccessSetupStep1;
                    case (3):
                        return LocalAccessSetupStep2;
                    case (4):
                        return LocalAccessSetupStep3;
                    case (5):
                        return LocalAccessSetupStep4;
                    case (6):
                        return LocalAccessOverview;
                    default:
                        break;
                }
                // Any index without a matching constant ends here.
                throw new InvalidParameterException();
            }

            private final int index;

            SetupStep(int index) {
                this.index = index;
            }

            public int getIndex() {
                return this.index;
            }
        }

        static void setViewFlipper(ViewFlipper viewFlipper) {
            flipper = viewFlipper;
        }

        /**
         * Moves the flipper from its displayed child to the target by stepping one child at a
         * time. From index 4 to index 2 the delta is -2, so showPrevious runs twice; from 2 to 5
         * showNext runs three times. Equal indices do nothing.
         */
        public static void showStep(SetupStep setupStepToShow) {
            // A step whose index is not below the flipper's child count is ignored. With six
            // children, LocalAccessOverview (6) never shows.
            if (setupStepToShow.getIndex() >= flipper.getChildCount()) {
                return;
            }

            // This throws InvalidParameterException if the displayed child's position is outside 0
            // to 6, so the flipper must never hold more than seven children.
            SetupStep currentStep = SetupStep.fromIndex(flipper.getDisplayedChild());

            int deltaSteps = setupStepToShow.index - currentStep.index;
            if (deltaSteps < 0) { // a negative delta means we're going back to a previous step
                for (int step = 0; step > deltaSteps; step--) {
                    flipper.showPrevious();
                }
            } else if (deltaSteps > 0) { // a positive delta means we're going forward to the next step
                for (int step = 0; step < deltaSteps; step++) {
                    flipper.showNext();
                }
            }
        }
    }
}
