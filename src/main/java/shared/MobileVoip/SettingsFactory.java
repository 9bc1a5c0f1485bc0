package shared.MobileVoip;

import android.content.Context;

/**
 * Gives the settings store of a name; a typed store keeps the records of one type apart from
 * those of the other types under the same name.
 */
public class SettingsFactory
{
    public static SettingsStore getStore(String name, Context context)
    {
        return new SettingsStore(context, name);
    }

    /**
     * The preferences file is named name_type, for example ("contacts", "sip") gives
     * "contacts_sip". getStore("contacts_sip") therefore opens the same store.
     */
    public static SettingsStore getTypedStore(String name, String type, Context context)
    {
        return new SettingsStore(context, name + "_" + type);
    }
}
