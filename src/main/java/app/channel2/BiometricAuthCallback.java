package app.channel2;

import android.hardware.biometrics.BiometricPrompt;
import android.util.Log;

/**
 * Adapts platform biometric prompt events to an AuthListener, turning every error into an
 * Exception. A non-match is only logged: the prompt stays open for another try.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

    public final AuthListener listener;

    public BiometricAuthCallback(AuthListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        String msg = "Biometric authentication error [" + errorCode + "]: " + errString;
        Log.e("FlutterSecureStorage", msg);
        // The error code survives only inside the message text, so the listener cannot branch on
        // it without parsing.
        listener.onError(new Exception(msg));
    }

    @Override
    public final void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        String msg = "Biometric authentication failed, user not recognized";
        Log.w("FlutterSecureStorage", msg);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        listener.onSuccess(result);
    }

}
