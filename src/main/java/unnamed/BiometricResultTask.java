/*
 * Carries one biometric outcome to the CallResult held in MainActivity.pendingBiometricResult.
 */
package unnamed;

import com.alrerex.mobilerepairing.MainActivity;

/**
 * Runs on the UI thread. Takes the waiting biometricAuth call and clears it, so that a later call
 * can open a new prompt, then answers it.
 */
public final class BiometricResultTask implements Runnable {
    private final MainActivity activity;
    private final boolean success;

    public BiometricResultTask(MainActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void run() {
        CallResult result = activity.pendingBiometricResult;
        activity.pendingBiometricResult = null;
        // Null when nothing is waiting, such as when an earlier task already took the result; the
        // outcome is then dropped.
        if (result != null) {
            result.success(success);
        }
    }
}
