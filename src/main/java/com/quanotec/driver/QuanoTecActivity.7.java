package com.quanotec.driver;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class QuanoTecActivity extends AppCompatActivity {

    public static WebView wv;
    public static String strServerUrl = "";
    String strLogin = "";
    String strPassword = "";
    String strCallSign = "";
    String strServiceName = "";
    String strAppVersion = "9.4";
    String strAppStatus = "onResume";
    String curLat = "0";
    String curLong = "0";

    private ImageView gpsIcon;
    private TextView gpsText;
    boolean blnGPSStatus = false;
    long mLastLocationMillis = 0;
    boolean InitializeComponets = false;

    SharedPreferences mSharedPref;

    private class LocationListener implements android.location.LocationListener {

        public void onLocationChanged(Location location) {
            final String speed = String.valueOf(location.getSpeed());
            final String slat = String.valueOf(location.getLatitude());
            final String slong = String.valueOf(location.getLongitude());

            if ((slat != null) && (slat != "") && (slat != "0")) if ((slong != null) && (slong != "") && (slong != "0")) {
                curLat = slat;
                curLong = slong;
                mLastLocationMillis = SystemClock.elapsedRealtime();

                if (!blnGPSStatus) {
                    blnGPSStatus = true;
                    gpsIcon.setImageResource(R.drawable.ic_gps);
                    gpsText.setVisibility(View.GONE);
                }

                if (strAppStatus == "onResume") {
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                String cookie = getCookie(strServerUrl, "PHPSESSID").toString();

                                String content = sendGet(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat + "&hlong=" + curLong + "&speed=" + speed, cookie);
                                content.equals("");
                            } catch (Exception e) {
                            }

                        }

                    };
                    thread.start();
                }

            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            curLat = "0";
            curLong = "0";
            mLastLocationMillis = 0;
            blnGPSStatus = false;
            gpsIcon.setImageResource(R.drawable.ic_gpsoff);
            gpsText.setVisibility(View.VISIBLE);
        }
    }

    private class NetworkListener implements android.location.LocationListener {

        public void onLocationChanged(Location location) {
            // Network positions are used only when no GPS fix arrived in the last 10 seconds
            if ((mLastLocationMillis == 0) || (SystemClock.elapsedRealtime() - mLastLocationMillis > 10000)) {
                final String speed = String.valueOf(location.getSpeed());
                final String slat = String.valueOf(location.getLatitude());
                final String slong = String.valueOf(location.getLongitude());

                if ((slat != null) && (slat != "") && (slat != "0")) if ((slong != null) && (slong != "") && (slong != "0")) {
                    curLat = slat;
                    curLong = slong;

                    if (!blnGPSStatus) {
                        blnGPSStatus = true;
                        gpsIcon.setImageResource(R.drawable.ic_gps);
                        gpsText.setVisibility(View.GONE);
                    }

                    if (strAppStatus == "onResume") {
                        Thread thread = new Thread() {
                            public void run() {
                                try {
                                    String cookie = getCookie(strServerUrl, "PHPSESSID").toString();

                                    String content = sendGet(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat + "&hlong=" + curLong + "&speed=" + speed, cookie);
                                    content.equals("");
                                } catch (Exception e) {
                                }

                            }

                        };
                        thread.start();
                    }

                }
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
            curLat = "0";
            curLong = "0";
            mLastLocationMillis = 0;
        }
    }

    public class HttpTestLogin extends AsyncTask<String, Void, String> {

        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT = 5000;
        public static final int CONNECTION_TIMEOUT = 5000;
        String strServerUrl;
        String strLogin;
        String strPassword;

        public HttpTestLogin(String strServerUrl, String strLogin, String strPassword){
            this.strServerUrl = strServerUrl;
            this.strLogin = strLogin;
            this.strPassword = strPassword;
        }

        @Override
        protected String doInBackground(String... params) {
            String stringUrl = params[0];
            String result, inputLine;

            try {
                //Create a URL object holding our url
                URL myUrl = new URL(stringUrl);

                //Create a connection
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

                //Set methods and timeouts
                connection.setRequestMethod(REQUEST_METHOD);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);

                //Connect to our url
                connection.connect();

                //Create a new InputStreamReader
                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream());

                //Create a new buffered reader and String Builder
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();

                //Check if the line we are reading is not null
                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }

                //Close our InputStream and Buffered reader
                reader.close();
                streamReader.close();

                //Set our result equal to our stringBuilder
                result = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            if(result.contains("Authorized")) {
                String[] arr = result.split(";");
                strServiceName = arr[2];
                strCallSign = arr[3];
                InitializeComponets = true;
                wv.loadUrl(strServerUrl + "/driver/login.php?v=" + strAppVersion + "&u=" + strLogin + "&p=" + strPassword);
            } else if ((result.contains("username")) && (result.contains("password")) && (result.contains("submit"))){
                mSharedPref = getPreferences(Context.MODE_PRIVATE);
                mSharedPref.edit().clear().apply();
                ShowSelectCity();
            }
        }
    }

    public class HttpGetRequest extends AsyncTask<String, Void, String> {

        public static final String REQUEST_METHOD = "GET";
        public static final int READ_TIMEOUT = 5000;
        public static final int CONNECTION_TIMEOUT = 5000;
        Dialog login;
        String strServerUrl;
        String strLogin;
        String strPassword;

        public HttpGetRequest(Dialog login, String strServerUrl, String strLogin, String strPassword){
            this.login = login;
            this.strServerUrl = strServerUrl;
            this.strLogin = strLogin;
            this.strPassword = strPassword;
        }

        @Override
        protected String doInBackground(String... params) {
            String stringUrl = params[0];
            String result, inputLine;

            try {
                //Create a URL object holding our url
                URL myUrl = new URL(stringUrl);

                //Create a connection
                HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

                //Set methods and timeouts
                connection.setRequestMethod(REQUEST_METHOD);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);

                //Connect to our url
                connection.connect();

                //Create a new InputStreamReader
                InputStreamReader streamReader = new
                        InputStreamReader(connection.getInputStream());

                //Create a new buffered reader and String Builder
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();

                //Check if the line we are reading is not null
                while ((inputLine = reader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }

                //Close our InputStream and Buffered reader
                reader.close();
                streamReader.close();

                //Set our result equal to our stringBuilder
                result = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            if(result.contains("Authorized")) {
                login.dismiss();
                mSharedPref = getPreferences(Context.MODE_PRIVATE);

                SharedPreferences.Editor mEditor = mSharedPref.edit();
                mEditor.putString("USERNAME", strLogin);
                mEditor.putString("PASSWORD", strPassword);
                mEditor.apply();

                String[] arr = result.split(";");
                strServiceName = arr[2];
                strCallSign = arr[3];
                InitializeComponets = true;
                wv.loadUrl(strServerUrl + "/driver/login.php?v=" + strAppVersion + "&u=" + strLogin + "&p=" + strPassword);
            } else {
                Toast.makeText(getApplicationContext(), "Логин и пароль введены неверно", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
