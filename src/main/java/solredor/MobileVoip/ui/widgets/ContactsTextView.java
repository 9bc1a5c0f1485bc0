/*
 * Token input for picking call recipients: each accepted recipient is drawn as a chip inflated
 * from the selected-contact layout, and text that matches no suggestion is still turned into a
 * recipient.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callcontrol.CallEventListener;

import com.tokenautocomplete.TokenCompleteTextView;
import solredor.SmartVoip.R;

public class ContactsTextView extends TokenCompleteTextView<CallEventListener.Recipient> {

    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflated against the parent for layout params but not attached; only the recipient's name is
     * shown.
     */
    @Override
    protected View getViewForObject(CallEventListener.Recipient p) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView)l.inflate(R.layout.contactslistview_selected, (ViewGroup) getParent(), false);
        view.setText(p.name);

        return view;
    }

    /**
     * Free text fills both of the first two constructor arguments, with null for the third.
     */
    @Override
    protected CallEventListener.Recipient defaultObject(String completionText) {
        return new CallEventListener.Recipient(completionText, completionText, null);
    }
}
