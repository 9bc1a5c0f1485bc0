/*
 * Runs the header bar of the contacts tab, with a search button, a search input, an add-contact
 * button and a filter button. Each edit in the input is saved in the static searchText and sent as
 * a contact-filter-changed broadcast. The add button opens the system new-contact screen, and the
 * filter button clears the search and positions a ContactFilterDialog beside itself. refreshPage
 * builds an intent with all three visibility flags set and hands it to showActionBarButtons, which
 * sets the visibilities and restores the saved search text. onCreateView must run first, because
 * it assigns every view and the popup that the other methods use.
 */
package app.calltab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterDialog;
import solredor.SmartVoip.R;

public class ContainerHeaderFragment extends BaseFragment
{
	//----------------------------------------------------------------------------------------------
	private ImageButton		searchButton;
	/**
	 * Hidden by showActionBarButtons unless saved search text exists, and shown again when the
	 * search button is clicked.
	 */
	private EditText		searchInput;
	private ImageButton		addContactButton;
	/**
	 * Obtained once per view creation in onCreateView; onPause dismisses it, so onPause relies on
	 * onCreateView having run.
	 */
	private ContactFilterDialog filterPopup;
	private ImageButton		filterContactButton;

	/**
	 * Static, so the text outlives this fragment's view and any other instance; afterTextChanged
	 * writes it on every edit and showActionBarButtons restores it into the input.
	 */
	private static String searchText;

	//----------------------------------------------------------------------------------------------
	public ContainerHeaderFragment()
	{
		Logger.debug("CONTAINER", "Constructor Container Footer Fragment");
	}

	//----------------------------------------------------------------------------------------------
	public final static ContainerHeaderFragment newInstance()
	{
		Logger.debug("CONTAINER", "ContainerHeaderFragment > newInstance");
		ContainerHeaderFragment containerHeaderFragment = new ContainerHeaderFragment();
		return containerHeaderFragment;
	}

	//----------------------------------------------------------------------------------------------
	private void showActionBarButtons(Intent intent)
	{
		// A null intent returns before any view is touched, so the current visibilities stay as
		// they were.
		if(intent == null)
		{
			Logger.error("MobileVOIP","Missing intent for showing ActionBar Buttons");
			return;
		}

		// Missing extras default to false, so a button is hidden unless its key is present and
		// true.
		Boolean searchButtonVisible = intent.getBooleanExtra("SearchButtonVisible", false);
		Boolean addContactButtonVisible = intent.getBooleanExtra("AddContactButtonVisible", false);
		Boolean filterContactButtonVisible = intent.getBooleanExtra("FilterContactButtonVisible", false);

		// The input is hidden first and shown again below only when search is enabled and the
		// saved text is non-empty.
		searchInput.setVisibility(View.GONE);

		Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "showActionBarButtons()" +
				" > search: " + Boolean.toString(searchButtonVisible) +
				", add contact: " + Boolean.toString(addContactButtonVisible) +
				", filter contact: " + Boolean.toString(filterContactButtonVisible));

		if (searchButtonVisible)
		{
			searchButton.setVisibility(View.VISIBLE);

			// Example: the user typed "ann" and the view was then recreated; searchText still
			// holds "ann", so setText puts it back and the input is shown. setText also fires the
			// TextWatcher, which broadcasts only if the new input held different text before.
			String aString = searchText;

			Logger.info("SEARCH", "SearchText: " + aString);
			if (aString == null || aString.length() == 0)
			{
				searchInput.setVisibility(View.GONE);
			}
			else
			{
				searchInput.setText(aString);
				searchInput.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With search disabled, an empty filter is passed to contactsPlugin; the static
			// searchText keeps its value.
			getApp().contactsPlugin.setFilter("");
			searchButton.setVisibility(View.GONE);
		}

		if (addContactButtonVisible)
		{
			addContactButton.setVisibility(View.VISIBLE);
		}
		else
		{
			addContactButton.setVisibility(View.GONE);
		}

		if (filterContactButtonVisible)
		{
			filterContactButton.setVisibility(View.VISIBLE);
		}
		else
		{
			filterContactButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the live input rather than the static searchText; returns false before onCreateView
	 * (searchInput is null) or when the input is empty.
	 */
	public boolean hasSearchText() {
		if (searchInput != null) {
			Editable editable = searchInput.getText();

			if (editable != null) {
				return !editable.toString().isEmpty();
			}
		}

		return false;
	}

	//----------------------------------------------------------------------------------------------
	public static int getLayoutIds()
	{
		return R.layout.fragment_container_header;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(getLayoutIds(), container, false);

		searchButton = ((ImageButton)view.findViewById(R.id.imagebuttonsearch));
		searchButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

		searchInput = ((EditText)view.findViewById(R.id.edittextsearchinput));

		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "onClick()" + " -> Search Contact");
				// Requesting focus triggers the focus listener below, which opens the soft
				// keyboard; the analytics event is counted with value 1.
				searchInput.setVisibility(View.VISIBLE);
				searchInput.requestFocus();

				mTracker.sendEventWithValue(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					1L);
			}
		});

		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// On focus loss the input is hidden only when empty, so a typed query stays on
				// screen; the keyboard is closed through the input's window token.
				if (!hasFocus)
				{
					searchInput.clearFocus();

					if (searchInput.getText() == null || searchInput.getText().length() == 0)
					{
						searchInput.setVisibility(View.GONE);
					}

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
				else
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_IMPLICIT asks for the keyboard as a non-forced request.
					imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		searchInput.addTextChangedListener(new TextWatcher()
		{
			// Per-watcher copy of the text before each edit, captured in beforeTextChanged and
			// compared in afterTextChanged.
			String previousText = "";

			@Override
			public void afterTextChanged(Editable s)
			{
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "afterTextChanged()" + " -> old: '" + previousText + "', " + "new: '" + s.toString() + "'");

				// Saved on every edit, whether or not the text changed, so showActionBarButtons
				// can restore it later.
				searchText = s.toString();

				// Broadcasts only on a real change: "an" to "ann" sends SearchText "ann", while
				// setText("") on an already empty input sends nothing.
				if (previousText.compareTo(s.toString()) != 0)
				{
					Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
					intent.putExtra("UpdateContacts", true);
					intent.putExtra("SearchText", s.toString());
					getBaseActivity().sendBroadcast(intent);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				previousText = s.toString();
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "beforeTextChanged()" + " -> s: '" + s + "'" + " " + "count: " + count + ", after: " + after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "onTextChanged()" + " -> s: '" + s + "'" + " " + "before: " + before + ", count: " + count);
			}
		});

		addContactButton = (ImageButton)view.findViewById(R.id.imagebuttoncontactadd);
		addContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		addContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "onClick()" + " -> Add Contact");
				// ACTION_INSERT on the contacts content URI requests the system new-contact
				// screen. canHandleIntent is checked first, and the catch still covers a start
				// that fails anyway, with a long toast.
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				if (BaseActivity.canHandleIntent(getBaseActivity(), intent))
				{
					try
					{
						mTracker.sendEventWithValue(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L);

						getBaseActivity().startActivity(intent);
					}
					catch (ActivityNotFoundException ex)
					{
						getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
					}
				}
				else
				{
					// No activity can handle the insert intent, so only a short toast is shown.
					getApp().userAccountHandler.showToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
				}
			}
		});

		filterPopup = ContactFilterDialog.show(getBaseActivity());
		filterContactButton = (ImageButton)view.findViewById(R.id.imagebuttoncontactfilter);
		filterContactButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		filterContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.debug("CONTAINER", "[" + getClass().getName() + "] > " + "onClick()" + " -> Filter Contact");

				// Clearing the text fires afterTextChanged, which sets searchText to "" and
				// broadcasts an empty filter if there was text; the input is then hidden.
				searchInput.setText("");
				searchInput.setVisibility(View.GONE);

				int[] location = new int[2];
				int statusBarHeight = getStatusBarHeight();
				v.getLocationOnScreen(location);

				mTracker.sendEventWithValue(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					1L);

				// Anchors the sheet at the button's top edge below the status bar and at its right
				// edge. Example: a button at screen (600, 120), 96 px wide and 96 px high, with a
				// 48 px status bar gives showActionSheet(72, 696, 96, navigationBarHeight).
				filterPopup.showActionSheet(location[1]  - statusBarHeight, location[0] + v.getWidth(), v.getHeight(), getNavigationBarHeight());
			}
		});

		// Shows all three buttons and restores saved search text before the view is returned.
		refreshPage(true);

		return view;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();
		Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > ");

		// Closes the filter popup so it does not stay open over a paused screen.
		filterPopup.dismiss();
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > ");

		// Re-applies button visibility and the saved search text on each resume.
		refreshPage(true);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void refreshPage(boolean visible)
	{
		// refreshPage(false) returns at once and skips super.refreshPage.
		if (!visible)
			return;

		super.refreshPage(visible);

		// The intent is never sent; it only carries the flags that showActionBarButtons reads.
		Intent intent = new Intent();
		intent.putExtra("ShowActionBarButtons", true);
		intent.putExtra("SearchButtonVisible", true);
		intent.putExtra("AddContactButtonVisible", true);
		intent.putExtra("FilterContactButtonVisible", true);

		showActionBarButtons(intent);
	}
}
