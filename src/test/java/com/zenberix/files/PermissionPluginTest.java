/*
 * Drives PermissionPlugin through the Cordova bridge with the camera and storage permissions.
 * Checking splits the names it is given into granted ones under ok and the rest under no.
 * openSetting opens the app's details page in settings, and a request answers once the system's
 * result arrives. JUnit builds a new instance for each test, so each test gets a fresh bridge and
 * app through the field.
 */
package com.zenberix.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.b2b.dchyy.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Bridge bridge = new Bridge();

    @Test
    public void checkPermissionSplitsGrantedFromTheRest() throws Exception {
        // Only the camera is granted, so storage must land under no.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // checkPermission answers at once, so the returned string already holds the JSON.
        String answer = bridge.exec("PermissionPlugin", "checkPermission", "[\"" + CAMERA + "\",\"" + STORAGE + "\"]");
        assertTrue(answer, answer.contains("{\"state\":\"true\",\"data\":{\"ok\":[\"" + CAMERA + "\"],\"no\":[\"" + STORAGE + "\"]}}"));
    }

    @Test
    public void openSettingShowsTheAppDetails() throws Exception {
        bridge.exec("PermissionPlugin", "openSetting", "[]");
        Intent settings = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.b2b.dchyy", settings.getDataString());
    }

    @Test
    public void requestPermissionArrAnswersWithWhatTheSystemGranted() throws Exception {
        bridge.exec("PermissionPlugin", "requestPermissionArr", "[\"" + CAMERA + "\",\"" + STORAGE + "\"]");
        ShadowActivity.PermissionsRequest request = shadowOf(bridge.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA, STORAGE}, request.requestedPermissions);
        // Replays the system's answer in request order, with the camera granted and storage
        // denied.
        bridge.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        bridge.awaitResult("{\"state\":\"true\",\"data\":{\"ok\":[\"" + CAMERA + "\"],\"no\":[\"" + STORAGE + "\"]}}");

        // An empty list answers at once, with both lists empty.
        String empty = bridge.exec("PermissionPlugin", "requestPermissionArr", "[]");
        assertTrue(empty, empty.contains("{\"state\":\"true\",\"data\":{\"ok\":[],\"no\":[]}}"));
    }
}
