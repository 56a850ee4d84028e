/*
 * Checks GanglView's scaling, drawing and touch handling on the view taken from the activity's
 * inflated layout, laid out at 800 by 700 pixels. Curves are built as JSON and passed to set_data.
 * Views.draw records what the view paints, and Views.drag and touch feed it motion events. The
 * view's handler is replaced so sweep messages land in the sweeps list, and the static
 * WpsGL2.txtsize and showtemp, which the drawing reads, are reset before each test.
 */
package de.welbetec.android.wpsgl2;

import static de.welbetec.android.wpsgl2.Views.draw;
import static de.welbetec.android.wpsgl2.Views.drag;
import static de.welbetec.android.wpsgl2.Views.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The graph and its touches, on the GanglView of the activity's layout. */
@RunWith(RobolectricTestRunner.class)
public class GanglViewTest {
    private static final int WIDTH = 800;
    /**
     * RGB colours by which the drawn water and temperature curves are picked out of the recording.
     */
    private static final int WATER = 0x0000ff;
    private static final int TEMP = 0xff0000;
    private GanglView gw;
    /**
     * arg1 of each MSGSWEEP the view posts, in order.
     */
    private final List<Integer> sweeps = new ArrayList<>();

    @Before
    public void setUp() {
        // Static settings shared with other tests; set here so every test starts with the same
        // text size and with the temperature shown.
        WpsGL2.txtsize = 12;
        WpsGL2.showtemp = true;
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.activity_wps_gl2, null);
        // Measured and laid out by hand because the view is not attached to a window; without this
        // it has no size to draw into.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, 700);
        gw = root.findViewById(R.id.surface);
        // Replaces the view's handler, so sweeps are recorded here instead of acted upon.
        gw.hdl = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == WpsGL2.MSGSWEEP)
                    sweeps.add(m.arg1);
            }
        };
    }

    /**
     * 1000 samples from 2026-12-01 0:00 GMT+1 over the given hours: water alternating 180 and 220
     * (mean 200, deviation 20), temperature 50..59 when asked for.
     */
    private static JSONObject curve(int hours, int flags, boolean temp, String threshold) throws Exception {
        JSONArray water = new JSONArray(), temperature = new JSONArray();
        for (int i = 0; i < 1000; i++) {
            water.put(i % 2 == 0 ? 180 : 220);
            temperature.put(50 + i % 10);
        }
        // The "to" time is "from" plus hours, with minutes and seconds zero, so 14 * 24 hours
        // gives a 14-day span.
        LocalDateTime to = LocalDateTime.of(2026, 12, 1, 0, 0).plusHours(hours);
        JSONObject o = new JSONObject().put("curve", 1000).put("flags", flags).put("water", water)
                .put("from", new JSONArray("[2026,12,1,0,0,0]"))
                .put("to", new JSONArray(List.of(to.getYear(), to.getMonthValue(), to.getDayOfMonth(), to.getHour(), 0, 0)));
        if (temp)
            o.put("temperature", temperature);
        // threshold is parsed from its JSON text: an array of values followed by an array of
        // colours.
        if (threshold != null)
            o.put("threshold", new JSONArray(threshold));
        return o;
    }

    /** n samples of water stepping from first to second half way, a flat temperature. */
    private static JSONObject step(int n, int flags, int first, int second) throws Exception {
        JSONArray water = new JSONArray(), temperature = new JSONArray();
        for (int i = 0; i < n; i++) {
            // For n 1000, the first 500 samples take first and the rest take second.
            water.put(i < n / 2 ? first : second);
            temperature.put(50);
        }
        // Reuses curve for the 14-day times and the flags, then overrides the sample count, water
        // and temperature.
        return curve(14 * 24, flags, true, null).put("curve", n).put("water", water).put("temperature", temperature);
    }

    /** Drags up by 50 from the water curve's first sample height plus dy at x, and returns the curve's move. */
    private float dragWaterFrom(float x, float dy) {
        Views.Drawn c = draw(gw);
        float water = c.curveY(WATER);
        // y0 of the first drawn water segment is the height of sample 0; dy moves the start of the
        // drag off it.
        float y = c.curve(WATER).findFirst().orElseThrow().y0() + dy;
        drag(gw, x, y, x, y - 50);
        // Positive when the curve moved up, since screen y shrinks upward.
        return water - draw(gw).curveY(WATER);
    }

    private GanglView.Value value(String name) throws Exception {
        // The Value fields are private in GanglView, so they are read by reflection under their
        // field names.
        java.lang.reflect.Field f = GanglView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (GanglView.Value) f.get(gw);
    }

    private static void assertScale(GanglView.Value v, float mit, float div, int dif, int xdif, int min, int max) {
        assertEquals(mit, v.mit, 1e-3);
        assertEquals(div, v.div, 1e-3);
        assertEquals(dif, v.dif);
        assertEquals(xdif, v.xdif);
        assertEquals(min, v.min);
        assertEquals(max, v.max);
    }

    private static float labelY(Views.Drawn c, String label) {
        return c.texts.stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow().y();
    }

    @Test
    public void setDataComputesTheScale() throws Exception {
        gw.set_data(curve(14 * 24, 0, true, null));
        // min and max are the sample extremes 180 and 220. For the temperature the mean 54.5 is
        // the average of 50 to 59, and its max of 60 lies one above the largest sample.
        assertScale(value("water"), 200, 120, 5, 10, 180, 220);
        /* a small deviation still divides by 50 */
        assertScale(value("temp"), 54.5f, 50, 2, 10, 50, 60);
    }

    @Test
    public void graphDrawsCurvesLabelsAndTicks() throws Exception {
        /* two weeks: water inverted in two decimals, temperature, Monday labels */
        gw.set_data(curve(14 * 24, 0, true, null));
        Views.Drawn c = draw(gw);
        // Two decimals show 180 as "1,80". The view is inverted here, so the larger value 2,20 is
        // drawn lower on screen.
        assertTrue(c.strings().containsAll(List.of("m", "°C", "1,80", "2,20", "5,0", "7.12.")));
        // Over two weeks only day labels appear, no hour labels.
        assertFalse(c.strings().contains("6:00"));
        assertTrue(labelY(c, "2,20") > labelY(c, "1,80"));
        assertTrue(c.curveY(TEMP) > 0);

        WpsGL2.showtemp = false;
        c = draw(gw);
        assertFalse(c.strings().contains("°C"));
        assertTrue(Float.isNaN(c.curveY(TEMP)));

        /* flag bit 0: not inverted; 0x1000: three decimals */
        gw.set_data(curve(14 * 24, 0x1001, false, null));
        // With 0x1000 the same 220 reads "0,220", and with bit 0 set it is drawn above 180.
        c = draw(gw);
        assertTrue(labelY(c, "0,220") < labelY(c, "0,180"));
        assertFalse(c.strings().contains("2,20"));

        /* two days: hour labels, the date at midnight */
        gw.set_data(curve(48, 0, false, null));
        // Over two days, hour labels appear every six hours, with the date in place of midnight.
        assertTrue(draw(gw).strings().containsAll(List.of("6:00", "12:00", "18:00", "2.12.")));
    }

    @Test
    public void thresholdsAreDrawnInTheirOwnColours() throws Exception {
        // Two thresholds at 185 and 210, each with its own colour; their lines are expected in the
        // order red, green.
        gw.set_data(curve(14 * 24, 0, false, "[[185,210],[\"0000FF\",\"00FF00\"]]"));
        List<Integer> colours = draw(gw).lines.stream().map(Views.Line::color)
                .filter(col -> col == Color.RED || col == Color.GREEN).toList();
        assertEquals(List.of(Color.RED, Color.GREEN), colours);

        gw.set_data(curve(14 * 24, 0, false, "[[190],[\"00FF00\"]]"));
        // A single threshold draws exactly one green line.
        assertEquals(1, draw(gw).lines.stream().filter(l -> l.color() == Color.GREEN).count());
    }

    @Test
    public void verticalDragMovesTheNearerCurveAndAMiddleTapPutsItBack() throws Exception {
        gw.set_data(curve(14 * 24, 0, true, null));
        Views.Drawn c = draw(gw);
        float water = c.curveY(WATER), temp = c.curveY(TEMP);
        // Dragging at the water curve's height moves only that curve, by the 50 pixels of the
        // drag.
        drag(gw, WIDTH / 2f, water, WIDTH / 2f, water - 50);
        c = draw(gw);
        assertEquals(water - 50, c.curveY(WATER), 0.5);
        assertEquals(temp, c.curveY(TEMP), 0.5);

        // A tap without movement puts the curve back, and it is not taken as a sweep.
        drag(gw, WIDTH / 2f, water - 50, WIDTH / 2f, water - 50);
        assertEquals(water, draw(gw).curveY(WATER), 0.5);
        assertEquals(List.of(), sweeps);

        /* the temperature hidden: only water is there to move, and it is centred */
        WpsGL2.showtemp = false;
        gw.set_data(step(1000, 0, 200, 200));
        // The drag starts 10 pixels off the curve and still moves water by the full 50.
        assertEquals(50, dragWaterFrom(WIDTH / 2f, 10), 0.5);
        WpsGL2.showtemp = true;

        /* the plot starts at x 36 and is 754 pixels wide; the finger on water drawn upright, in
           its first half, nearer to it than to the temperature */
        gw.set_data(step(1000, 1, 180, 220));
        // x 36 + 754 / 4 is 224.5, sample 250 of 1000, where water is 180.
        assertEquals(50, dragWaterFrom(36 + 754 / 4f, 0), 0.5);

        /* 500 samples: the sample under the finger, not the one a 1000-sample count puts there */
        gw.set_data(step(500, 0, 220, 180));
        // x 36 + 754 * 3 / 8 is 318.75, sample 187 of 500, which is still 220. A 1000-sample count
        // would give sample 375 instead, past the step to 180.
        assertEquals(50, dragWaterFrom(36 + 754 * 3 / 8f, 0), 0.5);
    }

    @Test
    public void edgeTapsAndLongSwipesSweepShortSwipesSnapBack() throws Exception {
        gw.set_data(curve(14 * 24, 0, true, null));
        int y = gw.getHeight() / 2;
        // Taps near the left and right edges sweep back (-1) and forward (1); a drag from left to
        // right across the width also sweeps back.
        drag(gw, 40, y, 40, y);
        drag(gw, WIDTH - 40, y, WIDTH - 40, y);
        drag(gw, 20, y, WIDTH - 20, y);
        // Sweep messages are queued on the main looper, so it is run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-1, 1, -1), sweeps);

        touch(gw, MotionEvent.ACTION_DOWN, 400, y);
        touch(gw, MotionEvent.ACTION_MOVE, 200, y);
        touch(gw, MotionEvent.ACTION_MOVE, 100, y);
        // The offset follows the finger from 400 to 100, a move of -300.
        assertEquals(-300, GanglView.x_offset, 0);
        touch(gw, MotionEvent.ACTION_UP, 100, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, GanglView.x_offset, 0);
        // A swipe of this length only snaps back: no new sweep is recorded.
        assertEquals(3, sweeps.size());
    }
}
