/*
 * Helpers for multicast checks and for choosing a local address. getLocalRoutingInterface does not
 * read its argument: it scans interfaces in the order the platform lists them and returns the
 * first address that is neither IPv6 nor loopback. If no such address exists, it throws.
 */
package com.dormevio.android.rtp.networking;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Utility
{
    public static InetAddress multicastIP = null;

    public static boolean isMulticast(InetSocketAddress ep)
    {
        return isMulticast(ep.getAddress());
    }

    public static InetAddress getLocalRoutingInterface(InetAddress remoteAddress)
    {

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
        while(interfaces.hasMoreElements()) {
            NetworkInterface current = interfaces.nextElement();

            Enumeration<InetAddress> addresses = current.getInetAddresses();
            while(addresses.hasMoreElements()) {
                InetAddress currentAddress = addresses.nextElement();
                // The exact class comparison skips IPv6 addresses; with loopback also skipped, the
                // result is the first non-loopback IPv4 address.
                if (currentAddress.getClass() == Inet6Address.class
                        || currentAddress.isLoopbackAddress())
                    continue;
                return currentAddress;
            }
        }
        throw new RuntimeException("Could not determine local IP Address");
    }

    public static boolean isMulticast(InetAddress ip)
    {
        return ip.isMulticastAddress();
    }

    public static InetAddress getLocalMulticastInterface()
    {
        // Passing null is accepted because getLocalRoutingInterface never reads its argument.
        return getLocalRoutingInterface(null);
    }
}
