/*
 * Guards and builds the platform BiometricPrompt, which exists from API 28. newPromptBuilder makes
 * no version check of its own, so on older devices only a prior prepare call stops it, with
 * UnsupportedOperationException.
 */
package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

public final class BiometricCompat {
    private BiometricCompat() {
    }

    /** Throws where the platform has no BiometricPrompt (below API 28). */
    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw new UnsupportedOperationException("BiometricPrompt needs API 28");
        }
    }

    public static BiometricPrompt.Builder newPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
