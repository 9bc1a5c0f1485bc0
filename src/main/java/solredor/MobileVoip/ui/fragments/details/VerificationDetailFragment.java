package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callcontrol.DialogBuilder.VerificationEnums;
import app.callerid.entry.AutoVerifyCallerIdFragment;
import app.callerid.entry.CallerIdEntryFragment;
import app.callerid.entry.VerificationSelectMethodFragment;
import app.callerid.entry.VerifyCodeFragment;
import app.core.log.Logger;

import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

/**
 * Detail screen that hosts the caller-id verification wizard. It keeps the number being verified,
 * its type and the chosen verification type for the steps, which run as child fragments in
 * R.id.verification_wizard: number entry, automatic (SIM) verification, choice of method and code
 * entry. The arguments name the first step ("..._Value_State") and may carry the number and its
 * type. Every step goes on the child back stack under its class name, so back walks through the
 * steps and the steps can rewind to an earlier one by name.
 */
public class VerificationDetailFragment extends BaseDetailFragment
{
    /**
     * These keys are read from both the arguments and the saved state. Callers that build the
     * arguments use the same strings, so keep the spelling.
     */
    private static final String KEY_STATE = "MobibleVoipApplication_Broadcast_Verification_Value_State";
    private static final String KEY_PHONENUMBER = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber";
    private static final String KEY_PHONENUMBERTYPE = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype";
    private static final String KEY_PHONEPREFIX = "MobibleVoipApplication_Broadcast_Verification_Value_Phoneprefix";
    private static final String KEY_VERIFICATIONTYPE = "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype";

    /**
     * Defaults that apply when neither saved state nor arguments set a value.
     */
    private VerificationState state = VerificationState.addCallerId;
    private String phoneNumber = null;
    private String phonePrefix = null;
    private UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
    private VerificationEnums.VerificationType2 verificationType = null;

    public VerificationDetailFragment()
    {
        mTitle = "Caller ID";
    }

    public static int getLayoutIds()
    {
        return R.layout.detail_fragment_verification;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement the listener. Otherwise attaching fails at once instead
        // of at the first onResume.
        if (context instanceof BaseFragment.OnDetailChangeListener)
        {
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) context;
        }
        else
        {
            throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments.
        Bundle args = savedInstanceState;
        if (args == null)
        {
            args = getArguments();
        }
        if (args != null)
        {
            // A missing state gives addCallerId. A number that matches no state leaves the current
            // state.
            int stateValue = args.getInt(KEY_STATE, VerificationState.addCallerId.getValue());
            for (VerificationState s : VerificationState.values())
            {
                if (s.getValue() == stateValue)
                {
                    state = s;
                }
            }
            // An absent or null entry keeps the field's current value.
            phoneNumber = args.getString(KEY_PHONENUMBER, phoneNumber);
            phonePrefix = args.getString(KEY_PHONEPREFIX, phonePrefix);
            if (args.containsKey(KEY_VERIFICATIONTYPE))
            {
                // Saved state always holds this key, possibly with a null value, so a null
                // verificationType is restored too.
                verificationType = (VerificationEnums.VerificationType2) args.getSerializable(KEY_VERIFICATIONTYPE);
            }
            if (args.containsKey(KEY_PHONENUMBERTYPE))
            {
                // Reads back the getId() written in onSaveInstanceState.
                phoneNumberType = UserAccount.PhoneNumberType.parse(args.getInt(KEY_PHONENUMBERTYPE));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("VIEW", "Creating VerificationDetail Fragment, state: " + state);
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // The child fragment manager keeps the steps while the view is recreated, so the first step
        // is shown only once.
        if (getChildFragmentManager().getBackStackEntryCount() == 0)
        {
            switch (state)
            {
                case verificationSelectMethod:
                    showSelectMethodStep();
                    break;
                case verificationAutoVerify:
                    // Automatic verification needs the SIM's number. Both null and empty count as
                    // having no number.
                    String detectedNumber = getDetectedPhoneNumber();
                    if ((detectedNumber != null) && (!detectedNumber.isEmpty()))
                    {
                        AutoVerifyCallerIdFragment autoVerify = new AutoVerifyCallerIdFragment();
                        autoVerify.setAutoVerifyNumber(detectedNumber);
                        showStep(autoVerify);
                    }
                    else
                    {
                        // Without a number from the SIM the user types one in.
                        showCallerIdStep(false);
                    }
                    break;
                default:
                    showCallerIdStep(false);
                    break;
            }
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Tells the host this detail screen is showing. onDestroy sends the matching false.
        m_onDetailChangeListener.onDetailChanged(true, this);
    }

    @Override
    public void onDestroy()
    {
        // onDetach clears the listener, and it runs after onDestroy.
        m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        m_onDetailChangeListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Every field read in onCreate is written here under the same key.
        outState.putInt(KEY_STATE, state.getValue());
        outState.putString(KEY_PHONENUMBER, phoneNumber);
        outState.putInt(KEY_PHONENUMBERTYPE, phoneNumberType.getId());
        outState.putString(KEY_PHONEPREFIX, phonePrefix);
        outState.putSerializable(KEY_VERIFICATIONTYPE, verificationType);
    }

    /**
     * Back goes to the previous step. On the first step it is left to the host, which closes this
     * screen.
     */
    @Override
    public boolean onBackPressed()
    {
        FragmentManager fm = getChildFragmentManager();
        // The first step is also on the back stack. Popping it would leave the wizard area empty.
        if (fm.getBackStackEntryCount() > 1)
        {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    private void showStep(BaseFragment step)
    {
        // The class name serves as both tag and back stack name. Two entries of the same step
        // class share that name.
        String tag = step.getClass().getName();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace keeps exactly one step in the container.
        transaction.replace(R.id.verification_wizard, step, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * The number of the SIM card, or null when the phone does not tell it or the permission is
     * missing.
     */
    private String getDetectedPhoneNumber()
    {
        try
        {
            // Needs an attached activity. It is called from onCreateView.
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null or an empty string. The caller treats both as no
            // number.
            return manager != null ? manager.getLine1Number() : null;
        }
        catch (SecurityException ex)
        {
            Logger.warning("VERIFY", "No permission to read the phone number: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Shows the number entry step; with isNumberSelected the entry is prefilled from the number
     * already held here.
     */
    public void showCallerIdStep(boolean isNumberSelected)
    {
        CallerIdEntryFragment entry = new CallerIdEntryFragment();
        // The state is set before the step is shown, so a saved state reopens this step.
        setState(VerificationState.addCallerId);
        entry.setParentDetails(this);
        entry.setPrefillEnabled(isNumberSelected);
        showStep(entry);
    }

    public void showSelectMethodStep()
    {
        setState(VerificationState.verificationSelectMethod);
        showStep(new VerificationSelectMethodFragment());
    }

    public void showEnterCodeStep()
    {
        // The state is left at verificationSelectMethod.
        showStep(new VerifyCodeFragment());
    }

    /**
     * Goes back to the first step of the wizard; with clearNumber the number, its type and the
     * verification type are dropped as well.
     */
    public void resetWizard(boolean clearNumber)
    {
        if (clearNumber)
        {
            phoneNumber = null;
            phonePrefix = null;
            phoneNumberType = UserAccount.PhoneNumberType.Unspecified;
        }
        // The verification type is always cleared, even when the number is kept.
        verificationType = null;

        FragmentManager fm = getChildFragmentManager();
        // With one entry or none there is nothing above the first step.
        if (fm.getBackStackEntryCount() > 1)
        {
            // Flag 0 keeps the named entry and pops everything above it. For example, [entry,
            // select, code] becomes [entry].
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 0);
        }
    }

    /**
     * Takes the number type of the number being verified from the account's list, once the
     * account holds that number. When the account reports that number verified while the code
     * step is shown (its code was validated), the code step reports the verification done.
     */
    public void updateEnteredPhoneNumber(UserAccount.PhoneNumberInfo phoneNumberInfo)
    {
        if ((phoneNumber != null) && (phoneNumberInfo != null))
        {
            for (UserAccount.PhoneVerifyInfo info : phoneNumberInfo.phoneVerifyInfoList)
            {
                // Exact string match, so the number must be in the same form as in the account's
                // list. The first match wins.
                if (phoneNumber.equals(info.phoneInfo.phoneNr))
                {
                    phoneNumberType = info.phoneInfo.phoneNrType;
                    Fragment step = getChildFragmentManager().findFragmentById(R.id.verification_wizard);
                    // findFragmentById gives the step currently shown in the container.
                    if (info.verified && (step instanceof VerifyCodeFragment))
                    {
                        ((VerifyCodeFragment) step).handleVerificationSuccess(VerificationEnums.ResultCode.rcSuccess);
                    }
                    break;
                }
            }
        }
    }

    public void setState(VerificationState state)
    {
        this.state = state;
    }

    public void setPhoneNumberAndPrefix(String phoneNumber, String prefix)
    {
        this.phoneNumber = phoneNumber;
        this.phonePrefix = prefix;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumberType(UserAccount.PhoneNumberType phoneNumberType)
    {
        this.phoneNumberType = phoneNumberType;
    }

    public UserAccount.PhoneNumberType getPhoneNumberType()
    {
        return phoneNumberType;
    }

    public void selectVerificationType(VerificationEnums.VerificationType2 verificationType)
    {
        this.verificationType = verificationType;
    }

    public VerificationEnums.VerificationType2 getVerificationType()
    {
        return verificationType;
    }
}
