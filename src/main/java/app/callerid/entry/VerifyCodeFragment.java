/*
 * Drives the screen where the user enters a caller ID verification code received by text message
 * or phone call, or one they already have. onCreateView picks the mode from the parent
 * VerificationDetailFragment and restores the remaining resend or redial wait from saved state or
 * the arguments. It then starts a one-second CountDownTimer that keeps the hint text current and
 * re-enables the matching button at zero. Button clicks start control flows, and the two update
 * broadcasts lead to refreshVerificationState, which turns completed requests into success or
 * error handling that ends in a verification-done broadcast. Shared state is read and changed
 * while holding CLock.
 */
package app.callerid.entry;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.callcontrol.DialogBuilder.VerificationEnums;
import app.core.log.Logger;
import app.core.log.TraceLog;

import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

public class VerifyCodeFragment extends BaseFragment {
	private EditText codeInput;
	private Button submitButton;
	private Button resendButton;
	private Button redialButton;
	/**
	 * Holds whichever countdown was started last; each onFinish cancels and nulls it, and
	 * onDestroyView cancels it.
	 */
	private CountDownTimer countdownTimer;
	
	private TextView topInfoView;
	private TextView extraInfoView;
	
	private ProgressDialog progressDialog;
	/**
	 * Set from the parent in onAttach and nulled in onDetach; most methods here dereference it, so
	 * they must run only while attached.
	 */
	private VerificationDetailFragment detailsFragment = null;
	/**
	 * Remaining waits in milliseconds for SMS resend and call redial. onTick updates them,
	 * onFinish zeroes them, and saveTimerState stores them so a recreated view resumes the wait
	 * instead of restarting it.
	 */
	private long smsTimerMillis = 0;
	private long phoneTimerMillis = 0;
	
	//pending verification status
	private VerificationEnums pendingState;
	
	/**
	 * Ensures an arguments bundle exists, so onPause has a place to store the timer values and the
	 * first onCreateView falls back to the default waits.
	 */
	public VerifyCodeFragment(){
		super();
		
		if(this.getArguments() == null)
			this.setArguments(new Bundle());
	}

	/**
	 * Dismisses only a visible dialog but always drops the reference, so the next
	 * showProgressDialog builds a new one; calling it with no dialog does nothing.
	 */
	private void dismissProgressDialog(){
		if(progressDialog != null){
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Writes under the same keys that onCreateView reads; a null bundle is ignored.
	 */
	private void saveTimerState(Bundle bundle){
		if(bundle != null){
			bundle.putLong("SmsTimerValue", this.smsTimerMillis);
			bundle.putLong("PhoneTimerValue", this.phoneTimerMillis);
		}
	}
	
	/**
	 * Builds the dialog once per show cycle with the phone number in its message. It can be
	 * cancelled with back, but not by touching outside.
	 */
	private void showProgressDialog(){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this.getContext(), R.style.AlertDialogCustom);
			progressDialog.setTitle(this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
			progressDialog.setMessage(String.format(Locale.US, this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), detailsFragment.getPhoneNumber()));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		// Covers a dialog that already exists but was hidden, for example after a cancel.
		if(progressDialog != null){
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
	}
	
	/**
	 * Starts a redial wait that ticks every second and enables the redial button when it ends.
	 */
	private void startRedialCountdown(long millisInFuture){
		countdownTimer = new CountDownTimer(millisInFuture, 1000) {
		 
		     public void onTick(long millisUntilFinished) {
		    	 // Stored on every tick so a pause or state save captures the remaining time; the
		    	 // text shows whole seconds, so 17400 ms reads as 17.
		    	 phoneTimerMillis = millisUntilFinished;
		    	 String posFormat;
		    	 try {
					posFormat = VerifyCodeFragment.this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
				} catch (Exception e) {
					Logger.error("VERIFY", "Error: " + e.getMessage());
					// English fallback used if the resource lookup throws, so the tick still
					// updates the text.
					posFormat = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
				}
		    	 
		    	 extraInfoView.setText(String.format(Locale.US, posFormat, phoneTimerMillis/1000));
		     }
		 
		     public void onFinish() {
		    	 String posFormat = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
		    	 // The lock covers the button, the timer field and the counter, which the click
		    	 // handlers also touch under CLock.
		    	 CLock.getInstance().myLock(); 
		    	 try{
		    		if(countdownTimer != null){
		    		 	countdownTimer.cancel();
		    		 	countdownTimer = null;
		    		}
			    	redialButton.setEnabled(true);
			    	//prevent the app from switching back to showing countdown information
			    	phoneTimerMillis = 0;
			    	
	    			// If this lookup throws, the finally block formats the English default set
	    			// above instead.
	    			posFormat = VerifyCodeFragment.this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
		     	} catch (Exception e) {
		    	 	Logger.error("VERIFY", "Error: " + e.getMessage());
			    }finally{
			    	// Runs even after an exception; the counter is already zero here, so the text
			    	// shows 0 seconds.
			    	extraInfoView.setText(String.format(Locale.US, posFormat, phoneTimerMillis));
			    	CLock.getInstance().myUnlock(); 
			    }
		     }
		 }.start();
	}
	
	/**
	 * Same scheme as the redial countdown, but for the SMS resend button; the progress dialog
	 * shown while waiting is closed when the wait ends.
	 */
	private void startResendCountdown(long millisInFuture){
		countdownTimer = new CountDownTimer(millisInFuture, 1000) {
			 
		     public void onTick(long millisUntilFinished) {
		    	 smsTimerMillis = millisUntilFinished;
		    	 String posFormat;
		    	 try {
		    		posFormat = VerifyCodeFragment.this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
		    	 } catch (Exception e) {
		    		 Logger.error("VERIFY", "Error: " + e.getMessage());   
		    		 posFormat = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
		    	 }
		    	 
		    	 extraInfoView.setText(String.format(Locale.US, posFormat, smsTimerMillis/1000));
		     }
		 
		     public void onFinish() {
		    	 String posFormat = "Still no text message (SMS)? Please use the \\\u2018resend\\\u2019 button after %d seconds to request another verification code by text message (SMS).";
		    	 CLock.getInstance().myLock(); 
		    	 try{
		    		if(countdownTimer != null){
		    	 		countdownTimer.cancel();
		    	 		countdownTimer = null;
		    		}
			    	resendButton.setEnabled(true);
			    	//prevent the app from switching back to showing countdown information
			    	smsTimerMillis = 0;
			    	
			    	posFormat = VerifyCodeFragment.this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
			    	// Closes the dialog while the lock is held. The later call covers the path
			    	// where the try threw before reaching this one.
			    	dismissProgressDialog();
		    	 } catch (Exception e) {
		    		Logger.error("VERIFY", "Error: " + e.getMessage());
		    	 } finally {
		    		extraInfoView.setText(String.format(Locale.US, posFormat, smsTimerMillis));
		    		CLock.getInstance().myUnlock(); 
		    	 }
		    	 dismissProgressDialog();
		     }
		 }.start();
	}
	
	/**
	 * Needs a non-empty code and a known phone number; otherwise it shows a toast and puts focus
	 * back on the input.
	 */
	private void submitVerificationCode(){
		if(codeInput.getText().toString().length() != 0 && detailsFragment.getPhoneNumber() != null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
            
			CLock.getInstance().myLock();
			try{
				// Cleared so that the next completed current request counts as a new result in
				// refreshVerificationState.
				pendingState = null;
				this.getApp().control.startValidateVerificationFlow(detailsFragment.getPhoneNumber(), codeInput.getText().toString());
			}finally{
				CLock.getInstance().myUnlock();
			}
		}else{
			this.getApp().control.showToast(this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), Toast.LENGTH_LONG, Gravity.CENTER);
			codeInput.requestFocus();
		}
	}
	
	/**
	 * Runs on either update broadcast and reads both the current request and the validation
	 * request from control.
	 */
	private void refreshVerificationState(){
		CLock.getInstance().myLock(); 
		TraceLog.enter();
		try{
			VerificationEnums vState = this.getApp().control.getValidateRequest();
			VerificationEnums lastState = this.getApp().control.getCurrentRequest();
			// pendingState holds the request that already existed on entry or was recorded at
			// redial. When the current request is that same object it is skipped, so only a new
			// request is reported. A null pendingState lets any completed request through.
			if(lastState != null && (pendingState == null || pendingState != lastState)){
				if(lastState.isCompleted() && lastState.isSuccess()){
					dismissProgressDialog();
					handleVerificationSuccess(lastState.getResultCode());
				}else if(lastState.isCompleted() && !lastState.isSuccess()){
					dismissProgressDialog();
					handleVerificationError(lastState.getResultCode(), lastState.getMessage());
				}
			}
			// A failed validation is reported on its own, so one refresh can call
			// handleVerificationError twice if both requests failed.
			if(vState != null && vState.isCompleted() && !vState.isSuccess())
				handleVerificationError(vState.getResultCode(), vState.getMessage());
		} finally{
			TraceLog.exit();
			CLock.getInstance().myUnlock(); 
		}
	}
	
	/**
	 * Invalid-code and account-lock velocity results send nothing, so the user stays on this
	 * screen and can retry.
	 */
	private void handleVerificationError(VerificationEnums.ResultCode rc, String message){
		if(rc != VerificationEnums.ResultCode.rcValidateInvalidCode
				&& rc != VerificationEnums.ResultCode.rcAccountLockVelocityExceeded){
			boolean cleanUpBackStack = true;
			boolean removeNumber = false;
			
			// Already-verified and the username or CLI velocity results skip the back stack
			// changes and are broadcast with cleanup on and number removal off. All other errors
			// rewind the wizard and ask for the number to be removed.
			if(rc != VerificationEnums.ResultCode.rcAlreadyVerified
					&& rc != VerificationEnums.ResultCode.rcAccountUsernameVelocityExceeded
					&& rc != VerificationEnums.ResultCode.rcAccountCliVelocityExceeded){
				try{
					FragmentManager fragmentManager = detailsFragment.getChildFragmentManager();
					// Prefers returning to the caller ID entry step and keeps it on the stack
					// (flag 0). Otherwise it pops the contact search step inclusively and shows
					// the caller ID step directly.
					Fragment entryFragment = fragmentManager.findFragmentByTag(CallerIdEntryFragment.class.getName());
					if(entryFragment != null){
						
						fragmentManager.popBackStack(CallerIdEntryFragment.class.getName(), 0);
					}else{
						Fragment contactFragment = fragmentManager.findFragmentByTag(ContactSearchFragment.class.getName());
						if(contactFragment != null){
							fragmentManager.popBackStack(ContactSearchFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
							detailsFragment.showCallerIdStep(true);
						}			
					}
				}catch (Exception e){
					// A failure while navigating is only logged, so the broadcast below is still
					// sent.
					Logger.error("VERIFY", "Error: " + e.getMessage()); 
				}	
				
				removeNumber = true;
				cleanUpBackStack = false;
			}
			
			// Receivers learn the outcome, whether to clean the back stack or remove the number,
			// and the number, its type and the result code.
			Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", cleanUpBackStack);
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", detailsFragment.getPhoneNumber());
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", detailsFragment.getPhoneNumberType().getId());
			intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", rc.getId());
			getBaseActivity().sendBroadcast(intent);
		}
	}
	
	/**
	 * Rebuilds the account phone list from control's verify info, stores it, then broadcasts
	 * success with the number, type and result code.
	 */
	public void handleVerificationSuccess(VerificationEnums.ResultCode rc){
		CLock.getInstance().myLock();
		try{
			UserAccount.PhoneNumberInfo phones = this.getApp().control.getPhoneNumberInfo();
			
			// An empty verify list gives an empty array, so the loop body never runs.
			UserAccount.PhoneInfo[] phoneList = new UserAccount.PhoneInfo[phones.phoneVerifyInfoList.size()];
			for (int i = 0; i < phoneList.length; i++){
				phoneList[i] = phones.phoneVerifyInfoList.get(i).phoneInfo;
				// Only the last entry gets the number type chosen in the parent, for example index
				// 2 of three entries.
				if (i == phoneList.length - 1)
					phoneList[i].phoneNrType = detailsFragment.getPhoneNumberType();
			}
			
			this.getApp().control.setPhoneNumbers(phoneList, true);
		} finally{
			CLock.getInstance().myUnlock();
		}
		
		Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", detailsFragment.getPhoneNumber());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", detailsFragment.getPhoneNumberType().getId());
		intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", rc.getId());
		getBaseActivity().sendBroadcast(intent);
	}
	
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the parent fragment is a
        // VerificationDetailFragment.
        this.detailsFragment = (VerificationDetailFragment)getParentFragment();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        this.detailsFragment = null;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisView;
		
		int layoutId = getLayoutIds();
		
		thisView = inflater.inflate(layoutId, container, false); 
		pendingState = null;
		topInfoView = (TextView)thisView.findViewById(R.id.TextView_TopInfo);
		extraInfoView = (TextView)thisView.findViewById(R.id.TextView_ExtraInfo);
		
		codeInput = (EditText)thisView.findViewById(R.id.Input_VerifyCode);
		resendButton = (Button) thisView.findViewById(R.id.Button_Resend);
		redialButton = (Button) thisView.findViewById(R.id.Button_Redial);
		submitButton = (Button) thisView.findViewById(R.id.Button_SubmitVerifyCode);
		
        //restore timer state
        Bundle bundle = savedInstanceState;
        // Saved instance state wins; otherwise the values onPause wrote into the arguments are
        // used.
        if(bundle == null)
        	bundle = getArguments();
        if(bundle != null){
        	// Missing keys give 20 s for SMS and 30 s for redial, the same lengths the resend and
        	// redial clicks start. A stored 0 means the wait has already ended.
        	smsTimerMillis = bundle.getLong("SmsTimerValue", 20000L);
        	phoneTimerMillis = bundle.getLong("PhoneTimerValue", 30000L);
        }
		
		// Text and PhoneCall each drive their own countdown and button. Validate only shows the
		// info text and starts no timer.
		switch(detailsFragment.getVerificationType()){
		case Text:
			topInfoView.setText(this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
			extraInfoView.setVisibility(View.VISIBLE);
			resendButton.setEnabled(false);
			resendButton.setVisibility(View.VISIBLE);
			
			// With time left, the button stays disabled and the dialog shows until the countdown
			// ends; at 0 the button is enabled at once.
			if(smsTimerMillis > 0){
				showProgressDialog();
				startResendCountdown(smsTimerMillis);
			}else
				resendButton.setEnabled(true);
			
			//default message
			extraInfoView.setText(String.format(Locale.US, this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), smsTimerMillis/1000));
			break;
		case PhoneCall:
			topInfoView.setText(this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
			extraInfoView.setVisibility(View.VISIBLE);
			redialButton.setVisibility(View.VISIBLE);
			redialButton.setEnabled(false);
			
			if(phoneTimerMillis > 0 )
				startRedialCountdown(phoneTimerMillis);
			else
				redialButton.setEnabled(true);
			
			//default message
			extraInfoView.setText(String.format(Locale.US, this.getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), phoneTimerMillis/1000));
			CLock.getInstance().myLock();
			// Records the request that already exists on entry, so refreshVerificationState
			// ignores it until a new request replaces it.
			pendingState = this.getApp().control.getCurrentRequest();
			CLock.getInstance().myUnlock();
			
			break;
		case Validate:
			topInfoView.setText(this.getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));
			CLock.getInstance().myLock();
			pendingState = this.getApp().control.getCurrentRequest();
			CLock.getInstance().myUnlock(); 
			break;
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CLock.getInstance().myLock();
				try{
					//track
					mTracker.sendEventWithValue(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);
					submitVerificationCode();
				}finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		redialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try{
					//track
					mTracker.sendEventWithValue(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);
					// Recorded like the call on entry, so the new call's own answer is not taken
					// for a verified number.
					pendingState = getApp().control.startNarratorVerificationFlow(detailsFragment.getPhoneNumber());
					// Disabled until the new 30-second wait ends and onFinish enables it again.
					redialButton.setEnabled(false);
					startRedialCountdown(30000L);
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CLock.getInstance().myLock();
				try{
					//track
					mTracker.sendEventWithValue(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);
					// Starts a new SMS flow, disables resend and shows the dialog for a fresh
					// 20-second wait.
					getApp().control.startSmsVerificationFlow(detailsFragment.getPhoneNumber());
					resendButton.setEnabled(false);
					showProgressDialog();
					startResendCountdown(20000L);
				} finally {
					CLock.getInstance().myUnlock();
				}
			}
		});
		
		return thisView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CLock.getInstance().myLock();
		try{
			// The catch also covers a null timer when no countdown was ever started, such as in
			// Validate mode.
			countdownTimer.cancel();
		}catch(Throwable err){}
		CLock.getInstance().myUnlock();
	}
	
	@Override
	public void onPause() {
		// Keeps the remaining waits in the arguments so the next onCreateView resumes them. The
		// dialog is dismissed so none stays open while the fragment is paused.
		saveTimerState(this.getArguments());
		dismissProgressDialog();
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Puts the same timer values into the instance state, which onCreateView prefers over the
		// arguments.
		saveTimerState(outState);
	}
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription mSubscription) {
		// Both request update topics lead to the same refresh, which reads the latest state from
		// control itself and ignores the intent.
		mSubscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastHub.BroadcastListener() {
			@Override public void receive(Intent intent) {
				refreshVerificationState();			
			}
		});
		
		mSubscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastHub.BroadcastListener() {
			@Override public void receive(Intent intent) {
				refreshVerificationState();			
			}
		});
		super.registerBroadcastReceivers(mSubscription);
	}
	
    /**
     * Layout inflated by onCreateView.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_entercode;
    }
}
