/*
 * Shows a list of contact filters as a pop-up anchored to a button and reports the user's choice
 * by broadcast. show creates the instance, whose constructor builds the dialog, the filter items
 * and the click handler at once; showActionSheet must then be called with the anchor's geometry to
 * place and display it. Picking a named row sends an analytics event and a filter broadcast, then
 * cancels the dialog; closing after showActionSheet also broadcasts that the selector is gone. The
 * filter strings come from one of two resource arrays, chosen by the account's application type.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.ContactFilterAdapter;
import app.callcontrol.ContactsApi;
import app.core.log.Logger;

import solredor.MobileVoip.NonWidgets.FilterItem;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.SmartVoip.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

public class ContactFilterDialog {

    private BaseActivity activity = null;
    private ArrayList<FilterItem> filters = null;
    private Dialog dialog = null;


    /**
     * Replaced by each call to show, so it refers to the most recently created dialog.
     */
    private static ContactFilterDialog instance;

    protected ContactFilterDialog(BaseActivity a) {

        activity = a;


        createDialog();
    }

    /**
     * Builds the dialog and its list once per instance; showActionSheet only positions and shows
     * it.
     */
    private void createDialog() {
        // custom dialog
        dialog = new Dialog(activity, R.style.AppTheme_ActionSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_contactfilter_selector);

        filters = buildFilterList();

        // The current contact view's ordinal is the row to pre-select. For the application type
        // that loads the novoip array, ordinal 3 is moved to row 2, the third row. Any ordinal at
        // or past the list size makes filters.get throw.
        ContactsApi.ContactView selectedView = activity.getMobileVoipApplication().contactsPlugin.getCurrentContactView();
        int pos = selectedView.ordinal();
        if (activity.getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi && pos == 3)
            pos = 2;

        filters.get(pos).setSelected(true);
        Logger.debug("FILTER", "[" + ContactFilterDialog.class.getName() + "] > createDialog(),selectedView: " + selectedView.name() + ", pos: " + selectedView.ordinal());


        final ContactFilterAdapter adapter = new ContactFilterAdapter(activity, android.R.layout.simple_spinner_item, filters);

        ListView list = (ListView) dialog.findViewById(R.id.contact_filter_list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                // Rows with a null or empty name only close the dialog; otherwise the adapter
                // highlight moves to the clicked row before anything is sent.
                final FilterItem selectedItem = (FilterItem)parent.getItemAtPosition(i);
                if(selectedItem != null && selectedItem.getName()!= null && !selectedItem.getName().isEmpty())
                {
                    adapter.setSelectedPosition(i);
                    adapter.notifyDataSetChanged();

                    // Skipped when the application instance is not set; the action text is the
                    // begin string, the filter name and the end string joined.
                    MobileApplication app = MobileApplication.instance;
                    if(app != null) {
                        app.getServiceManager().sendEventWithValue(
                                activity.getResources().getString(R.string.AnalyticsCategories_Contacts),
                                activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterBegin) + selectedItem.getName() + activity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterEnd),
                                activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                    }

                    // The extra carries the row's display text from the string array, not an
                    // index, so receivers must compare against those same strings.
                    Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                    intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", selectedItem.getName());
                    activity.sendBroadcast(intent);
                }

                dialog.cancel();
            }
        });
    }

    /**
     * Creates a new dialog on every call and keeps it in instance; nothing appears until
     * showActionSheet is called.
     */
    public static ContactFilterDialog show(BaseActivity a) {
        return (instance = new ContactFilterDialog(a));
    }

    /**
     * Builds one unselected item per string, each with the unchecked radio icon. The shared CLock
     * is held for the whole build and released in finally even if a resource lookup throws.
     */
    public ArrayList<FilterItem> buildFilterList() {
        CLock.getInstance().myLock();

        ArrayList<FilterItem> list = new ArrayList<>();
        try {

            String[] tmpStrings = null;
            if (activity.getMobileVoipApplication().userAccountHandler.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
                tmpStrings = activity.getResources().getStringArray(R.array.possible_contact_filters_novoip);
            } else {
                tmpStrings = activity.getResources().getStringArray(R.array.possible_contact_filters);
            }

            if (tmpStrings != null) {
                for (int i = 0; i < tmpStrings.length; i++) {


                    Drawable icon = activity.getDrawableById(R.drawable.btn_radio_unchecked_24dp);

                    list.add(new FilterItem(icon, tmpStrings[i]));
                }
            }

        } finally {
            CLock.getInstance().myUnlock();
        }

        return list;
    }

    /**
     * Cancelling triggers the gone broadcast only if showActionSheet has already set the dismiss
     * listener.
     */
    public void dismiss() {
        dialog.cancel();
    }

    /**
     * button_x, button_y and key_height describe the anchor button in pixels; controls_height is
     * space reserved at the screen bottom. The dialog opens below the button when it fits,
     * otherwise above it.
     */
    public void showActionSheet(int key_height, int button_x, int button_y, int controls_height) {

        Display mDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Point size = new Point();
        mDisplay.getMetrics(displaymetrics);
        mDisplay.getSize(size);
        // applyDimension with DIP multiplies by density and the next line divides by it again, so
        // dpHeight ends as the row height in pixels; e.g. 48 px at density 3 becomes 144, then 48.
        float dpHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, activity.getResources().getDimension(R.dimen.spinner_line_height), displaymetrics);
        dpHeight /= displaymetrics.density;
        // One row per filter, e.g. 48 px times 4 filters gives 192; 0 if the list is missing.
        int dialog_height = (int) (dpHeight * (filters != null ? filters.size() : 0));
        int y = 0;
        // If key bottom plus dialog height would pass the screen height minus the controls, y
        // becomes button_y minus dialog height. Example: 1500 + 100 + 192 > 1920 − 200.
        if (button_y + key_height + dialog_height > size.y - controls_height)
            //gornja strana
            y = button_y - dialog_height;
        else
            //donja strana
            y = button_y + key_height;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // START|TOP gravity makes x and y offsets from the window's top-left corner.
        wlp.gravity = Gravity.START | Gravity.TOP;
        // Puts the dialog's left edge the selection width plus 4 px left of button_x, e.g.
        // button_x 1000 and width 300 give x 696.
        wlp.x = button_x - (int)activity.getResources().getDimension(R.dimen.contactfilter_selection_width) - 4; //x position
        wlp.y = y;

        // Set here rather than in createDialog, so it fires on item clicks, outside touches and
        // dismiss only once showActionSheet has run.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                activity.sendBroadcast(intent);
            }
        });
        Logger.debug("FILTER", "[" + ContactFilterDialog.class.getName() + "] > showActionSheet(), x: " + wlp.x + ", y: " + wlp.y);
        dialog.show();
    }
}
