/*
 * Lets the owning SavedStateRegistry save state only between start and stop: ON_START sets
 * isAllowingSavingState and ON_STOP clears it.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class StartStopObserver implements LifecycleEventObserver {
    public final SavedStateRegistry owner;

    public StartStopObserver(SavedStateRegistry savedStateRegistry) {
        this.owner = savedStateRegistry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        SavedStateRegistry savedStateRegistry = this.owner;
        // Other events, such as ON_RESUME or ON_DESTROY, leave the flag unchanged.
        if (event == Lifecycle.Event.ON_START) {
            savedStateRegistry.isAllowingSavingState = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            savedStateRegistry.isAllowingSavingState = false;
        }
    }
}
