/*
 * Builds one call from system properties and passes it to MainActivity.onMethodCall with a
 * CallResult that appends each answer to a buffer. It then answers any picker or biometric prompt
 * the call opened. Only after that is the main looper idled, since answers run as posted tasks
 * reach the buffer there, so printing comes last.
 */
package com.alrerex.mobilerepairing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CallResult;
import unnamed.ChannelCall;

/**
 * The app's start. The Dart screens, the Flutter engine and the system's sheets can't be had, so
 * this plays their part: it starts MainActivity, sends it one channel call built from the command
 * line, answers what the call opened as the system would, and prints the reply and any activity
 * that the call started.
 *
 * mvn -q test -Dtest=ChannelExample -Dmethod=NAME [-Darg=TEXT | -Dargs.KEY=VALUE ...]
 *     [-Dfile=PATH] [-Dfinger=match|cancel|none]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelExample {
    @Test
    public void run() throws Exception {
        // setup brings the activity through create to resumed and visible, so it can start pickers
        // and show prompts at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String finger = System.getProperty("finger", "");
        // Set before the call, so biometricStatus and biometricAuth already see a manager that
        // can't authenticate.
        if (finger.equals("none")) {
            ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
            manager.setCanAuthenticate(false);
        }
        // One -Darg gives a plain String argument; with neither -Darg nor args.* keys, arguments
        // stays null.
        Object arguments = System.getProperty("arg");
        Map<String, Object> map = new HashMap<>();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("args.")) {
                // Every value stays a String: -Dargs.filename=b.json -Dargs.content=x gives
                // {filename=b.json, content=x}, never a number or boolean.
                map.put(name.substring("args.".length()), System.getProperty(name));
            }
        }
        // A non-empty map wins, so giving both -Darg and args.* keys sends only the map.
        if (!map.isEmpty()) {
            arguments = map;
        }

        StringBuilder reply = new StringBuilder();
        activity.onMethodCall(new ChannelCall(System.getProperty("method"), arguments), new CallResult() {
            @Override
            public void success(Object result) {
                reply.append("success ").append(describe(result)).append('\n');
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.append("error ").append(code).append(' ').append(message).append('\n');
            }

            @Override
            public void notImplemented() {
                reply.append("notImplemented\n");
            }
        });

        ShadowActivity shadow = shadowOf(activity);
        // Peeked without being taken, so an activity started for a result, such as a picker, is
        // also printed as started.
        Intent started = shadow.peekNextStartedActivity();
        // Taken off the shadow's queue; null when the call opened nothing for a result.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        if (picker != null) {
            String file = System.getProperty("file");
            // With no -Dfile the picker is cancelled with no data; with one, RESULT_OK carries a
            // file: Uri of its absolute path.
            shadow.receiveResult(picker.intent,
                    file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    file == null ? null : new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        }
        if (finger.equals("match")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (finger.equals("cancel")) {
            // Reports a negative-button dismissal through the current prompt's private receiver,
            // as the system would when the dialog's cancel button is pressed.
            IBiometricServiceReceiver receiver =
                    ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
            receiver.onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
        }
        // Runs what was posted to the main looper, so answers given after the call land in reply
        // before it is printed.
        shadowOf(Looper.getMainLooper()).idle();

        // An empty buffer means nothing answered, as with biometricAuth and no -Dfinger, which
        // leaves the prompt open.
        System.out.print(reply.length() == 0 ? "no reply\n" : reply);
        if (started != null) {
            System.out.println("started " + describe(started));
        }
    }

    /**
     * Renders one value on one line. Byte arrays print as their length plus the decoded size when
     * they are an image, e.g. byte[N] 512x384. Object arrays print element by element, and intents
     * print as action, data and each extra. Anything else goes through String.valueOf.
     */
    private static String describe(Object value) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // decodeByteArray gives null for bytes that aren't an image, so only the length is
            // printed.
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return "byte[" + bytes.length + "]" + (image == null ? "" : " " + image.getWidth() + "x" + image.getHeight());
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        if (value instanceof Intent) {
            Intent intent = (Intent) value;
            StringBuilder text = new StringBuilder("{action=" + intent.getAction() + ", data=" + intent.getData());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Described recursively, so a chooser's EXTRA_INTENT prints as a nested
                    // {action=..., data=...}.
                    text.append(", ").append(key).append('=').append(describe(extras.get(key)));
                }
            }
            return text.append('}').toString();
        }
        // Escaping newlines keeps a multi-line answer, like a picked backup a\nb\n, on one output
        // line; null prints as null.
        return String.valueOf(value).replace("\n", "\\n");
    }
}
