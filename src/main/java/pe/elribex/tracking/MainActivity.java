/*
 * Declares an activity that inherits all behavior from Capacitor's BridgeActivity.
 */
package pe.elribex.tracking;

import com.getcapacitor.BridgeActivity;

/**
 * With an empty body, BridgeActivity's defaults apply unchanged.
 */
public class MainActivity extends BridgeActivity {}
