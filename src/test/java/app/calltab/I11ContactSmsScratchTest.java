package app.calltab;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.DeviceContactsProvider;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsFragment;
import solredor.MobileVoip.AppRun;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import solredor.SmartVoip.R;

@RunWith(RobolectricTestRunner.class)
public class I11ContactSmsScratchTest
{
    @Test
    public void scratch()
    {
        DeviceContactsProvider device = DeviceContactsProvider.register();
        device.addContact("Bert Jansen", false, "+31687654321");
        MainActivity main = AppRun.startMain();
        AppRun.logOn("alice", "secret", 5f);
        main.findViewById(R.id.nav_contacts).performClick();
        AppRun.idle();
        main.findViewById(R.id.imagebuttoncontactfilter).performClick();
        ListView filters = ShadowDialog.getLatestDialog().findViewById(R.id.contact_filter_list);
        for (int i = 0; i < filters.getCount(); i++)
            if (AppRun.texts(filters.getAdapter().getView(i, null, filters)).contains("ALL Contacts")) filters.performItemClick(null, i, i);
        AppRun.idle();
        ListView list = main.findViewById(R.id.ListViewMultipleContact);
        AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("rows " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println(" r " + AppRun.texts(list.getAdapter().getView(i, null, list)));
        int pos = list.getAdapter().getCount() - 1;
        list.performItemClick(null, pos, pos);
        AppRun.idle();
        ContactDetailsFragment details = (ContactDetailsFragment) AppRun.shown(main, R.id.fragment_container)
                .getChildFragmentManager().findFragmentById(R.id.detail_pane);
        ListView numbers = details.getView().findViewById(R.id.ListViewPhoneList);
        System.out.println("numbers " + AppRun.texts(numbers));
        numbers.performItemClick(numbers.getChildAt(0), 0, 0);
        AppRun.idle();
        details.getView().findViewById(R.id.fab_sms_type).performClick();
        AppRun.idle();
        System.out.println("TEXTS " + AppRun.texts(main));
        ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
        System.out.println("to " + (to == null ? null : to.getObjects().size() > 0 ? to.getObjects().get(0).name + " " + to.getObjects().get(0).number : "none"));
    }
}
