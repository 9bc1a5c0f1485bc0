/*
 * Runs the auto-verify step of the caller ID verification wizard. The info text names the number
 * to verify. One button starts the automatic verification flow, and the other opens the manual
 * entry wizard in the parent detail fragment's child fragment manager. A subscribed request-update
 * broadcast either starts the auto-verification call with the returned number or, when the retry
 * flag is set, requests verification again. In onResume the outcome is read from the
 * "autoverify_prefs" shared preferences, and success or already-verified results go through the
 * current request in userControl. That path appends the number to the account and broadcasts a
 * verification-done intent, while the failure path may broadcast the same intent with back-stack
 * and number flags. The stored result is cleared after each handled read.
 */
package app.callerid.entry;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.DialogBuilder;
import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The parent fragment must be a VerificationDetailFragment, because onAttach casts to it and both
 * the wizard and the failure path use its child fragment manager.
 */
public class AutoVerifyCallerIdFragment extends BaseFragment {

    // the fragment initialization parameters
    private String param1;
    private String param2;

    private Button proceedButton;
    private Button otherNumberButton;
    private TextView infoText;

    /**
     * Set in onAttach and set to null in onDetach, so the methods that use it depend on the
     * fragment being attached.
     */
    private VerificationDetailFragment detailsFragment = null;
    /**
     * This value must be set through setAutoVerifyNumber before onCreateView runs, because the
     * info text is formatted only once, in that method.
     */
    private String autoVerifyNumber;

    /**
     * These fields mirror the stored result: loadStoredResult fills them, clearStoredResult resets
     * most of them, and the broadcast methods read the number, type, code, alert and title from
     * here.
     */
    SharedPreferences preferences;
    Boolean available;
    Boolean success;
    DialogBuilder.VerificationEnums.ResultCode verifyResultCode;
    String phoneNumber;
    int phoneNumberType;
    String alert;
    String title;

    /**
     * Builds a fresh array holding every existing verified number plus the new one and passes it
     * to userControl, while holding the CLock lock.
     */
    private void addPhoneNumber() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            final UserAccount.PhoneNumberInfo phoneNumberInfo = this.getApp().userControl.getPhoneNumberInfo();

            int numOfNumbers = phoneNumberInfo.phoneVerifyInfoList.size();

            // The array has one slot more than the list. For example, with two verified numbers,
            // indices 0 and 1 copy them and index 2 receives phoneNumber.
            UserAccount.PhoneInfo phoneInfo[] = new UserAccount.PhoneInfo[numOfNumbers + 1];

            for (int i = 0; i < (numOfNumbers + 1); i++) {
                if (i == numOfNumbers) {
                    // the newly verified number is appended last
                    phoneInfo[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(phoneNumberType), phoneNumber);
                } else {
                    phoneInfo[i] = phoneNumberInfo.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            // phoneInfo[0] always exists, because the array has at least one element even when the
            // existing list is empty.
            Logger.info("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + phoneInfo.length + "], number[0]: " + phoneInfo[0].phoneNr);
            getApp().userControl.setPhoneNumbers(phoneInfo, false);

        } finally {
            // The finally block ends the trace and releases the lock even if setPhoneNumbers
            // throws, undoing the two entry steps in reverse order.
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Removes every key that loadStoredResult reads, so the next onResume finds Available false
     * and does nothing. commit writes synchronously before the fields are reset.
     */
    private void clearStoredResult() {
        preferences.edit().remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();
        available = success = false;
        verifyResultCode = DialogBuilder.VerificationEnums.ResultCode.rcUnknown;
        phoneNumber = "";
        phoneNumberType = 0;
    }

    /**
     * Missing keys fall back to false, 0 or the empty string. The int code is mapped through
     * ResultCode.fromId.
     */
    private void loadStoredResult() {
        available = preferences.getBoolean("Available", false);
        success = preferences.getBoolean("Success", false);
        verifyResultCode = DialogBuilder.VerificationEnums.ResultCode.fromId(preferences.getInt("ResultCode", 0));
        phoneNumber = preferences.getString("AutoVerifyNumber", "");
        phoneNumberType = preferences.getInt("PhoneType", 0);
        alert = preferences.getString("Alert", "");
        title = preferences.getString("Title", "");
    }

    /**
     * Acts only on a request that userControl reports as completed. A null or pending request
     * broadcasts nothing.
     */
    private void checkVerificationState() {
        CLock.getInstance().myLock();
        TraceLog.enter();
        try {
            final DialogBuilder.VerificationEnums ret = this.getApp().userControl.getCurrentRequest();
            if (ret != null && ret.isCompleted()) {
                if (ret.isSuccess()) {
                    broadcastSuccess();
                } else {
                    broadcastFailure(ret.getResultCode(), ret.getNumber());
                }
            }
        } finally {
            TraceLog.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Invalid-code and account-lock-velocity results send no broadcast at all. The
     * already-verified code and the two other velocity codes keep the number and ask receivers to
     * clean the back stack. Any other code asks receivers to remove the number and rewinds the
     * wizard here.
     */
    private void broadcastFailure(DialogBuilder.VerificationEnums.ResultCode rc, final String num) {
        if (rc != DialogBuilder.VerificationEnums.ResultCode.rcValidateInvalidCode && rc != DialogBuilder.VerificationEnums.ResultCode.rcAccountLockVelocityExceeded) {
            boolean cleanBackstack = false;
            boolean removePhoneNumber = true;

            if (rc == DialogBuilder.VerificationEnums.ResultCode.rcAlreadyVerified ||
                    rc == DialogBuilder.VerificationEnums.ResultCode.rcAccountUsernameVelocityExceeded ||
                    rc == DialogBuilder.VerificationEnums.ResultCode.rcAccountCliVelocityExceeded) {
                removePhoneNumber = false;
                cleanBackstack = true;
            } else {
                cleanBackstack = false;
                try {
                    final FragmentManager wizardManager = detailsFragment.getChildFragmentManager();
                    // Return to the entry fragment, or pop the select-method fragment itself as well
                    if (wizardManager.findFragmentByTag(CallerIdEntryFragment.class.getName()) != null) {
                        wizardManager.popBackStack(CallerIdEntryFragment.class.getName(), 0);
                    } else if (wizardManager.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null) {
                        // The flag value 1 equals FragmentManager.POP_BACK_STACK_INCLUSIVE, so the
                        // select-method entry is popped too before the wizard is reset.
                        wizardManager.popBackStack(VerificationSelectMethodFragment.class.getName(), 1);
                        detailsFragment.resetWizard(true);
                    }
                } catch (Exception e) {
                    // Any exception, including a null detailsFragment after onDetach, is only
                    // logged, and the broadcast below is still sent.
                    Logger.error("VERIFY", "Error: " + e.getMessage());
                }
            }
            final Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanBackstack);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removePhoneNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", num);
            // The type comes from the field, so it is whatever loadStoredResult last read, not a
            // value taken from the request.
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", rc.getId());

            getBaseActivity().sendBroadcast(intent);
        }
    }

    /**
     * Replaces the wizard container's content with a new entry fragment and pushes the change onto
     * the back stack. isNumberSelected only controls prefill.
     */
    public void showWizard(boolean isNumberSelected) {
        final CallerIdEntryFragment entryFragment = new CallerIdEntryFragment();
        detailsFragment.setState(VerificationState.addCallerId);
        entryFragment.setParentDetails(detailsFragment);
        entryFragment.setPrefillEnabled(isNumberSelected);

        final FragmentManager fm = detailsFragment.getChildFragmentManager();
        fm.getFragments();

        final FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.verification_wizard, entryFragment, CallerIdEntryFragment.class.getName());
        // replace has already assigned the class-name tag, so the back-stack entry carries that
        // name, which is the name broadcastFailure pops back to.
        transaction.addToBackStack(entryFragment.getTag());
        transaction.commit();
    }

    public void setAutoVerifyNumber(String autoVerifyNumber) {
        this.autoVerifyNumber = autoVerifyNumber;
    }

    public void requestVerification() {
        // The answer arrives through the VERIFICATION_REQUEST_UPDATE subscription in
        // registerBroadcastReceivers.
        this.getApp().verificationControl.startAutoVerificationFlow();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the parent is another fragment type, and gives
        // null if there is no parent.
        detailsFragment = (VerificationDetailFragment) getParentFragment();
    }

    /**
     * Return layoutId of fragment class
     *
     * @return layoutId of the fragment
     */
    public static int getLayoutIds(){
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // loadStoredResult and clearStoredResult work only on this private preferences file.
        preferences = this.getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(getLayoutIds(), container, false);

        infoText = v.findViewById(R.id.textView);
        // Masks off the alpha byte and formats six hex digits; for example, 0xFF3366CC becomes
        // "#3366CC" for use inside the HTML string.
        String primaryColorHexString = String.format(Locale.US, "#%06X", (0xFFFFFF & getResources().getColor(R.color.COLOR16)));
        // The format call passes five arguments: the color four times, with autoVerifyNumber in
        // third position, matching the placeholders of the string resource.
        String infoTextHtmlStr = String.format(Locale.US, this.getResources().getString(R.string.LayoutCurphone_InfoText1), primaryColorHexString,  primaryColorHexString, autoVerifyNumber,  primaryColorHexString,  primaryColorHexString);
        infoText.setText(Html.fromHtml(infoTextHtmlStr));

        proceedButton = v.findViewById(R.id.button_proceed);
        otherNumberButton = v.findViewById(R.id.button_other_number);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerification();
            }
        });

        otherNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWizard(false);
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means later calls that use detailsFragment without a new attach
        // reach null.
        detailsFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result is read on every resume, and only Available set to true leads to any
        // handling.
        loadStoredResult();
        if (available) {
            Logger.debug("AUTOVERIFY", "New Verified number available: " + phoneNumber + ", success: " + success +
                    " , mVerifyResultCode: " + verifyResultCode);
            // Both success and already-verified go through checkVerificationState, which decides
            // from the current request rather than from the stored code.
            if (verifyResultCode == DialogBuilder.VerificationEnums.ResultCode.rcSuccess ||
                    verifyResultCode == DialogBuilder.VerificationEnums.ResultCode.rcAlreadyVerified) {
                checkVerificationState();
            } else {
                Logger.debug("AUTOVERIFY", "Verification FAILED, success: " + success +
                        "\n , mVerifyResultCode: " + verifyResultCode +
                        "\n , mVerificationAvailable: " + available
                );
                // Copied into finals because clearStoredResult resets the fields before the dialog
                // button can be pressed.
                final DialogBuilder.VerificationEnums.ResultCode failedCode = verifyResultCode;
                final String number = phoneNumber;
                // Among the remaining codes, only username-velocity shows a dialog and broadcasts
                // once OK is pressed; every other failure is cleared without a broadcast.
                if (failedCode == DialogBuilder.VerificationEnums.ResultCode.rcAccountUsernameVelocityExceeded) {
                    this.getApp().userControl.showAlertDialog(title, alert, new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            broadcastFailure(failedCode, number);
                        }
                    }), null);
                }
            }
            // Cleared in both success and failure cases so the same result is not handled again on
            // the next resume.
            clearStoredResult();
        } else {
            Logger.debug("AUTOVERIFY", "NO Verified number available, success: " + success +
                    "\n , mVerifyResultCode: " + verifyResultCode +
                    "\n , mVerificationAvailable: " + available
            );
        }
    }

    public void broadcastSuccess() {
        // The number is added to the account before the intent is sent, so userControl already
        // holds it when receivers react.
        addPhoneNumber();
        final Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", phoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", verifyResultCode.getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", alert);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", title);

        getBaseActivity().sendBroadcast(intent);
    }

    /**
     * Place to register receivers using parameter as BroadcastSubscription.
     *
     * @param bc the broadcast subscription
     */
    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription bc) {
        bc.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                // A successful auto-verify request brings the number to call; after that call the
                // result is stored and read back in onResume. A retry asks again.
                final String sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                // A missing type reads as -1.
                final int type = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);

                Logger.debug("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: " +
                        autoVerifyNumber + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + type + ")");
                // The call starts only for the AutoVerify type with a non-null number; otherwise
                // only the retry flag leads to a new request.
                if (sAutoVerifyNumber != null && type == DialogBuilder.VerificationEnums.VerificationType2.AutoVerify.getId()) {
                    getApp().callEventDispatcher.startAutoVerificationCall(sAutoVerifyNumber);
                } else if (intent.getBooleanExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", false)) {
                    requestVerification();
                }
            }
        });
        super.registerBroadcastReceivers(bc);
    }
}
