/*
 * A customer-service feedback form that collects a username, an optional email, an issue type from
 * a spinner and up to 250 characters of text, then hands them to the app controller for sending.
 * onViewCreated fills the spinner, onCreateView wires the fields and buttons, and onResume
 * restores the chosen issue, fills in the username and sets the length limits. The controller
 * reports progress through the SUBMIT_FEEDBACK_UPDATE broadcast. updateSubmitState turns each new
 * state into a progress dialog, a thank-you toast that closes the screen, or a retry alert.
 * Feedback sending, cancelling, state checks and user lookups run between CLock myLock and
 * myUnlock inside try/finally.
 */
package app.callerid;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount.EIssueType;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.callcontrol.DialogBuilder;

import app.core.log.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmartVoip.R;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastHub;
import shared.MobileVoip.BroadcastSubscription;

public class FeedbackFragment extends BaseFragment
{
    /**
     * Built in the same order as the adapter, so a spinner position is also an index into this
     * list; the Retry handler relies on that.
     */
    private ArrayList<IssueItem>    issueItems;
    private ArrayAdapter<IssueItem> issueAdapter;
    private Spinner                 issueSpinner;

    private EditText                usernameField;
    private EditText                emailField;
    private EditText                feedbackField;

    private Button                  submitButton;
    private TextView                counterView;
    /**
     * Matches the 250-character LengthFilter set on the feedback field in onResume, so the counter
     * shown by updateCounter stays between 0 and 250.
     */
    final int        maxFeedbackLength = 250;

    /**
     * Null whenever no dialog exists. showProgress builds it on demand and dismissProgress clears
     * it, so the next progress phase gets a fresh dialog.
     */
    private ProgressDialog          progressDialog;

    /**
     * Static so that onCreateView can look up the layout without needing an instance.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_feedback;
    }

    /**
     * Pairs an issue type with the id of its description string. The spinner's ArrayAdapter shows
     * each item through toString.
     */
    public class IssueItem
    {
        private int  descriptionId;

        private EIssueType issueType;

        public IssueItem(EIssueType issueType, int descriptionId)
        {
            this.descriptionId = descriptionId;
            this.issueType = issueType;

        }

        // The issue type this dropdown item stands for.
        public EIssueType getIssueType()
        {
            return this.issueType;
        }

        // The text shown for this item in the dropdown.
        public String toString()
        {
            // Looks the text up on every call. An id of 0, which getIdentifier returns when no
            // resource matches, therefore only throws here, once the adapter draws the item.
            return getBaseResources().getString(descriptionId);
        }
    }

    /**
     * Default constructor
     */
    public FeedbackFragment()
    {
        super();

        mTitle = "Customer Service";

        // Gives the fragment an empty arguments bundle from the start, so that getArguments in
        // onPause and onResume is not null on the first pass.
        setArguments(new Bundle());
    }

    /**
     * Dismisses the dialog only if it is on screen, then drops the reference in every case so that
     * showProgress starts over.
     */
    private void dismissProgress()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = null;
        }
    }

    /**
     * Creates and configures the dialog only once per progress phase. Repeated WaitResponse
     * updates just re-show it if it is hidden and refresh its message.
     */
    private void showProgress()
    {
        if (progressDialog == null)
        {
            progressDialog =
                    new ProgressDialog(this.getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle));
            progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Outside touches are ignored, so only the back key cancels. That cancel reaches the
            // feedback sender through the listener below.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling changes the shared sender state, so it is done under the same
                    // lock that updateSubmitState uses to read that state.
                    CLock.getInstance().myLock();
                    try
                    {
                        getApp().controller.getFeedbackSender().cancel();
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }
                }
            });
            progressDialog.show();
        }

        if (!progressDialog.isShowing())
            progressDialog.show();

        // Runs on every call, including when the dialog already existed, so its message is set
        // again each time.
        progressDialog.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
    }


    /**
     * Called from onResume and from every feedback broadcast. It reacts to the sender's current
     * state at most once, because it acknowledges that state afterwards.
     */
    private void updateSubmitState()
    {
        // Obtain the necessary locks
        CLock.getInstance().myLock();
        try
        {
            DialogBuilder.Feedback submitState = getApp().controller.getFeedbackSender();

            // An acknowledged state was already handled. For example, if a Submitted broadcast has
            // already shown the toast and closed the screen, a later onResume does nothing.
            if (!submitState.isStateAcknowledged())
            {
                switch (submitState.getState())
                {
                    case Idle:
                    {
                        dismissProgress();

                        break;
                    }
                    case WaitResponse:
                    {
                        showProgress();

                        break;
                    }
                    case Submitted:
                    {
                        dismissProgress();
                        getApp().controller.showToast(getBaseResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

                        // Leaves the feedback screen by popping the back stack entries tagged with
                        // this fragment's tag.
                        getBaseActivity().popBackStackByTags(getFragmentTag());

                        break;
                    }
                    case Error:
                    {
                        dismissProgress();
                        // Offers two buttons. Retry resends the current form contents. Back has no
                        // listener, so it only closes the alert.
                        getApp().controller.showAlertDialog(
                                getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
                                getBaseResources().getString(R.string.FeedbackActivity_ProgressError),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(
                                        getBaseResources().getString(R.string.FeedbackActivity_ProgressRetry),
                                        new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Obtain the necessary locks
                                        CLock.getInstance().myLock();
                                        try
                                        {
                                            // Reads the fields again rather than reusing earlier
                                            // values, so edits made after the error are sent. The
                                            // issue is taken from issueItems at the spinner's
                                            // current position.
                                            getApp().controller.sendFeedback(usernameField.getText().toString(),
                                                    emailField.getText().toString(),
                                                    issueItems.get(issueSpinner.getSelectedItemPosition()).getIssueType(),
                                                    feedbackField.getText().toString());
                                        }
                                        finally
                                        {
                                            CLock.getInstance().myUnlock();
                                        }
                                    }
                                }),
                                new DialogBuilder.DialogBuilderButtons.DialogButton(
                                        getBaseResources().getString(R.string.FeedbackActivity_ProgressBack),
                                        null
                                ));
                        break;
                    }
                }

                // Runs after whichever case matched, including a state that no case covers, so
                // every observed state is consumed once.
                submitState.acknowledgeState();
            }
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Example: with 30 characters typed, 250 - 30 gives 220, shown as "220". Locale.US keeps the
     * digits Western Arabic whatever the device locale.
     */
    private void updateCounter(int maxFeedbackLength)
    {
        int charactersLeft = maxFeedbackLength - feedbackField.getText().toString().length();
        counterView.setText(String.format(Locale.US,"%d", charactersLeft));
    }

    //View created
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create the view
        View v = inflater.inflate(FeedbackFragment.getLayoutIds(), container, false);

        //Obtain the spinner to config issue selection
        issueSpinner = v.findViewById(R.id.issue_spinner);

        Drawable arrowSpinner = issueSpinner.getBackground();
        // Tints the spinner's background drawable, which includes its arrow, with the ContentImage
        // color using SRC_ATOP.
        arrowSpinner.setColorFilter(ContextCompat.getColor(getBaseActivity(),R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

        issueSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> arg0, View v,int position, long id)
                {
                // Logs only the height of the selected row view, or "-" when that view is null.
                // The selection itself is read later, when the form is submitted.
                Logger.log("FRAGMENT", "Height = " + (v != null ? Integer.toString(v.getHeight()) : "-"));
                }

                public void onNothingSelected(AdapterView<?> arg0)
                {
                }
            });

        usernameField = v.findViewById(R.id.Input_Username);
        // Shows the soft keyboard when the username field gains focus and hides it when focus
        // leaves. The email field below does the same.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    InputMethodManager imm= (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(usernameField.getWindowToken(),0);
                }
            }
        });
        emailField = v.findViewById(R.id.Input_Email);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
            }
        });

        feedbackField = v.findViewById(R.id.Input_Feedback);
        // This listener does nothing, so the feedback field keeps the default keyboard behaviour.
        feedbackField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean b)
                {
                }
            });

        // The counter changes only after an edit, so until the first keystroke it shows whatever
        // text the layout gives it.
        feedbackField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable editable)
            {
                updateCounter(maxFeedbackLength);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });


        submitButton = v.findViewById(R.id.Button_SubmitFeedback);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // The username and feedback text must be non-empty and an issue must be selected.
                // The email address is not checked and may be blank.
                if(!usernameField.getText().toString().equals("") && !feedbackField.getText().toString().equals("") &&  issueSpinner.getSelectedItem() != null){
                    // Obtain the necessary locks
                    CLock.getInstance().myLock();
                    try
                    {
                        // Both analytics events use an action of the form "<action> [ <issue type>
                        // ]", with the issue type's enum name inside the brackets.
                        mTracker.sendEventWithValue(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Feedback),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ "
                                        + ((IssueItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]",
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                        mTracker.sendEvent(
                                getBaseActivity().getResources().getString(R.string.FirebaseAnalyticsEvent_Customer_Service),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ "
                                        + ((IssueItem) issueSpinner.getSelectedItem()).getIssueType().toString() + " ]");

                        // Only starts the submission. The result arrives later through the
                        // SUBMIT_FEEDBACK_UPDATE broadcast and is handled by updateSubmitState.
                        getApp().controller.sendFeedback(usernameField.getText().toString(),
                                emailField.getText().toString(),
                                ((IssueItem) issueSpinner.getSelectedItem()).getIssueType(),
                                feedbackField.getText().toString());
                    }
                    finally
                    {
                        CLock.getInstance().myUnlock();
                    }

                }else {
                    // Reports one problem at a time, checking the username first, then the text,
                    // then the spinner. If both text fields are empty, only the username field
                    // gets focus.
                    if (usernameField.getText().toString().equals("")){
                        usernameField.requestFocus();

                        getApp().controller.showToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                    else if (feedbackField.getText().toString().equals("")){
                        feedbackField.requestFocus();

                        getApp().controller.showToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                    else{
                        getApp().controller.showToast(getBaseResources().getString(R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                }
            }
        });
        counterView = v.findViewById(R.id.Feedback_counter);

        // Setup the back icon
        FloatingActionButton fabe = v.findViewById(R.id.close_subview);
        fabe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The close button behaves exactly like the system back key.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Bundle b = getArguments();

        if (b != null)
        {
            // Stores the selection in the arguments bundle, which lives as long as the fragment
            // object, so onResume can restore it after a pause.
            b.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Update the submit state
        updateSubmitState();

        Bundle b = getArguments();

        if (b != null)
        {
            // If no position was stored, the issueTypeNotListed id is used directly as a spinner
            // position.
            int issueTypePos = b.getInt("IssueTypePos", EIssueType.issueTypeNotListed.getId());

            if (issueSpinner != null)
            {
                // onResume runs after onViewCreated, so by now the adapter is set and this
                // position refers to an issueItems entry.
                issueSpinner.setSelection(issueTypePos);
            }
        }
        // The max length of the username is 40, the max length of the feedback is 250

        // Obtain the necessary locks
        CLock.getInstance().myLock();
        try
            {
                // If the user is logged in
                if (getApp().controller.getUserState() == IUserAccount.UserState.LoggedOn)
                {
                    String username = getApp().controller.getUserName();

                    usernameField.setText(username != null ? username : "");
                    usernameField.setEnabled(false);

                }
                else
                {
                    usernameField.setText("");
                    usernameField.setEnabled(true);
                }
            }
        finally
            {
                CLock.getInstance().myUnlock();
            }
            // Usernames are capped at 40 characters and feedback text at 250, the same value as
            // maxFeedbackLength.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(40);
            usernameField.setFilters(FilterArray);

            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(250);
            feedbackField.setFilters(FilterArray);

            // Update the toolbar information
            getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves the position under the same key that onPause writes into the arguments.
        bundle.putInt("IssueTypePos", issueSpinner.getSelectedItemPosition());

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        issueItems = new ArrayList<>();

        // One dropdown item per issue type, described by its string resource
        for (EIssueType issueType : EIssueType.values())
        {
            // Finds each description by the resource name "FeedbackActivity_Enum_" plus the enum
            // constant's name. Every EIssueType constant therefore needs a string with that name.
            issueItems.add(new IssueItem(issueType, getBaseResources().getIdentifier("FeedbackActivity_Enum_" + issueType.name(),
                    "string", getPackageName())));
        }


            // The adapter wraps the issueItems list itself, which keeps spinner positions and list
            // indices aligned.
            issueAdapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_item, issueItems);
            issueSpinner.setAdapter(issueAdapter);
            issueAdapter.notifyDataSetChanged();

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        // Every SUBMIT_FEEDBACK_UPDATE broadcast runs updateSubmitState, which shows only the
        // newest state it has not yet acknowledged.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE",new BroadcastHub.BroadcastListener()
        {
            @Override
            public void receive(Intent intent)
            {
                updateSubmitState();
            }
        });
    }

}
