/*
 * Collects the device's MAC addresses as uppercase, colon-separated hex strings, each source tried
 * on its own so that one failing doesn't lose the other. Callers take entry 0 as the box's
 * identity.
 */
package com.lornetec.arabisk.Activity;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

public class NetworkUtility {

    // The wired MAC first where the device has one, then the Wi-Fi MAC; never empty.
    public static String[] getMacAddresses(Context context) {
        List<String> macs = new ArrayList<>();
        try {
            // getByName gives null when there is no eth0, so the resulting NullPointerException
            // lands in the catch and no wired entry is added.
            byte[] eth = NetworkInterface.getByName("eth0").getHardwareAddress();
            StringBuilder mac = new StringBuilder();
            for (byte b : eth) {
                // Each byte becomes two uppercase hex digits and a colon goes before every byte
                // but the first, so bytes 0x00, 0x1A give "00:1A".
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            macs.add(mac.toString());
        } catch (Exception e) {
        }
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure here, such as no Wi-Fi service or a null info or address, is swallowed
            // so that a wired result still returns.
            macs.add(wifi.getConnectionInfo().getMacAddress().toUpperCase());
        } catch (Exception e) {
        }
        // Keeps the array non-empty so that callers can always index [0].
        if (macs.isEmpty()) {
            macs.add("00:00:00:00:00:00");
        }
        return macs.toArray(new String[0]);
    }
}
