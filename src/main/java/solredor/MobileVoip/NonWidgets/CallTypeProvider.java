/*
 * Builds the list of call-type entries (VOIP call, call back, local access, message, top up) for a
 * given activity by reading the label order from a string-array resource and keeping only labels
 * the current account may use. Each kept entry pairs an icon with a view id, its label, a contacts
 * option and a permission. The icon is left uncoloured when selected is true and tinted with the
 * dark call-type colour otherwise. The whole build runs while holding the shared CLock lock,
 * released in a finally block.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.SmartVoip.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class CallTypeProvider {
	/**
	 * Created by the first getInstance call and reused by every later one.
	 */
	private static CallTypeProvider instance;
	
	public static CallTypeProvider getInstance() {
		if (instance == null) {
			instance = new CallTypeProvider();
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private CallTypeProvider() {}
	
	public ArrayList<CallTypeItem> buildCallTypes(BaseActivity context, boolean selected) {
		ArrayList<CallTypeItem> calltypes;

		// Taken before the try so that the finally below releases it only after it was acquired,
		// even when a resource or permission lookup throws.
		CLock.getInstance().myLock();
		try {
			calltypes = new ArrayList<CallTypeItem>();

			// One FilterResult is passed to every checkPermission call in the loop below.
			DialogBuilder.FilterResult fltRes = new DialogBuilder.FilterResult();

			// Result order follows this array's order; labels are matched ignoring case (e.g.
			// "voip call" matches), and any label other than the five below adds nothing.
			String[] callTypeList = context.getResources().getStringArray(R.array.possible_call_types);
			// The cast throws ClassCastException if the activity's application is not a
			// MobileVoipApplication.
			MobileApplication app = (MobileVoipApplication) context.getApplication();
			for (int i = 0; i < callTypeList.length; i++) {
				if (callTypeList[i].compareToIgnoreCase("VOIP Call") == 0) {
					// Unlike the other types, VOIP needs only the account check, and its item
					// carries a null permission.
					if (app.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.CallVoip, fltRes)) {
						Drawable activeImage;
						// Selected icons have any earlier colour filter cleared; unselected ones
						// are tinted with CallTypeDark using SRC_ATOP, which recolours only the
						// icon's visible pixels.
						if (selected) {
							activeImage = context.getDrawableById(R.drawable.ic_call_white_48dp);
							activeImage.clearColorFilter();
						} else {
							activeImage = context.getDrawableById(R.drawable.ic_call_white_48dp);
							activeImage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}

						calltypes.add(new CallTypeItem(activeImage, R.id.fab_voip_type, callTypeList[i], DialogBuilder.ContactsOption.CallVoip, null));

					}
				} else if (callTypeList[i].compareToIgnoreCase("Call Back") == 0) {
					// Because of &&, the account check runs only when the notification handler
					// already allows call back.
					if (app.notificationHandler.isAllowed(PermissionDefs.Permission.call_back)
									&& app.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.CallBack, fltRes)) {
						Drawable activeImage;
						if (selected) {
							activeImage = context.getDrawableById(R.drawable.ic_callback_white_36dp);
							activeImage.clearColorFilter();
						} else {
							activeImage = context.getDrawableById(R.drawable.ic_callback_white_36dp);
							activeImage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						calltypes.add(new CallTypeItem(activeImage, R.id.fab_call_back_type, callTypeList[i], DialogBuilder.ContactsOption.CallBack, PermissionDefs.Permission.call_back));

					}
				} else if (callTypeList[i].compareToIgnoreCase("Local Access") == 0) {
					if (app.notificationHandler.isAllowed(PermissionDefs.Permission.local_access)
									&& app.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.LocalAccess, fltRes)) {
						Drawable activeImage;
						if (selected) {
							activeImage = context.getDrawableById(R.drawable.ic_language_white_36dp);
							activeImage.clearColorFilter();
						} else {
							activeImage = context.getDrawableById(R.drawable.ic_language_white_36dp);
							activeImage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						calltypes.add(new CallTypeItem(activeImage, R.id.fab_local_access_type, callTypeList[i], DialogBuilder.ContactsOption.LocalAccess, PermissionDefs.Permission.local_access));
					}
				} else if (callTypeList[i].compareToIgnoreCase("Message") == 0) {
					if (app.notificationHandler.isAllowed(PermissionDefs.Permission.sms)
									&& app.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.SendMessage, fltRes)) {
						Drawable activeImage;
						if (selected) {
							activeImage = context.getDrawableById(R.drawable.ic_textsms_white_36dp);
							activeImage.clearColorFilter();
						} else {
							activeImage = context.getDrawableById(R.drawable.ic_textsms_white_36dp);
							activeImage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						calltypes.add(new CallTypeItem(activeImage, R.id.fab_sms_type, callTypeList[i], DialogBuilder.ContactsOption.SendMessage, PermissionDefs.Permission.sms));
					}
				} else if (callTypeList[i].compareToIgnoreCase("Top Up") == 0) {
					if (app.notificationHandler.isAllowed(PermissionDefs.Permission.show_mobile_top_up)
									&& app.userAccountHandler.checkPermission(DialogBuilder.ContactsOption.MobileTopUp, fltRes)) {
						Drawable activeImage;
						if (selected) {
							activeImage = context.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
							activeImage.clearColorFilter();
						} else {
							activeImage = context.getDrawableById(R.drawable.ic_mobile_top_up_white_v2_36dp);
							activeImage.setColorFilter(ContextCompat.getColor(context, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
						}
						// Top Up is the only entry built with a null contacts option.
						calltypes.add(new CallTypeItem(activeImage, R.id.fab_topup_type, callTypeList[i], null, PermissionDefs.Permission.show_mobile_top_up));
					}
				}
			}

		} finally {
			// Runs on every exit path, so the lock is never left held after this method.
			CLock.getInstance().myUnlock();
		}
		// May be empty when no listed type passes its checks.
		return calltypes;

	}
}
