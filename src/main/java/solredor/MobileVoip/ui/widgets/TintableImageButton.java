/*
 * An ImageButton that changes its look while pressed: touch down sets the pressed background
 * colour and release or cancel restores a transparent one. A color filter is added on down and
 * cleared on release only when the tintOnPress attribute is false. Events still go to the
 * superclass afterwards, so click handling is unchanged.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import solredor.SmartVoip.R;

public class TintableImageButton extends ImageButton {

    boolean tintOnPress = false;

    public TintableImageButton(Context context, final AttributeSet atrs) {
        super(context, atrs);
        readStyleAttributes(context, atrs,0);
    }

    /**
     * Reads the first attribute of R.styleable.TintableImageButton, which defaults to false.
     */
    private void readStyleAttributes(Context context, AttributeSet attuibiutes, int defStyle) {
        // The only constructor passes 0 as the default style.
        TypedArray a = context.obtainStyledAttributes(attuibiutes, R.styleable.TintableImageButton, defStyle, 0);

        tintOnPress = a.getBoolean(0, false);

        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if(!tintOnPress) setColorFilter(ContextCompat.getColor(this.getContext(), R.color.ButtonPressedTextTint));;
                setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.DialpadPressed));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(!tintOnPress) clearColorFilter();
                setBackgroundColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));
                break;
        }
        // Returning the superclass result keeps the normal pressed state and click callbacks.
        return super.onTouchEvent(motionEvent);
    }
}
