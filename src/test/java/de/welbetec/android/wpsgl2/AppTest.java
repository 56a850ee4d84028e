/*
 * Runs WpsGL2 under Robolectric as Android would start it, against a DataServer serving stubs/data
 * on WpsGL2.PORT, and checks what its spinners, GanglView and activity results show. setUp copies
 * the server's first device UUID and key into CryptConnect and the preferences, so the app starts
 * already registered. Connect answers arrive from background threads through the activity's
 * handler, so the tests pump the main looper with waitFor, request or idle before asserting. Some
 * state is static and carries over between tests: the CryptConnect fields, WpsGL2.cur_cust and
 * cur_device, and GanglView.x_offset.
 */
package de.welbetec.android.wpsgl2;

import static de.welbetec.android.wpsgl2.Views.draw;
import static de.welbetec.android.wpsgl2.Views.drag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.DataServer;

/** What the app does, started as Android starts it, against the stand-in data server. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private DataServer server;
    private String uuid;
    private byte[] key;
    private SharedPreferences prefs;
    private ActivityController<WpsGL2> controller;

    @Before
    public void setUp() throws Exception {
        server = new DataServer(new File("stubs/data"), WpsGL2.PORT);
        server.start();
        // Any entry will do; the server maps each known device UUID to its key.
        Map.Entry<String, byte[]> dev = server.keys.entrySet().iterator().next();
        uuid = dev.getKey();
        key = dev.getValue();
        CryptConnect.device_uuid = uuid;
        CryptConnect.secret_key = key;
        // Stored before any activity starts, since Connect reloads UUID and key from the
        // preferences on every request.
        CryptConnect.key_store(RuntimeEnvironment.getApplication());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Frees the port for the server of the next test.
        server.close();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms and idles the main looper by as much, so handler messages posted by
        // Connect threads get run; after 10 s the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private WpsGL2 start(Intent intent) {
        controller = Robolectric.buildActivity(WpsGL2.class, intent);
        // setup runs create, start, postCreate, resume and visible. The controller is kept so a
        // test can pause and resume the same activity.
        return controller.setup().get();
    }

    private WpsGL2 startLoaded() throws InterruptedException {
        WpsGL2 act = start(new Intent(Intent.ACTION_MAIN));
        // A non-null json on the view is taken as the end of the start-up loading of customers,
        // devices and the curve.
        waitFor(() -> view(act).json != null);
        return act;
    }

    private static GanglView view(WpsGL2 act) {
        return act.findViewById(R.id.surface);
    }

    private static Spinner spinner(WpsGL2 act, int id) {
        return act.findViewById(id);
    }

    private static String selected(WpsGL2 act, int id) {
        return spinner(act, id).getSelectedItem().toString();
    }

    private static long days(JSONObject curve) throws JSONException {
        // ChronoUnit.DAYS counts whole days, so a span one hour short of 30 days gives 29.
        return ChronoUnit.DAYS.between(time(curve.getJSONArray("from")), time(curve.getJSONArray("to")));
    }

    private static LocalDateTime time(JSONArray a) throws JSONException {
        return LocalDateTime.of(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4), a.getInt(5));
    }

    /** Waits until the view shows a new curve, and returns it. */
    private static JSONObject nextCurve(WpsGL2 act, JSONObject old) throws InterruptedException {
        // Compares by reference, so a reload with equal content still counts, as Connect builds a
        // new JSONObject for every answer.
        waitFor(() -> view(act).json != null && view(act).json != old);
        return view(act).json;
    }

    private static void request(WpsGL2 act, int code) throws InterruptedException {
        // Runs Connect to its end on its own thread, then idles the main looper so the messages it
        // posted are handled before the caller asserts.
        Thread t = new Thread(new Connect(act, code));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu Connect: fills the dialog's fields and presses Send. */
    private static void apply(WpsGL2 act, String comp, String name, String mail) {
        // Opens the dialog through the menu; ShadowDialog then returns the one just shown.
        shadowOf(act).clickMenuItem(R.id.IRES_CONNECT);
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.comptext)).setText(comp);
        ((EditText) d.findViewById(R.id.nametext)).setText(name);
        ((EditText) d.findViewById(R.id.mailtext)).setText(mail);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void launcherStartLoadsCustomersDevicesAndTheCurve() throws Exception {
        WpsGL2 act = startLoaded();
        assertEquals(2, spinner(act, R.id.IDC_KUNDE).getCount());
        assertEquals("Stadtwerke Nord", selected(act, R.id.IDC_KUNDE));
        assertEquals(2, spinner(act, R.id.IDC_GERAET).getCount());
        assertEquals("Pegel-A", selected(act, R.id.IDC_GERAET));
        JSONObject curve = view(act).json;
        assertEquals(1000, curve.getJSONArray("water").length());
        assertEquals(1000, curve.getJSONArray("temperature").length());
        assertEquals("[2026,12,14,18,0,0]", curve.getJSONArray("to").toString());
        assertEquals(30, days(curve));

        // Posted by hand, as Connect does while waiting; a tick of 7 is drawn as the wait text
        // followed by two dots.
        act.mHandler.obtainMessage(WpsGL2.SHOW_WAIT, 7).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(act.getString(R.string.waitmsg) + ".."), draw(view(act)).strings());

        /* a server that lists no customers */
        act.mHandler.obtainMessage(WpsGL2.UPDATE_CUSTOMER, new JSONArray()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, spinner(act, R.id.IDC_KUNDE).getCount());
    }

    @Test
    public void firstStartAsksTheCompanionAppAndStoresItsAnswer() throws Exception {
        // Without a stored UUID the app asks the companion app for one through
        // startActivityForResult.
        prefs.edit().clear().commit();
        WpsGL2 act = start(new Intent(Intent.ACTION_MAIN));
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.example.android.wpsmo2.GETUUID", req.intent.getAction());
        assertEquals("wpsgl/*", req.intent.getType());

        // Result code 100 with UUID and KEY extras is the accepted answer. The key is then stored
        // in hex under RSAKEY and the customer list loads.
        shadowOf(act).receiveResult(req.intent, 100,
                new Intent().putExtra("UUID", uuid).putExtra("KEY", key));
        assertEquals(uuid, prefs.getString("UUID", null));
        assertArrayEquals(key, CryptConnect.hexToBytes(prefs.getString("RSAKEY", "")));
        waitFor(() -> spinner(act, R.id.IDC_KUNDE).getCount() == 2);
    }

    @Test
    public void getUuidRequestIsAnsweredWithUuidAndKey() {
        // The GETUUID action makes the activity answer during create: result 100 with the stored
        // UUID and key, then finish.
        WpsGL2 act = Robolectric.buildActivity(WpsGL2.class,
                new Intent("com.example.android.wpsgl2.GETUUID")).create().get();
        assertEquals(100, shadowOf(act).getResultCode());
        assertEquals(uuid, shadowOf(act).getResultIntent().getStringExtra("UUID"));
        assertArrayEquals(key, shadowOf(act).getResultIntent().getByteArrayExtra("KEY"));
        assertTrue(act.isFinishing());

        /* with no UUID stored there is nothing to answer */
        prefs.edit().clear().commit();
        act = Robolectric.buildActivity(WpsGL2.class,
                new Intent("com.example.android.wpsgl2.GETUUID")).create().get();
        assertNotEquals(100, shadowOf(act).getResultCode());
    }

    @Test
    public void extrasSelectCustomerAndDevice() throws Exception {
        // The extras kunde and geraet choose customer and device before the first curve request;
        // flags 1 marks that device's curve in stubs/data.
        WpsGL2 act = start(new Intent(Intent.ACTION_MAIN)
                .putExtra("kunde", "Stadtwerke Nord").putExtra("geraet", "Pegel-B"));
        waitFor(() -> view(act).json != null);
        assertEquals("Pegel-B", selected(act, R.id.IDC_GERAET));
        assertEquals(1, view(act).json.getInt("flags"));
    }

    @Test
    public void choosingDeviceOrCustomerLoadsIt() throws Exception {
        WpsGL2 act = startLoaded();
        // Selecting a spinner item is enough to start a load; no further call is needed.
        spinner(act, R.id.IDC_GERAET).setSelection(1);
        assertEquals(1, nextCurve(act, view(act).json).getInt("flags"));

        // A new customer replaces the device list too, here with a single device, and loads that
        // device's curve.
        spinner(act, R.id.IDC_KUNDE).setSelection(1);
        assertEquals(4096, nextCurve(act, view(act).json).getInt("flags"));
        assertEquals(1, spinner(act, R.id.IDC_GERAET).getCount());
        assertEquals("Brunnen-3", selected(act, R.id.IDC_GERAET));
    }

    @Test
    public void swipeGoesToTheNextDeviceAndSnapsBackBeforeTheFirst() throws Exception {
        WpsGL2 act = startLoaded();
        GanglView gw = view(act);
        int w = gw.getWidth(), y = gw.getHeight() / 2;
        // A drag to the right from the first device tries to go back past the start. The view
        // follows the finger, returns to offset 0 once the looper runs, and the selected device
        // stays the same.
        drag(gw, w * 0.05f, y, w * 0.95f, y);
        assertNotEquals(0, GanglView.x_offset, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GanglView.x_offset, 0);
        assertEquals("Pegel-A", selected(act, R.id.IDC_GERAET));

        // A drag to the left moves on to the next device and loads its curve.
        drag(gw, w * 0.95f, y, w * 0.05f, y);
        assertEquals(1, nextCurve(act, gw.json).getInt("flags"));
        assertEquals("Pegel-B", selected(act, R.id.IDC_GERAET));
    }

    @Test
    public void restartLoadsEverythingAgain() throws Exception {
        WpsGL2 act = startLoaded();
        // Restart repeats the whole start-up loading, which ends with a fresh curve and the first
        // customer and device selected again.
        shadowOf(act).clickMenuItem(R.id.IRES_RESTART);
        nextCurve(act, view(act).json);
        assertEquals("Stadtwerke Nord", selected(act, R.id.IDC_KUNDE));
        assertEquals("Pegel-A", selected(act, R.id.IDC_GERAET));
    }

    @Test
    public void settingsShowValuesAndAChangedDayCountTakesEffect() throws Exception {
        WpsGL2 act = startLoaded();
        shadowOf(act).clickMenuItem(R.id.IRES_SETTINGS);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        // The fragment fills android.R.id.content, where Settings puts it.
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals("Days: 30", f.findPreference("pf_nodays").getTitle().toString());
        assertEquals("Text size: 12 pixels", f.findPreference("pf_txtsize").getTitle().toString());
        assertEquals("1.0", f.findPreference("pf_version").getSummary());
        assertEquals(uuid, f.findPreference("pf_uuid").getSummary());

        /* the user opens the day list and picks 7 */
        ListView list = f.getView().findViewById(android.R.id.list);
        // Clicks the list row at position 1, which opens the day list; setValue then does what
        // picking 7 in it would.
        list.performItemClick(null, 1, 1);
        ((ListPreference) f.findPreference("pf_nodays")).setValue("7");
        assertEquals("Days: 7", f.findPreference("pf_nodays").getTitle().toString());

        // The pause and resume cycle runs before the restart, and the next curve then spans 7
        // days.
        controller.pause().resume();
        shadowOf(act).clickMenuItem(R.id.IRES_RESTART);
        assertEquals(7, days(nextCurve(act, view(act).json)));
    }

    @Test
    public void applicationIsSentOnlyWithAllFields() throws Exception {
        WpsGL2 act = startLoaded();
        String wait = act.getString(R.string.waitmsg), sent = act.getString(R.string.applsent);
        // With the mail field empty nothing is sent: after 300 ms neither the wait text nor the
        // sent text is drawn.
        apply(act, "ACME", "Ann", "");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(draw(view(act)).strings().stream().anyMatch(s -> s.startsWith(wait) || s.equals(sent)));

        // With all three fields filled, request 203 goes out and the view ends up showing only the
        // sent text.
        apply(act, "ACME", "Ann", "ann@acme.example");
        waitFor(() -> draw(view(act)).strings().equals(List.of(sent)));
    }

    @Test
    public void unreachableServerShowsTheErrorInRedUntilATouch() throws Exception {
        // Closed before the start, so the first connect fails and Connect posts SHOW_ERROR.
        server.close();
        WpsGL2 act = start(new Intent(Intent.ACTION_MAIN));
        GanglView gw = view(act);
        String err = act.getString(R.string.errmsg, "");
        // The error text is formatted with an empty argument, so the drawn text only has to start
        // with it.
        waitFor(() -> draw(gw).texts.stream().anyMatch(t -> t.text().startsWith(err)));
        assertEquals(Color.RED, draw(gw).texts.get(0).color());

        // A touch clears the error; the view then draws no text and a single bitmap.
        Views.touch(gw, MotionEvent.ACTION_DOWN, 10, 10);
        Views.Drawn c = draw(gw);
        assertEquals(List.of(), c.texts);
        assertEquals(1, c.bitmaps);
    }

    @Test
    public void refusedRequestsShowTheServersErrorText() throws Exception {
        WpsGL2 act = startLoaded();
        // Setting the static selection directly lets request send values the spinners would not
        // offer.
        WpsGL2.cur_device = "Pegel-X";
        request(act, 202);
        assertEquals(List.of("Error: unknown device Pegel-X"), draw(view(act)).strings());

        WpsGL2.cur_cust = "Nobody";
        request(act, 201);
        assertEquals(List.of("Error: unknown customer Nobody"), draw(view(act)).strings());

        // Connect reloads the UUID from the preferences on each run, so this change reaches the
        // next request. The server closes without answering an unknown UUID, which Connect reports
        // as no answer from the host.
        prefs.edit().putString("UUID", "00000000-0000-0000-0000-00000000beef").commit();
        request(act, 200);
        assertEquals(List.of("Error: no answer from localhost"), draw(view(act)).strings());
    }
}
