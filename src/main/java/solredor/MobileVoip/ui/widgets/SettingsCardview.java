package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Card of the settings grid; settingId tells which setting the card stands for.
 */
public class SettingsCardview extends CardView {

    /**
     * This field is public and mutable, and stays 0 until it is assigned.
     */
    public int settingId;

    public SettingsCardview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
