package de.welbetec.android.wpsgl2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Touches on a view, and a Canvas that records what a view draws on it. */
class Views {
    record Text(String text, float y, int color) {}

    record Line(float y0, float y1, int color, float width) {}

    static class Drawn extends Canvas {
        final List<Text> texts = new ArrayList<>();
        final List<Line> lines = new ArrayList<>();
        int bitmaps;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Text(text, y, paint.getColor()));
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            lines.add(new Line(y0, y1, paint.getColor(), paint.getStrokeWidth()));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps++;
        }

        List<String> strings() {
            return texts.stream().map(Text::text).toList();
        }

        /** The curve segments (stroke 3) drawn in this RGB colour, in drawing order. */
        Stream<Line> curve(int rgb) {
            return lines.stream().filter(l -> l.width() == 3 && (l.color() & 0xffffff) == rgb);
        }

        /** The mean start height of the curve's segments. */
        float curveY(int rgb) {
            return (float) curve(rgb).mapToDouble(Line::y0).average().orElse(Double.NaN);
        }
    }

    static Drawn draw(GanglView gw) {
        Drawn c = new Drawn();
        gw.onDraw(c);
        return c;
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A finger down at (x0, y0), moved to (x1, y1) and lifted there. */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }
}
