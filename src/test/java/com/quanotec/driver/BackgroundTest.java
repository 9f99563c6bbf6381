/*
 * Each test logs in, sends the app to the background and moves the clock in ten-second steps,
 * during which the foreground service polls the test server. Orders, tariffs and driver states are
 * queued on that server between steps. Assertions read the service's fields, its SoundPool and the
 * tone records, the queue of started activities, and the window manager's views. The overlay tests
 * also use waitUntil, because the card's sounds and the accept request run on other threads.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quanotec.driver.stubs.DispatchServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 17 to 19: background and back, the foreground service's polling, the overlay card. */
public class BackgroundTest extends AppTest {

    /**
     * FAR_ORDER raises the alarm with no card, while CLOSE_ORDER gets the card. The trailing space
     * in "Эконом " is what separates it from "Рядом" on the card, since the card joins service and
     * remark directly.
     */
    private static final String FAR_ORDER = "order|504|normal|10|Бавария|Ферганская 9|Центр|Сумская 3|13:00|210|0|15|0|0|0|0|49.9400|36.3300|0|0|0||Дальний|0500000000";
    private static final String CLOSE_ORDER = "order|505|green|6|Центр|Сумская 12|Центр|Пушкинская 2|13:05|70|0|2|0|0|0|0|50.0040|36.2310|0|0|0|Эконом |Рядом|0500000001";

    /**
     * The running foreground service, whose fields and SoundPool the tests read.
     */
    private ForegroundService service() {
        return (ForegroundService) app.services.get(ForegroundService.class).get();
    }

    private static boolean toneRung() {
        // The service's new-order tone.
        return ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 91);
    }

    @Test
    public void theAppTellsTheServiceItsStatusAndComingBackOpensTheOrderItWasCalledFor() {
        logIn();
        ForegroundService service = service();
        // Going to the background gives the service the app status and the session cookie. The
        // cookie is held without its PHPSESSID= prefix, and the order list is hidden.
        app.toBackground();
        assertEquals("onPause", service.strAppStatus);
        assertEquals(CookieManager.getInstance().getCookie(QuanoTecActivity.strServerUrl), "PHPSESSID=" + service.strAppCookies);
        assertEquals(View.GONE, view(R.id.list_view).getVisibility());

        // Requests are cleared before each return, so the assertion sees only what that return
        // caused. An accept id loads index.php, and an open id loads confirm.php for that order.
        app.server.requests.clear();
        app.toFront(new Intent(app.activity, QuanoTecActivity.class).putExtra("extra_accept_order_id", "501"));
        assertEquals("onResume", service.strAppStatus);
        assertEquals("[index.php]", app.server.requests.toString());
        assertEquals(View.VISIBLE, view(R.id.list_view).getVisibility());

        app.toBackground();
        app.server.requests.clear();
        app.toFront(new Intent(app.activity, QuanoTecActivity.class).putExtra("extra_open_order_id", "502"));
        assertEquals("[confirm.php?&order=502]", app.server.requests.toString());

        // Coming back without an order reloads the page that was shown.
        app.toBackground();
        app.server.requests.clear();
        app.toFront(new Intent(app.activity, QuanoTecActivity.class));
        assertEquals("[confirm.php?&order=502]", app.server.requests.toString());

        // Without the session cookie the status still goes to the service.
        CookieManager.getInstance().removeAllCookies(null);
        app.toBackground();
        assertEquals("onPause", service.strAppStatus);
        // With no cookie, the service gets an empty string rather than null.
        assertEquals("", service.strAppCookies);
    }

    @Test
    public void inTheBackgroundTheServicePollsAndRingsOnceForEachNewOrder() {
        logIn();
        ForegroundService service = service();
        // The notification text carries the service name and the callsign from the login.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Такси Экспресс, позывной 101", shadowOf(notification).getContentText());
        assertEquals("QuanoTec Driver", shadowOf(notification).getContentTitle());

        app.toBackground();
        app.server.requests.clear();
        ShadowToneGenerator.reset();
        // Ten seconds bring exactly one index.php poll, and with no new order there is no tone.
        advance(10);
        assertEquals("[index.php]", app.server.requests.toString());
        assertFalse(toneRung());

        app.server.add(FAR_ORDER);
        advance(10);
        // A new order rings the tone and plays beep, but this one starts no overlay service.
        assertTrue(toneRung());
        assertTrue(played(service.soundPool, R.raw.beep));
        assertNull(app.services.get(OverlayOrderService.class));

        clearSounds(service.soundPool);
        // On the next poll the same order rings nothing, so each order rings once.
        advance(10);
        assertFalse(toneRung());
    }

    @Test
    public void aNewOrderWithinTwoKilometresComesOverOtherAppsWithItsSector() {
        logIn();
        // The fix is sent before going to the background, so the service has a position to measure
        // the order against.
        gpsFix(50.0, 36.23, 0);
        ForegroundService service = service();
        app.toBackground();
        // The first poll runs before the order is queued, so CLOSE_ORDER arrives as new on the
        // second poll.
        advance(10);

        app.server.add(CLOSE_ORDER);
        advance(10);
        OverlayOrderService overlay = (OverlayOrderService) app.services.get(OverlayOrderService.class).get();
        // The newest window view is the card; other overlay views may come before it.
        View card = overlays().get(overlays().size() - 1);
        assertEquals("(Центр) Сумская 12", ((TextView) card.findViewById(R.id.streetfrom)).getText().toString());
        assertEquals("(Центр) Пушкинская 2", ((TextView) card.findViewById(R.id.streetto)).getText().toString());
        assertEquals("70 грн", ((TextView) card.findViewById(R.id.ordersumm)).getText().toString());
        assertEquals("0.60 км", ((TextView) card.findViewById(R.id.ldistance)).getText().toString());
        assertEquals("2.0 км", ((TextView) card.findViewById(R.id.distance)).getText().toString());
        assertEquals("Эконом Рядом", ((TextView) card.findViewById(R.id.orderremark)).getText().toString());
        assertEquals("13:05", ((TextView) card.findViewById(R.id.executetime)).getText().toString());
        // The announcement plays on another thread in real time, so the test waits for it rather
        // than moving the clock.
        waitUntil(() -> played(service.soundPool, R.raw.sortirovka));
        assertTrue(played(service.soundPool, R.raw.overlaybell));

        // Accept: the order is taken and the app opens on it.
        card.findViewById(R.id.btnOverlayAccept).performClick();
        // Accept sends its request from a worker thread, and the server records the driver and the
        // order as taken.
        waitUntil(() -> !app.server.takenOrders.isEmpty());
        assertEquals("[ivan:505]", app.server.takenOrders.toString());
        Intent open = null;
        // The activity is started from that same thread after the request, so settle repeats until
        // it appears in the queue.
        while (open == null) {
            app.settle();
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("505", open.getStringExtra("extra_accept_order_id"));
        app.settle();
        // stopSelf led to onDestroy, which removed the card from the window manager.
        assertNull(app.services.get(OverlayOrderService.class));
        assertFalse(overlays().contains(card));
        app.toFront(open);
        // Coming back with extra_accept_order_id ends on index.php.
        assertTrue(app.server.requests.get(app.server.requests.size() - 1).startsWith("index.php"));
    }

    @Test
    public void aTapOnTheCardOpensTheOrderAndCloseOnlyRemovesIt() {
        logIn();
        // Every extra is given, because onStartCommand calls equals on the sectors, the discount
        // and the special-order pair. The empty sector leaves the street bare, and discount "10"
        // alone sets the БН mark even though isspecorder is "0".
        Intent order = new Intent(app.activity, OverlayOrderService.class).putExtra("extra_overlay_url", QuanoTecActivity.strServerUrl)
                .putExtra("extra_overlay_cookies", "x").putExtra("extra_overlay_order_id", "502").putExtra("extra_overlay_service", "")
                .putExtra("extra_overlay_sectorfrom", "").putExtra("extra_overlay_streetfrom", "Пушкинская 40").putExtra("extra_overlay_sectorto", "Вокзал")
                .putExtra("extra_overlay_streetto", "Привокзальная 1").putExtra("extra_overlay_executetime", "12:35").putExtra("extra_overlay_ordersumm", "95")
                .putExtra("extra_overlay_discount", "10").putExtra("extra_overlay_ldistance", "0.96").putExtra("extra_overlay_distance", "6")
                .putExtra("extra_overlay_isspecorder", "0").putExtra("extra_overlay_specworkbynal", "0").putExtra("extra_overlay_orderremark", "");
        app.activity.startService(order);
        app.settle();
        View card = overlays().get(overlays().size() - 1);
        assertEquals("Пушкинская 40", ((TextView) card.findViewById(R.id.streetfrom)).getText().toString());
        assertEquals("БН", ((TextView) card.findViewById(R.id.beznalorder)).getText().toString());
        // A tap on the card body opens the order with extra_open_order_id and ends the service
        // without any accept request.
        card.performClick();
        app.settle();
        assertEquals("502", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("extra_open_order_id"));
        assertFalse(overlays().contains(card));

        // The same intent again: close removes the card, starts no activity and takes no order.
        app.activity.startService(order);
        app.settle();
        card = overlays().get(overlays().size() - 1);
        card.findViewById(R.id.btnOverlayClose).performClick();
        app.settle();
        assertFalse(overlays().contains(card));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(app.server.takenOrders.isEmpty());
    }

    @Test
    public void theServicePlaysStatusSoundsAndTakesTheTariffOnlyWhenNoTripRuns() {
        logIn();
        ForegroundService service = service();
        app.toBackground();
        // The tariff is kept in the "taximeter" preferences; the first poll stores "Городской"
        // with an in-city fare of 8.
        SharedPreferences taximeter = RuntimeEnvironment.getApplication().getSharedPreferences("taximeter", Context.MODE_PRIVATE);
        advance(10);
        assertEquals("Городской", taximeter.getString("taximeter_tariffname", ""));
        assertEquals(8f, taximeter.getFloat("taximeter_incityfare", 0), 0);

        // A tariff line queued on the server replaces it on the next poll.
        app.server.add("tariff|Ночной|2|50|10|12|1.5|2|20|3|2|0|0|0");
        advance(10);
        assertEquals("Ночной", taximeter.getString("taximeter_tariffname", ""));
        assertEquals(10f, taximeter.getFloat("taximeter_incityfare", 0), 0);

        // After the taximeter-start broadcast a trip runs, and the new tariff from the server is
        // not taken.
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent("taximeter-start"));
        app.server.add("tariff|Праздничный|2|60|12|14|2|2.5|25|3|2|0|0|0");
        advance(10);
        assertEquals("Ночной", taximeter.getString("taximeter_tariffname", ""));

        clearSounds(service.soundPool);
        DispatchServer.Driver ivan = app.server.driver("ivan");
        // The server's first queued order becomes the driver's current one. Each state, one poll
        // apart, plays its own sound: accepted plays confirm, placed plays vinameste, cancelled
        // plays serena.
        ivan.current = app.server.orders.remove(0);
        ivan.state = "accepted";
        advance(10);
        assertTrue(played(service.soundPool, R.raw.confirm));
        ivan.state = "placed";
        advance(10);
        assertTrue(played(service.soundPool, R.raw.vinameste));
        ivan.state = "cancelled";
        advance(10);
        assertTrue(played(service.soundPool, R.raw.serena));
    }
}
