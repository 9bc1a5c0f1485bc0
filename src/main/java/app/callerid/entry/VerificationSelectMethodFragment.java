/*
 * Shows the choice of verification methods (text message, phone call, already-have-code, SIM auto
 * verify) for a phone number, as a child of a VerificationDetailFragment that owns the number and
 * the wizard steps. onAttach takes the parent, onCreateView binds the views, wires the click
 * handlers and opens the "allowed_types" preferences, and onResume shows the number, reloads the
 * allowed-type flags and shows or hides each option. A click on an option does nothing unless the
 * parent has a phone number. Otherwise the text, phone-call and SIM options start their flow on
 * the app's verification manager while holding the CLock lock, and every option sends an analytics
 * event and passes the chosen type to the parent.
 */
package app.callerid.entry;

import GarleLin.CLock;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.callcontrol.DialogBuilder.VerificationEnums;
import app.core.log.Logger;

import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.HashMap;

public class VerificationSelectMethodFragment extends BaseFragment {
	private TextView phoneNumberText;
	private RelativeLayout smsLayout;
	private RelativeLayout phoneCallLayout;
	private RelativeLayout haveCodeLayout;
	private RelativeLayout simLayout;
	private TextView smsLabel;
	private TextView phoneCallLabel;
	private TextView haveCodeLabel;
	private TextView simLabel;
	private ImageView smsButton;
	private ImageView phoneCallButton;
	private ImageView haveCodeButton;
	/**
	 * Parent fragment, set in onAttach and cleared in onDetach; onResume and every click handler
	 * call into it.
	 */
	private VerificationDetailFragment detailsHost = null; 
	private SharedPreferences allowedTypesPrefs;
	/**
	 * Static, so all instances share it; each loadStoredResults call replaces it. Keys are
	 * VerifyType names from toString and values tell whether that method is offered.
	 */
	private static HashMap<String, Boolean> storedResults;
	/**
	 * Set to true only by loadStoredResults, and only when the preferences are open.
	 */
	private Boolean resultsReady;
	
	public static int getLayoutIds() {
		return R.layout.wizard_fragment_verification_selectmethod;
	}

	/**
	 * Records the type without moving on, so this step stays visible; only the SIM option uses it.
	 */
	private void dispatchVerifyType(VerificationEnums.VerificationType2 type) {
		detailsHost.selectVerificationType(type);
	}

	/**
	 * Records the type and then moves the parent to the code-entry step, in that order.
	 */
	private void dispatchVerifyTypeAndFinish(VerificationEnums.VerificationType2 type) {
		detailsHost.selectVerificationType(type);
		detailsHost.showEnterCodeStep();
	}


	/**
	 * Forces the have-code flag to true, and the auto-verify flag to true when a SIM is present,
	 * overriding any stored value. Example: preferences holding only the SMS flag, with a SIM
	 * present, give three entries and log "total types: 3".
	 */
	private void loadStoredResults() {
		if (allowedTypesPrefs != null) {
			resultsReady = true;
			storedResults = (HashMap<String, Boolean>) allowedTypesPrefs.getAll();
			if (isSimSupported(getContext())) {
				storedResults.put(VerificationType.VerifyType.tpAutoVerify.toString(), true);
			}
			storedResults.put(VerificationType.VerifyType.tpHaveCode.toString(), true);
			Logger.log("VERIFYFRAGM","[VerificationSelectMethodFragment:getStoredResult] total types: " + storedResults.size() + ", SIM supported: " + isSimSupported(getContext()));
		}
	}


	/**
	 * Any SIM state other than absent counts as supported, including unknown or PIN-locked states.
	 */
	public static boolean isSimSupported(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		return !(mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) ;
	}

	/**
	 * A flag that is missing from the map makes get return null, and unboxing it throws. The catch
	 * then hides that option, so only types stored as true are shown. Example: no phone-call key
	 * gives a NullPointerException and hides the phone-call layout and label.
	 */
	private void updateOptionVisibility() {
		if (resultsReady) {
			// SMS
			try {
				if (storedResults.get(VerificationType.VerifyType.tpSms.toString())) {
					smsLayout.setVisibility(View.VISIBLE);
					smsLabel.setVisibility(View.VISIBLE);
				} else {
					smsLayout.setVisibility(View.GONE);
					smsLabel.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				smsLayout.setVisibility(View.GONE);
				smsLabel.setVisibility(View.GONE);
			}
			// Phone Call
			try {
				if (storedResults.get(VerificationType.VerifyType.tpNarrator.toString())) {
					phoneCallLayout.setVisibility(View.VISIBLE);
					phoneCallLabel.setVisibility(View.VISIBLE);
				} else {
					phoneCallLayout.setVisibility(View.GONE);
					phoneCallLabel.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				phoneCallLayout.setVisibility(View.GONE);
				phoneCallLabel.setVisibility(View.GONE);
			}
			// Have Code
			try {
				if (storedResults.get(VerificationType.VerifyType.tpHaveCode.toString())) {
					haveCodeLayout.setVisibility(View.VISIBLE);
					haveCodeLabel.setVisibility(View.VISIBLE);
				} else {
					haveCodeLayout.setVisibility(View.GONE);
					haveCodeLabel.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				haveCodeLayout.setVisibility(View.GONE);
				haveCodeLabel.setVisibility(View.GONE);
			}
			// Auto Verify
			try {
				if (storedResults.get(VerificationType.VerifyType.tpAutoVerify.toString())) {
					simLayout.setVisibility(View.VISIBLE);
					simLabel.setVisibility(View.VISIBLE);
				} else {
					simLayout.setVisibility(View.GONE);
					simLabel.setVisibility(View.GONE);
				}
			} catch (Throwable e) {
				simLayout.setVisibility(View.GONE);
				simLabel.setVisibility(View.GONE);
			}

		} else {
			// No stored types: hide all options
			smsLayout.setVisibility(View.GONE);
			phoneCallLayout.setVisibility(View.GONE);
			haveCodeLayout.setVisibility(View.GONE);
			simLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Does nothing until onCreateView has bound the text view; two spaces separate the caption
	 * from the number.
	 */
	public void showNumberToVerify(String phonenumber) {
		if (phoneNumberText != null)
		{
			phoneNumberText.setText(getBaseResources().getString
					(R.string.VerificationTypeSelectionActivity_NumberToVerify)+"  "+phonenumber);
		}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the parent fragment to be a VerificationDetailFragment, or attach
		// fails with a ClassCastException.
		detailsHost = (VerificationDetailFragment) getParentFragment();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutIds(), container, false);
		smsLayout = (RelativeLayout) v.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
		phoneCallLayout = (RelativeLayout) v.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
		haveCodeLayout = (RelativeLayout) v.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
		simLayout = (RelativeLayout) v.findViewById(R.id.RelLayoutVerificationTypeSelectionSIM);
		smsLabel = (TextView) v.findViewById(R.id.txtSMS);
		phoneCallLabel = (TextView) v.findViewById(R.id.txtPhonecall);
		haveCodeLabel = (TextView) v.findViewById(R.id.txtHaveCode);
		simLabel = (TextView) v.findViewById(R.id.txtSIM);
		phoneNumberText = (TextView) v.findViewById(R.id.TextViewPhoneNumberToVerify);
		smsButton = (ImageView) v.findViewById(R.id.ButtonVerificationTypeSelectionText);
		// The same content-image tint is applied to all three button icons.
		smsButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ContentImage));
		phoneCallButton = (ImageView) v.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
		phoneCallButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ContentImage));
		haveCodeButton = (ImageView) v.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
		haveCodeButton.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ContentImage));
		smsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks are ignored while the parent has no phone number.
				if (detailsHost.getPhoneNumber() != null)
				{
					// The finally block releases the lock even if starting the SMS retriever
					// throws, so later flows are not blocked.
					CLock.getInstance().myLock();
					try
					{
						getApp().verificationManager.startSmsRetriever(detailsHost.getPhoneNumber());
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					// Sends one count per accepted click under the caller-ID category.
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					dispatchVerifyTypeAndFinish(VerificationEnums.VerificationType2.Text);
				}
			}
		});
		// Same pattern as the text option, but starts the spoken-call flow for the number.
		phoneCallLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailsHost.getPhoneNumber() != null)
				{

					CLock.getInstance().myLock();
					try
					{
						getApp().verificationManager.startNarratorVerificationFlow(detailsHost.getPhoneNumber());
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					dispatchVerifyTypeAndFinish(VerificationEnums.VerificationType2.PhoneCall);
				}
			}
		});
		haveCodeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No flow is started and no lock is taken; the user goes straight to entering a
				// code they already hold.
				if (detailsHost.getPhoneNumber() != null)
				{
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					dispatchVerifyTypeAndFinish(VerificationEnums.VerificationType2.Validate);
				}
			}
		});
		simLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (detailsHost.getPhoneNumber() != null)
				{
					CLock.getInstance().myLock();

					try {
						// The auto flow takes no number, though the click still requires the
						// parent to have one.
						getApp().verificationManager.startAutoVerificationFlow();
					} finally {
					    CLock.getInstance().myUnlock();
					}
					mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifySIM), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					// Stays on this step instead of showing code entry.
					dispatchVerifyType(VerificationEnums.VerificationType2.AutoVerify);
				}
			}
		});
		// Opened here so that onResume, which runs after view creation, finds the preferences when
		// loading the flags.
		allowedTypesPrefs = getContext().getSharedPreferences("allowed_types", Context.MODE_PRIVATE);
		return v;
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the parent reference means any later use of detailsHost here would see null.
		detailsHost = null;
	}


	@Override
	public void onResume() {
		super.onResume();
		// An empty or null number leaves the caption unchanged.
		String phonenumber = detailsHost.getPhoneNumber();
		if (phonenumber != null && ! phonenumber.isEmpty()) {
			phoneNumberText.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify)+"  "+phonenumber);
		}
		// The flags must load before the visibility update, which reads resultsReady and
		// storedResults.
		loadStoredResults();
		updateOptionVisibility();
	}



}
