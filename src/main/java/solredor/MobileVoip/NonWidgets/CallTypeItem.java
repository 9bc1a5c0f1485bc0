package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import app.callcontrol.DialogBuilder;
import app.callcontrol.PermissionDefs;

/**
 * One entry of the call-type menu: its icon, the R.id of the call type, its label, and the account
 * option and permission that allowed it.
 */
public class CallTypeItem {
    private Drawable icon;
    /**
     * The R.id of the call type, not a position in the menu.
     */
    private int id;
    private String name;
    private DialogBuilder.ContactsOption option;
    private PermissionDefs.Permission permission;

    public CallTypeItem(Drawable icon, int id, String name, DialogBuilder.ContactsOption option, PermissionDefs.Permission permission) {
        this.icon = icon;
        this.id = id;
        this.name = name;
        this.option = option;
        this.permission = permission;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }
}
