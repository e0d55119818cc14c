/*
 * Classifies network interfaces for discovery. isWiredInterfaceName guesses from an interface name
 * whether it is wired, and matchesSubnet tests whether an address falls inside an interface's CIDR
 * subnet, bit by bit on the raw address bytes.
 */
package com.torneno.app.net.ytp;

/**
 * Helpers to classify the local link a discovered address is reached through.
 */
public final class LinkType {

    private LinkType() {
    }

    /**
     * Heuristic: interface names starting with "eth", "rndis" or "usb" are treated as wired.
     * Returns {@code false} for a null or empty name.
     */
    public static boolean isWiredInterfaceName(String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        // The prefix test is case-sensitive, so "ETH0" or "wlan0" count as not wired.
        return name.startsWith("eth")
                || name.startsWith("rndis")
                || name.startsWith("usb");
    }

    /**
     * Whether {@code b} lies in the subnet {@code a/prefixLen}. Both addresses must have the same
     * length; returns {@code false} if {@code prefixLen} is negative or exceeds the address bit count.
     *
     * @param a interface address defining the subnet
     * @param prefixLen CIDR prefix length
     * @param b address to test
     * @return {@code true} if b is in the subnet
     */
    public static boolean matchesSubnet(byte[] a, short prefixLen, byte[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        // Lengths 4 and 16 give 32 and 128 bits; prefixLen 0 matches any address of the same
        // length.
        int totalBits = a.length * 8;
        if (prefixLen < 0 || prefixLen > totalBits) {
            return false;
        }
        // Example: prefixLen 20 gives fullBytes 2 and remainBits 4. The first two bytes must be
        // equal, and the third is compared under mask 0xF0, so third bytes 0x10 and 0x1F both give
        // 0x10 and match.
        int fullBytes = prefixLen / 8;
        int remainBits = prefixLen % 8;
        for (int i = 0; i < fullBytes; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        if (remainBits > 0) {
            // Compare the leading remainBits bits of the partial byte
            int mask = (255 << (8 - remainBits)) & 0xFF;
            if ((a[fullBytes] & mask) != (b[fullBytes] & mask)) {
                return false;
            }
        }
        return true;
    }
}
