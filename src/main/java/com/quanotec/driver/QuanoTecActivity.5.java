package com.quanotec.driver;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QuanoTecActivity extends AppCompatActivity {

    public static WebView wv;
    private RelativeLayout progbar;
    private RelativeLayout toolbar;
    private RelativeLayout mainLayot;
    private RelativeLayout infobar;
    private LinearLayout typebar;
    private LinearLayout prevLineBar;
    private LinearLayout normLineBar;
    private  TextView prevOrdersText;
    private TextView normOrdersText;
    private ListView listView;
    private Button positionButton;
    private ImageView themeIcon;
    private TextView balance;
    private ImageView soundIcon;
    private Button flyButton;
    TextView tvwinfo;
    private SwitchCompat swcSwichCompat;
    boolean blnDriverAppWorkType = false;
    private long lngLastPreviousMills;
    private long lngLastPreviousCount = 0;

    private List<ToolbarItem> menus = new ArrayList<>();
    public ProgressDialog pd;

    public static String strServerUrl = "";
    private List<Order> orders;
    private OrdersAdapter ordersAdapter;
    String strHtmlPage = "";
    String taximeter_allowdeny = "deny";
    String strTaximeterTariff = "0;0;0;0;0;0;0;0;0;0";

    SoundPool soundPool;
    HashMap<Integer, Integer> soundPoolMap;

    private class OverloadedWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url.contains("makecall.php")) {
                try {
                    Pattern pattern;
                    Matcher matcher;
                    pattern = Pattern.compile("makecall\\.php\\?phone\\=(.*)");
                    matcher = pattern.matcher(url);
                    if (isServerUrl(url) && matcher.find() && ActivityCompat.checkSelfPermission(myApp, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + matcher.group(1).toString())));
                    }
                }
                catch (Exception ex1) { }
                return true;
            }
            else
            {
                if (url.contains("clearmsg.php")) blnClearMsg = true;
                if (url.contains("appexit.php")) System.exit(0);
                if (url.contains("listenspeech.php")) {
                    view.loadUrl(url);
                    return true;
                }
                else {
                    view.loadUrl(url);
                    return true;
                }
            }
        }

        private boolean isServerUrl(String url) {
            String serverHost = Uri.parse(strServerUrl).getHost();
            if (serverHost == null) return true;
            return serverHost.equalsIgnoreCase(Uri.parse(url).getHost());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String mime = "text/html";
            String encoding = "utf-8";
            String html_data = "<html><head><meta http-equiv='refresh' content='3;URL="+strServerUrl+"/driver/index.php' ></head><body><font color='red'><h1><center>Нет подключения к интернету!</center></h1></font></body></html>";
            view.loadDataWithBaseURL(null, html_data, mime, encoding, null);
        }
    }

    private List<Order> rejectedOrders = new ArrayList<>();
    class MyJavaScriptInterface
    {
        @JavascriptInterface
        public void showHTML(final String html) {
            strHtmlPage = html;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean blnDriverSettingsPage = false;
                        Document document;
                        document = Jsoup.parse(html);
                        Elements metaitems = document.getElementsByTag("meta");
                        Iterator<Element> it = metaitems.iterator();
                        while (it.hasNext()) {
                            Element e = it.next();
                            if (e.toString().contains("index.php")) blnDriverSettingsPage = true;

                            if (e.toString().contains("driverappworktype")) {
                                if (e.attr("content").equals("1")) blnDriverAppWorkType = true;
                                else blnDriverAppWorkType = false;
                            }
                        }
                        if (strHtmlPage.contains("<title>Настройки</title>")) {
                            Pattern pattern;
                            Matcher matcher;
                            pattern = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
                            matcher = pattern.matcher(html.substring(1, html.indexOf("</style>")));
                            String bgcolor = "black";
                            while (matcher.find()) {
                                bgcolor = matcher.group(2).toString();
                            }

                            String colorStr = bgcolor;
                            mainLayot.setBackgroundColor(Color.parseColor(colorStr));
                            for (int c = 0; c < listView.getChildCount(); c++) {
                                listView.getChildAt(c).setBackgroundColor(Color.parseColor(colorStr));
                            }
                        }
                        toolbar.setVisibility(View.VISIBLE);
                        typebar.setVisibility(View.VISIBLE);

                        if ((strHtmlPage.contains("<title>\u0412\u044b\u0431op \u0437a\u043aa\u0437a</title>")) && blnDriverSettingsPage == true && blnEnableInterface == true) {
                            blnAlreadyPrinat=false;
                            blnAlreadyAccepted=false;
                            blnAlreadyCancelled=false;
                            blnAlreadyPlaced=false;
                            blnAlreadyMeeted=false;
                            blnAlreadyConfirmed=false;

                            menus = new ArrayList<>();
                            orders = new ArrayList<>();
                            Element body = document.body();
                            Elements list = body.getElementsByAttributeValue("class", "green");
                            list.addAll(body.getElementsByAttributeValue("class", "red"));
                            list.addAll(body.getElementsByAttributeValue("class", "normal"));
                            normOrdersText.setText("СВОБОДНЫЕ ("+list.size()+")");
                            for (int i = 0; i < list.size(); i++)
                            {
                                Element item = list.get(i);
                                String service = item.attr("data-service");
                                String sectorFrom = item.attr("data-sectorfrom");
                                String streetFrom = item.attr("data-streetfrom");
                                String sectorTo = item.attr("data-sectorto");
                                String streetTo = item.attr("data-streetto");
                                String executeTime = item.attr("data-executetime");
                                String isPrevious = item.attr("data-isprevious");
                                String orderSumm = item.attr("data-ordersumm");
                                String discount = item.attr("data-discount");
                                String distance = item.attr("data-distance");
                                String isSpecOrder = item.attr("data-isspecorder");
                                String specWorkByNal = item.attr("data-specworkbynal");
                                String specOtkat = item.attr("data-specotkat");
                                String orderRemark = item.attr("data-orderremark");
                                String latFrom = item.attr("data-latfrom");
                                String lngFrom = item.attr("data-lngfrom");
                                String href = item.attr("href");
                                String tag = item.getElementsByTag("font").attr("color");

                                if (!item.text().equals("\u041de\u0442 c\u0432o\u0431o\u0434\u043d\u044bx \u0437a\u043aa\u0437o\u0432")
                                        && !item.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043aap\u0442\u0443")
                                        && !item.text().equals("\u041d\u0443\u0436\u043do \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c gps")
                                        && !item.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043b\u0438\u043d\u0438\u044e")) {
                                    infobar.setVisibility(View.GONE);
                                    String textColor = "black";
                                    int fontSize = 20;
                                    tvwinfo.setText("");
                                    int ord_num = Integer.valueOf(href.substring(20, href.indexOf('&')));
                                    Pattern pattern;
                                    Matcher matcher;
                                    pattern = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
                                    matcher = pattern.matcher(html.substring(1, html.indexOf("</style>")));
                                    while (matcher.find()) {
                                        fontSize = Integer.parseInt(matcher.group(3).toString());
                                        textColor = matcher.group(2).toString();

                                        String colorStr = textColor;
                                        mainLayot.setBackgroundColor(Color.parseColor(colorStr));
                                        listView.setBackgroundColor(Color.parseColor(colorStr));
                                    }
                                    if (rejectedOrders.size() > 0) {
                                        if (!Utils.containsId(rejectedOrders, ord_num)) {
                                            if (!curLat.equals(null) && !curLat.equals("") && !curLat.equals("0")
                                                    && !curLong.equals(null) && !curLong.equals("") && !curLong.equals("0")
                                                    && !latFrom.equals(null) && !latFrom.equals("") && !latFrom.equals("0")
                                                    && !lngFrom.equals(null) && !lngFrom.equals("") && !lngFrom.equals("0")) {
                                                double meters = getRoadDistance(curLat, curLong, latFrom, lngFrom);
                                                String strKm = String.format("%.2f", meters / 1000).replaceAll(",", ".");
                                                orders.add(new Order(service, sectorFrom, streetFrom, sectorTo, streetTo, executeTime,
                                                        isPrevious, orderSumm, discount, distance, strKm, isSpecOrder,
                                                        specWorkByNal, specOtkat, orderRemark, href, tag, textColor, 0,
                                                        fontSize, ord_num));
                                            } else {
                                                orders.add(new Order(service, sectorFrom, streetFrom, sectorTo, streetTo, executeTime,
                                                        isPrevious, orderSumm, discount, distance, "0", isSpecOrder,
                                                        specWorkByNal, specOtkat, orderRemark, href, tag, textColor, 0,
                                                        fontSize, ord_num));
                                            }
                                        }
                                    }
                                    else {
                                        if (!curLat.equals(null) && !curLat.equals("") && !curLat.equals("0")
                                                && !curLong.equals(null) && !curLong.equals("") && !curLong.equals("0")
                                                && !latFrom.equals(null) && !latFrom.equals("") && !latFrom.equals("0")
                                                && !lngFrom.equals(null) && !lngFrom.equals("") && !lngFrom.equals("0")) {
                                            double meters = getRoadDistance(curLat, curLong, latFrom, lngFrom);
                                            String strKm = String.format("%.2f", meters / 1000).replaceAll(",", ".");
                                            orders.add(new Order(service, sectorFrom, streetFrom, sectorTo, streetTo, executeTime,
                                                    isPrevious, orderSumm, discount, distance, strKm, isSpecOrder,
                                                    specWorkByNal, specOtkat, orderRemark, href, tag, textColor, 0,
                                                    fontSize, ord_num));
                                        }
                                        else {
                                            orders.add(new Order(service, sectorFrom, streetFrom, sectorTo, streetTo, executeTime,
                                                    isPrevious, orderSumm, discount, distance, "0", isSpecOrder,
                                                    specWorkByNal, specOtkat, orderRemark, href,tag, textColor, 0,
                                                    fontSize, ord_num));
                                        }
                                    }
                                }
                                else {
                                    String textColor = "black";
                                    String fontSize = "20";
                                    Pattern pattern;
                                    Matcher matcher;
                                    pattern = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
                                    matcher = pattern.matcher(html.substring(1, html.indexOf("</style>")));
                                    while (matcher.find()) {
                                        String bc = matcher.group(2).toString();
                                        textColor = bc;
                                        String fs = matcher.group(3).toString();
                                        fontSize = fs;
                                    }

                                    if (item.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043b\u0438\u043d\u0438\u044e")) tvwinfo.setTextColor(Color.parseColor("#5A7BA3"));
                                    else tvwinfo.setTextColor(Color.parseColor("#5A7BA3"));
                                    tvwinfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(fontSize));
                                    tvwinfo.setText(item.text());
                                    infobar.setVisibility(View.VISIBLE);

                                    String colorStr = textColor;
                                    mainLayot.setBackgroundColor(Color.parseColor(colorStr));
                                    listView.setBackgroundColor(Color.parseColor(colorStr));
                                    normOrdersText.setText("СВОБОДНЫЕ (0)");
                                }
                            }
                            ordersAdapter.setData(orders);
                            for (Element el : body.getElementsByAttributeValue("class", "interv")) {
                                String a = el.attr("href");
                                String at = el.text();
                                menus.add(new ToolbarItem("/driver" + a.substring(1), at));
                            }

                            flyButton.setVisibility(View.INVISIBLE);
                            positionButton.setVisibility(View.INVISIBLE);
                            swcSwichCompat.setVisibility(View.INVISIBLE);
                            // true unless the position switch replaces the position button
                            boolean blnStandPointShow = true;
                            boolean blnFlyPointShow = false;
                            Iterator<ToolbarItem> it2 = menus.iterator();
                            while (it2.hasNext()) {
                                ToolbarItem ti = it2.next();
                                if (ti.url.contains("position")) {
                                    if (blnDriverAppWorkType) {
                                        blnStandPointShow = false;
                                        swcSwichCompat.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        blnStandPointShow = true;
                                        positionButton.setText(R.string.position);
                                        positionButton.setVisibility(View.VISIBLE);
                                    }
                                }
                                if (ti.url.contains("parking")) {
                                    blnStandPointShow = true;
                                    positionButton.setText(R.string.parking);
                                    positionButton.setVisibility(View.VISIBLE);
                                }
                                if (ti.url.contains("confpolet")) {
                                    if (blnStandPointShow) flyButton.setVisibility(View.VISIBLE);
                                    else if (blnDriverAppWorkType) blnFlyPointShow = true;
                                }
                            }
                            if (blnFlyPointShow) {
                                swcSwichCompatExecute = false;
                                swcSwichCompat.setChecked(true);
                                swcSwichCompatExecute = true;
                            }
                            else {
                                swcSwichCompatExecute = false;
                                swcSwichCompat.setChecked(false);
                                swcSwichCompatExecute = true;
                            }
                            listView.setVisibility(View.VISIBLE);
                            progbar.setVisibility(View.VISIBLE);
                            toolbar.setVisibility(View.VISIBLE);
                            typebar.setVisibility(View.VISIBLE);
                            wv.setVisibility(View.GONE);
                        }
                        else {
                            if (strHtmlPage.contains("<title>Выбор заказов</title>")) {
                                menus = new ArrayList<>();
                                Element body = document.body();
                                Element red = body.getElementsByAttributeValue("class", "red").get(0);
                                for (Element el : body.getElementsByAttributeValue("class", "interv")) {
                                    String a = el.attr("href");
                                    String at = el.text();
                                    menus.add(new ToolbarItem("/driver" + a.substring(1), at));
                                }

                                flyButton.setVisibility(View.INVISIBLE);
                                positionButton.setVisibility(View.INVISIBLE);
                                swcSwichCompat.setVisibility(View.INVISIBLE);
                                // true unless the position switch replaces the position button
                                boolean blnStandPointShow = true;
                                boolean blnFlyPointShow = false;
                                Iterator<ToolbarItem> it2 = menus.iterator();
                                while (it2.hasNext()) {
                                    ToolbarItem ti = it2.next();
                                    if (ti.url.contains("position")) {
                                        if (blnDriverAppWorkType) {
                                            blnStandPointShow = false;
                                            swcSwichCompat.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            blnStandPointShow = true;
                                            positionButton.setText(R.string.position);
                                            positionButton.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    if (ti.url.contains("parking")) {
                                        blnStandPointShow = true;
                                        positionButton.setText(R.string.parking);
                                        positionButton.setVisibility(View.VISIBLE);
                                    }
                                    if (ti.url.contains("confpolet")) {
                                        if (blnStandPointShow) flyButton.setVisibility(View.VISIBLE);
                                        else if (blnDriverAppWorkType) blnFlyPointShow = true;
                                    }
                                }
                                if (blnFlyPointShow) {
                                    swcSwichCompatExecute = false;
                                    swcSwichCompat.setChecked(true);
                                    swcSwichCompatExecute = true;
                                }
                                else {
                                    swcSwichCompatExecute = false;
                                    swcSwichCompat.setChecked(false);
                                    swcSwichCompatExecute = true;
                                }

                                Pattern pattern;
                                Matcher matcher;
                                pattern = Pattern.compile("body\\{color\\:(.*)\\;background\\-color\\:(.*)\\;font\\-size\\: (.*)px\\;.*");
                                matcher = pattern.matcher(html.substring(1, html.indexOf("</style>")));
                                int fs = 20;
                                while (matcher.find()) {
                                    fs = Integer.parseInt(matcher.group(3).toString());
                                    String bc = matcher.group(2).toString();

                                    String colorStr = bc;
                                    mainLayot.setBackgroundColor(Color.parseColor(colorStr));
                                    listView.setBackgroundColor(Color.parseColor(colorStr));
                                }
                                tvwinfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fs);
                                tvwinfo.setText(red.text());
                                infobar.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.VISIBLE);
                                progbar.setVisibility(View.VISIBLE);
                                toolbar.setVisibility(View.VISIBLE);
                                typebar.setVisibility(View.VISIBLE);
                                wv.setVisibility(View.GONE);
                            }
                            else {
                                listView.setVisibility(View.GONE);
                                progbar.setVisibility(View.GONE);
                                toolbar.setVisibility(View.GONE);
                                typebar.setVisibility(View.GONE);
                                infobar.setVisibility(View.GONE);
                                wv.setVisibility(View.VISIBLE);
                            }
                        }
                    if (strHtmlPage.contains("<title>Сообщение</title>")) {
                        if (!blnClearMsg) {
                            if (!blnEnableSound) {
                                blnEnableSound = true;
                                soundIcon.setImageResource(R.drawable.ic_volumeon);
                            }
                            if (blnEnableSound) {
                                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                                toneGen.startTone(97);
                                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                float volume = actualVolume / maxVolume;
                                soundPool.play(soundPoolMap.get(84), volume, volume, 1, 0, 1f);
                            }
                        } else blnClearMsg = false;
                    }

                    if (blnDriverSettingsPage && (!blnDriverAppWorkType || blnDriverAppWorkType && swcSwichCompat.getVisibility() == View.INVISIBLE ||
                            blnDriverAppWorkType && swcSwichCompat.isChecked())) {
                        if (System.currentTimeMillis() - lngLastPreviousMills > 180000) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        String strsendRequest = sendHttpGet(strServerUrl + "/driver/prevcount.php", getCookie(strServerUrl, "PHPSESSID").toString());
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                prevOrdersText.setText("ПРЕДВАРИТЕЛЬНЫЕ (" + strsendRequest + ")");
                                                if (Long.parseLong(strsendRequest) > lngLastPreviousCount) {
                                                    lngLastPreviousCount = Long.parseLong(strsendRequest);
                                                    if (blnEnableSound) {
                                                        AudioManager audioManagerPre = (AudioManager) getSystemService(AUDIO_SERVICE);
                                                        float actualVolumePre = (float) audioManagerPre.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                        float maxVolumePre = (float) audioManagerPre.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                        float volumePre = actualVolumePre / maxVolumePre;
                                                        soundPool.play(soundPoolMap.get(89), volumePre, volumePre, 1, 0, 1f);
                                                    }
                                                }
                                                else lngLastPreviousCount = Long.parseLong(strsendRequest);
                                            }
                                        });

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                            lngLastPreviousMills = System.currentTimeMillis();
                        }
                    }
                    }
                    catch (Exception ex) {
                    }
                }
            });

            if (html.contains("confaccept.php")) {
                if (!blnAlreadyConfirmed) //сработать только один раз
                {
                    if (!blnEnableSound) {
                        blnEnableSound = true;
                        soundIcon.setImageResource(R.drawable.ic_volumeon);
                    }
                    if (blnEnableSound) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;
                        soundPool.play(soundPoolMap.get(49), volume, volume, 1, 0, 1f);
                    }
                    blnAlreadyPrinat = false;
                    blnAlreadyAccepted = false;
                    blnAlreadyCancelled = false;
                    blnAlreadyPlaced = false;
                    blnAlreadyMeeted = false;
                    blnAlreadyConfirmed = true;
                }
            }

            if (html.contains("place.php")) {
                if (!blnAlreadyAccepted) //сработать только один раз
                {
                    if (!blnEnableSound) {
                        blnEnableSound = true;
                        soundIcon.setImageResource(R.drawable.ic_volumeon);
                    }
                    if (blnEnableSound) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;
                        soundPool.play(soundPoolMap.get(88), volume, volume, 1, 0, 1f);
                    }
                    blnAlreadyAccepted = true;
                    blnAlreadyCancelled = false;
                    blnAlreadyPlaced = false;
                    blnAlreadyMeeted = false;
                    blnAlreadyConfirmed = false;
                }
            }

            if (html.contains("close.php")) {
                if (!blnAlreadyCancelled) //сработать только один раз
                {
                    if (!blnEnableSound) {
                        blnEnableSound = true;
                        soundIcon.setImageResource(R.drawable.ic_volumeon);
                    }
                    if (blnEnableSound) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;
                        soundPool.play(soundPoolMap.get(48), volume, volume, 1, 0, 1f);
                    }
                    blnAlreadyPrinat = false;
                    blnAlreadyCancelled = true;
                    blnAlreadyAccepted = false;
                    blnAlreadyPlaced = false;
                    blnAlreadyMeeted = false;
                    blnAlreadyConfirmed = false;
                }
            }

            if (html.contains("menu.php")) {
                blnAlreadyPrinat=false;
                blnAlreadyAccepted=false;
                blnAlreadyPlaced=false;
                blnAlreadyMeeted=false;
                blnAlreadyCancelled=false;
                blnAlreadyConfirmed=false;
            }

            if (html.contains("viprinali.wav")) {
                if (!blnAlreadyPrinat) {
                    if (taximeter_allowdeny.equals("allow")) {
                        Intent intentStop = new Intent("taximeter-stop");
                        LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentStop);
                        Intent intentClear = new Intent("taximeter-clear");
                        LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentClear);
                    }
                    blnAlreadyPrinat = true;
                    blnAlreadyPlaced = false;
                    blnAlreadyMeeted = false;
                    blnAlreadyCancelled = false;
                    blnAlreadyConfirmed = false;
                }
            }

            if (html.contains("vinameste.wav")) {
                if (!blnAlreadyPlaced) //сработать только один раз
                {
                    if (taximeter_allowdeny.equals("allow")) {
                        SharedPreferences prefs = getSharedPreferences("taximeter", MODE_PRIVATE);
                        boolean taximeter_enabled = prefs.getBoolean("taximeter_enabled", false);
                        float taximeter_drivetimesec = prefs.getFloat("taximeter_drivetimesec", 0);
                        if (!taximeter_enabled && taximeter_drivetimesec == 0) {
                            Intent intentStop = new Intent("taximeter-stop");
                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentStop);
                            Intent intentClear = new Intent("taximeter-clear");
                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentClear);
                            Intent intentStart = new Intent("taximeter-start");
                            intentStart.putExtra("extra_taximeter_waitclient", true);
                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentStart);
                        }
                    }
                    if (blnEnableSound) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;
                        soundPool.play(soundPoolMap.get(91), volume, volume, 1, 0, 1f);
                    }
                    blnAlreadyPrinat = false;
                    blnAlreadyPlaced = true;
                    blnAlreadyMeeted = false;
                    blnAlreadyAccepted = false;
                    blnAlreadyCancelled = false;
                    blnAlreadyConfirmed = false;
                }
            }

            if (html.contains("vivputi.wav")) {
                if (!blnAlreadyMeeted) //сработать только один раз
                {
                    if (taximeter_allowdeny.equals("allow")) {
                        Intent intentMeet = new Intent("taximeter-meet");
                        LocalBroadcastManager.getInstance(myApp).sendBroadcast(intentMeet);
                    }
                    if (blnEnableSound) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        float volume = actualVolume / maxVolume;
                        soundPool.play(soundPoolMap.get(92), volume, volume, 1, 0, 1f);
                    }
                    blnAlreadyPrinat = false;
                    blnAlreadyPlaced = false;
                    blnAlreadyMeeted = true;
                    blnAlreadyAccepted = false;
                    blnAlreadyCancelled = false;
                    blnAlreadyConfirmed = false;
                }
            }

            if (html.contains("<bgsound") || blnProgramStarted) {
                MustPlayId.clear();
                Pattern p = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*\\=(\\d+)\">");
                Matcher m = p.matcher(html);
                while (m.find()) {
                    if (!RingedOrders.contains(m.group(1).toString())) {
                        RingedOrders.add(m.group(1).toString());
                        int SoundID = 0;
                        switch (Integer.parseInt(m.group(2).toString())) {
                            case 1:
                            case 56:
                            case 76:
                            case 123:
                            case 225:
                            case 313:
                            case 331:
                            case 388:
                            case 441:
                            case 491:
                            case 557:
                            case 662:
                            case 750:
                            case 760:
                            case 811:
                            case 861:
                            case 885:
                                SoundID = 31;
                                break;
                            case 6:
                            case 7:
                            case 24:
                            case 50:
                            case 111:
                            case 126:
                            case 144:
                            case 269:
                            case 312:
                            case 387:
                            case 458:
                            case 496:
                            case 497:
                            case 566:
                            case 647:
                            case 752:
                            case 773:
                                SoundID = 37;
                                break;
                            case 8:
                            case 9:
                            case 64:
                            case 67:
                            case 68:
                            case 122:
                            case 140:
                            case 153:
                            case 172:
                            case 242:
                            case 286:
                            case 309:
                            case 310:
                            case 311:
                            case 382:
                            case 413:
                            case 460:
                            case 506:
                            case 575:
                            case 748:
                            case 775:
                            case 813:
                            case 828:
                            case 834:
                            case 866:
                                SoundID = 14;
                                break;
                            case 10:
                            case 121:
                            case 156:
                            case 243:
                            case 381:
                            case 454:
                            case 505:
                            case 532:
                            case 576:
                            case 636:
                            case 637:
                            case 747:
                            case 776:
                            case 829:
                            case 832:
                            case 833:
                            case 859:
                            case 865:
                            case 888:
                                SoundID = 5;
                                break;
                            case 11:
                            case 89:
                            case 109:
                            case 128:
                            case 170:
                            case 236:
                            case 327:
                            case 346:
                            case 499:
                            case 534:
                            case 585:
                            case 638:
                            case 671:
                            case 708:
                            case 724:
                            case 802:
                            case 876:
                                SoundID = 19;
                                break;
                            case 13:
                            case 21:
                            case 69:
                            case 70:
                            case 79:
                            case 108:
                            case 113:
                            case 119:
                            case 131:
                            case 142:
                            case 159:
                            case 173:
                            case 241:
                            case 264:
                            case 285:
                            case 304:
                            case 305:
                            case 306:
                            case 307:
                            case 308:
                            case 319:
                            case 377:
                            case 396:
                            case 403:
                            case 450:
                            case 501:
                            case 539:
                            case 570:
                            case 640:
                            case 660:
                            case 699:
                            case 720:
                            case 733:
                            case 783:
                            case 841:
                            case 846:
                            case 867:
                            case 891:
                                SoundID = 26;
                                break;
                            case 14:
                            case 160:
                            case 239:
                            case 266:
                            case 375:
                            case 414:
                            case 451:
                            case 502:
                            case 584:
                            case 661:
                            case 702:
                            case 732:
                            case 798:
                            case 887:
                                SoundID = 1;
                                break;
                            case 17:
                            case 44:
                            case 118:
                            case 291:
                            case 302:
                            case 303:
                            case 361:
                            case 365:
                            case 401:
                            case 429:
                            case 473:
                            case 542:
                            case 582:
                            case 728:
                            case 771:
                            case 780:
                            case 825:
                            case 869:
                                SoundID = 15;
                                break;
                            case 18:
                            case 19:
                            case 117:
                            case 151:
                            case 250:
                            case 254:
                            case 359:
                            case 364:
                            case 430:
                            case 471:
                            case 544:
                            case 580:
                            case 667:
                            case 770:
                            case 779:
                            case 840:
                            case 864:
                                SoundID = 32;
                                break;
                            case 26:
                            case 27:
                            case 47:
                            case 73:
                            case 82:
                            case 104:
                            case 145:
                            case 146:
                            case 177:
                            case 278:
                            case 354:
                            case 362:
                            case 417:
                            case 420:
                            case 449:
                            case 744:
                            case 777:
                            case 848:
                            case 879:
                            case 893:
                                SoundID = 23;
                                break;
                            case 31:
                            case 57:
                            case 152:
                            case 227:
                            case 267:
                            case 367:
                            case 411:
                            case 437:
                            case 486:
                            case 562:
                            case 587:
                            case 740:
                            case 764:
                            case 817:
                                SoundID = 7;
                                break;
                            case 32:
                            case 33:
                            case 55:
                            case 124:
                            case 183:
                            case 226:
                            case 288:
                            case 296:
                            case 297:
                            case 332:
                            case 337:
                            case 358:
                            case 391:
                            case 490:
                            case 565:
                            case 759:
                            case 836:
                            case 837:
                            case 838:
                            case 862:
                            case 889:
                                SoundID = 12;
                                break;
                            case 35:
                            case 53:
                            case 132:
                            case 222:
                            case 390:
                            case 408:
                            case 442:
                            case 489:
                            case 526:
                            case 556:
                            case 690:
                            case 715:
                            case 749:
                            case 762:
                                SoundID = 29;
                                break;
                            case 39:
                            case 363:
                            case 398:
                            case 415:
                            case 439:
                            case 487:
                            case 521:
                            case 560:
                            case 654:
                            case 655:
                            case 736:
                            case 768:
                                SoundID = 13;
                                break;
                            case 40:
                            case 428:
                            case 446:
                            case 474:
                            case 781:
                            case 784:
                                SoundID = 60;
                                break;
                            case 45:
                            case 162:
                            case 186:
                            case 274:
                            case 334:
                            case 372:
                            case 402:
                            case 432:
                            case 479:
                            case 540:
                            case 548:
                            case 730:
                            case 772:
                            case 782:
                            case 868:
                                SoundID = 25;
                                break;
                            case 46:
                            case 317:
                            case 329:
                            case 353:
                            case 378:
                            case 484:
                            case 886:
                            case 892:
                                SoundID = 18;
                                break;
                            case 51:
                            case 101:
                            case 127:
                            case 279:
                            case 392:
                            case 422:
                            case 445:
                            case 488:
                            case 522:
                            case 559:
                            case 742:
                            case 769:
                            case 870:
                                SoundID = 30;
                                break;
                            case 52:
                            case 133:
                            case 180:
                            case 223:
                            case 282:
                            case 393:
                            case 421:
                            case 444:
                            case 493:
                            case 527:
                            case 558:
                            case 664:
                            case 689:
                            case 743:
                            case 761:
                            case 847:
                                SoundID = 21;
                                break;
                            case 54:
                            case 77:
                            case 149:
                            case 150:
                            case 221:
                            case 252:
                            case 260:
                            case 261:
                            case 287:
                            case 292:
                            case 293:
                            case 294:
                            case 295:
                            case 333:
                            case 357:
                            case 389:
                            case 410:
                            case 423:
                            case 443:
                            case 492:
                            case 525:
                            case 555:
                            case 650:
                            case 691:
                            case 751:
                            case 763:
                            case 819:
                            case 860:
                                SoundID = 2;
                                break;
                            case 58:
                            case 74:
                            case 78:
                            case 135:
                            case 289:
                            case 298:
                            case 299:
                            case 300:
                            case 338:
                            case 351:
                            case 366:
                            case 436:
                            case 511:
                            case 519:
                            case 563:
                            case 643:
                            case 738:
                            case 739:
                            case 765:
                            case 793:
                            case 839:
                            case 863:
                                SoundID = 35;
                                break;
                            case 59:
                            case 315:
                            case 871:
                                SoundID = 36;
                                break;
                            case 60:
                            case 182:
                            case 228:
                            case 368:
                            case 394:
                            case 434:
                            case 512:
                            case 517:
                            case 718:
                            case 766:
                            case 792:
                                SoundID = 6;
                                break;
                            case 61:
                            case 94:
                            case 134:
                            case 184:
                            case 230:
                            case 257:
                            case 290:
                            case 301:
                            case 323:
                            case 340:
                            case 352:
                            case 370:
                            case 424:
                            case 435:
                            case 477:
                            case 515:
                            case 546:
                            case 670:
                            case 767:
                            case 808:
                            case 890:
                                SoundID = 39;
                                break;
                            case 84:
                            case 141:
                            case 155:
                            case 270:
                            case 385:
                            case 409:
                            case 459:
                            case 507:
                            case 530:
                            case 578:
                            case 651:
                            case 652:
                            case 653:
                            case 754:
                            case 774:
                            case 814:
                                SoundID = 17;
                                break;
                            case 86:
                            case 235:
                            case 528:
                                SoundID = 20;
                                break;
                            case 87:
                            case 237:
                            case 536:
                            case 572:
                                SoundID = 16;
                                break;
                            case 88:
                            case 233:
                            case 529:
                            case 648:
                                SoundID = 9;
                                break;
                            case 91:
                            case 232:
                            case 355:
                            case 369:
                            case 399:
                            case 438:
                            case 483:
                            case 514:
                                SoundID = 43;
                                break;
                            case 103:
                            case 277:
                            case 679:
                                SoundID = 28;
                                break;
                            case 106:
                            case 168:
                            case 280:
                            case 328:
                            case 339:
                            case 350:
                            case 457:
                            case 495:
                            case 567:
                            case 713:
                            case 745:
                            case 835:
                                SoundID = 40;
                                break;
                            case 110:
                            case 533:
                                SoundID = 11;
                                break;
                            case 112:
                            case 161:
                            case 175:
                            case 249:
                            case 374:
                            case 400:
                            case 453:
                            case 472:
                            case 634:
                            case 703:
                                SoundID = 10;
                                break;
                            case 114:
                            case 157:
                            case 174:
                            case 240:
                            case 318:
                            case 376:
                            case 537:
                            case 586:
                            case 658:
                            case 659:
                            case 705:
                            case 797:
                                SoundID = 27;
                                break;
                            case 115:
                            case 158:
                            case 238:
                            case 326:
                            case 538:
                            case 571:
                                SoundID = 3;
                                break;
                            case 120:
                            case 129:
                            case 231:
                            case 258:
                            case 262:
                            case 322:
                            case 371:
                            case 412:
                            case 425:
                            case 427:
                            case 478:
                            case 513:
                            case 549:
                            case 642:
                            case 669:
                            case 719:
                            case 722:
                            case 785:
                                SoundID = 22;
                                break;
                            case 130:
                            case 447:
                            case 799:
                                SoundID = 34;
                                break;
                            case 143:
                                SoundID = 8;
                                break;
                            case 147:
                            case 148:
                            case 171:
                            case 324:
                            case 509:
                            case 569:
                                SoundID = 38;
                                break;
                            case 154:
                            case 244:
                            case 380:
                            case 461:
                            case 508:
                            case 531:
                            case 577:
                            case 756:
                            case 815:
                                SoundID = 44;
                                break;
                            case 164:
                            case 248:
                            case 635:
                            case 704:
                            case 734:
                                SoundID = 65;
                                break;
                            case 166:
                            case 247:
                            case 452:
                            case 500:
                            case 633:
                            case 706:
                                SoundID = 56;
                                break;
                            case 224:
                            case 523:
                            case 692:
                                SoundID = 64;
                                break;
                            case 229:
                            case 314:
                                SoundID = 41;
                                break;
                            case 246:
                            case 384:
                            case 707:
                            case 746:
                            case 804:
                                SoundID = 52;
                                break;
                            case 251:
                            case 541:
                            case 583:
                            case 656:
                            case 657:
                            case 729:
                                SoundID = 76;
                                break;
                            case 316:
                            case 373:
                            case 731:
                                SoundID = 50;
                                break;
                            case 336:
                            case 469:
                                SoundID = 72;
                                break;
                            case 379:
                            case 404:
                            case 405:
                            case 665:
                            case 710:
                            case 800:
                                SoundID = 51;
                                break;
                            case 386:
                            case 406:
                            case 807:
                                SoundID = 42;
                                break;
                            case 395:
                            case 561:
                            case 717:
                            case 794:
                                SoundID = 61;
                                break;
                            case 426:
                            case 476:
                            case 551:
                            case 666:
                            case 716:
                            case 721:
                            case 789:
                                SoundID = 54;
                                break;
                            case 431:
                            case 470:
                            case 579:
                            case 757:
                            case 778:
                                SoundID = 55;
                                break;
                            case 433:
                            case 788:
                                SoundID = 53;
                                break;
                            case 440:
                            case 741:
                            case 810:
                                SoundID = 57;
                                break;
                            case 448:
                            case 535:
                            case 573:
                            case 711:
                            case 801:
                                SoundID = 63;
                                break;
                            case 455:
                            case 504:
                            case 755:
                            case 816:
                                SoundID = 62;
                                break;
                            case 456:
                            case 753:
                                SoundID = 58;
                                break;
                            case 468:
                                SoundID = 68;
                                break;
                            case 480:
                                SoundID = 73;
                                break;
                            case 481:
                                SoundID = 74;
                                break;
                            case 494:
                                SoundID = 67;
                                break;
                            case 510:
                            case 516:
                            case 553:
                            case 592:
                                SoundID = 77;
                                break;
                            case 518:
                                SoundID = 79;
                                break;
                            case 520:
                            case 590:
                            case 644:
                            case 645:
                            case 663:
                            case 809:
                                SoundID = 83;
                                break;
                            case 524:
                                SoundID = 66;
                                break;
                            case 543:
                            case 581:
                            case 641:
                                SoundID = 81;
                                break;
                            case 547:
                                SoundID = 75;
                                break;
                            case 550:
                                SoundID = 80;
                                break;
                            case 552:
                                SoundID = 69;
                                break;
                            case 554:
                            case 735:
                            case 796:
                                SoundID = 78;
                                break;
                            case 564:
                                SoundID = 71;
                                break;
                            case 568:
                                SoundID = 70;
                                break;
                            case 574:
                                SoundID = 82;
                                break;
                        }
                        MustPlayId.add(SoundID);
                    }
                }

                if (!MustPlayId.isEmpty()) {
                    blnProgramStarted = false;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                float volume = actualVolume / maxVolume;
                                for (int soundid : MustPlayId){
                                    if (!blnProgramStarted && blnEnableSound){
                                        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                                        toneGen.startTone(91);
                                        soundPool.play(soundPoolMap.get(0), volume, volume, 1, 0, 1f);
                                    }
                                    if (soundid > 0) {
                                        if (strServerUrl.contains("kharkov"))
                                        {
                                            if (!blnProgramStarted && blnEnableSound){
                                                Thread.sleep(1000);
                                                soundPool.play(soundPoolMap.get(soundid), volume, volume, 1, 0, 1f);
                                            }
                                        }
                                    }
                                    try {
                                        if (!blnProgramStarted) Thread.sleep(1000);
                                    } catch (InterruptedException e) {}
                                }
                                blnProgramStarted = false;
                            } catch (Exception ex) {}
                        }
                    });
                    thread.start();
                }
            }

            Thread buttons = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (html.contains("body{color:black;background-color:white;")) {
                                wv.setBackgroundColor(Color.WHITE);
                                themeIcon.setImageResource(R.drawable.ic_sun);
                            }
                            if (html.contains("body{color:#aaaaaa;background-color:black;")) {
                                wv.setBackgroundColor(Color.TRANSPARENT);
                                themeIcon.setImageResource(R.drawable.ic_moon);
                            }

                            Document document;
                            document = Jsoup.parse(html);
                            Elements metaitems = document.getElementsByTag("meta");
                            for (Element e: metaitems) {
                                if (e.toString().contains("balance")) balance.setText(e.attr("content"));
                                if (e.toString().contains("enablesound")) {
                                    if (e.attr("content").equals("1")) {
                                        blnEnableSound = true;
                                        soundIcon.setImageResource(R.drawable.ic_volumeon);
                                    }
                                    else {
                                        blnEnableSound = false;
                                        soundIcon.setImageResource(R.drawable.ic_volumeoff);
                                    }
                                }
                                if (e.toString().contains("overlaybutton")) {
                                    if (e.attr("content").equals("1")) {
                                        if (!blnOverlayButton) {
                                            startService(new Intent(myApp,FloatingFaceBubbleService.class));
                                            blnOverlayButton = true;
                                        }
                                    }
                                    else {
                                        if (blnOverlayButton) {
                                            Intent intent = new Intent("stop-floating-bubble-service");
                                            LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent);
                                            blnOverlayButton = false;
                                        }
                                    }
                                }
                                    if (e.toString().contains("taximetertariff")) {
                                        if (taximeter_allowdeny.equals("allow") && !e.attr("content").equals(strTaximeterTariff)) {
                                            SharedPreferences prefs = getSharedPreferences("taximeter", MODE_PRIVATE);
                                            boolean taximeter_enabled = prefs.getBoolean("taximeter_enabled", false);
                                            float taximeter_drivetimesec = prefs.getFloat("taximeter_drivetimesec", 0);
                                            if (!taximeter_enabled && taximeter_drivetimesec == 0) {
                                                strTaximeterTariff = e.attr("content");
                                                String[] arrTariff = strTaximeterTariff.split(";");
                                                Intent intent = new Intent("taximeter-set-tariff")
                                                        .putExtra("extra_taximeter_tariffname", arrTariff[0])
                                                        .putExtra("extra_taximeter_minfarekm", Float.parseFloat(arrTariff[1]))
                                                        .putExtra("extra_taximeter_minfaresumm", Float.parseFloat(arrTariff[2]))
                                                        .putExtra("extra_taximeter_incityfare", Float.parseFloat(arrTariff[3]))
                                                        .putExtra("extra_taximeter_outcityfare", Float.parseFloat(arrTariff[4]))
                                                        .putExtra("extra_taximeter_stayincityfare", Float.parseFloat(arrTariff[5]))
                                                        .putExtra("extra_taximeter_stayoutcityfare", Float.parseFloat(arrTariff[6]))
                                                        .putExtra("extra_taximeter_placesumm", Float.parseFloat(arrTariff[7]))
                                                        .putExtra("extra_taximeter_clientfirstredialmin", Float.parseFloat(arrTariff[8]))
                                                        .putExtra("extra_taximeter_calcstayafterstopmin", Float.parseFloat(arrTariff[9]));
                                                LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent);
                                            }
                                        }
                                    }
                            }

                            prevLineBar.setBackgroundColor(Color.parseColor("#7DA5CC"));
                            normLineBar.setBackgroundColor(Color.parseColor("#5A7BA3"));
                            if (!blnDriverAppWorkType || (blnDriverAppWorkType && swcSwichCompat.getVisibility() == View.INVISIBLE) ||
                                    (blnDriverAppWorkType && swcSwichCompat.isChecked())) RefreshProgress();
                        }
                    });
                }
            };
            buttons.start();

            if (pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }
    }
    boolean blnAlreadyPrinat=false;
    boolean blnAlreadyConfirmed=false;
    boolean blnAlreadyAccepted=false;
    boolean blnAlreadyPlaced=false;
    boolean blnAlreadyMeeted=false;
    boolean blnAlreadyCancelled=false;
    HashSet<String> RingedOrders = new HashSet<String>();
    ArrayList<Integer> MustPlayId = new ArrayList<Integer>();

    final Context myApp = this;
    String curLat = "0", curLong = "0";
    public boolean blnProgramStarted = false;
    boolean blnEnableSound = true;
    boolean blnOverlayButton = false;
    boolean blnClearMsg = false;
    boolean blnEnableInterface = true;
    boolean swcSwichCompatExecute = true;

}
