/*
 * Plots a water-level series, and optionally a temperature series, against a time axis taken from
 * a JSON object, and lets the user drag the curves or swipe sideways. set_data turns the JSON into
 * normalised samples in two Value objects and an XDate time base, then onDraw maps them to pixels
 * using margins derived from WpsGL2.txtsize. onTouchEvent records the touch-down point and hands
 * later moves to move, which picks a drag mode once and then shifts a curve vertically, shifts the
 * whole plot horizontally or posts a sweep message to hdl. x_offset is static, so every instance
 * shares the horizontal shift.
 */
package de.welbetec.android.wpsgl2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanglView extends View {
    private static final String TAG = "WPSGL2:GanglView";
    private static final boolean LOG = false;

    private Paint paint = new Paint();
    private Value  temp;
    private Value  water;
    private XDate  date;

    /**
     * Vertical drag offsets in pixels, added to each curve's baseline; x_offset is added to every
     * drawn x coordinate.
     */
    private float water_off = 0;
    private float temp_off = 0;
    public static float x_offset = 0;

    /**
     * mode holds one of the MODE_* values, fixed once a drag direction is known; the start offsets
     * are snapshots taken at touch-down, so a move sets offset = start + total drag instead of
     * accumulating.
     */
    private int mode;
    private float startWaterOff;
    private float startTempOff;
    private float touchDownX;
    private float touchDownY;

    /**
     * Left and bottom margins in pixels, overwritten on each onDraw from WpsGL2.txtsize; Value and
     * calc_mode read whatever the last draw set.
     */
    private static int XOFF = 12*3;
    private static int YOFF = 30;
    private static final int XSPC = 10;
    private static final int YSPC = 10;

    /**
     * Pixels the pointer must travel along an axis before move chooses a drag mode.
     */
    private static final float MOVETHRESH = 8;

    static private final int MODE_NONE = 0;
	static private final int MODE_WATER = 1;
	static private final int MODE_TEMP = 2;
	static private final int MODE_HORIZ = 3;

    /**
     * Receives sweep messages from sweep_send; while null, swipes past the thresholds send
     * nothing.
     */
    public Handler hdl = null;
    /**
     * When non-null this text replaces the whole plot until the next touch or set_data.
     */
    private String message = null;
    public JSONObject json = null;
    private Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ack_logo);
    /**
     * Calendar in GMT+1, reused by onDraw to find weekdays and hours for ticks and labels.
     */
    private Calendar dtm = new GregorianCalendar(TimeZone.getTimeZone("GMT+1"));

    public GanglView(Context context) {
        this(context, null);
    }

    public GanglView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GanglView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets c from a 3-element [year, month, day] array at 12:00:00, or a 6-element array with
     * hour, minute and second; the JSON month is 1-based, so 1 becomes Calendar month 0. Any other
     * length, or an element that cannot be read as an int, leaves c untouched because set is only
     * reached after all arguments are read.
     */
    private void set_dtm(GregorianCalendar c, JSONArray arr) {
		try {
			switch (arr.length()) {
			case 3:
				c.set(arr.getInt(0), arr.getInt(1) - 1, arr.getInt(2), 12, 0, 0);
				break;
			case 6:
				c.set(arr.getInt(0), arr.getInt(1) - 1, arr.getInt(2), arr.getInt(3), arr.getInt(4), arr.getInt(5));
				break;
			default:
				break;
			}
		} catch (JSONException e) {
		}
    }

    /**
     * A null argument clears json so onDraw shows the logo. Otherwise "curve" gives the sample
     * count n, and "from" and "to" give the time range; a missing key lets the JSONException
     * propagate.
     */
    public void set_data(JSONObject json) throws JSONException {
        if (json == null) {
            this.json = null;
            return;
        }

        // Each "water" or "temperature" array must hold at least n numbers, since getDouble reads
        // indices 0..n-1.
        int n = json.getInt("curve");
        JSONArray arr;
        date = new XDate(n);
        water = new Value(n);
        temp = new Value(n);

        arr = json.getJSONArray("from");
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+1"));
        set_dtm(cal, arr);
        long tim_min = cal.getTimeInMillis();

        arr = json.getJSONArray("to");
        cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+1"));
        set_dtm(cal, arr);
        long tim_span = cal.getTimeInMillis() - tim_min;

        // First pass gathers min, max, sum and sum of squares; set_stat turns them into mean mit
        // and scale div, and the second pass stores (d - mit) / div. With mean 100 and standard
        // deviation 20, div is 120, so a sample of 160 becomes 0.5. Without this key, pts stays
        // all zero and mit and div stay 0.
        if (json.has("water")) {
            arr = json.getJSONArray("water");
            double min = 1e20, max = -1e20, sum = 0, sum2 = 0;
            for (int i = 0; i < n; ++i) {
                double d = arr.getDouble(i);
                if (d < min)
                    min = d;
                if (d > max)
                    max = d;
                sum += d;
                sum2 += d*d;
            }
            water.set_stat(n, sum, sum2, min, max);
            for (int i = 0; i < n; ++i) {
                double d = arr.getDouble(i);
                water.pts[i] = (float) ((d - water.mit) / water.div);
            }
        }

        // Same two-pass normalisation as for water, applied to the temperature samples.
        if (json.has("temperature")) {
            arr = json.getJSONArray("temperature");
            double min = 1e20, max = -1e20, sum = 0, sum2 = 0;
            for (int i = 0; i < n; ++i) {
                double d = arr.getDouble(i);
                if (d < min)
                    min = d;
                if (d > max)
                    max = d;
                sum += d;
                sum2 += d*d;
            }
            temp.set_stat(n, sum, sum2, min, max);
            for (int i = 0; i < n; ++i) {
                double d = arr.getDouble(i);
                temp.pts[i] = (float) ((d - temp.mit) / temp.div);
            }
        }

        // Samples are evenly spaced: sample i sits at x0 + i * fdx, so the last one lies one
        // spacing before "to". A 24-hour span with n = 96 gives 900000 ms, or 15 minutes, per
        // sample.
        date.x0 = tim_min;
        date.dx = tim_span;
        date.fdx = (double) tim_span / n;

        // Walks the sample times in GMT+1; the first sample of each new day is recorded as a
        // Monday when it falls on one, and as a month start when the day of month is 1.
        GregorianCalendar tempCal = new GregorianCalendar(TimeZone.getTimeZone("GMT+1"));
        tempCal.setTimeInMillis(tim_min);
        int last_mday = tempCal.get(GregorianCalendar.DAY_OF_MONTH);
        for (int i = 0; i < n; ++i) {
            long tim = date.get_tim(i);
            tempCal.setTimeInMillis(tim);
            int mday = tempCal.get(GregorianCalendar.DAY_OF_MONTH);
            if (mday != last_mday) {
                int wday = tempCal.get(GregorianCalendar.DAY_OF_WEEK);
                if (wday == GregorianCalendar.MONDAY) {
                    date.add_monday(tim);
                }
                if (mday == 1) {
                    date.add_prim(tim);
                }
                last_mday = mday;
            }
        }

        // New data always starts unshifted; because x_offset is static, this also resets the shift
        // of any other instance.
        water_off = temp_off = x_offset = 0;
        this.json = json;
        message = null;
    }

    /**
     * Only stores the text; no redraw is requested here.
     */
    public void set_message(String s) {
        message = s;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The message is centred horizontally. Its baseline sits halfway down the height left
        // above the bitmap plus two bitmap heights, clamped to 2 px above the bottom bitmap-high
        // band. With height 800 and bitmap 100: 700/2 + 200 = 550, below the 698 limit.
        if (message != null) {
            paint.setColor(Color.RED);
			// Text size is 40/12 of txtsize, so a txtsize of 12 gives 40.
			paint.setTextSize(WpsGL2.txtsize*40f/12);
            paint.setTextAlign(Align.CENTER);
            int cx = getMeasuredWidth() / 2;
            int cy = getMeasuredHeight() - bmp.getHeight();
            cy = (cy/2) + bmp.getHeight()*2;
            int max_y = getMeasuredHeight() - bmp.getHeight() - 2;
            if (cy > max_y)
                cy = max_y;
            canvas.drawText(message, cx, cy, paint);
            return;
        }

        // Without data the logo is placed the same way, with its left edge chosen so it is
        // centred.
        if (json == null) {
            int cx = (getMeasuredWidth() - bmp.getWidth()) / 2;
            int cy = getMeasuredHeight() - bmp.getHeight();
            cy = (cy/2) + bmp.getHeight()*2;
            int max_y = getMeasuredHeight() - bmp.getHeight() - 2;
            if (cy > max_y)
                cy = max_y;
            canvas.drawBitmap(bmp, cx, cy, paint);
            return;
        }

        // A txtsize of 12 gives XOFF 36 and YOFF 30, the initial values; xdim is the plot width
        // and yorigin the usable plot height.
        XOFF = WpsGL2.txtsize*36/12;
        YOFF = WpsGL2.txtsize + 18;
        int xdim = getMeasuredWidth() - (XOFF + XSPC);
        int ydim = getMeasuredHeight();

        int yorigin = ydim - (YOFF + YSPC);

        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        // The white background is shifted with x_offset too, so a horizontal drag moves the whole
        // plot.
        canvas.drawRect(0 + x_offset, 0, x_offset + getMeasuredWidth(), ydim, paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        // The x axis runs at ydim - YOFF from XSPC left of the y axis; the y axis at XOFF runs
        // from YSPC below the x axis to the top.
        canvas.drawLine(XOFF - XSPC + x_offset, ydim - YOFF, x_offset + getMeasuredWidth(), ydim - YOFF, paint);
        canvas.drawLine(XOFF + x_offset, ydim - YOFF + YSPC, x_offset + XOFF, 0, paint);

        // Pixels per millisecond; a time t is drawn at (t - x0) * pps_x + XOFF + x_offset.
        float pps_x = (float) xdim / date.dx;
        paint.setTextSize(WpsGL2.txtsize);
        paint.setTextAlign(Align.CENTER);
        // Spans over 72 hours get daily ticks, Monday grid lines and Monday labels; shorter spans
        // get 6-hour ticks.
        if (date.dx / 3600000 > 3*24) {
            // Rounds x0 up to a whole UTC day and subtracts the raw GMT+1 offset, giving local
            // midnight. For x0 at 10:00 UTC the first tick is 23:00 UTC, which is 00:00 local.
            long tim = ((date.x0 + (1000*3600*24) - 1) / (1000*3600*24)) * (1000*3600*24) - dtm.getTimeZone().getRawOffset();
            // Alpha 20 keeps the Monday grid lines faint.
            paint.setARGB(20, 0, 0, 0);
            while (tim - date.x0 < date.dx) {
                dtm.setTimeInMillis(tim);
                if (dtm.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY) {
                    float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                    canvas.drawLine(x, ydim - YOFF - 3, x, 0, paint);
                }
                tim += (1000*3600*24);
            }
            paint.setColor(Color.BLACK);
            tim = ((date.x0 + (1000*3600*24) - 1) / (1000*3600*24)) * (1000*3600*24) - dtm.getTimeZone().getRawOffset();
            while (tim - date.x0 < date.dx) {
                float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                canvas.drawLine(x, ydim - YOFF - 3, x, ydim - YOFF + 3, paint);
                tim += (1000*3600*24);
            }
            paint.setColor(Color.BLACK);
            tim = ((date.x0 + (1000*3600*24) - 1) / (1000*3600*24)) * (1000*3600*24) - dtm.getTimeZone().getRawOffset();
            // Labels stop one day before the end of the span, so no label starts in the last day;
            // the format gives day 7 of month 3 as "7.03.".
            while (tim - date.x0 < date.dx - 1000*3600*24) {
				float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                dtm.setTimeInMillis(tim);
                if (dtm.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY) {
					String s = String.format("%d.%02d.", dtm.get(GregorianCalendar.DAY_OF_MONTH), dtm.get(GregorianCalendar.MONTH)+1);
					canvas.drawText(s, x + 2, ydim - YOFF + 3 + WpsGL2.txtsize, paint);
                }
                tim += (1000*3600*24);
            }
        } else {
            // Ticks every 6 hours on 6-hour UTC multiples shifted by the raw offset, i.e. local 0,
            // 6, 12 and 18 o'clock, stopping one step before the end.
            long tim = ((date.x0 + (1000*3600*6) - 1) / (1000*3600*6)) * (1000*3600*6) - dtm.getTimeZone().getRawOffset();
            paint.setColor(Color.BLACK);
            while (tim - date.x0 < date.dx - 1000*3600*6) {
                float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                canvas.drawLine(x, ydim - YOFF - 3, x, ydim - YOFF + 3, paint);
                tim += (1000*3600*6);
            }
            tim = ((date.x0 + (1000*3600*6) - 1) / (1000*3600*6)) * (1000*3600*6) - dtm.getTimeZone().getRawOffset();
            // Faint vertical grid lines only at local midnight.
            paint.setARGB(20, 0, 0, 0);
            while (tim - date.x0 < date.dx - 1000*3600*6) {
                dtm.setTimeInMillis(tim);
                if (dtm.get(GregorianCalendar.HOUR_OF_DAY) == 0) {
                    float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                    canvas.drawLine(x, ydim - YOFF + 3, x, 0, paint);
                }
                tim += (1000*3600*6);
            }
            // Midnight ticks get a grey "day.month." label; the others get a black "h:00".
            tim = ((date.x0 + (1000*3600*6) - 1) / (1000*3600*6)) * (1000*3600*6) - dtm.getTimeZone().getRawOffset();
            while (tim - date.x0 < date.dx - 1000*3600*6) {
                float x = (tim - date.x0) * pps_x + XOFF + x_offset;
                dtm.setTimeInMillis(tim);
                int hour = dtm.get(GregorianCalendar.HOUR_OF_DAY);
                String s;
                if (hour == 0) {
                    s = String.format("%d.%02d.", dtm.get(GregorianCalendar.DAY_OF_MONTH), dtm.get(GregorianCalendar.MONTH)+1);
                    paint.setColor(Color.GRAY);
                } else {
                    s = String.format("%d:00", hour);
                    paint.setColor(Color.BLACK);
                }
                canvas.drawText(s, x + 2, ydim - YOFF + 3 + WpsGL2.txtsize, paint);
                tim += (1000*3600*6);
            }
        }

        // y_off is the baseline height above the x axis. With temperature shown, water sits at 2/3
        // of yorigin and temperature at 1/3; otherwise water sits at 1/2, each plus its drag
        // offset.
        float y_off;
        if (WpsGL2.showtemp && json.has("temperature"))
            y_off = yorigin * 2 / 3f + water_off;
        else
            y_off = (yorigin / 2f) + water_off;

        // A missing "flags" counts as 0. Bit 0 clear makes curwater true, which negates the scale
        // so larger values are drawn lower on screen.
        int flags = 0;
        try {
            flags = json.getInt("flags");
        } catch (JSONException e) {
        }
        boolean curwater = ((flags & 1) == 0);

        // Sets where the horizontal grid and threshold lines end on the right.
        water.width = getMeasuredWidth();
        paint.setARGB(180, 0, 0, 255);
        water.draw(canvas, paint, ydim, yorigin, y_off, pps_x, curwater, json);
        paint.setColor(Color.BLUE);
        // Flag bit 0x1000 chooses axis labels with three decimals (value / 1000) over two (value /
        // 100).
        if ((flags & 0x00001000) == 0x00001000)
            water.mark3(canvas, paint, ydim, yorigin, y_off, curwater);
        else
            water.mark2(canvas, paint, ydim, yorigin, y_off, curwater);

        // Temperature needs both the WpsGL2.showtemp setting and the data key; it is never
        // inverted, gets no threshold lines and is labelled in tenths.
        if (WpsGL2.showtemp && json.has("temperature")) {
            paint.setARGB(180, 255,0,0);
            temp.width = getMeasuredWidth();
            temp.draw(canvas, paint, ydim, yorigin, (yorigin/3f) + temp_off, pps_x, false , null);
            paint.setColor(Color.RED);
            temp.mark1(canvas, paint, ydim, yorigin, (yorigin/3f) + temp_off, false );
        }
    }

    /**
     * One data series: pts holds the normalised samples, mit the mean and div the scale; min and
     * max bound the labelled range in multiples of the step dif. Grid lines across the plot are
     * drawn only at multiples of xdif, and width is where they end.
     */
    public class Value {
        public int dif;
        public int min;
        public int max;
        public float div;
        public float mit;
        public float[] pts;
        public int xdif;
        public int width;

        /**
         * Defaults until set_stat runs: all-zero samples, an empty 0..0 range and step 1.
         */
        Value(int n) {
            pts = new float[n];
            min = max = 0;
            dif = 1;
            xdif = 5;
        }

        /**
         * True whenever n > 0, whether or not the series key was present.
         */
        public boolean valid() {
            return pts.length > 0;
        }

        /**
         * div is six standard deviations (var = E[x²] - mean²), raised to at least 50. Candidate
         * steps run 2, 5, 10, 20, 50, 100, …, with prevStp trailing one behind. For div 120: 120/2
         * = 60, 120/5 = 24, then 120/10 = 12 ends the loop with dif 5.
         */
        public void set_stat(int n, double sum, double sum2, double min,
                double max) {
            final int p10[] = { 2, 5, 10 };

            double di = sum / n;
            double var = sum2 / n - di * di;
            double div = Math.sqrt(var);
            this.mit = (float) di;
            this.div = (float) (6 * div);
            if (this.div < 50)
                this.div = 50;
            float ftmp = this.div;
            while (ftmp > 14)
                ftmp /= 10;
            int stp = p10[0];
            int idx = 0;
            // the grid uses the step before the first one giving at most 20 divisions
            int prevStp = 1;
            int i10 = 1;
            while (this.div / stp > 20) {
                idx++;
                if (idx == 3) {
                    i10 *= 10;
                    idx  = 0;
                }
                prevStp = stp;
                stp = p10[idx] * i10;
            }
            double fstp = prevStp;
            // The range is snapped to multiples of the step: with step 5, a min of 83 gives 80 and
            // a max of 117 gives (121 / 5 → 24) * 5 = 120.
            this.min  = ((int) (min / fstp)) * prevStp;
            this.max  = (int) ((max + fstp - 1) / fstp) * prevStp;
            this.dif = prevStp;
            // xdif is derived from dif's leading digit: 2 or 5 give 10, 1 gives 5, then both are
            // scaled up by ten until i10 reaches dif. So dif 5 gives xdif 10, dif 10 gives 50 and
            // dif 20 gives 100.
            i10 = prevStp;
            while (i10 >= 10)
                i10 /= 10;
            if (i10 == 1)
                this.xdif = 5;
            else
                this.xdif = 10;
            while (i10 < this.dif) {
                i10 *= 10;
                this.xdif *= 10;
            }
        }

        /**
         * Averages the 21 samples centred on index x, clamping indices outside the array to the
         * first or last sample, then maps the mean to screen y as draw does. At x = 0 the first
         * sample counts eleven times, for indices -10 to 0.
         */
        public float midval(int x, int ydim, int yorigin, float y_off, boolean curwater) {
            float flt = 0;
            for (int i = x - 10; i <= x + 10; ++i) {
                if (i < 0)
                    flt += pts[0];
                else if (i >= pts.length)
                    flt += pts[pts.length-1];
                else
                    flt += pts[i];
            }
            flt /= 10*2+1;
            flt *= (curwater ? -yorigin : yorigin);
            return ydim - (flt + y_off + YOFF);
        }

        /**
         * Draws faint grid lines, optional threshold lines, the sample polyline and then axis
         * ticks. Grid lines and ticks appear only where y lies between 20 and the x axis.
         */
        public void draw(Canvas canvas, Paint paint,
                int ydim, int yorigin, float y_off, float pps_x, boolean curwater, JSONObject json) {
            if (this.pts.length == 0)
                return;

            float flt = yorigin;
            if (curwater)
                flt = -flt;

            paint.setAlpha(64);
            paint.setStrokeWidth(2);
            for (int i = min; i <= max; i += dif) {
                if (i % xdif != 0)
                    continue;
                // Value to pixel: with mit 100 and div 120, a value of 130 gives 0.25, which is
                // scaled by ±yorigin, raised by the baseline and flipped from ydim.
                float coord = (i - mit) / div;
                coord *= flt;
                coord += y_off + YOFF;
                coord = ydim - coord;
                if (coord > 20 && coord < ydim - YOFF) {
                    canvas.drawLine(XOFF + 4 + x_offset, coord, width + x_offset, coord, paint);
                }
            }
            paint.setAlpha(255);

            // "threshold" holds two arrays: integer values and matching colour strings. Each value
            // becomes a full-width line in its colour, with no range check.
            if (json != null && json.has("threshold")) {
                int col0 = paint.getColor();
                flt = yorigin;
                if (curwater)
                    flt = -flt;
                try {
                    JSONArray arr = json.getJSONArray("threshold");
                    JSONArray avals = (JSONArray) arr.get(0);
                    JSONArray acols = (JSONArray) arr.get(1);
                    paint.setStrokeWidth(2);
                    for (int i = 0; i < avals.length(); ++i) {
                        int val = (Integer) avals.get(i);
                        String scol = (String)acols.get(i);
                        // colour string is in BGR byte order
                        int col = Integer.parseInt(scol.substring(4, 6) + scol.substring(2, 4) + scol.substring(0, 2), 16) | 0xff000000;
                        float coord = (val - mit) / div;
                        coord *= flt;
                        coord += y_off + YOFF;
                        coord = ydim - coord;
                        paint.setColor(col);
                        canvas.drawLine(XOFF + 4 + x_offset, coord, width + x_offset, coord, paint);
                    }
                } catch (JSONException e) {
                }
                // Restores the caller's colour so the polyline is drawn in it.
                paint.setColor(col0);
            }

            paint.setStrokeWidth(3);
            flt = yorigin;
            if (curwater)
                flt = -flt;
            // x positions come from date.get_tim, so samples are evenly spaced; each segment joins
            // consecutive samples.
            float x0 = (date.get_tim(0) - date.x0) * pps_x + XOFF + x_offset;
            float y0 = ydim - (pts[0] * flt + y_off + YOFF);
            for (int i = 1; i < pts.length; ++i) {
                float x1 = (date.get_tim(i) - date.x0) * pps_x + XOFF + x_offset;
                float y1 = ydim - (pts[i] * flt + y_off + YOFF);
                canvas.drawLine(x0, y0, x1, y1, paint);
                x0 = x1;
                y0 = y1;
            }
            paint.setStrokeWidth(2);
            // Short ticks straddle the y axis by 4 px at every dif step, not only at xdif.
            for (int i = min; i <= max; i += dif) {
                float coord = (i - mit) / div;
                coord *= flt;
                coord += y_off + YOFF;
                coord = ydim - coord;
                if (coord > 20 && coord < ydim - YOFF) {
                    canvas.drawLine(XOFF - 4 + x_offset, coord, XOFF + 4 + x_offset, coord, paint);
                }
            }
        }

        /**
         * Temperature labels read values as tenths with a decimal comma, e.g. 215 gives "21,5" and
         * -35 gives "-3,5"; they are left-aligned right of the axis, with "°C" just above the x
         * axis.
         */
        public void mark1(Canvas canvas, Paint paint,
                int ydim, int yorigin, float y_off, boolean curwater) {
            if (this.pts.length == 0)
                return;

            float flt = yorigin;
            if (curwater)
                flt = -flt;

			paint.setTextSize(WpsGL2.txtsize);
            paint.setTextAlign(Align.LEFT);
            for (int i = min; i <= max; i += dif) {
                float coord = (i - mit) / div;
                coord *= flt;
                coord += y_off + YOFF;
                coord = ydim - coord;
                if (coord > 20 && coord < ydim - YOFF) {
                    String s;
                    if (i < 0)
                        s = String.format("-%d,%d", (-i)/10, (-i)%10);
                    else
                        s = String.format("%d,%d", i/10, i%10);
                    canvas.drawText(s, XOFF + 5 + x_offset, coord + 5, paint);
                }
            }
            canvas.drawText("°C", XOFF + 5 + x_offset, ydim - YOFF - 14, paint);
        }

        /**
         * Labels in hundredths, right-aligned left of the axis: 1234 gives "12,34" and -5 gives
         * "-0,05"; "m" is drawn at the top.
         */
        public void mark2(Canvas canvas, Paint paint,
                int ydim, int yorigin, float y_off, boolean curwater) {
            if (this.pts.length == 0)
                return;

            float flt = yorigin;
            if (curwater)
                flt = -flt;

			paint.setTextSize(WpsGL2.txtsize);
            paint.setTextAlign(Align.RIGHT);
            for (int i = min; i <= max; i += dif) {
                float coord = (i - mit) / div;
                coord *= flt;
                coord += y_off + YOFF;
                coord = ydim - coord;
                if (coord > 20 && coord < ydim - YOFF) {
                    String s;
                    if (i < 0)
                        s = String.format("-%d,%02d", (-i)/100, (-i)%100);
                    else
                        s = String.format("%d,%02d", i/100, i%100);
                    canvas.drawText(s, XOFF - 5 + x_offset, coord + 5, paint);
                }
            }
            canvas.drawText("m", XOFF - 5 + x_offset, WpsGL2.txtsize, paint);
        }

        /**
         * Labels in thousandths, e.g. 1234 gives "1,234"; otherwise the same as mark2.
         */
        public void mark3(Canvas canvas, Paint paint,
                int ydim, int yorigin, float y_off, boolean curwater) {
            if (this.pts.length == 0)
                return;

            float flt = yorigin;
            if (curwater)
                flt = -flt;

			paint.setTextSize(WpsGL2.txtsize);
            paint.setTextAlign(Align.RIGHT);
            for (int i = min; i <= max; i += dif) {
                float coord = (i - mit) / div;
                coord *= flt;
                coord += y_off + YOFF;
                coord = ydim - coord;
                if (coord > 20 && coord < ydim - YOFF) {
                    String s;
                    if (i < 0)
                        s = String.format("-%d,%03d", (-i)/1000, (-i)%1000);
                    else
                        s = String.format("%d,%03d", i/1000, i%1000);
                    canvas.drawText(s, XOFF - 5 + x_offset, coord + 5, paint);
                }
            }
            canvas.drawText("m", XOFF - 5 + x_offset, WpsGL2.txtsize, paint);
        }
    }

    /**
     * Time base: x0 is the first sample's epoch milliseconds, dx the span and fdx the milliseconds
     * per sample. mondays and prims are growable arrays with used counts n_* and capacities m_*.
     */
    public class XDate {
        public long x0;
        public long dx;
        public double fdx;

        private int  m_mondays;
        private int  m_prims;
        public long[] mondays;
        public int   n_mondays;
        public long[] prims;
        public int   n_prims;

        XDate(int n) {
            mondays = null;
            prims = null;
            x0 = 0;
            dx = 0;
            n_prims = 0;
            n_mondays = 0;
            m_prims = 0;
            m_mondays = 0;
        }

        /**
         * Starts null with capacity 0, so the first call allocates; each time the array fills, it
         * grows by 20 slots and existing entries are copied.
         */
        public void add_monday(long tim) {
            if (n_mondays == m_mondays) {
                m_mondays += 20;
                long[] tt = new long[m_mondays];
                int i;
                for (i = 0; i < n_mondays; ++i)
                    tt[i] = mondays[i];
                mondays = tt;
            }
            mondays[n_mondays++] = tim;
        }

        public void add_prim(long tim) {
            if (n_prims == m_prims) {
                m_prims += 20;
                long[] tt = new long[m_prims];
                int i;
                for (i = 0; i < n_prims; ++i)
                    tt[i] = prims[i];
                prims = tt;
            }
            prims[n_prims++] = tim;
        }

        /**
         * idx * fdx is truncated to whole milliseconds: x0 + 3 * 900000.0.
         */
        public long get_tim(int idx) {
            return x0 + (long) (idx * fdx);
        }
    }

    /**
     * Clears the horizontal shift, which every instance shares, and redraws.
     */
    public void sweep_reset() {
        x_offset = 0;
        invalidate();
    }

    /**
     * Posts WpsGL2.MSGSWEEP with the direction (-1 or 1) in arg1; x_offset is left as it is.
     */
    private void sweep_send(int dir) {
        if (hdl != null) {
            Message m = hdl.obtainMessage();
            m.what = WpsGL2.MSGSWEEP;
            m.arg1 = dir;
            hdl.sendMessage(m);
        }
    }

    /**
     * Decides what a vertical drag moves. With both curves shown, the one whose smoothed y near
     * the touch-down x is closer to the touch-down y wins, using the same baselines as onDraw.
     */
    private int calc_mode() {
        int ydim = getMeasuredHeight();
        int yorigin = ydim - (YOFF + YSPC);
        // Scales the touch-down x over the plot width to the sample count and uses that as the
        // sample index for midval.
        int idx = (int) (water.pts.length * (touchDownX - XOFF)/(getMeasuredWidth() - XOFF - XSPC));
        // idx can fall outside 0..n-1 when the touch is left of the axis or past the plot; midval
        // clamps it.
        if (water.valid() && WpsGL2.showtemp && json.has("temperature")) {
            // Reads flags bit 0 with optInt, so the inversion matches what onDraw drew.
            float vwat = water.midval(idx, ydim, yorigin, (yorigin * 2/ 3f) + water_off, (json.optInt("flags") & 1) == 0 );
            float vtmp = temp.midval(idx, ydim, yorigin, (yorigin * 1/ 3f) + temp_off, false );
            if (Math.abs(vwat - touchDownY) < Math.abs(vtmp - touchDownY))
                return MODE_WATER;
            else
                return MODE_TEMP;
        } else if (water.valid()) {
            return MODE_WATER;
        } else if (WpsGL2.showtemp && json.has("temperature")) {
            return MODE_TEMP;
        } else {
            return MODE_HORIZ;
        }
    }

	// dx, dy: distance from the touch-down point to the current pointer position
	private void move(float dx, float dy, boolean final_move) {
		// MODE_NONE means no drag direction has been decided yet.
		switch (mode) {

		case MODE_NONE:
			// A release without a decided mode is a tap; touchDownX - dx is the release x. With
			// width 800, x < 100 sweeps -1, x > 700 sweeps 1, and anything else resets the nearer
			// curve's drag offset.
			if (final_move) {
				if (touchDownX - dx < (getMeasuredWidth() / 8f)) {
					sweep_send(-1);
				} else if (touchDownX - dx > (getMeasuredWidth() * 7f / 8)) {
					sweep_send(1);
				} else {
					switch (calc_mode()) {
					case MODE_WATER:
						water_off = 0;
						break;
					case MODE_TEMP:
						temp_off = 0;
						break;
					}
					invalidate();
				}
			} else {
				// Uses absolute distances; once an axis passes 8 px the mode is fixed, and a
				// diagonal move follows the larger axis.
				if (dx < 0)
					dx = -dx;
				if (dy < 0)
					dy = -dy;
				if (dx > MOVETHRESH && dy > MOVETHRESH) {
					if (dx > dy)
						mode = MODE_HORIZ;
					else
						mode = calc_mode();
				} else if (dx > MOVETHRESH) {
					mode = MODE_HORIZ;
				} else if (dy > MOVETHRESH) {
					mode = calc_mode();
				}
			}
			break;
		case MODE_WATER:
			// dy is touch-down y minus current y, so dragging up raises the offset and moves the
			// curve up.
			water_off = startWaterOff + dy;
			invalidate();
			break;
		case MODE_TEMP:
			temp_off = startTempOff + dy;
			invalidate();
			break;
		case MODE_HORIZ:
			// x_offset is current minus touch-down x, so the plot follows the finger. On release,
			// a shift past 3/4 of the width (600 px at width 800) sweeps: rightwards gives -1 and
			// leftwards gives 1; otherwise the plot snaps back.
			x_offset = -dx;
			if (final_move) {
				int threshold = getMeasuredWidth() * 3 / 4;
				if (x_offset > threshold) {
					sweep_send(-1);
				} else if (x_offset < -threshold) {
					sweep_send(1);
				} else {
					x_offset = 0;
					invalidate();
				}
			} else {
				invalidate();
			}
			break;
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a message is shown, any touch clears both the message and the data, so the logo
        // appears next.
        if (message != null) {
            message = null;
            json = null;
            invalidate();
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        // ACTION_MASK strips the pointer-index bits; other actions are ignored. Returning true
        // keeps the MOVE and UP events coming.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            touchDownY = event.getY();
            // Without data only horizontal drags are possible.
            if (json == null) {
                mode = MODE_HORIZ;
            } else {
                mode = MODE_NONE;
            }
            startWaterOff = water_off;
            startTempOff = temp_off;
            break;
        case MotionEvent.ACTION_UP:
            move(touchDownX - event.getX(), touchDownY - event.getY(), true);
            break;
        case MotionEvent.ACTION_MOVE:
            move(touchDownX - event.getX(), touchDownY - event.getY(), false);
            break;
        }
        return true;
    }

}
