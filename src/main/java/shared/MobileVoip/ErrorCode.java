/*
 * Defines a fixed set of numbered error conditions, each constant carrying an integer whose
 * thousands digit marks its group, and converts between those integers and the constants. fromCode
 * turns a number back into a constant and falls back to eUnknownError for any number it does not
 * list, while getCode gives the number back out. getErrorHeader and getErrorMessage turn a
 * constant into display text: each picks an Android string resource, reads it through the Context
 * passed in, and hands it to the ErrorServerInfo singleton, whose GetHeader or GetMediumText
 * result is returned. Both lookups first store that Context in one static field shared by the
 * whole enum, so that field always holds the Context from the most recent call of either method.
 */
package shared.MobileVoip;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import solredor.SmartVoip.R;

// The first digit of the code gives the error group
// 1 - call control errors
// 2 - user account errors
// 3 - connection admin errors
// 4 - media handler errors
// 5 - session (call) errors
// 6 - Accounting
// 7 - chat errors
public enum ErrorCode
{
	/**
	 * Code 0 means success; both text lookups return an empty string for it without reading the
	 * Context or calling ErrorServerInfo, and fromCode(0) maps back here.
	 */
	eNoError(0),
	/**
	 * Code 1 has no case of its own in fromCode, yet it still comes back here because this is also
	 * what fromCode returns for any unlisted number, so fromCode(1) and fromCode(12345) both yield
	 * this constant.
	 */
	eUnknownError(1),

	// Call Control errors
	callControlUserNotLoggedOn(1001),
	/**
	 * Within each group the numbers run consecutively from x001 and fromCode lists every value one
	 * by one, so a new constant here needs a matching case in fromCode or it will read back as
	 * eUnknownError.
	 */
	callControlWrongState(1002),
	callControlCorruptCallControlMessage(1003),
	callControlCallControlMessageMissingIE(1004),
	callControlCorruptSimpleCallControlMessage(1005),	
	callControlSimpleCallControlMessageMissingIE(1006),
	callControlInvalidSimpleCallControlMessage(1007),
	callControlRingingStateError(1008),
	callControlConnectedStateError(1009),
	callControlCorruptBearerMessage(1010),
	callControlUnsupportedCodec(1011),
	callControlMissingMediaAddressInboundCall(1012),
	callControlCorruptAdditionalCallControlVoipBearerMessage(1013),
	
	/**
	 * 1998 and 1999 sit apart from the consecutive 1001 to 1013 run; fromCode lists them
	 * explicitly, and any number in the gap between them reads back as eUnknownError, not as a
	 * call control error.
	 */
	callControlSwitchingCS(1998),
	
	/**
	 * Each group's x999 value (1999, 2999, 3999, 4999, 5999, 6999) is its own catch-all constant,
	 * separate from eUnknownError; fromCode returns it only for that exact number, so 1500 still
	 * maps to eUnknownError.
	 */
	callControlUnknownError(1999),
	
	
	// User account errors
	userAccountCorruptUserAccountMessage(2001),
	userAccountMessageMissingIE(2002),
	userAccountNoUserAccount(2003),
	userAccountStoreUserAccountFailed(2004),
	userAccountStoreNewUserAccountFailed(2005),
	userAccountRegistrationFailedConnectionDown(2006),
	userAccountCheckVerificationCodeConnectionDown(2007),
	userAccountInvalidCreateUserData(2008),
	userAccountCheckVerificationCodeCodeTooShort(2009),
	userAccountCheckVerificationCodeCodeInvalid(2010),
	userAccountRegistrationFailedDiffPasswords(2011),
	userAccountRegistrationFailedUsernameFormatInvalid(2012),
	userAccountRegistrationFailedUsernameInUse(2013),
	userAccountRegistrationFailedRegistrationInProgress(2014),
	userAccountRegistrationFailedPasswordTooWeak(2015),
	userAccountCheckVerificationCodeTooManyAttempts(2016),
	userAccountRegistrationWebsiteUnavailable(2017),
	userAccountCheckVerificationCodePhoneBusy(2018),
	userAccountCheckVerificationCodePhoneNotAnswered(2019),
	userAccountCheckVerificationCodeDailingFailed(2020),
	userAccountNewVerificationCodeConnectionDown(2021),
	userAccountCheckVerificationCodeNotMobileNumber(2022),
	userAccountCheckVerificationCodeSendSmsFailed(2023),
	userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
	userAccountHttpRequestError(2025),
	userAccountHttpRequestFailed(2026),
	userAccountRegistrationVTPStopped(2027),
	userAccountRegistrationVTPNoHTTPResult(2028),
	userAccountRegistrationVTPDecodeError(2029),
	userAccountRegistrationVTPConnectFailed(2030),
	userAccountRegistrationVTPConnectRefused(2031),
	
	
	/**
	 * The 2100 to 2106 password-rule codes all get the registration-failure header; 2100 to 2103
	 * and 2106 each have their own message, while 2104 and 2105 share the too-weak message with
	 * 2015.
	 */
	userAccountRegistrationInvalidPasswordTooShort(2100),
	userAccountRegistrationInvalidPasswordTooLong(2101),
	userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
	userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
	userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
	userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
	userAccountRegistrationInvalidPasswordReservedWord(2106),

	/**
	 * 2107 and 2108, together with 2200 and 2201 below, make up the four codes that getErrorHeader
	 * titles with the login-failed text; each of the four also has its own message resource.
	 */
	userAccountConnectionDown(2107),
	userAccountInvalidPassword(2108),

	userAccountLogonInvalidClientVersion(2200),
	userAccountLogonInvalidUsernamePassword(2201),
	
	/**
	 * 2999 is not named in either text switch, so it gets the generic VCCBError_title header and
	 * the VCCBError_default message.
	 */
	userAccountUnknownError(2999),

	// Connection admin errors
	connectionsNoProxyIpAddressInList(3001),
	connectionsGetProxyIpAddressListFailed(3002),
	connectionsNoPasIpAddressInList(3003),
	connectionsGetPasIpAddressListFailed(3004),
	connectionsStartConnectionFailed(3005),
	connectionsConnectingFailed(3006),
	connectionsNoProxyAddress(3007),
	connectionsNoPasAddress(3008),
	connectionsNoConnectionAdmin(3009),
	connectionsInvalidDataSize(3010),
	connectionsVTPDecodeError(3011),
	connectionsNoPasAddressFromServer(3012),
	connectionsNoPasAddressFromServerTimeout(3013),
	connectionsCorruptPasMessage(3014),
	connectionsNoCSIpAddressInList(3015),
	connectionsGetCSIpAddressListFailed(3016),
	connectionsNoCSAddress(3017),
	connectionsCorruptCSMessage(3018),
	connectionsInvalidSignalingConnection(3019),
	connectionsConnectionPointerCorrupt(3020),
	connectionsTx_VtpTcpSessionStartFailed(3021),
	connectionsUnsupportedType(3022),
	connectionsTx_UdpRtpSessionStartFailed(3023),
	connectionsInvalidPasConnection(3024),
	connectionsStateError(3025),
	connectionsVtpError(3026),
	connectionAlreadyClosing(3027),
	connectionStateError(3028),
	connectionLostError(3029),
	
	
	
	connectionsUnknownError(3999),
	
	// Media handler
	mediaCodecError(4001),
	mediaInWrongSession(4002),
	mediaReferenceError(4003),

	mediaUnknownError(4999),
	
	// Sessions errors
	sessionNotFound(5001),
	sessionConnectionDown(5002),
	sessionCorruptMessage(5003),
	sessionHandleMessageNotFound(5004),
	sessionUnknownMessage(5005),
	/**
	 * 5006 to 5009 each have a dedicated message in getErrorMessage, while 5001 to 5005 and 5999
	 * get the default message; every session code uses the generic header.
	 */
	sessionUserNotFound(5006),
	sessionUserOffline(5007),
	sessionWakingDeviceFailed(5008),
	sessionCodecError(5009),
	
	sessionUnknownError(5999),
	
	// Charge errors
	chargeCorruptMessage(6001),
	chargeReferenceNotFound(6002),
	
	chargeUnknownError(6999),
	
	// Text Chat errors
	chatUnknownError(7000),
	
	/**
	 * The chat group's catch-all uses 7000, not the x999 value the other groups use, so the
	 * catch-all precedes its specific codes here and fromCode maps 7999 to eUnknownError.
	 */
	chatMessageToYourself(7001),
	chatStorageError(7002);



	/**
	 * The number given in each constant's declaration; it is final and set only by the
	 * constructor, and since fromCode's switch cannot list the same number twice, each number
	 * identifies a single constant there.
	 */
	private final int code;

	/**
	 * Runs once per constant when the enum is initialised; the argument is stored unchanged, with
	 * no range check.
	 */
	private ErrorCode(int errorCode)
	{
		this.code = errorCode;
	}

	/**
	 * For every constant c declared here, fromCode(c.getCode()) gives c back; for example
	 * connectionLostError yields 3029, and fromCode(3029) returns connectionLostError.
	 */
	public int getCode()
	{
		return code;
	}
	
	/**
	 * eNoError gives an empty string; any other code reads resources from the Context, so that
	 * Context must be non-null. A null errorCode throws NullPointerException at the switch,
	 * because switching on an enum dereferences it, but only after the Context has already been
	 * stored.
	 */
	public static String getErrorHeader( ErrorCode errorCode, Context callingActivityContext )
	{
		// The Context goes into the shared static field before the switch runs, even for eNoError,
		// and the branches below read it back from that field rather than from the parameter.
		resourceContext = callingActivityContext;
		
		// The initial value never survives, since every branch, default included, assigns the
		// header before breaking.
		String errorHeader = "";
		
		switch (errorCode)
		{
			case eNoError:
			{
				errorHeader = "";
				break;
			}	

			// These four logon and account codes share the login-failed dialog title, which passes
			// through ErrorServerInfo.GetHeader before it is returned.
			case userAccountConnectionDown:
			case userAccountLogonInvalidClientVersion:
			case userAccountLogonInvalidUsernamePassword:
			case userAccountInvalidPassword:
			{
				errorHeader =  ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle));
				break;
			}

			// These eleven codes share one title, but not every registration-named code is here:
			// 2006, 2014, 2017 and 2027 to 2031 fall to the default branch and get the generic
			// title.
			case userAccountRegistrationFailedDiffPasswords:
			case userAccountRegistrationFailedUsernameFormatInvalid:
			case userAccountRegistrationFailedUsernameInUse:
			case userAccountRegistrationInvalidPasswordTooShort:
			case userAccountRegistrationInvalidPasswordTooLong:
			case userAccountRegistrationInvalidPasswordInvalidCharacter:
			case userAccountRegistrationInvalidPasswordSameAsAccountName:
			case userAccountRegistrationInvalidPasswordReservedWord:
			case userAccountRegistrationFailedPasswordTooWeak:
			case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
			case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
			{
				errorHeader =  ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle));
				break;
			}
			
			// Every other constant, including eUnknownError and every code outside the account
			// group, gets the generic VCCBError_title resource.
			default:
			{
				errorHeader =  ErrorServerInfo.getInstance().GetHeader(resourceContext.getResources().getString(R.string.VCCBError_title));
				break;
			}
		}
		
		return errorHeader;
		
	}
	
	/**
	 * Built the same way as getErrorHeader but through GetMediumText. The header and message
	 * switches are separate, so a code can have a dedicated message and still a generic title, as
	 * sessionUserOffline does.
	 */
	public static String getErrorMessage( ErrorCode errorCode, Context callingActivityContext )
	{
		// Overwrites the same static field that getErrorHeader writes; a caller that passes
		// different Contexts to the two methods leaves the field holding whichever method ran
		// last.
		resourceContext = callingActivityContext;
		
		String errorMessage = "";
		
		switch (errorCode)
		{
			case eNoError:
			{
				errorMessage = "";
				break;
			}	
			
			// From here each listed code maps to its own VCCBError_ resource named after the
			// constant, so adding a message means adding both a string resource and a case here.
			case userAccountLogonInvalidUsernamePassword:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword));
				break;
			}
			
			case userAccountInvalidPassword:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountInvalidPassword));
				break;
			}
			
			case userAccountConnectionDown:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown));
				break;
			}
			
			case userAccountLogonInvalidClientVersion:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion));
				break;				
			}
			
			case userAccountRegistrationFailedDiffPasswords:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords));
				break;				
			}

			case userAccountRegistrationFailedUsernameFormatInvalid:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid));
				break;				
			}
			
			case userAccountRegistrationFailedUsernameInUse:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse));
				break;				
			}
			
			case userAccountRegistrationInvalidPasswordTooShort:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort));
			    break;			
			}
			
			case userAccountRegistrationInvalidPasswordTooLong:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong));
				break;				
			}
			
			case userAccountRegistrationInvalidPasswordInvalidCharacter:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter));			
				break;				
			}
			
			case userAccountRegistrationInvalidPasswordSameAsAccountName:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName));
				break;				
			}
			
			case userAccountRegistrationInvalidPasswordReservedWord:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord));
				break;				
			}
			
			// These three codes share one message, so 2015, 2104 and 2105 all show identical text;
			// the header switch also puts all three in the registration group.
			case userAccountRegistrationFailedPasswordTooWeak:
			case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing:
			case userAccountRegistrationInvalidPasswordAllTheSameCharacters:			
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak));
				break;				
			}
		
			// Outside the account group, only this code and the four session codes below have
			// messages of their own.
			case connectionLostError:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_connectionLostError));
				break;				
			}

			case sessionUserNotFound:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionUserNotFound));
				break;				
			}	
			case sessionUserOffline:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionUserOffline));
				break;				
			}	
			case sessionWakingDeviceFailed:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed));
				break;				
			}	
			
			case sessionCodecError:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_sessionCodecError));
				break;				
			}				

			
			
			// The default covers every unlisted constant, among them eUnknownError, all call
			// control, media, charge and chat codes, and account codes such as 2001 to 2010.
			default:
			{
				errorMessage = ErrorServerInfo.getInstance().GetMediumText(resourceContext.getResources().getString(R.string.VCCBError_default));				
				break;
			}
		}
		
		return errorMessage;
		
	}	

	/**
	 * Maps an integer back to the constant declared with it through a hand-written switch rather
	 * than a search of values(), so the mapping holds only while the cases below match the
	 * declarations above. Any number without a case, including negatives and the gaps inside
	 * groups, yields eUnknownError; the method never returns null and never throws.
	 */
	public static ErrorCode fromCode(int code)
	{
		switch (code)
		{
			// 0 is listed explicitly while 1 is not; 1 still reaches eUnknownError through the
			// default branch.
			case 0:
			{
				return eNoError;
			}
			
			case 1001:
			{
				return callControlUserNotLoggedOn;
			}
			
			case 1002:
			{
				return callControlWrongState;
			}
			
			case 1003:
			{
				return callControlCorruptCallControlMessage;
			}
			
			case 1004:
			{
				return callControlCallControlMessageMissingIE;
			}
			
			case 1005:
			{
				return callControlCorruptSimpleCallControlMessage;
			}
			
			case 1006:
			{
				return callControlSimpleCallControlMessageMissingIE;
			}
			
			case 1007:
			{
				return callControlInvalidSimpleCallControlMessage;
			}
			
			case 1008:
			{
				return callControlRingingStateError;
			}
			
			case 1009:
			{
				return callControlConnectedStateError;
			}
			
			case 1010:
			{
				return callControlCorruptBearerMessage;
			}
			
			case 1011:
			{
				return callControlUnsupportedCodec;
			}
			
			case 1012:
			{
				return callControlMissingMediaAddressInboundCall;
			}
			
			case 1013:
			{
				return callControlCorruptAdditionalCallControlVoipBearerMessage;
			}
			
			// Values 1014 to 1997 have no case and fall to the default branch, which gives
			// eUnknownError.
			case 1998:
			{
				return callControlSwitchingCS;
			}
			
			case 1999:
			{
				return callControlUnknownError;
			}
			
			case 2001:
			{
				return userAccountCorruptUserAccountMessage;
			}
			
			case 2002:
			{
				return userAccountMessageMissingIE;
			}
			
			case 2003:
			{
				return userAccountNoUserAccount;
			}
			
			case 2004:
			{
				return userAccountStoreUserAccountFailed;
			}
			
			case 2005:
			{
				return userAccountStoreNewUserAccountFailed;
			}
			
			case 2006:
			{
				return userAccountRegistrationFailedConnectionDown;
			}
			
			case 2007:
			{
				return userAccountCheckVerificationCodeConnectionDown;
			}
			
			case 2008:
			{
				return userAccountInvalidCreateUserData;
			}
			
			case 2009:
			{
				return userAccountCheckVerificationCodeCodeTooShort;
			}

			case 2010:
			{
				return userAccountCheckVerificationCodeCodeInvalid;
			}

			case 2011:
			{
				return userAccountRegistrationFailedDiffPasswords;
			}

			case 2012:
			{
				return userAccountRegistrationFailedUsernameFormatInvalid;
			}
			
			case 2013:
			{
				return userAccountRegistrationFailedUsernameInUse;
			}
			
			case 2014:
			{
				return userAccountRegistrationFailedRegistrationInProgress;
			}
		
			case 2015:
			{
				return userAccountRegistrationFailedPasswordTooWeak;
			}
			
			case 2016:
			{
				return userAccountCheckVerificationCodeTooManyAttempts;
			}

			case 2017:
			{
				return userAccountRegistrationWebsiteUnavailable;
			}
			
			case 2018:
			{
				return userAccountCheckVerificationCodePhoneBusy;
			}
			case 2019:
			{
				return userAccountCheckVerificationCodePhoneNotAnswered;
			}
			
			case 2020:
			{
				return userAccountCheckVerificationCodeDailingFailed;
			}

			case 2021:
			{
				return userAccountNewVerificationCodeConnectionDown;
			}
			
			case 2022:
			{
				return userAccountCheckVerificationCodeNotMobileNumber;
			}
			
			case 2023:
			{
				return userAccountCheckVerificationCodeSendSmsFailed;
			}
			
			case 2024:
			{
				return userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
			}
			
			case 2025:
			{
				return userAccountHttpRequestError;
			}
			
			case 2026:
			{
				return userAccountHttpRequestFailed;
			}			
			
			case 2027:
			{
				return userAccountRegistrationVTPStopped;
			}
			
			case 2028:
			{
				return userAccountRegistrationVTPNoHTTPResult;
			}
			
			case 2029:
			{
				return userAccountRegistrationVTPDecodeError;
			}

			case 2030:
			{
				return userAccountRegistrationVTPConnectFailed;
			}

			case 2031:
			{
				return userAccountRegistrationVTPConnectRefused;
			}			
			
			// Account codes jump from 2031 to 2100, so 2032 to 2099 read back as eUnknownError.
			case 2100:
			{
				return userAccountRegistrationInvalidPasswordTooShort;
			}
			
			case 2101:
			{
				return userAccountRegistrationInvalidPasswordTooLong;
			}

			case 2102:
			{
				return userAccountRegistrationInvalidPasswordInvalidCharacter;
			}

			case 2103:
			{
				return userAccountRegistrationInvalidPasswordSameAsAccountName;
			}
			
			case 2104:
			{
				return userAccountRegistrationInvalidPasswordAllTheSameCharacters;
			}
			
			case 2105:
			{
				return userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
			}			

			case 2106:
			{
				return userAccountRegistrationInvalidPasswordReservedWord;
			}

			case 2107:
			{
				return userAccountConnectionDown;
			}

			case 2108:
			{
				return userAccountInvalidPassword;
			}

			case 2200:
			{
				return userAccountLogonInvalidClientVersion;
			}
			
			case 2201:
			{
				return userAccountLogonInvalidUsernamePassword;
			}

			
			case 2999:
			{
				return userAccountUnknownError;
			}
			
			case 3001:
			{
				return connectionsNoProxyIpAddressInList;
			}
			
			case 3002:
			{
				return connectionsGetProxyIpAddressListFailed;
			}
			
			case 3003:
			{
				return connectionsNoPasIpAddressInList;
			}
			
			case 3004:
			{
				return connectionsGetPasIpAddressListFailed;
			}
			
			case 3005:
			{
				return connectionsStartConnectionFailed;
			}
			
			case 3006:
			{
				return connectionsConnectingFailed;
			}
			
			case 3007:
			{
				return connectionsNoProxyAddress;
			}
			
			case 3008:
			{
				return connectionsNoPasAddress;
			}
			
			case 3009:
			{
				return connectionsNoConnectionAdmin;
			}
			
			case 3010:
			{
				return connectionsInvalidDataSize;
			}
			
			case 3011:
			{
				return connectionsVTPDecodeError;
			}
			
			case 3012:
			{
				return connectionsNoPasAddressFromServer;
			}
			
			case 3013:
			{
				return connectionsNoPasAddressFromServerTimeout;
			}			
			
			case 3014:
			{
				return connectionsCorruptPasMessage;
			}
			
			case 3015:
			{
				return connectionsNoCSIpAddressInList;
			}
			
			case 3016:
			{
				return connectionsGetCSIpAddressListFailed;
			}			
			
			case 3017:
			{
				return connectionsNoCSAddress;
			}
			
			case 3018:
			{
				return connectionsCorruptCSMessage;
			}			
			
			case 3019:
			{
				return connectionsInvalidSignalingConnection;
			}			
			
			case 3020:
			{
				return connectionsConnectionPointerCorrupt;
			}			
			
			case 3021:
			{
				return connectionsTx_VtpTcpSessionStartFailed;
			}			
			
			case 3022:
			{
				return connectionsUnsupportedType;
			}
			
			case 3023:
			{
				return connectionsTx_UdpRtpSessionStartFailed;
			}
			
			case 3024:
			{
				return connectionsInvalidPasConnection;
			}
			
			case 3025:
			{
				return connectionsStateError;
			}
			
			case 3026:
			{
				return connectionsVtpError;
			}
			
			case 3027:
			{
				return connectionAlreadyClosing;
			}
			
			case 3028:
			{
				return connectionStateError;
			}
			
			case 3029:
			{
				return connectionLostError;
			}			
			
			case 3999:
			{
				return connectionsUnknownError;
			}
			
			// Media handler
			case 4001:
			{
				return mediaCodecError;
			}
			
			case 4002:
			{
				return mediaInWrongSession;
			}
			
			case 4003:
			{
				return mediaReferenceError;
			}
			
			case 4999:
			{
				return mediaUnknownError;
			}
			
			case 5001:
			{
				return sessionNotFound;
			}

			case 5002:
			{
				return sessionConnectionDown;
			}

			case 5003:
			{
				return sessionCorruptMessage;
			}			

			case 5004:
			{
				return sessionHandleMessageNotFound;
			}	

			case 5005:
			{
				return sessionUnknownMessage;
			}

			case 5006:
			{
				return sessionUserNotFound;
			}
			
			case 5007:
			{
				return sessionUserOffline;
			}

			case 5008:
			{
				return sessionWakingDeviceFailed;
			}
			
			case 5009:
			{
				return sessionCodecError;
			}			
			
			
			
			
			case 5999:
			{
				return sessionUnknownError;
			}		
			
			case 6001:
			{
				return chargeCorruptMessage;
			}			
			
			case 6002:
			{
				return chargeReferenceNotFound;
			}

			case 6999:
			{
				return chargeUnknownError;
			}			
			
			
			// Numbers such as 7003 or 7999 have no case, so they return eUnknownError rather than
			// this chat catch-all.
			case 7000:
			{
				return chatUnknownError;
			}
			
			case 7001:
			{
				return chatMessageToYourself;
			}
			
			case 7002:
			{
				return chatStorageError;
			}

			
			
			// fromCode(3030) matches no case, because connection codes stop at 3029 apart from
			// 3999, so it returns eUnknownError, whose getCode() is 1, not 3030; the number passed
			// in is not kept.
			default:
			{
				return eUnknownError;
			}
		}
			
	}
	/**
	 * Written by getErrorHeader and getErrorMessage and read only by them. Being static, it keeps
	 * the last Context it was given referenced after those calls return, until the next call
	 * replaces it; declaring it at the end of the enum is fine, because method bodies may use
	 * static fields declared later.
	 */
	private static Context resourceContext;
}
