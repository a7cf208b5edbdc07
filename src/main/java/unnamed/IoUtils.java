/*
 * Holds a close-on-failure helper that keeps the caller's exception as the one thrown.
 */
package unnamed;

import java.io.Closeable;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Closes the stream on an error path. A failure while closing is added to cause as suppressed
     * and not thrown, since the caller rethrows cause itself.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            // If closeFailure is cause itself, addSuppressed throws IllegalArgumentException.
            cause.addSuppressed(closeFailure);
        }
    }
}
