package com.pelvaro.MAM.Android.AuthSSO.proxy;

/**
 * An IPv4 subnet given as "a.b.c.d/n" (or a single address "a.b.c.d", a /32) and the test whether
 * an address lies in it. With an inclusive host count the network and broadcast addresses count
 * as hosts of the range; otherwise only the addresses between them do (for /31 and /32 every
 * address is a host).
 */
public class SubnetUtils {
    private final int network;
    private final int broadcast;
    private boolean inclusiveHostCount;

    public SubnetUtils(String cidr, boolean inclusiveHostCount) {
        int slash = cidr.indexOf('/');
        int address = toInt(slash < 0 ? cidr : cidr.substring(0, slash));
        int prefix = slash < 0 ? 32 : Integer.parseInt(cidr.substring(slash + 1).trim());
        if (prefix < 0 || prefix > 32)
            throw new IllegalArgumentException("Bad prefix length in " + cidr);
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        this.network = address & mask;
        this.broadcast = network | ~mask;
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    public final class SubnetInfo {
        private SubnetInfo() {
        }

        public boolean isInRange(String address) {
            long a = toInt(address) & 0xffffffffL;
            long low = network & 0xffffffffL;
            long high = broadcast & 0xffffffffL;
            if (!inclusiveHostCount && high - low > 1) {
                low++;
                high--;
            }
            return a >= low && a <= high;
        }
    }

    private static int toInt(String address) {
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        int value = 0;
        for (String part : parts) {
            int n = Integer.parseInt(part);
            if (n < 0 || n > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            value = (value << 8) | n;
        }
        return value;
    }
}
