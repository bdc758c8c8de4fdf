/*
 * Tests for the launcher's storage permission gate. With the permission already granted, it starts
 * MainActivity after about a second and finishes. Without it, it starts the platform's
 * request-permissions intent. A grant creates the app folder and its .nomedia file, then opens
 * MainActivity. A plain refusal asks again, while a refusal that leaves no rationale to show
 * leaves the gate open and idle. The system's answers are played back through receiveResult, using
 * the extras the platform puts on the request.
 */
package com.garvilin.x2img;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher's storage permission gate. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {

    /**
     * This is the only permission the gate asks for, and answer() replies for exactly this array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * These are the extra keys on the platform's request-permissions intent, carrying the
     * requested names and the matching grant results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    @Test
    public void withPermissionOpensHomeAfterOneSecond() {
        TestSupport.cleanAppDir();
        Activity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // At 900 ms nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(gate).getNextStartedActivity());

        // Another 200 ms brings the total to 1100 ms, past the one-second delay, so MainActivity
        // must now be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertMainStarted(gate);
    }

    @Test
    public void withoutPermissionRequestsItAndGrantPreparesAppFolder() {
        // The app folder is removed first, so its creation on grant can be observed.
        TestSupport.delete(new File(FileUtils.appDir));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        Activity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        Intent request = assertPermissionRequested(gate);
        // Even two seconds of waiting starts nothing while the request is open, so no timer is
        // running in this state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(gate).getNextStartedActivity());

        // The folder must not exist before the grant, which shows the grant handler is what
        // creates it.
        assertFalse(new File(FileUtils.appDir).exists());
        answer(gate, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(new File(FileUtils.appDir).isDirectory());
        assertTrue(new File(FileUtils.noMediaFilePath).exists());
        assertMainStarted(gate);
    }

    @Test
    public void refusalAsksAgainUntilTheUserAsksNotToBeAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        Activity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        // After a plain refusal the platform has a rationale to show; after "don't ask again" none.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // This first answer is a refusal while a rationale is available.
        answer(gate, assertPermissionRequested(gate), PackageManager.PERMISSION_DENIED);

        // After that refusal, the gate starts a fresh request.
        Intent again = assertPermissionRequested(gate);
        assertNull(shadowOf(gate).getNextStartedActivity());
        // Once no rationale is to be shown, the platform treats the user as having chosen not to
        // be asked again.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answer(gate, again, PackageManager.PERMISSION_DENIED);

        // After the final refusal there is no new request and no MainActivity, and the gate stays
        // open.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }

    private static Intent assertPermissionRequested(Activity gate) {
        Intent request = shadowOf(gate).getNextStartedActivity();
        // This checks that the request is the platform's permission request and that it names only
        // the storage permission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(STORAGE, request.getStringArrayExtra(NAMES));
        return request;
    }

    /** The system's answer to the permission request, delivered as the platform does. */
    private static void answer(Activity gate, Intent request, int result) {
        Intent data = new Intent().putExtra(NAMES, STORAGE).putExtra(RESULTS, new int[]{result});
        // The result is delivered as RESULT_OK, and the granted or denied outcome is carried in
        // the results array.
        shadowOf(gate).receiveResult(request, Activity.RESULT_OK, data);
    }

    private static void assertMainStarted(Activity gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        // Home must be started and the gate must finish, so back does not return to it.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }
}
