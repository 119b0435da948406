/*
 * Unit checks for two utilities that run on RobolectricTestRunner directly instead of through
 * AppTestBase: Base64Ex name encoding, and HotSpotManager's Wi-Fi and access-point switching
 * against the shadowed WifiManager.
 */
package com.calvanix.koala.computer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.calvanix.koala.computer.util.Base64Ex;
import com.calvanix.koala.computer.util.HotSpotManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void base64NamesRoundTrip() {
		assertEquals("5rqQ5paH5Lu2", Base64Ex.encode("源文件"));
		String name = "成绩表_操作结果";
		String encoded = Base64Ex.encode(name);
		// Encoded names must contain no '+', '/' or '=' padding, and decoding must restore the
		// original name.
		assertFalse(encoded.contains("+") || encoded.contains("=") || encoded.contains("/"));
		assertEquals(name, Base64Ex.decode(encoded));
		assertEquals("示意图", Base64Ex.decode("56S65oSP5Zu-"));
	}

	@Test
	public void wifiAndAccessPointSwitching() {
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// disconnectAP succeeds and leaves Wi-Fi off. openWifi turns it back on, and connectAP
		// adds a configuration with the SSID wrapped in quotes and then enables that network.
		assertTrue(HotSpotManager.disconnectAP(context));
		assertFalse(wifi.isWifiEnabled());
		assertTrue(HotSpotManager.openWifi(context));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(HotSpotManager.connectAP(context, "KoalaPC", "12345678"));
		WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"KoalaPC\"", config.SSID);
		assertEquals(config.networkId, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
		// the hidden access-point method is absent on this platform
		assertFalse(HotSpotManager.openAP(context, "KoalaAP", "12345678"));
		assertFalse(HotSpotManager.closeAP(context));
		assertFalse(wifi.isWifiEnabled());

		// Each listed address is dotted IPv4, a dash, then an interface name, and none is
		// loopback. The wlan0 entry's part before the dash must equal getWifiIpAddress, so
		// "a.b.c.d-wlan0" gives "a.b.c.d".
		String wlan = HotSpotManager.getWifiIpAddress();
		for (String address : HotSpotManager.getAllIpAddresses()) {
			assertTrue(address, address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+-.+"));
			assertFalse(address.startsWith("127."));
			if (address.endsWith("-wlan0")) {
				assertEquals(wlan, address.substring(0, address.indexOf('-')));
			}
		}
	}
}
