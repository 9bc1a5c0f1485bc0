package app.callcontrol;

import android.content.Context;

import solredor.SmartVoip.R;

import java.util.EnumSet;

/**
 * The app's feature flags. A flag is on when its code is listed in the integer array
 * enabled_permissions of the app's resources; the list is read once, at construction.
 */
public class PermissionSettings implements PermissionDefs {
    /**
     * The set is empty until the constructor fills it. A code listed twice counts once.
     */
    private final EnumSet<Permission> enabled = EnumSet.noneOf(Permission.class);

    public PermissionSettings(Context context) {
        // An empty array leaves every flag off.
        for (int code : context.getResources().getIntArray(R.array.enabled_permissions)) {
            enabled.add(Permission.fromCode(code));
        }
    }

    @Override
    public boolean isAllowed(Permission permission) {
        return enabled.contains(permission);
    }
}
