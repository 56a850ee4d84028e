/*
 * Stand-in for the WpsGL2 data server, which can't be had here. It speaks the app's wire format
 * on 127.0.0.1: a request is the device UUID as a string, then one frame (a little-endian length,
 * a 16-byte IV and the AES/CBC/PKCS5Padding ciphertext under the device's key) holding the app
 * id, the command and its arguments; the answer is one frame holding a status (0 ok) and a
 * string, JSON text on success, else the error text. An unknown UUID gets no answer.
 *
 * Its data folder holds devices.txt (UUID and key), customers.txt (customer;device;...) and one
 * file a device: flags, thresholds and the measurements (GMT+1 date, hour, water, temperature).
 *
 * Alone: java stubs/DataServer.java stubs/data
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataServer implements Runnable {
    static final int PORT = 9505; // WpsGL2.PORT
    static final int APPID = 0x00010200; // WpsGL2.CCMS_APPID_WPS
    static final ZoneOffset GMT1 = ZoneOffset.ofHours(1);
    static final int SAMPLES = 1000;

    /** Registered devices: UUID to key. */
    public final Map<String, byte[]> keys = new LinkedHashMap<>();
    final Map<String, List<String>> customers = new LinkedHashMap<>();
    final File dir;
    final ServerSocket server;

    public DataServer(File dir, int port) throws IOException {
        this.dir = dir;
        for (String[] f : records("devices.txt", " "))
            keys.put(f[0], hex(f[1]));
        for (String[] f : records("customers.txt", ";"))
            customers.put(f[0], List.of(f).subList(1, f.length));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws IOException {
        DataServer s = new DataServer(new File(args.length > 0 ? args[0] : "stubs/data"), PORT);
        System.out.println("data server on 127.0.0.1:" + PORT);
        s.run();
    }

    public void start() {
        new Thread(this, "DataServer").start();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept()) {
                serve(sock);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                if (!server.isClosed())
                    System.out.println("request failed: " + e);
            }
        }
    }

    List<String[]> records(String name, String sep) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath()))
            if (!line.isBlank() && !line.startsWith("#"))
                out.add(line.trim().split(sep));
        return out;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String readString(ByteBuffer bb) {
        byte[] b = new byte[bb.getInt()];
        bb.get(b);
        return new String(b, 0, b.length - 1, StandardCharsets.UTF_8);
    }

    static void putString(ByteArrayOutputStream os, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        os.writeBytes(le(b.length + 1));
        os.writeBytes(b);
        os.write(0);
    }

    static byte[] le(int i) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(i).array();
    }

    void serve(Socket sock) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(sock.getInputStream());
        byte[] uuid = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(uuid);
        byte[] key = keys.get(new String(uuid, 0, uuid.length - 1, StandardCharsets.UTF_8));
        if (key == null)
            return;
        byte[] frame = new byte[Integer.reverseBytes(in.readInt())];
        in.readFully(frame);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(frame, 0, 16));
        ByteBuffer req = ByteBuffer.wrap(c.doFinal(frame, 16, frame.length - 16))
                .order(ByteOrder.LITTLE_ENDIAN);

        int status = 0;
        String text;
        try {
            text = answer(req);
        } catch (IllegalArgumentException e) {
            status = 1;
            text = e.getMessage();
        }
        ByteArrayOutputStream ans = new ByteArrayOutputStream();
        ans.writeBytes(le(status));
        putString(ans, text);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(ans.toByteArray());
        OutputStream out = sock.getOutputStream();
        out.write(le(iv.length + enc.length));
        out.write(iv);
        out.write(enc);
        out.flush();
    }

    String answer(ByteBuffer req) throws IOException {
        if (req.getInt() != APPID)
            throw new IllegalArgumentException("unknown application");
        int cmd = req.getInt();
        switch (cmd) {
            case 200:
                return json(customers.keySet());
            case 201:
                return json(devices(readString(req)));
            case 202: {
                String cust = readString(req);
                String device = readString(req);
                int ndays = req.getInt();
                if (!devices(cust).contains(device))
                    throw new IllegalArgumentException("unknown device " + device);
                return curve(device, ndays);
            }
            case 203: {
                String comp = readString(req);
                String name = readString(req);
                String mail = readString(req);
                System.out.println("application for usage: " + comp + ", " + name + ", " + mail);
                return "";
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    List<String> devices(String cust) {
        List<String> d = customers.get(cust);
        if (d == null)
            throw new IllegalArgumentException("unknown customer " + cust);
        return d;
    }

    /** The last ndays days before the newest sample, resampled to 1000 evenly spaced samples. */
    String curve(String device, int ndays) throws IOException {
        int flags = 0;
        List<String> thrVals = new ArrayList<>(), thrCols = new ArrayList<>();
        List<long[]> samples = new ArrayList<>(); // seconds, water, temperature
        boolean hasTemp = true;
        for (String[] f : records(device + ".txt", " ")) {
            if (f[0].equals("flags")) {
                flags = Integer.parseInt(f[1]);
            } else if (f[0].equals("threshold")) {
                thrVals.add(f[1]);
                thrCols.add('"' + f[2] + '"');
            } else {
                long t = LocalDateTime.parse(f[0] + "T" + f[1] + ":00").toEpochSecond(GMT1);
                hasTemp &= f.length > 3;
                samples.add(new long[] {t, Long.parseLong(f[2]), f.length > 3 ? Long.parseLong(f[3]) : 0});
            }
        }
        long to = samples.get(samples.size() - 1)[0];
        long from = to - ndays * 86400L;
        StringBuilder water = new StringBuilder(), temp = new StringBuilder();
        for (int i = 0, j = 0; i < SAMPLES; i++) {
            double t = from + (double) (to - from) * i / SAMPLES;
            while (j + 1 < samples.size() && samples.get(j + 1)[0] <= t)
                j++;
            long[] a = samples.get(j), b = samples.get(Math.min(j + 1, samples.size() - 1));
            double w = b[0] == a[0] ? 0 : Math.max(0, Math.min(1, (t - a[0]) / (b[0] - a[0])));
            String sep = i == 0 ? "" : ",";
            water.append(sep).append(Math.round(a[1] + w * (b[1] - a[1])));
            temp.append(sep).append(Math.round(a[2] + w * (b[2] - a[2])));
        }
        return "{\"curve\":" + SAMPLES + ",\"from\":" + date(from) + ",\"to\":" + date(to)
                + ",\"flags\":" + flags + ",\"water\":[" + water + "]"
                + (hasTemp ? ",\"temperature\":[" + temp + "]" : "")
                + ",\"threshold\":[" + thrVals + "," + thrCols + "]}";
    }

    static String date(long sec) {
        LocalDateTime d = LocalDateTime.ofEpochSecond(sec, 0, GMT1);
        return "[" + d.getYear() + "," + d.getMonthValue() + "," + d.getDayOfMonth() + ","
                + d.getHour() + "," + d.getMinute() + "," + d.getSecond() + "]";
    }

    static String json(Iterable<String> names) {
        StringBuilder sb = new StringBuilder("[");
        for (String n : names)
            sb.append(sb.length() > 1 ? "," : "").append('"')
                    .append(n.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return sb.append(']').toString();
    }
}
