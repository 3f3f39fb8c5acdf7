/*
 * Hosts the Capacitor bridge and registers the radio plugin before super.onCreate, so the bridge
 * can load it at startup.
 */
package app.alrerex.radiomasr;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(RadioPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
