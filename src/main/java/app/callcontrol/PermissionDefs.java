/*
 * Declares a feature-flag check and the enum of flags it takes. Each Permission constant carries a
 * fixed integer code: fromCode maps a code back to its constant, and getTitleResId maps a constant
 * to the string resource for its title by passing its own code through fromCode first. Codes run
 * from 0 to 39 with no gaps. A new constant needs a matching case in both switches, or fromCode or
 * getTitleResId throws InvalidParameterException.
 */
package app.callcontrol;

import solredor.SmartVoip.R;

import java.security.InvalidParameterException;

/**
 * Implementations decide per flag whether the feature is enabled; the enum below only identifies
 * the flags and their titles.
 */
public interface PermissionDefs {

	/**
	 * Whether the feature flag is on for this app.
	 */
	boolean isAllowed(Permission permission);

	/**
	 * Each explicit code matches the constant's position in the list, but all lookups read the
	 * code field rather than ordinal(), so reordering constants without changing codes keeps
	 * fromCode stable.
	 */
	enum Permission {

		/**
		 * Codes are the integer form used to look flags up, so an existing constant's code should
		 * not change or be reused.
		 */
		sign_up 						(0),
		forgot_password 				(1),
		diagnose						(2),
		feedback						(3),
		caller_id						(4),
		local_access					(5),
		facebook						(6),
		twitter							(7),
		invite_friend					(8),
		buy_credit						(9),
		location						(10),
		contact_enrichment				(11),
		rotating_animation				(12),
		inapp_billing					(13),
		google_analytics				(14),
		call_back						(15),
		sms								(16),
		show_balance					(17),
		show_combined_contacts			(18),
		detailedcontactview				(19),
		sort_history					(20),
		show_historyTypes				(21),
		show_historyAvatars				(22),
		show_SmallContactAvatars		(23),
		blocked_till_signed_in			(24),
		show_LargeContactAvatars		(25),
		show_Banner						(26),
		always_show_searchfield			(27),
		show_quickactionbar				(28),
		show_logoutinlist				(29),
		show_buycredistsinlist			(30),
		show_customdialog				(31),
		change_titlebar_titletext		(32),
		display_custom_testscreen		(33),
		show_volumecontrol				(34),
		show_mobile_top_up				(35),
		forgot_username					(36),
		share							(37),
		proximity						(38),
		/**
		 * The list ends at code 39; a new constant would take 40 and must also be added to
		 * fromCode and getTitleResId.
		 */
		notifications					(39);



		// Integer value
		private final int code;

		// Constructor
		Permission(int code) {
			// The code is the only per-constant state and is final, so a constant's code never
			// changes after enum initialisation.
			this.code = code;
		}

		/**
		 * Gets a permission from an integer code
		 * @param code The permission type code
		 * @return The permission corresponding to the code
		 */
		public static Permission fromCode(int code) {
			// Example: fromCode(5) returns local_access, while fromCode(40) or fromCode(-1) falls
			// to the default case and throws.
			switch (code) {

			case 0:  return sign_up;		
			case 1:  return forgot_password;					
			case 2:  return diagnose;						
			case 3:  return feedback;						
			case 4:  return caller_id;						
			case 5:  return local_access;					
			case 6:  return facebook;						
			case 7:  return twitter;							
			case 8:  return invite_friend;					
			case 9:  return buy_credit;						
			case 10: return location;						
			case 11: return contact_enrichment;				
			case 12: return rotating_animation;				
			case 13: return inapp_billing;					
			case 14: return google_analytics;				
			case 15: return call_back;						
			case 16: return sms;								
			case 17: return show_balance;					
			case 18: return show_combined_contacts;			
			case 19: return detailedcontactview;				
			case 20: return sort_history;					
			case 21: return show_historyTypes;				
			case 22: return show_historyAvatars;				
			case 23: return show_SmallContactAvatars;		
			case 24: return blocked_till_signed_in;			
			case 25: return show_LargeContactAvatars;		
			case 26: return show_Banner;						
			case 27: return always_show_searchfield;			
			case 28: return show_quickactionbar;				
			case 29: return show_logoutinlist;				
			case 30: return show_buycredistsinlist;			
			case 31: return show_customdialog;				
			case 32: return change_titlebar_titletext;		
			case 33: return display_custom_testscreen;		
			case 34: return show_volumecontrol;				
			case 35: return show_mobile_top_up;				
			case 36: return forgot_username;					
			case 37: return share;							
			case 38: return proximity;						
			case 39: return notifications;					

			default:
				// InvalidParameterException is unchecked (it extends IllegalArgumentException), so
				// callers are not forced to catch it and an unknown code propagates as a runtime
				// error.
				throw new InvalidParameterException();
			}
		}

		/**
		 * Returning the string resource of each permission title
		 * @return The resource id of the title string
		 */
		public int getTitleResId() {
			// The switch runs on fromCode(code), which resolves back to this same constant because
			// each code is unique; a constant missing from fromCode makes this method throw before
			// any title case is reached.
			switch (fromCode(code)) {
			case sign_up: 					return R.string.permission_sign_up;					    
			case forgot_password: 			return R.string.permission_forgot_password;				
			case diagnose:					return R.string.permission_diagnose;						
			case feedback: 					return R.string.permission_feedback;						
			case caller_id: 				return R.string.permission_caller_id;					     
			case local_access: 				return R.string.permission_local_access;					 
			case facebook:					return R.string.permission_facebook;						
			case twitter: 					return R.string.permission_twitter;						    
			case invite_friend: 			return R.string.permission_invite_friend;				
			case buy_credit:				return R.string.permission_buy_credit;					    
			// The titles for location, contact_enrichment and display_custom_testscreen come from
			// resources outside the permission_ naming pattern the other cases use.
			case location:					return R.string.LOCATION;						
			case contact_enrichment: 		return R.string.CONTACT_ENRICHMENT;				
			case rotating_animation:		return R.string.permission_rotating_animation;			
			case inapp_billing:				return R.string.permission_inapp_billing;					
			case google_analytics:			return R.string.permission_google_analytics;						
			case call_back:					return R.string.permission_call_back;					    
			case sms: 						return R.string.permission_sms;							
			case show_balance:				return R.string.permission_show_balance;						
			case show_combined_contacts: 	return R.string.permission_show_combined_contacts;			    
			case detailedcontactview: 		return R.string.permission_detailedcontactview;				
			case sort_history:				return R.string.permission_sort_history;					
			case show_historyTypes: 		return R.string.permission_show_historyTypes;				
			case show_historyAvatars: 		return R.string.permission_show_historyAvatars;			    
			case show_SmallContactAvatars: 	return R.string.permission_show_SmallContactAvatars;		    
			case blocked_till_signed_in: 	return R.string.permission_blocked_till_signed_in;		    
			case show_LargeContactAvatars: 	return R.string.permission_show_LargeContactAvatars;		 
			case show_Banner: 				return R.string.permission_show_Banner;					    
			case always_show_searchfield: 	return R.string.permission_always_show_searchfield;		     
			case show_quickactionbar: 		return R.string.permission_show_quickactionbar;			     
			case show_logoutinlist: 		return R.string.permission_show_logoutinlist;			     
			case show_buycredistsinlist: 	return R.string.permission_show_buycredistsinlist;			    
			case show_customdialog: 		return R.string.permission_show_customdialog;				
			case change_titlebar_titletext: return R.string.permission_change_titlebar_titletext;		 
			case display_custom_testscreen:	return R.string.TESTSCREEN;				
			case show_volumecontrol: 		return R.string.permission_show_volumecontrol;				
			case show_mobile_top_up: 		return R.string.permission_show_mobile_top_up;			    
			case forgot_username:			return R.string.permission_forgot_username;					
			case share:						return R.string.permission_share;								
			case proximity: 				return R.string.permission_proximity;					    
			case notifications: 			return R.string.permission_notifications;					 


			// Reached only by a constant that has a case in fromCode but none here.
			default:
				throw new InvalidParameterException();
			}
		}
	}
}
