/*
 * Holds an owner's SavedStateRegistry and joins it to the owner: performRestore attaches it to the
 * lifecycle through a StartStopObserver and hands it the restored state; performSave fills the
 * outgoing state.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

public final class SavedStateController {
    public final SavedStateRegistry registry = new SavedStateRegistry();

    public void performRestore(Lifecycle lifecycle, Bundle savedState) {
        lifecycle.addObserver(new StartStopObserver(registry));
        registry.restore(savedState);
    }

    public void performSave(Bundle outState) {
        registry.save(outState);
    }
}
