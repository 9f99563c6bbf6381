/*
 * Keeps a driver app working in the background as a foreground service. It polls the driver's
 * order page on the server, announces new orders with tones and recorded sounds, opens an overlay
 * service for orders near the driver, reports position, and runs a GPS taximeter. Two main-thread
 * loops drive it: timerCode fetches and parses the page on a new worker thread every
 * intRefreshRate ms, and taximeter_timer advances and saves the fare counters once per second.
 * Three location listeners feed curLat/curLong and the taximeter_* GPS fields, while seven
 * local-broadcast receivers take settings, the session cookie and taximeter commands, some of
 * which the poller sends itself. Taximeter state is mirrored into the private "taximeter"
 * preferences and read back in onCreate. Both loops are started, and restarted, by onStartCommand,
 * which also supplies the server URL, status and city polygon they read.
 */
package com.quanotec.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Lifecycle order is onCreate (resources), then one or more onStartCommand calls (settings,
 * foreground, loops), then onDestroy (teardown). Fields below are shared between the main thread,
 * which runs both handlers, all receivers and the location callbacks, and the poll worker threads.
 */
public class ForegroundService extends Service {
    /**
     * Id of the notification channel that onStartCommand creates on Android O and later; the
     * foreground notification is built against the same id, so the two must match.
     */
    public static final String CHANNEL_ID = "QuanoTecServiceChannel";

    /**
     * Session and display settings copied from the start intent and from the app-status broadcast.
     * strServerUrl is the base of every request, and strAppCookies, set only by that broadcast, is
     * sent as the PHPSESSID value; before the broadcast arrives it is null, and string
     * concatenation sends the text "PHPSESSID=null".
     */
    String strServiceName, strServerUrl, strLogin, strPassword, strCallSign, strCityName, strCitySector, strAppName, strAppVersion, strAppStatus, strAppCookies;
    /**
     * Current position as decimal-degree text. "0" or "" means no known position, which sends the
     * poller down the branch that rings every new order without a distance check. Listeners
     * overwrite these values, intents can replace them, and a disabled provider resets them to
     * "0".
     */
    String curLat = "0", curLong = "0";
    /**
     * When blnOverlayOrdersInitialize is true, the next order page only seeds OverlayOrders and
     * RingedOrders with the orders already listed, so those orders do not ring. blnEnableSound
     * gates the new-order and overlay sounds; the status sounds later in the poll do not check it.
     */
    Boolean blnOverlayOrdersInitialize = false, blnEnableSound;
    /**
     * Created on the service's main thread, so timerCode runs there and hands only the network and
     * parsing work to its own worker thread.
     */
    Handler handler = new Handler();
    /**
     * Order ids, as text, that have already opened the overlay or were seeded. Membership stops an
     * order from reopening the overlay on every poll. A concurrent set is used because poll
     * threads can overlap.
     */
    Set<String> OverlayOrders = ConcurrentHashMap.newKeySet();
    /**
     * Order ids that have already sounded the plain new-order alert. It is filled by the page-wide
     * regex scans and by seeding, and is tracked separately from OverlayOrders.
     */
    Set<String> RingedOrders = ConcurrentHashMap.newKeySet();
    /**
     * Sound-map keys queued for the announcement of the newest overlaid order. The list is cleared
     * and refilled per order and iterated while the worker sleeps between sounds.
     */
    List<Integer> MustPlayId = new CopyOnWriteArrayList<Integer>();
    SoundPool soundPool;
    /**
     * Maps the fixed keys 0 to 92 to the ids returned by SoundPool.load. The poller takes a size
     * equal to intSoundPoolSize (93) to mean every load call has returned.
     */
    HashMap<Integer, Integer> soundPoolMap;
    /**
     * City boundary built from strCitySector in onStartCommand. It is not built when the sector
     * text is empty, so every caller tests strCitySector for "" before calling contains.
     */
    Polygon plgSectorCity;

    /**
     * elapsedRealtime of the last accepted GPS fix, or 0 when there is none. NetworkListener
     * ignores network fixes for 10 s after this time.
     */
    long mLastLocationMillis = 0;

    /**
     * Kept so that onDestroy can remove the same three listeners that onCreate registered.
     */
    private LocationManager lm;
    private final NetworkListener networkListener = new NetworkListener();
    private final GpsListener gpsListener = new GpsListener();
    /**
     * Each listener is a single instance so the same object can be passed to removeUpdates. The
     * taximeter listener has its own, faster GPS subscription.
     */
    private final TaximeterListener taximeterListener = new TaximeterListener();
    /**
     * Partial wake lock held from onCreate to onDestroy so the CPU keeps running both handler
     * loops and the poll threads while the screen is off.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * intRefreshRate is the poll period in ms. The page's refresh meta tag can raise or lower it,
     * but never below 7000. intSoundPoolSize counts keys 0 to 92 loaded in onCreate and must
     * change together with that list.
     */
    private int intRefreshRate = 7000, intSoundPoolSize = 93;
    private boolean blnProgramStarted = false;

    /**
     * Sets up everything that lives as long as the service: the sound pool, seven local receivers,
     * three location subscriptions, the saved taximeter state and the wake lock. Neither loop
     * starts here; both are posted by onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // SoundPool.Builder exists only from API 21 (Lollipop), so older devices use the
        // constructor with the music stream. Both variants allow at most four streams playing at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }

        // Written only by the loader thread below and read by poll threads through get and size.
        soundPoolMap = new HashMap <Integer, Integer>();

        // Loading 93 raw files takes time, so it runs on a throwaway thread and onCreate returns
        // at once. Until the last put, soundPoolMap.size() is below intSoundPoolSize and the
        // poller skips the guarded sounds. The rest of the class refers to sounds by these integer
        // keys, so moving a key means changing every play call and the switch in the poller.
        new Thread() {
            @Override
            public void run() {
                try {
//Новый заказ
                    soundPoolMap.put(0, soundPool.load(getBaseContext(), R.raw.beep, 1));
//Округ -- Аэропорт
                    soundPoolMap.put(1, soundPool.load(getBaseContext(), R.raw.aeroport, 1));
//Округ -- Алексеевка
                    soundPoolMap.put(2, soundPool.load(getBaseContext(), R.raw.alekseevka, 1));
//Округ -- Балашевка
                    soundPoolMap.put(3, soundPool.load(getBaseContext(), R.raw.balashevka, 1));
//Округ -- Барабашово
                    soundPoolMap.put(4, soundPool.load(getBaseContext(), R.raw.baraban, 1));
//Округ -- Бавария
                    soundPoolMap.put(5, soundPool.load(getBaseContext(), R.raw.bavaria, 1));
//Округ -- Центр
                    soundPoolMap.put(6, soundPool.load(getBaseContext(), R.raw.centr, 1));
//Округ -- Даниловка
                    soundPoolMap.put(7, soundPool.load(getBaseContext(), R.raw.danilovka, 1));
//Округ -- Гагарина
                    soundPoolMap.put(8, soundPool.load(getBaseContext(), R.raw.gagarina, 1));
//Округ -- ГД
                    soundPoolMap.put(9, soundPool.load(getBaseContext(), R.raw.gd, 1));
//Округ -- Жихарь
                    soundPoolMap.put(10, soundPool.load(getBaseContext(), R.raw.gihar, 1));
//Округ -- Гора
                    soundPoolMap.put(11, soundPool.load(getBaseContext(), R.raw.gora, 1));
                    soundPoolMap.put(12, soundPool.load(getBaseContext(), R.raw.guki, 1));
//Округ -- Гуравлёвка
                    soundPoolMap.put(13, soundPool.load(getBaseContext(), R.raw.guravlevka, 1));
//Округ -- Холодная гора
                    soundPoolMap.put(14, soundPool.load(getBaseContext(), R.raw.holodnayagora, 1));
//Округ -- ХТЗ
                    soundPoolMap.put(15, soundPool.load(getBaseContext(), R.raw.htz, 1));
//Округ -- Конный рынок
                    soundPoolMap.put(16, soundPool.load(getBaseContext(), R.raw.konniyrinok, 1));
//Округ -- Лисая гора
                    soundPoolMap.put(17, soundPool.load(getBaseContext(), R.raw.lisayagora, 1));
//Округ -- Металлист
                    soundPoolMap.put(18, soundPool.load(getBaseContext(), R.raw.metallist, 1));
//Округ -- Москалевка
                    soundPoolMap.put(19, soundPool.load(getBaseContext(), R.raw.moskalevka, 1));
//Округ -- Музей
                    soundPoolMap.put(20, soundPool.load(getBaseContext(), R.raw.muzey, 1));
//Округ -- Научная
                    soundPoolMap.put(21, soundPool.load(getBaseContext(), R.raw.nauchnaya, 1));
//Округ -- Немишля
                    soundPoolMap.put(22, soundPool.load(getBaseContext(), R.raw.nemishlya, 1));
//Округ -- Нижний центр
                    soundPoolMap.put(23, soundPool.load(getBaseContext(), R.raw.nigniycentr, 1));
//Округ -- Низ
                    soundPoolMap.put(24, soundPool.load(getBaseContext(), R.raw.niz, 1));
//Округ -- Новые дома
                    soundPoolMap.put(25, soundPool.load(getBaseContext(), R.raw.noviedoma, 1));
//Округ -- Одесская
                    soundPoolMap.put(26, soundPool.load(getBaseContext(), R.raw.odesskaya, 1));
//Округ -- Основа
                    soundPoolMap.put(27, soundPool.load(getBaseContext(), R.raw.osnova, 1));
//Округ -- Плехановская
                    soundPoolMap.put(28, soundPool.load(getBaseContext(), R.raw.plehanovskaya, 1));
//Округ -- Поля
                    soundPoolMap.put(29, soundPool.load(getBaseContext(), R.raw.polya, 1));
//Округ -- Пушкинская
                    soundPoolMap.put(30, soundPool.load(getBaseContext(), R.raw.pushkinskaya, 1));
//Округ -- Пятихатки
                    soundPoolMap.put(31, soundPool.load(getBaseContext(), R.raw.pyatihatki, 1));
//Округ -- Роганские
                    soundPoolMap.put(32, soundPool.load(getBaseContext(), R.raw.rogan, 1));
                    soundPoolMap.put(33, soundPool.load(getBaseContext(), R.raw.sector, 1));
//Округ -- Семиходка
                    soundPoolMap.put(34, soundPool.load(getBaseContext(), R.raw.semetagey, 1));
//Округ -- Север
                    soundPoolMap.put(35, soundPool.load(getBaseContext(), R.raw.sever, 1));
//Округ -- Шевченко
                    soundPoolMap.put(36, soundPool.load(getBaseContext(), R.raw.shevchenko, 1));
//Округ -- Сортировка
                    soundPoolMap.put(37, soundPool.load(getBaseContext(), R.raw.sortirovka, 1));
//Округ -- Советская
                    soundPoolMap.put(38, soundPool.load(getBaseContext(), R.raw.sovetskaya, 1));
//Округ -- УГ
                    soundPoolMap.put(39, soundPool.load(getBaseContext(), R.raw.ug, 1));
                    soundPoolMap.put(40, soundPool.load(getBaseContext(), R.raw.ugd, 1));
//Округ -- Верхний центр
                    soundPoolMap.put(41, soundPool.load(getBaseContext(), R.raw.verhcentra, 1));
//Округ -- Вокзал
                    soundPoolMap.put(42, soundPool.load(getBaseContext(), R.raw.vokzal, 1));
//Округ -- Якира
                    soundPoolMap.put(43, soundPool.load(getBaseContext(), R.raw.yakira, 1));
//Округ -- Залютино
                    soundPoolMap.put(44, soundPool.load(getBaseContext(), R.raw.zalutino, 1));
//У вас недостаточно средств на балансе
                    soundPoolMap.put(45, soundPool.load(getBaseContext(), R.raw.balance, 1));
//Ding-Dong
                    soundPoolMap.put(46, soundPool.load(getBaseContext(), R.raw.doorbell, 1));
//Ваш заказ принят
                    soundPoolMap.put(47, soundPool.load(getBaseContext(), R.raw.accepted, 1));
//С новым рабочим днем
                    soundPoolMap.put(48, soundPool.load(getBaseContext(), R.raw.serena, 1));
//Не удалось подтвердить заказ
                    soundPoolMap.put(49, soundPool.load(getBaseContext(), R.raw.confirm, 1));
//Округ -- Артема
                    soundPoolMap.put(50, soundPool.load(getBaseContext(), R.raw.artema, 1));
//Округ -- Левада
                    soundPoolMap.put(51, soundPool.load(getBaseContext(), R.raw.levada, 1));
                    soundPoolMap.put(52, soundPool.load(getBaseContext(), R.raw.novoganovo, 1));
//Округ -- Больница
                    soundPoolMap.put(53, soundPool.load(getBaseContext(), R.raw.bolnica, 1));
                    soundPoolMap.put(54, soundPool.load(getBaseContext(), R.raw.shessotvtoroy, 1));
//Округ -- горизонт
                    soundPoolMap.put(55, soundPool.load(getBaseContext(), R.raw.gorizont, 1));
//Округ -- Дикановка
                    soundPoolMap.put(56, soundPool.load(getBaseContext(), R.raw.dikanevka, 1));
//Округ -- Гуковского
                    soundPoolMap.put(57, soundPool.load(getBaseContext(), R.raw.gukovskogo, 1));
//Округ -- Иван
                    soundPoolMap.put(58, soundPool.load(getBaseContext(), R.raw.ivan, 1));
//Округ -- Кулиничи
                    soundPoolMap.put(59, soundPool.load(getBaseContext(), R.raw.kulinichi, 1));
                    soundPoolMap.put(60, soundPool.load(getBaseContext(), R.raw.malish, 1));
//Округ -- Пески
                    soundPoolMap.put(61, soundPool.load(getBaseContext(), R.raw.peski, 1));
//Округ -- Песочин
                    soundPoolMap.put(62, soundPool.load(getBaseContext(), R.raw.pesochin, 1));
//Округ -- Рудневка
                    soundPoolMap.put(63, soundPool.load(getBaseContext(), R.raw.rudneva, 1));
//Округ -- Университет
                    soundPoolMap.put(64, soundPool.load(getBaseContext(), R.raw.universitet, 1));
//Округ -- Филипповка
                    soundPoolMap.put(65, soundPool.load(getBaseContext(), R.raw.philipovka, 1));
//Округ -- Неотложка
                    soundPoolMap.put(66, soundPool.load(getBaseContext(), R.raw.neotlogka, 1));
//Округ -- автовокзал
                    soundPoolMap.put(67, soundPool.load(getBaseContext(), R.raw.avtovokzal, 1));
//Округ -- безлюдовка
                    soundPoolMap.put(68, soundPool.load(getBaseContext(), R.raw.bezludovka, 1));
//Округ -- Гарибальди
                    soundPoolMap.put(69, soundPool.load(getBaseContext(), R.raw.garibaldi, 1));
//Округ -- Госпром
                    soundPoolMap.put(70, soundPool.load(getBaseContext(), R.raw.gosprom, 1));
//Округ -- Даффи
                    soundPoolMap.put(71, soundPool.load(getBaseContext(), R.raw.daffi, 1));
//Округ -- Докучаево
                    soundPoolMap.put(72, soundPool.load(getBaseContext(), R.raw.dokuchaevo, 1));
//Округ -- Гуково
                    soundPoolMap.put(73, soundPool.load(getBaseContext(), R.raw.gukovo, 1));
                    soundPoolMap.put(74, soundPool.load(getBaseContext(), R.raw.komunrinok, 1));
//Округ -- Комунальная
                    soundPoolMap.put(75, soundPool.load(getBaseContext(), R.raw.komunalnaya, 1));
                    soundPoolMap.put(76, soundPool.load(getBaseContext(), R.raw.novozapodniy, 1));
//Округ -- Студенческая
                    soundPoolMap.put(77, soundPool.load(getBaseContext(), R.raw.studencheskaya, 1));
//Округ -- Тюринка
                    soundPoolMap.put(78, soundPool.load(getBaseContext(), R.raw.turinka, 1));
//Округ -- Уборевича
                    soundPoolMap.put(79, soundPool.load(getBaseContext(), R.raw.uborevicha, 1));
//Округ -- Ферганская
                    soundPoolMap.put(80, soundPool.load(getBaseContext(), R.raw.ferganskaya, 1));
//Округ -- Фрунзе
                    soundPoolMap.put(81, soundPool.load(getBaseContext(), R.raw.frunze, 1));
//Округ -- цирк
                    soundPoolMap.put(82, soundPool.load(getBaseContext(), R.raw.cirk, 1));
//Округ -- Шишковка
                    soundPoolMap.put(83, soundPool.load(getBaseContext(), R.raw.shishkovka, 1));
//Сообщение
                    soundPoolMap.put(84, soundPool.load(getBaseContext(), R.raw.message, 1));
//Клик
                    soundPoolMap.put(85, soundPool.load(getBaseContext(), R.raw.click, 1));
//overlaybell
                    soundPoolMap.put(86, soundPool.load(getBaseContext(), R.raw.overlaybell, 1));
//laser
                    soundPoolMap.put(87, soundPool.load(getBaseContext(), R.raw.laser, 1));
//gong
                    soundPoolMap.put(88, soundPool.load(getBaseContext(), R.raw.gong, 1));
//Предыдущий заказ
                    soundPoolMap.put(89, soundPool.load(getBaseContext(), R.raw.previous, 1));
//Таксометр включен
                    soundPoolMap.put(90, soundPool.load(getBaseContext(), R.raw.taximeteron, 1));
//Вы на месте
                    soundPoolMap.put(91, soundPool.load(getBaseContext(), R.raw.vinameste, 1));
//Вы в пути
                    soundPoolMap.put(92, soundPool.load(getBaseContext(), R.raw.vivputi, 1));
                } catch (Exception e) {
                    // One try covers every load. A failure skips all later puts, so the map never
                    // reaches 93 entries and every size-guarded sound stays silent for the life of
                    // the service.
                    e.printStackTrace();
                }
            }
        }.start();

        // Seven receivers on the in-process LocalBroadcastManager: app status and session
        // settings, plus six taximeter commands. The poller sends taximeter-stop, -clear, -start
        // and -meet to these same receivers, so those commands are handled later on the main
        // thread, not inline on the poll thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("quanotec-app-status"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterAllowDenyReceiver, new IntentFilter("taximeter-allow-deny"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterTariffReceiver, new IntentFilter("taximeter-set-tariff"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterStartReceiver, new IntentFilter("taximeter-start"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterMeetReceiver, new IntentFilter("taximeter-meet"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterStopReceiver, new IntentFilter("taximeter-stop"));
        LocalBroadcastManager.getInstance(this).registerReceiver(TaximeterClearReceiver, new IntentFilter("taximeter-clear"));

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each request sits in its own try, so a missing location permission (SecurityException)
        // leaves the service running without that feed. Network fixes arrive every 5 s and are
        // used only when GPS has been silent.
        try {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, networkListener);
        } catch (java.lang.SecurityException ignored) {
        }
        try {
            // Both GPS requests share one try, so if the first is refused the taximeter
            // subscription is not attempted either. The taximeter listener asks for fixes every 2
            // s, and its 1 s timer reads the newest fix on each tick.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, gpsListener);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, taximeterListener);
        } catch (java.lang.SecurityException ignored) {
        }

        // Restores the trip from the private "taximeter" preferences, so a trip in progress
        // survives the service being recreated. The defaults give zero rates and a 180 s wait
        // countdown, the same values TaximeterClearReceiver writes.
        SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
        taximeter_tariffname = sharedPref.getString("taximeter_tariffname", "Базовый");
        taximeter_minfarekm = sharedPref.getFloat("taximeter_minfarekm", 0);
        taximeter_minfaresumm = sharedPref.getFloat("taximeter_minfaresumm", 0);
        taximeter_incityfare = sharedPref.getFloat("taximeter_incityfare", 0);
        taximeter_outcityfare = sharedPref.getFloat("taximeter_outcityfare", 0);
        taximeter_stayincityfare = sharedPref.getFloat("taximeter_stayincityfare", 0);
        taximeter_stayoutcityfare = sharedPref.getFloat("taximeter_stayoutcityfare", 0);
        taximeter_placesumm = sharedPref.getFloat("taximeter_placesumm", 0);
        taximeter_clientfirstredialmin = sharedPref.getFloat("taximeter_clientfirstredialmin", 0);
        taximeter_calcstayafterstopmin = sharedPref.getFloat("taximeter_calcstayafterstopmin", 0);
        taximeter_enabled = sharedPref.getBoolean("taximeter_enabled", false);
        taximeter_speed = sharedPref.getFloat("taximeter_speed", 0);
        taximeter_distincitykm = sharedPref.getFloat("taximeter_distincitykm", 0);
        taximeter_distoutcitykm = sharedPref.getFloat("taximeter_distoutcitykm", 0);
        taximeter_stayincitysec = sharedPref.getFloat("taximeter_stayincitysec", 0);
        taximeter_stayoutcitysec = sharedPref.getFloat("taximeter_stayoutcitysec", 0);
        taximeter_drivetimesec = sharedPref.getFloat("taximeter_drivetimesec", 0);
        taximeter_waittime = sharedPref.getFloat("taximeter_waittime", 180);
        taximeter_waitclient = sharedPref.getBoolean("taximeter_waitclient", false);
        taximeter_bearing = sharedPref.getFloat("taximeter_bearing", 0);
        taximeter_oldbearing = sharedPref.getFloat("taximeter_oldbearing", 0);
        taximeter_accuracy = sharedPref.getFloat("taximeter_accuracy", 0);
        taximeter_shortdst = sharedPref.getFloat("taximeter_shortdst", 0);
        taximeter_movement = sharedPref.getBoolean("taximeter_movement", false);
        taximeter_oldmovement = sharedPref.getBoolean("taximeter_oldmovement", false);
        // Locations are not persisted. With taximeter_enabled restored, TaximeterListener makes
        // the first new fix the anchor, so no distance is added for the time the service was down.
        taximeter_location = null;
        taximeter_oldlocation = null;

        // The price is recomputed from the restored counters and tariff rather than read back from
        // the saved taximeter_price.
        taximeter_price = getPrice(taximeter_minfarekm, taximeter_minfaresumm, taximeter_incityfare, taximeter_outcityfare, taximeter_distincitykm, taximeter_distoutcitykm, taximeter_stayincityfare, taximeter_stayoutcityfare, taximeter_stayincitysec, taximeter_stayoutcitysec, taximeter_placesumm);

        // Acquired without a timeout; onDestroy is the only place it is released.
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ForegroundService.class.getSimpleName());
        mWakeLock.acquire();
    }

    /**
     * Runs for each start request. It copies the intent extras into the shared fields, puts the
     * service in the foreground and restarts both loops. Every call clears the order sets, so
     * orders already on the page ring again on the next poll unless an app-status broadcast turns
     * on seeding first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Boolean blnAutoPosition;
        // A missing extra is stored as null. Two extras are preconditions: extra_city_sector is
        // dereferenced with equals below, and extra_taximeter_allowdeny is compared on the first
        // taximeter tick.
        String strAppName = intent.getStringExtra("extra_app_name");
        String strAppVersion = intent.getStringExtra("extra_app_version");
        String strAppStatus = intent.getStringExtra("extra_app_status");
        String strCityName = intent.getStringExtra("extra_city_name");
        String strCitySector = intent.getStringExtra("extra_city_sector");
        String strServiceName = intent.getStringExtra("extra_service_name");
        String strServerUrl = intent.getStringExtra("extra_server_url");
        String strLogin = intent.getStringExtra("extra_driver_login");
        String strPassword = intent.getStringExtra("extra_driver_password");
        String strCallSign = intent.getStringExtra("extra_driver_callsign");
        String strLatitude = intent.getStringExtra("extra_driver_latitude");
        String strLongitude = intent.getStringExtra("extra_driver_longitude");
        Boolean blnEnableSound = intent.getBooleanExtra("extra_sound_enabled", true);
        blnAutoPosition = intent.getBooleanExtra("extra_driver_autoposition", false);
        String strTaximeterAllowDeny = intent.getStringExtra("extra_taximeter_allowdeny");

        this.strAppName = strAppName;
        this.strAppVersion = strAppVersion;
        this.strAppStatus = strAppStatus;
        this.strCityName = strCityName;
        this.strCitySector = strCitySector;
        this.strServiceName = strServiceName;
        this.strServerUrl = strServerUrl;
        this.strLogin = strLogin;
        this.strPassword = strPassword;
        this.strCallSign = strCallSign;
        // The intent's position replaces any fix the listeners had, until the next listener update
        // overwrites it.
        this.curLat = strLatitude;
        this.curLong = strLongitude;
        this.blnEnableSound = blnEnableSound;
        // The taximeter gate comes from the start intent, not from preferences.
        // TaximeterAllowDenyReceiver can change it afterwards.
        this.taximeter_allowdeny = strTaximeterAllowDeny;

        // Notification channels exist only from Android O. Creating a channel with an id that
        // already exists does not add a second channel, so repeated starts can run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "QuanoTec Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Tapping the notification starts the activity class named here.
        Intent notificationIntent = new Intent(this, QuanoTecActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(strAppName)
                .setContentText(strServiceName + ", позывной " + strCallSign)
                .setContentInfo(strCityName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // Reusing id 1 on every start replaces the same foreground notification instead of adding
        // another.
        startForeground(1, notification);

        // Clearing these sets before the loop is re-posted means orders already listed are
        // announced again on the next poll.
        OverlayOrders.clear();
        RingedOrders.clear();
        MustPlayId.clear();
        // removeCallbacks before post keeps a repeated start from running two poll loops side by
        // side. post runs the first poll on the next pass of the main loop rather than after a
        // delay.
        handler.removeCallbacks(timerCode);
        handler.post(timerCode);

        // strCitySector lists vertices as "lat,lon" pairs joined by ';'. Example:
        // "1.0,2.0;3.0,4.0;5.0,6.0" splits into three pairs and builds a triangle. A pair without
        // a comma, or with text that is not a number, throws here and ends onStartCommand before
        // the taximeter loop is posted.
        if (!this.strCitySector.equals("")) {
            String[] arrPoints = this.strCitySector.split(";");
            Polygon.Builder polygonBuilder = new Polygon.Builder();
            for (int i = 0; i < arrPoints.length; i++) {
                polygonBuilder.addVertex(new Point(Float.parseFloat(arrPoints[i].split(",")[0]), Float.parseFloat(arrPoints[i].split(",")[1])));
            }
            this.plgSectorCity = polygonBuilder.build();
        }

        // Same remove-then-post pattern for the 1 s taximeter loop.
        taximeter_handler.removeCallbacks(taximeter_timer);
        taximeter_handler.post(taximeter_timer);

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Start-only service; returning null refuses binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Undoes onCreate and onStartCommand: it unregisters seven receivers, stops both loops,
     * removes three location listeners, releases the sound pool and releases the wake lock.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterAllowDenyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterTariffReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterMeetReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterStopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(TaximeterClearReceiver);
        handler.removeCallbacks(timerCode);
        taximeter_handler.removeCallbacks(taximeter_timer);
        lm.removeUpdates(networkListener);
        lm.removeUpdates(gpsListener);
        lm.removeUpdates(taximeterListener);
        soundPool.release();
        if (mWakeLock != null) mWakeLock.release();
        super.onDestroy();
    }

    /**
     * Blocking HTTP GET, so callers run it off the main thread. The session is sent as the
     * PHPSESSID cookie. On HTTP 200 the body is read line by line, and readLine drops line
     * terminators, so lines "a" and "b" return as "ab". Any other status returns "", which callers
     * treat as no page. Connection failures propagate as IOException.
     */
    public static String sendGet(String url, String cookies) throws IOException {
        URL obj = new URL(url);

        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Cookie", "PHPSESSID=" + cookies);

        int responseCode = con.getResponseCode();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        }
        else {
            return "";
        }
    }

    /**
     * A Toast has to be shown from a looper thread, so the call is posted to the main looper and
     * can be made from poll threads.
     */
    public void toast(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Great-circle distance in metres by the spherical law of cosines, with an Earth radius of
     * 6371000 m; pk converts degrees to radians. Trimming and turning ',' into '.' accept
     * locale-formatted numbers such as "50,0". Example: identical points give acos(1) = 0 m; one
     * degree of latitude on the same meridian gives about 6371000 × 0.01745 ≈ 111 km. Text that is
     * not a number throws NumberFormatException.
     */
    private double getDistance(String curLat, String curLong, String orderLat, String orderLng){
        float pk = (float) (180.f/Math.PI);
        float aA1, aB1, aA2, aB2;
        aA1 = Float.parseFloat(curLat.trim().replaceAll(",", ".")) / pk;
        aB1 = Float.parseFloat(curLong.trim().replaceAll(",", ".")) / pk;
        aA2 = Float.parseFloat(orderLat.trim().replaceAll(",", ".")) / pk;
        aB2 = Float.parseFloat(orderLng.trim().replaceAll(",", ".")) / pk;
        double distance = 6371000 * Math.acos(Math.cos (aA1) * Math.cos (aB1) * Math.cos (aA2) * Math.cos (aB2)+Math.cos (aA1) * Math.sin (aB1) * Math.cos (aA2) * Math.sin (aB2)+Math.sin (aA1) * Math.sin (aA2));
        return distance;
    }

    /**
     * Estimates road distance in metres from the straight-line distance. The straight distance is
     * rounded to 0.01 km and multiplied by a factor that grows with distance, from 1 below 0.4 km
     * up to 1.39 from 17.5 km. Example: 1.50 km straight falls in the 0.4 to 2.5 band, and 1.50 ×
     * 1.33 = 1.995 km returns as 1995 m.
     */
    private double getRoadDistance(String curLat, String curLong, String orderLat, String orderLng){
        // String.format uses the default locale, which may write a decimal comma. replaceAll turns
        // it back into a point so Float.parseFloat accepts it. Example: 1234.5 m gives "1,23" or
        // "1.23", both read as 1.23 km.
        float dblDistance = Float.parseFloat((String.format("%.2f", getDistance(curLat, curLong, orderLat, orderLng)/1000)).replaceAll(",", ".").trim());
        //Расстояние по дороге
        float dblRoadDistance = 0;

        // Band edges in km. Each "from" equals the previous "till", so with the half-open tests
        // below every non-negative distance falls into exactly one band.
        final double from0;
        final double till04;

        final double from04;
        final double till2_5;

        final double from2_5;
        final double till7_5;

        final double from7_5;
        final double till10;

        final double from10;
        final double till12_5;

        final double from12_5;
        final double till15;

        final double from15;
        final double till17_5;

        final double from17_5;

        from0 = 0;
        till04 = 0.4;

        from04 = 0.4;
        till2_5 = 2.5;

        from2_5 = 2.5;
        till7_5 = 7.5;

        from7_5 = 7.5;
        till10 = 10;

        from10 = 10;
        till12_5 = 12.5;

        from12_5 = 12.5;
        till15 = 15;

        from15 = 15;
        till17_5 = 17.5;

        from17_5 = 17.5;

        // Below 0.4 km the straight distance is used unchanged. from0 is 0, so adding it changes
        // nothing in any band.
        if (dblDistance>=from0 && dblDistance<till04) {
            dblRoadDistance = (float) (from0 + dblDistance);
        }
        if (dblDistance>=from04 && dblDistance<till2_5) {
            dblRoadDistance = (float) (from0 + dblDistance*1.33);
        }
        if (dblDistance>=from2_5 && dblDistance<till7_5) {
            dblRoadDistance = (float) (from0 + dblDistance*1.34);
        }
        if (dblDistance>=from7_5 && dblDistance<till10) {
            dblRoadDistance = (float) (from0 + dblDistance*1.35);
        }
        if (dblDistance>=from10 && dblDistance<till12_5) {
            dblRoadDistance = (float) (from0 + dblDistance*1.36);
        }
        if (dblDistance>=from12_5 && dblDistance<till15) {
            dblRoadDistance = (float) (from0 + dblDistance*1.37);
        }
        if (dblDistance>=from15 && dblDistance<till17_5) {
            dblRoadDistance = (float) (from0 + dblDistance*1.38);
        }
        // The top band has no upper edge: 20 km straight gives 20 × 1.39 = 27.8 km.
        if (dblDistance>=from17_5) {
            dblRoadDistance = (float) (from0 + dblDistance*1.39);
        }
        // Converted back to metres for the poller's 2000 m overlay test.
        return dblRoadDistance*1000;
    }

    /**
     * Network-provider fallback for the driver position. A fix is taken only if no GPS fix has
     * been accepted in the last 10 s. Example: GPS fix at elapsed 100 s and a network fix at 105 s
     * gives 5000 ms, so it is ignored; at 111 s it gives 11000 ms and is accepted. Accepting does
     * not touch mLastLocationMillis, so network fixes never hold each other back.
     */
    private class NetworkListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location newLoc) {
            if (mLastLocationMillis==0 || SystemClock.elapsedRealtime()-mLastLocationMillis>10000) {
                String strLat = String.valueOf(newLoc.getLatitude());
                String strLong = String.valueOf(newLoc.getLongitude());
                // Speed is the provider's value in m/s and is sent as text with the tracker
                // request.
                String speed = String.valueOf(newLoc.getSpeed());
                if (strLat != null && strLat != "" && strLat != "0" && strLong != null && strLong != "" && strLong != "0") {
                    curLat = strLat;
                    curLong = strLong;

                    // Position is reported from here only while the app status is "onPause". The
                    // request runs on a new thread because sendGet blocks, and its response and
                    // any error are discarded.
                    if ("onPause".equals(strAppStatus)) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // curLat and curLong are read when the thread runs, not when
                                    // it is created, so a newer fix that arrives first is the one
                                    // sent; speed is the value captured for this fix.
                                    sendGet(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat + "&hlong=" + curLong + "&speed=" + speed, strAppCookies);
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Resetting the position to "0" makes the poller treat the driver as unlocated, and
            // clearing mLastLocationMillis lets the next network fix through at once.
            curLat = "0";
            curLong = "0";
            mLastLocationMillis = 0;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Preferred position source. Every fix with usable text is accepted and stamps
     * mLastLocationMillis, which blocks network fixes for the next 10 s. Tracker reporting follows
     * the same "onPause" rule as NetworkListener.
     */
    private class GpsListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location newLoc) {
            String strLat = String.valueOf(newLoc.getLatitude());
            String strLong = String.valueOf(newLoc.getLongitude());
            String speed = String.valueOf(newLoc.getSpeed());
            if (strLat != null && strLat != "" && strLat != "0" && strLong != null && strLong != "" && strLong != "0") {
                curLat = strLat;
                curLong = strLong;
                mLastLocationMillis = SystemClock.elapsedRealtime();

                if ("onPause".equals(strAppStatus)) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sendGet(strServerUrl + "/driver/gpstracker.php?hlat=" + curLat + "&hlong=" + curLong + "&speed=" + speed, strAppCookies);
                            } catch (Exception e) {
                            }
                        }
                    }.start();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling GPS clears the shared position even if the network feed is still
            // delivering; the next accepted network fix restores it.
            curLat = "0";
            curLong = "0";
            mLastLocationMillis = 0;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Poll loop on the main handler. While the app status is "onPause", each run starts one worker
     * thread that downloads the order page, announces new orders, opens the overlay for nearby
     * ones and reacts to status markers; in any other status it only reschedules. The next run is
     * posted without waiting for the worker, so a slow poll, such as one sleeping through queued
     * sounds, can overlap the next one.
     */
    private Runnable timerCode = new Runnable() {
        public void run() {
            if ("onPause".equals(strAppStatus)) {
                //Получаем информацию о заказах
                new Thread() {
                    public void run() {

                        try {
                            // An empty result (a non-200 reply) skips all parsing. IOException and
                            // every other exception in this thread reach the catch at the bottom,
                            // and this poll is dropped.
                            String result = sendGet(strServerUrl + "/driver/index.php", strAppCookies);
                            if (!result.equals("")) {
                                // Set only when some meta tag mentions index.php. Together with
                                // the page title, it identifies the order-list page.
                                boolean blnValid = false;
                                Document doc = Jsoup.parse(result);
                                Elements elements = doc.getElementsByTag("meta");
                                // One pass over the meta tags does two jobs. A tag mentioning
                                // "refresh" sets the poll period from the seconds before ';'.
                                // Example: content "10;url=index.php" gives 10 × 1000 = 10000 ≥
                                // 7000, so intRefreshRate becomes 10000, while "5;..." gives 5000
                                // and is ignored. The refresh test runs first, so a refresh tag
                                // pointing at index.php both sets the rate and ends the loop.
                                for (Element element : elements) {
                                    if (element.toString().contains("refresh")) {
                                        // Content without ';' makes indexOf return -1 and
                                        // substring throw, which abandons the whole poll.
                                        if (Integer.parseInt(element.attr("content").substring(0, element.attr("content").indexOf(";"))) * 1000 >= 7000) {
                                            intRefreshRate = Integer.parseInt(element.attr("content").substring(0, element.attr("content").indexOf(";"))) * 1000;
                                        }
                                    }
                                    if (element.toString().contains("index.php")) {
                                        blnValid = true;
                                        break;
                                    }
                                }

                                // Orders are processed only when the page carries the fixed
                                // escaped title text and the index.php meta marker.
                                if (result.contains("<title>\u0412\u044b\u0431op \u0437a\u043aa\u0437a</title>")&&blnValid){
                                    Element body = doc.body();
                                    // Order elements are those whose class attribute equals green,
                                    // red or normal, collected in that order, not in page order.
                                    // The whole attribute value is compared, so an element with an
                                    // extra class does not match.
                                    Elements eleOrders = body.getElementsByAttributeValue("class", "green");
                                    eleOrders.addAll(body.getElementsByAttributeValue("class", "red"));
                                    eleOrders.addAll(body.getElementsByAttributeValue("class", "normal"));
                                    for(int i = 0; i < eleOrders.size(); i++){
                                        Element orderElement = eleOrders.get(i);
                                        // The data-* attributes carry the order details passed to
                                        // the overlay. jsoup's attr returns "" for a missing
                                        // attribute.
                                        String strService = orderElement.attr("data-service");
                                        String strSectorFrom = orderElement.attr("data-sectorfrom");
                                        String strStreetFrom = orderElement.attr("data-streetfrom");
                                        String strSectorTo= orderElement.attr("data-sectorto");
                                        String strStreetTo = orderElement.attr("data-streetto");
                                        String strExecuteTime = orderElement.attr("data-executetime");
                                        String strIsPrevious = orderElement.attr("data-isprevious");
                                        String strOrderSumm = orderElement.attr("data-ordersumm");
                                        String strDiscount = orderElement.attr("data-discount");
                                        String strDistance = orderElement.attr("data-distance");
                                        String strIsSpecOrder = orderElement.attr("data-isspecorder");
                                        String strSpecWorkByNal = orderElement.attr("data-specworkbynal");
                                        String strSpecOtkat = orderElement.attr("data-specotkat");
                                        String strOrderRemark = orderElement.attr("data-orderremark");
                                        String strLatFrom = orderElement.attr("data-latfrom");
                                        String strLngFrom = orderElement.attr("data-lngfrom");
                                        String strHref = orderElement.attr("href");

                                        // Elements whose text equals any of the four fixed escaped
                                        // texts are skipped. Every other element must have an href
                                        // from which an id can be cut.
                                        if (!orderElement.text().equals("\u041de\u0442 c\u0432o\u0431o\u0434\u043d\u044bx \u0437a\u043aa\u0437o\u0432")&&!orderElement.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043aap\u0442\u0443")&&!orderElement.text().equals("\u041d\u0443\u0436\u043do \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c gps")&&!orderElement.text().equals("\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043b\u0438\u043d\u0438\u044e")) {
                                            // The id is the href text from index 20 up to the
                                            // first '&', so the link needs exactly 20 characters
                                            // before the number. Example: if the 21st character
                                            // starts "4521&...", the id is 4521. An href without
                                            // '&' makes indexOf return -1, substring throws, and
                                            // the rest of this poll is lost.
                                            final int intOrderId = Integer.valueOf(strHref.substring(20,strHref.indexOf('&')));
                                            // Seeding pass after an app-status broadcast: each
                                            // current order is marked as both shown and rung,
                                            // without any sound.
                                            if (blnOverlayOrdersInitialize) {
                                                OverlayOrders.add(String.valueOf(intOrderId));
                                                RingedOrders.add(String.valueOf(intOrderId));
                                            }
                                            else {
                                                // No driver position, so distance cannot be judged.
                                                // Every order on the page that has not yet rung gets
                                                // the plain new-order alert.
                                                if (curLat.equals(null) || curLat.equals("") || curLat.equals("0") || curLong.equals(null) || curLong.equals("") || curLong.equals("0")) {
                                                    // Group 1 is the order id and is the key for
                                                    // RingedOrders. sendGet joins lines without newlines,
                                                    // so ".*?" stops at each link's own "=<sector>">" and
                                                    // every order of the page is found.
                                                    Pattern p = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*?\\=(\\d+)\">");
                                                    // The scan covers the whole page, not just this
                                                    // element. Because RingedOrders records each id,
                                                    // later elements in the same loop find nothing new
                                                    // to ring.
                                                    Matcher m = p.matcher(result);
                                                    while (m.find()) {
                                                        if (!RingedOrders.contains(m.group(1))) {
                                                            RingedOrders.add(m.group(1));

                                                            // The alert is a ToneGenerator tone on the
                                                            // notification stream plus pool key 0 at the
                                                            // music-stream level. Volume example: music volume 6
                                                            // of a maximum of 15 gives 0.4 for both channels.
                                                            if (blnEnableSound) {
                                                                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                                                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                                float volume = actualVolume / maxVolume;

                                                                ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                                                toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);

                                                                soundPool.play(soundPoolMap.get(0), volume, volume, 1, 0, 1f);
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    // The driver is located, but this order has no
                                                    // pickup coordinates, so the same page-wide alert is
                                                    // used.
                                                    if (strLatFrom.equals(null) || strLatFrom.equals("") || strLatFrom.equals("0") || strLngFrom.equals(null) || strLngFrom.equals("") || strLngFrom.equals("0")){
                                                        Pattern p = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*?\\=(\\d+)\">");
                                                        Matcher m = p.matcher(result);
                                                        while (m.find()) {
                                                            if (!RingedOrders.contains(m.group(1))) {
                                                                RingedOrders.add(m.group(1));

                                                                if (blnEnableSound) {
                                                                    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                                                    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                                    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                                    float volume = actualVolume / maxVolume;

                                                                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                                                    toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);

                                                                    soundPool.play(soundPoolMap.get(0), volume, volume, 1, 0, 1f);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    else {
                                                        // Located order within 2000 m of estimated road
                                                        // distance, about 1.50 km straight: 1.50 × 1.33 =
                                                        // 1.995 km passes and 1.51 × 1.33 = 2.008 km fails.
                                                        // The id joins OverlayOrders before the permission
                                                        // check, so an order first seen without overlay
                                                        // permission stays silent even after permission is
                                                        // granted, until the sets are cleared.
                                                        if (getRoadDistance(curLat, curLong, strLatFrom, strLngFrom)<=2000.0) {
                                                            if (!OverlayOrders.contains(String.valueOf(intOrderId))){
                                                                OverlayOrders.add(String.valueOf(intOrderId));
                                                                if (Settings.canDrawOverlays(getBaseContext())){
                                                                    // Display distance in km with two decimals and a
                                                                    // decimal point whatever the locale. Example: 1.00
                                                                    // km straight gives 1330 m, shown as "1.33".
                                                                    final String strLDistance = String.format("%.2f", getRoadDistance(curLat, curLong, strLatFrom, strLngFrom)/1000).replaceAll(",", ".");

                                                                    // The overlay service is stopped before it is
                                                                    // started again with this order's extras.
                                                                    stopService(new Intent(getBaseContext(), OverlayOrderService.class));
                                                                    // Everything the overlay shows or needs in order to
                                                                    // act travels as string extras, including the server
                                                                    // URL and the session cookie.
                                                                    startService(new Intent(getBaseContext(), OverlayOrderService.class).putExtra("extra_overlay_url", strServerUrl).putExtra("extra_overlay_cookies", strAppCookies).putExtra("extra_overlay_order_id", String.valueOf(intOrderId)).putExtra("extra_overlay_service", strService).putExtra("extra_overlay_servicename", strServiceName).putExtra("extra_overlay_sectorfrom", strSectorFrom).putExtra("extra_overlay_streetfrom", strStreetFrom).putExtra("extra_overlay_sectorto", strSectorTo).putExtra("extra_overlay_streetto", strStreetTo).putExtra("extra_overlay_executetime", strExecuteTime).putExtra("extra_overlay_isprevious", strIsPrevious).putExtra("extra_overlay_ordersumm", strOrderSumm).putExtra("extra_overlay_discount", strDiscount).putExtra("extra_overlay_ldistance", strLDistance).putExtra("extra_overlay_distance", strDistance).putExtra("extra_overlay_isspecorder", strIsSpecOrder).putExtra("extra_overlay_specworkbynal", strSpecWorkByNal).putExtra("extra_overlay_specotkat", strSpecOtkat).putExtra("extra_overlay_orderremark", strOrderRemark));

                                                                    // The announcement queue covers only the newest
                                                                    // overlaid order.
                                                                    MustPlayId.clear();

                                                                    //Определение номера округа заказа
                                                                    Pattern pat = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*\\=(\\d+)");
                                                                    Matcher mat = pat.matcher(strHref);

                                                                    while (mat.find()) {
                                                                        // Maps the number to a sound key from the table
                                                                        // loaded in onCreate. Each number appears in at most
                                                                        // one case, because duplicate labels would not
                                                                        // compile. Any number not listed adds 0, which the
                                                                        // playback loop treats as bell only.
                                                                        switch (Integer.parseInt(mat.group(2))) {
                                                                            case 1: case 56: case 76: case 123: case 225: case 313: case 331: case 388: case 441: case 491: case 557: case 662: case 750: case 760: case 811: case 861: case 885:
                                                                                MustPlayId.add(31);//Округ -- Пятихатки
                                                                                break;
                                                                            case 6: case 7: case 24: case 50: case 111: case 126: case 144: case 269: case 312: case 387: case 458: case 496: case 497: case 566: case 647: case 752: case 773:
                                                                                MustPlayId.add(37);//Округ -- Сортировка
                                                                                break;
                                                                            case 8: case 9: case 64: case 67: case 68: case 122: case 140: case 153: case 172: case 242: case 286: case 309: case 310: case 311: case 382: case 413: case 460: case 506: case 575: case 748: case 775: case 813: case 828: case 834: case 866:
                                                                                MustPlayId.add(14);//Округ -- Холодная гора
                                                                                break;
                                                                            case 10: case 121: case 156: case 243: case 381: case 454: case 505: case 532: case 576: case 636: case 637: case 747: case 776: case 829: case 832: case 833: case 859: case 865: case 888:
                                                                                MustPlayId.add(5);//Округ -- Бавария
                                                                                break;
                                                                            case 11: case 89: case 109: case 128: case 170: case 236: case 327: case 346: case 499: case 534: case 585: case 638: case 671: case 708: case 724: case 802: case 876:
                                                                                MustPlayId.add(19);//Округ -- Москалевка
                                                                                break;
                                                                            case 13: case 21: case 69: case 70: case 79: case 108: case 113: case 119: case 131: case 142: case 159: case 173: case 241: case 264: case 285: case 304: case 305: case 306: case 307: case 308: case 319: case 377: case 396: case 403: case 450: case 501: case 539: case 570: case 640: case 660: case 699: case 720: case 733: case 783: case 841: case 846: case 867: case 891:
                                                                                MustPlayId.add(26);//Округ -- Одесская
                                                                                break;
                                                                            case 14: case 160: case 239: case 266: case 375: case 414: case 451: case 502: case 584: case 661: case 702: case 732: case 798: case 887:
                                                                                MustPlayId.add(1);//Округ -- Аэропорт
                                                                                break;
                                                                            case 17: case 44: case 118: case 291: case 302: case 303: case 361: case 365: case 401: case 429: case 473: case 542: case 582: case 728: case 771: case 780: case 825: case 869:
                                                                                MustPlayId.add(15);//Округ -- ХТЗ
                                                                                break;
                                                                            case 18: case 19: case 117: case 151: case 250: case 254: case 359: case 364: case 430: case 471: case 544: case 580: case 667: case 770: case 779: case 840: case 864:
                                                                                MustPlayId.add(32);//Округ -- Роганские
                                                                                break;
                                                                            case 26: case 27: case 47: case 73: case 82: case 104: case 145: case 146: case 177: case 278: case 354: case 362: case 417: case 420: case 449: case 744: case 777: case 848: case 879: case 893:
                                                                                MustPlayId.add(23);//Округ -- Нижний центр
                                                                                break;
                                                                            case 31: case 57: case 152: case 227: case 267: case 367: case 411: case 437: case 486: case 562: case 587: case 740: case 764: case 817:
                                                                                MustPlayId.add(7);//Округ -- Даниловка
                                                                                break;
                                                                            case 32: case 33: case 55: case 124: case 183: case 226: case 288: case 296: case 297: case 332: case 337: case 358: case 391: case 490: case 565: case 759: case 836: case 837: case 838: case 862: case 889:
                                                                                MustPlayId.add(12);
                                                                                break;
                                                                            case 35: case 53: case 132: case 222: case 390: case 408: case 442: case 489: case 526: case 556: case 690: case 715: case 749: case 762:
                                                                                MustPlayId.add(29);//Округ -- Поля
                                                                                break;
                                                                            case 39: case 363: case 398: case 415: case 439: case 487: case 521: case 560: case 654: case 655: case 736: case 768:
                                                                                MustPlayId.add(13);//Округ -- Гуравлёвка
                                                                                break;
                                                                            case 40: case 428: case 446: case 474: case 781: case 784:
                                                                                MustPlayId.add(60);
                                                                                break;
                                                                            case 45: case 162: case 186: case 274: case 334: case 372: case 402: case 432: case 479: case 540: case 548: case 730: case 772: case 782: case 868:
                                                                                MustPlayId.add(25);//Округ -- Новые дома
                                                                                break;
                                                                            case 46: case 317: case 329: case 353: case 378: case 484: case 886: case 892:
                                                                                MustPlayId.add(18);//Округ -- Металлист
                                                                                break;
                                                                            case 51: case 101: case 127: case 279: case 392: case 422: case 445: case 488: case 522: case 559: case 742: case 769: case 870:
                                                                                MustPlayId.add(30);//Округ -- Пушкинская
                                                                                break;
                                                                            case 52: case 133: case 180: case 223: case 282: case 393: case 421: case 444: case 493: case 527: case 558: case 664: case 689: case 743: case 761: case 847:
                                                                                MustPlayId.add(21);//Округ -- Научная
                                                                                break;
                                                                            case 54: case 77: case 149: case 150: case 221: case 252: case 260: case 261: case 287: case 292: case 293: case 294: case 295: case 333: case 357: case 389: case 410: case 423: case 443: case 492: case 525: case 555: case 650: case 691: case 751: case 763: case 819: case 860:
                                                                                MustPlayId.add(2);//Округ -- Алексеевка
                                                                                break;
                                                                            case 58: case 74: case 78: case 135: case 289: case 298: case 299: case 300: case 338: case 351: case 366: case 436: case 511: case 519: case 563: case 643: case 738: case 739: case 765: case 793: case 839: case 863:
                                                                                MustPlayId.add(35);//Округ -- Север
                                                                                break;
                                                                            case 59: case 315: case 871:
                                                                                MustPlayId.add(36);//Округ -- Шевченко
                                                                                break;
                                                                            case 60: case 182: case 228: case 368: case 394: case 434: case 512: case 517: case 718: case 766: case 792:
                                                                                MustPlayId.add(6);//Округ -- Центр
                                                                                break;
                                                                            case 61: case 94: case 134: case 184: case 230: case 257: case 290: case 301: case 323: case 340: case 352: case 370: case 424: case 435: case 477: case 515: case 546: case 670: case 767: case 808: case 890:
                                                                                MustPlayId.add(39);//Округ -- УГ
                                                                                break;
                                                                            case 84: case 141: case 155: case 270: case 385: case 409: case 459: case 507: case 530: case 578: case 651: case 652: case 653: case 754: case 774: case 814:
                                                                                MustPlayId.add(17);//Округ -- Лисая гора
                                                                                break;
                                                                            case 86: case 235: case 528:
                                                                                MustPlayId.add(20);//Округ -- Музей
                                                                                break;
                                                                            case 87: case 237: case 536: case 572:
                                                                                MustPlayId.add(16);//Округ -- Конный рынок
                                                                                break;
                                                                            case 88: case 233: case 529: case 648:
                                                                                MustPlayId.add(9);//Округ -- ГД
                                                                                break;
                                                                            case 91: case 232: case 355: case 369: case 399: case 438: case 483: case 514:
                                                                                MustPlayId.add(43);//Округ -- Якира
                                                                                break;
                                                                            case 103: case 277: case 679:
                                                                                MustPlayId.add(28);//Округ -- Плехановская
                                                                                break;
                                                                            case 106: case 168: case 280: case 328: case 339: case 350: case 457: case 495: case 567: case 713: case 745: case 835:
                                                                                MustPlayId.add(40);
                                                                                break;
                                                                            case 110: case 533:
                                                                                MustPlayId.add(11);//Округ -- Гора
                                                                                break;
                                                                            case 112: case 161: case 175: case 249: case 374: case 400: case 453: case 472: case 634: case 703:
                                                                                MustPlayId.add(10);//Округ -- Жихарь
                                                                                break;
                                                                            case 114: case 157: case 174: case 240: case 318: case 376: case 537: case 586: case 658: case 659: case 705: case 797:
                                                                                MustPlayId.add(27);//Округ -- Основа
                                                                                break;
                                                                            case 115: case 158: case 238: case 326: case 538: case 571:
                                                                                MustPlayId.add(3);//Округ -- Балашевка
                                                                                break;
                                                                            case 120: case 129: case 231: case 258: case 262: case 322: case 371: case 412: case 425: case 427: case 478: case 513: case 549: case 642: case 669: case 719: case 722: case 785:
                                                                                MustPlayId.add(22);//Округ -- Немишля
                                                                                break;
                                                                            case 130: case 447: case 799:
                                                                                MustPlayId.add(34);//Округ -- Семиходка
                                                                                break;
                                                                            case 143:
                                                                                MustPlayId.add(8);//Округ -- Гагарина
                                                                                break;
                                                                            case 147: case 148: case 171: case 324: case 509: case 569:
                                                                                MustPlayId.add(38);//Округ -- Советская
                                                                                break;
                                                                            case 154: case 244: case 380: case 461: case 508: case 531: case 577: case 756: case 815:
                                                                                MustPlayId.add(44);//Округ -- Залютино
                                                                                break;
                                                                            case 164: case 248: case 635: case 704: case 734:
                                                                                MustPlayId.add(65);//Округ -- Филипповка
                                                                                break;
                                                                            case 166: case 247: case 452: case 500: case 633: case 706:
                                                                                MustPlayId.add(56);//Округ -- Дикановка
                                                                                break;
                                                                            case 224: case 523: case 692:
                                                                                MustPlayId.add(64);//Округ -- Университет
                                                                                break;
                                                                            case 229: case 314:
                                                                                MustPlayId.add(41);//Округ -- Верхний центр
                                                                                break;
                                                                            case 246: case 384: case 707: case 746: case 804:
                                                                                MustPlayId.add(52);
                                                                                break;
                                                                            case 251: case 541: case 583: case 656: case 657: case 729:
                                                                                MustPlayId.add(76);
                                                                                break;
                                                                            case 316: case 373: case 731:
                                                                                MustPlayId.add(50);//Округ -- Артема
                                                                                break;
                                                                            case 336: case 469:
                                                                                MustPlayId.add(72);//Округ -- Докучаево
                                                                                break;
                                                                            case 379: case 404: case 405: case 665: case 710: case 800:
                                                                                MustPlayId.add(51);//Округ -- Левада
                                                                                break;
                                                                            case 386: case 406: case 807:
                                                                                MustPlayId.add(42);//Округ -- Вокзал
                                                                                break;
                                                                            case 395: case 561: case 717: case 794:
                                                                                MustPlayId.add(61);//Округ -- Пески
                                                                                break;
                                                                            case 426: case 476: case 551: case 666: case 716: case 721: case 789:
                                                                                MustPlayId.add(54);
                                                                                break;
                                                                            case 431: case 470: case 579: case 757: case 778:
                                                                                MustPlayId.add(55);//Округ -- горизонт
                                                                                break;
                                                                            case 433: case 788:
                                                                                MustPlayId.add(53);//Округ -- Больница
                                                                                break;
                                                                            case 440: case 741: case 810:
                                                                                MustPlayId.add(57);//Округ -- Гуковского
                                                                                break;
                                                                            case 448: case 535: case 573: case 711: case 801:
                                                                                MustPlayId.add(63);//Округ -- Рудневка
                                                                                break;
                                                                            case 455: case 504: case 755: case 816:
                                                                                MustPlayId.add(62);//Округ -- Песочин
                                                                                break;
                                                                            case 456: case 753:
                                                                                MustPlayId.add(58);//Округ -- Иван
                                                                                break;
                                                                            case 468:
                                                                                MustPlayId.add(68);//Округ -- безлюдовка
                                                                                break;
                                                                            case 480:
                                                                                MustPlayId.add(73);//Округ -- Гуково
                                                                                break;
                                                                            case 481:
                                                                                MustPlayId.add(74);
                                                                                break;
                                                                            case 494:
                                                                                MustPlayId.add(67);//Округ -- автовокзал
                                                                                break;
                                                                            case 510: case 516: case 553: case 592:
                                                                                MustPlayId.add(77);//Округ -- Студенческая
                                                                                break;
                                                                            case 518:
                                                                                MustPlayId.add(79);//Округ -- Уборевича
                                                                                break;
                                                                            case 520: case 590: case 644: case 645: case 663: case 809:
                                                                                MustPlayId.add(83);//Округ -- Шишковка
                                                                                break;
                                                                            case 524:
                                                                                MustPlayId.add(66);//Округ -- Неотложка
                                                                                break;
                                                                            case 543: case 581: case 641:
                                                                                MustPlayId.add(81);//Округ -- Фрунзе
                                                                                break;
                                                                            case 547:
                                                                                MustPlayId.add(75);//Округ -- Комунальная
                                                                                break;
                                                                            case 550:
                                                                                MustPlayId.add(80);//Округ -- Ферганская
                                                                                break;
                                                                            case 552:
                                                                                MustPlayId.add(69);//Округ -- Гарибальди
                                                                                break;
                                                                            case 554: case 735: case 796:
                                                                                MustPlayId.add(78);//Округ -- Тюринка
                                                                                break;
                                                                            case 564:
                                                                                MustPlayId.add(71);//Округ -- Даффи
                                                                                break;
                                                                            case 568:
                                                                                MustPlayId.add(70);//Округ -- Госпром
                                                                                break;
                                                                            case 574:
                                                                                MustPlayId.add(82);//Округ -- цирк
                                                                                break;
                                                                            default:
                                                                                MustPlayId.add(0);
                                                                                break;
                                                                        }
                                                                    }

                                                                    // Playback runs on this poll thread and sleeps 2.5 s
                                                                    // after the bell and 2.5 s after the district sound,
                                                                    // so each entry holds the poll for 5 s while the
                                                                    // overlay is already open. An InterruptedException
                                                                    // from the sleeps ends playback quietly.
                                                                    if (!MustPlayId.isEmpty()) {
                                                                        try {

                                                                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                                            float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                                            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                                            float volume = actualVolume / maxVolume;

                                                                            for (int intId : MustPlayId) {
                                                                                // Key 86 is the bell that comes before the
                                                                                // announcement. It plays only with sound enabled and
                                                                                // all 93 keys present.
                                                                                if (blnEnableSound && soundPoolMap.size()==intSoundPoolSize) {
                                                                                    soundPool.play(soundPoolMap.get(86), volume, volume, 1, 0, 1f);
                                                                                }
                                                                                Thread.sleep(2500);

                                                                                // The district sound plays only for keys above 0,
                                                                                // only when the server URL contains the fixed text
                                                                                // checked here, and only with sound enabled and the
                                                                                // full table present. Otherwise the 2.5 s pause
                                                                                // still passes in silence.
                                                                                if (intId>0&&strServerUrl.contains("kharkov")&&blnEnableSound&&soundPoolMap.size()==intSoundPoolSize) {
                                                                                    soundPool.play(soundPoolMap.get(intId), volume, volume, 1, 0, 1f);
                                                                                }

                                                                                Thread.sleep(2500);
                                                                            }
                                                                        } catch (Exception e) {
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        else {
                                                            // The order is too far away for the overlay, so the
                                                            // code falls back to the page-wide plain alert.
                                                            // Because OverlayOrders and RingedOrders are kept
                                                            // apart, this scan can also ring ids that were
                                                            // overlaid earlier but never rung.
                                                            Pattern p = Pattern.compile("confirm\\.php\\?order\\=(\\d+).*?\\=(\\d+)\">");
                                                            Matcher m = p.matcher(result);
                                                            while (m.find()) {
                                                                if (!RingedOrders.contains(m.group(1))) {
                                                                    RingedOrders.add(m.group(1));

                                                                    if (blnEnableSound) {
                                                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                                        float volume = actualVolume / maxVolume;

                                                                        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                                                                        toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE);

                                                                        soundPool.play(soundPoolMap.get(0), volume, volume, 1, 0, 1f);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Seeding lasts for one order-list page. The flag drops only
                                    // after a page that passed the title and marker checks, so an
                                    // error or a different page keeps it for the next poll.
                                    if (blnOverlayOrdersInitialize) {
                                        blnOverlayOrdersInitialize = false;
                                    }
                                }
//Сброс таксометра
                                if (result.contains("viprinali.wav")) {
                                    // Stop followed by clear ends the meter and zeroes its
                                    // counters. The broadcasts go to this service's own receivers
                                    // and are handled on the main thread.
                                    if (taximeter_allowdeny.equals("allow")) {
                                        Intent taximeterStop = new Intent("taximeter-stop");
                                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterStop);
                                        Intent taximeterClear = new Intent("taximeter-clear");
                                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterClear);
                                    }
                                }
//Вы на месте
                                if (result.contains("vinameste.wav")) {
                                    // Starts a fresh meter in client-wait mode only when the saved
                                    // state shows no running meter and zero drive time, so the
                                    // marker starts it once while it stays on the page. Any
                                    // counted trip blocks it until cleared. The stop, clear and
                                    // start intents are sent in that order, so counters are zeroed
                                    // before the start is handled.
                                    if (taximeter_allowdeny.equals("allow")) {
                                        SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
                                        if (!sharedPref.getBoolean("taximeter_enabled", false) && sharedPref.getFloat("taximeter_drivetimesec", 0)==0) {
                                            Intent taximeterStop = new Intent("taximeter-stop");
                                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterStop);
                                            Intent taximeterClear = new Intent("taximeter-clear");
                                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterClear);

                                            Intent taximeterStart = new Intent("taximeter-start");
                                            taximeterStart.putExtra("extra_taximeter_waitclient",true);
                                            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterStart);
                                        }
                                    }

                                    // Status sounds ignore blnEnableSound and play whenever all 93
                                    // keys are present. A marker left on the page replays its
                                    // sound on every poll.
                                    if (soundPoolMap.size()==intSoundPoolSize) {
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        float volume = actualVolume / maxVolume;
                                        soundPool.play(soundPoolMap.get(91), volume, volume, 1, 0, 1f);
                                    }
                                }
//Вы в пути
                                if (result.contains("vivputi.wav")) {
                                    // Ends client waiting through TaximeterMeetReceiver. The
                                    // intent is sent on every poll while the marker is present,
                                    // and once waiting is over the receiver only rewrites the same
                                    // saved values.
                                    if (taximeter_allowdeny.equals("allow")) {
                                        Intent taximeterMeet = new Intent("taximeter-meet");
                                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(taximeterMeet);
                                    }

                                    if (soundPoolMap.size()==intSoundPoolSize) {
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        float volume = actualVolume / maxVolume;
                                        soundPool.play(soundPoolMap.get(92), volume, volume, 1, 0, 1f);
                                    }
                                }
//Подтверждение заказа
                                if (result.contains("confaccept.php")) {
                                    if (soundPoolMap.size()==intSoundPoolSize) {
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        float volume = actualVolume / maxVolume;
                                        soundPool.play(soundPoolMap.get(49), volume, volume, 1, 0, 1f);
                                    }
                                }
//Сообщение
                                if (result.contains("<title>Сообщение</title>")) {
                                    if (soundPoolMap.size()==intSoundPoolSize) {
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        float volume = actualVolume / maxVolume;
                                        soundPool.play(soundPoolMap.get(84), volume, volume, 1, 0, 1f);
                                    }
                                }
//Текущий заказ аннулирован
                                if (result.contains("close.php")) {
                                    if (soundPoolMap.size()==intSoundPoolSize) {
                                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        float volume = actualVolume / maxVolume;
                                        soundPool.play(soundPoolMap.get(48), volume, volume, 1, 0, 1f);
                                    }
                                }
//Текущий тариф таксометра
                                for (Element element : elements) {
                                    if (element.toString().contains("taximetertariff")) {
                                        if (taximeter_allowdeny.equals("allow") && !element.attr("content").equals(strTaximeterTariff)) {
                                            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
                                            // Same no-trip test as the waiting start above, read
                                            // from the committed preferences.
                                            if (!sharedPref.getBoolean("taximeter_enabled", false) && sharedPref.getFloat("taximeter_drivetimesec", 0)==0) {
                                                // strTaximeterTariff is updated before parsing. If
                                                // the content has fewer than ten fields or a field
                                                // that is not a number, parsing throws after this
                                                // line, and that text is not tried again until it
                                                // changes.
                                                strTaximeterTariff = element.attr("content");

                                                String[] data = strTaximeterTariff.split(";");

                                                taximeter_tariffname = data[0];
                                                taximeter_minfarekm = Float.parseFloat(data[1]);
                                                taximeter_minfaresumm = Float.parseFloat(data[2]);
                                                taximeter_incityfare = Float.parseFloat(data[3]);
                                                taximeter_outcityfare = Float.parseFloat(data[4]);
                                                taximeter_stayincityfare = Float.parseFloat(data[5]);
                                                taximeter_stayoutcityfare = Float.parseFloat(data[6]);
                                                taximeter_placesumm = Float.parseFloat(data[7]);
                                                taximeter_clientfirstredialmin = Float.parseFloat(data[8]);
                                                taximeter_calcstayafterstopmin = Float.parseFloat(data[9]);

                                                // Saved with commit, which writes synchronously on
                                                // this worker thread; onCreate reads the same keys
                                                // back.
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("taximeter_tariffname", taximeter_tariffname);
                                                editor.putFloat("taximeter_minfarekm", taximeter_minfarekm);
                                                editor.putFloat("taximeter_minfaresumm", taximeter_minfaresumm);
                                                editor.putFloat("taximeter_incityfare", taximeter_incityfare);
                                                editor.putFloat("taximeter_outcityfare", taximeter_outcityfare);
                                                editor.putFloat("taximeter_stayincityfare", taximeter_stayincityfare);
                                                editor.putFloat("taximeter_stayoutcityfare", taximeter_stayoutcityfare);
                                                editor.putFloat("taximeter_placesumm", taximeter_placesumm);
                                                editor.putFloat("taximeter_clientfirstredialmin", taximeter_clientfirstredialmin);
                                                editor.putFloat("taximeter_calcstayafterstopmin", taximeter_calcstayafterstopmin);
                                                editor.commit();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Catches everything from the network, the parsing and the sleeps. The
                            // poll is abandoned, but the loop continues on schedule because the
                            // main handler already posted the next run.
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            // Reschedules on every run, even when not polling, so status changes are noticed
            // within intRefreshRate ms until onDestroy removes the callback.
            handler.postDelayed(this,intRefreshRate);
        }
    };

    /**
     * Applies app-status updates. Every field is overwritten from the broadcast, null included for
     * a missing extra, and the order sets are cleared with seeding turned on, so orders already on
     * the page when the update arrives do not ring. This is the only place strAppCookies is set.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAppName = intent.getStringExtra("extra_app_name");
            String strAppVersion = intent.getStringExtra("extra_app_version");
            String strAppStatus = intent.getStringExtra("extra_app_status");
            String strAppCookies = intent.getStringExtra("extra_app_cookies");
            String strCityName = intent.getStringExtra("extra_city_name");
            String strCitySector = intent.getStringExtra("extra_city_sector");
            String strServiceName = intent.getStringExtra("extra_service_name");
            String strServerUrl = intent.getStringExtra("extra_server_url");
            String strLogin = intent.getStringExtra("extra_driver_login");
            String strPassword = intent.getStringExtra("extra_driver_password");
            String strCallSign = intent.getStringExtra("extra_driver_callsign");
            String strLatitude = intent.getStringExtra("extra_driver_latitude");
            String strLongitude = intent.getStringExtra("extra_driver_longitude");
            Boolean blnEnableSound = intent.getBooleanExtra("extra_sound_enabled", true);
            Boolean blnAutoPosition = intent.getBooleanExtra("extra_driver_autoposition", false);

            blnOverlayOrdersInitialize = true;
            OverlayOrders.clear();
            RingedOrders.clear();
            MustPlayId.clear();

            ForegroundService.this.strAppName = strAppName;
            ForegroundService.this.strAppVersion = strAppVersion;
            ForegroundService.this.strAppStatus = strAppStatus;
            ForegroundService.this.strAppCookies = strAppCookies;
            ForegroundService.this.strCityName = strCityName;
            ForegroundService.this.strCitySector = strCitySector;
            ForegroundService.this.strServiceName = strServiceName;
            ForegroundService.this.strServerUrl = strServerUrl;
            ForegroundService.this.strLogin = strLogin;
            ForegroundService.this.strPassword = strPassword;
            ForegroundService.this.strCallSign = strCallSign;
            // The app's position replaces the current fix until the next listener update.
            ForegroundService.this.curLat = strLatitude;
            ForegroundService.this.curLong = strLongitude;
            ForegroundService.this.blnEnableSound = blnEnableSound;
        }
    };

    /**
     * Last server tariff text applied, ten zero fields at start, compared with the tariff meta on
     * each poll. TaximeterTariffReceiver does not update it.
     */
    String strTaximeterTariff = "0;0;0;0;0;0;0;0;0;0";
    /**
     * Gate for all taximeter work: the timer, the listener and the poller's meter commands act
     * only when this equals "allow", and any other value freezes the meter. It is set from the
     * start intent and by TaximeterAllowDenyReceiver.
     */
    String taximeter_allowdeny = "deny";
    String taximeter_tariffname;
    /**
     * Tariff as used by getPrice and the countdown: minfarekm in-city kilometres are covered by
     * minfaresumm, incityfare and outcityfare are per kilometre, the stay fares are per minute of
     * standing, placesumm is a flat addition, and the two *min values are grace periods in
     * minutes.
     */
    float taximeter_minfarekm;
    float taximeter_minfaresumm;
    float taximeter_incityfare;
    float taximeter_outcityfare;
    float taximeter_stayincityfare;
    float taximeter_stayoutcityfare;
    float taximeter_placesumm;
    float taximeter_clientfirstredialmin;
    float taximeter_calcstayafterstopmin;
    /**
     * Result of the last getPrice call; the timer recomputes it each tick while the gate is open.
     */
    float taximeter_price = 0;
    /**
     * Latest GPS speed in m/s; it is saved to preferences as km/h (× 3.6).
     */
    float taximeter_speed = 0;
    /**
     * Trip counters: kilometres inside and outside the city polygon, seconds charged as standing
     * inside and outside, and seconds the meter has been enabled.
     */
    float taximeter_distincitykm = 0;
    float taximeter_distoutcitykm = 0;
    float taximeter_stayincitysec = 0;
    float taximeter_stayoutcitysec = 0;
    float taximeter_drivetimesec = 0;
    /**
     * Countdown of free standing time in seconds, reduced by one for each second of zero speed.
     * Standing is charged only once it is below 0. 180 is the cleared value.
     */
    float taximeter_waittime = 180;
    /**
     * True from a start in client-wait mode until the meet broadcast; no distance is added while
     * it is set.
     */
    boolean taximeter_waitclient = false;
    /**
     * Bearing in degrees of the newest fix and of the last accepted segment; their difference
     * detects turns.
     */
    float taximeter_bearing = 0;
    float taximeter_oldbearing = 0;
    /**
     * GPS accuracy in metres of the newest fix, and the distance in metres from the anchor to that
     * fix.
     */
    float taximeter_accuracy = 0;
    float taximeter_shortdst = 0;
    /**
     * Movement flags with hysteresis, for the current tick and the previous tick.
     */
    boolean taximeter_movement = false;
    boolean taximeter_oldmovement = false;
    /**
     * taximeter_location is the newest fix; taximeter_oldlocation is the anchor of the last
     * accepted segment, and distance is measured from it.
     */
    public Location taximeter_location, taximeter_oldlocation;
    boolean taximeter_enabled = false;
    /**
     * True after a fix; false after 5 minutes without one or when the provider is disabled. It is
     * saved each tick.
     */
    boolean taximeter_gpssignal = false;
    /**
     * Coordinates of the latest taximeter fix, which the polygon tests use. Being static, they are
     * shared by the class rather than owned by one instance.
     */
    public static double taximeter_latitude = 0, taximeter_longitude = 0;
    /**
     * Result of the last polygon test, saved each tick.
     */
    boolean taximeter_insidecity = true;
    /**
     * elapsedRealtime of the last taximeter fix. It is 0 before any fix, which the timer treats as
     * no signal once the device has been up more than 5 minutes.
     */
    long taximeter_lastgpstime = 0;
    /**
     * Runs taximeter_timer on the main thread, the same thread as the receivers and the listener
     * callbacks that change its fields.
     */
    Handler taximeter_handler = new Handler();

    /**
     * Fare = minimum fare + in-city km beyond the included kilometres × in-city rate + out-of-city
     * km × out-of-city rate + standing seconds × per-minute rate / 60, inside and outside, + place
     * sum. Example: minfarekm 3, minfaresumm 50, in-city 10, out-of-city 15, 5 km in town, 2 km
     * out, 120 s standing in town at 2 per minute, placesumm 0 → 50 + 20 + 30 + 4 = 104. With 2 km
     * in town the first branch applies and gives 84.
     */
    public float getPrice(float minfarekm, float minfaresumm, float incityfare, float outcityfare, float distincitykm, float distoutcitykm, float stayincityfare, float stayoutcityfare, float stayincitysec, float stayoutcitysec, float placesumm) {
        float resultsumm;
        // The included kilometres offset in-city distance only; out-of-city distance is charged in
        // full in both branches, and at exactly minfarekm nothing extra is added.
        if (distincitykm<=minfarekm) {
            resultsumm = minfaresumm + (distoutcitykm*outcityfare) + (stayincitysec*(stayincityfare/60)) + (stayoutcitysec*(stayoutcityfare/60)) + placesumm;
        }
        else {
            resultsumm = minfaresumm + ((distincitykm-minfarekm)*incityfare) + (distoutcitykm*outcityfare) + (stayincitysec*(stayincityfare/60)) + (stayoutcitysec*(stayoutcityfare/60)) + placesumm;
        }
        return resultsumm;
    }

    /**
     * One-second tick of the meter on the main handler. While the gate is open it ages the GPS
     * signal, charges standing time or distance when enabled, recomputes the price and commits the
     * full state, whether the meter is enabled or not. Each tick counts as one second, so drive
     * and standing times are tick counts, not measured clock time.
     */
    private Runnable taximeter_timer = new Runnable() {
        public void run() {
            // The gate is checked on every tick, and the repost at the end runs either way, so
            // switching to "allow" takes effect within a second.
            if (taximeter_allowdeny.equals("allow")) {
                SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Нет GPS-сигнала более 5 минут
                if (SystemClock.elapsedRealtime() - taximeter_lastgpstime > 300000) {
                    taximeter_gpssignal = false;
                    taximeter_speed = 0;
                }

                if (taximeter_enabled) {
                    // Zero speed counts as standing, and any nonzero reading, however small, goes
                    // to the distance branch. Multiplying by 3.6 converts m/s to km/h and does not
                    // change the zero test.
                    if (taximeter_speed*3.6f==0) {
                        taximeter_waittime -= 1;

                        // Standing is charged only after the free countdown runs out. Example:
                        // waittime 300 reaches 0 after 300 standing ticks and -1 at tick 301, the
                        // first charged second. The countdown keeps falling below 0 until an
                        // accepted segment, a start or a meet resets it.
                        if (taximeter_waittime<0) {
                                Point point = new Point(taximeter_latitude, taximeter_longitude);

                                // Standing counts as in town when no polygon is configured or the
                                // polygon contains the last fix. The empty-text test comes first,
                                // so the polygon is not touched when it was never built.
                                if (strCitySector.equals("") || plgSectorCity.contains(point)) {
                                    taximeter_insidecity = true;
                                    taximeter_stayincitysec += 1;
                                }
                                else {
                                    taximeter_insidecity = false;
                                    taximeter_stayoutcitysec += 1;
                                }
                        }
                    }
                    else {
                        // Distance is counted only after client waiting ends and once both an
                        // anchor and a new fix exist.
                        if (!taximeter_waitclient && taximeter_location!=null && taximeter_oldlocation!=null) {
                            // Measured from the anchor, not from the previous tick. A rejected
                            // segment leaves the anchor in place, so small steps add up until one
                            // is accepted. Example: accuracy 8 m gives a threshold of 18 m; with
                            // no stop or turn, 15 m from the anchor is rejected, and the next
                            // tick's 25 m is accepted and adds 0.025 km.
                            taximeter_shortdst = taximeter_oldlocation.distanceTo(taximeter_location);
                            // The old flag takes the previous tick's state before the hysteresis
                            // update, so the stop test below compares the two.
                            taximeter_oldmovement = taximeter_movement;

                            // Hysteresis on m/s: movement ends below 5 (18 km/h) and begins above
                            // 15 (54 km/h). Between those speeds the flag keeps its previous
                            // value.
                            if (taximeter_oldmovement && taximeter_speed<5) taximeter_movement = false;
                            else if (!taximeter_oldmovement && taximeter_speed>15) taximeter_movement = true;

                            // Дистанция учитывается, если сдвиг больше точности GPS, при остановке или при смене направления
                            boolean blnAcceptSegment = false;
                            if (taximeter_shortdst>(taximeter_accuracy+10)) blnAcceptSegment = true;
                            if (taximeter_oldmovement && !taximeter_movement) blnAcceptSegment = true;
                            // The turn test is a plain difference in degrees; for example, 355 and
                            // 5 give 350, which also counts as a turn.
                            if (taximeter_movement && Math.abs(taximeter_bearing - taximeter_oldbearing)>15) blnAcceptSegment = true;

                            if (blnAcceptSegment) {
                                // An accepted segment restarts the free standing countdown from
                                // the after-stop grace in seconds; for example, 1 minute gives 60.
                                taximeter_waittime = taximeter_calcstayafterstopmin*60;
                                // The segment is credited to in-city or out-of-city kilometres
                                // according to the newest fix. In every case the anchor, bearing
                                // and movement flag move to the current values.
                                if (!strCitySector.equals("")) {
                                    Point point = new Point(taximeter_latitude, taximeter_longitude);

                                    if (plgSectorCity.contains(point)) {
                                        taximeter_insidecity = true;
                                        taximeter_distincitykm += taximeter_shortdst/1000;

                                        taximeter_oldmovement = taximeter_movement;
                                        taximeter_oldbearing = taximeter_bearing;
                                        taximeter_oldlocation = taximeter_location;
                                    }
                                    else {
                                        taximeter_insidecity = false;
                                        taximeter_distoutcitykm += taximeter_shortdst/1000;

                                        taximeter_oldmovement = taximeter_movement;
                                        taximeter_oldbearing = taximeter_bearing;
                                        taximeter_oldlocation = taximeter_location;
                                    }
                                }
                                else {
                                    taximeter_insidecity = true;
                                    taximeter_distincitykm += taximeter_shortdst/1000;

                                    taximeter_oldmovement = taximeter_movement;
                                    taximeter_oldbearing = taximeter_bearing;
                                    taximeter_oldlocation = taximeter_location;
                                }


                            }
                        }
                    }

                    // Counts every enabled second, whether standing or moving, client waiting
                    // included.
                    taximeter_drivetimesec += 1;

                    // Saved as km/h; the stop and clear receivers save 0.
                    editor.putFloat("taximeter_speed", taximeter_speed*3.6f);
                }
                // Price and the rest of the state are committed on every tick while the gate is
                // open, so the saved values trail the fields by at most one tick.
                taximeter_price = getPrice(taximeter_minfarekm, taximeter_minfaresumm, taximeter_incityfare, taximeter_outcityfare, taximeter_distincitykm, taximeter_distoutcitykm, taximeter_stayincityfare, taximeter_stayoutcityfare, taximeter_stayincitysec, taximeter_stayoutcitysec, taximeter_placesumm);
                editor.putBoolean("taximeter_gpssignal", taximeter_gpssignal);
                editor.putBoolean("taximeter_insidecity", taximeter_insidecity);
                editor.putString("taximeter_tariffname", taximeter_tariffname);
                editor.putFloat("taximeter_price", taximeter_price);
                editor.putFloat("taximeter_distincitykm", taximeter_distincitykm);
                editor.putFloat("taximeter_distoutcitykm", taximeter_distoutcitykm);
                editor.putFloat("taximeter_stayincitysec", taximeter_stayincitysec);
                editor.putFloat("taximeter_stayoutcitysec", taximeter_stayoutcitysec);
                editor.putFloat("taximeter_drivetimesec", taximeter_drivetimesec);
                editor.putFloat("taximeter_waittime", taximeter_waittime);
                editor.putBoolean("taximeter_waitclient", taximeter_waitclient);
                editor.commit();

            }

            //Повторное выполнение данной функции через интервал
            taximeter_handler.postDelayed(taximeter_timer, 1000);
        }
    };

    /**
     * Changes the taximeter gate and saves it under taximeter_allowdeny. onCreate does not read
     * that key back, so after a restart the gate comes only from the start intent.
     */
    private BroadcastReceiver TaximeterAllowDenyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taximeter_allowdeny = intent.getStringExtra("extra_taximeter_allowdeny");

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("taximeter_allowdeny", taximeter_allowdeny);
            editor.commit();
        }
    };

    /**
     * Replaces the tariff from float extras, using 0 for any missing one, and saves it. Unlike the
     * poller's tariff path it also applies during a trip, and the next tick prices the whole trip
     * so far at the new rates.
     */
    private BroadcastReceiver TaximeterTariffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taximeter_tariffname = intent.getStringExtra("extra_taximeter_tariffname");
            taximeter_minfarekm = intent.getFloatExtra("extra_taximeter_minfarekm", 0);
            taximeter_minfaresumm = intent.getFloatExtra("extra_taximeter_minfaresumm", 0);
            taximeter_incityfare = intent.getFloatExtra("extra_taximeter_incityfare", 0);
            taximeter_outcityfare = intent.getFloatExtra("extra_taximeter_outcityfare", 0);
            taximeter_stayincityfare = intent.getFloatExtra("extra_taximeter_stayincityfare", 0);
            taximeter_stayoutcityfare = intent.getFloatExtra("extra_taximeter_stayoutcityfare", 0);
            taximeter_placesumm = intent.getFloatExtra("extra_taximeter_placesumm", 0);
            taximeter_clientfirstredialmin = intent.getFloatExtra("extra_taximeter_clientfirstredialmin", 0);
            taximeter_calcstayafterstopmin = intent.getFloatExtra("extra_taximeter_calcstayafterstopmin", 0);

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("taximeter_tariffname", taximeter_tariffname);
            editor.putFloat("taximeter_minfarekm", taximeter_minfarekm);
            editor.putFloat("taximeter_minfaresumm", taximeter_minfaresumm);
            editor.putFloat("taximeter_incityfare", taximeter_incityfare);
            editor.putFloat("taximeter_outcityfare", taximeter_outcityfare);
            editor.putFloat("taximeter_stayincityfare", taximeter_stayincityfare);
            editor.putFloat("taximeter_stayoutcityfare", taximeter_stayoutcityfare);
            editor.putFloat("taximeter_placesumm", taximeter_placesumm);
            editor.putFloat("taximeter_clientfirstredialmin", taximeter_clientfirstredialmin);
            editor.putFloat("taximeter_calcstayafterstopmin", taximeter_calcstayafterstopmin);
            editor.commit();
        }
    };

    /**
     * Feeds the meter from 2 s GPS fixes while the gate is "allow". It stamps the time used by the
     * 5-minute signal check and stores the coordinates, speed, bearing and accuracy that the timer
     * reads. Fixes arriving while the gate is closed are dropped, not queued.
     */
    private class TaximeterListener implements android.location.LocationListener {
        @Override
        public void onLocationChanged(Location newLoc) {
            if (taximeter_allowdeny.equals("allow")) {
                taximeter_lastgpstime = SystemClock.elapsedRealtime();
                taximeter_latitude = newLoc.getLatitude();
                taximeter_longitude = newLoc.getLongitude();
                taximeter_speed = newLoc.getSpeed();
                taximeter_bearing = newLoc.getBearing();
                taximeter_accuracy = newLoc.getAccuracy();
                taximeter_location = newLoc;
                // An enabled meter with no anchor takes this fix as its anchor, so the trip's
                // first segment starts at zero distance.
                if (taximeter_enabled && taximeter_oldlocation==null) taximeter_oldlocation = taximeter_location;
                taximeter_gpssignal = true;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider turned off: the signal flag and speed are cleared and saved at once instead
            // of on the next tick.
            if (taximeter_allowdeny.equals("allow")) {
                taximeter_gpssignal = false;
                taximeter_speed = 0;

                SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("taximeter_gpssignal", taximeter_gpssignal);
                editor.putFloat("taximeter_speed", taximeter_speed);
                editor.commit();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Enables the meter. In client-wait mode the free countdown is the client grace period,
     * otherwise the after-stop grace, both converted from minutes to seconds; for example,
     * clientfirstredialmin 5 gives 300 s. Counters are not reset here; the poller sends
     * taximeter-clear before it sends a start.
     */
    private BroadcastReceiver TaximeterStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taximeter_waitclient = intent.getBooleanExtra("extra_taximeter_waitclient", false);

            if (taximeter_waitclient) {
                taximeter_waittime = taximeter_clientfirstredialmin*60;
            }
            else {
                taximeter_waittime = taximeter_calcstayafterstopmin*60;
            }

            taximeter_enabled = true;

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("taximeter_waittime", taximeter_waittime);
            editor.putBoolean("taximeter_waitclient", taximeter_waitclient);
            editor.putBoolean("taximeter_enabled", taximeter_enabled);
            editor.commit();
        }
    };

    /**
     * Ends client waiting. If waiting had already become charged (countdown below 0), the in-city
     * flag is refreshed from the last fix. The countdown then restarts from the after-stop grace.
     * When waiting is already over, the receiver only rewrites the saved values.
     */
    private BroadcastReceiver TaximeterMeetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (taximeter_waitclient) {
                if (taximeter_waittime<0) {
                    Point point = new Point(taximeter_latitude, taximeter_longitude);
                    if (strCitySector.equals("") || plgSectorCity.contains(point)) {
                        taximeter_insidecity = true;
                    }
                    else {
                        taximeter_insidecity = false;
                    }
                }

                taximeter_waitclient = false;
                taximeter_waittime = taximeter_calcstayafterstopmin*60;
            }

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("taximeter_waittime", taximeter_waittime);
            editor.putBoolean("taximeter_waitclient", taximeter_waitclient);
            editor.commit();
        }
    };

    /**
     * Disables the meter but keeps every counter, so the price stays where it was. The timer stops
     * adding standing time, distance and drive time until the next start.
     */
    private BroadcastReceiver TaximeterStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taximeter_enabled = false;
            taximeter_speed = 0;

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("taximeter_enabled", taximeter_enabled);
            editor.putFloat("taximeter_speed", taximeter_speed);
            editor.commit();
        }
    };

    /**
     * Resets the trip to its starting state and disables the meter. The null locations make the
     * first fix after the next start the new anchor. The tariff is kept, and the recomputed price
     * with zero distance and time is minfaresumm + placesumm when minfarekm is not negative; for
     * example, 50 + 0 = 50.
     */
    private BroadcastReceiver TaximeterClearReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taximeter_enabled = false;
            taximeter_speed = 0;
            taximeter_distincitykm = 0;
            taximeter_distoutcitykm = 0;
            taximeter_stayincitysec = 0;
            taximeter_stayoutcitysec = 0;
            taximeter_drivetimesec = 0;
            taximeter_waittime = 180;
            taximeter_waitclient = false;
            taximeter_bearing = 0;
            taximeter_oldbearing = 0;
            taximeter_accuracy = 0;
            taximeter_shortdst = 0;
            taximeter_movement = false;
            taximeter_oldmovement = false;

            taximeter_location = null;
            taximeter_oldlocation = null;

            taximeter_price = getPrice(taximeter_minfarekm, taximeter_minfaresumm, taximeter_incityfare, taximeter_outcityfare, taximeter_distincitykm, taximeter_distoutcitykm, taximeter_stayincityfare, taximeter_stayoutcityfare, taximeter_stayincitysec, taximeter_stayoutcitysec, taximeter_placesumm);

            SharedPreferences sharedPref = getSharedPreferences("taximeter", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("taximeter_enabled", taximeter_enabled);
            editor.putFloat("taximeter_price", taximeter_price);
            // Speed is 0 at this point, so 0 km/h is saved, as in the stop receiver.
            editor.putFloat("taximeter_speed", taximeter_speed*3.6f);
            editor.putFloat("taximeter_distincitykm", taximeter_distincitykm);
            editor.putFloat("taximeter_distoutcitykm", taximeter_distoutcitykm);
            editor.putFloat("taximeter_stayincitysec", taximeter_stayincitysec);
            editor.putFloat("taximeter_stayoutcitysec", taximeter_stayoutcitysec);
            editor.putFloat("taximeter_drivetimesec", taximeter_drivetimesec);
            editor.putFloat("taximeter_waittime", taximeter_waittime);
            editor.putBoolean("taximeter_waitclient", taximeter_waitclient);
            editor.commit();
        }
    };
}
