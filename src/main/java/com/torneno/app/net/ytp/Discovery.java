/*
 * Finds servers on the local network and parses addresses that users type in. start launches a
 * daemon thread that runs doDiscover, which opens a UDP socket and broadcasts a discover message
 * with a random nonce to every target from collectBroadcastTargets, in three bursts. For 5.2 s it
 * parses each reply with parseAnnounce, keeps one Device per key and reports it to the listener.
 * isViaWiredLink and LinkType decide whether a reply came over a wired interface, which lets a
 * later wired sighting replace an earlier one. The volatile running flag, shared by the caller's
 * thread and the worker, ends the loop. parseManualAddress and normalizeManualAddress work on
 * typed text after toAsciiDigits folds full-width characters.
 */
package com.torneno.app.net.ytp;

import com.torneno.app.util.Hex;
import com.torneno.app.util.MiniJson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UDP broadcast LAN discovery: broadcasts {@code ytp.discover} to port 8788 and listens for
 * {@code ytp.announce} replies. The device host is taken from the UDP source address of the reply.
 *
 * <p>The socket is bound to 8788 so that replies sent to that port are received; if the port is
 * taken it falls back to a random port.</p>
 */
public class Discovery {

    /** Discovery result listener. */
    public interface Listener {
        /** A device was found (may fire again for the same device when a wired route is seen). */
        void onDeviceFound(Device device);

        /** Discovery finished; delivers all devices found. */
        void onFinished(List<Device> devices);

        /** Discovery error. */
        void onError(Exception e);
    }

    /** A discovered device. */
    public static final class Device {
        /** Stable device id (server.id). */
        public final String id;
        /** Display name. */
        public final String name;
        /** Platform. */
        public final String platform;
        /** Server version. */
        public final String version;
        /** Address taken from the UDP packet source. */
        public final String host;
        /** Port from the announce. */
        public final int port;

        /**
         * Normalizes missing fields so a Device never holds a null id, name, platform or version:
         * id and version become empty, a null or empty name becomes a fixed fallback name and a
         * null platform becomes "windows"; host and port are stored as given.
         */
        public Device(String id, String name, String platform, String version, String host, int port) {
            this.id = id == null ? "" : id;
            this.name = name == null || name.length() == 0 ? "未知电脑" : name;
            this.platform = platform == null ? "windows" : platform;
            this.version = version == null ? "" : version;
            this.host = host;
            this.port = port;
        }

        /** Display text "name (host:port)". */
        public String display() {
            // toString returns this too, so wherever a Device is turned into a string it reads
            // like "name (host:8787)".
            return name + " (" + host + ":" + port + ")";
        }

        @Override public String toString() {
            return display();
        }
    }

    /** Discovery UDP port. */
    public static final int DISCOVER_PORT = 8788;

    /** Number of broadcast bursts per discovery run. */
    public static final int BURST_COUNT = 3;
    /** Interval between broadcast bursts, in ms. */
    public static final long BURST_INTERVAL_MS = 300L;

    /** Total receive window, in ms. */
    public static final long PASSIVE_COLLECT_MS = 5200L;
    /** Receive timeout, so the loop can check the deadline and send further bursts. */
    private static final int SOCKET_POLL_MS = 120;

    private final Listener listener;
    /**
     * Written by start and stop on the caller's thread and read by the worker loop; being
     * volatile, a stop() is seen at the worker's next loop check, at most about one 120 ms receive
     * timeout later.
     */
    private volatile boolean running;
    /**
     * Set only by start and stop; null when no thread has been started since the last stop. A
     * worker that is no longer this run's thread ends its loop and leaves running alone.
     */
    private volatile Thread worker;

    public Discovery(Listener listener) {
        this.listener = listener;
    }

    /** Whether a discovery run is in progress. */
    public boolean isRunning() {
        return running;
    }

    /**
     * Starts a new discovery run on a background thread, stopping any previous one.
     */
    public void start() {
        // Ends any earlier run before starting a new one; each run creates its own socket, nonce
        // and result maps inside doDiscover.
        stop();
        running = true;
        worker = new Thread(new Runnable() {
            @Override public void run() {
                doDiscover();
            }
        }, "ytp-discovery");
        // A daemon thread never keeps the JVM alive, so an unfinished discovery run does not block
        // exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops the current discovery run. */
    public void stop() {
        // Clearing the flag is what ends the loop; the worker still runs its finally block, so a
        // stopped run also calls onFinished with the devices found so far.
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    // ===== core: broadcast + receive loop =====

    private void doDiscover() {
        // Dedup by key (id, else host:port); a device first seen over a non-wired link is replaced once it is seen over a wired link.
        Map<String, Device> devices = new LinkedHashMap<String, Device>();
        // Parallel to devices: records for each key whether the stored Device arrived over a wired
        // link; a missing entry means the key has not been seen.
        Map<String, Boolean> wired = new LinkedHashMap<String, Boolean>();
        DatagramSocket socket = null;
        try {
            // If no socket can be opened, the exception goes to the catch below, so the listener
            // gets onError and then onFinished with an empty list.
            socket = openSocket();
            socket.setBroadcast(true);
            // The short timeout turns the blocking receive into a poll, so the loop can send later
            // bursts and recheck running and the deadline about every 120 ms.
            socket.setSoTimeout(SOCKET_POLL_MS);
            // A fresh nonce per run lets parseAnnounce match replies to this run's own message.
            String nonce = Hex.randomHex(8);
            String body = MiniJson.stringify(MiniJson.obj(
                    "t", "ytp.discover", "v", 1L,
                    "nonce", nonce));
            byte[] bytes = body.getBytes("UTF-8");

            // Targets are collected once per run; an interface that comes up during the 5.2 s
            // window gets no broadcast.
            List<InetAddress> bcastTargets = collectBroadcastTargets();
            int burstsSent = 0;
            // burstEnd bounds the whole run, not just the sending: receiving continues until 5200
            // ms after start, although the third burst leaves at about 600 ms.
            long burstEnd = System.currentTimeMillis() + PASSIVE_COLLECT_MS;
            // First burst goes out immediately.
            long nextBurst = System.currentTimeMillis();

            byte[] buf = new byte[2048];
            while (running && worker == Thread.currentThread() && System.currentTimeMillis() < burstEnd) {
                long now = System.currentTimeMillis();
                // Bursts go out at roughly 0, 300 and 600 ms; because receive can block for up to
                // 120 ms, a burst can leave up to that much after nextBurst.
                if (burstsSent < BURST_COUNT && now >= nextBurst) {
                    for (InetAddress target : bcastTargets) {
                        try {
                            // Every burst goes to port 8788 on each target, whichever local port
                            // the socket is actually bound to.
                            socket.send(new DatagramPacket(bytes, bytes.length, target, DISCOVER_PORT));
                        } catch (IOException ignore) {
                            // A failed target does not affect the others
                        }
                    }
                    burstsSent++;
                    nextBurst = now + BURST_INTERVAL_MS;
                }

                // A new packet on each pass keeps the receive length at the full 2048 bytes, since
                // receive shrinks a packet's length to the datagram it got; longer replies are cut
                // to 2048 bytes.
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    // No datagram in this poll: go back to the top to recheck running, the
                    // deadline and the burst schedule.
                    continue;
                }

                byte[] data = p.getData();
                int len = p.getLength();
                // Reusing buf is fine because the payload is copied into this String before the
                // next receive overwrites it.
                String payload = new String(data, 0, len, "UTF-8");
                // The device host always comes from the datagram's sender address, never from the
                // announce body.
                String src = p.getAddress().getHostAddress();
                // Prefer a nonce match; otherwise accept the announce without nonce check.
                Device d = parseAnnounce(payload, nonce, src);
                if (d == null) {
                    // Second try with no nonce check, so an announce that does not carry this
                    // run's nonce is still accepted; a message failing the other checks still
                    // yields null.
                    d = parseAnnounce(payload, null, src);
                }
                if (d == null) {
                    continue;
                }
                // Replies from one device to each of the three bursts share one key, so they do
                // not each trigger a callback.
                String key = d.id.length() > 0 ? d.id : d.host + ":" + d.port;
                boolean viaWired = isViaWiredLink(p.getAddress());
                Boolean wasWired = wired.get(key);
                boolean isNewKey = wasWired == null;
                // Example: the first reply for key K arrives over a wireless interface, so
                // wired[K] becomes false and the callback fires. A later reply over eth0 makes
                // upgrade true, replaces the Device (with that reply's host) and fires again. Any
                // reply after that is ignored, whatever link it uses.
                boolean upgrade = wasWired != null && !wasWired && viaWired;
                if (isNewKey || upgrade) {
                    devices.put(key, d);
                    wired.put(key, viaWired);
                    if (listener != null) {
                        // Callbacks run on the ytp-discovery worker thread, not on the thread that
                        // called start.
                        listener.onDeviceFound(d);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the run here, including a failed fallback socket or a receive error
            // other than a timeout; devices already found are still delivered by onFinished below.
            if (listener != null) {
                listener.onError(e);
            }
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignore) {
                    // ignore
                }
            }
            // Cleared before onFinished, so a listener that calls isRunning from inside the
            // callback sees the run as over; a replaced run leaves the newer run's flag alone.
            if (worker == Thread.currentThread()) running = false;
            if (listener != null) {
                // The listener gets its own list, in order of first sighting per key:
                // LinkedHashMap keeps insertion order, and replacing a key on a wired upgrade
                // keeps its place.
                listener.onFinished(new ArrayList<Device>(devices.values()));
            }
        }
    }

    /**
     * Whether the source address lies in the subnet of an up, non-loopback local interface whose
     * name looks wired. Returns false when no interface matches or enumeration fails.
     */
    private static boolean isViaWiredLink(InetAddress src) {
        if (src == null) return false;
        // Raw bytes: 4 for IPv4, 16 for IPv6; matchesSubnet returns false when the interface
        // address has a different length.
        byte[] sb = src.getAddress();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return false;
            for (NetworkInterface nif : Collections.list(ifs)) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (a == null) continue;
                    // The first interface subnet containing the source decides the result, so a
                    // match on a non-wired interface returns false without checking later
                    // interfaces.
                    if (LinkType.matchesSubnet(a.getAddress(), ia.getNetworkPrefixLength(), sb)) {
                        return LinkType.isWiredInterfaceName(nif.getName());
                    }
                }
            }
        } catch (Exception ignore) {
            // Treated as not wired
        }
        return false;
    }

    /**
     * Opens the discovery socket bound to {@link #DISCOVER_PORT}; if binding fails, logs the reason
     * and falls back to a random port.
     */
    private static DatagramSocket openSocket() throws SocketException {
        DatagramSocket s = null;
        try {
            // Created unbound so SO_REUSEADDR can be set before binding, which is when the option
            // has to be applied.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            // Binds the wildcard address on 8788, so replies addressed to that port on any
            // interface reach this socket.
            s.bind(new InetSocketAddress(DISCOVER_PORT));
            return s;
        } catch (IOException e) {
            if (s != null) s.close();
            System.err.println("ytp-discovery: bind " + DISCOVER_PORT
                    + " 失败，降级随机端口："
                    + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : " " + e.getMessage()));
            // The fallback uses an ephemeral port, so only replies sent back to that port can be
            // received; a failure here propagates to doDiscover's catch.
            return new DatagramSocket();
        }
    }

    /**
     * Parses a {@code ytp.announce} message. Requires {@code t == "ytp.announce"}, {@code v == 1},
     * a {@code server} object with a non-empty {@code id}, and a matching nonce when
     * {@code expectedNonce} is non-empty. Returns null for anything else.
     */
    public static Device parseAnnounce(String payload, String expectedNonce, String fromHost) {
        try {
            // A RuntimeException anywhere while reading the JSON lands in the catch below and
            // yields null, so malformed replies are skipped.
            Map<String, Object> root = MiniJson.parseObject(payload);
            if (!"ytp.announce".equals(MiniJson.str(root, "t", null))) {
                return null;
            }
            if (MiniJson.lng(root, "v", 0L) != 1L) {
                return null;
            }
            // An empty expectedNonce means no check, the same as null.
            if (expectedNonce != null && expectedNonce.length() > 0
                    && !expectedNonce.equals(MiniJson.str(root, "nonce", null))) {
                return null;
            }
            Map<String, Object> sv = MiniJson.map(root, "server");
            if (sv == null) {
                return null;
            }
            String id = MiniJson.str(sv, "id", null);
            if (id == null || id.length() == 0) {
                return null;
            }
            String name = MiniJson.str(sv, "name", "未知电脑");
            String platform = MiniJson.str(sv, "platform", "windows");
            String version = MiniJson.str(sv, "ver", "");
            // The port is read from the top-level message, not from the server object; 8787 is the
            // default, and a value of 0 or 70000 is also replaced by 8787.
            int port = MiniJson.integer(root, "port", YtpClient.DEFAULT_PORT);
            if (port <= 0 || port > 65535) {
                port = YtpClient.DEFAULT_PORT;
            }

            return new Device(id, name, platform, version, fromHost, port);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final String BCAST_GLOBAL = "255.255.255.255";

    /**
     * Limited broadcast address plus the broadcast address of every up, non-loopback interface,
     * without duplicates.
     */
    public static List<InetAddress> collectBroadcastTargets() {
        List<InetAddress> targets = new ArrayList<InetAddress>();
        // The JVM system property ytp.discovery.target, when set, replaces every broadcast target
        // with the one address it names.
        String only = System.getProperty("ytp.discovery.target");
        if (only != null && only.length() > 0) {
            try {
                targets.add(InetAddress.getByName(only));
            } catch (Exception ignore) {
            }
            return targets;
        }
        try {
            // The limited broadcast address always goes first, so there is at least one target
            // unless resolving that literal fails.
            targets.add(InetAddress.getByName(BCAST_GLOBAL));
        } catch (Exception ignore) {
        }
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) {
                return targets;
            }
            for (NetworkInterface nif : Collections.list(ifs)) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    // getBroadcast is null for IPv6 addresses, which have no broadcast, so only
                    // IPv4 subnets add targets.
                    InetAddress b = ia.getBroadcast();
                    // contains compares InetAddress values by address, so two interfaces on the
                    // same subnet give one target.
                    if (b != null && !targets.contains(b)) {
                        targets.add(b);
                    }
                }
            }
        } catch (Exception ignore) {
            // Keep whatever was collected
        }
        return targets;
    }


    // ===== manual address entry =====

    /**
     * Parses a manually entered address.
     *
     * <p>Accepted forms:
     * <ul>
     * <li><c>192.168.31.153</c></li>
     * <li><c>192.168.31.153:8787</c></li>
     * <li><c>ws://192.168.31.153</c></li>
     * <li><c>ws://192.168.31.153:8787</c></li>
     * </ul>
     *
     * @param raw the address as entered
     * @param defaultPort port used when none is given
     * @return {host, port}, or null if invalid
     */
    public static String[] parseManualAddress(String raw, int defaultPort) {
        if (raw == null) {
            return null;
        }
        // Folding full-width characters first lets input typed on a CJK keyboard, such as
        // full-width digits and colon, parse like ASCII; ASCII and full-width spaces are removed
        // here too.
        String addr = toAsciiDigits(raw.trim());
        if (addr.length() == 0) {
            return null;
        }
        // Strip an optional WebSocket scheme, case-insensitive
        if (addr.regionMatches(true, 0, "ws://", 0, 5)) {
            addr = addr.substring(5);
        }
        if (addr.regionMatches(true, 0, "wss://", 0, 6)) {
            addr = addr.substring(6);
        }
        // Drop any path
        int slash = addr.indexOf('/');
        // slash > 0 leaves a leading slash in place, where it becomes part of the host.
        if (slash > 0) {
            addr = addr.substring(0, slash);
        }

        String host = addr;
        int port = defaultPort;
        // The split is on the last colon, so if the host text itself contains colons, only the
        // part after the last one is read as a port.
        int colon = addr.lastIndexOf(':');
        if (colon >= 0) {
            if (colon == 0) {
                // ":port" without host
                return null;
            }
            String portStr = addr.substring(colon + 1);
            try {
                // An empty or non-numeric port, as in "host:" or "host:abc", rejects the whole
                // input instead of falling back to defaultPort.
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                return null;
            }
            if (port <= 0 || port > 65535) {
                return null;
            }
            host = addr.substring(0, colon);
        }
        if (host.length() == 0) {
            return null;
        }
        // Host must not contain spaces or tabs
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == ' ' || c == '\t') {
                return null;
            }
        }
        // The port is returned as text: for input "host" with defaultPort 8787 the result is
        // {"host", "8787"}.
        return new String[]{host, String.valueOf(port)};
    }

    /*
     * Normalizes manual address input after converting full-width digits and punctuation to ASCII.
     * If an IPv4 address is present, returns it with an optional valid port ("ip" or "ip:port");
     * otherwise returns the text up to the first whitespace.
     */
    public static String normalizeManualAddress(String raw) {
        if (raw == null) return "";
        // As in parseManualAddress, spaces are removed here, so "myhost 8787" becomes "myhost8787"
        // before the token split below.
        String s = toAsciiDigits(raw.trim());
        if (s.length() == 0) return "";
        Matcher m = Pattern.compile(
                "(\\d{1,3}(?:\\.\\d{1,3}){3})(?::(\\d{2,5}))?").matcher(s);
        if (m.find()) {
            String ip = m.group(1);
            String port = m.group(2);
            // Out-of-range port is dropped
            if (port != null) {
                try {
                    int p = Integer.parseInt(port);
                    if (p <= 0 || p > 65535) port = null;
                } catch (NumberFormatException nfe) {
                    port = null;
                }
            }
            return port != null ? ip + ":" + port : ip;
        }
        // With no dotted quad, the first token is kept; since spaces are already gone, only tabs
        // or line breaks end it.
        int j = 0;
        while (j < s.length() && !Character.isWhitespace(s.charAt(j))) j++;
        return s.substring(0, j);
    }

    /** Converts full-width digits, colon, dots and dashes to ASCII and removes spaces. */
    private static String toAsciiDigits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Full-width digits are contiguous like ASCII ones, so subtracting the full-width zero
            // gives the digit value; full-width seven becomes '7'.
            if (c >= '０' && c <= '９') sb.append((char) ('0' + (c - '０')));
            else if (c == '：') sb.append(':');
            else if (c == '。' || c == '．') sb.append('.');
            else if (c == '－' || c == '\u2013') sb.append('-');
            // Half- and full-width spaces are dropped
            else if (c == '\u3000' || c == ' ') { }
            else sb.append(c);
        }
        return sb.toString();
    }
}
