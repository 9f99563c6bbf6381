/*
 * Tests the window that closes an order and shows its totals,
 * QuanoTecActivity.showTaximeterTotalWindow. The window opens either from the order page's close
 * link or directly through show. It takes the tariff and the order's distance, stay, sum and bonus
 * figures, and falls back on the taximeter's counters in the "taximeter" preferences where the
 * order gives none. Its OK button posts the result to closeorder.php, and the helper ok reads that
 * post back from the test server. The tariff figures match the taximeter tests: 3 included km,
 * minimum 40, 8 and 10 per km, 1.2 and 1.8 per standing minute, 15 added.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: closing an order with the totals window. */
public class TotalsTest extends AppTest {

    private Dialog totals() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog dialog = shown.get(shown.size() - 1);
        // The newest shown dialog must be the totals window and still open; anything else fails
        // the test here.
        assertTrue(dialog.findViewById(R.id.btnTotalCloseWindow) != null && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Closes the window with OK and answers what closeorder.php received. */
    private Map<String, String> ok(Dialog dialog) {
        dialog.findViewById(R.id.btnTotalCloseWindow).performClick();
        app.settle();
        assertFalse(dialog.isShowing());
        // The newest closeorder.php post is the one this click made.
        return app.server.closedOrders.get(app.server.closedOrders.size() - 1);
    }

    private void show(String orderdistance, String distanceoutcity, String stayin, String stayout, String round, String ordersumm,
                      String bonusmax, String bonuslimit, String bonususesumm) {
        // Fixed arguments are a URL-encoded tariff name, the tariff figures and order id 77. The
        // caller's values follow in the order the window takes them: round comes after the stays,
        // and the bonus figures come last.
        app.activity.showTaximeterTotalWindow("%D0%91%D0%B0%D0%B7%D0%BE%D0%B2%D1%8B%D0%B9", "3", "40", "8", "10", "1.2", "1.8", "15", "3", "2",
                "77", orderdistance, distanceoutcity, stayin, stayout, round, ordersumm, bonusmax, bonuslimit, bonususesumm);
    }

    /** What the taximeter counted: 5 km in and 2 km out of the city, 120 s and 30 s standing. */
    private void taximeterCounted() {
        SharedPreferences.Editor taximeter = app.activity.getSharedPreferences("taximeter", Context.MODE_PRIVATE).edit();
        // Written with commit, which completes before the test goes on to open the window.
        taximeter.putFloat("taximeter_distincitykm", 5).putFloat("taximeter_distoutcitykm", 2)
                .putFloat("taximeter_stayincitysec", 120).putFloat("taximeter_stayoutcitysec", 30).putFloat("taximeter_drivetimesec", 900).commit();
    }

    @Test
    public void theServersCloseLinkShowsTheTotalsAndOkPostsThem() {
        logIn();
        // Order 501 is opened directly, then the links take it through confirmed, placed and on
        // trip, where the taximeter runs.
        QuanoTecActivity.wv.loadUrl(QuanoTecActivity.strServerUrl + "/driver/accept.php?&order=501");
        app.settle();
        tapLink("Подтвердить заказ");
        tapLink("Я на месте");
        tapLink("Клиент в машине");
        SharedPreferences taximeter = app.activity.getSharedPreferences("taximeter", Context.MODE_PRIVATE);
        assertTrue(taximeter.getBoolean("taximeter_enabled", false));

        tapLink("Завершить заказ");
        // Tapping the close link stops the taximeter and opens the window from the link's fields.
        assertFalse(taximeter.getBoolean("taximeter_enabled", true));
        Dialog totals = totals();
        assertEquals("150.00 грн", text(totals, R.id.tvTotalPayNalValue));
        assertEquals("0.00 грн", text(totals, R.id.tvTotalPayBeznalValue));
        // The order has no stay, so the stay row is hidden.
        assertEquals(View.GONE, totals.findViewById(R.id.tvTotalPayStayValue).getVisibility());

        Map<String, String> closed = ok(totals);
        assertEquals("501", closed.get("order"));
        // Distances and stays are sent with two decimals and taken from the order: 12.5 km, with
        // nothing outside the city or standing.
        assertEquals("12.50", closed.get("orderdistance"));
        assertEquals("0.00", closed.get("distanceoutcity"));
        assertEquals("0.00", closed.get("stayminincity"));
        assertEquals("0.00", closed.get("stayminoutcity"));
        assertEquals("150.00", closed.get("ordersumm"));
        assertTrue(closed.get("check").startsWith("ТАРИФ: Городской\nМин. стоимость: 40.00 грн"));
        assertTrue(closed.get("check").endsWith("\nК ОПЛАТЕ: 150.00 грн"));
        // Exactly seven fields: the order, the four figures above, the sum and the check text.
        assertEquals(7, closed.size());
        // The driver is free again: the order list.
        assertEquals(View.VISIBLE, view(R.id.list_view).getVisibility());
        // Order 501 has left the free list, so two remain where aCloseLink's untouched list shows
        // three.
        assertEquals("СВОБОДНЫЕ (2)", text(R.id.normalorders));
    }

    @Test
    public void theOrdersSumStandsAboveItsStayFareWithItsOwnStayOrTheTaximeters() {
        logIn();
        taximeterCounted();
        show("12.5", "0", "2.5", "0", "0", "150", "0", "0", "0");
        Dialog totals = totals();
        assertEquals("150.00 грн", text(totals, R.id.tvTotalPayNalValue));
        // 2.5 minutes × 1.2 = 3.00, shown as 02:30; the order sum of 150 stands above it, so the
        // total is unchanged.
        assertEquals("02:30 сек (3.00 грн)", text(totals, R.id.tvTotalPayStayValue));
        assertEquals(View.VISIBLE, totals.findViewById(R.id.tvTotalPayStayText).getVisibility());
        Map<String, String> closed = ok(totals);
        assertEquals("12.50", closed.get("orderdistance"));
        assertEquals("2.50", closed.get("stayminincity"));
        assertEquals("150.00", closed.get("ordersumm"));

        // No stay in the order: the taximeter's stay is added, and its seconds are sent.
        show("12.5", "0", "0", "0", "1", "150", "0", "0", "0");
        totals = totals();
        // The taximeter's 120 s in the city and 30 s outside make 02:30 and 2.40 + 0.90 = 3.30;
        // with round set to 1, 150 + 3.30 shows as 153.00.
        assertEquals("153.00 грн", text(totals, R.id.tvTotalPayNalValue));
        assertEquals("02:30 сек (3.30 грн)", text(totals, R.id.tvTotalPayStayValue));
        closed = ok(totals);
        assertEquals("12.50", closed.get("orderdistance"));
        // Stays are sent in minutes: 120 s is 2.00 and 30 s is 0.50.
        assertEquals("2.00", closed.get("stayminincity"));
        assertEquals("0.50", closed.get("stayminoutcity"));
        assertEquals("153.00", closed.get("ordersumm"));
    }

    @Test
    public void withoutAnOrderSumTheTaximetersPriceIsTaken() {
        logIn();
        taximeterCounted();
        show("12.5", "0", "0", "0", "0", "0", "0", "0", "0");
        Map<String, String> closed = ok(totals());
        // 40 + (5 - 3) * 8 + 2 * 10 + 120 s * 1.2 / 60 + 30 s * 1.8 / 60 + 15
        assertEquals("94.30", closed.get("ordersumm"));
        // With no order sum, the taximeter's own 5 and 2 km are sent instead of the order's 12.5.
        assertEquals("5.00", closed.get("orderdistance"));
        assertEquals("2.00", closed.get("distanceoutcity"));
        assertEquals("2.00", closed.get("stayminincity"));

        // The order's own stay replaces the taximeter's.
        show("12.5", "0", "2.5", "0", "0", "0", "0", "0", "0");
        closed = ok(totals());
        // The order's 2.5 min × 1.2 = 3.00 replaces the taximeter's 3.30, so 94.30 falls to 94.00.
        assertEquals("94.00", closed.get("ordersumm"));
        assertEquals("2.50", closed.get("stayminincity"));
        assertEquals("0.00", closed.get("stayminoutcity"));
    }

    @Test
    public void aCloseLinkWithAnEmptyLastFieldShowsNoWindowAndTheAppGoesOn() {
        logIn();
        int shown = ShadowDialog.getShownDialogs().size();
        QuanoTecActivity.wv.loadUrl(QuanoTecActivity.strServerUrl
                + "/driver/complete.php#ShowTaximeterTotal;%D0%93;3;40;8;10;1.2;1.8;15;3;2;77;12.5;0;0;0;1;150;0;0;");
        app.settle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        advance(10);
        // Ten seconds later the order list has refreshed and shows three free orders.
        assertEquals("СВОБОДНЫЕ (3)", text(R.id.normalorders));
    }

    @Test
    public void bonusesMoveTheSumToNonCash() {
        logIn();
        show("12.5", "0", "0", "0", "0", "150", "50", "0", "20");
        Dialog totals = totals();
        // With bonusmax 50, a limit of 0 and 20 used, the whole 150 moves to non-cash.
        assertEquals("0.00 грн", text(totals, R.id.tvTotalPayNalValue));
        assertEquals("150.00 грн", text(totals, R.id.tvTotalPayBeznalValue));
        assertTrue(ok(totals).get("check").contains("\nБезналичными: 150.00 грн\nВ т.ч простой: "));

        show("12.5", "0", "0", "0", "0", "150", "50", "100", "20");
        totals = totals();
        // With a limit of 100, only the 20 used moves to non-cash, leaving 130 in cash.
        assertEquals("130.00 грн", text(totals, R.id.tvTotalPayNalValue));
        assertEquals("20.00 грн", text(totals, R.id.tvTotalPayBeznalValue));
    }
}
