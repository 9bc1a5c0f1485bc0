/*
 * Replaces the toggle's arrow icon with a drawable that paints the normal arrow and, when enabled,
 * a filled circle with optional centred text at its top right corner. The setters write straight
 * into that drawable and call invalidateSelf so the next frame shows the change, and they can run
 * in any order.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle of the action bar whose icon can carry a round badge with a short text (the number
 * of unread notifications).
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    private BadgeDrawable badgeDrawable;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        badgeDrawable = new BadgeDrawable(activity);
        // Needs the toggle built by super() first; from then on the toggle draws this drawable
        // instead of its own arrow.
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.badgePaint.setColor(color);
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.enabled = enabled;
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badgeDrawable.text = text;
        badgeDrawable.invalidateSelf();
    }

    private static class BadgeDrawable extends DrawerArrowDrawable {
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean enabled = false;
        private String text = "";

        BadgeDrawable(Context context) {
            super(context);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            // The arrow is painted first so the badge lies over it.
            super.draw(canvas);
            if (!enabled) {
                return;
            }

            // The badge sits on the top right corner of the icon.
            Rect bounds = getBounds();
            // Bounds 48 px wide give radius 12 and a centre 12 px in from the right edge and 12 px
            // below the top.
            float radius = bounds.width() / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, badgePaint);

            if (text != null && !text.isEmpty()) {
                textPaint.setTextSize(radius * 1.5f);
                // ascent is negative, so this moves the baseline down until the glyphs are centred
                // on y: ascent -14 and descent 4 give a baseline at y + 5.
                canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
        }
    }
}
