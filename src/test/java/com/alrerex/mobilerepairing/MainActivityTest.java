/*
 * Checks MainActivity's channel methods under Robolectric by calling onMethodCall directly and
 * answering pickers and biometric prompts as the system would. Each test gets a fresh activity.
 * call gathers the answers, pick ends the picker the last call opened, and the file, png and size
 * helpers build inputs and read back image sizes. A test must call before pick, since pick takes
 * the next activity started for a result and throws NullPointerException when there is none.
 */
package com.alrerex.mobilerepairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CallResult;
import unnamed.ChannelCall;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Expected lowercase hex digest of the text abc, shared by both sha256 tests.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    /**
     * Gives each test its own files, removed after it ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void start() {
        // setup brings the activity to resumed and visible before each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one call as the Dart side does; the list gathers every answer it gets, now and later. */
    private List<Object> call(String method, Object arguments) {
        List<Object> answers = new ArrayList<>();
        activity.onMethodCall(new ChannelCall(method, arguments), new CallResult() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                answers.add("error " + code);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        // Idled before returning, so answers posted to the main looper during the call are already
        // in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    /** Answers the open picker with the file, as the system would, or cancels it when there is none. */
    private Intent pick(File file) {
        ShadowActivity shadow = shadowOf(activity);
        // Taken off the shadow's queue, so a second pick needs a second call that opens a picker.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // A null file cancels with no data; otherwise RESULT_OK carries the file's Uri.
        shadow.receiveResult(picker, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        // Idled so the answer the activity gives for this result is in the caller's list when pick
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private File file(byte[] content) throws Exception {
        // newFile makes an empty, uniquely named file, which the write then fills.
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A blank bitmap of the given size, encoded as PNG; tests check scaling by decoded width
        // and height, not pixels.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static String size(Object image) {
        // An answer that isn't an image decodes to null and throws NullPointerException here.
        Bitmap bitmap = BitmapFactory.decodeByteArray((byte[]) image, 0, ((byte[]) image).length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void sha256HashesTheText() {
        assertEquals(List.of(ABC_SHA256), call("sha256", "abc"));
    }

    @Test
    public void filesDirIsTheAppsFilesFolder() {
        String path = (String) call("filesDir", null).get(0);
        assertEquals(activity.getFilesDir().getAbsolutePath(), path);
        assertEquals(true, path.contains("com.alrerex.mobilerepairing"));
    }

    @Test
    public void biometricStatusFollowsTheEnrolledBiometric() {
        // The shadow reports available true by default; after setCanAuthenticate(false) the next
        // call reports false.
        assertEquals(List.of(Map.of("available", true)), call("biometricStatus", null));
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setCanAuthenticate(false);
        assertEquals(List.of(Map.of("available", false)), call("biometricStatus", null));
    }

    @Test
    public void biometricAuthAnswersTrueOnAMatchingFinger() {
        List<Object> answers = call("biometricAuth", "Unlock");
        assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        // The answer arrives on the UI thread, so the looper is idled before the check.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
    }

    @Test
    public void createBackupWritesTheContentToThePickedFile() throws Exception {
        // The content holds a non-ASCII é, so reading the file back as UTF-8 checks how it was
        // encoded.
        List<Object> answers = call("createBackup", Map.of("filename", "b.json", "content", "{\"\u00e9\":1}"));
        File target = file(new byte[0]);
        Intent picker = pick(target);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The filename argument becomes EXTRA_TITLE of the ACTION_CREATE_DOCUMENT picker.
        assertEquals("b.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(List.of(true), answers);
        assertEquals("{\"\u00e9\":1}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void pickBackupEndsEachLineWithNewline() throws Exception {
        List<Object> answers = call("pickBackup", null);
        // The file holds a\r\nb. The CRLF becomes \n, and the last line, which had no break, gains
        // one, giving a\nb\n.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(file("a\r\nb".getBytes(StandardCharsets.UTF_8))).getAction());
        assertEquals(List.of("a\nb\n"), answers);
    }

    @Test
    public void pickImageScalesTheLongestSideTo512() throws Exception {
        List<Object> answers = call("pickImage", null);
        assertEquals("image/*", pick(file(png(1000, 750))).getType());
        assertEquals("512x384", size(answers.get(0)));
    }

    @Test
    public void openUrlStartsAViewer() {
        // The URL is parsed into the VIEW intent's data, and true is answered once the intent is
        // started.
        assertEquals(List.of(true), call("openUrl", "https://example.com/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());
    }

    @Test
    public void shareTextStartsASendChooser() {
        // title goes to EXTRA_SUBJECT and text to EXTRA_TEXT of the SEND intent, which rides in
        // the chooser's EXTRA_INTENT.
        assertEquals(List.of(true), call("shareText", Map.of("title", "T", "text", "hello")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // rename is no channel method here, so the call falls through to notImplemented.
        assertEquals(List.of("notImplemented"), call("rename", null));
    }

    @Test
    public void fileCallsRunOneAtATimeAndACancelFreesTheNext() {
        List<Object> backup = call("createBackup", Map.of("content", "x"));
        // While the createBackup picker is open, every file call answers error BUSY at once and
        // the first call stays unanswered.
        assertEquals(List.of("error BUSY"), call("createBackup", Map.of("content", "y")));
        assertEquals(List.of("error BUSY"), call("pickBackup", null));
        assertEquals(List.of("error BUSY"), call("pickImage", null));
        // Cancelling the picker answers createBackup with false and frees the next file call to
        // open its own picker.
        pick(null);
        assertEquals(List.of(false), backup);

        List<Object> restore = call("pickBackup", null);
        pick(null);
        // Collections.singletonList is used because List.of rejects null; a cancelled pickBackup
        // or pickImage answers null.
        assertEquals(Collections.singletonList(null), restore);

        List<Object> image = call("pickImage", null);
        pick(null);
        assertEquals(Collections.singletonList(null), image);
    }

    @Test
    public void sha256AndOpenUrlCheckTheirText() {
        // sha256 also takes its text under the input key of a map; with no text it answers error
        // INVALID_ARG.
        assertEquals(List.of(ABC_SHA256), call("sha256", Map.of("input", "abc")));
        assertEquals(List.of("error INVALID_ARG"), call("sha256", null));
        // A blank URL answers false and starts no activity.
        assertEquals(List.of(false), call("openUrl", " "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void biometricAuthAnswersOncePerPrompt() throws Exception {
        List<Object> first = call("biometricAuth", null);
        // A second biometricAuth while a prompt is open answers false at once and leaves the first
        // call waiting.
        assertEquals(List.of(false), call("biometricAuth", null));

        // A finger that doesn't match leaves the prompt open.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), first);

        // The cancel button answers false, and nothing later answers the same prompt again.
        IBiometricServiceReceiver receiver =
                ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mBiometricServiceReceiver");
        receiver.onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), first);

        // A later call opens a new prompt, and its error answers false.
        List<Object> next = call("biometricAuth", null);
        // Opening a prompt answers nothing until an outcome arrives.
        assertEquals(List.of(), next);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), next);
    }

    @Test
    public void pickedFilesKeepTheirContent() throws Exception {
        List<Object> small = call("pickImage", null);
        pick(file(png(300, 200)));
        // A 300x200 image, under 512 on both sides, comes back at its own size, not enlarged.
        assertEquals("300x200", size(small.get(0)));

        byte[] notImage = "not an image".getBytes(StandardCharsets.UTF_8);
        List<Object> raw = call("pickImage", null);
        pick(file(notImage));
        // Bytes that don't decode as an image come back unchanged, not as an error.
        assertArrayEquals(notImage, (byte[]) raw.get(0));

        // With neither filename nor content, createBackup still writes: the picked file ends up
        // existing and empty, and true is answered.
        List<Object> backup = call("createBackup", Map.of());
        // Not created beforehand, so its existence afterwards shows the write created it.
        File target = new File(folder.getRoot(), "empty.json");
        pick(target);
        assertEquals(List.of(true), backup);
        assertEquals(0, target.length());
        assertEquals(true, target.exists());
    }
}
