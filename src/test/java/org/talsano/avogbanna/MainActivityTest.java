/*
 * Checks that starting the activity leaves both plugins registered on the bridge.
 */
package org.talsano.avogbanna;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainActivityTest extends BridgeRun {

    @Test
    public void startHoldsBothPlugins() {
        assertNotNull(bridge.getPlugin("LvdgMedia"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
    }
}
