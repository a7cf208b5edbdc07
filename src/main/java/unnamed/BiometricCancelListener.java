/*
 * Hands false to MainActivity.deliverBiometricResultOnce, with the flag and activity given at
 * construction, when the prompt's negative button is clicked.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

import com.alrerex.mobilerepairing.MainActivity;

/** The prompt's cancel button answers false. */
public final class BiometricCancelListener implements DialogInterface.OnClickListener {
    private final AtomicBoolean resultDelivered;
    private final MainActivity activity;

    public BiometricCancelListener(AtomicBoolean resultDelivered, MainActivity activity) {
        this.resultDelivered = resultDelivered;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog and which arguments are ignored.
        MainActivity.deliverBiometricResultOnce(resultDelivered, activity, false);
    }
}
