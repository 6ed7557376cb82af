package com.dorvania.ZikosAppsDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached
 */
public class NetworkChecker {
    /**
     * Get whether a network interface other than loopback is up
     *
     * @return true if a network interface other than loopback is up; false otherwise
     */
    public static boolean isAvailable() {
        boolean ret = false;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The search stops at the first interface that is up and not loopback. A null
            // enumeration means there are no interfaces.
            while (interfaces != null && interfaces.hasMoreElements() && !ret) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface being up does not show that any host can be reached.
                ret = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException e) {
            // A failed lookup reports no network.
            e.printStackTrace();
        }

        return ret;
    }
}
