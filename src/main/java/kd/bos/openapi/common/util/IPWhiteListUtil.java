/*
 * Parses IP white lists and checks a client IP against them. An IPv4 list holds single addresses,
 * ranges "a.b.c.d-e.f.g.h" and masks "a.b.c.d/n", each kept as a start/end pair of numbers; an IPv6
 * list holds addresses and prefixes "addr/n", kept as the networks (the leading n bits) per prefix
 * length.
 * Entries are separated by commas, semicolons or line breaks; entries that do not parse are
 * skipped. A text that is no valid address never matches.
 */
package kd.bos.openapi.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.model.IpTypeEnum;

public class IPWhiteListUtil {

    public static final String LOCAL_IP_127 = "127.0.0.1";

    /** The IPv6 loopback address as a servlet container reports it. */
    public static final String LOCAL_IP = "0:0:0:0:0:0:0:1";

    private static final String START = "start";

    private static final String END = "end";

    private static final String SEPARATORS = "[,;\\r\\n]+";

    /**
     * The type of the first non-empty comma-separated entry, or null when it is neither an IPv4
     * nor an IPv6 address.
     */
    public static IpTypeEnum getIpType(String ip) {
        if (ip == null) {
            return null;
        }
        for (String entry : ip.split(",")) {
            String first = entry.trim();
            if (first.isEmpty()) {
                continue;
            }
            if (ipv4ToLong(first) >= 0) {
                return IpTypeEnum.IPV4;
            }
            return ipv6ToBigInteger(first) != null ? IpTypeEnum.IPV6 : null;
        }
        return null;
    }

    public static List<Map<String, Long>> getIpv4WhiteList(String whiteList) {
        List<Map<String, Long>> mapList = new ArrayList<>();
        if (whiteList == null) {
            return mapList;
        }
        for (String item : whiteList.split(SEPARATORS)) {
            String entry = item.trim();
            long start;
            long end;
            int dash = entry.indexOf('-');
            int slash = entry.indexOf('/');
            if (dash > 0) {
                start = ipv4ToLong(entry.substring(0, dash).trim());
                end = ipv4ToLong(entry.substring(dash + 1).trim());
            } else if (slash > 0) {
                long ip = ipv4ToLong(entry.substring(0, slash).trim());
                int bits = parsePrefix(entry.substring(slash + 1), 32);
                long mask = bits == 0 ? 0L : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
                start = ip < 0 || bits < 0 ? -1 : ip & mask;
                end = start | (~mask & 0xFFFFFFFFL);
            } else {
                start = ipv4ToLong(entry);
                end = start;
            }
            if (start >= 0 && end >= start) {
                Map<String, Long> range = new HashMap<>(2);
                range.put(START, start);
                range.put(END, end);
                mapList.add(range);
            }
        }
        return mapList;
    }

    public static Map<Integer, Set<BigInteger>> getIpv6WhiteList(String whiteList) {
        Map<Integer, Set<BigInteger>> networks = new HashMap<>();
        if (whiteList == null) {
            return networks;
        }
        for (String item : whiteList.split(SEPARATORS)) {
            String entry = item.trim();
            int slash = entry.indexOf('/');
            BigInteger ip = ipv6ToBigInteger(slash > 0 ? entry.substring(0, slash).trim() : entry);
            int bits = slash > 0 ? parsePrefix(entry.substring(slash + 1), 128) : 128;
            if (ip != null && bits >= 0) {
                networks.computeIfAbsent(bits, k -> new HashSet<>()).add(ip.shiftRight(128 - bits));
            }
        }
        return networks;
    }

    public static boolean checkIp(String ip, List<Map<String, Long>> mapList) {
        long value = ipv4ToLong(ip);
        if (value < 0 || mapList == null) {
            return false;
        }
        for (Map<String, Long> range : mapList) {
            if (range.get(START) <= value && value <= range.get(END)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkIpv6(String ip, Map<Integer, Set<BigInteger>> ipv6WhiteList) {
        BigInteger value = ipv6ToBigInteger(ip);
        if (value == null || ipv6WhiteList == null) {
            return false;
        }
        for (Map.Entry<Integer, Set<BigInteger>> networks : ipv6WhiteList.entrySet()) {
            if (networks.getValue().contains(value.shiftRight(128 - networks.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /** The address as an unsigned 32-bit number, or -1 when it is not a dotted IPv4 address. */
    private static long ipv4ToLong(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                return -1;
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    /** The 128-bit value of an IPv6 literal (an IPv4-mapped one included), or null. */
    private static BigInteger ipv6ToBigInteger(String ip) {
        // Only a colon literal of hex digits, dots and an optional zone reaches InetAddress, which
        // parses it without any name lookup.
        if (ip.indexOf(':') < 0 || !ip.matches("[0-9a-fA-F:.]+(%[\\w.]+)?")) {
            return null;
        }
        try {
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            BigInteger value = new BigInteger(1, bytes);
            return bytes.length == 4 ? value.or(BigInteger.valueOf(0xFFFFL).shiftLeft(32)) : value;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static int parsePrefix(String text, int max) {
        String bits = text.trim();
        if (bits.isEmpty() || bits.length() > 3 || !bits.chars().allMatch(Character::isDigit)) {
            return -1;
        }
        int value = Integer.parseInt(bits);
        return value > max ? -1 : value;
    }
}
