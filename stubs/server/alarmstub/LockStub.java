/*
 * Stand-in for the Wi-Fi door lock (a device, not to be had here): a TCP listener on 127.0.0.1 that reads
 * "ssid{SSID}pwd{PASSWORD}zjok", keeps the Wi-Fi it was given and answers a line "did{ID}zj ok";
 * in box mode (the Wifi screen's box) it answers "box ok".
 * The app reaches it through the JVM setting lock.host (port 6666, fixed in the app).
 * Run alone: java stubs/server/alarmstub/LockStub.java DEVICE_ID [PORT] [box]
 */
package alarmstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LockStub {
    private final ServerSocket serverSocket;
    private final String deviceId;
    private final boolean boxMode;
    /** The home Wi-Fi the lock was last given. */
    public volatile String ssid, password;

    public LockStub(String deviceId, int port, boolean boxMode) throws IOException {
        this.deviceId = deviceId;
        this.boxMode = boxMode;
        serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "lock-stub");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket s = serverSocket.accept()) {
                talk(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // closed, or the phone went away: wait for the next one
            }
        }
    }

    private void talk(InputStream in, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            String msg = sb.toString();
            int end = msg.indexOf("zjok");
            if (end < 0)
                continue;
            String given = value(msg, "ssid{"), pwd = value(msg, "pwd{");
            sb.setLength(0);
            if (given == null || pwd == null)
                continue;
            ssid = given;
            password = pwd;
            String answer = boxMode ? "box ok\n" : "did{" + deviceId + "}zj ok\n";
            out.write(answer.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String value(String msg, String key) {
        int start = msg.indexOf(key);
        int end = start < 0 ? -1 : msg.indexOf('}', start);
        return end < 0 ? null : msg.substring(start + key.length(), end);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 6666;
        new LockStub(args.length > 0 ? args[0] : "123456", port, args.length > 2 && args[2].equals("box"));
        System.out.println("lock stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
