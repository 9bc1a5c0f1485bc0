package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

/**
 * One row of the contact filter list: an icon, the filter label and whether it is the selected one.
 */
public class FilterItem {
    private Drawable icon;
    private String name;
    /**
     * Every item starts unselected. The list sets the selected one.
     */
    private boolean selected = false;

    public FilterItem(Drawable icon, String name) {
        this.icon = icon;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
