/*
 * Connects calls from the Dart side to Android services: SHA-256 hashing, biometric checks and
 * prompts, creating and picking backup files, picking and downscaling images, opening URLs and
 * sharing text. onMethodCall sends every call to handleMethodCall, which either answers at once or
 * starts a system picker. For the three pickers it first stores the CallResult in pendingResult,
 * and for createBackup also the backup text in pendingContent. onActivityResult later takes the
 * stored result by request code, clears the fields and answers it. Because the file operations
 * share pendingResult, only one can be in flight at a time. Biometric prompts keep their own
 * pending field, and an AtomicBoolean lets deliverBiometricResultOnce post at most one outcome.
 */
package com.alrerex.mobilerepairing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BiometricAuthCallback;
import unnamed.BiometricCancelListener;
import unnamed.BiometricCompat;
import unnamed.BiometricResultTask;
import unnamed.CallResult;
import unnamed.ChannelCall;
import unnamed.HostActivity;
import unnamed.IoUtils;
import unnamed.TextChecks;

/**
 * Extends HostActivity, whose channel delivers calls to onMethodCall; all call state lives in the
 * three public pending fields below.
 */
public final class MainActivity extends HostActivity {
    /**
     * Distinct request codes let onActivityResult tell the three pickers apart and answer the
     * CallResult stored for that operation.
     */
    private static final int CREATE_BACKUP_REQUEST = 4101;
    private static final int PICK_BACKUP_REQUEST = 4102;
    private static final int PICK_IMAGE_REQUEST = 4103;
    /**
     * Final limit on the longest side of a picked image; a decoded bitmap larger than this is
     * scaled down proportionally before PNG encoding.
     */
    private static final int IMAGE_MAX_DIMENSION = 512;
    /**
     * Coarser limit applied at decode time through inSampleSize, so large photos are not decoded
     * at full size before the final scaling.
     */
    private static final int IMAGE_SOURCE_MAX_DIMENSION = 1024;
    /**
     * PNG is lossless, so Android ignores this quality value for PNG output.
     */
    private static final int IMAGE_PNG_QUALITY = 95;

    /**
     * Holds the CallResult of the single file operation (createBackup, pickBackup or pickImage)
     * waiting for its picker; non-null means busy, and onActivityResult clears it before
     * answering.
     */
    public CallResult pendingResult;
    /**
     * Backup text kept by createBackup until the create-document picker returns a target URI;
     * cleared together with pendingResult.
     */
    public String pendingContent;
    /**
     * Separate from pendingResult, so a biometric prompt does not block file operations; while it
     * is non-null, further biometricAuth calls answer false.
     */
    public CallResult pendingBiometricResult;

    public static final void deliverBiometricResultOnce(
            final AtomicBoolean resultDelivered,
            final MainActivity activity,
            final boolean success
    ) {
        // compareAndSet flips the shared flag only for the first caller, so only the first outcome
        // to arrive (success, failure, cancel or a setup exception) is posted to the UI thread;
        // later ones are dropped.
        if (resultDelivered.compareAndSet(false, true)) {
            activity.runOnUiThread(new BiometricResultTask(activity, success));
        }
    }

    /** The Dart side's calls arrive here from the channel. */
    @Override
    public void onMethodCall(final ChannelCall call, final CallResult result) {
        handleMethodCall(this, call, result);
    }

    public static final void handleMethodCall(final MainActivity activity, final ChannelCall call, final CallResult result) {
        Object arg = call.arguments;
        String method = call.method;
        // Fallback for the prompt title and the share title when the caller sends none;
        // defaultText becomes the share body when no text arrives.
        String defaultTitle = "Mobile Repairing";
        String defaultText = "";
        // Dispatch on the method name's hash, then confirm with equals(); unmatched names fall through to notImplemented.
        switch (method.hashCode()) {
            case -524172672:
                if (method.equals("biometricAuth")) {
                    // A non-String argument leaves reason null, which selects the default title
                    // below.
                    String reason = arg instanceof String ? (String) arg : null;
                    // BiometricPrompt needs API 28, so older devices answer false at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        result.success(Boolean.FALSE);
                        return;
                    } else if (activity.pendingBiometricResult != null) {
                        result.success(Boolean.FALSE);
                        return;
                    } else {
                        // Stored before the prompt is built; the flag created next is handed to
                        // both the cancel listener and the auth callback, so they share one
                        // delivery gate.
                        activity.pendingBiometricResult = result;
                        final AtomicBoolean resultDelivered = new AtomicBoolean(false);

                        try {
                            BiometricCompat.prepare();
                            // Only the title depends on the caller; the negative button's listener
                            // runs on the main executor and gets the same flag as the auth
                            // callback.
                            BiometricPrompt.Builder builder = BiometricCompat.newPromptBuilder(activity).setTitle(reason != null && reason.length() != 0 ? reason : defaultTitle).setDescription("\u0627\u06cc\u067e \u06a9\u06be\u0648\u0644\u0646\u06d2 \u06a9\u06d2 \u0644\u06cc\u06d2 \u0641\u0646\u06af\u0631 \u067e\u0631\u0646\u0679 \u0644\u06af\u0627\u0626\u06cc\u06ba").setNegativeButton("\u0645\u0646\u0633\u0648\u062e \u06a9\u0631\u06cc\u06ba", activity.getMainExecutor(), new BiometricCancelListener(resultDelivered, activity));
                            BiometricPrompt prompt = builder.build();
                            CancellationSignal cancellationSignal = new CancellationSignal();
                            prompt.authenticate(cancellationSignal, activity.getMainExecutor(), new BiometricAuthCallback(resultDelivered, activity));
                        } catch (Exception e) {
                            // Any failure while building or starting the prompt goes through the
                            // same once-only gate, so it answers false unless a callback has
                            // already answered.
                            deliverBiometricResultOnce(resultDelivered, activity, false);
                        }
                        return;
                    }
                }
                break;
            case -903629273:
                if (method.equals("sha256")) {
                    // The input may come either as a bare String argument or under the "input"
                    // key.
                    String input = arg instanceof String ? (String) arg : null;
                    if (input == null) {
                        input = (String) call.argument("input");
                    }

                    if (input == null) {
                        result.error("INVALID_ARG", "Expected String argument", null);
                        return;
                    } else {
                        try {
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            // Hashes the UTF-8 bytes of the string, so the same text gives the
                            // same digest whatever the platform's default charset.
                            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
                            StringBuilder hex = new StringBuilder();

                            for (int index = 0; index < hashBytes.length; ++index) {
                                byte b = hashBytes[index];
                                // %02x on a byte prints its unsigned value as two lowercase hex
                                // digits, e.g. byte -1 becomes "ff", so the 32-byte digest yields
                                // a 64-character string.
                                hex.append(String.format("%02x", b));
                            }

                            result.success(hex.toString());
                        } catch (Exception e) {
                            result.error("HASH_ERROR", e.getMessage(), null);
                        }
                        return;
                    }
                }
                break;
            case -734647658:
                if (method.equals("filesDir")) {
                    // Answers synchronously with the absolute path of the app-private files
                    // directory.
                    result.success(activity.getApplicationContext().getFilesDir().getAbsolutePath());
                    return;
                }
                break;
            case -704913718:
                if (method.equals("biometricStatus")) {
                    int sdk = Build.VERSION.SDK_INT;
                    Map status;
                    if (sdk < Build.VERSION_CODES.P) {
                        // Below API 28 the map reports unavailable without probing any hardware.
                        status = Collections.singletonMap("available", Boolean.FALSE);
                        result.success(status);
                        return;
                    }
                    boolean available;
                    // From API 29 the platform manager decides, and only BIOMETRIC_SUCCESS counts as
                    // available.
                    if (sdk >= Build.VERSION_CODES.Q) {
                        BiometricManager manager = activity.getSystemService(BiometricManager.class);
                        available = manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
                    } else {
                        // On API 28 both the fingerprint system feature and enrolled fingerprints
                        // on detected hardware are required; any exception from the fingerprint
                        // manager counts as not enrolled.
                        boolean hasFeature = activity.getPackageManager().hasSystemFeature("android.hardware.fingerprint");
                        boolean enrolled = false;
                        try {
                            FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
                            if (fingerprintManager != null) {
                                if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                                    enrolled = true;
                                }
                            }
                        } catch (Exception e) {
                            enrolled = false;
                        }
                        available = hasFeature && enrolled;
                    }

                    // Both probing paths reply with a one-entry map under the key "available".
                    status = Collections.singletonMap("available", available);
                    result.success(status);
                    return;
                }
                break;
            case 1031099870:
                if (method.equals("createBackup")) {
                    // pendingResult is shared by all three file operations, so a second one
                    // started before the first picker returns gets BUSY instead of overwriting the
                    // stored result.
                    if (activity.pendingResult != null) {
                        result.error("BUSY", "Another file operation is in progress", null);
                        return;
                    } else {
                        String filename = (String) call.argument("filename");
                        if (filename == null) {
                            // A missing filename falls back to a fixed name, and missing content
                            // becomes an empty string, so a confirmed save then writes an empty
                            // file.
                            filename = "mobilerepairing-backup.json";
                        }

                        String content = (String) call.argument("content");
                        if (content == null) {
                            content = "";
                        }

                        // Both fields must be set before the picker launches, because
                        // onActivityResult reads them once the user picks a location.
                        activity.pendingResult = result;
                        activity.pendingContent = content;

                        try {
                            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("application/json");
                            intent.putExtra("android.intent.extra.TITLE", filename);
                            activity.startActivityForResult(intent, CREATE_BACKUP_REQUEST);
                        } catch (Exception e) {
                            // If the picker cannot start, the state is cleared so later file
                            // operations are not blocked, and the call answers false.
                            activity.pendingResult = null;
                            activity.pendingContent = null;
                            result.success(Boolean.FALSE);
                        }
                        return;
                    }
                }
                break;
            case 1856472387:
                if (method.equals("pickBackup")) {
                    if (activity.pendingResult != null) {
                        result.error("BUSY", "Another file operation is in progress", null);
                        return;
                    } else {
                        activity.pendingResult = result;

                        try {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("*/*");
                            intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/json", "text/plain", "text/*"});
                            activity.startActivityForResult(intent, PICK_BACKUP_REQUEST);
                        } catch (Exception e) {
                            // A launch failure clears the busy state and answers null, the same
                            // value a cancelled pick produces.
                            activity.pendingResult = null;
                            result.success(null);
                        }
                        return;
                    }
                }
                break;
            case -1457314374:
                if (method.equals("pickImage")) {
                    if (activity.pendingResult != null) {
                        result.error("BUSY", "Another file operation is in progress", null);
                        return;
                    } else {
                        // As with pickBackup, the result waits in pendingResult; onActivityResult
                        // answers it with image bytes or null.
                        activity.pendingResult = result;

                        try {
                            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                            intent.addCategory("android.intent.category.OPENABLE");
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, PICK_IMAGE_REQUEST);
                        } catch (Exception e) {
                            activity.pendingResult = null;
                            result.success(null);
                        }
                        return;
                    }
                }
                break;
            case -1263203643:
                if (method.equals("openUrl")) {
                    // The URL comes as a bare String or under the "url" key; null or blank answers
                    // false without starting anything.
                    String url = arg instanceof String ? (String) arg : null;
                    if (url == null) {
                        url = (String) call.argument("url");
                    }

                    if (url != null && !TextChecks.isBlank(url)) {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent view = new Intent("android.intent.action.VIEW", uri);
                            // NEW_TASK is added to the view intent. True means only that the
                            // intent started; a missing handler throws and answers false.
                            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(view);
                            result.success(Boolean.TRUE);
                        } catch (Exception e) {
                            result.success(Boolean.FALSE);
                        }
                    } else {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                break;
            case -1582038612:
                if (method.equals("shareText")) {
                    // A missing title falls back to defaultTitle and serves as both the subject
                    // extra and the chooser title; missing text sends an empty body.
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = defaultTitle;
                    }

                    String text = (String) call.argument("text");
                    if (text != null) {
                        defaultText = text;
                    }

                    try {
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.SUBJECT", title);
                        intent.putExtra("android.intent.extra.TEXT", defaultText);
                        Intent chooser = Intent.createChooser(intent, title);
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(chooser);
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                break;
        }

        // Reached when the hash matches no case, or when equals() rejects a different name with a
        // colliding hash.
        result.notImplemented();
    }

    /**
     * Reads the whole URI into memory, then tries to return a downscaled PNG; it returns null only
     * when the resolver gives no stream, and the raw bytes when decoding or scaling fails.
     */
    public final byte[] readScaledImageBytes(Uri uri) throws IOException {
        InputStream stream = this.getContentResolver().openInputStream(uri);
        if (stream == null) {
            return null;
        }

        byte[] bytes;
        try {
            // The initial capacity is at least 8 KB, or larger when available() reports more, to
            // limit buffer growth.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, stream.available()));
            byte[] buffer = new byte[8192];

            for (int read = stream.read(buffer); read >= 0; read = stream.read(buffer)) {
                output.write(buffer, 0, read);
            }

            bytes = output.toByteArray();
        } catch (Throwable e) {
            // On a read failure the stream and the error go to IoUtils.closeFinally before the
            // rethrow; the plain close below runs only after a full read.
            IoUtils.closeFinally(stream, e);
            throw e;
        }

        stream.close();

        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels; for bytes that
            // are not an image, outWidth and outHeight are -1, the loop below never runs, and the
            // full decode returns null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);

            // Halve the decode size until both sides fit the source limit.
            int sampleSize = 1;
            // Example: for a 4000x3000 source, 4000/2=2000 is still too large, while 4000/4=1000
            // and 3000/4=750 fit, so sampleSize ends at 4 and decoding gives about 1000x750.
            while (bounds.outWidth / sampleSize > IMAGE_SOURCE_MAX_DIMENSION
                    || bounds.outHeight / sampleSize > IMAGE_SOURCE_MAX_DIMENSION) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                return bytes;
            }

            int longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longestSide > IMAGE_MAX_DIMENSION) {
                // Continuing the example, 1000x750 has a longest side of 1000, so scale is 0.512
                // and the result is 512x384; Math.max keeps a very thin image from rounding a side
                // down to zero.
                float scale = (float) IMAGE_MAX_DIMENSION / longestSide;
                int width = Math.max(1, (int) (bitmap.getWidth() * scale));
                int height = Math.max(1, (int) (bitmap.getHeight() * scale));
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }

            ByteArrayOutputStream scaledOutput = new ByteArrayOutputStream();
            // After a successful decode the output is always re-encoded as PNG, even for a JPEG
            // source.
            bitmap.compress(Bitmap.CompressFormat.PNG, IMAGE_PNG_QUALITY, scaledOutput);
            return scaledOutput.toByteArray();
        } catch (Exception e) {
            // Fall back to the original bytes when decoding or scaling fails.
        }

        return bytes;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The superclass handler runs first for every request code, including the three handled
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        CallResult result;
        String content;
        Uri uri;
        switch (requestCode) {
            case CREATE_BACKUP_REQUEST:
                // The fields are read, then cleared before answering, so the next file operation
                // can start even if the write below fails.
                result = this.pendingResult;
                content = this.pendingContent;
                this.pendingResult = null;
                this.pendingContent = null;
                if (result != null) {
                    // Only RESULT_OK with a target URI and saved content writes the file. Any
                    // other outcome, including a cancelled picker, answers false.
                    if (resultCode != RESULT_OK || data == null || data.getData() == null || content == null) {
                        result.success(Boolean.FALSE);
                        return;
                    }

                    uri = data.getData();

                    try {
                        // A null stream or any I/O exception answers false; only a complete write
                        // and close answer true.
                        OutputStream output = this.getContentResolver().openOutputStream(uri);
                        if (output == null) {
                            result.success(Boolean.FALSE);
                            return;
                        }

                        try {
                            output.write(content.getBytes(StandardCharsets.UTF_8));
                            output.flush();
                        } catch (Throwable e) {
                            IoUtils.closeFinally(output, e);
                            throw e;
                        }
                        output.close();
                        result.success(Boolean.TRUE);
                    } catch (Exception e) {
                        result.success(Boolean.FALSE);
                    }
                    break;
                }
                break;
            case PICK_BACKUP_REQUEST:
                result = this.pendingResult;
                this.pendingResult = null;
                if (result != null) {
                    // A cancel, missing data or a missing URI answers null, the same as a read
                    // failure.
                    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                        uri = data.getData();

                        try {
                            StringBuilder builder = new StringBuilder();
                            InputStream input = this.getContentResolver().openInputStream(uri);
                            if (input == null) {
                                result.success(null);
                                return;
                            }

                            try {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
                                try {
                                    // readLine drops each line terminator and one '\n' is appended
                                    // per line, so "a\r\nb" comes back as "a\nb\n"; an empty
                                    // document gives "".
                                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                        builder.append(line);
                                        builder.append('\n');
                                    }
                                } catch (Throwable e) {
                                    // A read failure passes the reader, and then the input, to
                                    // IoUtils.closeFinally and rethrows to the outer catch, which
                                    // answers null.
                                    IoUtils.closeFinally(reader, e);
                                    throw e;
                                }
                                reader.close();
                            } catch (Throwable e) {
                                IoUtils.closeFinally(input, e);
                                throw e;
                            }

                            input.close();
                            result.success(builder.toString());
                        } catch (Exception e) {
                            result.success(null);
                        }
                        break;
                    }
                    result.success(null);
                }
                break;
            case PICK_IMAGE_REQUEST:
                result = this.pendingResult;
                this.pendingResult = null;
                if (result != null) {
                    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                        uri = data.getData();

                        try {
                            // readScaledImageBytes returns null when no stream opens, so the Dart
                            // side gets null then, as it does on a cancel or an exception.
                            result.success(this.readScaledImageBytes(uri));
                        } catch (Exception e) {
                            result.success(null);
                        }
                    } else {
                        result.success(null);
                    }
                }
                break;
            default:
                // Other request codes leave pendingResult and pendingContent untouched.
                break;
        }
    }
}
