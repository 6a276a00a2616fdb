/*
 * Keeps the activity's saved-state providers by key. save puts each provider's Bundle under its key
 * in the activity's outgoing state; restore keeps the incoming state so that each component can
 * consume its own Bundle once. StartStopObserver sets isAllowingSavingState between start and stop.
 */
package app.savedstate;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateRegistry {
    public boolean isAllowingSavingState;
    private final Map<String, SavedStateProvider> providers = new LinkedHashMap<>();
    private Bundle restoredState;

    public void registerSavedStateProvider(String key, SavedStateProvider provider) {
        providers.put(key, provider);
    }

    // The Bundle saved under key, or null; a second call for the same key gets null.
    public Bundle consumeRestoredStateForKey(String key) {
        if (restoredState == null) return null;
        Bundle state = restoredState.getBundle(key);
        restoredState.remove(key);
        return state;
    }

    void restore(Bundle savedState) {
        restoredState = savedState;
    }

    void save(Bundle outState) {
        for (Map.Entry<String, SavedStateProvider> entry : providers.entrySet()) {
            outState.putBundle(entry.getKey(), entry.getValue().saveState());
        }
    }
}
