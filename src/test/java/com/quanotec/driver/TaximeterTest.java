/*
 * Drives the taximeter engine in ForegroundService and the TaximeterActivity screen under
 * Robolectric, using the same channels the app uses. Local broadcasts carry the start, stop, clear
 * and meet commands, simulated GPS fixes go through the shadow LocationManager, and time passes
 * through advance. Results are read back from the "taximeter" shared preferences, where the engine
 * keeps its distance, stay, drive-time, speed and price figures, and from the screen's views and
 * dialogs. Most tests first call logInWithTariff so prices use the tariff that arrived with the
 * order page. Each drive call moves the clock two seconds, and every expected time counts those
 * seconds in.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 20 and 21: the taximeter engine in ForegroundService and the taximeter screen. */
public class TaximeterTest extends AppTest {

    /**
     * Preferences file the engine writes its counters and tariff to; every assertion about the
     * trip reads them from here.
     */
    private SharedPreferences taximeter() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("taximeter", Context.MODE_PRIVATE);
    }

    private void send(String action, boolean waitClient) {
        // Every command carries the waitclient extra; it only matters on a start with true, which
        // puts the engine into waiting for the client.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(action).putExtra("extra_taximeter_waitclient", waitClient));
        // Settled before returning so the caller's assertions see what the receiver did.
        app.settle();
    }

    /** A GPS fix for the taximeter, two seconds after the last one. */
    private void drive(double latitude, double longitude, float speed, float accuracy, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Speed is in metres per second: 10 here is read back as 36 km/h.
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        // Wall-clock and elapsed-realtime stamps both come from the current clocks, so consecutive
        // fixes are two seconds apart on each.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix reaches every listener registered on the shadow LocationManager, the service's
        // included.
        shadowOf(locationManager).simulateLocation(location);
        advance(2);
    }

    /** Logs in and lets the order page refresh once: from then on the page's tariff is the taximeter's. */
    private void logInWithTariff() {
        logIn();
        advance(10);
        // The stored tariff name proves the page's tariff has reached the taximeter before any
        // test drives.
        assertEquals("Городской", taximeter().getString("taximeter_tariffname", ""));
    }

    private float km(String key) {
        // Defaults to -1 so a missing key cannot pass an assertion that expects 0.
        return taximeter().getFloat(key, -1);
    }

    @Test
    public void theEngineCountsDistanceInAndOutOfTheCityStayAndDriveTime() {
        logInWithTariff();
        send("taximeter-start", false);
        drive(50.00, 36.23, 10, 5, 0);
        drive(50.01, 36.23, 10, 5, 0);
        // 0.01° of latitude is about 1.112 km, counted as distance in the city.
        assertEquals(1.112, km("taximeter_distincitykm"), 0.01);
        drive(50.11, 36.23, 10, 5, 0);
        // The next 0.1° of latitude, about 11.12 km, goes to the outside-city counter.
        assertEquals(11.12, km("taximeter_distoutcitykm"), 0.05);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals(36f, taximeter().getFloat("taximeter_speed", 0), 0.01);

        // Standing outside the city: charged after the 2 minutes of calcstayafterstopmin.
        drive(50.11, 36.23, 0, 5, 0);
        advance(125);
        // 2 s of the standing fix plus 125 s make 127 s; less the 120 s free, that leaves 7 s
        // charged outside the city.
        assertEquals(7f, taximeter().getFloat("taximeter_stayoutcitysec", 0), 0);
        assertEquals(0f, taximeter().getFloat("taximeter_stayincitysec", -1), 0);
        // Drive time runs from start through the standing: four fixes at 2 s each plus 125 s = 133
        // s.
        assertEquals(133f, taximeter().getFloat("taximeter_drivetimesec", 0), 0);
        ForegroundService service = (ForegroundService) app.services.get(ForegroundService.class).get();
        // The price is recomputed from the stored distances and 7 s of outside stay, with the same
        // tariff figures as thePriceCharges test; the engine's stored price must match it.
        assertEquals(service.getPrice(3, 40, 8, 10, km("taximeter_distincitykm"), km("taximeter_distoutcitykm"), 1.2f, 1.8f, 0, 7, 15),
                taximeter().getFloat("taximeter_price", 0), 0.001);
        assertTrue(taximeter().getBoolean("taximeter_gpssignal", false));

        // Stopped, the counters stand; cleared, they start again from the tariff's minimum.
        send("taximeter-stop", false);
        advance(5);
        // After stop, the five seconds that pass add nothing.
        assertEquals(133f, taximeter().getFloat("taximeter_drivetimesec", 0), 0);
        send("taximeter-clear", false);
        advance(1);
        assertEquals(0f, km("taximeter_distincitykm"), 0);
        assertEquals(0f, km("taximeter_distoutcitykm"), 0);
        assertEquals(0f, taximeter().getFloat("taximeter_stayoutcitysec", -1), 0);
        assertEquals(0f, taximeter().getFloat("taximeter_drivetimesec", -1), 0);
        // With nothing counted, the price is the minimum 40 plus the 15 that getPrice always adds.
        assertEquals(55f, taximeter().getFloat("taximeter_price", 0), 0);
    }

    @Test
    public void waitingForTheClientTheGracePeriodIsTheFirstRedialAndAfterMeetingTheStopOne() {
        logInWithTariff();
        // This fix comes before start, so its two seconds are not waiting time.
        drive(50.00, 36.23, 0, 5, 0);
        send("taximeter-start", true);
        advance(185);
        // 185 s of waiting less a 180 s free period leaves 5 charged seconds.
        assertEquals(5f, taximeter().getFloat("taximeter_stayincitysec", 0), 0);
        // Movement while waiting adds no distance.
        drive(50.005, 36.23, 10, 5, 0);
        drive(50.01, 36.23, 10, 5, 0);
        assertEquals(0f, km("taximeter_distincitykm"), 0);

        send("taximeter-meet", false);
        // After meet, the stored free waiting drops to 120 s.
        assertEquals(120f, taximeter().getFloat("taximeter_waittime", 0), 0);
        drive(50.01, 36.23, 0, 5, 0);
        advance(125);
        // The 5 s from waiting stay; 2 s of the standing fix plus 125 s, less 120 s free, add 7,
        // giving 12.
        assertEquals(12f, taximeter().getFloat("taximeter_stayincitysec", 0), 0);
    }

    @Test
    public void withoutACitySectorStandingAndMeetingTheClientCountAsInTheCity() {
        // The service starts with no login, an empty city sector and allowdeny set to allow, so
        // the tariff is whatever is already stored.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .putExtra("extra_city_sector", "").putExtra("extra_taximeter_allowdeny", "allow"));
        app.settle();
        // No free waiting in the stored tariff: standing is charged from the first second.
        send("taximeter-start", true);
        advance(3);
        // All 3 waiting seconds are charged and, with no sector, counted as in the city.
        assertEquals(3f, taximeter().getFloat("taximeter_stayincitysec", 0), 0);
        send("taximeter-meet", false);
        advance(1);
        assertTrue(!taximeter().getBoolean("taximeter_waitclient", true));
    }

    @Test
    public void startedAgainTheServiceStillCountsOneSecondEachSecond() {
        logInWithTariff();
        // A second start of the app logs in with the stored credentials and starts the service again.
        app.launch();
        // One start of ForegroundService is recorded per launch, two in all.
        assertEquals(2, app.startedServices.stream().filter(i -> i.getComponent().getClassName().equals(ForegroundService.class.getName())).count());
        send("taximeter-start", false);
        advance(10);
        // Ten seconds must give 10 s of drive time, within one; the test name requires one second
        // counted per second even after the second start.
        assertEquals(10f, taximeter().getFloat("taximeter_drivetimesec", 0), 1);
    }

    @Test
    public void aStoppedServiceNeitherPollsNorCountsNorListens() {
        logInWithTariff();
        send("taximeter-start", false);
        app.toBackground();
        app.activity.stopService(new Intent(app.activity, ForegroundService.class));
        // The service is stopped while the app is in the background; requests made up to here are
        // then dropped, so only later polling would show.
        app.settle();
        app.server.requests.clear();
        float driven = taximeter().getFloat("taximeter_drivetimesec", 0);
        advance(30);
        assertEquals(driven, taximeter().getFloat("taximeter_drivetimesec", 0), 0);
        // No order-page request reached the server after the stop.
        assertTrue(!app.server.requests.contains("index.php"));
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Other components may keep listeners on the LocationManager, but none may be an inner
        // class of ForegroundService.
        for (android.location.LocationListener listener : shadowOf(locationManager).getLocationUpdateListeners()) {
            assertTrue(listener.getClass().getEnclosingClass() != ForegroundService.class);
        }
    }

    @Test
    public void aSegmentCountsWhenLongerThanTheAccuracyOnAStopOrATurn() {
        logInWithTariff();
        send("taximeter-start", false);
        // The first point starts a segment at an accuracy of 20 m.
        drive(50.0, 36.23, 10, 20, 0);
        // 22 m against an accuracy of 20 m: not yet.
        drive(50.0002, 36.23, 10, 20, 0);
        assertEquals(0f, km("taximeter_distincitykm"), 0);
        // 33 m from the segment's start: counted whole.
        drive(50.0003, 36.23, 10, 20, 0);
        // 0.0003° of latitude is about 33.4 m, so 0.0334 km.
        assertEquals(0.0334, km("taximeter_distincitykm"), 0.001);

        // Moving fast, a turn of more than 15 degrees counts the piece since the last counted point.
        drive(50.0004, 36.23, 20, 50, 0);
        // About 11 m straight ahead, under the 50 m accuracy: nothing is added.
        assertEquals(0.0334, km("taximeter_distincitykm"), 0.001);
        drive(50.0005, 36.23, 20, 50, 30);
        // The bearing turns 30°, more than 15°, so the 22 m from 50.0003 to 50.0005 is added:
        // 0.0334 + 0.0222 = 0.0556.
        assertEquals(0.0556, km("taximeter_distincitykm"), 0.001);
        // Slowing to a stop counts the piece too.
        drive(50.0006, 36.23, 2, 50, 30);
        // At 2 m/s the piece from 50.0005 ends: another 11.1 m gives 0.0667 km, though the
        // accuracy is 50 m.
        assertEquals(0.0667, km("taximeter_distincitykm"), 0.001);
    }

    @Test
    public void thePriceChargesCityKilometresBeyondTheIncludedOnes() {
        ForegroundService service = Robolectric.setupService(ForegroundService.class);
        // All 3 city km are included, so they cost 0; 2 km × 10 = 20; 120 s × 1.2 / 60 = 2.4; 30 s
        // × 1.8 / 60 = 0.9; add the minimum 40 and 15.
        assertEquals(40 + 20 + 2.4f + 0.9f + 15, service.getPrice(3, 40, 8, 10, 3, 2, 1.2f, 1.8f, 120, 30, 15), 0.001);
        // One city km beyond the 3 included adds 8: 40 + 8 + 20 + 15 = 83.
        assertEquals(40 + 8 + 20 + 15, service.getPrice(3, 40, 8, 10, 4, 2, 1.2f, 1.8f, 0, 0, 15), 0.001);
    }

    private ActivityController<TaximeterActivity> openTaximeter() {
        logInWithTariff();
        Intent taximeter = new Intent(app.activity, TaximeterActivity.class).putExtra("extra_background_color", "black");
        // setup takes the screen through create, start and resume, on top of the logged-in app.
        return Robolectric.buildActivity(TaximeterActivity.class, taximeter).setup();
    }

    @Test
    public void theScreenFollowsTheTripAndPlayStartsItOnlyWithGps() {
        ActivityController<TaximeterActivity> controller = openTaximeter();
        TaximeterActivity screen = controller.get();
        advance(1);
        assertEquals("Городской", ((TextView) screen.findViewById(R.id.tvTariff)).getText().toString());
        // With nothing counted yet, the price is the minimum 40 plus 15.
        assertEquals("55.00", ((TextView) screen.findViewById(R.id.tvPrice)).getText().toString());
        // No fix has arrived yet, so the no-GPS label shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoGPS).getVisibility());

        screen.findViewById(R.id.btPlay).performClick();
        // Without a fix, Play only animates the label and stays visible; the taximeter does not
        // start.
        assertNotNull(screen.findViewById(R.id.tvNoGPS).getAnimation());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btPlay).getVisibility());

        drive(50.00, 36.23, 10, 5, 0);
        advance(1);
        // The fix hides the label, so the next Play starts the trip.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvNoGPS).getVisibility());
        screen.findViewById(R.id.btPlay).performClick();
        app.settle();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btPlay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btStop).getVisibility());
        assertTrue(taximeter().getBoolean("taximeter_enabled", false));

        drive(50.00, 36.23, 10, 5, 0);
        drive(50.01, 36.23, 10, 5, 0);
        advance(1);
        // The 0.01° leg of 1.112 km is shown to one decimal.
        assertEquals("1.1 Km", ((TextView) screen.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("36.0 Km/h", ((TextView) screen.findViewById(R.id.tvSpeed)).getText().toString());
        // Drive time counts from Play: two fixes at 2 s each plus one second give 00:05; the fix
        // before Play is not counted.
        assertEquals("00:05", ((TextView) screen.findViewById(R.id.tvDriveTime)).getText().toString());
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.tvStayTime)).getText().toString());
    }

    @Test
    public void stopAsksThenShowsTheTotalsAndClosingClearsTheTripAndReturns() {
        ActivityController<TaximeterActivity> controller = openTaximeter();
        TaximeterActivity screen = controller.get();
        // The trip is started by broadcast, not by the Play button.
        send("taximeter-start", false);
        drive(50.00, 36.23, 10, 5, 0);
        drive(50.01, 36.23, 10, 5, 0);

        screen.findViewById(R.id.btStop).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Завершить поездку", shadowOf(ask).getTitle());
        // The first click only asks; confirming stops the taximeter.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(!taximeter().getBoolean("taximeter_enabled", true));
        Dialog totals = ShadowDialog.getLatestDialog();
        // 1.1 km lies inside the 3 included km, so its charge is 0.00.
        assertEquals("1.1 км (0.00 грн)", ((TextView) totals.findViewById(R.id.tvDistanceInCityValue)).getText().toString());
        // Two fixes after start at 2 s each give 00:04.
        assertEquals("00:04 сек", ((TextView) totals.findViewById(R.id.tvDriveTimeValue)).getText().toString());
        assertEquals("55.00 грн", ((TextView) totals.findViewById(R.id.tvTotalPayValue)).getText().toString());

        totals.findViewById(R.id.btnCloseWindow).performClick();
        app.settle();
        // Closing the totals window cleared the trip's counters.
        assertEquals(0f, taximeter().getFloat("taximeter_drivetimesec", -1), 0);
        assertEquals(QuanoTecActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNoGpsLabelOpensTheSettingsAndBackReturnsToTheMainScreen() {
        TaximeterActivity screen = openTaximeter().get();
        long now = SystemClock.uptimeMillis();
        // A touch-down on the label is enough to bring up the question.
        screen.findViewById(R.id.tvNoGPS).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Открыть настройки GPS ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // getNextStartedActivity takes each start off Robolectric's queue, so each assertion sees
        // the start made by the step just before it.
        assertEquals(QuanoTecActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onClickBack(null);
        assertEquals(QuanoTecActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        app.stop();
        app.runServices();
        screen.onClickBack(null);
        // Once the app is stopped and its services have run, back starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
