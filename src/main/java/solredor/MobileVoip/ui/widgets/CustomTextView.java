/*
 * A TextView that loads its font from an asset file named by a string resource, picking the bold
 * font when the XML style resolves to bold and the regular one otherwise.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.log.Logger;

import solredor.SmartVoip.R;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyDefaultTypeface();
    }

    public CustomTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        applyDefaultTypeface();
    }

    private void applyDefaultTypeface() {
        // Only plain BOLD matches here, so bold-italic text gets the regular font.
        if(getTypeface().getStyle() == Typeface.BOLD) {
            setTypefaceFromAsset(getContext().getString(R.string.font_default_bold));
        } else {
            setTypefaceFromAsset(getContext().getString(R.string.font_default));
        }
    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded.
     */
    public boolean setTypefaceFromAsset(String fontName) {
        Typeface  tp = null;
        try {
            tp = Typeface.createFromAsset(getContext().getAssets(), fontName);
        } catch(Exception e) {
            Logger.error("MobileVoip", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(tp);
        return true;
    }
}
