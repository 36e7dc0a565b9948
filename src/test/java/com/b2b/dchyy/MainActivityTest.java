/*
 * Checks that starting the app through the bridge registers AppUpdatePlugin, PermissionPlugin and
 * PluginUtil, each bound to the activity that is running, and uses the service name as the failure
 * message.
 */
package com.b2b.dchyy;

import static org.junit.Assert.assertSame;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheThreePluginsWithTheRunningActivity() {
        Bridge bridge = new Bridge();
        PluginManager plugins = bridge.webView.getCordovaWebView().getPluginManager();
        for (String service : new String[] {"AppUpdatePlugin", "PermissionPlugin", "PluginUtil"}) {
            assertSame(service, bridge.activity, plugins.getPlugin(service).cordova.getActivity());
        }
    }
}
