/*
 * Starts the Capacitor bridge activity with the LvdgMedia plugin registered.
 */
package org.talsano.avogbanna;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Le départ de l'application : le pont Capacitor avec le plugin LvdgMedia. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(LvdgMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
