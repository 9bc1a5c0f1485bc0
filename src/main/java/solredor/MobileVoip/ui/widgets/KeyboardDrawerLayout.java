package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Drawer layout of the main screen that notices the soft keyboard: when the visible part of the
 * window shrinks by more than a quarter of the screen the keyboard counts as shown, and the
 * activity is told each time that changes.
 */
public class KeyboardDrawerLayout extends DrawerLayout {

    private boolean keyboardVisible = false;

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = getRootView().getHeight();
        // For example, a root view 2000 px high whose visible frame ends at 1200 leaves 800
        // hidden, more than 500, so the keyboard counts as shown.
        boolean visible = (screenHeight - visibleFrame.bottom) > screenHeight / 4;

        // Only changes are reported, not every layout pass; for a context that is not a
        // BaseActivity the state is tracked but nobody is told.
        if (visible != keyboardVisible) {
            keyboardVisible = visible;
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).notifyKeyboardVisibility(visible);
            }
        }
    }
}
