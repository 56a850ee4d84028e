/*
 * Sends one request to the data server on a worker thread and posts the outcome to WpsGL2's
 * handler. run first reads the key with CryptConnect.key_load. It then builds a little-endian
 * request from the code plus either the static WpsGL2.cur_cust, cur_device and ndays or this
 * object's comp, name and email. The request is encrypted and prefixed with the device UUID and
 * the cipher length. While waiting for the server it posts SHOW_WAIT ticks, then NetIS decodes a
 * status and a text, and the text becomes JSON for the view or an error message; any exception
 * ends in SHOW_ERROR.
 */
package de.welbetec.android.wpsgl2;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request to the data server, run on its own thread: 200 the customer list, 201 the devices
 * of WpsGL2.cur_cust, 202 the curve of WpsGL2.cur_device, 203 the application for usage. The
 * answer goes to WpsGL2's handler.
 */
public class Connect implements Runnable {
    private static final int WAIT_TICK = 250;
    private final WpsGL2 wps;
    private final int code;
    /**
     * Read only for code 203, so they must be set before the thread starts.
     */
    public String comp = "";
    public String name = "";
    public String email = "";

    public Connect(WpsGL2 wps, int code) {
        this.wps = wps;
        this.code = code;
    }

    /* ints and string sizes go little endian */
    private static void put_int(ByteArrayOutputStream os, int i) {
        // ByteArrayOutputStream.write keeps only the low eight bits of each call, so 0x01020304
        // goes out as 04 03 02 01.
        os.write(i);
        os.write(i >> 8);
        os.write(i >> 16);
        os.write(i >> 24);
    }

    /* size includes the terminating zero byte */
    private static void put_string(ByteArrayOutputStream os, String str)
            throws UnsupportedEncodingException {
        // "ab" is written as the length 3 followed by the bytes a, b and 0.
        byte[] data = str.getBytes("UTF-8");
        put_int(os, data.length + 1);
        os.write(data, 0, data.length);
        os.write(0);
    }

    @Override
    public void run() {
        Handler hdl = wps.mHandler;
        int tick = 0;
        // The first tick is posted before the connect, so the wait message covers connecting as
        // well as waiting.
        hdl.obtainMessage(WpsGL2.SHOW_WAIT, tick++).sendToTarget();
        try (Socket sock = new Socket()) {
            CryptConnect.key_load(wps);
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            put_int(req, WpsGL2.CCMS_APPID_WPS);
            put_int(req, code);
            switch (code) {
                case 201:
                    put_string(req, WpsGL2.cur_cust);
                    break;
                case 202:
                    put_string(req, WpsGL2.cur_cust);
                    put_string(req, WpsGL2.cur_device);
                    put_int(req, WpsGL2.ndays);
                    break;
                case 203:
                    put_string(req, comp);
                    put_string(req, name);
                    put_string(req, email);
                    break;
            }
            byte[] frame = CryptConnect.encrypt(req.toByteArray(), CryptConnect.secret_key);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            put_string(out, CryptConnect.device_uuid);
            put_int(out, frame.length);
            out.write(frame);

            // The system property wpsgl2.server, when set, replaces WpsGL2.URL as host; the port
            // stays WpsGL2.PORT.
            String host = System.getProperty("wpsgl2.server", WpsGL2.URL);
            sock.connect(new InetSocketAddress(host, WpsGL2.PORT), WpsGL2.TIMEOUT);
            sock.getOutputStream().write(out.toByteArray());

            /* wait for the first byte of the answer, ticking the wait message */
            PushbackInputStream in = new PushbackInputStream(sock.getInputStream());
            // Short 250 ms reads let each timeout post another wait tick. The check runs before
            // waited grows, so with a TIMEOUT of 1000 the fifth timeout throws, after about 1250
            // ms.
            sock.setSoTimeout(WAIT_TICK);
            int first;
            for (int waited = 0; ; waited += WAIT_TICK) {
                try {
                    first = in.read();
                    break;
                } catch (SocketTimeoutException e) {
                    if (waited >= WpsGL2.TIMEOUT)
                        throw e;
                    hdl.obtainMessage(WpsGL2.SHOW_WAIT, tick++).sendToTarget();
                }
            }
            // -1 means the server closed the connection without answering, as it does for a device
            // UUID it does not know.
            if (first < 0)
                throw new EOFException("no answer from " + host);
            // The probe byte is pushed back so NetIS reads the answer from its first byte; the
            // normal timeout then covers the rest.
            in.unread(first);
            sock.setSoTimeout(WpsGL2.TIMEOUT);

            NetIS netis = new NetIS(new DataInputStream(in), CryptConnect.secret_key);
            int status = netis.read_int();
            String text = netis.read_string();
            // A nonzero status carries the server's error text instead of data.
            if (status != 0) {
                hdl.obtainMessage(WpsGL2.SHOW_ERROR, text).sendToTarget();
                return;
            }
            // A code outside 200 to 203 posts no message on success.
            switch (code) {
                case 200:
                    hdl.obtainMessage(WpsGL2.UPDATE_CUSTOMER, new JSONArray(text)).sendToTarget();
                    break;
                case 201:
                    hdl.obtainMessage(WpsGL2.UPDATE_DEVICE, new JSONArray(text)).sendToTarget();
                    break;
                case 202:
                    hdl.obtainMessage(WpsGL2.UPDATE_CURVE, new JSONObject(text)).sendToTarget();
                    break;
                case 203:
                    hdl.obtainMessage(WpsGL2.SHOW_SUCCESS).sendToTarget();
                    break;
            }
        } catch (Exception e) {
            // Exceptions without a message fall back to toString, which at least names the
            // exception class.
            hdl.obtainMessage(WpsGL2.SHOW_ERROR,
                    e.getMessage() != null ? e.getMessage() : e.toString()).sendToTarget();
        }
    }
}
