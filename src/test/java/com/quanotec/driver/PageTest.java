/*
 * Exercises the markers in server pages, the event sounds and the floating bubble. Driver URLs are
 * fed straight to the shouldOverrideUrlLoading of QuanoTecActivity.wv's client, or links on the
 * loaded page are tapped. The tests then read which activity was started, which taximeter
 * broadcasts went out and which sound resources played. started consumes intents one by one, so
 * each call sees a later start, or null when there is none. broadcasts must be registered before
 * the taps it is meant to observe.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quanotec.driver.stubs.DispatchServer;
import com.quanotec.driver.stubs.DriverApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 13, 14 and 16: the server pages' markers, the event sounds, the floating bubble. */
public class PageTest extends AppTest {

    /**
     * Builds strServerUrl + "/driver/" + page, passes it to shouldOverrideUrlLoading as a tapped
     * link would, then settles the app so that requests and sounds have happened before the
     * asserts.
     */
    private void load(String page) {
        QuanoTecActivity.wv.getWebViewClient().shouldOverrideUrlLoading(QuanoTecActivity.wv, QuanoTecActivity.strServerUrl + "/driver/" + page);
        app.settle();
    }

    /**
     * Each call consumes one started intent, so a second call returns a later one or null.
     */
    private Intent started() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /**
     * Clicks every item of the latest dialog whose label equals item. With no match, nothing is
     * clicked and only settle runs.
     */
    private void choose(String item) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < dialog.getItems().length; i++) {
            if (dialog.getItems()[i].toString().equals(item)) {
                dialog.clickOnItem(i);
            }
        }
        app.settle();
    }

    /**
     * Registers a receiver for the four taximeter actions on the local broadcast manager and
     * returns the live list it appends to. When the extra_taximeter_waitclient extra is true, "
     * waitclient" is appended to the action, so "taximeter-start waitclient" tells that case
     * apart. Each call adds another receiver that stays registered.
     */
    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"taximeter-stop", "taximeter-clear", "taximeter-start", "taximeter-meet"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction() + (intent.getBooleanExtra("extra_taximeter_waitclient", false) ? " waitclient" : ""));
            }
        }, filter);
        return actions;
    }

    @Test
    public void callLinksOfTheServerCallTheClient() {
        logIn();
        load("accept.php?&order=501");
        // The call link starts ACTION_CALL with the client's number as a tel: URI.
        tapLink("Позвонить клиенту");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0501234567", call.getDataString());

        // A makecall URL that is not under strServerUrl starts nothing.
        QuanoTecActivity.wv.getWebViewClient().shouldOverrideUrlLoading(QuanoTecActivity.wv, "http://example.com/driver/makecall.php?phone=0500000000");
        assertNull(started());
        // With CALL_PHONE denied, the same link starts nothing either.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        tapLink("Позвонить клиенту");
        assertNull(started());
    }

    @Test
    public void theNavigatorMarkerOffersNavigatorsOnceThereIsAPosition() {
        logIn();
        load("accept.php?&order=501");
        // Before any GPS fix, the navigator link only shows a toast.
        tapLink("Навигатор");
        assertEquals("Нет связи со спутниками", ShadowToast.getTextOfLatestToast());

        gpsFix(50.0, 36.23, 0);
        tapLink("Навигатор");
        assertEquals("Что использовать для навигации:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Choosing Waze opens its market details page.
        choose("Waze");
        assertEquals("market://details?id=com.waze", started().getDataString());

        tapLink("Навигатор");
        // Google Maps gets the fix as saddr and the order's point as daddr, and this choice
        // becomes the default.
        choose("Гугл Карты");
        assertEquals("https://maps.google.com/maps?saddr=50.0,36.23&daddr=50.0050,36.2320", started().getDataString());
        // Now the default: no question.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        tapLink("Навигатор");
        // The same dialog object is still the latest, so no new question was shown, yet the maps
        // intent is started again.
        assertEquals(question, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://maps.google.com/maps?saddr=50.0,36.23&daddr=50.0050,36.2320", started().getDataString());
    }

    @Test
    public void settingsMarkersOpenTheirScreensAndDownloadsAViewer() {
        logIn();
        load("settings.php");
        // Each settings link starts its system settings action, and О приложении opens this
        // package's details screen.
        tapLink("Установить навигатор");
        choose("2ГИС");
        assertEquals("market://details?id=ru.dublgis.dgismobile", started().getDataString());
        tapLink("Настройки звука");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, started().getAction());
        tapLink("Настройки GPS");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
        tapLink("О приложении");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.quanotec.driver", details.getDataString());

        ShadowWebView webView = Shadow.extract(QuanoTecActivity.wv);
        // A PDF download hands its URL to an ACTION_VIEW intent.
        webView.getDownloadListener().onDownloadStart("http://example.com/price.pdf", "", "", "application/pdf", 10);
        Intent viewer = started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("http://example.com/price.pdf"), viewer.getData());
    }

    @Test
    public void aFailedLoadShowsNoConnectionAndRetries() throws Exception {
        logIn();
        // With the server stopped, the load puts the no-connection notice into the page through
        // loadDataWithBaseURL and keeps R.id.wv visible.
        app.server.stop();
        load("balance.php");
        ShadowWebView webView = Shadow.extract(QuanoTecActivity.wv);
        assertTrue(webView.getLastLoadDataWithBaseURL().data.contains("Нет подключения к интернету!"));
        assertEquals(View.VISIBLE, view(R.id.wv).getVisibility());

        // A new server on the same port sees only index.php after advance(3), so the retry loads
        // the start page rather than balance.php.
        DispatchServer again = DispatchServer.start(DriverApp.port());
        try {
            again.driver("ivan");
            advance(3);
            assertEquals("[index.php]", again.requests.toString());
        } finally {
            // The second server is stopped even when an assert fails.
            again.stop();
        }
    }

    @Test
    public void messagesAndOrderStatesSoundOncePerState() {
        logIn();
        clearSounds(app.activity.soundPool);
        // A server message plays R.raw.message and a tone of type 97, and tapping Прочитано does
        // not ring again.
        app.server.sendMessage("ivan", "Зайдите в диспетчерскую");
        advance(10);
        assertTrue(played(app.activity.soundPool, R.raw.message));
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(t -> t.type() == 97));
        clearSounds(app.activity.soundPool);
        tapLink("Прочитано");
        assertFalse(played(app.activity.soundPool, R.raw.message));

        // The receiver is registered before the accept page loads, so the status markers'
        // broadcasts are caught.
        List<String> broadcasts = broadcasts();
        load("accept.php?&order=501");
        assertTrue(played(app.activity.soundPool, R.raw.confirm));
        advance(10);
        // Only one playback after advance: each state rings once, not on every refresh.
        assertEquals(1, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.confirm).size());

        tapLink("Подтвердить заказ");
        assertTrue(played(app.activity.soundPool, R.raw.gong));
        // Confirming stops and clears the taximeter, and the count is still 2 after advance, so
        // the refresh sends nothing more.
        assertEquals("[taximeter-stop, taximeter-clear]", broadcasts.toString());
        advance(10);
        assertEquals(1, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.gong).size());
        assertEquals(2, broadcasts.size());

        broadcasts.clear();
        // Arriving stops, clears and then starts the taximeter with waitclient.
        tapLink("Я на месте");
        assertTrue(played(app.activity.soundPool, R.raw.vinameste));
        assertEquals("[taximeter-stop, taximeter-clear, taximeter-start waitclient]", broadcasts.toString());

        broadcasts.clear();
        // Client in the car sends only taximeter-meet.
        tapLink("Клиент в машине");
        assertTrue(played(app.activity.soundPool, R.raw.vivputi));
        assertEquals("[taximeter-meet]", broadcasts.toString());
        advance(10);
        assertEquals(1, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.vivputi).size());

        app.server.cancelOrder("ivan");
        advance(10);
        // Two advances after the cancellation still give a single serena playback.
        advance(10);
        assertEquals(1, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.serena).size());
    }

    @Test
    public void withoutTheTaximeterStatusMarkersOnlySound() {
        // With the server's taximeter flag off, the status links still play their sounds, but the
        // receiver hears nothing.
        app.server.driver("ivan").taximeter = false;
        logIn();
        List<String> broadcasts = broadcasts();
        load("accept.php?&order=501");
        tapLink("Подтвердить заказ");
        tapLink("Я на месте");
        assertTrue(played(app.activity.soundPool, R.raw.vinameste));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void newOrdersRingOnceWithTheSectorVoiceOnTheKharkovServer() {
        logIn();
        // At the start every listed order rings: sectors 6, 60 and 14, each a second apart.
        waitUntil(() -> played(app.activity.soundPool, R.raw.aeroport));
        assertTrue(played(app.activity.soundPool, R.raw.sortirovka));
        assertTrue(played(app.activity.soundPool, R.raw.centr));
        // Each of the three listed orders adds one beep.
        assertEquals(3, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.beep).size());

        // Two new orders, and a third while they still ring: each rings once with its sector.
        app.server.add("order|506|green|13|Одесская|Гагарина 5|Центр|Сумская 1|13:10|60|0|2|0|0|0|0|50.01|36.23|0|0|0|||");
        app.server.add("order|507|green|10|Бавария|Гагарина 6|Центр|Сумская 1|13:10|60|0|2|0|0|0|0|50.01|36.23|0|0|0|||");
        advance(10);
        app.server.add("order|508|green|11|Москалевка|Гагарина 7|Центр|Сумская 1|13:10|60|0|2|0|0|0|0|50.01|36.23|0|0|0|||");
        advance(10);
        waitUntil(() -> played(app.activity.soundPool, R.raw.odesskaya) && played(app.activity.soundPool, R.raw.bavaria)
                && played(app.activity.soundPool, R.raw.moskalevka));
        advance(10);
        // The three new orders bring the beeps from 3 to 6, and the extra advance shows that none
        // of them rang twice.
        assertEquals(6, shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.beep).size());
    }

    @Test
    public void ordersRingWithoutTheSectorVoiceElsewhere() throws InterruptedException {
        // Полтава is not the Kharkov server. After its three beeps, the 1.2 s sleep is longer than
        // the second between sounds, so a sector voice would have played by then.
        DriverApp.grantPermissions();
        app.launch();
        app.pickCity("Полтава");
        app.logIn("ivan", "1234");
        waitUntil(() -> shadowOf(app.activity.soundPool).getResourcePlaybacks(R.raw.beep).size() == 3);
        Thread.sleep(1200);
        assertFalse(played(app.activity.soundPool, R.raw.aeroport));
    }

    @Test
    public void theOverlayButtonMetaStartsAndStopsTheBubbleWhichOpensTheAppAndMoves() {
        // The server's overlay flag starts FloatingFaceBubbleService exactly once, and the newest
        // overlay view shows the launcher icon.
        app.server.driver("ivan").overlay = true;
        logIn();
        advance(10);
        assertEquals(1, app.startedServices.stream()
                .filter(i -> i.getComponent().getClassName().equals(FloatingFaceBubbleService.class.getName())).count());
        View bubble = overlays().get(overlays().size() - 1);
        assertEquals(R.drawable.ic_launcher, shadowOf(((android.widget.ImageView) bubble).getDrawable()).getCreatedFromResId());

        // The drag moves 30 px right and 20 px up, and the window ends at x -30, y 20: the
        // opposite sign on both axes.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 130, 80, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 130, 80, 0));
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(-30, place.x);
        assertEquals(20, place.y);

        // A press that moves only 2 and 1 px counts as a tap. The loop settles until the start of
        // QuanoTecActivity appears.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 130, 80, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 132, 81, 0));
        Intent open = null;
        while (open == null) {
            app.settle();
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(QuanoTecActivity.class.getName(), open.getComponent().getClassName());

        // Clearing the flag removes the bubble view and the service after the next advance.
        app.server.driver("ivan").overlay = false;
        advance(10);
        assertFalse(overlays().contains(bubble));
        assertNull(app.services.get(FloatingFaceBubbleService.class));
    }
}
