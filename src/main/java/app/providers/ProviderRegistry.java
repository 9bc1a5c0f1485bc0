package app.providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The providers built into the app, searched by the registration screen when the engine's
 * provider list does not hold the chosen product. The first commit names no built-in provider,
 * so the registry holds none and the engine's list is the only source.
 */
public class ProviderRegistry {
    private static ProviderRegistry instance = null;

    /**
     * Nothing adds to this list, so getProviders always returns an empty list.
     */
    private final List<ProviderDefinition> providers = new ArrayList<>();

    public static synchronized ProviderRegistry getInstance() {
        if (instance == null) {
            instance = new ProviderRegistry();
        }
        return instance;
    }

    public List<ProviderDefinition> getProviders() {
        // A read-only view of the backing list: callers cannot change it.
        return Collections.unmodifiableList(providers);
    }
}
