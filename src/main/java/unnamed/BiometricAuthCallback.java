/*
 * Bridges BiometricPrompt's outcome callbacks to MainActivity.deliverBiometricResultOnce, handing
 * on the flag and activity given at construction with each answer. Only success and error are
 * overridden, and the error's code and text are ignored. The other callbacks keep the platform's
 * empty defaults.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.atomic.AtomicBoolean;

import com.alrerex.mobilerepairing.MainActivity;

/**
 * A matching finger answers true and an error answers false. A finger that doesn't match leaves
 * the prompt open and answers nothing.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * Never read or set here; it is only handed on with each answer.
     */
    private final AtomicBoolean resultDelivered;
    private final MainActivity activity;

    public BiometricAuthCallback(AtomicBoolean resultDelivered, MainActivity activity) {
        this.resultDelivered = resultDelivered;
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        MainActivity.deliverBiometricResultOnce(resultDelivered, activity, true);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        MainActivity.deliverBiometricResultOnce(resultDelivered, activity, false);
    }
}
