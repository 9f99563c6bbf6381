/*
 * The app's start here, where no Android device is: runs QuanoTecActivity under Robolectric against
 * the dispatch stand-in (DriverApp) as a driver starts it, logs in as a driver of
 * stubs/dispatch-data.txt, prints what the main screen shows and saves a screenshot of it.
 * Run with the README's start command; surefire's default includes leave it out of the tests.
 * -Dcity=, -Dlogin= and -Dpassword= choose another city or driver.
 */
package com.quanotec.driver.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.quanotec.driver.QuanoTecActivity;
import com.quanotec.driver.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h760dp")
public class StartDriverApp {

    @Test
    public void start() throws Exception {
        DriverApp app = new DriverApp();
        try {
            QuanoTecActivity activity = app.launch();
            app.pickCity(System.getProperty("city", "Харьков"));
            app.logIn(System.getProperty("login", "ivan"), System.getProperty("password", "1234"));

            System.out.println("== " + text(activity, R.id.normalorders) + " | " + text(activity, R.id.previousorders)
                    + " | balance " + text(activity, R.id.balance) + " | " + text(activity, R.id.position));
            System.out.println("info: " + text(activity, R.id.tvwinfo));
            ListView list = activity.findViewById(R.id.list_view);
            ListAdapter orders = list.getAdapter();
            for (int i = 0; i < orders.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(orders.getView(i, null, list), texts);
                System.out.println("order " + (i + 1) + ": " + String.join(" | ", texts));
            }
            List<String> drawer = new ArrayList<>();
            NavigationView navigation = activity.findViewById(R.id.nvView);
            for (int i = 0; i < navigation.getMenu().size(); i++) {
                MenuItem item = navigation.getMenu().getItem(i);
                drawer.add(item.getTitle().toString());
            }
            System.out.println("drawer: " + String.join(", ", drawer));

            // The new rows' highlight fades out, as the driver sees it a second later.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/driver-main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/driver-main-screen.png");
        } finally {
            app.stop();
        }
    }

    private static String text(QuanoTecActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
