/*
 * Runs a two-pane account signup screen. The main pane holds a provider list and the detail pane
 * holds a signup form; in portrait only one of them shows at a time. Provider lists and
 * registration results arrive as broadcasts subscribed in registerBroadcastReceivers.
 * onProviderListState fills the list through ProviderAdapter, and onRegistrationResult reports the
 * outcome. Choosing a provider sets brand, product, wxxProduct and label, and the register button
 * sends these with the form values to userAccountHandler.createMobileUser once validateForm
 * passes. State is kept in the arguments bundle: saveState writes it, restoreState reads it in
 * onCreate, and onResume rebuilds the views from it.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.callcontrol.AppUserControl;
import app.callcontrol.ConfigStore;
import app.callcontrol.DialogBuilder;

import app.core.log.Logger;
import app.core.log.TraceLog;

import app.providers.ProviderDefinition;
import app.providers.ProviderRegistry;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.DebugLog;
import shared.MobileVoip.MobileApplication;

/**
 * Also acts as the token listener of countryView, so picking or clearing a country token updates
 * the country field and the phone prefix box.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigStore.CountryCode>  {

    /**
     * mainPane holds the provider list and detailPane holds the form. Item clicks, onBackPressed,
     * the labels button and updatePanes switch between them and keep detailVisible in step.
     */
    private View mainPane;
    private View detailPane;

    /**
     * Layout resource that onCreateView inflates; it must contain every view id looked up there.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_register_label;
    }

    /**
     * The adapter is replaced, not updated, each time showProviders runs.
     */
    private ListView providerList;
    /**
     * One dialog is shared by provider loading and registration progress. Whichever show method
     * runs next reuses it and overwrites its message, and dismissProgressDialog sets the field
     * back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null until a provider list is available. onResume asks for it with
     * getReceivedProviders(true), and the Received broadcast state asks again with false.
     */
    private ArrayList<DialogBuilder.ProviderItem> providers = null;
    private ProviderAdapter providerAdapter;
    /**
     * Set only by onResume when no product was chosen, so a default was assigned. In that mode the
     * form is shown first, Back leads to the list, and the labels button is visible on the form.
     */
    private boolean defaultWxxSet = false;
    /**
     * Set when a list arrives while the default is in use, so the provider hint is held back until
     * the user opens the list by Back or the labels button.
     */
    private boolean displayProviderHint = false;
    /**
     * True from the Receiving state of the provider list until resetWaiting runs; the labels
     * button uses it to re-show the loading dialog.
     */
    private boolean waitingForResult = false;
    private EditText userNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText emailField;
    private EditText phonePrefixField;
    private EditText phoneNumberField;
    /**
     * Shows the registration title formatted with the chosen label; set by item clicks,
     * updateSelectedProvider and onResume.
     */
    private TextView headerText;
    /**
     * Enabled or disabled by the terms checkbox listener; its first state comes from the layout.
     */
    private Button registerButton;
    private Button ratesButton;
    private Button labelsButton;
    private CheckBox termsCheckBox;
    private TextView termsText;
    private TextView policyText;

    //Country Tokenizer
    private CountryTextView countryView;
    /**
     * The selected country token. validateForm requires it, and the register click passes its
     * countryId. It survives recreation as a serializable in the arguments bundle.
     */
    private ConfigStore.CountryCode country = null;

    /**
     * -1 means no choice yet. onResume checks only wxxProduct for -1, and restoreState gives brand
     * and product 0 when their keys are missing.
     */
    private int brand = -1;
    private int product = -1;
    private int wxxProduct = -1;
    /**
     * Provider label. It is used in titles, analytics and to build legal and rates web addresses;
     * an empty or null value makes validateForm ask for a provider.
     */
    private String label = null;

    /**
     * Restored from the bundle and used only by onResume to refill the form. saveState stores the
     * current field text, not these fields.
     */
    private String userName = null;
    private String phoneNumber = null;

    /**
     * Tracks which pane is visible in portrait. saveState forces it true when any form field has
     * focus, so a recreated screen reopens on the form.
     */
    private Boolean detailVisible = false;

    @Override
    public void onTokenAdded(ConfigStore.CountryCode country) {
        // A token without a prefix is dropped (country goes back to null), so validateForm will
        // still ask for a country. A prefix of 44, for example, fills the prefix box with +44.
        this.country = country;
        if (this.country.prefix != null)
            phonePrefixField.setText("+" + this.country.prefix);
        else
            this.country = null;
    }

    @Override
    public void onTokenRemoved(ConfigStore.CountryCode country) {
        // Clearing the token also clears the prefix, so the register click no longer prepends an
        // old prefix.
        this.country = null;
        phonePrefixField.setText("");
    }

    /**
     * Starts with an empty arguments bundle so saveState always has somewhere to write, even
     * before any state exists.
     */
    public RegistrationFragment() {
        super();
        mTitle = "Registration";
        this.setArguments(new Bundle());
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure. It shows one warning
     * dialog per failure and returns false, so the register click sends nothing.
     */
    private boolean validateForm() {
        // An empty label means no provider was picked from the list and none was resolved from
        // wxxProduct.
        if (label == null || label.length() == 0) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        if (userNameField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        // The username must be 4 to 39 characters inclusive: "abc" fails here, a 39 character name
        // passes, and a 40 character name fails at the next check.
        if (userNameField.getText().toString().length() < 4) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        if (userNameField.getText().toString().length() > 39) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        if (passwordField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        // compareTo is exact and case-sensitive, so "Secret" and "secret" count as different
        // passwords.
        if (passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        if (emailField.getText().toString().length() == 0) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        if (!emailField.getText().toString().contains("@") || !emailField.getText().toString().contains(".")) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        // A country must be selected and must carry a name. The register click reads country.countryId
        // only after this passes.
        if ((country == null) || (country.name == null)) {
            getApp().userAccountHandler.showAlertDialog(
                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
            return false;
        }

        // The checkbox may be absent from a layout; when it is null the terms check is skipped.
        if (termsCheckBox != null) {
            if (!termsCheckBox.isChecked()) {
                getApp().userAccountHandler.showAlertDialog(
                        getBaseResources().getString(R.string.Global_DialogTitleWarning),
                        getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy),
                        new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                        null
                );
                return false;
            }
        }
        return true;
    }

    /**
     * Clears both the loading dialog and the waiting flag; called on the Idle and Received list
     * states and at the start of onRegistrationResult.
     */
    private void resetWaiting() {
        dismissProgressDialog();
        waitingForResult = false;
    }

    /**
     * A null list clears the list view. Otherwise a new adapter is built in which the provider
     * matching currentWxxId is grouped under a "*" header.
     */
    private void showProviders(ArrayList<DialogBuilder.ProviderItem> providers, int currentWxxId) {
        if (providers != null) {
            providerAdapter = new ProviderAdapter(getApp(), R.layout.listview_row_provider_item, providers, currentWxxId);
            providerList.setAdapter(providerAdapter);
            providerAdapter.notifyDataSetChanged();
        }
        else
            providerList.setAdapter(null);
    }

    private String getWebsiteUrl( String providerName )
    {

        final String workstring = providerName;

        if ( workstring.compareToIgnoreCase( "discountvoip uk" ) == 0 )
        {
            return "https://www.provider-alpha.example/";
        }

        if ( workstring.compareToIgnoreCase( "voipcheapcom" ) == 0 )
        {
            return "https://www.provider-beta.example/";
        }

        if ( workstring.compareToIgnoreCase( "voipcheapuk" ) == 0 )
        {
            return "https://www.provider-gamma.example/";
        }

        if ( workstring.compareToIgnoreCase( "sparvoip" ) == 0 )
        {
            return String.format( Locale.US, "https://www.%s.de/", providerName.replace(" ", "" ) );
        }

        if ( workstring.compareToIgnoreCase( "nonoh" ) == 0 )
        {
            return String.format( Locale.US, "https://www.%s.net/", providerName.replace(" ", "" ) );
        }

        return String.format( Locale.US, "https://www.%s.com/", providerName.replace(" ", "" ) );

    }

    /**
     * Sets the field back to null so the next show call builds a fresh dialog with its own title
     * and message.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Builds the provider's privacy or terms address, records an analytics event with the provider
     * name, and opens it in a viewer activity. A null or empty name uses a fixed fallback name.
     */
    private void openLegalPage(String providerName, boolean isPrivacyPolicy) {
        Uri uri;

        if ((providerName == null) || providerName.isEmpty()) {
            providerName = "examplecorp";
        }

        if (isPrivacyPolicy) {
            uri = Uri.parse(getWebsiteUrl( providerName ) + "privacy");
            mTracker.sendEventWithValue(
                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy),
                    providerName,
                    1L
            );
        }
        else {
            uri = Uri.parse(getWebsiteUrl( providerName ) + "terms_of_use");
            mTracker.sendEventWithValue(
                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse),
                    providerName,
                    1L
            );
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // When no activity resolves the intent, or starting it still throws
        // ActivityNotFoundException, the same warning toast appears near the top of the screen.
        if (BaseActivity.canHandleIntent(getBaseActivity(), intent)) {
            try {
                startActivity(intent);
            } catch ( ActivityNotFoundException e ) {
                Toast toast = Toast.makeText( getBaseActivity(), getString( R.string.Global_DialogTitleWarning ) + "\n\n" + getString( R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT );
                toast.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100 );
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText( getBaseActivity(), getString( R.string.Global_DialogTitleWarning ) + "\n\n" + getString( R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT );
            toast.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }

    }

    //
    // Restores state from stored arguments
    // MUST be called before OnCreateView, so don't touch UI here!
    //

    private void restoreState(@Nullable Bundle state) {
        // Keys mirror saveState. Brand and Product fall back to 0 when absent, while WxxProduct
        // falls back to -1 so onResume can tell that no provider was chosen and apply its default.
        if (state != null) {
            detailVisible = state.getBoolean("DetailVisible", false);
            brand = state.getInt("Brand");
            product = state.getInt("Product");
            wxxProduct = state.getInt("WxxProduct", -1);
            label = state.getString("Label");
            userName = state.getString("UserName");
            phoneNumber = state.getString("PhoneNumber");
            country = (ConfigStore.CountryCode) state.getSerializable("Country");
            defaultWxxSet = state.getBoolean("DefaultWxxSet");
            displayProviderHint = state.getBoolean("DisplayProviderHint");
        }
    }

    //
    // Save fragment state in the arguments bundle
    //

    private void saveState() {
        // Writes into the fragment's arguments bundle, not the outState passed to
        // onSaveInstanceState, so the values live as long as the fragment instance. It reads the
        // current field text, so the views must exist; onPause and onSaveInstanceState call it
        // only after onCreateView.
        Bundle state = getArguments();
        if (state != null) {
            if (headerText.hasFocus() || userNameField.hasFocus() || passwordField.hasFocus() || repeatPasswordField.hasFocus()
                    || phonePrefixField.hasFocus() || emailField.hasFocus() || phoneNumberField.hasFocus() || countryView.hasFocus()) {
                detailVisible = true;
            }
            state.putBoolean("DetailVisible", detailVisible);
            state.putInt("Brand", brand);
            state.putInt("Product", product);
            state.putInt("WxxProduct", wxxProduct);
            state.putString("Label", label);
            state.putString("UserName", userNameField.getText().toString());
            state.putString("PhoneNumber", phoneNumberField.getText().toString());
            state.putSerializable("Country", country);
            state.putBoolean("DefaultWxxSet", defaultWxxSet);
            state.putBoolean("DisplayProviderHint", displayProviderHint);
        }
    }

    /**
     * Resolves wxxProduct to a full provider. It searches the received list first and stops at the
     * first match. If there is no match it scans ProviderRegistry, where the last match wins
     * because that loop has no break. With no match anywhere, brand, product and label stay as
     * they were.
     */
    private void updateSelectedProvider() {
        boolean resetProvider = true;

        if (providers != null) {
            for (DialogBuilder.ProviderItem provider : providers) {
                if (provider.wxxProduct == wxxProduct) {
                    brand = provider.brand;
                    product = provider.product;
                    wxxProduct = provider.wxxProduct;
                    label = provider.label;
                    resetProvider = false;
                    break;
                }
            }
        }
        if (resetProvider) {
            for (ProviderDefinition curProvider : ProviderRegistry.getInstance().getProviders()) {
                if (curProvider.getWxxProduct() == wxxProduct) {
                    brand = curProvider.getBrand();
                    product = curProvider.getProduct();
                    wxxProduct = curProvider.getWxxProduct();
                    label = curProvider.getLabel();
                }
            }
        }
        // The header is left unchanged when no label is known, so it keeps whatever text the
        // layout or an earlier call set.
        if ((label != null) && (label.compareToIgnoreCase("") != 0)) {
            headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
        }
    }

    //
    // update detail pane and main pane according to last used configuration
    // MUST only be called after UI elements have been initialized!
    //

    private void updatePanes() {
        // Does nothing until both panes exist. In default mode the labels button is shown only
        // with the form, giving the user a way back to the list.
        if ((mainPane != null) && (detailPane != null)) {
            if (!detailVisible) {
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);
                if (defaultWxxSet && (labelsButton != null)) {
                    labelsButton.setVisibility(View.GONE);
                }
            } else {
                mainPane.setVisibility(View.GONE);
                detailPane.setVisibility(View.VISIBLE);
                if (defaultWxxSet && (labelsButton != null)) {
                    labelsButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * True means a provider list is loading: the waiting flag is set, but the loading dialog is
     * skipped in default mode because the form is what shows. False shows the registration
     * progress dialog, reusing an existing dialog and re-showing it if it was hidden.
     */
    private void showRegistrationProgress( boolean loadingProviders ) {
        if ( loadingProviders ) {
            waitingForResult = true;
            if (!defaultWxxSet) {
                showLoadingProgress();
            }
        } else {
            if ( progressDialog == null ) {
                progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                progressDialog.setTitle(getBaseResources().getString(R.string.hello));
                progressDialog.setMessage(getBaseResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            // Set again after show so that a dialog first built for loading switches to the
            // registration message.
            progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
        }
    }

    /**
     * Same dialog reuse as showRegistrationProgress, but with the loading message; used when the
     * list pane opens while providers are still arriving.
     */
    private void showLoadingProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.hello));
            progressDialog.setMessage(getBaseResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    private void showProviderHint() {
        String title = getResources().getString(R.string.RegistrationActivity_Hint);
        // The help text is a format string filled with the application's name.
        String message = String.format(getResources().getString(R.string.RegistrationActivity_ProviderHelp), getApp().getAppName());
        String okCaption = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);

        // The OK button goes in the fourth argument, the other button position from the warning
        // dialogs elsewhere in this class.
        getApp().userAccountHandler.showAlertDialog(
                title,
                message,
                null,
                new DialogBuilder.DialogBuilderButtons.DialogButton(okCaption, null)
        );
    }

    /**
     * Precomputes a map from list position to the header shown above that row: the first row of
     * each letter group, and the current provider under "*". For "Alpha", "apex", "Beta" with none
     * current, the map is {0:"A", 2:"B"}; letters are compared without regard to case, so "Alpha"
     * and "apex" share a header.
     */
    public class ProviderAdapter extends ArrayAdapter<DialogBuilder.ProviderItem> {

        private List<DialogBuilder.ProviderItem> items;
        private int layoutResource;
        private String lastIndexLetter = null;
        private String currentIndexLetter = null;
        /**
         * Counts only items that pass the null checks, and is used as the position key in
         * letterHeaders.
         */
        int itemCounter = 0;

        @SuppressLint("UseSparseArrays")
        HashMap<Integer, String> letterHeaders = new HashMap<>();

        public ProviderAdapter(Context context, int layoutResource, List<DialogBuilder.ProviderItem> items, int currentWxxId) {
            super(context, layoutResource, items);
            this.layoutResource = layoutResource;
            this.items = items;

            // Headers are built once in the constructor, so the list passed in must not be
            // reordered afterwards or the headers will mark the wrong rows.
            for (DialogBuilder.ProviderItem item : items) {
                if ((item != null) && (item.toString() != null)) {
                    if (item.wxxProduct == currentWxxId) {
                        currentIndexLetter = "*";
                    } else {
                        currentIndexLetter = item.toString().substring(0, 1);
                    }
                    // A new header starts whenever the letter differs from the previous item's. A
                    // current provider between two "A" items therefore gives "*" and then a second
                    // "A" header.
                    if ((lastIndexLetter == null) || (lastIndexLetter.compareToIgnoreCase(currentIndexLetter) != 0)) {
                        letterHeaders.put(itemCounter, currentIndexLetter);
                        lastIndexLetter = currentIndexLetter;
                    }
                    itemCounter++;
                }
            }
        }

        @Override
        public DialogBuilder.ProviderItem getItem(int n) {
            return items.get(n);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles the row view when one is given. Because a recycled row may carry an old header,
         * the header letter and line are set to visible or gone for every item.
         */
        @Override
        public View getView(int position, View listViewRow, ViewGroup parent) {
            View view;

            if (listViewRow == null) {
                LayoutInflater layoutInflater = getLayoutInflater(null);
                view = layoutInflater.inflate(layoutResource, null);
            } else {
                view = listViewRow;
            }

            View letterLine = view.findViewById(R.id.ProviderLine);
            TextView line1 = view.findViewById(R.id.TextViewProviderName);
            TextView letter = view.findViewById(R.id.TextViewIndexLetter);
            DialogBuilder.ProviderItem item = getItem(position);

            if (item != null) {
                line1.setText(item.label);
                if (letterHeaders.containsKey(position)
                        && (letterHeaders.get(position) != null)) {
                    letter.setVisibility(View.VISIBLE);
                    letterLine.setVisibility(View.VISIBLE);
                    // Stored letters are upper-cased only for display, so a lower-case first
                    // letter still shows as a capital.
                    letter.setText(letterHeaders.get(position).toUpperCase());
                } else {
                    letter.setVisibility(View.GONE);
                    letterLine.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    @Override
    public boolean onBackPressed() {
        Boolean handled = false;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In default mode the form comes first, so Back from the list goes to the form and
            // hides any loading dialog. Back while the form is already showing is not consumed.
            if (defaultWxxSet) {
                if (!detailVisible) {
                    if (waitingForResult) {
                        dismissProgressDialog();
                    }
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    handled = true;
                    detailVisible = true;
                }
            } else {
                // In normal mode Back from the form returns to the list and shows the hint that
                // was held back for this moment.
                if (detailVisible) {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;

                    if (displayProviderHint) {
                        showProviderHint();
                    }

                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Runs when the registration broadcast arrives. The progress dialog is cleared first whatever
     * the outcome. Analytics use the current activity, or the shared one when none is current, and
     * are skipped if both are null.
     */
    void onRegistrationResult(boolean success, int createError, String createErrorString, String createErrorHeader) {
        resetWaiting();
        BaseActivity activity = BaseActivity.currentActivity;
        if (activity == null) {
            activity = BaseActivity.sharedActivity;
        }

        if (success) {
            // Marks the host activity's result as OK and clears the pending registration flag
            // before the success dialog is shown.
            this.getActivity().setResult(Activity.RESULT_OK);
            getApp().accountSettings.setRegistrationPending(false);
            final AppUserControl userControl = getApp().userAccountHandler;
            final BaseActivity resultActivity = activity;
            if (resultActivity != null) {
                mTracker.sendEventWithValue(
                        resultActivity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        resultActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk),
                        resultActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );
                mTracker.sendEvent(
                        resultActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
                        resultActivity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk)
                );
            }
            getApp().userAccountHandler.showAlertDialog(
                    getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
                    String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameField.getText(), label),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Buying credit starts only if the user is logged on when the
                                    // button is pressed; otherwise the click does nothing.
                                    if (userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                                        if (resultActivity != null) {
                                            mTracker.sendEventWithValue(
                                                    resultActivity.getResources().getString(R.string.AnalyticsCategories_Registration),
                                                    resultActivity.getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                                    resultActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                    1L
                                            );
                                        }
                                        CLock.getInstance().myLock();
                                        userControl.startInAppPurchase();
                                        CLock.getInstance().myUnlock();
                                    }
                                }
                            }),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.close), null)
            );
            // Removes this fragment from the back stack by its tag right after the success dialog
            // is requested, so the dialog is shown over the screen underneath.
            getBaseActivity().popBackStackByTags(getFragmentTag());
        } else {
            // On failure the raw error string and code go to the debug log, and the header and
            // message from the broadcast are shown as they are.
            DebugLog.DebugLogWriter.write(
                    DebugLog.LogCategory.Creation,
                    String.format(Locale.US, "Create result: %s (%d)", createErrorString, createError)
            );
            if (activity != null) {
                mTracker.sendEventWithValue(
                        activity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );
                mTracker.sendEvent(
                        activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk)
                );
            }
            getApp().userAccountHandler.showAlertDialog(
                    createErrorHeader,
                    createErrorString,
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null
            );
        }
    }

    /**
     * Runs between CLock lock and unlock calls. The list state comes from an int extra that
     * defaults to -1 when missing. Idle clears waiting, Receiving shows loading progress, and
     * Received fetches the list and shows it.
     */
    public void onProviderListState(Intent intent) {
        CLock.getInstance().myLock();

        final DialogBuilder.ProviderListState listState = DialogBuilder.ProviderListState.fromInt(
                intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));

        switch (listState) {
            case Idle:
                resetWaiting();
                break;

            case Receiving:
                showRegistrationProgress(true);
                break;

            case Received:
                resetWaiting();

                // false here, against true in onResume; the flag's meaning is up to
                // userAccountHandler.
                providers = getApp().userAccountHandler.getReceivedProviders(false);

                if (providers != null) {
                    showProviders(providers, getApp().userAccountHandler.getCurrentProviderId());
                    // In default mode the form is visible, so the hint is held back until the list
                    // opens, and the default wxxProduct is resolved against the new list.
                    // Otherwise the hint shows at once.
                    if (defaultWxxSet) {
                        displayProviderHint = true;
                        updateSelectedProvider();
                    } else {
                        showProviderHint();
                    }
                }
                break;
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * Attached to both password fields, so the repeat field turns to the error colour or back
     * whichever field is edited. The comparison is the same exact one validateForm uses.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if(passwordField.getText().toString().compareTo(repeatPasswordField.getText().toString()) != 0)
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentTextIncorrect));
            else
                repeatPasswordField.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentText));
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);

        // On recreation the saved-instance bundle is replaced by the arguments bundle, because
        // saveState writes there. A first creation with a null bundle restores nothing and keeps
        // the field defaults.
        if (state != null) {
            state = getArguments();
        }

        // initialize class by restoring values from state bundle

        if (state != null) {
            restoreState(state);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.trace(this, "onCreateView - Start");

        // The title is replaced with the localized one once resources are available; the
        // constructor only sets a fixed English title.
        mTitle = getResources().getString(R.string.register_fragment_title);

        View view = inflater.inflate(RegistrationFragment.getLayoutIds(), container, false);

        // Swallow clicks on the root view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // initialize all settings fields

        providerList = view.findViewById(R.id.ListViewSelectLabel);
        mainPane = view.findViewById(R.id.main_pane);
        detailPane = view.findViewById(R.id.detail_pane);

        // A tap copies the chosen provider into brand, product, wxxProduct and label, updates the
        // header, and logs analytics for a non-empty label. In portrait it then switches to the
        // form.
        providerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selected_card, long l) {
                DialogBuilder.ProviderItem provider = providerAdapter.getItem(selected_card);

                brand = provider.brand;
                product = provider.product;
                wxxProduct = provider.wxxProduct;
                label = provider.label;

                if ((label != null) && (label.compareToIgnoreCase("") != 0)) {
                    headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
                    mTracker.sendEventWithValue(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected),
                            label,
                            1L
                    );
                }

                if (RegistrationFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                }
            }
        });

        headerText = view.findViewById(R.id.RegistrationTextViewHeader);
        userNameField = view.findViewById(R.id.RegistrationEditTextUserName);
        passwordField = view.findViewById(R.id.RegistrationEditTextPassword);
        repeatPasswordField = view.findViewById(R.id.RegistrationEditTextRepeatPassword);
        // The same watcher goes on both fields so the colour is checked after every edit to either
        // one.
        passwordField.addTextChangedListener(passwordWatcher);
        repeatPasswordField.addTextChangedListener(passwordWatcher);
        emailField = view.findViewById(R.id.RegistrationEditTextEmail);

        countryView = view.findViewById(R.id.textview_registration_country);

        // Pre-fills the email with the first account of the com.google type whose name looks like
        // an address with a 2 to 4 letter final part, matched without regard to case. If no
        // account matches, the field keeps its layout text.
        Account[] accounts = AccountManager.get(getApp()).getAccountsByType("com.google");
        for (Account account : accounts) {
            if (Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(account.name).matches()) {
                emailField.setText(account.name, TextView.BufferType.EDITABLE);
                break;
            }
        }

        // The country box takes a single token with no duplicates, offers suggestions after one
        // typed character, and moves focus on with the Next action.
        countryView.allowCollapse(true);
        countryView.allowDuplicates(false);
        countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);
        countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change sends an intent with the COUNTRY_CHANGED action that
                // registerBroadcastReceivers subscribes to, whose handler refreshes the suggestion
                // adapter.
                Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                RegistrationFragment.this.getBaseActivity().sendBroadcast(intent);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        phonePrefixField = view.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
        phoneNumberField = view.findViewById(R.id.RegistrationEditTextPhoneNumber);

        termsCheckBox = view.findViewById(R.id.checkBoxTermsPolicy);
        // Hides the keyboard, then enables the register button only while the box is checked. On
        // API 26 and up it commits autofill on check and cancels it on uncheck. Any failure while
        // getting the services or hiding the keyboard is ignored, so the button still follows the
        // box.
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutofillManager autofillManager = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        autofillManager = requireContext().getSystemService(AutofillManager.class);
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } catch (Exception e) {
                    // NOP
                }
                if (termsCheckBox.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (autofillManager != null) {
                            autofillManager.commit();
                        }
                    }
                    registerButton.setEnabled(true);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (autofillManager != null) {
                            autofillManager.cancel();
                        }
                    }
                    registerButton.setEnabled(false);
                }
            }
        });

        termsText = view.findViewById(R.id.textViewTerms);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label may be null or empty here; openLegalPage then uses its
                // fallback name.
                openLegalPage(label, false);
            }
        });

        policyText = view.findViewById(R.id.textViewPolicy);
        policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLegalPage(label, true);
            }
        });

        registerButton = view.findViewById(R.id.RegistrationButtonRegister);
        // After validation, builds the phone number. An empty field sends an empty string. The
        // prefix text is prepended unless the number already starts with it: prefix +44 with 7700
        // gives +447700, while +447700 is kept as it is. The result arrives later through the
        // registration broadcast.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {

                    String fullMobileNumber = "";

                    if (!(phoneNumberField.getText().toString().contentEquals(""))) {
                        if (!phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString())) {
                            fullMobileNumber = phonePrefixField.getText().toString() + phoneNumberField.getText().toString();
                        } else {
                            fullMobileNumber = phoneNumberField.getText().toString();
                        }
                    }

                    getApp().userAccountHandler.createMobileUser(
                            wxxProduct,
                            product,
                            brand,
                            userNameField.getText().toString(),
                            passwordField.getText().toString(),
                            country.countryId,
                            emailField.getText().toString(),
                            fullMobileNumber);

                    // Shown after the request is issued; onRegistrationResult dismisses it through
                    // resetWaiting.
                    showRegistrationProgress(false);
                }
            }
        });

        ratesButton = view.findViewById(R.id.RegistrationButtonRates);
        ratesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a null label triggers the warning; an empty label goes on to build an
                // address.
                if (label == null) {
                    getApp().userAccountHandler.showAlertDialog(
                            getBaseResources().getString(R.string.Global_DialogTitleWarning),
                            getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                            new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                            null
                    );
                } else {
                    Uri uri;
                    // Uses the same name rules as getWebsiteUrl but adds a mobile_info path for
                    // most names, and builds http addresses except for the first fixed one.
                    if (label.compareToIgnoreCase("discountvoip uk") == 0)
                        uri = Uri.parse("https://www.provider-alpha.example/rates");
                    else if (label.compareToIgnoreCase("voipcheapcom") == 0)
                        uri = Uri.parse("http://www.provider-beta.example/mobile_info/");
                    else if (label.compareToIgnoreCase("voipcheapuk") == 0)
                        uri = Uri.parse("http://www.provider-gamma.example/mobile_info/");
                    else if (label.compareToIgnoreCase("sparvoip") == 0)
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.de/mobile_info/", label.replace(" ", "")));
                    else if (label.compareToIgnoreCase("nonoh") == 0)
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.net/mobile_info/", label.replace(" ", "")));
                    else
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.com/mobile_info/", label.replace(" ", "")));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (BaseActivity.canHandleIntent(getBaseActivity(), intent)) {
                        try {
                            // The analytics event is sent before startActivity, so it is recorded
                            // even when the start then throws.
                            mTracker.sendEventWithValue(
                                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates),
                                    label,
                                    1L
                            );
                            getBaseActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            getApp().userAccountHandler.showAlertDialog(
                                    getBaseResources().getString(R.string.Global_DialogTitleWarning),
                                    getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                                    null
                            );
                        }
                    } else {
                        getApp().userAccountHandler.showAlertDialog(
                                getBaseResources().getString(R.string.Global_DialogTitleWarning),
                                getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                                null
                        );
                    }
                }
            }
        });

        // The button may be missing from the layout, so it is checked for null here and in
        // updatePanes. A click returns to the list and shows the loading dialog if providers are
        // still arriving, or else any held-back hint.
        labelsButton = view.findViewById(R.id.RegistrationButtonLabels);
        if (labelsButton != null) {
            labelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;
                    if (waitingForResult) {
                        showLoadingProgress();
                    } else if (displayProviderHint) {
                        showProviderHint();
                    }
                }
            });
        }

        TraceLog.trace(this, "onCreateView - End");

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running provider list request before the state is saved.
        getApp().userAccountHandler.stopProviderListRequest();
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Between CLock calls, a missing provider gets the fixed default 198 and default mode,
        // which opens the form. The list is then fetched if needed and shown; if it is not
        // available and the list pane is visible, the loading dialog appears instead.
        CLock.getInstance().myLock();

        if (wxxProduct == -1) {
            wxxProduct = 198;
            defaultWxxSet = true;
            detailVisible = true;
        }

        if (providers == null) {
            providers = getApp().userAccountHandler.getReceivedProviders(true);
        }

        if (providers != null) {
            showProviders(providers, getApp().userAccountHandler.getCurrentProviderId());
        } else if (!detailVisible){
            showRegistrationProgress(true);
        }

        // Resolves the default or restored wxxProduct to brand, product and label even when no
        // list is present, falling back to ProviderRegistry.
        updateSelectedProvider();

        // Re-shows registration progress when a create request is still in flight, for example
        // after the fragment was recreated during one.
        if (getApp().userAccountHandler.getRegistrationResult().mCreating) {
            showRegistrationProgress(false);
        }

        CLock.getInstance().myUnlock();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // A saved phone number wins. Otherwise the device line number is used when
                // READ_PHONE_STATE is not denied; before API 23 no check is made.
                if ((phoneNumber == null) || phoneNumber.isEmpty()) {
                    boolean permit = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getBaseActivity() != null) {
                            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                                Logger.warning("PERMISSION", String.format("[%s] Start() -> We've not been granted the READ_PHONE_STATE", this.getClass().getName()));
                                permit = false;
                            }
                        }
                    }
                    if (permit) {
                        String n = telephonyManager.getLine1Number();
                        if (n != null && !n.isEmpty()) {
                            phoneNumberField.setText(n);
                        }
                    }
                } else {
                    phoneNumberField.setText(phoneNumber);
                }

                // Strips a leading prefix so the prefix is not entered twice: prefix +44 and
                // number +447700 leave 7700. With an empty prefix box startsWith is true, but
                // substring(0) changes nothing.
                if (phoneNumberField.getText().toString().startsWith(phonePrefixField.getText().toString())) {
                    phoneNumberField.setText(phoneNumberField.getText().toString().substring(phonePrefixField.getText().toString().length()));
                }

                // Only when no country is restored, the SIM country code picks one. It is added as
                // a token and passed to onTokenAdded so the prefix box fills at once.
                if (country == null) {
                    String countryCode = telephonyManager.getSimCountryIso();

                    if ((countryCode != null) && !countryCode.contentEquals("")) {
                        country = getApp().configStorage.getCountryByIso(countryCode);
                        if (country != null) {
                            countryView.addObject(country);
                            onTokenAdded(country);
                        }
                    }
                }
            }

            if ((userName != null) && !userName.isEmpty()) {
                userNameField.setText(userName);
            }

            if ((label != null) && !label.isEmpty()) {
                headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
            }

            if (RegistrationFragment.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                updatePanes();
            }
        } catch (Throwable ex) {
            Logger.error("mobilevoip", "onCreate - Exception caught", ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // saveState writes to the arguments bundle, so nothing extra goes into the outState passed
        // here.
        super.onSaveInstanceState(state);
        saveState();
    }

    /**
     * Three subscriptions: provider list state, registration result and country change. Missing
     * registration extras become false and 0, and the two strings may be null before they reach
     * onRegistrationResult.
     */
    @Override
    protected void registerBroadcastReceivers(@NonNull BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                onProviderListState(intent);
            }
        });
        subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                boolean result = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int createError = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String createErrorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String createErrorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                onRegistrationResult(result, createError, createErrorString, createErrorHeader);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastHub.BroadcastListener() {
            @Override
            public void receive(Intent intent) {
                countryView.notifyAdapterChanged();
            }
        });
    }
}
