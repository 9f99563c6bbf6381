package com.quanotec.driver;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class QuanoTecActivity extends AppCompatActivity {

	final Context myApp = this;
	/**
	 * Static, so this value is shared by every instance of the activity.
	 */
	public static WebView wv;
	public static String strServerUrl = "";

	//------------
	SoundPool soundPool;
	HashMap<Integer, Integer> soundPoolMap;
	boolean blnEnableSound = true;
	//------------

	//------------
	public void showTaximeterTotalWindow (
			String tariffname, String minfarekm, String minfaresumm, String incityfare,
			String outcityfare, String stayincityfare, String stayoutcityfare,
			String placesumm, String clientfirstredialmin, String calcstayafterstopmin,
			String order_orderid, String orderdistance, String distanceoutcity, String ordstayminincity, String ordstayminoutcity,
			String round, String ordersumm, String bonusmax, String bonuslimit, String bonususesumm
	) {

		// On a decoding error the raw string is kept and only the stack trace is printed.
		// URLDecoder also turns '+' into a space.
		try {
			tariffname = URLDecoder.decode(tariffname, "UTF-8");
		} catch (Exception e){
			e.printStackTrace();
		}

		//--------------------
		SharedPreferences sp = getSharedPreferences("taximeter", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("taximeter_tariffname", tariffname);
		// Float.parseFloat only accepts a dot as the decimal separator, so commas are turned into
		// dots first. Empty or non-numeric text throws NumberFormatException, and nothing here
		// catches it. Because every value is parsed before commit(), one bad tariff value leaves
		// the stored tariff unchanged.
		ed.putFloat("taximeter_minfarekm", Float.parseFloat( minfarekm.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_minfaresumm", Float.parseFloat( minfaresumm.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_incityfare", Float.parseFloat( incityfare.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_outcityfare", Float.parseFloat( outcityfare.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_stayincityfare", Float.parseFloat( stayincityfare.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_stayoutcityfare", Float.parseFloat( stayoutcityfare.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_placesumm", Float.parseFloat( placesumm.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_clientfirstredialmin", Float.parseFloat( clientfirstredialmin.trim().replaceAll(",", ".") ) );
		ed.putFloat("taximeter_calcstayafterstopmin", Float.parseFloat( calcstayafterstopmin.trim().replaceAll(",", ".") ) );
		// commit() writes synchronously, so the getFloat reads further down see exactly these
		// tariff values.
		ed.commit();
		//--------------------
		Intent i = new Intent("taximeter-set-tariff");
		i.putExtra("extra_taximeter_tariffname", tariffname);
		i.putExtra("extra_taximeter_minfarekm", Float.parseFloat( minfarekm.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_minfaresumm", Float.parseFloat( minfaresumm.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_incityfare", Float.parseFloat( incityfare.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_outcityfare", Float.parseFloat( outcityfare.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_stayincityfare", Float.parseFloat( stayincityfare.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_stayoutcityfare", Float.parseFloat( stayoutcityfare.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_placesumm", Float.parseFloat( placesumm.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_clientfirstredialmin", Float.parseFloat( clientfirstredialmin.trim().replaceAll(",", ".") ) );
		i.putExtra("extra_taximeter_calcstayafterstopmin", Float.parseFloat( calcstayafterstopmin.trim().replaceAll(",", ".") ) );
		// Delivered only inside this app's process, to receivers registered for
		// "taximeter-set-tariff".
		LocalBroadcastManager.getInstance(myApp).sendBroadcast(i);
		//--------------------

		Float fs_orderdistance = Float.parseFloat( orderdistance.trim().replaceAll(",", ".") );
		Float fs_distanceoutcity = Float.parseFloat( distanceoutcity.trim().replaceAll(",", ".") );
		Float fs_ordstayminincity = Float.parseFloat( ordstayminincity.trim().replaceAll(",", ".") );
		Float fs_ordstayminoutcity = Float.parseFloat( ordstayminoutcity.trim().replaceAll(",", ".") );

		Float fs_ordersummorig = Float.parseFloat( ordersumm.trim().replaceAll(",", ".") );
		Float fs_bonusmax = Float.parseFloat( bonusmax.trim().replaceAll(",", ".") );
		Float fs_bonuslimit = Float.parseFloat( bonuslimit.trim().replaceAll(",", ".") );
		Float fs_bonususesumm = Float.parseFloat( bonususesumm.trim().replaceAll(",", ".") );

		//-------------------
		Float _stayincityminfare = Float.parseFloat( stayincityfare.trim().replaceAll(",", ".") );
		Float _stayoutcityminfare = Float.parseFloat( stayoutcityfare.trim().replaceAll(",", ".") );

		Float _minfarekm = Float.parseFloat( minfarekm.trim().replaceAll(",", ".") );

		Float _minfaresumm = Float.parseFloat( minfaresumm.trim().replaceAll(",", ".") );

		Float _incityfare = Float.parseFloat( incityfare.trim().replaceAll(",", ".") );
		Float _outcityfare = Float.parseFloat( outcityfare.trim().replaceAll(",", ".") );
		Float _stayincityfare = Float.parseFloat( stayincityfare.trim().replaceAll(",", ".") );
		Float _stayoutcityfare = Float.parseFloat( stayoutcityfare.trim().replaceAll(",", ".") );
		Float _placesumm = Float.parseFloat( placesumm.trim().replaceAll(",", ".") );
		Float _clientfirstredialmin = Float.parseFloat( clientfirstredialmin.trim().replaceAll(",", ".") );
		Float _calcstayafterstopmin = Float.parseFloat( calcstayafterstopmin.trim().replaceAll(",", ".") );
		//-------------------

		final Dialog taximeter_order_total = new Dialog(new ContextThemeWrapper(QuanoTecActivity.this, R.style.DarkDialog));
		// Must come before setContentView, or the window feature cannot be requested.
		taximeter_order_total.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Transparent so the layout draws its own background.
		taximeter_order_total.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		taximeter_order_total.setContentView(R.layout.taximeter_order_total);
		taximeter_order_total.setTitle("Поездка завершена");
		//-------------
		TextView tvTotalPayNalValue = (TextView) taximeter_order_total.findViewById(R.id.tvTotalPayNalValue);
		TextView tvTotalPayBeznalValue = (TextView) taximeter_order_total.findViewById(R.id.tvTotalPayBeznalValue);
		TextView tvTotalPayStayText = (TextView) taximeter_order_total.findViewById(R.id.tvTotalPayStayText);
		TextView tvTotalPayStayValue = (TextView) taximeter_order_total.findViewById(R.id.tvTotalPayStayValue);
		Button btnTotalCloseWindow = (Button) taximeter_order_total.findViewById(R.id.btnTotalCloseWindow);
		//-------------
		SharedPreferences sp2 = getSharedPreferences("taximeter", MODE_PRIVATE);
		//-------------
		String str_drivetime__incity_outcity = "";
		int driveTimeSec = (int) sp2.getFloat("taximeter_drivetimesec", 0);
		// Splits seconds for display. Example: 3725 s gives 01:02:05; below one hour only mm:ss is
		// shown, so 725 s gives 12:05.
		int hours = driveTimeSec / 3600, remainder = driveTimeSec % 3600, minutes = remainder / 60, second = driveTimeSec % 60;
		if(driveTimeSec < 3600) {
			str_drivetime__incity_outcity = ("" + String.format("%02d:%02d", minutes, second)) + " сек";
		} else {
			str_drivetime__incity_outcity = ("" + String.format("%02d:%02d:%02d", hours, minutes, second)) + " сек";
		}
		//-------------
		String strMinFareSumm = "";
		float dbMinFareSumm = sp2.getFloat("taximeter_minfaresumm", 0);
		// String.format uses the default locale, which may print a comma. Commas are turned back
		// into dots so the text reads the same on every device.
		strMinFareSumm = String.format("%1$.2f", dbMinFareSumm).replace(",", ".") + " грн";
		//-------------
		String strMinFareKm = "";
		float dbMinFareKm = sp2.getFloat("taximeter_minfarekm", 0);
		strMinFareKm = String.format("%1$.2f", dbMinFareKm).replace(",", ".") + " км";
		//-------------
		String strFirstRedialMin = "";
		float dbFirstOrderRedialMin = sp2.getFloat("taximeter_clientfirstredialmin", 0);
		strFirstRedialMin = String.format("%1$.2f", dbFirstOrderRedialMin).replace(",", ".") + " мин";
		//-------------
		String strPlaceSumm = "";
		float dbPlaceSumm = sp2.getFloat("taximeter_placesumm", 0);
		strPlaceSumm = String.format("%1$.2f", dbPlaceSumm).replace(",", ".") + " грн";
		//-------------
		String str_drivetime__stay__in_city = "";
		// Order stay minutes become whole seconds, and the per-minute fare is spread over 60 s.
		// Example: 2.5 min at 1.20 per minute gives 150 s and 3.00.
		Float fs_inCityWaitSec = (fs_ordstayminincity * 60);
		int inCityWaitSec = Math.round(fs_inCityWaitSec);
		float inCityWaitFare = (inCityWaitSec) * (_stayincityfare / 60);

		int hours_inCityWait = inCityWaitSec / 3600;
		int remainder_inCityWait = inCityWaitSec % 3600;
		int minutes_inCityWait = remainder_inCityWait / 60;
		int second_inCityWait = inCityWaitSec % 60;

		if(inCityWaitSec < 3600) {
			str_drivetime__stay__in_city = ("" + String.format("%02d:%02d", minutes_inCityWait, second_inCityWait)) + " сек" + " (" + String.format("%1$.2f", inCityWaitFare).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay__in_city = ("" + String.format("%02d:%02d:%02d", hours_inCityWait, minutes_inCityWait, second_inCityWait)) + " сек" + " (" + String.format("%1$.2f", inCityWaitFare).replace(",", ".") + " грн" + ")";
		}
		//-------------
		String str_drivetime__stay__in_city_taximeter = "";
		int dbInCityWaitSec = (int) sp2.getFloat("taximeter_stayincitysec", 0);
		float dbStayInCityFare = sp2.getFloat("taximeter_stayincityfare", 0);
		// Taximeter stay seconds were stored as a float and are truncated to int. The fare per
		// second is the per-minute fare / 60, same as for the order's stay.
		float dbInCityWaitFare = dbStayInCityFare / 60 * dbInCityWaitSec;

		int hours_inCityWaitTaximeter = dbInCityWaitSec / 3600;
		int remainder_inCityWaitTaximeter = dbInCityWaitSec % 3600;
		int minutes_inCityWaitTaximeter = remainder_inCityWaitTaximeter / 60;
		int second_inCityWaitTaximeter = dbInCityWaitSec % 60;

		if(dbInCityWaitSec < 3600) {
			str_drivetime__stay__in_city_taximeter = ("" + String.format("%02d:%02d", minutes_inCityWaitTaximeter, second_inCityWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbInCityWaitFare).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay__in_city_taximeter = ("" + String.format("%02d:%02d:%02d", hours_inCityWaitTaximeter, minutes_inCityWaitTaximeter, second_inCityWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbInCityWaitFare).replace(",", ".") + " грн" + ")";
		}
		//-------------
		String str_drivetime__stay__out_city = "";
		Float fs_outCityWaitSec = (fs_ordstayminoutcity * 60);
		int outCityWaitSec = Math.round(fs_outCityWaitSec);
		float outCityWaitFare = (outCityWaitSec) * (_stayoutcityfare / 60);

		int hours_outCityWait = outCityWaitSec / 3600;
		int remainder_outCityWait = outCityWaitSec % 3600;
		int minutes_outCityWait = remainder_outCityWait / 60;
		int second_outCityWait = outCityWaitSec % 60;

		if(outCityWaitSec < 3600) {
			str_drivetime__stay__out_city = ("" + String.format("%02d:%02d", minutes_outCityWait, second_outCityWait)) + " сек" + " (" + String.format("%1$.2f", outCityWaitFare).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay__out_city = ("" + String.format("%02d:%02d:%02d", hours_outCityWait, minutes_outCityWait, second_outCityWait)) + " сек" + " (" + String.format("%1$.2f", outCityWaitFare).replace(",", ".") + " грн" + ")";
		}
		//-------------
		String str_drivetime__stay__out_city_taximeter = "";
		int dbOutCityWaitSec = (int) sp2.getFloat("taximeter_stayoutcitysec", 0);
		float dbStayOutCityFare = sp2.getFloat("taximeter_stayoutcityfare", 0);
		float dbOutCityWaitFare = dbStayOutCityFare / 60 * dbOutCityWaitSec;

		int hours_outCityWaitTaximeter = dbOutCityWaitSec / 3600;
		int remainder_outCityWaitTaximeter = dbOutCityWaitSec % 3600;
		int minutes_outCityWaitTaximeter = remainder_outCityWaitTaximeter / 60;
		int second_outCityWaitTaximeter = dbOutCityWaitSec % 60;

		if(dbOutCityWaitSec < 3600) {
			str_drivetime__stay__out_city_taximeter = ("" + String.format("%02d:%02d", minutes_outCityWaitTaximeter, second_outCityWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbOutCityWaitFare).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay__out_city_taximeter = ("" + String.format("%02d:%02d:%02d", hours_outCityWaitTaximeter, minutes_outCityWaitTaximeter, second_outCityWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbOutCityWaitFare).replace(",", ".") + " грн" + ")";
		}
		//-------------
		String prosh_km_in_city = "";
		// Kilometres above the distance included in the minimum fare
		float overMinKm_incity = (fs_orderdistance - _minfarekm);
		float priceDgo_incity;
		if(overMinKm_incity > 0) {
			priceDgo_incity = overMinKm_incity;
		} else {
			priceDgo_incity = 0;
		}
		float priceKmFare_incity = (_incityfare * priceDgo_incity);
		// The full city distance is shown, but the fare covers only km beyond the included
		// distance.
		prosh_km_in_city = String.format("%s км", String.format("%1$.1f", fs_orderdistance)).replace(",", ".") + " (" + String.format("%1$.2f", priceKmFare_incity).replace(",", ".") + " грн" + ")";

		//-------------
		String prosh_km_in_city_taximeter = "";
		float dbInCityKm = sp2.getFloat("taximeter_distincitykm", 0);
		float dbInCityFare = sp2.getFloat("taximeter_incityfare", 0);
		float dbOverMinKm_incity = (dbInCityKm - dbMinFareKm);
		float dbPriceDgo_incity;
		if(dbOverMinKm_incity > 0) {
			dbPriceDgo_incity = dbOverMinKm_incity;
		} else {
			dbPriceDgo_incity = 0;
		}
		float dbPriceKmFare_incity = (dbPriceDgo_incity * dbInCityFare);
		prosh_km_in_city_taximeter = String.format("%s км", String.format("%1$.1f", dbInCityKm)).replace(",", ".") + " (" + String.format("%1$.2f", dbPriceKmFare_incity).replace(",", ".") + " грн" + ")";
		//-------------

		String prosh_km_out_city = "";

		float priceDgo_outcity;
		// When city km went past the included distance, every out-of-city km is billed. Otherwise
		// the unused included km offset out-of-city km. Example: 3 km included, 1.5 km in the city
		// and 4 km out of the city gives 2.5 billed km.
		if(overMinKm_incity > 0) {
			priceDgo_outcity = (float) fs_distanceoutcity;
		} else {
			// The unused part of the included distance is taken off the out-of-city distance
			priceDgo_outcity = (float) fs_distanceoutcity + overMinKm_incity;
			// The negated test also turns NaN into 0, not only negative values.
			if(!(priceDgo_outcity > 0)) {
				priceDgo_outcity = 0;
			}
		}
		float priceKmFare_outcity = (_outcityfare * priceDgo_outcity);

		prosh_km_out_city = String.format("%s км", String.format("%1$.1f", fs_distanceoutcity)).replace(",", ".") + " (" + String.format("%1$.2f", priceKmFare_outcity).replace(",", ".") + " грн" + ")";
		//-------------
		String prosh_km_out_city_taximeter = "";
		float dbOutCityKm = sp2.getFloat("taximeter_distoutcitykm", 0);
		float dbOutCityFare = sp2.getFloat("taximeter_outcityfare", 0);
		float dbPriceDgo_outcity;
		if(dbOverMinKm_incity > 0) {
			dbPriceDgo_outcity = dbOutCityKm;
		} else {
			dbPriceDgo_outcity = dbOutCityKm + dbOverMinKm_incity;
			if(!(dbPriceDgo_outcity > 0)) {
				dbPriceDgo_outcity = 0;
			}
		}
		float dbPriceKmFare_outcity = (dbPriceDgo_outcity * dbOutCityFare);
		prosh_km_out_city_taximeter = String.format("%s км", String.format("%1$.1f", dbOutCityKm)).replace(",", ".") + " (" + String.format("%1$.2f", dbPriceKmFare_outcity).replace(",", ".") + " грн" + ")";
		//-------------
		String prosh_km_all_taximeter = String.format("%1$.1f", (dbInCityKm + dbOutCityKm)).replace(",", ".") + " км";
		//-------------
		float summa_za_prosh_km_order = (priceKmFare_incity + priceKmFare_outcity);
		// Shows billed km only, after the included distance and the out-of-city offset, not the
		// distance driven.
		String opl_prosh_all_order = String.format("%1$.1f", (priceDgo_incity + priceDgo_outcity)).replace(",", ".") + " км (" + String.format("%1$.2f", summa_za_prosh_km_order).replace(",", ".") + " грн" + ")";
		String opl_prosh_all_taximeter = String.format("%1$.1f", (dbPriceDgo_incity + dbPriceDgo_outcity)).replace(",", ".") + " км (" + String.format("%1$.2f", (dbPriceKmFare_incity + dbPriceKmFare_outcity)).replace(",", ".") + " грн" + ")";
		//-------------
		String str_drivetime__stay_all = "";
		// Despite the name, this sums city and out-of-city stay.
		int inCityWaitSec_all = (inCityWaitSec + outCityWaitSec);
		float inCityWaitFare_all = (inCityWaitFare + outCityWaitFare);

		int hours_AllWait = inCityWaitSec_all / 3600;
		int remainder_AllWait = inCityWaitSec_all % 3600;
		int minutes_AllWait = remainder_AllWait / 60;
		int second_AllWait = inCityWaitSec_all % 60;

		if(inCityWaitSec_all < 3600) {
			str_drivetime__stay_all = ("" + String.format("%02d:%02d", minutes_AllWait, second_AllWait)) + " сек" + " (" + String.format("%1$.2f", inCityWaitFare_all).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay_all = ("" + String.format("%02d:%02d:%02d", hours_AllWait, minutes_AllWait, second_AllWait)) + " сек" + " (" + String.format("%1$.2f", inCityWaitFare_all).replace(",", ".") + " грн" + ")";
		}
		//-------------
		String str_drivetime__stay_all_taximeter = "";
		int dbInCityWaitSec_all = (dbInCityWaitSec + dbOutCityWaitSec);
		float dbInCityWaitFare_all = (dbInCityWaitFare + dbOutCityWaitFare);

		int hours_AllWaitTaximeter = dbInCityWaitSec_all / 3600;
		int remainder_AllWaitTaximeter = dbInCityWaitSec_all % 3600;
		int minutes_AllWaitTaximeter = remainder_AllWaitTaximeter / 60;
		int second_AllWaitTaximeter = dbInCityWaitSec_all % 60;

		if(dbInCityWaitSec_all < 3600) {
			str_drivetime__stay_all_taximeter = ("" + String.format("%02d:%02d", minutes_AllWaitTaximeter, second_AllWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbInCityWaitFare_all).replace(",", ".") + " грн" + ")";
		} else {
			str_drivetime__stay_all_taximeter = ("" + String.format("%02d:%02d:%02d", hours_AllWaitTaximeter, minutes_AllWaitTaximeter, second_AllWaitTaximeter)) + " сек" + " (" + String.format("%1$.2f", dbInCityWaitFare_all).replace(",", ".") + " грн" + ")";
		}
		//-------------
		float finalDistance = dbInCityKm;
		float finalDistanceOutCity = dbOutCityKm;
		// Defaults are the taximeter's distances and the order's stay seconds. The branches below
		// override them.
		int finalStayInCitySec = inCityWaitSec;
		int finalStayOutCitySec = outCityWaitSec;
		float price = getPrice(dbMinFareKm, dbMinFareSumm, dbInCityFare, dbOutCityFare, dbInCityKm, dbOutCityKm, dbStayInCityFare, dbStayOutCityFare, dbInCityWaitSec, dbOutCityWaitSec, dbPlaceSumm);
		String opl_za_prosh_taximeter = String.format("%1$.2f", price).replace(",", ".") + " грн";
		//-------------
		String opl_stayall;
		// Decides which figures become final. If the order sum is above the order's own stay fare
		// and that stay fare is positive, the order's sum, distances and stay stand. If the order
		// has no stay, the taximeter's stay fare is added to the order sum, and the taximeter's
		// stay seconds are sent. If the order sum does not exceed its stay fare (for example a
		// zero order sum), the taximeter price from getPrice is used. In that case the order's
		// stay fare replaces the taximeter's stay fare when the order has one.
		if((fs_ordersummorig - inCityWaitFare_all) > 0) {
			if(inCityWaitFare_all > 0) {
				price = fs_ordersummorig;
				finalDistance = fs_orderdistance;
				finalDistanceOutCity = fs_distanceoutcity;
				opl_stayall = str_drivetime__stay_all;
			} else {
				// No stay in the order: the taximeter's stay is added to the order sum
				price = fs_ordersummorig + dbInCityWaitFare_all;
				finalDistance = fs_orderdistance;
				finalDistanceOutCity = fs_distanceoutcity;
				finalStayOutCitySec = dbOutCityWaitSec;
				finalStayInCitySec = dbInCityWaitSec;
				opl_stayall = str_drivetime__stay_all_taximeter;
			}
		} else if(inCityWaitFare_all > 0) {
			price = price - dbInCityWaitFare_all + inCityWaitFare_all;
			opl_stayall = str_drivetime__stay_all;
		} else {
			finalStayOutCitySec = dbOutCityWaitSec;
			finalStayInCitySec = dbInCityWaitSec;
			opl_stayall = str_drivetime__stay_all_taximeter;
		}
		// Seconds become fractional minutes for the server. Example: 150 s gives 2.50.
		float stayMinInCity = finalStayInCitySec / 60.0f;
		float stayMinOutCity = finalStayOutCitySec / 60.0f;
		// Only the exact string "1" rounds. Math.round rounds half up, so 95.5 becomes 96. Any
		// other value keeps kopecks.
		float totalSumm = round.equals("1") ? (float) Math.round(price) : price;
		//-------------
		final String order_orderdistance = String.format("%.2f", finalDistance).replaceAll(",", ".");
		final String order_distanceoutcity = String.format("%.2f", finalDistanceOutCity).replaceAll(",", ".");
		final String order_stayminincity = String.format("%.2f", stayMinInCity).replaceAll(",", ".");
		final String order_stayminoutcity = String.format("%.2f", stayMinOutCity).replaceAll(",", ".");
		final String order_ordersum = String.format("%.2f", totalSumm).replaceAll(",", ".");
		String str_ordersummorig = String.format("%1$.2f", fs_ordersummorig.floatValue()).replace(",", ".") + " грн";
		String str_totalsumm = String.format("%1$.2f", totalSumm).replace(",", ".") + " грн";
		//-------------
		String order_sumpaynal;
		String order_sumpaybeznal;
		// Example of the else branch: a total of 120 with bonususesumm 20 gives 100 cash and 20
		// non-cash. The non-cash sum can exceed the total in the first branch, because
		// bonususesumm is added on top.
		if( (fs_bonusmax > 0) && (fs_bonuslimit == 0) ) {
			// Бонусный режим без лимита: наличными ничего не платится
			order_sumpaybeznal = String.format("%.2f", totalSumm + fs_bonususesumm).replaceAll(",", ".") + " грн";
			order_sumpaynal = "0.00 грн";
		} else {
			order_sumpaynal = String.format("%.2f", totalSumm - fs_bonususesumm).replaceAll(",", ".") + " грн";
			order_sumpaybeznal = String.format("%.2f", fs_bonususesumm).replaceAll(",", ".") + " грн";
		}
		//-------------
		tvTotalPayNalValue.setText(order_sumpaynal);
		tvTotalPayBeznalValue.setText(order_sumpaybeznal);
		tvTotalPayStayValue.setText(opl_stayall);

		// The stay rows are only made visible here, when either calculation has a positive stay
		// fare.
		if(dbInCityWaitFare_all > 0 || inCityWaitFare_all > 0) {
			tvTotalPayStayText.setVisibility(View.VISIBLE);
			tvTotalPayStayValue.setVisibility(View.VISIBLE);
		}
		//-------------
		String taximeter_info = "";
		//-------------
		taximeter_info += "ТАРИФ: " + tariffname;
		//-------------
		taximeter_info += "\nМин. стоимость: " + strMinFareSumm;
		//-------------
		taximeter_info += "\nВключено расст.: " + strMinFareKm;
		//-------------
		taximeter_info += "\nСтоимость км город: " + String.format("%.2f", _incityfare).replaceAll(",", ".") + " грн";
		//-------------
		taximeter_info += "\nСтоимость км м/гор.: " + String.format("%.2f", _outcityfare).replaceAll(",", ".") + " грн";
		//-------------
		taximeter_info += "\nБеспл. ожидания: " + strFirstRedialMin;
		//-------------
		taximeter_info += "\nСтоимость мин прост. город: " + String.format("%.2f", _stayincityminfare).replaceAll(",", ".") + " грн";
		//-------------
		taximeter_info += "\nСтоимость мин прост. м/гор.: " + String.format("%.2f", _stayoutcityminfare).replaceAll(",", ".") + " грн";
		//-------------
		taximeter_info += "\n...................................";
		taximeter_info += "\n";
		taximeter_info += "\nПРОСЧЕТ ПО ДИСПЕТЧЕРСКОЙ:";
		//-------------
		taximeter_info += "\nПодача машины: " + strPlaceSumm;
		//-------------
		taximeter_info += "\nПробег город: " + prosh_km_in_city;
		//-------------
		taximeter_info += "\nПробег м/гор.: " + prosh_km_out_city;
		//-------------
		taximeter_info += "\nОпл. за пробег: " + opl_prosh_all_order;
		//-------------
		taximeter_info += "\nОбщий пробег: " + String.format("%.2f", (fs_orderdistance + fs_distanceoutcity)).replaceAll(",", ".") + " км";
		//-------------
		taximeter_info += "\nПростой город: " + str_drivetime__stay__in_city;
		//-------------
		taximeter_info += "\nПростой м/гор.: " + str_drivetime__stay__out_city;
		//-------------
		taximeter_info += "\nОпл. за простой: " + str_drivetime__stay_all;
		//-------------
		taximeter_info += "\nИТОГО К ОПЛАТЕ: " + str_ordersummorig;
		//-------------
		taximeter_info += "\n...................................";
		taximeter_info += "\n";
		taximeter_info += "\nПРОСЧЕТ ПО ТАКСОМЕТРУ:";

		taximeter_info += "\nВремя поездки: " + str_drivetime__incity_outcity;
		//-------------
		taximeter_info += "\nПробег город: " + prosh_km_in_city_taximeter;
		//-------------
		taximeter_info += "\nПробег м/гор.: " + prosh_km_out_city_taximeter;
		//-------------
		taximeter_info += "\nОпл. за пробег: " + opl_prosh_all_taximeter;
		//-------------
		taximeter_info += "\nОбщий пробег: " + prosh_km_all_taximeter;
		//-------------
		taximeter_info += "\nПростой город: " + str_drivetime__stay__in_city_taximeter;
		//-------------
		taximeter_info += "\nПростой м/гор.: " + str_drivetime__stay__out_city_taximeter;
		//-------------
		taximeter_info += "\nОпл. за простой: " + str_drivetime__stay_all_taximeter;
		//-------------
		taximeter_info += "\nИТОГО К ОПЛАТЕ: " + opl_za_prosh_taximeter;
		//-------------
		taximeter_info += "\n...................................";
		taximeter_info += "\n";
		taximeter_info += "\nОКОНЧАТЕЛЬНЫЙ ПРОСЧЕТ:";
		taximeter_info += "\nНаличными: " + order_sumpaynal;
		taximeter_info += "\nБезналичными: " + order_sumpaybeznal;
		//-------------
		taximeter_info += "\nВ т.ч простой: " + opl_stayall;
		taximeter_info += "\nК ОПЛАТЕ: " + str_totalsumm;
		//-------------
		final String order_orderid_FIELD = order_orderid;
		final String order_orderdistance_FIELD = order_orderdistance;
		final String order_orderdistanceoutcity_FIELD = order_distanceoutcity;
		final String order_orderstayminincity_FIELD = order_stayminincity;
		final String order_orderstayminoutcity_FIELD = order_stayminoutcity;
		final String order_ordersumm_FIELD = order_ordersum;
		final String check_FIELD = taximeter_info;
		//-------------

		btnTotalCloseWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//---------------------
				//***** Звук при нажатии на кнопку "Ок" *****
				if (blnEnableSound) {
					AudioManager mgrAlert = (AudioManager) QuanoTecActivity.this.getSystemService(Context.AUDIO_SERVICE);
					float currentVolumeAlert = mgrAlert.getStreamVolume(AudioManager.STREAM_MUSIC);
					float maxVolumeAlert = mgrAlert.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Playback volume is the music stream's share of its maximum. Example: 7 of 15
					// gives about 0.47.
					float leftVolumeAlert = currentVolumeAlert / maxVolumeAlert;
					float rightVolumeAlert = currentVolumeAlert / maxVolumeAlert;
					int priorityAlert = 1;
					int noLoopAlert = 0;
					float normalPlaybackRateAlert = 1.0f;
					soundPool.play(soundPoolMap.get(85), leftVolumeAlert, rightVolumeAlert, priorityAlert, noLoopAlert, normalPlaybackRateAlert);
				}
				//---------------------

				try {
					// strServerUrl must hold the server base without a trailing slash before the
					// button is pressed.
					String url = strServerUrl + "/driver/closeorder.php";
					//------------------
					String tmp = "order=" + URLEncoder.encode(order_orderid_FIELD, "UTF-8");
					String tmp2 = tmp +
							"&orderdistance=" + URLEncoder.encode(order_orderdistance_FIELD, "UTF-8") +
							"&distanceoutcity=" + URLEncoder.encode(order_orderdistanceoutcity_FIELD, "UTF-8") +
							"&stayminincity=" + URLEncoder.encode(order_orderstayminincity_FIELD, "UTF-8") +
							"&stayminoutcity=" + URLEncoder.encode(order_orderstayminoutcity_FIELD, "UTF-8") +
							"&ordersumm=" + URLEncoder.encode(order_ordersumm_FIELD, "UTF-8") +
							"&check=" + URLEncoder.encode(check_FIELD, "UTF-8");
					// The body is URL-encoded, so it is plain ASCII whatever the default charset.
					// The server's reply loads into wv.
					byte[] postData = tmp2.getBytes();
					wv.postUrl(url, postData);
					//------------------
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Closes in every case, even when building the request failed.
				taximeter_order_total.dismiss();

			}
		});

		// Back or outside taps do not close the window; only the button does.
		taximeter_order_total.setCancelable(false);
		taximeter_order_total.show();

	}
	/**
	 * Sends the given session as the PHPSESSID cookie. Any status other than 200 returns an empty
	 * string. Lines are joined without line breaks.
	 */
	public static String sendGet(String url, String sessionId) throws IOException {
		StringBuffer response = new StringBuffer();
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Cookie", "PHPSESSID=" + sessionId);
		int responseCode = con.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}

		return response.toString();

	}


	/**
	 * Builds the taximeter price. The call below passes, in this order: included km, minimum sum,
	 * city and out-of-city km fares, city and out-of-city km driven, city and out-of-city stay
	 * fares per minute, city and out-of-city stay seconds, and the pickup sum. Only city km beyond
	 * pr1 are charged. All out-of-city km are charged here, even when city km stay under pr1.
	 * Example: pr1=3, pr2=40, pr3=8, pr4=10, pr5=5, pr6=2, pr7=1.2, pr8=1.8, pr9=120, pr10=60,
	 * pr11=15 gives 40+16+20+2.4+1.8+15 = 95.2.
	 */
	public float getPrice(float pr1, float pr2, float pr3, float pr4, float pr5, float pr6, float pr7, float pr8, float pr9, float pr10, float pr11) {

		float price = 0;
		if(pr5 <= pr1) price += pr2 + pr6 * pr4 + pr9 * (pr7 / 60) + pr10 * (pr8 / 60);
		else price += pr2 + (pr5 - pr1) * pr3 + pr6 * pr4 + pr9 * (pr7 / 60) + pr10 * (pr8 / 60);

		return price + pr11;
	}


}
