/*
 * Tests log in and then act on the main screen: drawer items, toolbar icons, the position and
 * auto-position controls, the GPS icon, the long press on the menu button and the back key. Each
 * checks both the requests the test server records and what the views show afterwards. Drawer
 * state is checked by drawing frames, because opening it is animated. Icons are compared by the
 * resource id their drawable was created from.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 12: drawer, toolbar, GPS, the menu button's context menu, leaving with back. */
public class MainScreenTest extends AppTest {

    /**
     * A linear search by title that fails with the title named instead of returning null.
     */
    private MenuItem drawerItem(String title) {
        NavigationView navigation = view(R.id.nvView);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            if (navigation.getMenu().getItem(i).getTitle().equals(title)) {
                return navigation.getMenu().getItem(i);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    private void tapDrawerItem(String title) {
        // performItemAction with flags 0 runs the item as a tap would, so the activity's item
        // listener handles it.
        NavigationView navigation = view(R.id.nvView);
        ((MenuBuilder) navigation.getMenu()).performItemAction(drawerItem(title), 0);
        app.settle();
    }

    private static int imageOf(ImageView view) {
        // The resource id the drawable was created from, so icon swaps compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Draws frames until the drawer's opening has run, as the screen would. */
    private boolean drawerOpened() {
        // Sixty frames of 16 ms, about one second, each drawn onto a bitmap the size of the
        // screen, give the drawer's animation time to finish. The drawer is then closed without
        // animation, so the next check starts closed.
        View screen = app.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
        DrawerLayout drawer = view(R.id.drawer_layout);
        boolean open = drawer.isDrawerOpen(Gravity.START);
        drawer.closeDrawer(Gravity.START, false);
        return open;
    }

    @Test
    public void theDrawerIsBuiltFromMenuPhpAndItsItemsLoadTheirPages() {
        logIn();
        List<String> titles = new ArrayList<>();
        NavigationView navigation = view(R.id.nvView);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            titles.add(navigation.getMenu().getItem(i).getTitle().toString());
        }
        // The order and titles come from menu.php; Баланс has its own icon while Таксометр gets
        // ic_default.
        assertEquals("[Архив, Стоянка, Предварительные, Баланс, Терминалы, Информация, Настройки, Таксометр, Выход]", titles.toString());
        assertEquals(R.drawable.ic_wallet, shadowOf(drawerItem("Баланс").getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_default, shadowOf(drawerItem("Таксометр").getIcon()).getCreatedFromResId());
        assertEquals("Такси Экспресс", ((android.widget.TextView) view(R.id.nav_head_service)).getText().toString());
        assertEquals("101", text(R.id.nav_head_callsign));
        assertEquals("г. Харьков", text(R.id.nav_head_city));

        // Drawer pages load in the WebView, which becomes visible.
        tapDrawerItem("Архив");
        assertTrue(app.server.requests.contains("archive.php"));
        assertEquals(View.VISIBLE, view(R.id.wv).getVisibility());

        tapDrawerItem("Таксометр");
        Intent taximeter = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(TaximeterActivity.class.getName(), taximeter.getComponent().getClassName());
        // Таксометр starts TaximeterActivity and passes the background colour, white here.
        assertEquals("white", taximeter.getStringExtra("extra_background_color"));

        // A link into a subfolder keeps its whole path.
        app.activity.createDrawerMenu("<a class=\"interv\" href=\"./reports/day.php\">Отчёт</a>");
        tapDrawerItem("Отчёт");
        assertEquals(QuanoTecActivity.strServerUrl + "/driver/reports/day.php", QuanoTecActivity.wv.getUrl());
    }

    @Test
    public void withoutTheServersLeaveTheTaximeterItemOpensNothing() {
        // With the server's taximeter flag off, tapping Таксометр starts nothing.
        app.server.driver("ivan").taximeter = false;
        logIn();
        tapDrawerItem("Таксометр");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void theMenuButtonTheHomeButtonAndOpenMenuOpenTheDrawer() {
        logIn();
        // Three ways to open the drawer, each followed by drawerOpened, which also closes it
        // again.
        view(R.id.leftmenu).performClick();
        assertTrue(drawerOpened());

        Toolbar toolbar = view(R.id.toolbar2);
        // The toolbar's home button is found by scanning the children for an ImageButton and
        // clicking it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(drawerOpened());

        // A page link ending in #OpenMenu opens the drawer instead of loading a page.
        QuanoTecActivity.wv.getWebViewClient().shouldOverrideUrlLoading(QuanoTecActivity.wv, QuanoTecActivity.strServerUrl + "/driver/index.php#OpenMenu");
        app.settle();
        assertTrue(drawerOpened());
    }

    @Test
    public void soundNightBalanceAndPositionButtonsSendTheirRequestsAndTheNextPageShowsThem() {
        logIn();
        assertEquals(R.drawable.ic_volumeon, imageOf(view(R.id.soundicon)));
        // Each toggle sends its settings.php value and swaps the icon; night mode also turns the
        // main layout black.
        touch(view(R.id.soundicon));
        assertTrue(app.server.requests.contains("settings.php?enablesound=0"));
        assertEquals(R.drawable.ic_volumeoff, imageOf(view(R.id.soundicon)));
        assertFalse(app.activity.blnEnableSound);
        touch(view(R.id.soundicon));
        assertTrue(app.server.requests.contains("settings.php?enablesound=1"));
        assertEquals(R.drawable.ic_volumeon, imageOf(view(R.id.soundicon)));

        touch(view(R.id.themeicon));
        assertTrue(app.server.requests.contains("settings.php?nightmode=1"));
        assertEquals(R.drawable.ic_moon, imageOf(view(R.id.themeicon)));
        assertEquals(Color.BLACK, ((ColorDrawable) view(R.id.mainlayot).getBackground()).getColor());
        touch(view(R.id.themeicon));
        assertTrue(app.server.requests.contains("settings.php?nightmode=0"));
        assertEquals(R.drawable.ic_sun, imageOf(view(R.id.themeicon)));

        // The balance icon fetches balance.php and shows the server's new value with the currency.
        assertEquals("250.00 грн", text(R.id.balance));
        app.server.driver("ivan").balance = "180.00";
        touch(view(R.id.balicon));
        assertTrue(app.server.requests.contains("balance.php"));
        assertEquals("180.00 грн", text(R.id.balance));

        // After index.php loads, the first press of the position button sends parking.php and
        // shows НА ПОЗИЦИЮ, and the second sends position.php and shows СТОЯНКА again.
        QuanoTecActivity.wv.loadUrl(QuanoTecActivity.strServerUrl + "/driver/index.php");
        app.settle();
        Button position = view(R.id.position);
        assertEquals("СТОЯНКА", position.getText().toString());
        touch(position);
        assertTrue(app.server.requests.contains("parking.php"));
        assertEquals("НА ПОЗИЦИЮ", position.getText().toString());
        touch(position);
        assertTrue(app.server.requests.contains("position.php"));
        assertEquals("СТОЯНКА", position.getText().toString());

        // fly sends confpolet.php and sets the server's flag.
        touch(view(R.id.fly));
        assertTrue(app.server.requests.contains("confpolet.php"));
        assertTrue(app.server.driver("ivan").fly);
    }

    @Test
    public void theAutoPositionSwitchNeedsGpsAndSendsThePosition() {
        // The server's workType flag replaces the position button with the auto-position switch.
        app.server.driver("ivan").workType = true;
        logIn();
        SwitchCompat autoPosition = view(R.id.switch_compat);
        assertEquals(View.VISIBLE, autoPosition.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.position).getVisibility());

        long now = SystemClock.uptimeMillis();
        // Without a fix the switch takes the down event and animates gpstext; the full tap leaves
        // it off and sends nothing.
        assertTrue(autoPosition.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertNotNull(view(R.id.gpstext).getAnimation());
        touch(autoPosition);
        assertFalse(autoPosition.isChecked());
        assertFalse(app.server.requests.toString().contains("autoposition.php"));

        // With a fix, the switch sends lat and long as Java prints the doubles, 50.0 and 36.23.
        // Turning it off sends clear=1.
        gpsFix(50.0, 36.23, 0);
        touch(autoPosition);
        assertTrue(app.server.requests.contains("autoposition.php?lat=50.0&long=36.23"));
        assertTrue(app.server.driver("ivan").autoPosition);
        assertTrue(autoPosition.isChecked());

        touch(autoPosition);
        assertTrue(app.server.requests.contains("autoposition.php?clear=1"));
        assertFalse(app.server.driver("ivan").autoPosition);
        assertFalse(autoPosition.isChecked());
    }

    @Test
    public void gpsFixesShowTheSignalAndGoToTheServerAndItsIconOpensTheSettings() {
        logIn();
        assertEquals(R.drawable.ic_gpsoff, imageOf(view(R.id.gpsicon)));
        // A fix turns the icon on, hides gpstext and reports hlat, hlong and speed; the server
        // keeps lat as the string it was sent.
        gpsFix(50.001, 36.231, 12.5f);
        assertEquals(R.drawable.ic_gps, imageOf(view(R.id.gpsicon)));
        assertEquals(View.GONE, view(R.id.gpstext).getVisibility());
        assertTrue(app.server.requests.contains("gpstracker.php?hlat=50.001&hlong=36.231&speed=12.5"));
        assertEquals("50.001", app.server.driver("ivan").lat);

        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Disabling the GPS provider turns the icon off and shows gpstext again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.settle();
        assertEquals(R.drawable.ic_gpsoff, imageOf(view(R.id.gpsicon)));
        assertEquals(View.VISIBLE, view(R.id.gpstext).getVisibility());

        // With GPS off, the icon asks first; the positive button opens the system location
        // settings.
        touch(view(R.id.gpsicon));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Открыть настройки GPS ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theMenuButtonsContextMenuClearsTheStoredCredentials() {
        logIn();
        // The long press opens the context menu. Its first item asks for confirmation, after which
        // the activity finishes with its preferences emptied.
        view(R.id.leftmenu).performLongClick();
        idle();
        ShadowDialog.getLatestDialog();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Очистить учетные данные", shadowOf(menu).getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Подтвердите удаление", shadowOf(confirm).getTitle());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.activity.isFinishing());
        assertTrue(app.activity.getPreferences(Context.MODE_PRIVATE).getAll().isEmpty());

        // A new activity with no stored credentials starts at choosing the city.
        Robolectric.buildActivity(QuanoTecActivity.class).setup();
        app.settle();
        assertEquals("Выберите город", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        logIn();
        // The first press arms the exit. After more than two seconds that has lapsed, so the
        // second press only shows the toast, and the third, right after, finishes the activity.
        app.activity.onBackPressed();
        // The app times the presses by the wall clock.
        Thread.sleep(2100);
        app.activity.onBackPressed();
        assertFalse(app.activity.isFinishing());
        assertEquals("Нажмите еще раз назад для выхода", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }
}
