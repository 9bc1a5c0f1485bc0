package app.callcontrol;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

/**
 * The app's settings storage: the engine's configuration storage plus the general and phone
 * specific values and the country list the app itself reads and writes.
 */
public interface ConfigStore extends IConfigurationStorage {

    /**
     * A country of the engine's country list: its name, numeric id and dialling prefix. Countries
     * sort by name.
     */
    class CountryCode implements Comparable<CountryCode>, Serializable {
        public String name;
        public int countryId;
        public String prefix;

        public CountryCode(String name, int countryId, String prefix) {
            this.name = name;
            this.countryId = countryId;
            this.prefix = prefix;
        }

        @Override
        public int compareTo(CountryCode other) {
            // A null name sorts after every named country and ties with another null. For example,
            // null against "Chad" gives 1 - 0 = 1.
            if (name == null || other.name == null) {
                return (name == null ? 1 : 0) - (other.name == null ? 1 : 0);
            }
            // Case is ignored, so "chad" and "Chad" compare as equal.
            return name.compareToIgnoreCase(other.name);
        }

        @Override
        public String toString() {
            // The lists show this text. A null name gives null here.
            return name;
        }
    }

    void setGeneralString(String key, String value);

    void setGeneralBool(String key, boolean value);

    void setPhoneString(String key, String value);

    String getGeneralString(String key, String defaultValue);

    boolean getGeneralBool(String key, boolean defaultValue);

    List<CountryCode> getCountries();

    CountryCode getCountryByCode(int countryId);

    CountryCode getCountryByIso(String countryIso);
}
