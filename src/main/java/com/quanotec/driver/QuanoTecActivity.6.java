package com.quanotec.driver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuanoTecActivity extends AppCompatActivity {
	
	// Контекст приложения
	final Context myApp = this;

	// Боковое меню
	private DrawerLayout mDrawer;

	// Обьект SoundPool для проигрывания звуков
	SoundPool soundPool;

	// Загруженные звуки SoundPool
	HashMap<Integer, Integer> soundPoolMap;

	// 2GIS, Google Maps, Waze, Мапс Me, Сити Гид, Яндекс Навигатор
	String strDefaultNavigator = "";

	// Адрес сервера
	public static String strServerUrl = "";

	// Текущие Логин, Пароль, Позывной, Городские Параметры, Версия и Сервис
	String strLogin = "";
	String strPassword = "";
	String strCityName = "";
	public static String strCitySector = "";
	String strCallSign = "";
	String strServiceName = "";
	String strAppVersion = "9.4";
	String strAppStatus = "onResume";
	
	// Разрешение работы с таксометром
	String taximeter_allowdeny = "deny";
	
	// Текущие Координаты локации
	String curLat = "0";
	String curLong = "0";
	
	// Проигрывание звука
	boolean blnEnableSound=true;
	
	// Переменная корректной инициализации Drawer
	boolean InitializeComponets = false;

	// Действия при загрузке страниц WebView
	private class OverloadedWebViewClient extends WebViewClient {					
		/**
		 * Each marker check below is a separate if, so one URL can trigger several actions in this
		 * order.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			// This runs only once per arming of InitializeComponets. The flag is cleared right
			// after the thread starts, so a second page that finishes before the response arrives
			// does not fetch the menu again.
			if (InitializeComponets) {
				new Thread() {
					public void run() {
						String response = "";
						try {
							response = sendHttpGet(strServerUrl + "/driver/menu.php", getCookie(strServerUrl, "PHPSESSID").toString());
							// On an empty response the drawer is left unchanged and the foreground
							// service is not started.
							if (!response.equals("")) {
								final String result = response;
								// createDrawerMenu and the drawer calls touch views, so they run
								// on the UI thread and not on the network thread.
								runOnUiThread(new Runnable() {
									public void run() {
										createDrawerMenu(result);
										// 0 is DrawerLayout.LOCK_MODE_UNLOCKED. The drawer becomes
										// swipeable only after the menu has been built.
										mDrawer.setDrawerLockMode(0);

										// The service receives the values these fields hold at
										// this moment. Later changes to the coordinates or the
										// sound flag do not reach it through this intent.
										startService(new Intent(myApp, ForegroundService.class)
											.putExtra("extra_app_name", getString(R.string.app_name))
											.putExtra("extra_app_version", strAppVersion)
											.putExtra("extra_app_status", strAppStatus)
											.putExtra("extra_city_name", strCityName)
											.putExtra("extra_city_sector", strCitySector)
											.putExtra("extra_service_name", strServiceName)
											.putExtra("extra_server_url", strServerUrl)
											.putExtra("extra_driver_login", strLogin)
											.putExtra("extra_driver_password", strPassword)
											.putExtra("extra_driver_callsign", strCallSign)
											.putExtra("extra_driver_latitude", curLat)
											.putExtra("extra_driver_longitude", curLong)
											.putExtra("extra_sound_enabled", blnEnableSound)
											.putExtra("extra_taximeter_allowdeny", taximeter_allowdeny)
										);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				// This is cleared on the UI thread before the fetch completes, and that is what
				// stops repeated fetches.
				InitializeComponets = false;
			}

			// The menu is rebuilt every time the settings page loads.
			if (url.contains("settings.php")) {
				new Thread() {
					public void run() {
						String response = "";
						try {
							response = sendHttpGet(strServerUrl + "/driver/menu.php", getCookie(strServerUrl, "PHPSESSID").toString());
							if (!response.equals("")) {
								final String result = response;
								runOnUiThread(new Runnable() {
									public void run() {							
										// The drawer is kept closed while its menu is rebuilt,
										// then unlocked again.
										mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
										createDrawerMenu(result);
										mDrawer.setDrawerLockMode(0);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}

			// Проверяем разрешено ли работать с таксометром в настройках
			if (url.contains("closeorder.php") && taximeter_allowdeny.equals("allow")) {
				// The flag defaults to false when it was never written, and the stop broadcast
				// goes out only when it is true.
				boolean is_taximeter_work = myApp.getSharedPreferences("taximeter", MODE_PRIVATE).getBoolean("taximeter_enabled", false);
				if (is_taximeter_work) {
					Intent broadcast = new Intent("taximeter-stop");
					// The broadcast stays inside this app's process.
					LocalBroadcastManager.getInstance(myApp).sendBroadcast(broadcast);
				}
			}
			// The stop broadcast is sent before the total window is shown, the same way as on the
			// close-order page.
			if (url.contains("#ShowTaximeterTotal") && taximeter_allowdeny.equals("allow")) {
				boolean is_taximeter_work = myApp.getSharedPreferences("taximeter", MODE_PRIVATE).getBoolean("taximeter_enabled", false);
				if (is_taximeter_work) {
					Intent broadcast = new Intent("taximeter-stop");
					LocalBroadcastManager.getInstance(myApp).sendBroadcast(broadcast);
				}

				// The marker URL carries its fields after the first ";", so parts[0] is the page
				// address and parts[1]..parts[20] are the order fields. At least 21 parts are
				// needed. split drops trailing empty strings, so an empty last field shortens the
				// array. For example, "...#ShowTaximeterTotal;77;..." gives parts[1] = "77".
				String[] parts = url.split(";");

				String taximeter_order_orderid = parts[1];
				String taximeter_order_user = parts[2];
				String taximeter_order_tps = parts[3];
				String taximeter_order_phone = parts[4];
				String taximeter_order_paytype = parts[5];
				String taximeter_order_stoimost = parts[6];
				String taximeter_order_metercost = parts[7];
				String taximeter_order_metertime = parts[8];
				String taximeter_order_metercosttotal = parts[9];
				String taximeter_order_coordsA = parts[10];
				String taximeter_order_coordsB = parts[11];
				String taximeter_order_coordsTrack = parts[12];
				String taximeter_order_speedparam = parts[13];
				String taximeter_order_osrm = parts[14];
				String taximeter_order_posttaxi = parts[15];
				String taximeter_order_hrn = parts[16];
				String taximeter_order_dynamic = parts[17];
				String taximeter_order_tarif_current = parts[18];
				String taximeter_order_tarif_day_h = parts[19];
				String taximeter_order_tarif_day_k = parts[20];

				showTaximeterTotalWindow(
					taximeter_order_orderid,
					taximeter_order_user,
					taximeter_order_tps,
					taximeter_order_phone,
					taximeter_order_paytype,
					taximeter_order_stoimost,
					taximeter_order_metercost,
					taximeter_order_metertime,
					taximeter_order_metercosttotal,
					taximeter_order_coordsA,
					taximeter_order_coordsB,
					taximeter_order_coordsTrack,
					taximeter_order_speedparam,
					taximeter_order_osrm,
					taximeter_order_posttaxi,
					taximeter_order_hrn,
					taximeter_order_dynamic,
					taximeter_order_tarif_current,
					taximeter_order_tarif_day_h,
					taximeter_order_tarif_day_k
				);
			}
			
			// Установка навигаторов
			if (url.contains("#InstallNavigator")) {
				// The labels double as keys, because the click handler matches them with contains.
				// Renaming an item means updating the matching checks below.
				final CharSequence[] items = {"2ГИС", "Waze", "Гугл Карты", "Maps.me", "Сити Гид", "Навител Навигатор", "Яндекс Навигатор"};
				AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
				builder.setTitle("Какой навигатор установить:");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if(blnEnableSound==true) {
							AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
							float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
							float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							// The click sound follows the music stream level. For example, 5 of 15
							// plays at 0.33.
							float volume = actualVolume / maxVolume;
							soundPool.play(soundPoolMap.get(85), volume, volume, 1, 0, 1f);
						}
						if(items[item].toString().contains("2ГИС")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if(items[item].toString().contains("Waze")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.waze"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if(items[item].toString().contains("Гугл Карты")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if(items[item].toString().contains("Maps.me")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.mapswithme.maps.pro"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if (items[item].toString().contains("Сити Гид")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=cityguide.probki.net"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if(items[item].toString().contains("Навител Навигатор")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.navitel"));
								startActivity(intent);
							} catch (Exception e) { }
						}
						if(items[item].toString().contains("Яндекс Навигатор")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
								startActivity(intent);
							} catch (Exception e) { }
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// Открыть меню
			if (url.contains("#OpenMenu")) {
				try {
					// openDrawer throws when no drawer view has the start gravity, and the catch
					// drops that case.
					mDrawer.openDrawer(GravityCompat.START);
				} catch (Exception e) { }
			}

            // Настройки звука
            if (url.contains("#OpenSoundSettings")) {
                try {
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
                } catch (Exception e) {}
            }

			// Настройки GPS
			if (url.contains("#OpenGpsSettings")) {
				try {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} catch (Exception e) { }
			}
			
			// Настройки приложения
			if (url.contains("#OpenDetailsSettings")) {
				try {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The package: URI opens the details screen for this app.
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				} catch (Exception e) { }
			}
				

			// Запуск навигатора
			if (url.contains("#OpenNavigator:")) {
				// Проверяем наличие данных о местоположении
				try {
					// Navigation starts only with a known fix. Without one, the toast below is
					// shown instead.
					if (!curLat.equals(null) && !curLat.equals("") && !curLat.equals("0") && !curLong.equals(null) && !curLong.equals("") && !curLong.equals("0")) {
						// получаем координаты из тега
						Pattern p = Pattern.compile("\\#OpenNavigator\\:(.*)\\,(.*)");
						final Matcher m = p.matcher(url);
						if (m.find()) {
							// Если навигтор не выбран по умолчанию
							if(strDefaultNavigator.equals("")) {
								final CharSequence[] items = {"2ГИС", "Waze", "Гугл Карты", "Maps.me", "Сити Гид", "Навител Навигатор", "Яндекс Навигатор"};
								AlertDialog.Builder builder = new AlertDialog.Builder(myApp);
								builder.setTitle("Что использовать для навигации:");
								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int item) {
										if(items[item].toString().contains("2ГИС")) {
											 try {
												// This route link takes longitude before latitude
												// for both ends, so the start is curLong,curLat and
												// the destination is group 2 then group 1.
												Uri intentUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/from/" + curLong.toString() + "," + curLat.toString() + "/to/" + m.group(2).toString() + "," + m.group(1).toString());
												Intent soft24GISIntent = new Intent(Intent.ACTION_VIEW, intentUri);
												// An empty result means no installed app can handle
												// the link, so the store page is opened instead.
												List<ResolveInfo> list = getPackageManager().queryIntentActivities(soft24GISIntent, 0);
												boolean hasApps = list.size() > 0;
												if (hasApps) {
													strDefaultNavigator="2ГИС";
													startActivity(soft24GISIntent);
												} else {
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
													startActivity(intent);
												}
											} catch (Exception e) { }	
										}
										if(items[item].toString().contains("Waze")) {
											try {
												Uri intentUri = Uri.parse("waze://?ll=" + m.group(1).toString() + "," + m.group(2).toString() + "&navigate=yes");
												Intent wazeIntent = new Intent(Intent.ACTION_VIEW, intentUri);
												List<ResolveInfo> list = getPackageManager().queryIntentActivities(wazeIntent, 0);
												boolean hasApps = list.size() > 0;
												if (hasApps) {
													strDefaultNavigator="Waze";
													startActivity(wazeIntent);
												} else {
													Intent intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=com.waze"));
													startActivity(intent);
												}
											} catch (Exception e) { }
										}
										if(items[item].toString().contains("Гугл Карты")) {
											strDefaultNavigator="Гугл Карты";
											// An https link always finds a handler here, so the
											// default is set without checking for installed apps
											// first.
											Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?saddr="+curLat.toString()+","+curLong.toString()+"&daddr="+m.group(1).toString()+","+m.group(2).toString()));
											startActivity(mapIntent);
										}
										if(items[item].toString().contains("Maps.me")) {
											try {
												Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
												intent.setPackage("com.mapswithme.maps.pro");
												List<ResolveInfo> acts = getPackageManager().queryIntentActivities(intent, 0);
												if ( null == acts || 0 == acts.size() ) {
													intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=com.mapswithme.maps.pro"));
												} else {
													strDefaultNavigator="Maps.me";
													// The extras are sent as floats. Commas are turned
													// into dots before parsing, and a value that still
													// fails to parse is dropped by the catch below.
													intent.putExtra("lat_to", Float.parseFloat(m.group(1).toString().replaceAll(",", ".")));
													intent.putExtra("lon_to", Float.parseFloat(m.group(2).toString().replaceAll(",", ".")));
													intent.putExtra("router","vehicle");
												}				
												startActivity(intent);
											} catch (Exception e) { }		
										}
										if(items[item].toString().contains("Сити Гид")) {
											try {
												Intent intent = new Intent();
												intent.setAction(Intent.ACTION_SEND);
												intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
												intent.setPackage("cityguide.probki.net");
												List<ResolveInfo> acts = getPackageManager().queryIntentActivities(intent, 0);
												if (null == acts || 0 == acts.size()) {
													intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=cityguide.probki.net"));
												} else {
													strDefaultNavigator = "Сити Гид";
													// The command passes the latitude and then the
													// longitude, separated by spaces.
													intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + m.group(1).toString() + " " + m.group(2).toString());
												}
												startActivity(intent);
											} catch (Exception e) {  }
										}
										if(items[item].toString().contains("Навител Навигатор")) {
											try {
												Uri intentUri = Uri.parse("google.navigation:ll=" + m.group(1).toString() + "," + m.group(2).toString());
												 Intent navitelIntent = new Intent(Intent.ACTION_VIEW, intentUri);
												navitelIntent.setPackage("com.navitel");
												List<ResolveInfo> acts = getPackageManager().queryIntentActivities(navitelIntent, 0);
												if (null == acts || 0 == acts.size()) {
													navitelIntent = new Intent(Intent.ACTION_VIEW);
													navitelIntent.setData(Uri.parse("market://details?id=com.navitel"));
												} else {
													strDefaultNavigator="Навител Навигатор";
												}
												startActivity(navitelIntent);
											} catch (Exception e) { }											
										}
										if(items[item].toString().contains("Яндекс Навигатор")) {
											try {
												Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
												intent.setPackage("ru.yandex.yandexnavi");
												PackageManager packageManager = getPackageManager();
												List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
												if (null == infos || 0 == infos.size()) {
													intent = new Intent(Intent.ACTION_VIEW);
													intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
												} else {
													strDefaultNavigator="Яндекс Навигатор";
													intent.putExtra("lat_from", curLat.toString());
													intent.putExtra("lon_from", curLong.toString());
													intent.putExtra("lat_to", m.group(1).toString());
													intent.putExtra("lon_to", m.group(2).toString());
												}
												startActivity(intent);
											} catch (Exception e) { }											
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							} else {
								// 2gis
								if (strDefaultNavigator.toString().contains("2ГИС")) {	
									try {
										Uri intentUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/from/" + curLong.toString() + "," + curLat.toString() + "/to/" + m.group(2).toString() + "," + m.group(1).toString());
										Intent soft24GISIntent = new Intent(Intent.ACTION_VIEW, intentUri);
										List<ResolveInfo> list = getPackageManager().queryIntentActivities(soft24GISIntent, 0);
										boolean hasApps = list.size() > 0;
										if (hasApps) {
											startActivity(soft24GISIntent);
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
											startActivity(intent);
										}
									} catch (Exception e) { }
								}
								// проверяем waze
								if (strDefaultNavigator.toString().contains("Waze")) {	
									try {
										Uri intentUri = Uri.parse("waze://?ll=" + m.group(1).toString() + "," + m.group(2).toString() + "&navigate=yes");
										Intent wazeIntent = new Intent(Intent.ACTION_VIEW, intentUri);
										List<ResolveInfo> list = getPackageManager().queryIntentActivities(wazeIntent, 0);
										boolean hasApps = list.size() > 0;
										if (hasApps) {
											startActivity(wazeIntent);
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=com.waze"));
											startActivity(intent);
										}
									} catch (Exception e) { }
								}
								// google maps
								if (strDefaultNavigator.toString().contains("Гугл Карты")) {							
									Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?saddr=" + curLat.toString() + "," + curLong.toString() + "&daddr=" + m.group(1).toString() + "," + m.group(2).toString()));
									startActivity(mapIntent);
								}
								if (strDefaultNavigator.toString().contains("Maps.me")) {
									try {
										Intent intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
										intent.setPackage("com.mapswithme.maps.pro");
										List<ResolveInfo> acts = getPackageManager().queryIntentActivities(intent, 0);
										if ( null == acts || 0 == acts.size() ) {
											intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=com.mapswithme.maps.pro"));
										} else {
											intent.putExtra("lat_to", Float.parseFloat(m.group(1).toString().replaceAll(",", ".")));
											intent.putExtra("lon_to", Float.parseFloat(m.group(2).toString().replaceAll(",", ".")));
											intent.putExtra("router","vehicle");
										}				
										startActivity(intent);
									} catch (Exception e) { }		
								}
								if (strDefaultNavigator.toString().contains("Сити Гид")) {
									try {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_SEND);
										intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");
										intent.setPackage("cityguide.probki.net");
										List<ResolveInfo> acts = getPackageManager().queryIntentActivities(intent, 0);
										if (null == acts || 0 == acts.size()) {
											intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("market://details?id=cityguide.probki.net"));
										} else {
											intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 " + m.group(1).toString() + " " + m.group(2).toString());
										}
										startActivity(intent);
									} catch (Exception e) {  }
								}
								if (strDefaultNavigator.toString().contains("Навител Навигатор")) {	
									try {
										Uri intentUri = Uri.parse("google.navigation:ll=" + m.group(1).toString() + "," + m.group(2).toString());
										Intent navitelIntent = new Intent(Intent.ACTION_VIEW, intentUri);
										navitelIntent.setPackage("com.navitel");
										List<ResolveInfo> acts = getPackageManager().queryIntentActivities(navitelIntent, 0);
										if (null == acts || 0 == acts.size()) {
											navitelIntent = new Intent(Intent.ACTION_VIEW);
											navitelIntent.setData(Uri.parse("market://details?id=com.navitel"));
										}
										startActivity(navitelIntent);
									} catch (Exception e) { }
								}
								if (strDefaultNavigator.toString().contains("Яндекс Навигатор")) {
									Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
									intent.setPackage("ru.yandex.yandexnavi");
									PackageManager packageManager = getPackageManager();
									List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
									if (null == infos || 0 == infos.size()) {
										intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
									} else {
										intent.putExtra("lat_from", curLat.toString());
										intent.putExtra("lon_from", curLong.toString());
										intent.putExtra("lat_to", m.group(1).toString());
										intent.putExtra("lon_to", m.group(2).toString());
									}
									startActivity(intent);
								}
							}
						}
					} else {
						// This is shown when either coordinate is still empty or "0".
						Toast toast = Toast.makeText(myApp, "Нет связи со спутниками", Toast.LENGTH_SHORT);
						toast.show();
					}		
				} catch (Exception e) { }
			}
			// Начальное местоположение
			if (!curLat.equals(null) && !curLat.equals("") && !curLat.equals("0") && !curLong.equals(null) && !curLong.equals("") && !curLong.equals("0")) {
				// Пишем данные	
				view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');var x = document.getElementById('tomap').href='./position.php?lat=" + curLat + "&long=" + curLong + "';");
			} else {
				// Без координат ссылку не меняем
				view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}	
		}
	}
}
