package app.callcontrol;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * The user control as the engine and the other controls see it: the engine's account and alert
 * delegate, plus the dialogs, permissions, caller ids and purchase entry it offers. AppUserControl
 * implements it; the nested types carry the states and results it hands out.
 */
public interface DialogBuilder extends IUserAccount, IUserAlert {

    void showPopupToast(String sTitle, String sText, int iDuration, int iGravity);

    void showToast(String sMessage, int iDuration, int iGravity);

    void showAlertDialog(String sTitle, String sMessage, DialogBuilderButtons.DialogButton button,
            DialogBuilderButtons.DialogButton secondaryButton);

    ArrayList<String> getCallerIdNumbers();

    String getCallerIdNumber();

    VerificationEnums startCallEndAutoVerificationFlow(String number);

    void startInAppPurchase();

    boolean showBuyCreditDialog();

    boolean hasPermission(ContactsOption option);

    IUserAccount.UserAccountInfo getCurrentAccountInfo();

    IUserAccount.UserState getUserState();

    IConfigurationStorage.ApplicationType getApplicationType();

    /**
     * Actions whose permission depends on the user state and the engine's feature flags.
     */
    enum ContactsOption {
        BuyCredit,
        CallBack,
        CallVoip,
        CreateUser,
        ForgotPassword,
        ForgotUsername,
        LocalAccess,
        LogIn,
        LogOut,
        ManageCallerId,
        SendMessage,
        ViewVOIPContacts,
        SendInvitations,
        MobileTopUp
    }

    /**
     * Why an option is denied. All three texts stay null while it is allowed; action is only set
     * for denials that ask the user to wait for an action to finish.
     */
    class FilterResult {
        public String action;
        public String reason;
        public String suggestion;

        /**
         * This is the allowed result: action, reason and suggestion all stay null.
         */
        public FilterResult() {
        }

        /**
         * Use this for a denial. action stays null unless the user is asked to wait for an action
         * to finish.
         */
        public FilterResult(String action, String reason, String suggestion) {
            this.action = action;
            this.reason = reason;
            this.suggestion = suggestion;
        }
    }

    /**
     * Title, message and up to two buttons of an alert; a null button is not shown.
     */
    class DialogBuilderButtons {
        public String title;
        public String message;
        public DialogButton positiveButton;
        public DialogButton negativeButton;

        /**
         * Either button may be null to leave it out.
         */
        public DialogBuilderButtons(String title, String message, DialogButton positiveButton, DialogButton negativeButton) {
            this.title = title;
            this.message = message;
            this.positiveButton = positiveButton;
            this.negativeButton = negativeButton;
        }

        /**
         * A button's text and its click listener; a null listener just closes the dialog.
         */
        public static class DialogButton {
            public String text;
            public DialogInterface.OnClickListener listener;

            /**
             * A null listener gives a button that only closes the dialog.
             */
            public DialogButton(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }

    /**
     * One provider of the engine's provider list. Providers sort by label, ignoring case.
     */
    class ProviderItem implements Comparable<ProviderItem> {
        public int wxxProduct;
        public int brand;
        public int product;
        public String label;

        @Override
        public int compareTo(ProviderItem other) {
            // A null label sorts like an empty one, before every named provider. Case is ignored,
            // so "abc" and "ABC" tie.
            String own = label == null ? "" : label;
            String others = other.label == null ? "" : other.label;
            return own.compareToIgnoreCase(others);
        }

        /** The provider's name, as the provider list shows it and takes its index letter from. */
        @Override
        public String toString() {
            // Unlike compareTo, this returns null for a null label instead of an empty string.
            return label;
        }
    }

    enum ProviderListState {
        /**
         * Each state travels as its id, and fromInt reads the id back. Keep each id with its
         * state.
         */
        Idle(0),
        Receiving(1),
        Received(2);

        private final int id;

        ProviderListState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * An unknown value, such as -1 for a missing extra, reads as Idle.
         */
        public static ProviderListState fromInt(int id) {
            for (ProviderListState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Idle;
        }
    }

    enum CreationState {
        /**
         * The ids run from 0 in declaration order, and no lookup maps an id back to a state.
         */
        Idle(0),
        Creating(1),
        Asking_Validate_Code(2),
        Validating(3),
        Created(4),
        Wait_Request_New_Validate_Code_Result(5);

        private final int id;

        CreationState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The last balance text from the engine and whether it counts as low.
     */
    class BalanceInfo {
        /**
         * Both start unset, null and not low, until a balance is stored.
         */
        public String balance = null;
        public boolean lowBalance = false;
        private final UpdateListener listener;

        public BalanceInfo(UpdateListener listener) {
            this.listener = listener;
        }

        public interface UpdateListener {
        }
    }

    /**
     * Receives the answer to a URL request (auto-login or mobile top-up page).
     */
    interface IGetUrl {
        void IGetUrlSuccess(String url);

        void IGetUrlFailed();
    }

    interface VerificationListener {
        void onRequestFinished(VerificationEnums request);
    }

    /**
     * A number verification request: its number, its kind and, once completed, its result.
     */
    interface VerificationEnums {
        boolean isCompleted();

        String getNumber();

        /**
         * This is only meaningful once isCompleted returns true.
         */
        boolean isSuccess();

        /**
         * This is only meaningful once isCompleted returns true.
         */
        ResultCode getResultCode();

        VerificationType2 getType();

        /**
         * The text the engine sent with the result, null when none.
         */
        String getMessage();

        enum ResultCode {
            /**
             * Each id is fixed to its code, not to the declaration order, so codes can be added
             * without renumbering.
             */
            rcSuccess(0),
            rcUnknown(1),
            rcSystemError(2),
            rcAlreadyVerified(3),
            rcValidateInvalidCode(4),
            rcAccountLockVelocityExceeded(5),
            rcAccountUsernameVelocityExceeded(6),
            rcAccountCliVelocityExceeded(7),
            rcAutoverifyMaxAttemptsExceeded(8),
            rcAutoverifyNoFreeLinenumber(9),
            rcAutoverifyNoFreeCode(10);

            private final int id;

            ResultCode(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            /**
             * A code the app does not know reads as rcUnknown.
             */
            public static ResultCode fromId(int id) {
                // An unknown id and id 1 both read as rcUnknown, so after this lookup the two
                // cannot be told apart.
                for (ResultCode code : values()) {
                    if (code.id == id) {
                        return code;
                    }
                }
                return rcUnknown;
            }
        }

        enum VerificationType2 {
            /**
             * No fromId exists for these. Only getId maps a type to its number.
             */
            Unspecified(0),
            Text(1),
            PhoneCall(2),
            Validate(3),
            AutoVerify(4);

            private final int id;

            VerificationType2(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }
        }
    }

    /**
     * One in-app purchase attempt as the screens see it. A state is shown once: the screen
     * acknowledges it, and isStateAcknowledged stays true until the state changes again.
     */
    interface PurchaseState {
        /**
         * This marks the current state as shown. isStateAcknowledged stays true until the state
         * changes.
         */
        void acknowledgeState();

        boolean isStateAcknowledged();

        Status getState();

        String getErrorText();

        boolean isCancelled();

        boolean isInAppBillingNotPossible();

        boolean isBusy();

        enum Status {
            Idle,
            ResolvingBillingSupported,
            RequestingProductsList,
            CheckingProductAllowed,
            SelectProduct,
            RequestingPurchase,
            PurchaseOk,
            PurchaseFailed,
            Error,
            Cancelled,
            InAppBillingNotPossible
        }
    }

    interface Product {
        String getProductId();
    }

    /**
     * One feedback submission as the feedback screen sees it, acknowledged like PurchaseState.
     */
    interface Feedback {
        void cancel();

        /**
         * This works like PurchaseState.acknowledgeState: once for each state.
         */
        void acknowledgeState();

        boolean isStateAcknowledged();

        Status getState();

        enum Status {
            Idle,
            WaitResponse,
            Submitted,
            Error
        }
    }

    enum BannerType {
        None,
        WebClient,
        ThirdParty
    }

    enum UiScreen {
        LoginScreen,
        FullApp,
        NotifyingInFullApp
    }
}
