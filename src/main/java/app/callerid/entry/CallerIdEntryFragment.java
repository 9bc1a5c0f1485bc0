/*
 * Collects a phone number to verify as a caller ID. The user picks exactly one country token,
 * which fills the prefix field, types the number and picks a type; verify joins prefix and number,
 * stores them and the type on the parent VerificationDetailFragment, starts the
 * allowed-verification-types flow and moves the parent to its method step. On resume the fragment
 * can prefill from the parent's stored number by longest country-prefix match, and, if no country
 * is selected, falls back to the SIM country or the account's country. Country text changes send a
 * broadcast that this fragment also subscribes to, to refresh the country adapter.
 */
package app.callerid.entry;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.callcontrol.ConfigStore;
import app.callcontrol.DialogBuilder;
import app.core.log.Logger;

import solredor.MobileVoip.ui.fragments.details.VerificationDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * As token listener it keeps selectedCountry and the prefix field in step with the country view.
 */
public class CallerIdEntryFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigStore.CountryCode> {

  public static int getLayoutIds() {
    return R.layout.wizard_fragment_add_callerid_enterinformation;
  }

    //reference to the verification details fragment
  private VerificationDetailFragment parentDetails = null;

  private EditText phoneNumberInput;
  private EditText prefixInput;
  private solredor.MobileVoip.ui.widgets.CountryTextView countryView;
  private Button moreInfoButton;
  private Button verifyButton;
  private Spinner typeSpinner;
  private ArrayAdapter<CharSequence> typeAdapter;

  /**
   * Null means no usable country; verify refuses to continue while it is null.
   */
  private ConfigStore.CountryCode selectedCountry;
  /**
   * The three prefill fields are filled by prefillFromNumber and only used in onResume when
   * prefillEnabled is true.
   */
  private String prefillRemainder = null;
  private ConfigStore.CountryCode prefillCountry = null;
  private boolean prefillEnabled = false;

  /**
   * A country with a null prefix counts as no selection. Otherwise the prefix field gets a leading
   * plus, e.g. prefix "44" shows "+44".
   */
  @Override
  public void onTokenAdded(ConfigStore.CountryCode object) {
    selectedCountry = object;
    if (object.prefix != null) {
      prefixInput.setText("+" +selectedCountry.prefix);
      countryView.clearFocus();
    } else {
      selectedCountry = null;
    }
  }

  /**
   * Removing the token clears both the selection and the prefix text, so verify will refuse until
   * a new country is chosen.
   */
  @Override
  public void onTokenRemoved(ConfigStore.CountryCode token) {
    selectedCountry = null;
    prefixInput.setText("");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(getLayoutIds(), container, false);

    phoneNumberInput = (EditText) view.findViewById(R.id.phone_number);
    prefixInput = (EditText) view.findViewById(R.id.CallerIDPhoneNumberPrefix);
    verifyButton = (Button) view.findViewById(R.id.button_verify);
    moreInfoButton = (Button) view.findViewById(R.id.button_moreinfo);
    typeSpinner = (Spinner) view.findViewById(R.id.spinner_callerid_type);
    countryView = (CountryTextView) view.findViewById(R.id.textview_callerid_country);

      phoneNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

    // Spinner entries come from the array resource, and their text later goes to
    // PhoneNumberType.valueOf, so each entry must match an enum constant name exactly or valueOf
    // throws IllegalArgumentException.
    typeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array, R.layout.dropdown_item);
    typeSpinner.setAdapter(typeAdapter);
    typeSpinner.getBackground().setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
    countryView.allowCollapse(true);
    countryView.allowDuplicates(false);
    countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // One token and no duplicates means at most one country can be selected.
    countryView.setTokenLimit(1);
    countryView.setTokenListener(this);
    // Suggestions start after the first typed character.
    countryView.setThreshold(1);
    countryView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change sends this broadcast; the subscription in registerBroadcastReceivers
        // answers it by refreshing the country adapter.
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
        getBaseActivity().sendBroadcast(intent);
      }

      @Override
      public void afterTextChanged(Editable editable) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }
    });

    verifyButton.setOnClickListener(new View.OnClickListener() {
      /**
              * @see android.view.View.OnClickListener#onClick( android.view.View )
              */
      @Override
      public void onClick( final View view )
      {
          // Checks run in order (country, then number, then type), and each failure shows a long,
          // centred toast and stops.
          if(selectedCountry != null) {

              String phone = phoneNumberInput.getText().toString();
              if (phone != null && !phone.isEmpty()) {
                  // The prefix text already holds the plus, so "+44" with "2071234567" gives
                  // "+442071234567".
                  phone = prefixInput.getText().toString() + phone;
                  UserAccount.PhoneNumberType pnt = UserAccount.PhoneNumberType.Unspecified;
                  // getSelectedItem returns null only when the spinner has no entries.
                  if (typeSpinner.getSelectedItem() != null) {
                      pnt = UserAccount.PhoneNumberType.valueOf(typeSpinner.getSelectedItem().toString());
                      mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                      // The parent gets the full number and the prefix separately.
                      parentDetails.setPhoneNumberAndPrefix(phone, prefixInput.getText().toString());
                      parentDetails.setPhoneNumberType(pnt);

                      // The verification-types flow starts before the parent switches to the
                      // method step.
                      getApp().userAccountHandler.startAllowedVerificationTypesFlow(phone);
                      parentDetails.showSelectMethodStep();

                  } else {
                      getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), Toast.LENGTH_LONG, Gravity.CENTER);
                  }
              } else {
                  getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), Toast.LENGTH_LONG, Gravity.CENTER);
              }
          }
          else
              getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), Toast.LENGTH_LONG, Gravity.CENTER);

          }
    });

    moreInfoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
        // The lock covers building and showing the dialog and is released in finally even if
        // either throws.
        CLock.getInstance().myLock();
        try {
            // Formats with Locale.US, inserting the current account's user name into the long
            // phone-format message.
            getApp().userAccountHandler.showAlertDialog(getBaseResources().getString(R.string.RegistrationActivity_Moreinfo), String.format(Locale.US, getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong),
                    getApp().userAccountHandler.getCurrentAccountInfo().sUserName),
                    new DialogBuilder.DialogBuilderButtons.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }),null);
        } finally {
            CLock.getInstance().myUnlock();
        }
      }
    });

    return view;
  }

  /**
   * Both setters must run before onResume to affect prefilling; a parent set here is not replaced
   * in onAttach.
   */
  public void setParentDetails(VerificationDetailFragment fragment){parentDetails = fragment;}
  public void setPrefillEnabled(boolean param) {prefillEnabled = param;}
  //split the parent's phone number into the longest matching country code and the remainder
  private void prefillFromNumber()
  {

      // Does nothing without a parent or a stored number; with no matching prefix the earlier
      // prefill values are left as they were.
      if(parentDetails != null)
      {
          String inPhoneNumber = parentDetails.getPhoneNumber();
          if(inPhoneNumber != null && !parentDetails.getPhoneNumber().isEmpty()) {

              // Removes the plus before normalizing, e.g. "+44 20 7123" becomes "44207123".
              String normalizedPhoneNumber = PhoneNumberUtils.normalizeNumber(inPhoneNumber.replace("+",""));
              // The cast requires getCountries to return an ArrayList.
              ArrayList<ConfigStore.CountryCode> knownCodes = (ArrayList<ConfigStore.CountryCode>) getApp().configStorage.getCountries();
              ConfigStore.CountryCode m_lastSelected = null;

              // Keeps the longest matching prefix: for "1242..." both "1" and "1242" match and
              // "1242" wins; on equal lengths the first one seen stays, because the comparison is
              // strict.
              for (ConfigStore.CountryCode code : knownCodes) {
                  if (code.prefix != null && normalizedPhoneNumber.startsWith(code.prefix)) {
                      if (m_lastSelected == null || m_lastSelected.prefix.length() < code.prefix.length())
                          m_lastSelected = code;
                  }
              }
              if (m_lastSelected != null) {
                  // E.g. "442071234567" with prefix "44" leaves remainder "2071234567".
                  prefillRemainder = normalizedPhoneNumber.substring(m_lastSelected.prefix.length());
                  prefillCountry = m_lastSelected;
              }
          }
      }
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Falls back to the parent fragment; the cast throws ClassCastException if that parent is some
    // other type.
    if(parentDetails == null)
    parentDetails = (VerificationDetailFragment) this.getParentFragment();

  }

@Override
  public void onResume() {
    super.onResume();

    //attempt to restore entered information
      if(prefillEnabled) {
          prefillFromNumber();

          // Prefill applies only when a remainder, a country and a stored type are all present;
          // otherwise the fields stay as they are.
          if(prefillRemainder != null && !prefillRemainder.isEmpty() && prefillCountry != null && parentDetails.getPhoneNumberType() != null) {

              typeSpinner.setSelection(getSpinnerItemIndex(typeSpinner, parentDetails.getPhoneNumberType().toString()));
              phoneNumberInput.setText(prefillRemainder);
              countryView.addObject(prefillCountry);
          }
      }

    try
    {
      //get the country code based on carrier
      TelephonyManager manager = (TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      // The carrier or account fallback runs only while no country is selected.
      if (manager != null && selectedCountry == null)
      {
        String country = manager.getSimCountryIso();
        // An empty SIM ISO code means no carrier information, so the account's country code is
        // used instead.
        if (country != null && !country.contentEquals(""))
        {
          //we have the country code based on carrier
          selectedCountry = getApp().configStorage.getCountryByIso(country);
        }
        else
        {
          //No carrier info found, use the account's current country code
          int code;
          // Taken under the same lock as the more-info dialog, and released in finally.
          CLock.getInstance().myLock();
          try {
            code = UserAccount.getInstance().GetCurrentCountryCode();
          } finally {
            CLock.getInstance().myUnlock();
          }
          selectedCountry = getApp().configStorage.getCountryByCode(code);
        }

        // Either lookup can return null, in which case no token is added.
        if(selectedCountry != null) {
          countryView.addObject(selectedCountry);
          // Calling onTokenAdded here makes sure the selection and prefix field are set.
          onTokenAdded(selectedCountry);
        }
      }
    }
    catch (Throwable e)
    {
      // Any Throwable is logged and swallowed so resume finishes; the log text says onCreate
      // although this runs in onResume.
      Logger.d("mobilevoip", "onCreate - Exception caught", e);
    }
  }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        super.registerBroadcastReceivers( broadcastSubscription );
        // Pairs with the broadcast sent from the country view's text watcher.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                countryView.notifyAdapterChanged();
            }
        });
    }

    @Override
  public void onDetach(){
    super.onDetach();

    // Cleared on detach, so the next onAttach resolves the parent again.
    parentDetails = null;

  }
}
