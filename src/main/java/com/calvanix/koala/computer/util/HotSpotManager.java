/*
 * Switches the device between Wi-Fi client mode and a WPA-protected soft access point, and lists
 * the device's IPv4 addresses. Every method is static and fetches WifiManager from the given
 * Context, so no state is kept between calls. The access point is started and stopped through
 * setWifiApEnabled, looked up by reflection, and openAP first tries to turn on DHCP through hidden
 * profile fields. Order matters: openAP turns Wi-Fi off and then the AP off before starting the
 * AP, while openWifi and connectAP stop the AP before turning Wi-Fi on. Most failures are logged
 * and turned into a false or null result.
 */
package com.calvanix.koala.computer.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HotSpotManager {

	private static final String TAG = "HotSpotManager";

	public static boolean openWifi(Context context) {
		// The result reports only whether setWifiEnabled threw, not the boolean it returns, so
		// true does not prove Wi-Fi came on.
		boolean ok = true;
		Log.i(TAG, "Openning WIFI...");
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The AP is stopped before Wi-Fi is enabled; closeAP's own result is not checked.
		closeAP(context);
		try {
			wifiManager.setWifiEnabled(true);
		} catch (Exception e) {
			ok = false;
			Log.e(TAG, String.format("Failed to open WIFI: %s", e.getMessage()));
		}
		return ok;
	}

	public static boolean openAP(Context context, String hotSpotName, String password) {
		// Stays false unless the reflective setWifiApEnabled call returns true.
		boolean ok = false;
		Log.i(TAG, String.format("Openning AP(name: %s)...", hotSpotName));
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			// Client Wi-Fi is switched off first; if that throws, the method returns false without
			// touching the AP.
			wifiManager.setWifiEnabled(false);
		} catch (Exception e) {
			Log.e(TAG, String.format("Failed to close AP: %s", e.getMessage()));
			return ok;
		}
		
		// Stops any running AP so it is restarted with the configuration built below.
		closeAP(context);
		
		WifiConfiguration apConfig = new WifiConfiguration();
		// SSID and key are stored as given, without the quotes connectAP adds; the profile allows
		// both WPA and RSN with CCMP and TKIP ciphers.
		apConfig.SSID = hotSpotName;
		apConfig.preSharedKey = password;
		apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		// A DHCP failure is only logged; the AP is still started.
		if ( !setWifiDhcpEnabled(apConfig, true) ){
			Log.w(TAG, "Failed to enable DHCP!");
		}
		// setWifiApEnabled is a hidden API, so it is reached through reflection
		final String methodName = "setWifiApEnabled";
		Method method;
		try {
			// Looks up the method by exact parameter types; if it is absent the method returns
			// false.
			method = wifiManager.getClass().getMethod(methodName,
					WifiConfiguration.class, boolean.class);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, String.format("No method '%s'", methodName));
			return ok;
		}
		try {
			// Any exception from the call, including a null result failing to unbox, lands in the
			// catch and leaves ok false.
			ok = (Boolean) method.invoke(wifiManager, apConfig, true);
			Log.i(TAG, ok ? "OK":"FAILED");
		} catch (Exception e) {
			Log.e(TAG, String.format("Exception when invoke %s: %s", methodName, e.getMessage()));
			return ok;
		}
		return ok;
	}

	public static boolean closeAP(Context context) {
		Log.i(TAG, "Closing AP...");
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// An empty configuration is passed because only the false flag matters for stopping the
		// AP.
		WifiConfiguration apConfig = new WifiConfiguration();

		try {
			Method method = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// Any reflection failure is logged as a warning and reported as false.
			boolean ok = (Boolean) method.invoke(wifiManager, apConfig, false);
			Log.i(TAG, ok ? "OK":"FAILED");
			return ok;
		} catch (Exception e) {
			Log.w(TAG, String.format("Exception: %s", e.getMessage()));
			return false;
		}
	}
	
	public static boolean connectAP(Context context, String hotSpotName, String password) {
		boolean ok = false;
		Log.i(TAG, String.format("Connecting to AP '%s'...", hotSpotName));
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		closeAP(context);
		try {
			wifiManager.setWifiEnabled(true);
		} catch (Exception e) {
			Log.e(TAG, String.format("Failed to open WIFI: %s", e.getMessage()));
			return ok;
		}
		WifiConfiguration apConfig = new WifiConfiguration();
		// WifiConfiguration expects a plain-text SSID and an ASCII passphrase inside double
		// quotes, so MyNet becomes "MyNet".
		apConfig.SSID = "\"" + hotSpotName + "\"";
		apConfig.preSharedKey = "\"" + password + "\"";
		// Marking the SSID hidden lets the device probe for the network even when it is not
		// broadcast.
		apConfig.hiddenSSID = true;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		// addNetwork returns the new network id, or -1 when it fails.
		int netId = wifiManager.addNetwork(apConfig);
		// Passing true disables the other configured networks so the device tries this one; true
		// means the request was accepted, not that a connection exists.
		ok = wifiManager.enableNetwork(netId, true);
		return ok;
	}
	
	
	public static boolean disconnectAP(Context context) {
		// Disconnects by turning Wi-Fi off entirely; returns true unless setWifiEnabled throws.
		boolean ok = true;
		Log.i(TAG, "Disconnecting form AP...");
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			wifiManager.setWifiEnabled(false);
		} catch (Exception e) {
			ok = false;
			Log.e(TAG, String.format("Failed to close WIFI: %s", e.getMessage()));
		}
		return ok;
	}

	public static String getWifiIpAddress() {
		// Stays null when no wlan interface has an IPv4 address or the interface list cannot be
		// read.
		String result = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				// A substring match, so names such as wlan0 or wlan1 both qualify.
				if (!intf.getName().contains("wlan"))
					continue;
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						// Only 4-byte (IPv4) addresses are kept; 16-byte IPv6 addresses are
						// skipped.
						if (inetAddress.getAddress().length != 4) {
							continue;
						}
						Log.d(TAG, inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, ex.toString());
		}
		return result;
	}

	public static List<String> getAllIpAddresses() {
		List<String> result = new ArrayList<String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress.getAddress().length == 4) {
							// The log line joins with '@', unlike the '-' used in the stored
							// entry.
							Log.d(TAG, inetAddress.getHostAddress() + "@" + intf.getName());
							result.add(inetAddress.getHostAddress() + "-" + intf.getName());
						}
					}
				}
			}
		} catch (SocketException ex) {
			// On a SocketException the entries gathered so far are still returned.
			Log.e(TAG, ex.toString());
		}
		return result;
	}
	
	
	// Sets the vendor-specific dhcpEnable flag inside the hidden mWifiApProfile field
	private static boolean setWifiDhcpEnabled(WifiConfiguration apConfig, boolean flag) {
		// Returns true only after dhcpEnable has been written; a missing field, a null profile or
		// denied access yields false.
		boolean ok = true;
		Log.i(TAG, "Enabling DHCP...");
		final String fieldName = "mWifiApProfile";
		Field mWifiApProfileField;
		try {
			// getDeclaredField sees only fields declared on WifiConfiguration itself; when the
			// platform lacks this one, openAP only logs a warning.
			mWifiApProfileField = WifiConfiguration.class.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
			Log.w(TAG, String.format("No field '%s'", fieldName));
			return false;
		}
		try {
			mWifiApProfileField.setAccessible(true);
			Object apProfile = mWifiApProfileField.get(apConfig);
			// Access is switched back off right after reading, as it is again after the write
			// below.
			mWifiApProfileField.setAccessible(false);
			if(apProfile != null) {
				final String fieldName2 = "dhcpEnable";
				Field dhcpEnableField;
				try {
					dhcpEnableField = apProfile.getClass().getDeclaredField(fieldName2);
				} catch (NoSuchFieldException e) {
					Log.w(TAG, String.format("No field '%s'", fieldName2));
					return false;
				}
				dhcpEnableField.setAccessible(true);
				// The flag is stored as an int: true becomes 1 and false becomes 0.
				dhcpEnableField.setInt(apProfile, flag ? 1:0);
				dhcpEnableField.setAccessible(false);
			} else {
				// With no profile object there is nothing to set, so the result is false.
				ok = false;
			}
		} catch (IllegalAccessException e) {
			Log.w(TAG, String.format("Illegal access: %s", e.getMessage()));
			ok = false;
		}

		return ok;
	}

}
