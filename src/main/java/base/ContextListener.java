/*
 * Restores the window delegate when the activity's context is available: it consumes the Bundle
 * that StateBundleProvider saved under "androidx:appcompat". The delegate keeps no state, so the
 * Bundle is taken and nothing more is done with it.
 */
package base;

public final class ContextListener {
    public final BaseActivity activity;

    public ContextListener(BaseActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable() {
        activity.stateController.registry.consumeRestoredStateForKey("androidx:appcompat");
    }
}
