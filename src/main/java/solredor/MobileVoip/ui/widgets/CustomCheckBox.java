/*
 * A CheckBox whose button graphic is the app's checkbox drawable, set in both XML constructors
 * after the superclass has applied the view's attributes and style.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.SmartVoip.R;

public class CustomCheckBox extends CheckBox {

    public CustomCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.setButtonDrawable(R.drawable.checkbox);
    }
}
