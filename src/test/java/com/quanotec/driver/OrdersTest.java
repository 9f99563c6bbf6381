/*
 * Drives the logged-in driver screen against the stub dispatch server and checks the free orders
 * list, its tabs and the info bar. Each test starts from logIn, changes server state such as the
 * driver's flags or the order lists, and then calls advance before checking that the screen has
 * followed. row reads rows by asking the list's adapter for a freshly bound view, so it sees the
 * adapter's data whatever is laid out. swipe and the accept-icon click instead work on laid-out
 * children, which exist only after the list has been drawn.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotec.driver.stubs.DispatchServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4 to 7: the free orders list, opening and taking an order, hiding rows, pre-booked orders. */
public class OrdersTest extends AppTest {

    private ListView list() {
        return view(R.id.list_view);
    }

    /**
     * Binds a new row view for position with no recycled view and returns the text of child id.
     * Every call therefore reflects the adapter's current data, even for rows not on screen. It
     * throws a ClassCastException if id is not a TextView.
     */
    private String row(int position, int id) {
        ListView list = list();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theOrderPageBecomesTheListWithTheDriversDistance() {
        logIn();
        // The ldistance values asserted below, such as 0.76 km for row 0, depend on this fix at
        // 50.0, 36.23.
        gpsFix(50.0, 36.23, 0);
        advance(10);

        // Three free orders are listed, so the tab label carries 3 and both the info bar and
        // R.id.wv stay hidden.
        assertEquals("СВОБОДНЫЕ (3)", text(R.id.normalorders));
        assertEquals(View.GONE, view(R.id.infobar).getVisibility());
        assertEquals(View.GONE, view(R.id.wv).getVisibility());
        // Green rows first, then red, then normal.
        assertEquals("(Центр) Сумская 10", row(0, R.id.streetfrom));
        assertEquals("(Салтовка) Гвардейцев Широнинцев 5", row(0, R.id.streetto));
        assertEquals("150 грн", row(0, R.id.ordersumm));
        assertEquals("12.5 км", row(0, R.id.distance));
        // The price per km is the sum over the distance, with two decimals: 150 / 12.5 = 12.00.
        assertEquals("12.00 грн/км", row(0, R.id.priceperkm));
        assertEquals("0.76 км", row(0, R.id.ldistance));
        // Row 0 has an empty beznalorder column, while rows 1 and 2 show БН.
        assertEquals("", row(0, R.id.beznalorder));
        assertEquals("Подъезд 2", row(0, R.id.orderremark));
        // The green order's colour is read from the pickup street of a separately bound view, not
        // through row(), which returns text only.
        assertEquals(Color.parseColor("#008000"), ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.streetfrom)).getCurrentTextColor());

        assertEquals("(Аэропорт) Аэропорт", row(1, R.id.streetfrom));
        assertEquals("17.5 км", row(1, R.id.distance));
        assertEquals("18.29 грн/км", row(1, R.id.priceperkm));
        assertEquals("12.66 км", row(1, R.id.ldistance));
        assertEquals("БН", row(1, R.id.beznalorder));

        assertEquals("(Центр) Пушкинская 40", row(2, R.id.streetfrom));
        assertEquals("0.96 км", row(2, R.id.ldistance));
        assertEquals("БН", row(2, R.id.beznalorder));
        assertEquals("VIP Багаж", row(2, R.id.orderremark));
        // A row that was on the page before has the order's background.
        assertEquals(Color.WHITE, ((ColorDrawable) list().getAdapter().getView(0, null, list()).getBackground()).getColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h760dp")
    public void offLineTheInfoBarShowsTheServersTextAndNightModeTheDarkColours() {
        // The flags are set before logIn, so the very first page already comes back off-line, in
        // night mode and with a negative balance.
        app.server.driver("ivan").online = false;
        app.server.driver("ivan").night = true;
        app.server.driver("ivan").balance = "-12.30";
        logIn();

        // The crowded toolbar: НЕТ GPS, a negative balance, НА ПОЗИЦИЮ and ПОЛЁТ, each on one line.
        ViewGroup toolbar = view(R.id.toolbar);
        // Only visible TextViews are checked. The NATIVE graphics mode and the w411dp-h760dp
        // qualifier give the real text width these line counts are measured at.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView && toolbar.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(1, ((TextView) toolbar.getChildAt(i)).getLineCount());
            }
        }
        assertEquals(View.VISIBLE, view(R.id.fly).getVisibility());

        assertEquals(View.VISIBLE, view(R.id.infobar).getVisibility());
        // Off-line the list is empty and the info bar shows the server's GO_ON_LINE text instead
        // of rows.
        assertEquals(DispatchServer.GO_ON_LINE, text(R.id.tvwinfo));
        assertEquals("СВОБОДНЫЕ (0)", text(R.id.normalorders));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(Color.BLACK, ((ColorDrawable) view(R.id.mainlayot).getBackground()).getColor());

        // The server going on-line shows only after advance. Then the bar hides and the rows take
        // the night colours: a white execute time, and a #99CCFF pickup street on row 2.
        app.server.driver("ivan").online = true;
        advance(10);
        assertEquals(View.GONE, view(R.id.infobar).getVisibility());
        assertEquals(Color.WHITE, ((TextView) list().getAdapter().getView(0, null, list()).findViewById(R.id.executetime)).getCurrentTextColor());
        assertEquals(Color.parseColor("#99CCFF"), ((TextView) list().getAdapter().getView(2, null, list()).findViewById(R.id.streetfrom)).getCurrentTextColor());

        // With every order gone, the info bar comes back with NO_ORDERS and the count is 0.
        app.server.orders.clear();
        advance(10);
        assertEquals(DispatchServer.NO_ORDERS, text(R.id.tvwinfo));
        assertEquals("СВОБОДНЫЕ (0)", text(R.id.normalorders));
    }

    @Test
    public void aTappedRowOpensTheOrderAndItsIconTakesIt() {
        logIn();
        // Clicking row 0 requests confirm.php for order 501 in sector 6 and shows R.id.wv.
        shadowOf(list()).performItemClick(0);
        app.settle();
        assertTrue(app.server.requests.contains("confirm.php?order=501&sector=6"));
        assertEquals(View.VISIBLE, view(R.id.wv).getVisibility());

        // After advance, getChildAt(1) is a laid-out child. Clicking its acceptico takes order 503
        // through accept.php, and the server records the take against ivan.
        advance(10);
        list().getChildAt(1).findViewById(R.id.acceptico).performClick();
        app.settle();
        assertTrue(app.server.requests.contains("accept.php?&order=503"));
        assertEquals("[ivan:503]", app.server.takenOrders.toString());
    }

    /**
     * Drags the laid-out child at position sideways by fraction of its width. It sends a down at x
     * 10 through the row's middle, five moves of equal steps 100 ms apart, and an up at the full
     * distance 600 ms after the down. It then idles the main looper for a second so the list's
     * delayed work runs. For example, a 400 px row at fraction 0.2 gives moves at x 26, 42, 58, 74
     * and 90.
     */
    private void swipe(int position, float fraction) {
        ListView list = list();
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 5; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * fraction * step / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 600, MotionEvent.ACTION_UP, 10 + row.getWidth() * fraction, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aSwipedRowIsHiddenUntilTheFreeOrdersTabIsTapped() {
        logIn();
        // A drag of a fifth of the width leaves all three rows.
        swipe(1, 0.2f);
        assertEquals(3, list().getAdapter().getCount());

        // A drag of four fifths hides order 1, so Пушкинская 40 moves up to position 1, and the
        // refresh after advance keeps it hidden.
        swipe(1, 0.8f);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("(Центр) Пушкинская 40", row(1, R.id.streetfrom));
        advance(10);
        assertEquals(2, list().getAdapter().getCount());

        // Touching the free orders tab requests index.php with showhidden=1, which puts the hidden
        // row back at its old place.
        touch(view(R.id.normbar));
        assertTrue(app.server.requests.contains("index.php?showhidden=1"));
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("(Аэропорт) Аэропорт", row(1, R.id.streetfrom));
    }

    @Test
    public void thePreviousOrdersTabShowsTheirPageAndCountAndRingsWhenItGrows() {
        logIn();
        assertEquals("ПРЕДВАРИТЕЛЬНЫЕ (1)", text(R.id.previousorders));
        // Sounds are cleared after login, so only the sounds of the later taps are checked.
        clearSounds(app.activity.soundPool);

        // Touching the tab while the count is unchanged loads previous.php and shows R.id.wv but
        // rings nothing.
        touch(view(R.id.prevbar));
        assertTrue(app.server.requests.contains("previous.php"));
        assertEquals(View.VISIBLE, view(R.id.wv).getVisibility());
        assertFalse(played(app.activity.soundPool, R.raw.previous));

        // A second pre-booked order raises the count to 2 on the next touch, and only this growth
        // plays R.raw.previous.
        app.server.add("previous|602|normal|6|Центр|Сумская 2|Центр|Сумская 9|19:00|80|0|3|0|0|0|0|50.0|36.23|0|0|0|||");
        touch(view(R.id.prevbar));
        assertEquals("ПРЕДВАРИТЕЛЬНЫЕ (2)", text(R.id.previousorders));
        assertTrue(played(app.activity.soundPool, R.raw.previous));

        clearSounds(app.activity.soundPool);
        // A drop to 0 updates the label but stays silent.
        app.server.previousOrders.clear();
        touch(view(R.id.prevbar));
        assertEquals("ПРЕДВАРИТЕЛЬНЫЕ (0)", text(R.id.previousorders));
        assertFalse(played(app.activity.soundPool, R.raw.previous));

        // Without the session cookie the server answers its login page, not a count: the label stays.
        CookieManager.getInstance().removeAllCookies(null);
        app.server.add("previous|603|normal|6|Центр|Сумская 2|Центр|Сумская 9|20:00|80|0|3|0|0|0|0|50.0|36.23|0|0|0|||");
        touch(view(R.id.prevbar));
        assertEquals("ПРЕДВАРИТЕЛЬНЫЕ (0)", text(R.id.previousorders));
    }
}
