/*
 * Shows a live taximeter screen whose figures are all read from the "taximeter" SharedPreferences,
 * which this class only reads. A handler Runnable rereads them every second and redraws price,
 * distance, speed, tariff, drive and stay times, and shows or hides a no-GPS banner. Play and stop
 * send "taximeter-start" and "taximeter-stop" local broadcasts, and the summary's close button
 * sends "taximeter-clear", each only while ForegroundService is found running. Stopping a trip, or
 * opening the screen on a stopped trip that still has drive time, shows a summary dialog that
 * recomputes the fare breakdown from the same preferences.
 */
package com.quanotec.driver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;

/**
 * The static views below are set in onCreate and read by taximeter_timer. The buttons, the
 * SoundPool and the sound flag belong to each instance.
 */
public class TaximeterActivity extends AppCompatActivity {

    /**
     * At most one of play or stop is visible at a time, and neither is visible while the summary
     * is pending. onCreate picks the starting pair from the stored state.
     */
    private ImageButton btPlay, btStop;

    /**
     * These fields are static, so each onCreate reassigns them to the new layout's views, and the
     * timer writes to whatever they hold at that moment.
     */
    static RelativeLayout rlTaximeterLayout;
    static TextView tvPrice;
    static TextView tvDistance;
    static TextView tvMGDistance;
    static TextView tvSpeed;
    static TextView tvTariff;
    static TextView tvStayTime;
    static TextView tvDriveTime;
    static TextView tvNoGPS;
    /**
     * Raw colour string from the launching intent, kept exactly as given.
     */
    static String strLayoutBackgroundColor;

    // SoundPool - для воспроизведения звуков.
    SoundPool soundPool;
    // HashMap - для хранения загруженных ресурсов.
    HashMap<Integer, Integer> soundPoolMap;

    // Ключи звуков в soundPoolMap
    private static final int SOUND_BUTTON_PRESS = 85;
    /**
     * The two key values only need to differ from each other, because they index soundPoolMap and
     * not raw resources.
     */
    private static final int SOUND_TAXIMETER_ON = 90;

    /**
     * Builds the screen, loads sounds, picks the button state from stored preferences, applies the
     * day or night colours and then starts the refresh. The refresh is posted last, so its first
     * run finds every view it writes already looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.taximeter_main);

        // Keeps the display on while this screen is in front, so the meter stays readable during a
        // trip without touching the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Инициализация главной активности */
        rlTaximeterLayout = (RelativeLayout) findViewById(R.id.rlTaximeterLayout);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvMGDistance = (TextView) findViewById(R.id.tvMGDistance);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvTariff = (TextView) findViewById(R.id.tvTariff);
        tvStayTime = (TextView) findViewById(R.id.tvStayTime);
        tvDriveTime = (TextView) findViewById(R.id.tvDriveTime);
        tvNoGPS = (TextView) findViewById(R.id.tvNoGPS);

        btPlay = (ImageButton) findViewById(R.id.btPlay);
        btStop = (ImageButton) findViewById(R.id.btStop);

        // SoundPool.Builder exists only from Lollipop on, so older devices use the constructor
        // with the music stream, which matches the stream whose volume is read on playback. Both
        // paths allow four overlapping sounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }
        // В файле raw файла проекта находим звуковые файлы и книзу закидываем их в HashMap.
        soundPoolMap = new HashMap<Integer, Integer>();
        // Loading is asynchronous, so a play before it finishes may be silent.
        soundPoolMap.put(SOUND_BUTTON_PRESS, soundPool.load(getBaseContext(), R.raw.click, 1));
        // The map stores the sample id returned by load, which play needs later through
        // soundPoolMap.get.
        soundPoolMap.put(SOUND_TAXIMETER_ON, soundPool.load(getBaseContext(), R.raw.taximeteron, 1));

        SharedPreferences taximeterPrefs = getSharedPreferences("taximeter", MODE_PRIVATE);

        boolean blnTaximeterEnabled = taximeterPrefs.getBoolean("taximeter_enabled", false);
        // Drive time above zero while the meter is off marks a stopped trip that has not been
        // cleared yet.
        float fltDriveTimeSec = taximeterPrefs.getFloat("taximeter_drivetimesec", 0);

        // Three states are handled here. A running meter shows stop. A stopped trip with drive
        // time hides both buttons and reopens the summary, so its total is shown again on return.
        // Otherwise the idle screen shows play.
        if (blnTaximeterEnabled) {
            btPlay.setVisibility(View.INVISIBLE);
            btStop.setVisibility(View.VISIBLE);
        } else if (fltDriveTimeSec > 0) {
            btPlay.setVisibility(View.INVISIBLE);
            btStop.setVisibility(View.INVISIBLE);
            showTaximeterTotalWindow();
        } else {
            btPlay.setVisibility(View.VISIBLE);
            btStop.setVisibility(View.INVISIBLE);
        }

        // Only five views get the LCD font, so tariff and drive time keep the layout's font.
        Typeface tp = Typeface.createFromAsset(getAssets(), "fonts/lcd_rounded.ttf");

        tvDistance.setTypeface(tp);
        tvMGDistance.setTypeface(tp);
        tvPrice.setTypeface(tp);
        tvSpeed.setTypeface(tp);
        tvStayTime.setTypeface(tp);

        // the page background colour comes from the intent
        Intent intent = getIntent();

        // The extra must be present and Color.parseColor must accept it, either as a #-hex code or
        // as a colour name it knows, because both calls below use the value directly.
        String backgroundcolor = intent.getStringExtra("extra_background_color");
        strLayoutBackgroundColor = backgroundcolor;

        rlTaximeterLayout.setBackgroundColor(Color.parseColor(backgroundcolor));

        // Only the exact string "black" selects the night palette and icons. Any other value,
        // including a hex code for black, gets the day palette.
        if (backgroundcolor.equals("black")) {
            tvPrice.setTextColor(Color.parseColor("#99ccff"));
            tvDistance.setTextColor(Color.parseColor("#99ccff"));
            tvMGDistance.setTextColor(Color.parseColor("#99ccff"));
            tvSpeed.setTextColor(Color.parseColor("#99ccff"));
            tvTariff.setTextColor(Color.parseColor("#99ccff"));
            tvStayTime.setTextColor(Color.parseColor("#99ccff"));
            tvDriveTime.setTextColor(Color.parseColor("#99ccff"));

            btPlay.setImageResource(R.drawable.ic_play_night);
            btStop.setImageResource(R.drawable.ic_stop_night);
        } else {
            tvPrice.setTextColor(Color.parseColor("#555555"));
            tvDistance.setTextColor(Color.parseColor("#555555"));
            tvMGDistance.setTextColor(Color.parseColor("#555555"));
            tvSpeed.setTextColor(Color.parseColor("#555555"));
            tvTariff.setTextColor(Color.parseColor("#555555"));
            tvStayTime.setTextColor(Color.parseColor("#555555"));
            tvDriveTime.setTextColor(Color.parseColor("#555555"));

            btPlay.setImageResource(R.drawable.ic_play_day);
            btStop.setImageResource(R.drawable.ic_stop_day);
        }

        // Acts only on ACTION_DOWN, so one tap opens one dialog. Returning false leaves the event
        // unconsumed.
        tvNoGPS.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (blnEnableSound) {
                        AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // Playback volume is the music stream's current level divided by its
                        // maximum. For example, level 6 of 15 gives 0.4 for both channels. play
                        // then uses priority 1, no loop and normal rate. Every sound handler below
                        // repeats this same calculation.
                        float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(TaximeterActivity.this);

                    alert.setMessage("Открыть настройки GPS ?")
                            .setPositiveButton("Да",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (blnEnableSound) {
                                                AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                                        mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                                            }

                                            // Opens the system location settings. This screen
                                            // still learns the GPS state only through
                                            // taximeter_gpssignal on the next tick.
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton("Отмена",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                            if (blnEnableSound) {
                                                AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                                float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                                        mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                                soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                                            }
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
                return false;
            }
        });

        // The first tick runs as soon as the main looper reaches it, and each run then reposts
        // itself.
        taximeter_handler.post(taximeter_timer);
    }

    /**
     * Returns to QuanoTecActivity only while ForegroundService is running; otherwise the tap does
     * nothing.
     */
    public void onClickBack(View view) {
        if (isMyServiceRunning(ForegroundService.class)) {
            Intent intent = new Intent(TaximeterActivity.this, QuanoTecActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A start needs the no-GPS banner hidden, which the timer sets from taximeter_gpssignal, and
     * also needs ForegroundService running. Without GPS the banner shakes instead. If the service
     * is not running, the tap does nothing at all, with no sound.
     */
    public void onClickPlay(View view) {
        if (tvNoGPS.getVisibility() == View.INVISIBLE) {
            if (isMyServiceRunning(ForegroundService.class) == true) {
                btPlay.setVisibility(View.INVISIBLE);
                btStop.setVisibility(View.VISIBLE);

                // Change the taximeter status into the app
                Intent localIntent = new Intent("taximeter-start");
                // Every start sent from this screen sets extra_taximeter_waitclient to false.
                localIntent.putExtra("extra_taximeter_waitclient", false);
                LocalBroadcastManager.getInstance(TaximeterActivity.this).sendBroadcast(localIntent);

                if (blnEnableSound) {
                    AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                            mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    soundPool.play(soundPoolMap.get(SOUND_TAXIMETER_ON), StreamVolume, StreamVolume, 1, 0, 1f);
                }

            }
        } else {
            if (blnEnableSound) {
                AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                        mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
            }
            // The banner slides from a quarter of its width back to zero in 135 ms. A repeat count
            // of 2 gives three passes, about 405 ms in total.
            TranslateAnimation anim = new TranslateAnimation(tvNoGPS.getWidth() / 4, 0, 0, 0);
            anim.setDuration(135);
            anim.setRepeatCount(2);
            tvNoGPS.startAnimation(anim);
        }
    }

    /**
     * The click sound plays even when the service is not running. The confirm dialog, and
     * therefore any stop, appears only while ForegroundService runs.
     */
    public void onClickStop(View view) {

        if (blnEnableSound) {
            AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                    mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
        }

        if (isMyServiceRunning(ForegroundService.class) == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Завершить поездку");
            builder.setMessage("Вы действительно хотите завершить поездку ?");

            // Set up the buttons
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (blnEnableSound) {
                        AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                    }

                    // With both buttons hidden, the summary's close button becomes the only
                    // control left for this trip.
                    btPlay.setVisibility(View.INVISIBLE);
                    btStop.setVisibility(View.INVISIBLE);

                    // Change the state of the taximeter
                    Intent localIntent = new Intent("taximeter-stop");
                    // LocalBroadcastManager queues this delivery onto the main thread. Receivers
                    // therefore run after this click handler returns, which is after the summary
                    // below has already read the preferences.
                    LocalBroadcastManager.getInstance(TaximeterActivity.this).sendBroadcast(localIntent);

                    showTaximeterTotalWindow();
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (blnEnableSound) {
                        AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                                mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                    }
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns to QuanoTecActivity, unlike onClickBack. Returning true keeps the
        // default handling from finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(TaximeterActivity.this, QuanoTecActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Walks the running services that ActivityManager reports and compares full class names. It
     * returns false when none match, including when the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a non-cancelable trip summary from the stored trip values. The fare rows are
     * recalculated here from distances, times and rates, while the total price is read as stored.
     * The close button is the only way to dismiss it.
     */
    public void showTaximeterTotalWindow() {

        final Dialog dlgTotal = new Dialog(new ContextThemeWrapper(this, R.style.DarkDialog));

        dlgTotal.setContentView(R.layout.teaximeter_total);
        dlgTotal.setTitle("Поездка завершена");

        TextView tvDriveTimeValue = (TextView) dlgTotal.findViewById(R.id.tvDriveTimeValue);
        TextView tvMinFareSummValue = (TextView) dlgTotal.findViewById(R.id.tvMinFareSummValue);
        TextView tvClientFirstRedialMinValue = (TextView) dlgTotal.findViewById(R.id.tvClientFirstRedialMinValue);
        TextView tvMinFareKmValue = (TextView) dlgTotal.findViewById(R.id.tvMinFareKmValue);
        TextView tvPlaceValue = (TextView) dlgTotal.findViewById(R.id.tvPlaceValue);
        TextView tvStayInCityValue = (TextView) dlgTotal.findViewById(R.id.tvStayInCityValue);
        TextView tvStayOutCityValue = (TextView) dlgTotal.findViewById(R.id.tvStayOutCityValue);
        TextView tvDistanceInCityValue = (TextView) dlgTotal.findViewById(R.id.tvDistanceInCityValue);
        TextView tvDistanceOutCityValue = (TextView) dlgTotal.findViewById(R.id.tvDistanceOutCityValue);
        TextView tvTotalDistanceValue = (TextView) dlgTotal.findViewById(R.id.tvTotalDistanceValue);
        TextView tvPayDistanceValue = (TextView) dlgTotal.findViewById(R.id.tvPayDistanceValue);
        TextView tvPayStayValue = (TextView) dlgTotal.findViewById(R.id.tvPayStayValue);
        TextView tvTotalPayValue = (TextView) dlgTotal.findViewById(R.id.tvTotalPayValue);

        Button btnCloseWindow = (Button) dlgTotal.findViewById(R.id.btnCloseWindow);

        SharedPreferences taximeterPrefs = getSharedPreferences("taximeter", MODE_PRIVATE);

        // The value is stored as float seconds and truncated to whole seconds. For example, 3725 s
        // splits into 1 h, 2 min and 5 s and prints 01:02:05, while anything under an hour prints
        // only mm:ss.
        int DriveTimeSec = (int) taximeterPrefs.getFloat("taximeter_drivetimesec", 0);
        int DriveTimeHrs = (DriveTimeSec / 3600);
        int DriveTimeMin = (DriveTimeSec % 3600) / 60;
        int DriveTimeSecF = (DriveTimeSec % 60);

        if (DriveTimeSec < 3600) {
            tvDriveTimeValue.setText(("" + String.format("%02d:%02d", DriveTimeMin, DriveTimeSecF)) + " сек");
        } else {
            tvDriveTimeValue.setText(("" + String.format("%02d:%02d:%02d", DriveTimeHrs, DriveTimeMin, DriveTimeSecF)) + " сек");
        }

        // Amounts are formatted with two decimals in the default locale, and any comma is turned
        // into a point so the figures read the same under every locale.
        tvMinFareSummValue.setText("" + String.format("%1$.2f", taximeterPrefs.getFloat("taximeter_minfaresumm", 0)).replace(",", ".") + " грн");
        float fMinFareKm = taximeterPrefs.getFloat("taximeter_minfarekm", 0);
        tvMinFareKmValue.setText("" + String.format("%1$.2f", fMinFareKm).replace(",", ".") + " км");
        tvClientFirstRedialMinValue.setText("" + String.format("%1$.2f", taximeterPrefs.getFloat("taximeter_clientfirstredialmin", 0)).replace(",", ".") + " мин");
        tvPlaceValue.setText("" + String.format("%1$.2f", taximeterPrefs.getFloat("taximeter_placesumm", 0)).replace(",", ".") + " грн");

        int iStayInCitySec = (int) taximeterPrefs.getFloat("taximeter_stayincitysec", 0);
        float fStayInCityFare = taximeterPrefs.getFloat("taximeter_stayincityfare", 0);
        // Dividing the stay rate by 60 and multiplying by seconds prices waiting per minute. For
        // example, 90 s at 2.00 gives 3.00.
        float fCalcStayInCityFare = (iStayInCitySec * (fStayInCityFare / 60));
        int iStayInCityHrs = (iStayInCitySec / 3600);
        int iStayInCityMin = (iStayInCitySec % 3600) / 60;
        int iStayInCitySecF = (iStayInCitySec % 60);

        if (iStayInCitySec < 3600) {
            tvStayInCityValue.setText(("" + String.format("%02d:%02d", iStayInCityMin, iStayInCitySecF)) + " сек (" +
                    String.format("%1$.2f", fCalcStayInCityFare).replace(",", ".") + " грн)");
        } else {
            tvStayInCityValue.setText(("" + String.format("%02d:%02d:%02d", iStayInCityHrs, iStayInCityMin, iStayInCitySecF)) + " сек (" +
                    String.format("%1$.2f", fCalcStayInCityFare).replace(",", ".") + " грн)");
        }

        int iStayOutCitySec = (int) taximeterPrefs.getFloat("taximeter_stayoutcitysec", 0);
        float fStayOutCityFare = taximeterPrefs.getFloat("taximeter_stayoutcityfare", 0);
        // Same per-minute pricing as the in-city stay, using the out-of-city rate.
        float fCalcStayOutCityFare = (iStayOutCitySec * (fStayOutCityFare / 60));
        int iStayOutCityHrs = (iStayOutCitySec / 3600);
        int iStayOutCityMin = (iStayOutCitySec % 3600) / 60;
        int iStayOutCitySecF = (iStayOutCitySec % 60);

        if (iStayOutCitySec < 3600) {
            tvStayOutCityValue.setText(("" + String.format("%02d:%02d", iStayOutCityMin, iStayOutCitySecF)) + " сек (" +
                    String.format("%1$.2f", fCalcStayOutCityFare).replace(",", ".") + " грн)");
        } else {
            tvStayOutCityValue.setText(("" + String.format("%02d:%02d:%02d", iStayOutCityHrs, iStayOutCityMin, iStayOutCitySecF)) + " сек (" +
                    String.format("%1$.2f", fCalcStayOutCityFare).replace(",", ".") + " грн)");
        }

        float fDistanceInCityKm = taximeterPrefs.getFloat("taximeter_distincitykm", 0);
        float fInCityFare = taximeterPrefs.getFloat("taximeter_incityfare", 0);
        // Километры по городу сверх минимального тарифа
        float fDistanceInCityOverMin = fDistanceInCityKm - fMinFareKm;
        float fDistanceInCityMinFare = fDistanceInCityOverMin;
        // Clamps the value to zero, so in-city kilometres inside the minimum fare add nothing.
        // With a 3 km minimum, 5 km in the city bills 2 km, and 1 km bills 0.
        if (fDistanceInCityMinFare > 0) {

        } else {
            fDistanceInCityMinFare = 0;
        }
        float fCalcDistanceInCityFare = (fDistanceInCityMinFare * fInCityFare);
        tvDistanceInCityValue.setText(String.format("%s км", String.format("%1$.1f", fDistanceInCityKm)).replace(",", ".") + " (" +
                String.format("%1$.2f", fCalcDistanceInCityFare).replace(",", ".") + " грн)");


        float fDistanceOutCityKm = taximeterPrefs.getFloat("taximeter_distoutcitykm", 0);
        float fOutCityFare = taximeterPrefs.getFloat("taximeter_outcityfare", 0);
        // Остаток минимального тарифа, не покрытый городом, вычитается из загородных километров
        float fDistanceOutCityMinFare;
        // When the city distance already exceeded the minimum, every out-of-city kilometre is
        // billed. Otherwise the shortfall is taken off first. With a 3 km minimum, 1 km in the
        // city and 4 km out, -2 + 4 bills 2 km. With only 1 km out the sum is -1 and clamps to 0.
        if (fDistanceInCityOverMin > 0) {
            fDistanceOutCityMinFare = fDistanceOutCityKm;
        } else {
            fDistanceOutCityMinFare = fDistanceInCityOverMin + fDistanceOutCityKm;
            // The negated comparison turns zero, negative values and NaN into 0.
            if (!(fDistanceOutCityMinFare > 0)) {
                fDistanceOutCityMinFare = 0;
            }
        }
        float fCalcDistanceOutCityFare = (fDistanceOutCityMinFare * fOutCityFare);
        tvDistanceOutCityValue.setText(String.format("%s км", String.format("%1$.1f", fDistanceOutCityKm)).replace(",", ".") + " (" +
                String.format("%1$.2f", fCalcDistanceOutCityFare).replace(",", ".") + " грн)");

        // Total distance is the plain sum of both parts, while the paid distance on the next row
        // counts only kilometres beyond the minimum.
        tvTotalDistanceValue.setText(String.format("%1$.1f", (fDistanceInCityKm + fDistanceOutCityKm)).replace(",", ".") + " км ");

        tvPayDistanceValue.setText(String.format("%1$.1f", (fDistanceInCityMinFare + fDistanceOutCityMinFare)).replace(",", ".") + " км (" +
                String.format("%1$.2f", (fCalcDistanceInCityFare + fCalcDistanceOutCityFare)).replace(",", ".") + " грн)");

        // The combined stay row adds both durations and both stay charges. It switches to the hour
        // format only once the summed seconds reach 3600.
        int iTotalCitySec = iStayInCitySec + iStayOutCitySec;
        float fTotalCityFare = fCalcStayInCityFare + fCalcStayOutCityFare;
        int iTotalCityHrs = (iTotalCitySec / 3600);
        int iTotalCityMin = (iTotalCitySec % 3600) / 60;
        int iTotalCitySecF = (iTotalCitySec % 60);

        if (iTotalCitySec < 3600) {
            tvPayStayValue.setText(("" + String.format("%02d:%02d", iTotalCityMin, iTotalCitySecF)) + " сек (" +
                    String.format("%1$.2f", fTotalCityFare).replace(",", ".") + " грн)");
        } else {
            tvPayStayValue.setText(("" + String.format("%02d:%02d:%02d", iTotalCityHrs, iTotalCityMin, iTotalCitySecF)) + " сек (" +
                    String.format("%1$.2f", fTotalCityFare).replace(",", ".") + " грн)");
        }

        // The total comes straight from taximeter_price, not from a sum of the rows above.
        tvTotalPayValue.setText(String.format("%1$.2f", taximeterPrefs.getFloat("taximeter_price", 0)).replace(",", ".") + " грн");

        btnCloseWindow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (blnEnableSound) {
                    AudioManager mgrAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float StreamVolume = (float) mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC) /
                            mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    soundPool.play(soundPoolMap.get(SOUND_BUTTON_PRESS), StreamVolume, StreamVolume, 1, 0, 1f);
                }

                // Clearing and returning to QuanoTecActivity happen only while ForegroundService
                // runs. The dialog closes either way, and without the clear broadcast the stored
                // values and hidden buttons stay as they are.
                if (isMyServiceRunning(ForegroundService.class)) {
                    // Clear taximeter
                    Intent localIntent = new Intent("taximeter-clear");
                    LocalBroadcastManager.getInstance(TaximeterActivity.this).sendBroadcast(localIntent);

                    Intent intent = new Intent(TaximeterActivity.this, QuanoTecActivity.class);
                    startActivity(intent);
                }
                dlgTotal.dismiss();
            }
        });

        // Not cancelable, so neither Back nor a touch outside can close it and skip the button's
        // clear step.
        dlgTotal.setCancelable(false);
        dlgTotal.show();
    }

    /**
     * Pausing does not stop the timer, which keeps refreshing the views until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending tick is removed before the SoundPool is released, so no later tick runs for
        // this destroyed instance.
        taximeter_handler.removeCallbacks(taximeter_timer);
        soundPool.release();
    }

    /**
     * Created while the activity is constructed, so it posts to the main looper, and the timer
     * repeats through it.
     */
    Handler taximeter_handler = new Handler();

    /**
     * Gates every click and start sound in this class. It starts as true.
     */
    boolean blnEnableSound = true;

    /**
     * Each tick rereads the preferences and rewrites the views, so the screen trails the stored
     * values by about a second at most. The postDelayed call at the end keeps the loop going until
     * onDestroy removes it.
     */
    private Runnable taximeter_timer = new Runnable() {
        @Override
        public void run() {

            SharedPreferences taximeterPrefs = getSharedPreferences("taximeter", MODE_PRIVATE);

            boolean blnGPSSignal = taximeterPrefs.getBoolean("taximeter_gpssignal", false);

            // onClickPlay checks this banner's visibility, so a start becomes possible only after
            // some tick has seen taximeter_gpssignal as true.
            if (blnGPSSignal) {
                tvNoGPS.setVisibility(View.INVISIBLE);
            } else {
                tvNoGPS.setVisibility(View.VISIBLE);
            }

            String strCurTariffName = taximeterPrefs.getString("taximeter_tariffname", "Стандарт");
            int DriveTimeSec = (int) taximeterPrefs.getFloat("taximeter_drivetimesec", 0);
            int iCurStayInCityTime = (int) taximeterPrefs.getFloat("taximeter_stayincitysec", 0);
            int iCurStayOutCityTime = (int) taximeterPrefs.getFloat("taximeter_stayoutcitysec", 0);
            float fPrice = taximeterPrefs.getFloat("taximeter_price", 0);
            // The shown distance is in-city plus out-of-city kilometres, not the paid distance
            // from the summary.
            float fDistance = taximeterPrefs.getFloat("taximeter_distincitykm", 0) +
                    taximeterPrefs.getFloat("taximeter_distoutcitykm", 0);

            float fSpeed = taximeterPrefs.getFloat("taximeter_speed", 0);

            tvTariff.setText(strCurTariffName);
            int DriveTimeHrs = (DriveTimeSec / 3600);
            int DriveTimeMin = (DriveTimeSec % 3600) / 60;
            int DriveTimeSecF = (DriveTimeSec % 60);

            if (DriveTimeSec < 3600) {
                tvDriveTime.setText("" + String.format("%02d:%02d", DriveTimeMin, DriveTimeSecF));
            } else {
                tvDriveTime.setText("" + String.format("%02d:%02d:%02d", DriveTimeHrs, DriveTimeMin, DriveTimeSecF));
            }

            tvPrice.setText(String.format("%1$.2f", fPrice).replace(",", "."));

            // The displayed stay time is in-city plus out-of-city seconds, and the in-city
            // variable is reused to hold the sum.
            iCurStayInCityTime += iCurStayOutCityTime;
            int StayInCityHrs = (iCurStayInCityTime / 3600);
            int StayInCityMin = (iCurStayInCityTime % 3600) / 60;
            int StayInCityMinSec = (iCurStayInCityTime % 60);

            if (iCurStayInCityTime < 3600) {
                tvStayTime.setText("" + String.format("%02d:%02d", StayInCityMin, StayInCityMinSec));
            } else {
                tvStayTime.setText("" + String.format("%02d:%02d:%02d", StayInCityHrs, StayInCityMin, StayInCityMinSec));
            }

            // The unit label here is Km, while the summary uses км.
            tvDistance.setText(String.format("%s Km", String.format("%1$.1f", fDistance)).replace(",", "."));

            tvSpeed.setText(String.format("%s Km/h", String.format("%1$.1f", fSpeed)).replace(",", "."));

            // The 1000 ms delay counts from the end of this tick's work, so ticks fall slightly
            // later than once per second.
            taximeter_handler.postDelayed(taximeter_timer, 1000);
        }
    };
}
