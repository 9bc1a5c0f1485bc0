/*
 * A RadioButton whose button graphic is the app's radiobutton drawable, set in both XML
 * constructors after the superclass has applied attributes, so it replaces any button drawable
 * given in XML.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.SmartVoip.R;

public class CustomRadioButton extends RadioButton {

    public CustomRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.setButtonDrawable(R.drawable.radiobutton);
    }
}
