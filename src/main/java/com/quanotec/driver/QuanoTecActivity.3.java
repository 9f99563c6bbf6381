package com.quanotec.driver;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class QuanoTecActivity extends AppCompatActivity {
    HashMap<Integer, Integer> soundPoolMap;
    SoundPool soundPool;

    SharedPreferences mSharedPref;
    private int intProgress, intSecondaryProgress;
    private Handler mHandler = new Handler();

    private static long back_pressed;
    private PowerManager.WakeLock mWakeLock;
    private LocationManager lm;

    private RelativeLayout toolbar;
    private LinearLayout typebar;
    private RelativeLayout progbar, infobar;
    private ProgressBar pbRefreshProgress;
    public static WebView wv;
    private ListView listView;

    public static String strServerUrl = "";
    public static String strCitySector = "";

    String strLogin = "";
    String strPassword = "";
    String strCityName = "";
    String strCallSign = "";
    String strServiceName = "";
    String strAppVersion = "9.4";
    String strAppStatus = "onResume";
    String strExtraAcceptId = null;
    String strExtraOpenId = null;
    final Context myApp = this;
    String strLastWebViewUrl = "";

    String curLat = "0", curLong = "0";
    boolean blnEnableSound = true;

    public boolean ShowLoginDialog() {

        if (strLogin != "" & strPassword != "") {

            HttpTestLogin httpTestLogin = new HttpTestLogin(
                    strServerUrl, strLogin, strPassword);
            httpTestLogin.execute(strServerUrl
                    + "/driver/login.php?v=" + strAppVersion
                    + "&u=" + strLogin
                    + "&p=" + strPassword
                    + "&i=1");

        } else {

            mSharedPref = getPreferences(Context.MODE_PRIVATE);
            strLogin = mSharedPref.getString("USERNAME", "");
            strPassword = mSharedPref.getString("PASSWORD", "");

            if (strLogin != "" & strPassword != "") {

                HttpTestLogin httpTestLogin = new HttpTestLogin(
                        strServerUrl, strLogin, strPassword);
                httpTestLogin.execute(strServerUrl
                        + "/driver/login.php?v=" + strAppVersion
                        + "&u=" + strLogin
                        + "&p=" + strPassword
                        + "&i=1");

            } else {

                // custom dialog
                final Dialog login = new Dialog(new ContextThemeWrapper(this, R.style.DarkDialog));
                login.setContentView(R.layout.login_dialog);
                login.setTitle(strCityName + " - Авторизация");
                // dialog views
                final Button btnLogin = (Button) login.findViewById(R.id.btnLogin);
                final Button btnRegister = (Button) login.findViewById(R.id.btnRegister);
                final Button btnChangeCity = (Button) login.findViewById(R.id.btnChangeCity);
                final EditText txtUsername = (EditText) login.findViewById(R.id.txtUsername);
                final EditText txtPassword = (EditText) login.findViewById(R.id.txtPassword);

                btnLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (blnEnableSound) {
                            AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            float cur = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float max = (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float vol = cur / max;
                            soundPool.play(soundPoolMap.get(85), vol, vol, 1, 0, 1f);
                        }
                        if (txtUsername.getText().toString().trim().length() > 0
                                & txtPassword.getText().toString().trim().length() > 0) {

                            strLogin = txtUsername.getText().toString().trim();
                            strPassword = txtPassword.getText().toString().trim();
                            HttpGetRequest getRequest = new HttpGetRequest(login, strServerUrl, strLogin, strPassword);
                            getRequest.execute(strServerUrl
                                    + "/driver/login.php?v=" + strAppVersion
                                    + "&u=" + strLogin
                                    + "&p=" + strPassword
                                    + "&i=1");

                        } else {

                            Toast.makeText(myApp, "Нужно ввести логин и пароль", Toast.LENGTH_SHORT).show();

                        }
                    }
                });

                btnRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (blnEnableSound) {
                            AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            float cur = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float max = (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float vol = cur / max;
                            soundPool.play(soundPoolMap.get(85), vol, vol, 1, 0, 1f);
                        }
                        login.dismiss();
                        wv.loadUrl(strServerUrl + "/driver/register.php?city=" + strCityName);
                    }
                });

                btnChangeCity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (blnEnableSound) {
                            AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            float cur = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
                            float max = (float) mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            float vol = cur / max;
                            soundPool.play(soundPoolMap.get(85), vol, vol, 1, 0, 1f);
                        }
                        login.dismiss();
                        mSharedPref = getPreferences(Context.MODE_PRIVATE);
                        mSharedPref.edit().clear().apply();

                        strLogin = "";
                        strPassword = "";

                        ShowSelectCity();
                    }
                });

                login.setCancelable(false);
                login.show();

            }
        }

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, new NetworkListener());
        }
        catch (SecurityException e) {
        }
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, new LocationListener());
        }
        catch (SecurityException e) {
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Code to be executed when activity becomes visible to user.
        strAppStatus = "onResume";
        if (isMyServiceRunning(ForegroundService.class)) {
            Intent intent = new Intent("quanotec-app-status");
            intent.putExtra("extra_app_name", getString(R.string.app_name))
                    .putExtra("extra_app_version", strAppVersion)
                    .putExtra("extra_app_status", strAppStatus)
                    .putExtra("extra_app_cookies", getCookie(strServerUrl, "PHPSESSID").toString())
                    .putExtra("extra_city_name", strCityName)
                    .putExtra("extra_city_sector", strCitySector)
                    .putExtra("extra_service_name", strServiceName)
                    .putExtra("extra_server_url", strServerUrl)
                    .putExtra("extra_driver_login", strLogin)
                    .putExtra("extra_driver_password", strPassword)
                    .putExtra("extra_driver_callsign", strCallSign)
                    .putExtra("extra_driver_latitude", curLat)
                    .putExtra("extra_driver_longitude", curLong)
                    .putExtra("extra_sound_enabled", blnEnableSound);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            if (strExtraAcceptId != null & strExtraAcceptId != "") {
                listView.setVisibility(View.GONE);
                progbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                typebar.setVisibility(View.GONE);
                infobar.setVisibility(View.GONE);
                wv.setVisibility(View.GONE);
                wv.loadUrl(strServerUrl + "/driver/index.php");
                strExtraAcceptId = null;
            } else
            if (strExtraOpenId != null & strExtraOpenId != "") {
                listView.setVisibility(View.GONE);
                progbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                typebar.setVisibility(View.GONE);
                infobar.setVisibility(View.GONE);
                wv.setVisibility(View.GONE);
                wv.loadUrl(strServerUrl + "/driver/confirm.php?&order=" + strExtraOpenId);
                strExtraOpenId = null;
            } else {
                if (strLastWebViewUrl != "") {
                    if (strLastWebViewUrl.contains("http")) {
                        if (strLastWebViewUrl.contains("quanotec")) {
                            wv.loadUrl(strLastWebViewUrl
                                    .replaceAll("\\#InstallNavigator","")
                                    .replaceAll("\\#OpenSoundSettings","")
                                    .replaceAll("\\#OpenGpsSettings","")
                                    .replaceAll("\\#OpenDetailsSettings","")
                                    .replaceAll("\\#OpenNavigator\\:.*","")
                                    .replaceAll("\\#OpenMenu",""));
                        } else {
                            listView.setVisibility(View.GONE);
                            progbar.setVisibility(View.GONE);
                            toolbar.setVisibility(View.GONE);
                            typebar.setVisibility(View.GONE);
                            infobar.setVisibility(View.GONE);
                            wv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        wv.loadUrl(strServerUrl + "/driver/index.php");
                    }
                } else {
                    wv.loadUrl(strServerUrl + "/driver/index.php");
                }
            }
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Code to be executed when activity becomes visible to user after onStop().
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Code to be executed when activity is hidden from user.
        strAppStatus = "onPause";
        if (isMyServiceRunning(ForegroundService.class)) {
            strLastWebViewUrl = wv.getUrl();
            if (strLastWebViewUrl.contains("quanotec")) {
                listView.setVisibility(View.GONE);
                progbar.setVisibility(View.GONE);
                toolbar.setVisibility(View.GONE);
                typebar.setVisibility(View.GONE);
                infobar.setVisibility(View.GONE);
                wv.setVisibility(View.GONE);
                wv.loadDataWithBaseURL(null, "<html><head></head><body></body></html>", "text/html", "utf-8", null);
            }

            Intent intent = new Intent("quanotec-app-status");
            intent.putExtra("extra_app_name", getString(R.string.app_name))
                    .putExtra("extra_app_version", strAppVersion)
                    .putExtra("extra_app_status", strAppStatus)
                    .putExtra("extra_app_cookies", getCookie(strServerUrl, "PHPSESSID").toString())
                    .putExtra("extra_city_name", strCityName)
                    .putExtra("extra_city_sector", strCitySector)
                    .putExtra("extra_service_name", strServiceName)
                    .putExtra("extra_server_url", strServerUrl)
                    .putExtra("extra_driver_login", strLogin)
                    .putExtra("extra_driver_password", strPassword)
                    .putExtra("extra_driver_callsign", strCallSign)
                    .putExtra("extra_driver_latitude", curLat)
                    .putExtra("extra_driver_longitude", curLong)
                    .putExtra("extra_sound_enabled", blnEnableSound);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Code to be executed when an activity gets partially hidden.
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Code to be executed when an activity once again gets focus after onPause().
    }

    @Override
    public void onBackPressed() {
        if (back_pressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(myApp, "Нажмите еще раз назад для выхода", Toast.LENGTH_SHORT).show();
        }
        back_pressed = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        stopService(new Intent(this, OverlayOrderService.class));
        stopService(new Intent(this, ForegroundService.class));
        stopService(new Intent(this, FloatingFaceBubbleService.class));

        if (mWakeLock != null) {
            mWakeLock.release();
        }
        System.exit(0);
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10101) {
            if (!Settings.canDrawOverlays(this)) {
                // SYSTEM_ALERT_WINDOW permission not granted...
                Toast.makeText(this,"Это разрешение необходимо для работы приложения - нажмите разрешить.", Toast.LENGTH_LONG).show();
                checkAndRequestPermissionsOverlay();
            }
        }
    }

    public String getCookie(String siteName,String CookieName) {
        String CookieValue = null;

        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        String[] temp=cookies.split(";");
        for (String ar1 : temp ){
            if(ar1.contains(CookieName)){
                String[] temp1=ar1.split("=");
                CookieValue = temp1[1];
                break;
            }
        }
        return CookieValue;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String sendHttpGet(String url, String getPhpSessId) throws IOException {
        URL myURL = new URL(url);
        HttpURLConnection myURLConnection=(HttpURLConnection)myURL.openConnection();
        myURLConnection.setRequestMethod("GET");
        myURLConnection.setRequestProperty("Cookie", "PHPSESSID=" + getPhpSessId);

        if (myURLConnection.getResponseCode() == 200) {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(myURLConnection.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();

        } else {
            return "";
        }

    }

    private double getDistance(String strLat1, String strLon1, String strLat2, String strLon2) {

        float loclat1 = Float.parseFloat(strLat1.trim().replaceAll(",", "."));
        float loclon1 = Float.parseFloat(strLon1.trim().replaceAll(",", "."));
        float loclat2 = Float.parseFloat(strLat2.trim().replaceAll(",", "."));
        float loclon2 = Float.parseFloat(strLon2.trim().replaceAll(",", "."));

        double res = (6371000 * (Math.acos(
                (Math.cos(loclat1/((float)57.29578)) * Math.cos(loclon1/((float)57.29578)) * Math.cos(loclat2/((float)57.29578)) * Math.cos(loclon2/((float)57.29578))
                        + (Math.cos(loclat1/((float)57.29578)) * Math.sin(loclon1/((float)57.29578)) * Math.cos(loclat2/((float)57.29578)) * Math.sin(loclon2/((float)57.29578)))
                        + (Math.sin(loclat1/((float)57.29578)) * Math.sin(loclat2/((float)57.29578)))
        ))));

        return res;

    }

    private double getRoadDistance(String strLat1, String strLon1, String strLat2, String strLon2) {

        double res = getDistance(strLat1, strLon1, strLat2, strLon2) / 1000;
        String strRes = String.format("%.2f", res).replaceAll(",", ".");
        float loc = Float.parseFloat(strRes.trim().replaceAll(",", "."));
        float ret = 0;
        if (loc >= 0 & loc < 0.4) {
            ret = loc + 0;
        } else if (loc >= 0.4 & loc < 2.5) {
            ret = (float) (0 + loc * 1.33);
        } else if (loc >= 2.5 & loc < 7.5) {
            ret = (float) (0 + loc * 1.34);
        } else if (loc >= 7.5 & loc < 10) {
            ret = (float) (0 + loc * 1.35);
        } else if (loc >= 10 & loc < 12.5) {
            ret = (float) (0 + loc * 1.36);
        } else if (loc >= 12.5 & loc < 15) {
            ret = (float) (0 + loc * 1.37);
        } else if (loc >= 15 & loc < 17.5) {
            ret = (float) (0 + loc * 1.38);
        } else if (loc >= 17.5) {
            ret = (float) (0 + loc * 1.39);
        }
        return ret*1000;
    }

    protected void RefreshProgress(){
        intProgress = 0;
        intSecondaryProgress = 0;

        new Thread(new Runnable() {
            public void run() {
                while (intProgress < 100) {
                    intProgress += 1;

                    try {
                        // 1/100th of a second
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    intSecondaryProgress = 0;
                    mHandler.post(new Runnable() {
                        public void run() {
                            // Update the primary progress
                            pbRefreshProgress.setProgress(intProgress);
                            // Update the secondary progress
                            pbRefreshProgress.setSecondaryProgress(intProgress*2);
                        }
                    });
                }
            }
        }).start();
    }

}
