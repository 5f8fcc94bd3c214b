/*
 * Shares a validated JSON state between two devices on the same local network. offer validates the
 * JSON, picks a private IPv4 address and opens a listener on a free port. It returns a code
 * holding host, port and a random token, and a pooled worker serves the payload to one client.
 * receive parses such a code and, on a worker, connects and hands the received body to the store's
 * archive. Results come back only through Callback events. The volatile server and code are
 * shared: stop clears both, and a worker keeps serving only while server still holds its own
 * listener.
 */
package ir.bravavel.app;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class LocalTransfer {
    interface Callback { void event(String kind, String message); }

    private final NativeStore store;
    private final Callback callback;
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private volatile ServerSocket server;
    private volatile String code = "";

    LocalTransfer(NativeStore store, Callback callback) {
        this.store = store;
        this.callback = callback;
    }

    private static boolean privateIP(String ip) {
        if (!ip.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
        String[] part = ip.split("\\.");
        int[] n = new int[4];
        for (int i = 0; i < 4; i++) { n[i] = Integer.parseInt(part[i]); if (n[i] > 255) return false; }
        return n[0] == 10 || (n[0] == 192 && n[1] == 168) || (n[0] == 172 && n[1] >= 16 && n[1] <= 31);
    }

    /**
     * Skips interfaces that are down, loopback or named with a "tun" prefix. The first private
     * IPv4 on a wlan, ap or swlan interface is returned at once; otherwise the last private IPv4
     * seen elsewhere is used, and none at all throws.
     */
    private static String address() throws Exception {
        String fallback = "";
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback() || network.getName().startsWith("tun")) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address instanceof Inet4Address && privateIP(address.getHostAddress())) {
                    if (network.getName().startsWith("wlan") || network.getName().startsWith("ap") || network.getName().startsWith("swlan")) return address.getHostAddress();
                    fallback = address.getHostAddress();
                }
            }
        }
        if (fallback.isEmpty()) throw new Exception("ابتدا وای‌فای یا هات‌اسپات را روشن کنید.");
        return fallback;
    }

    /**
     * Calls stop first, which closes any earlier listener so that listener's worker exits and only
     * one offer is live at a time.
     */
    synchronized String offer(String json) throws Exception {
        NativeStore.validate(json);
        stop();
        String host = address();
        byte[] token = Wire.random(16);
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(0));
        // The one-second accept timeout lets the loop below recheck its deadline and ownership
        // instead of blocking indefinitely.
        listener.setSoTimeout(1000);
        server = listener;
        code = "ABX1|" + host + "|" + listener.getLocalPort() + "|" + Wire.hex(token);
        workers.execute(() -> {
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            int served = 0;
            try {
                // Ends after two minutes, after 10 accepted connections (failed handshakes count
                // too), or once server no longer refers to this listener.
                while (server == listener && System.nanoTime() < deadline && served < 10) {
                    try (Socket client = listener.accept()) {
                        served++;
                        client.setSoTimeout(15_000);
                        Wire.send(client.getInputStream(), client.getOutputStream(), token, payload);
                        callback.event("sent", "اطلاعات در دستگاه گیرنده ذخیره شد.");
                        // The first successful send ends the worker, so at most one receiver gets
                        // the payload; the finally block still runs and clears the offer.
                        return;
                    } catch (SocketTimeoutException expected) {
                        // accept timed out; re-check the loop conditions
                    } catch (Exception error) {
                        // A closed listener means stop ran, so the loop ends; any other failure
                        // lets the next client try.
                        if (listener.isClosed()) break;
                    }
                }
                // Reports the end only when this offer was not superseded, so stop or a newer
                // offer produces no event.
                if (server == listener) callback.event("offer_ended", "مهلت ارسال پایان یافت؛ دوباره «ارسال» را بزنید.");
            } finally {
                // Checking under the instance lock keeps this worker from clearing a listener that
                // a concurrent offer has just installed.
                synchronized (LocalTransfer.this) { if (server == listener) stop(); }
                try { listener.close(); } catch (Exception ignored) {}
            }
        });
        return code;
    }

    void receive(String value) throws Exception {
        // The -1 limit keeps trailing empty fields, so "ABX1|h|p|" yields four parts instead of
        // three.
        String[] part = value.trim().split("\\|", -1);
        if (part.length != 4 || !part[0].equals("ABX1") || !privateIP(part[1])) throw new Exception("کد اتصال معتبر نیست.");
        // A non-numeric port throws NumberFormatException straight to the caller, as the format
        // checks do; network failures only appear as the "error" event.
        int port = Integer.parseInt(part[2]);
        if (port < 1024 || port > 65535) throw new Exception("درگاه اتصال معتبر نیست.");
        byte[] token = Wire.unhex(part[3]);
        workers.execute(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(part[1], port), 10_000);
                socket.setSoTimeout(15_000);
                // A one-element array lets the lambda record archive's result; false means the
                // report was already stored, which selects the second message.
                boolean[] saved = new boolean[1];
                Wire.receive(socket.getInputStream(), socket.getOutputStream(), token, body -> saved[0] = store.archive(new String(body, StandardCharsets.UTF_8)));
                callback.event("received", saved[0] ? "گزارش دریافت و ذخیره شد؛ موجودی جاری تغییری نکرد." : "این گزارش قبلاً دریافت شده است؛ نسخه تکراری ساخته نشد.");
            } catch (Exception error) {
                callback.event("error", "دریافت انجام نشد. اتصال به یک شبکه، کد و بازبودن صفحه ارسال را بررسی کنید.");
            }
        });
    }

    /**
     * Nulling server before closing makes the worker's ownership check fail, and the close makes
     * its pending accept throw.
     */
    synchronized void stop() {
        ServerSocket active = server;
        server = null;
        code = "";
        if (active != null) try { active.close(); } catch (Exception ignored) {}
    }

    String currentCode() { return code; }

    void destroy() {
        stop();
        // shutdownNow interrupts running workers, and the pool accepts no further offer or receive
        // calls afterwards.
        workers.shutdownNow();
    }
}
