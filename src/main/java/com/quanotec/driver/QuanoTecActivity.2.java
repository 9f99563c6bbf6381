package com.quanotec.driver;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuanoTecActivity extends AppCompatActivity {

    public ProgressDialog pd;

    /**
     * The tab handlers check this flag together with the switch state before they switch tabs.
     */
    boolean blnDriverAppWorkType = false;

    private SwitchCompat swcSwichCompat;

    /**
     * Static, so it is shared by every instance. Every request URL built in this class starts with
     * it.
     */
    public static String strServerUrl = "";

    SoundPool soundPool;
    HashMap<Integer, Integer> soundPoolMap;

    private DrawerLayout mDrawer;
    private Toolbar toolbar2;
    private NavigationView nvDrawer;

    boolean blnEnableSound = true;

    private RelativeLayout mainLayot;
    TextView tvwinfo;

    /**
     * Static, so every handler here and any other class using it drive the same WebView.
     */
    public static WebView wv;

    private RelativeLayout toolbar;

    private RelativeLayout progbar;
    private RelativeLayout infobar;

    private ProgressBar pbRefreshProgress;

    private ListView listView;
    private OrdersAdapter ordersAdapter;
    private List<Order> orders;

    private LinearLayout typebar;

    private ImageView soundIcon, gpsIcon, themeIcon, balIcon, leftMenu;
    private TextView gpsText;
    private LinearLayout prevBar,normBar;
    private LinearLayout prevLineBar,normLineBar;
    private TextView normOrdersText, prevOrdersText;
    private Button positionButton, flyButton;
    private TextView balance;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Orders swiped out of the list. The normal tab clears this list and asks the server for all
     * free orders again.
     */
    private List<Order> rejectedOrders = new ArrayList<>();

    final Context myApp = this;

    String curLat = "0";
    String curLong = "0";


    public boolean blnProgramStarted = false;

    /**
     * Decides whether toggling the switch also sends the autoposition request; see
     * onCheckedChanged.
     */
    boolean swcSwichCompatExecute = true;

    /**
     * Last previous-orders count seen. It starts at 0, so the first positive count fetched plays
     * the sound.
     */
    private long lngLastPreviousCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Installed before anything else so that exceptions thrown later in onCreate reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new TryMe());

        pd = ProgressDialog.show(QuanoTecActivity.this, "", "Загрузка...", true);
        pd.show();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar2 = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar2);

        //Отображение кнопки
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        nvDrawer = (NavigationView) findViewById(R.id.nvView);

        // Setup drawer view
        setupDrawerContent(nvDrawer);

        //заблокировано свайпом
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//Disabled

        // Для версий выше Kitkat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        else // для более старых версий
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
            // загружаем в hashmap. Типа кеш..

            soundPoolMap = new HashMap<Integer, Integer>();

            // Only the constructor call belongs to the else above; the map is filled on every API
            // level. Keys 0 to 92 are the numbers the handlers pass to soundPoolMap.get, for
            // example 85 click, 87 laser, 89 previous. A key with no entry returns null, and
            // unboxing it for play throws. load works asynchronously, so play before a sample has
            // loaded produces no sound.
            soundPoolMap.put(0, soundPool.load(myApp,R.raw.beep,1));

            soundPoolMap.put(1, soundPool.load(myApp,R.raw.aeroport,1));
            soundPoolMap.put(2, soundPool.load(myApp,R.raw.alekseevka,1));
            soundPoolMap.put(3, soundPool.load(myApp,R.raw.balashevka,1));
            soundPoolMap.put(4, soundPool.load(myApp,R.raw.baraban,1));
            soundPoolMap.put(5, soundPool.load(myApp,R.raw.bavaria,1));
            soundPoolMap.put(6, soundPool.load(myApp,R.raw.centr,1));
            soundPoolMap.put(7, soundPool.load(myApp,R.raw.danilovka,1));
            soundPoolMap.put(8, soundPool.load(myApp,R.raw.gagarina,1));
            soundPoolMap.put(9, soundPool.load(myApp,R.raw.gd,1));
            soundPoolMap.put(10, soundPool.load(myApp,R.raw.gihar,1));
            soundPoolMap.put(11, soundPool.load(myApp,R.raw.gora,1));
            soundPoolMap.put(12, soundPool.load(myApp,R.raw.guki,1));
            soundPoolMap.put(13, soundPool.load(myApp,R.raw.guravlevka,1));
            soundPoolMap.put(14, soundPool.load(myApp,R.raw.holodnayagora,1));
            soundPoolMap.put(15, soundPool.load(myApp,R.raw.htz,1));
            soundPoolMap.put(16, soundPool.load(myApp,R.raw.konniyrinok,1));
            soundPoolMap.put(17, soundPool.load(myApp,R.raw.lisayagora,1));
            soundPoolMap.put(18, soundPool.load(myApp,R.raw.metallist,1));
            soundPoolMap.put(19, soundPool.load(myApp,R.raw.moskalevka,1));
            soundPoolMap.put(20, soundPool.load(myApp,R.raw.muzey,1));
            soundPoolMap.put(21, soundPool.load(myApp,R.raw.nauchnaya,1));
            soundPoolMap.put(22, soundPool.load(myApp,R.raw.nemishlya,1));
            soundPoolMap.put(23, soundPool.load(myApp,R.raw.nigniycentr,1));
            soundPoolMap.put(24, soundPool.load(myApp,R.raw.niz,1));
            soundPoolMap.put(25, soundPool.load(myApp,R.raw.noviedoma,1));
            soundPoolMap.put(26, soundPool.load(myApp,R.raw.odesskaya,1));
            soundPoolMap.put(27, soundPool.load(myApp,R.raw.osnova,1));
            soundPoolMap.put(28, soundPool.load(myApp,R.raw.plehanovskaya,1));
            soundPoolMap.put(29, soundPool.load(myApp,R.raw.polya,1));
            soundPoolMap.put(30, soundPool.load(myApp,R.raw.pushkinskaya,1));
            soundPoolMap.put(31, soundPool.load(myApp,R.raw.pyatihatki,1));
            soundPoolMap.put(32, soundPool.load(myApp,R.raw.rogan,1));
            soundPoolMap.put(33, soundPool.load(myApp,R.raw.sector,1));
            soundPoolMap.put(34, soundPool.load(myApp,R.raw.semetagey,1));
            soundPoolMap.put(35, soundPool.load(myApp,R.raw.sever,1));
            soundPoolMap.put(36, soundPool.load(myApp,R.raw.shevchenko,1));
            soundPoolMap.put(37, soundPool.load(myApp,R.raw.sortirovka,1));
            soundPoolMap.put(38, soundPool.load(myApp,R.raw.sovetskaya,1));
            soundPoolMap.put(39, soundPool.load(myApp,R.raw.ug,1));
            soundPoolMap.put(40, soundPool.load(myApp,R.raw.ugd,1));
            soundPoolMap.put(41, soundPool.load(myApp,R.raw.verhcentra,1));
            soundPoolMap.put(42, soundPool.load(myApp,R.raw.vokzal,1));
            soundPoolMap.put(43, soundPool.load(myApp,R.raw.yakira,1));
            soundPoolMap.put(44, soundPool.load(myApp,R.raw.zalutino,1));
            soundPoolMap.put(45, soundPool.load(myApp,R.raw.balance,1));
            soundPoolMap.put(46, soundPool.load(myApp,R.raw.doorbell,1));
            soundPoolMap.put(47, soundPool.load(myApp,R.raw.accepted,1));
            soundPoolMap.put(48, soundPool.load(myApp,R.raw.serena,1));
            soundPoolMap.put(49, soundPool.load(myApp,R.raw.confirm,1));
            soundPoolMap.put(50, soundPool.load(myApp,R.raw.artema,1));
            soundPoolMap.put(51, soundPool.load(myApp,R.raw.levada,1));
            soundPoolMap.put(52, soundPool.load(myApp,R.raw.novoganovo,1));
            soundPoolMap.put(53, soundPool.load(myApp,R.raw.bolnica,1));
            soundPoolMap.put(54, soundPool.load(myApp,R.raw.shessotvtoroy,1));
            soundPoolMap.put(55, soundPool.load(myApp,R.raw.gorizont,1));
            soundPoolMap.put(56, soundPool.load(myApp,R.raw.dikanevka,1));
            soundPoolMap.put(57, soundPool.load(myApp,R.raw.gukovskogo,1));
            soundPoolMap.put(58, soundPool.load(myApp,R.raw.ivan,1));
            soundPoolMap.put(59, soundPool.load(myApp,R.raw.kulinichi,1));
            soundPoolMap.put(60, soundPool.load(myApp,R.raw.malish,1));
            soundPoolMap.put(61, soundPool.load(myApp,R.raw.peski,1));
            soundPoolMap.put(62, soundPool.load(myApp,R.raw.pesochin,1));
            soundPoolMap.put(63, soundPool.load(myApp,R.raw.rudneva,1));
            soundPoolMap.put(64, soundPool.load(myApp,R.raw.universitet,1));
            soundPoolMap.put(65, soundPool.load(myApp,R.raw.philipovka,1));
            soundPoolMap.put(66, soundPool.load(myApp,R.raw.neotlogka,1));
            soundPoolMap.put(67, soundPool.load(myApp,R.raw.avtovokzal,1));
            soundPoolMap.put(68, soundPool.load(myApp,R.raw.bezludovka,1));
            soundPoolMap.put(69, soundPool.load(myApp,R.raw.garibaldi,1));
            soundPoolMap.put(70, soundPool.load(myApp,R.raw.gosprom,1));
            soundPoolMap.put(71, soundPool.load(myApp,R.raw.daffi,1));
            soundPoolMap.put(72, soundPool.load(myApp,R.raw.dokuchaevo,1));
            soundPoolMap.put(73, soundPool.load(myApp,R.raw.gukovo,1));
            soundPoolMap.put(74, soundPool.load(myApp,R.raw.komunrinok,1));
            soundPoolMap.put(75, soundPool.load(myApp,R.raw.komunalnaya,1));
            soundPoolMap.put(76, soundPool.load(myApp,R.raw.novozapodniy,1));
            soundPoolMap.put(77, soundPool.load(myApp,R.raw.studencheskaya,1));
            soundPoolMap.put(78, soundPool.load(myApp,R.raw.turinka,1));
            soundPoolMap.put(79, soundPool.load(myApp,R.raw.uborevicha,1));
            soundPoolMap.put(80, soundPool.load(myApp,R.raw.ferganskaya,1));
            soundPoolMap.put(81, soundPool.load(myApp,R.raw.frunze,1));
            soundPoolMap.put(82, soundPool.load(myApp,R.raw.cirk,1));
            soundPoolMap.put(83, soundPool.load(myApp,R.raw.shishkovka,1));
            soundPoolMap.put(84, soundPool.load(myApp,R.raw.message,1));
            soundPoolMap.put(85, soundPool.load(myApp,R.raw.click,1));
            soundPoolMap.put(86, soundPool.load(myApp,R.raw.overlaybell,1));
            soundPoolMap.put(87, soundPool.load(myApp,R.raw.laser,1));
            soundPoolMap.put(88, soundPool.load(myApp,R.raw.gong,1));
            soundPoolMap.put(89, soundPool.load(myApp,R.raw.previous,1));
            soundPoolMap.put(90, soundPool.load(myApp,R.raw.taximeteron,1));
            soundPoolMap.put(91, soundPool.load(myApp,R.raw.vinameste,1));
            soundPoolMap.put(92, soundPool.load(myApp,R.raw.vivputi,1));

        setTitle("");

        wv = (WebView) findViewById(R.id.wv);
        mainLayot = (RelativeLayout) findViewById(R.id.mainlayot);
        tvwinfo = (TextView) findViewById(R.id.tvwinfo);
        pbRefreshProgress = (ProgressBar) findViewById(R.id.refreshprogressbar);

        listView = (ListView) findViewById(R.id.list_view);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        typebar = (LinearLayout) findViewById(R.id.typebar);

        progbar = (RelativeLayout) findViewById(R.id.progbar);
        infobar = (RelativeLayout) findViewById(R.id.infobar);

        gpsIcon =  (ImageView) findViewById(R.id.gpsicon);
        gpsText = (TextView) findViewById(R.id.gpstext);

        soundIcon =  (ImageView) findViewById(R.id.soundicon);
        themeIcon =  (ImageView) findViewById(R.id.themeicon);
        balIcon =  (ImageView) findViewById(R.id.balicon);

        normOrdersText =  (TextView) findViewById(R.id.normalorders);
        prevOrdersText =  (TextView) findViewById(R.id.previousorders);

        prevBar =  (LinearLayout) findViewById(R.id.prevbar);
        normBar =  (LinearLayout) findViewById(R.id.normbar);
        prevBar =  (LinearLayout) findViewById(R.id.prevbar);

        normLineBar =  (LinearLayout) findViewById(R.id.normlinebar);
        prevLineBar =  (LinearLayout) findViewById(R.id.prevlinebar);

        flyButton =  (Button) findViewById(R.id.fly);

        balance =  (TextView) findViewById(R.id.balance);

        positionButton =  (Button) findViewById(R.id.position);

        swcSwichCompat =  (SwitchCompat) findViewById(R.id.switch_compat);

        leftMenu =  (ImageView) findViewById(R.id.leftmenu);

        ordersAdapter = new OrdersAdapter(this);
        ordersAdapter.setData(new ArrayList<Order>());

        listView.setAdapter(ordersAdapter);

        registerForContextMenu(leftMenu);

        leftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (blnEnableSound) {
                    AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    // The cast to float comes before the division; integer division would give 0
                    // for any volume below the maximum. A music volume of 6 out of 15 plays the
                    // sound at 0.4 on both channels.
                    float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Key 85 is R.raw.click. Priority 1, loop 0 plays it once, rate 1f is normal
                    // speed.
                    soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                }

                    // Swiping is locked closed, so this call, made from code, is what opens the
                    // drawer.
                    mDrawer.openDrawer(Gravity.START);

            }
        });


        // gpsText and gpsIcon open the same confirmation dialog; keep both handlers in sync.
        gpsText.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(myApp);
                    builder1.setMessage("Открыть настройки GPS ?");
                    builder1.setPositiveButton(
                            "Да",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    if (blnEnableSound) {
                                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                                    }

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                    builder1.setNegativeButton(
                            "Отмена",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    if (blnEnableSound) {
                                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                                    }

                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                }
                // Returning false lets the touch continue to the view's normal handling.
                return false;
            }
        });


        gpsIcon.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(myApp);
                    builder1.setMessage("Открыть настройки GPS ?");
                    builder1.setPositiveButton(
                            "Да",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    if (blnEnableSound) {
                                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                                    }

                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                    builder1.setNegativeButton(
                            "Отмена",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {

                                    if (blnEnableSound) {
                                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                                    }

                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder1.create();
                    alert11.show();

                }
                return false;
            }
        });

        soundIcon.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // blnEnableSound is not changed here. The request asks for the opposite of its
                    // current value. Inside this branch the flag is false, so the click sound does
                    // not play.
                    if (blnEnableSound == false){

                          if (blnEnableSound) {
                                AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                          }

                        wv.loadUrl(strServerUrl + "/driver/settings.php?enablesound=1");
                    }else{

                        if (blnEnableSound) {
                            AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                            float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                        }

                        wv.loadUrl(strServerUrl + "/driver/settings.php?enablesound=0");
                    }

                }
                return false;
            }
        });

        themeIcon.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    // The cast requires the list background to be a ColorDrawable; any other
                    // drawable throws ClassCastException. A black background counts as night mode
                    // on, so the request turns it off; any other colour turns it on.
                    if (((ColorDrawable) listView.getBackground()).getColor() == Color.parseColor("black")){

                        wv.loadUrl(strServerUrl + "/driver/settings.php?nightmode=0");

                    } else {

                        wv.loadUrl(strServerUrl + "/driver/settings.php?nightmode=1");

                    }

                }
                return false;
            }
        });

        normBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Tab taps are honoured when blnDriverAppWorkType is false, when the switch is
                    // hidden, or when it is on. prevBar uses the same condition; change both
                    // together.
                    if (blnDriverAppWorkType == false || (blnDriverAppWorkType == true && swcSwichCompat.getVisibility() == View.INVISIBLE) || (blnDriverAppWorkType == true && swcSwichCompat.isChecked())) {

                        if (blnEnableSound) {
                            AudioManager mgrClick = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            float volumeClick = (float) mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            soundPool.play(soundPoolMap.get(85), volumeClick, volumeClick, 1, 0, 1f);
                        }

                        // The tapped tab's line gets #5A7BA3 and the other gets #7DA5CC. prevBar
                        // uses the reverse pair, so the two handlers must stay mirrored.
                        prevLineBar.setBackgroundColor(Color.parseColor("#7DA5CC"));
                        normLineBar.setBackgroundColor(Color.parseColor("#5A7BA3"));

                        //Покажем скрытые заказы

                        if (rejectedOrders.size() > 0){

                            // Nothing happens unless at least one order has been swiped away. The
                            // local list is cleared and the server is asked for the full list with
                            // showhidden=1; pd is reused as the loading indicator.
                            pd.show();

                            //Сбрасываем заказы. теперь просто надо просто загрузить список всех свободных заказов. Он появится сам.
                            rejectedOrders.clear();

                            wv.loadUrl(strServerUrl + "/driver/index.php?showhidden=1");

                            if (blnEnableSound) {
                                AudioManager mgrClick = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                float volumeClick = (float) mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                soundPool.play(soundPoolMap.get(87), volumeClick, volumeClick, 1, 0, 1f);
                            }

                        }
                    }
                }

                return false;
            }
        });

        prevBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnDriverAppWorkType == false || (blnDriverAppWorkType == true && swcSwichCompat.getVisibility() == View.INVISIBLE) || (blnDriverAppWorkType == true && swcSwichCompat.isChecked())) {

                        normLineBar.setBackgroundColor(Color.parseColor("#7DA5CC"));
                        prevLineBar.setBackgroundColor(Color.parseColor("#5A7BA3"));

                        if (blnEnableSound) {
                            AudioManager mgrClick = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            float volumeClick = (float) mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            soundPool.play(soundPoolMap.get(85), volumeClick, volumeClick, 1, 0, 1f);
                        }

                        // The page load and the count fetch run in parallel; the count label
                        // updates whenever the fetch returns.
                        wv.loadUrl(strServerUrl + "/driver/previous.php");

                        // The request runs off the main thread, and the label update is posted
                        // with runOnUiThread because views may only be touched on the main thread.
                        // A failed request is only logged, leaving the label and the stored count
                        // unchanged.
                        new Thread() {
                            public void run() {
                                try {

                                    String strResponse = sendHttpGet(strServerUrl + "/driver/prevcount.php", getCookie(strServerUrl, "PHPSESSID").toString());

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            //Воспроизводим звук только в случае когда появился новый заказ.
                                            prevOrdersText.setText("ПРЕДВАРИТЕЛЬНЫЕ ("+strResponse+")");

                                            // The previous-orders sound plays only when the count
                                            // grows. Any other value, including a drop, becomes
                                            // the new baseline: 3 then 5 plays, 5 then 2 stays
                                            // silent, 2 then 3 plays again. The parse also
                                            // requires the response to be a plain whole number.
                                            if (Long.parseLong(strResponse) > lngLastPreviousCount){

                                                lngLastPreviousCount = Long.parseLong(strResponse);

                                                if (blnEnableSound) {

                                                    AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                                    float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                    soundPool.play(soundPoolMap.get(89),volumeClick,volumeClick,1,0,1f);

                                                }
                                            }else{

                                                lngLastPreviousCount = Long.parseLong(strResponse);

                                            }

                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();

                    }
                }

                return false;
            }
        });

        positionButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    // The button text serves as the state: text equal to R.string.position loads
                    // position.php, any other text loads parking.php.
                    if (positionButton.getText().equals(getString(R.string.position))){

                        wv.loadUrl(strServerUrl + "/driver/position.php");

                    }else{

                        wv.loadUrl(strServerUrl + "/driver/parking.php");

                    }

                }
                return false;
            }
        });

        flyButton.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    wv.loadUrl(strServerUrl + "/driver/confpolet.php");
                }
                return false;
            }
        });


        balIcon.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    wv.loadUrl(strServerUrl + "/driver/balance.php");
                }
                return false;
            }
        });

        balance.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    wv.loadUrl(strServerUrl + "/driver/balance.php");

                }
                return false;
            }
        });

        swcSwichCompat.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (swcSwichCompat.isChecked() == false) {

                        if (gpsText.getVisibility() == View.VISIBLE) {

                            if (blnEnableSound) {
                                AudioManager mgrClick = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                float volumeClick = (float) mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                soundPool.play(soundPoolMap.get(85), volumeClick, volumeClick, 1, 0, 1f);
                            }

                            // The shake starts a quarter of the text width to the right and slides
                            // back. For a 200 px wide gpsText that is 50 px. 135 ms per run with
                            // repeat count 2 gives three runs, about 405 ms.
                            TranslateAnimation translateAnimation = new TranslateAnimation(gpsText.getWidth() / 4, 0, 0, 0);

                            translateAnimation.setDuration(100 + 35);
                            translateAnimation.setRepeatCount(2);
                            gpsText.startAnimation(translateAnimation);

                            // Returning true consumes ACTION_DOWN, so the switch cannot be turned
                            // on while gpsText is showing; the text shakes instead. Every other
                            // case returns false and the switch toggles normally.
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        swcSwichCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == true) {

                    // onCheckedChanged also fires when the checked state is set from code. With
                    // swcSwichCompatExecute false, no autoposition request is sent, but the click
                    // sound and the prevcount fetch below still run.
                    if (swcSwichCompatExecute == true) {
                        new Thread() {
                            public void run() {
                                try {

                                    // curLat and curLong are sent exactly as stored; both are "0"
                                    // until something updates them.
                                    String strResponse = sendHttpGet(strServerUrl + "/driver/autoposition.php?lat="+curLat+"&long="+curLong, getCookie(strServerUrl, "PHPSESSID").toString());

                                    // Both branches reload index.php, so the page refreshes
                                    // whatever the server answers. Only an exception from the
                                    // request skips the reload.
                                    if (strResponse.equals("ok")) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                wv.loadUrl(strServerUrl + "/driver/index.php");

                                            }
                                        });

                                    } else {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                wv.loadUrl(strServerUrl + "/driver/index.php");
                                            }
                                        });

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();

                    }

                    AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // This click plays without checking blnEnableSound, unlike the other handlers;
                    // the same holds for the turn-off path below.
                    soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);

                    new Thread() {
                        public void run() {
                            try {

                                String strResponse = sendHttpGet(strServerUrl + "/driver/prevcount.php", getCookie(strServerUrl, "PHPSESSID").toString());

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        prevOrdersText.setText("ПРЕДВАРИТЕЛЬНЫЕ ("+strResponse+")");

                                        // Same counting rule as the previous-orders tab: sound 89
                                        // only when the server count is above the stored one,
                                        // otherwise the stored count simply follows the server, up
                                        // or down.
                                        if (Long.parseLong(strResponse) > lngLastPreviousCount){

                                            lngLastPreviousCount = Long.parseLong(strResponse);

                                            if (blnEnableSound) {

                                            AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                                            float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                            soundPool.play(soundPoolMap.get(89),volumeClick,volumeClick,1,0,1f);
                                            }

                                        }else{

                                            lngLastPreviousCount = Long.parseLong(strResponse);

                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }.start();

                } else {

                    if (swcSwichCompatExecute == true) {
                        new Thread() {
                            public void run() {
                                try {

                                    String strResponse = sendHttpGet(strServerUrl + "/driver/autoposition.php?clear=1", getCookie(strServerUrl, "PHPSESSID").toString());

                                    // Unlike the turn-on path, only an exact "ok" reloads
                                    // index.php here; any other answer leaves the page as it is.
                                    if (strResponse.equals("ok")) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                wv.loadUrl(strServerUrl + "/driver/index.php");

                                            }
                                        });

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();

                    }

                    AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);

                    // Turning the switch off shows zero counts straight away, without waiting for
                    // the server.
                    normOrdersText.setText("СВОБОДНЫЕ (0)");
                    prevOrdersText.setText("ПРЕДВАРИТЕЛЬНЫЕ (0)");
                    // Zeroing the baseline means that after the switch is turned back on, any
                    // positive count from prevcount.php counts as growth and plays the sound once.
                    lngLastPreviousCount = 0;

                }
            }
        });


            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            listView,
                            new SwipeDismissListViewTouchListener.OnDismissCallback() {
                                @Override
                                public void onDismiss(android.widget.ListView listView, int[] reverseSortedPositions) {
                                    // Positions arrive in descending order, so removing one index
                                    // never shifts an index still waiting to be removed. Each
                                    // dismissed order is copied into rejectedOrders before it
                                    // leaves the list, so the normal tab can later ask for hidden
                                    // orders.
                                    for (int position : reverseSortedPositions) {
                                        rejectedOrders.add(orders.get(position));
                                        orders.remove(position);
                                    }

                                    // The adapter gets the shortened list so the dismissed rows
                                    // disappear.
                                    ordersAdapter.setData(orders);
                                }
                            });

            listView.setOnTouchListener(touchListener);
            listView.setOnScrollListener(touchListener.makeScrollListener());

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView < ? > parent, View view,int position, long id){

                    if (blnEnableSound) {
                        AudioManager mgrClick = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        float volumeClick = (float)mgrClick.getStreamVolume(AudioManager.STREAM_MUSIC) / mgrClick.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(85),volumeClick,volumeClick,1,0,1f);
                    }

                    // The first two characters of the item's url are dropped before it is appended
                    // to /driver/. A url shorter than two characters throws
                    // StringIndexOutOfBoundsException.
                    wv.loadUrl(strServerUrl + "/driver/" + ordersAdapter.getItem(position).url.substring(2));

                }
            });

        wv.setWebViewClient(new OverloadedWebViewClient());

        //скачивание из веб-вью
        wv.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                try {

                    // The download URL is handed to whatever app handles ACTION_VIEW. Any
                    // exception, such as no app being able to open it, is swallowed, so the
                    // download then does nothing.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                } catch(Exception e) {

                }
            }
        });

        // These start INVISIBLE, which keeps their layout space. While the switch is invisible,
        // the normBar and prevBar handlers accept taps.
        toolbar.setVisibility(View.INVISIBLE);

        typebar.setVisibility(View.INVISIBLE);

        flyButton.setVisibility(View.INVISIBLE);

        positionButton.setVisibility(View.INVISIBLE);
        swcSwichCompat.setVisibility(View.INVISIBLE);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.getSettings().setBuiltInZoomControls(false);

        // Режим JavaScript
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAllowFileAccess(true);

        // Page scripts reach this object under the name HTMLOUT; renaming it breaks every call
        // from the page.
        wv.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        // Настройка прозрачности
        wv.setBackgroundColor(0x00000000);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired with no
        // timeout and stays held until it is released.
        this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, QuanoTecActivity.class.getSimpleName());
        this.mWakeLock.acquire();

            // Set after the wake lock is taken and before the permission flow starts.
            blnProgramStarted = true;

//разрешения

        if (!Settings.canDrawOverlays(myApp)) {

            // Settings.canDrawOverlays exists from API 23, and this call has no version check. The
            // explanation is shown only when the overlay permission is missing. The positive
            // button runs the same steps as the else branch; any other button does nothing.
            showDialogOK("QuanoTec Driver собирает данные местоположения для назначения заказа по расстоянию, фиксации платного простоя в активном заказе, даже когда приложение находится в фоновом режиме.\n" +
                            "Для корректной работы выберите 'Нет ограничений' для этого приложения в настройках энергосбережения.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:

                                    checkAndRequestPermissionsOverlay();

                                    if(checkAndRequestPermissions()) {

                                        ShowSelectCity();

                                    }

                                    break;

                            }
                        }
                    });

        }else {


            // Already permitted: the same sequence runs without the dialog. City selection appears
            // only when checkAndRequestPermissions returns true.
            checkAndRequestPermissionsOverlay();

            if(checkAndRequestPermissions()) {

                ShowSelectCity();

            }

        }

    }

}
