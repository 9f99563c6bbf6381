/*
 * Each test gets a fresh DriverApp in startDispatchServer, which stopDispatchServer stops, so no
 * server state or orders carry over between tests. Subclasses call logIn first and then act
 * through touch, tapLink, gpsFix and advance. Each of these ends with app.settle(), so the next
 * assertion reads the app after it has handled the event. Sounds, window views and the main looper
 * are read through Robolectric shadows.
 */
package com.quanotec.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanotec.driver.stubs.DriverApp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The dispatch stand-in and the app under Robolectric, with what a driver does to it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected DriverApp app;

    @Before
    public void startDispatchServer() throws Exception {
        app = new DriverApp();
    }

    @After
    public void stopDispatchServer() {
        app.stop();
    }

    /** Starts the app with its permissions given and logs in ivan of the data file in Харьков. */
    protected QuanoTecActivity logIn() {
        DriverApp.grantPermissions();
        app.launch();
        app.pickCity("Харьков");
        app.logIn("ivan", "1234");
        return app.activity;
    }

    protected <T extends View> T view(int id) {
        return app.activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A finger touching the view, as the app's touch listeners take it. */
    protected void touch(View view) {
        // A down and an up at (1,1) with no meta state. Sending them through dispatchTouchEvent
        // lets the view's own OnTouchListener see both events.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(up);
        app.settle();
    }

    /** The driver taps the link with this text on the page the WebView shows. */
    protected void tapLink(String text) {
        // Finds the first anchor whose own text contains the given text in the HTML the activity
        // keeps. When nothing matches, attr gives an empty string.
        String href = Jsoup.parse(app.activity.strHtmlPage).select("a:containsOwn(" + text + ")").attr("href");
        try {
            // The href is resolved against the WebView's current URL, so "./reports/day.php" on a
            // /driver/ page becomes /driver/reports/day.php. The URL then goes straight to the
            // app's WebViewClient.
            String url = new URL(new URL(QuanoTecActivity.wv.getUrl()), href).toString();
            QuanoTecActivity.wv.getWebViewClient().shouldOverrideUrlLoading(QuanoTecActivity.wv, url);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
        app.settle();
    }

    /** A GPS fix at the position. */
    protected void gpsFix(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        // Both the wall-clock time and the time since boot are set to now, as a fresh fix has
        // them.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        app.settle();
    }

    /** Lets the seconds pass on the app's clock. */
    protected void advance(long seconds) {
        // The clock moves one second at a time, so each timer on the main looper runs at its due
        // time and in order.
        for (long s = 0; s < seconds; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        app.settle();
    }

    /** Waits for background work that takes real time, such as the service's announcements. */
    protected void waitUntil(BooleanSupplier condition) {
        // A deadline of 15 seconds of real time; the condition is checked again after each settle,
        // and the test fails with "timed out" once the deadline passes.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            app.settle();
        }
    }

    protected static boolean played(SoundPool soundPool, int rawId) {
        return shadowOf(soundPool).wasResourcePlayed(rawId);
    }

    protected static void clearSounds(SoundPool soundPool) {
        // Clears both the SoundPool record and the tone record, so a later check sees only new
        // sounds.
        shadowOf(soundPool).clearPlayed();
        ShadowToneGenerator.reset();
    }

    /** The views the app has added to the window manager: overlay cards and the bubble. */
    protected static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Lists every view currently added through the application's window manager; the tests
        // take the last one as the newest.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
