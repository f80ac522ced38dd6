package app.channel2;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Receives the outcome of a biometric prompt.
 */
public interface AuthListener {
    void onSuccess(BiometricPrompt.AuthenticationResult result);

    /**
     * Failures arrive as an Exception, not as a biometric error code.
     */
    void onError(Exception error);
}
