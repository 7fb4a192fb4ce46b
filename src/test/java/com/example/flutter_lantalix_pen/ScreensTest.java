/*
 * Drives the pen plug-in's Android drawing screens under Robolectric with native graphics. Tests
 * feed pen points into FlutterLantalixPenPlugin.recies_data and then check pixels, labels, dialogs
 * and the events sent to Dart. Each test begins with the listening HostDevice from PenPluginTest
 * and opens a screen with open. It then queues points through queue, which broadcasts the receive
 * action so the open screen can pick them up. Pixels are read back through PenPluginTest's shown
 * and middle helpers, and thickness counts covered rows in one column. recies_data and store_data
 * are static fields of the plug-in class, so whatever one step adds is still there for the next.
 */
package com.example.flutter_lantalix_pen;

import static com.example.flutter_lantalix_pen.PenPluginTest.EVENTS;
import static com.example.flutter_lantalix_pen.PenPluginTest.middle;
import static com.example.flutter_lantalix_pen.PenPluginTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrato.bpendemojava.activity.DataStoreActivity;
import com.alrato.bpendemojava.activity.DrawActivity;
import com.alrato.bpendemojava.activity.DrawNoteActivity;
import com.alrato.bpendemojava.activity.DrawRecordActivity;
import com.alrato.bpendemojava.common.Constant;
import com.dalrilor.bpen.model.PointData;

import example.HostDevice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class ScreensTest {
    /**
     * Set afresh before every test by start; every helper below acts on its app, flutter and
     * front.
     */
    HostDevice device;

    @Before
    public void start() {
        device = PenPluginTest.listening();
    }

    /**
     * Gives every point a fixed line width of 2; start and end set the stroke markers, and paper
     * type keeps its default unless a test sets it.
     */
    static PointData point(long page, float x, float y, boolean start, boolean end) {
        PointData point = new PointData();
        point.setPage_id(page);
        point.setX(x);
        point.setY(y);
        point.setLinewidth(2);
        point.setStroke_start(start);
        point.setStroke_end(end);
        return point;
    }

    /** A stroke on page 12 from (40,60) to (120,90), with its end marker. */
    static List<PointData> stroke() {
        // The third point repeats (120,90) only to carry the end flag, so the drawn segment runs
        // between the first two positions.
        return Arrays.asList(point(12, 40, 60, true, false), point(12, 120, 90, false, false), point(12, 120, 90, false, true));
    }

    void queue(List<PointData> points) {
        // The points must be in recies_data before the broadcast is sent, and pass(0) lets the
        // delivery run before any assertion looks at the screen.
        FlutterLantalixPenPlugin.recies_data.addAll(points);
        device.app.sendBroadcast(new Intent(Constant.ACTION_RECIEVE_DBUFF));
        device.pass(0);
    }

    <T> T open(Class<T> screen) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context
        // rather than an activity. After pass(600) the cast throws ClassCastException if some
        // other screen is in front.
        device.app.startActivity(new Intent(device.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        device.pass(600);
        return screen.cast(device.front());
    }

    String text(int id) {
        // Looks the id up on whichever screen is in front, so the screen that owns the id must be
        // frontmost when this is called.
        return ((TextView) device.front().findViewById(id)).getText().toString();
    }

    /** How many pixels of column x the drawing covers. */
    static int thickness(View view, int x) {
        // Only rows 0 to 199 are scanned, so the bitmap must be at least 200 pixels high and x
        // must lie within its width. Any non-zero alpha counts, so for a line at y=100 a result of
        // 3 means three rows around 100 are painted.
        Bitmap shown = shown(view);
        int covered = 0;
        for (int y = 0; y < 200; y++) {
            covered += Color.alpha(shown.getPixel(x, y)) > 0 ? 1 : 0;
        }
        return covered;
    }

    @Test
    public void drawActivityDrawsQueuedPointsOnBothViewsWithItsLabels() {
        DrawActivity draw = open(DrawActivity.class);
        // This point has paper type 27 and is queued alone, and the middle pixel must stay clear
        // afterwards, so the screen draws nothing for it.
        PointData skipped = point(12, 80, 75, true, false);
        skipped.setPaper_type(27);
        queue(Arrays.asList(skipped));
        assertEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_normaldraw))));
        queue(stroke());
        // OR-ing 0xff000000 forces full alpha, so only the RGB has to match blue and a partly
        // transparent middle pixel still passes.
        assertEquals(Color.BLUE, middle(draw.findViewById(R.id.dv_normaldraw)) | 0xff000000);
        assertNotEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_draw))));
        // Four points were queued in total, yet store_data must hold exactly two of them.
        assertEquals(2, FlutterLantalixPenPlugin.store_data.size());
        assertEquals("页码:12", text(R.id.txt_pageno));
        // The battery value travels in the "pow" extra, and the label must show it once the
        // broadcast has been delivered.
        device.app.sendBroadcast(new Intent(Constant.ACTION_RECIEVE_POW).putExtra("pow", 64));
        device.pass(0);
        assertEquals("电量:64", text(R.id.txt_pow));
    }

    @Test
    public void lineWidthAndColourApplyToLaterPoints() {
        DrawActivity draw = open(DrawActivity.class);
        View normal = draw.findViewById(R.id.dv_normaldraw);
        // The first segment, x 10 to 60 at y=100, is drawn before the width and colour taps and
        // the second, x 110 to 160, after them; columns 35 and 135 sit in the middle of each.
        queue(Arrays.asList(point(12, 10, 100, true, false), point(12, 60, 100, false, false)));
        device.tap("rbtn_line_5");
        device.tap("title_color");
        queue(Arrays.asList(point(12, 110, 100, true, false), point(12, 160, 100, false, false)));
        int thin = thickness(normal, 35);
        assertTrue(thin > 0);
        // The width-5 line must cover at least four times as many rows as the earlier one: if the
        // earlier line covers 2 rows, the later one needs 8 or more.
        assertTrue(thickness(normal, 135) >= 4 * thin);
        int colour = shown(normal).getPixel(135, 100) | 0xff000000;
        // The test does not fix which colour the tap selects, only that it is one of these six.
        assertTrue(Arrays.asList(Color.BLUE, Color.GREEN, Color.RED, Color.BLACK, Color.YELLOW, Color.GRAY).contains(colour));
    }

    @Test
    public void cleanAsksBeforeClearingBothViews() {
        DrawActivity draw = open(DrawActivity.class);
        queue(stroke());
        device.tap("title_clean");
        // Cancelling the confirmation must leave the drawing untouched.
        device.tap("dialogcancle");
        assertNotEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_normaldraw))));
        device.tap("title_clean");
        device.tap("dialogsure");
        // Confirming must close the dialog and clear both views, while dv_draw stays visible.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_normaldraw))));
        assertEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_draw))));
        assertEquals(View.VISIBLE, draw.findViewById(R.id.dv_draw).getVisibility());
    }

    @Test
    public void pageButtonsAskDartForAnotherPage() {
        open(DrawActivity.class);
        queue(stroke());
        device.tap("txt_page_last");
        device.tap("txt_page_next");
        // Both taps follow a stroke on page 12, so the last two events carry that page id:
        // size()-2 is the previous-page request and size()-1 the next-page one.
        List<Object> events = device.flutter.events(EVENTS);
        Map<?, ?> last = (Map<?, ?>) ((Map<?, ?>) events.get(events.size() - 2)).get("value");
        Map<?, ?> next = (Map<?, ?>) ((Map<?, ?>) events.get(events.size() - 1)).get("value");
        assertEquals("0", last.get("page_type"));
        assertEquals("12", last.get("page_id"));
        assertEquals("page_last", last.get("page_change_type"));
        assertEquals("page_next", next.get("page_change_type"));
    }

    @Test
    public void backTitleClosesTheDrawingScreensByBroadcast() {
        open(DrawActivity.class);
        open(DrawNoteActivity.class);
        // A single back tap over DrawNoteActivity, which sits on top of DrawActivity, must bring
        // the Flutter activity to the front, so both drawing screens close. The second event sent
        // to Dart must then have type dismissDraw.
        device.tap("title_back");
        assertEquals(device.flutterActivity, device.front());
        assertEquals("dismissDraw", ((Map<?, ?>) device.flutter.events(EVENTS).get(1)).get("type"));
    }

    @Test
    public void returningToAPageReplaysIt() {
        DrawActivity draw = open(DrawActivity.class);
        View normal = draw.findViewById(R.id.dv_normaldraw);
        queue(stroke());
        // Page 12 is drawn, page 13 is started and clean empties the view. A page-12 point at
        // (200,200) must then leave the middle painted, which the test takes as the earlier
        // page-12 stroke being drawn again.
        queue(Arrays.asList(point(13, 10, 10, true, false)));
        device.tap("title_clean");
        device.tap("dialogsure");
        queue(Arrays.asList(point(12, 200, 200, true, false)));
        assertNotEquals(0, Color.alpha(middle(normal)));
    }

    @Test
    public void drawNoteDrawsAndOpensTheReplayWhoseBackClosesOnlyItself() {
        DrawNoteActivity note = open(DrawNoteActivity.class);
        queue(stroke());
        assertNotEquals(0, Color.alpha(middle(note.findViewById(R.id.dv_draw))));
        assertEquals("页码:12", text(R.id.txt_pageno));
        // the replay draws what is queued when it starts
        FlutterLantalixPenPlugin.recies_data.addAll(stroke());
        // The points above were added without a broadcast, so only the replay screen opened by
        // this tap takes them; pass(20) lets that screen start.
        device.tap("title_redraw");
        device.pass(20);
        DrawRecordActivity record = (DrawRecordActivity) device.front();
        assertNotEquals(0, Color.alpha(middle(record.findViewById(R.id.dv_draw))));
        // the plug-in's and both screens' close receivers hear this app alone
        int closers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(device.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("ACTION_CLOSE_DRAW_ACTIVITY")) {
                // The mask check passes whenever the RECEIVER_NOT_EXPORTED bit is set, whatever
                // other flags the receiver carries.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                closers++;
            }
        }
        assertEquals(3, closers);
        // Back on the replay screen must close that screen alone and leave the note screen in
        // front.
        device.tap("title_back");
        assertEquals(note, device.front());
    }

    @Test
    public void dataStoreListsPageRunsAndDrawsTheTappedOne() {
        // The four stored points are a page-12 run of two, a page-13 point, and a new page-12
        // stroke. The list must show three entries, so the second page-12 stroke is not merged
        // into the first.
        FlutterLantalixPenPlugin.store_data.addAll(Arrays.asList(point(12, 40, 60, true, false),
                point(12, 120, 90, false, false), point(13, 5, 5, true, false), point(12, 1, 1, true, false)));
        DataStoreActivity store = open(DataStoreActivity.class);
        ListView list = store.findViewById(R.id.lst);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("0_12_0", ((TextView) first.findViewById(R.id.tx_name)).getText().toString());
        assertEquals("0_12_2", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tx_name)).getText().toString());
        // Tapping an entry opens DrawActivity. The middle is still clear after 100 and painted
        // after a further 3000, so the stored run is played back over time rather than drawn at
        // once.
        first.performClick();
        device.pass(100);
        DrawActivity draw = (DrawActivity) device.front();
        assertEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_draw))));
        device.pass(3000);
        assertNotEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_draw))));
    }
}
