package com.ralvalor.safeclient.certcreation.util;

/** Checks of a server address as typed: a dotted IPv4 address and a port 1-65535. */
public class AddressUtil {
    public static boolean validIP(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }

    public static boolean validPort(String port) {
        return port != null && port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535;
    }
}
