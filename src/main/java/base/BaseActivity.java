/*
 * The activity base: a LifecycleOwner whose events come from ReportFragment, with a saved-state
 * registry that is restored in onCreate, before the context listeners run and before the platform's
 * onCreate, and saved in onSaveInstanceState. Window work is handed to the Window (getDelegate),
 * which keeps no state of its own.
 */
package base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import app.savedstate.SavedStateController;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements LifecycleOwner {
    public final SavedStateController stateController = new SavedStateController();
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final List<ContextListener> contextListeners = new ArrayList<>();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public final void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    public Window getDelegate() {
        return getWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        stateController.performRestore(lifecycleRegistry, savedInstanceState);
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable();
        }
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateController.performSave(outState);
    }
}
