/*
 * Drives activity start-up, the permission explanation and requests, the city choice and the login
 * dialog. start builds and sets up a fresh QuanoTecActivity, stores it on app and settles, so
 * preferences and static fields carry over from earlier starts in the same test. loginDialog and
 * cityChoices scan every dialog shown so far, so their results accumulate across starts.
 * Permission results and activity results are handed straight to the activity to steer each
 * branch.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotec.driver.stubs.DriverApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: start, permissions, city choice, log in. */
public class StartTest extends AppTest {

    private QuanoTecActivity start() {
        app.controller = Robolectric.buildActivity(QuanoTecActivity.class).setup();
        app.activity = app.controller.get();
        app.settle();
        return app.activity;
    }

    /** The last login dialog shown. */
    private static Dialog loginDialog() {
        // Walks back from the newest shown dialog. With no login dialog, the index drops below
        // zero and get throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i).findViewById(R.id.btnLogin) != null) {
                return shown.get(i);
            }
        }
    }

    /**
     * Counts every city choice dialog ever shown, open or closed, by its title.
     */
    private static long cityChoices() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && "Выберите город".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    @Test
    public void withoutOverlaysTheExplanationAsksForOverlayAndRuntimePermissions() {
        QuanoTecActivity activity = start();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступ к функциям", shadowOf(explanation).getTitle());
        assertTrue(shadowOf(explanation).getMessage().toString().startsWith("QuanoTec Driver собирает данные местоположения"));

        // Accepting opens the overlay settings for this package with request code 10101. It also
        // requests fine location, background location and call permissions, in that order.
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult overlay = startedForResult(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals("package:com.quanotec.driver", overlay.intent.getDataString());
        assertEquals(10101, overlay.requestCode);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.CALL_PHONE), asked);

        // Overlays still refused: the toast, and the settings screen again.
        shadowOf(activity).receiveResult(overlay.intent, 0, null);
        assertEquals("Это разрешение необходимо для работы приложения - нажмите разрешить.", ShadowToast.getTextOfLatestToast());
        // Result code 0 while overlays are still refused starts the same settings screen again.
        assertEquals(10101, startedForResult(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION).requestCode);
    }

    /**
     * Consumes started-for-result intents until one has the given action, skipping the others. It
     * throws AssertionError when they run out.
     */
    private static ShadowActivity.IntentForResult startedForResult(QuanoTecActivity activity, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    @Test
    public void refusedPermissionsAskAgainWhileAndroidMayExplainElseToastAndCityChoice() {
        // With overlays already allowed there is no explanation, so start goes straight to the
        // permission request.
        ShadowSettings.setCanDrawOverlays(true);
        QuanoTecActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Only fine location is refused.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

        // While Android would show a rationale, the refusal brings up the Не все разрешения
        // dialog, and its positive button makes a new request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(1, asked, refused);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(again).getMessage().toString().startsWith("Не все разрешения"));
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(before, shadowOf(activity).getLastRequestedPermission());

        // Without a rationale, the refusal shows a toast and moves on to the first city choice.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(1, asked, refused);
        assertEquals("Проверьте разрешения для этого приложения", ShadowToast.getTextOfLatestToast());
        assertEquals(1, cityChoices());
    }

    @Test
    public void theCityChosenIsRememberedAndLoginDialogCarriesIt() {
        app.launch();
        ShadowAlertDialog cities = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Харьков", cities.getItems()[0].toString());
        assertEquals("Полтава", cities.getItems()[1].toString());
        app.pickCity("Полтава");
        TextView title = loginDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals("Полтава - Авторизация", title.getText().toString());
        // Picking Полтава sets the static server URL on the stub's port and the city's sector
        // string.
        assertEquals("http://127.0.0.1:" + DriverApp.port() + "/quanotec/poltava", QuanoTecActivity.strServerUrl);
        assertEquals("49.50,34.40;49.50,34.70;49.70,34.70;49.70,34.40", QuanoTecActivity.strCitySector);

        // The next start goes straight to the login dialog of that city.
        Dialog firstLogin = loginDialog();
        // The restart skips the city choice, so the count stays 1, and shows a new login dialog
        // titled with the stored city.
        start();
        assertEquals(1, cityChoices());
        assertNotSame(firstLogin, loginDialog());
        assertEquals("Полтава - Авторизация", shadowOf(loginDialog()).getTitle());

        // Change city: the choice again.
        loginDialog().findViewById(R.id.btnChangeCity).performClick();
        assertFalse(loginDialog().isShowing());
        assertEquals(2, cityChoices());
    }

    @Test
    public void logInStoresTheCredentialsAndOpensTheSession() {
        logIn();
        SharedPreferences preferences = app.activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("ivan", preferences.getString("USERNAME", ""));
        assertEquals("1234", preferences.getString("PASSWORD", ""));
        assertFalse(loginDialog().isShowing());
        // Login makes two login.php requests, one with i=1 and one without, and then loads
        // menu.php.
        assertTrue(app.server.requests.contains("login.php?v=9.4&u=ivan&p=1234&i=1"));
        assertTrue(app.server.requests.contains("login.php?v=9.4&u=ivan&p=1234"));
        assertTrue(app.server.requests.contains("menu.php"));
        assertEquals(3, ((ListView) view(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordKeepTheDialog() {
        DriverApp.grantPermissions();
        app.launch();
        app.pickCity("Харьков");
        // A blank password is rejected locally with a toast and makes no request.
        app.logIn("ivan", " ");
        assertEquals("Нужно ввести логин и пароль", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.requests.isEmpty());

        // A wrong password keeps the dialog open and stores no credentials.
        app.logIn("ivan", "12345");
        assertEquals("Логин и пароль введены неверно", ShadowToast.getTextOfLatestToast());
        assertTrue(loginDialog().isShowing());
        assertEquals("", app.activity.getPreferences(Context.MODE_PRIVATE).getString("USERNAME", ""));
    }

    @Test
    public void theNextStartLogsInWithStoredCredentialsAndRefusedOnesGoBackToTheCityChoice() {
        logIn();
        Dialog firstLogin = loginDialog();
        // Requests are cleared so only those of the restart are checked. The restart logs in with
        // the stored credentials and shows no new dialog.
        app.server.requests.clear();
        start();
        assertEquals(firstLogin, loginDialog());
        assertTrue(app.server.requests.contains("login.php?v=9.4&u=ivan&p=1234&i=1"));
        assertEquals(3, ((ListView) view(R.id.list_view)).getAdapter().getCount());

        // A password with a space and an ampersand reaches the server whole.
        app.server.driver("ivan").password = "new pass&1";
        // The server's password has changed, so the stored one is refused at this start: the
        // preferences are cleared and the city choice comes back.
        start();
        assertEquals("", app.activity.getPreferences(Context.MODE_PRIVATE).getString("USERNAME", ""));
        assertEquals(2, cityChoices());
        app.pickCity("Харьков");
        assertEquals("Харьков - Авторизация", shadowOf(loginDialog()).getTitle());
        assertTrue(loginDialog().isShowing());
        app.logIn("ivan", "new pass&1");
        assertEquals(3, ((ListView) view(R.id.list_view)).getAdapter().getCount());
        // After the new password is accepted, the next start logs in with it as stored.
        start();
        assertEquals("new pass&1", app.activity.getPreferences(Context.MODE_PRIVATE).getString("PASSWORD", ""));
        assertEquals(3, ((ListView) view(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void registerOpensTheCitysRegistrationPage() {
        DriverApp.grantPermissions();
        app.launch();
        app.pickCity("Харьков");
        loginDialog().findViewById(R.id.btnRegister).performClick();
        app.settle();
        // The first request is register.php, carrying the chosen city as a percent-encoded
        // parameter.
        assertEquals("register.php?city=%D0%A5%D0%B0%D1%80%D1%8C%D0%BA%D0%BE%D0%B2", app.server.requests.get(0));
        assertEquals(android.view.View.VISIBLE, view(R.id.wv).getVisibility());
    }
}
