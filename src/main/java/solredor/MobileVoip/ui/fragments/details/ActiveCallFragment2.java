/*
 * Shows a two-leg phone-to-phone call, where the A side and the B side each get a number, a state,
 * a connected time and optional charge lines, all filled from the call information that the app's
 * phone-to-phone control returns. refreshCallInfo reads that information while holding the shared
 * CLock, and it runs on resume and on every UPDATE or END broadcast. When no information comes
 * back it calls scheduleEnd, which cancels notification 2 and posts a delayed runnable that closes
 * the call activity. The end-call button ends the call, refreshes, removes the active call view
 * and schedules the end. endingCall and endScheduled stop repeated taps and repeated refreshes
 * from doing that work twice.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callcontrol.CallController;
import app.core.log.Logger;
import app.core.log.TraceLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.NonWidgets.CallTypeMenu;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

public class ActiveCallFragment2 extends BaseFragment {

	private TextView aSideNumberView;
	private TextView aSideStateView;
	private TextView aSideDurationView;
	private TextView aSideChargeView;
	private TextView aSideSetupChargeView;
	private TextView bSideNumberView;
	private TextView bSideStateView;
	private TextView bSideDurationView;
	private TextView bSideChargeView;
	private TextView bSideSetupChargeView;
	private TextView numpadNumberView;
	private CallTypeMenu callTypeMenu;
	/**
	 * Set by the first end-call tap and cleared only by endRunnable, so further taps during the
	 * 1.5 s wait are ignored.
	 */
	private boolean endingCall = false;
	/**
	 * True while endRunnable is posted, so refreshes that keep finding no call information post it
	 * only once.
	 */
	private boolean endScheduled = false;
	private Handler handler = new Handler();
	/**
	 * Closes the call activity through CallController, then clears both flags so a later call
	 * shown here can be ended again.
	 */
	private Runnable endRunnable = new Runnable() {
		@Override
		public void run() {
			CallController.getInstance().stopCallActivity((BaseActivity) getActivity());
			endingCall = false;
			endScheduled = false;
		}
	};

	/**
	 * Turns seconds into H:MM:SS with unpadded hours, and returns an empty string for zero so an
	 * unconnected leg shows no time. For 3725 s, ms is 3725000, h = 1, m = 62 - 60 = 2 and s =
	 * 3725 - 3600 - 120 = 5, giving "1:02:05".
	 */
	private String formatDuration(int duration) {
		if(duration == 0) return "";
		int ms = (int) (duration * 1000L);
		int h = ms / (60 * 60 * 1000);
		int m = (ms / (60 * 1000)) - h * 60;
		int s = (ms / 1000) - h * 60 * 60 - m * 60;
		StringBuilder retVal = new StringBuilder(10);
		retVal.append(h);
		retVal.append(':');
		if (m < 10) retVal.append('0');
		retVal.append(m);
		retVal.append(':');
		if (s < 10) retVal.append('0');
		retVal.append(s);
		return retVal.toString();
	}

	/**
	 * Connected, dialing and ringing map to localized text; any other state shows as empty.
	 */
	private String describeState(IPhone2PhoneControl.CallInformation.PhoneState state) {
		switch (state) {
			case psConnected:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
			case psDialing:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
			case psRinging:
				return getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
			default:
				return "";
		}
	}

	/**
	 * Holds the CLock while reading the call information and writing the views, and releases it in
	 * finally so an exception cannot leave it held.
	 */
	private void refreshCallInfo() {
		CLock.getInstance().myLock();
		TraceLog.lockAcquired();
		try {
			IPhone2PhoneControl.CallInformation callInfo = getApp().phone2PhoneControl.getPhone2PhoneInformation();
			// A null result means there is no call left to show, so the else branch hands over to
			// scheduleEnd.
			if (callInfo != null) {
				this.aSideNumberView.setText(callInfo.ASideInfo.Nr);
				this.aSideStateView.setText(this.describeState(callInfo.ASideInfo.State));
				this.aSideDurationView.setText(this.formatDuration(callInfo.ASideInfo.ConnectedSecs));
				// A leg without a Charge hides both charge lines; otherwise they show the
				// formatted tariff with interval and the setup charge.
				if (callInfo.ASideInfo.Charge == null) {
					this.aSideChargeView.setVisibility(View.GONE);
					this.aSideSetupChargeView.setVisibility(View.GONE);
				}
				else {
					this.aSideChargeView.setVisibility(View.VISIBLE);
					this.aSideSetupChargeView.setVisibility(View.VISIBLE);
					this.aSideChargeView.setText(getApp().phone2PhoneControl.formatCharge(callInfo.ASideInfo.Charge.Tariff, callInfo.ASideInfo.Charge.Interval));
					this.aSideSetupChargeView.setText(this.getApp().phone2PhoneControl.formatSetupCharge(callInfo.ASideInfo.Charge.SetupCharge));
				}
				// The numpad number view may be absent from the layout, as onCreateView's null
				// check allows.
				if (numpadNumberView != null) {
					this.numpadNumberView.setText(callInfo.BSideInfo.Nr);
				}
				this.bSideNumberView.setText(callInfo.BSideInfo.Nr);
				this.bSideStateView.setText(this.describeState(callInfo.BSideInfo.State));
				this.bSideDurationView.setText(this.formatDuration(callInfo.BSideInfo.ConnectedSecs));
				if (callInfo.BSideInfo.Charge == null) {
					this.bSideChargeView.setVisibility(View.GONE);
					this.bSideSetupChargeView.setVisibility(View.GONE);
				}
				else {
					this.bSideChargeView.setVisibility(View.VISIBLE);
					this.bSideSetupChargeView.setVisibility(View.VISIBLE);
					this.bSideChargeView.setText(getApp().phone2PhoneControl.formatCharge(callInfo.BSideInfo.Charge.Tariff, callInfo.BSideInfo.Charge.Interval));
					this.bSideSetupChargeView.setText(this.getApp().phone2PhoneControl.formatSetupCharge(callInfo.BSideInfo.Charge.SetupCharge));
				}
			}
			else
				this.scheduleEnd();
		} finally {
			TraceLog.lockReleased();
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Cancels notification 2 on every call, but posts endRunnable with a 1500 ms delay only when
	 * none is already pending.
	 */
	public void scheduleEnd() {
		NotificationManager mNotificationManager = (NotificationManager)getBaseActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2);
		if (!endScheduled) {
			handler.postDelayed(endRunnable, 1500);
			endScheduled = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.verbose("FRAGMENT", "onCreateView ActiveCallBack");

	 	View rootView = inflater.inflate(getLayoutIds(), container, false);
		numpadNumberView = rootView.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
		if (numpadNumberView != null)
			numpadNumberView.setText("");
		aSideNumberView = rootView.findViewById(R.id.textviewtelephonenumberPh2PhA);
		aSideStateView = rootView.findViewById(R.id.textviewcallstatePh2PhA);
		aSideDurationView = rootView.findViewById(R.id.textviewdurationPh2PhA);
		aSideChargeView = rootView.findViewById(R.id.textviewCallingChargePh2PhA);
		aSideSetupChargeView = rootView.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
		// Charge lines start hidden and all texts start empty until the refreshCallInfo in
		// onResume fills them.
		this.aSideChargeView.setVisibility(View.GONE);
		this.aSideSetupChargeView.setVisibility(View.GONE);
		aSideNumberView.setText("");
		aSideStateView.setText("");
		aSideDurationView.setText("");
		aSideChargeView.setText("");
		aSideSetupChargeView.setText("");

		bSideNumberView = rootView.findViewById(R.id.textviewtelephonenumberPh2PhB);
		bSideStateView = rootView.findViewById(R.id.textviewcallstatePh2PhB);
		bSideDurationView = rootView.findViewById(R.id.textviewdurationPh2PhB);
		bSideChargeView = rootView.findViewById(R.id.textviewCallingChargePh2PhB);
		bSideSetupChargeView = rootView.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
		this.bSideChargeView.setVisibility(View.GONE);
		this.bSideSetupChargeView.setVisibility(View.GONE);
		bSideNumberView.setText("");
		bSideStateView.setText("");
		bSideDurationView.setText("");
		bSideChargeView.setText("");
		bSideSetupChargeView.setText("");

		FloatingActionButton endCallButton = rootView.findViewById(R.id.fab_end_call);
		endCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first tap does anything; endRunnable resets the flag.
				if (!endingCall) {
					endingCall = true;
					// Ending the call, refreshing and removing the active call view all happen
					// while the CLock is held; refreshCallInfo takes the lock again inside this.
					CLock.getInstance().myLock();
					TraceLog.lockAcquired();
					try {
						getApp().phone2PhoneControl.endPhone2PhoneCall();
						refreshCallInfo();
						getBaseActivity().removeActiveCallView();
					} finally {
						TraceLog.lockReleased();
						CLock.getInstance().myUnlock();
					}
					// Runs after the lock is released; if the refresh above already found no call
					// and scheduled the end, endScheduled prevents a second post.
					scheduleEnd();
				}
			}
		});
		FloatingActionButton backToHomeButton = rootView.findViewById(R.id.fab_hide_active_call);
		backToHomeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		FloatingActionButton sip2SipCallButton = rootView.findViewById(R.id.fab_selected_call_type);
		sip2SipCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the stored call type index and shows its info in the bottom sheet that
				// callTypeMenu binds below.
				int idx = callTypeMenu.loadCallType();
				callTypeMenu.showCallTypeInfo(idx, true);
			}
		});
		callTypeMenu = new CallTypeMenu(this);
		callTypeMenu.bindBottomSheet(rootView);

		// The call-type button is hidden for the SipGo and Callmi application types.
		if(this.getApp().appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.SipGo || this.getApp().appUserControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi){
		    sip2SipCallButton.setVisibility(View.GONE);
        }
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.refreshCallInfo();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		super.registerBroadcastReceivers(subscription);
		// Both broadcasts only refresh, so an END broadcast leads to closing only once the refresh
		// finds no call information.
		subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				refreshCallInfo();
			}
		});
		subscription.subscribe("solredor.MobileVoip.Phone2Phone.END", new BroadcastHub.BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				refreshCallInfo();
			}
		});
	}

	/**
	 * Static, so the layout id can be read without an instance; onCreateView inflates it.
	 */
	public static int getLayoutIds(){
		return R.layout.detail_fragment_callback;
	}
}
