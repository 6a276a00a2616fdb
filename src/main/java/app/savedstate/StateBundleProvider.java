/*
 * Supplies Bundles to a SavedStateRegistry in one of two modes set by the constructor. The
 * registry constructor registers itself under the Restarter key and saves its insertion-ordered
 * class names as a list under classes_to_restore. The activity constructor, used by MainActivity,
 * always saves an empty Bundle.
 */
package app.savedstate;

import android.os.Bundle;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class StateBundleProvider implements SavedStateProvider {
    // 0: class names to restore; 1: an activity whose delegate state is saved.
    public final int kind;
    /**
     * A LinkedHashSet when kind is 0, the BaseActivity when kind is 1; saveState casts it
     * according to kind.
     */
    public final Object payload;

    public StateBundleProvider(SavedStateRegistry registry) {
        this.kind = 0;
        this.payload = new LinkedHashSet();
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    public StateBundleProvider(BaseActivity activity) {
        this.kind = 1;
        this.payload = activity;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0:
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("classes_to_restore", new ArrayList((LinkedHashSet) this.payload));
                return bundle;
            default:
                Bundle bundle2 = new Bundle();
                ((BaseActivity) this.payload).getDelegate().getClass();
                return bundle2;
        }
    }
}
