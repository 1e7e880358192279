/*
 * Reports connectivity by scanning the device's network interfaces rather than probing any host.
 */
package lk.dawaselagnapalapala.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than the loopback is up. No address is contacted.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when there are no interfaces, and that counts
            // as offline, just as a SocketException does.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        return false;
    }
}
