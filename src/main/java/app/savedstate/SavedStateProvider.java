/*
 * A component that hands its state to a SavedStateRegistry as a Bundle when the owner is saved.
 */
package app.savedstate;

import android.os.Bundle;

public interface SavedStateProvider {
    Bundle saveState();
}
