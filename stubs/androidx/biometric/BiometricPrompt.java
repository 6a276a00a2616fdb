/*
 * Stand-in for androidx.biometric's BiometricPrompt, which no registry here serves, and for the
 * device's biometric sensor behind it. Like the library's prompt, which shows through the activity's
 * UI, authenticate must be called on the main thread. There is no sensor here: authenticate always
 * reports, through the given executor, the no-hardware error, and never success.
 */
package androidx.biometric;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public static final int ERROR_HW_NOT_PRESENT = 12;

    private final Executor executor;
    private final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void authenticate(PromptInfo info) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("authenticate must be called on the main thread");
        executor.execute(() -> callback.onAuthenticationError(ERROR_HW_NOT_PRESENT, "No biometric hardware on this device"));
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) { }

        public void onAuthenticationSucceeded(AuthenticationResult result) { }

        public void onAuthenticationFailed() { }
    }

    public static class AuthenticationResult { }

    public static class PromptInfo {
        public static class Builder {
            public Builder setTitle(CharSequence title) { return this; }

            public Builder setSubtitle(CharSequence subtitle) { return this; }

            public Builder setNegativeButtonText(CharSequence text) { return this; }

            public PromptInfo build() { return new PromptInfo(); }
        }
    }
}
