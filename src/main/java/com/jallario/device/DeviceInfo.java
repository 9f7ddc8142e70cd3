/*
 * Answers questions about the running device, the host app and its surroundings for a caller
 * holding a Context. Build data, package data, carrier, identifiers, locale, time zone and screen
 * size are read once. This happens when any cached getter or ensureSnapshot first builds the inner
 * snapshot, and the values are served from it afterwards. Battery level has its own two-minute
 * cache. Bluetooth, headset, orientation, location, network type and Wi-Fi name are queried live
 * on each call.
 */
package com.jallario.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Collects device, app and environment information.
 * <p>
 * Most values are gathered once into a lazily created snapshot and cached.
 */
public class DeviceInfo {

  public static final String PLATFORM = "android";
  public static final String LOG_TAG = "com.jallario.DeviceInfo";


  /**
   * Used for every system service, package manager and receiver lookup, including those made by
   * the inner snapshot through its outer instance.
   */
  private Context context;

  /**
   * Epoch milliseconds after which getBatteryLevel re-reads the battery broadcast; starting at 0
   * forces a read on the first call.
   */
  private long batteryExpiry = 0;
  private int batteryLevel = 0;
  /**
   * Gates getLastKnownLocation and the location step of country detection; true unless changed.
   */
  private boolean locationAllowed = true;
  /**
   * Built lazily by getSnapshot and never rebuilt, so its values reflect the device state at first
   * access.
   */
  private DeviceSnapshot snapshot;

  public DeviceInfo(final Context context) {
    this.context = context;

  }


  /**
   * Returns true only when the permission is granted to either the calling process or this one.
   */
  public static boolean hasPermission(Context context, String permission) {

    if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    return true;

  }

  /**
   * Builds the snapshot on first use; every cached getter below reads through here.
   */
  private DeviceSnapshot getSnapshot() {
    if (snapshot == null) {
      snapshot = new DeviceSnapshot();
    }
    return snapshot;
  }

  /**
   * Lets callers pay the cost of gathering snapshot data, including a possible geocoder lookup and
   * sensor registration, at a moment of their choosing.
   */
  public void ensureSnapshot() {
    getSnapshot();
  }

  /**
   * Returns a new random UUID on every call; nothing is stored.
   */
  public String newUuid() {
    return UUID.randomUUID().toString();
  }

  public String getOsName() {
    return getSnapshot().osName;
  }

  public String getOsVersion() {
    return getSnapshot().osVersion;
  }


  public String getBrand() {
    return getSnapshot().brand;
  }

  public String getManufacturer() {
    return getSnapshot().manufacturer;
  }

  public String getModel() {
    return getSnapshot().model;
  }

  public String getCarrierName() {
    return getSnapshot().carrierName;
  }

  public String getImei() {
    return getSnapshot().imei;
  }

  public String getMacAddress() {
    return getSnapshot().macAddress;
  }

  public String getAppName() {
    return getSnapshot().appName;
  }

  public String getAppVersionName() {
    return getSnapshot().versionName;
  }

  public int getAppVersionCode() {
    return getSnapshot().versionCode;
  }

  public long getFirstInstallTime() {
    return getSnapshot().firstInstallTime;
  }

  public long getLastUpdateTime() {
    return getSnapshot().lastUpdateTime;
  }

  public String getInstaller() {
    return getSnapshot().installerPackage;
  }

  public String getCountryCode() {
    return getSnapshot().countryCode;
  }

  public String getLanguage() {
    return getSnapshot().language;
  }

  public String getTimeZone() {
    return getSnapshot().timeZone;
  }


  public int getScreenWidth() {
    return getSnapshot().screenWidth;
  }


  public int getScreenHeight() {
    return getSnapshot().screenHeight;
  }

  public boolean isFlagSet() {
    return getSnapshot().flagSet;
  }

  /**
   * Returns the snapshot's own array, which the accelerometer listener overwrites on each sensor
   * event, so its contents keep changing after it is handed out.
   */
  public float[] getAcceleration() {
    return getSnapshot().acceleration;
  }

  public boolean isBluetoothEnabled() {
    try {
      // A null default adapter means no Bluetooth hardware; any exception, such as a missing
      // permission, also yields false.
      BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter == null) {
        return false;
      }
      return bluetoothAdapter.isEnabled();
    } catch (Throwable throwable) {
      return false;
    }
  }


  public int getBatteryLevel() {
    // Example: level 45 and scale 50 give 45 * 100 / 50 = 90 in integer arithmetic, and that value
    // is returned until two minutes after this read.
    if (batteryExpiry < System.currentTimeMillis()) {
      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // With a null receiver this just returns the last sticky battery broadcast.
      Intent batteryStatus = context.registerReceiver(null, ifilter);
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      this.batteryLevel = level * 100 / scale;
      this.batteryExpiry = System.currentTimeMillis() + 1000 * 60 * 2; // 2 minutes
    }
    return this.batteryLevel;
  }


  public boolean isWiredHeadsetOn() {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      return audioManager.isWiredHeadsetOn();
    } catch (Throwable throwable) {
      return false;
    }
  }


  public boolean isLandscape() {
    try {
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      // Rotation is measured from the display's natural orientation, so a quarter turn either way
      // counts as landscape whatever the screen's actual width and height.
      int rotation = windowManager.getDefaultDisplay().getRotation();
      if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
        return true;
      } else {
        return false;
      }
    } catch (Throwable throwable) {
      return false;
    }
  }

  public Location getLastKnownLocation() {
    // Returns null when location is switched off through setLocationAllowed, when the service or
    // provider list is missing, or on any exception.
    if (!isLocationAllowed()) {
      return null;
    }
    Location bestLocation = null;
    try {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager == null) {
        return null;
      }
      // Only enabled providers are asked, and a provider that rejects the query is skipped.
      List<String> providers = locationManager.getProviders(true);
      if (providers == null) {
        return null;
      }

      List<Location> locationList = new ArrayList<Location>();
      for (String provider : providers) {
        Location l = null;
        try {
          l = locationManager.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) {
        }
        if (l != null) {
          locationList.add(l);
        }
      }

      // pick the most recent fix
      long lastTime = -1;
      // The comparison is strict, so on equal timestamps the provider earlier in the list wins.
      for (Location location : locationList) {
        if (location.getTime() > lastTime) {
          lastTime = location.getTime();
          bestLocation = location;
        }
      }
    } catch (Throwable throwable) {
      return null;
    }
    return bestLocation;
  }


  public String getNetworkType() {
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();

      // No active network yields an empty string, as does any exception below.
      if (info == null) {
        return "";
      }

      int type = info.getType();
      switch (type) {
        case ConnectivityManager.TYPE_WIFI:
          return "WIFI";
        case ConnectivityManager.TYPE_MOBILE:
          TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          // Mobile connections report the telephony network subtype as its numeric code in text
          // form, not as a name.
          return String.valueOf(telephonyManager.getNetworkType());
        default:
          return "OTHER";
      }
    } catch (Exception e) {
      Logger.error(LOG_TAG, "Get network type failed");
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Get device screen width and height.
   *
   * @return an array with 2 elements. First element is width, the second one is height.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  public int[] getScreenSize() {
    Display display;

    try {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      display = wm.getDefaultDisplay();
    } catch (NullPointerException e) {
      Logger.error(LOG_TAG, "Window service was not available from this context");
      // On null the DeviceSnapshot keeps a screen size of 0 x 0.
      return null;
    }

    // -1 marks a dimension not yet found; if either stays -1 the ordinary metrics are used
    // instead, which covers failed reflection and API levels below 14.
    int realWidth = -1;
    int realHeight = -1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      DisplayMetrics realMetrics = new DisplayMetrics();
      // Real metrics are taken without subtracting window decor, unlike getMetrics used in the
      // fallback.
      display.getRealMetrics(realMetrics);
      realWidth = realMetrics.widthPixels;
      realHeight = realMetrics.heightPixels;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // API 14-16 only expose the raw size through hidden methods
      try {
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        Method mGetRawH = Display.class.getMethod("getRawHeight");
        realWidth = (Integer) mGetRawW.invoke(display);
        realHeight = (Integer) mGetRawH.invoke(display);
      } catch (Exception e) {
        Logger.debug(LOG_TAG, "Reflection of getRawWidth/getRawHeight failed on API14-16 unexpectedly.");
      }
    }

    if (realWidth == -1 || realHeight == -1) {
      //fall back to this if in doubt (also for < API 14)
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      realWidth = metrics.widthPixels;
      realHeight = metrics.heightPixels;
    }

    return new int[]{realWidth, realHeight};
  }

  public boolean isLocationAllowed() {
    return locationAllowed;
  }

  /**
   * Takes effect for later getLastKnownLocation calls at once, but changes the cached country code
   * only if set before the snapshot is built.
   */
  public void setLocationAllowed(boolean locationAllowed) {
    this.locationAllowed = locationAllowed;
  }

  /**
   * Returns "" when Wi-Fi is absent, not connected or permission is denied. Otherwise the SSID is
   * passed through exactly as WifiInfo reports it.
   */
  public String getWifiSsid() {
    // Only a SecurityException is swallowed here; other failures reach the caller.
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (networkInfo != null && networkInfo.isConnected()) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        return connectionInfo.getSSID();
      }
    } catch (SecurityException e) {
    }
    return "";
  }


  /**
   * Create a {@link Geocoder} instance using the English locale.
   */
  protected Geocoder createGeocoder() {
    // Fixing English keeps the geocoder's output language independent of the device locale; only
    // the country code is read from its results.
    return new Geocoder(this.context, Locale.ENGLISH);
  }


  /**
   * Its private getters share names with the outer class's public ones and shadow them. The
   * unqualified calls in its constructor therefore gather fresh values instead of re-entering
   * getSnapshot.
   */
  private class DeviceSnapshot {
    private String osName;
    private String osVersion;
    private String brand;
    private String manufacturer;
    private String model;
    private String appName;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;
    private String installerPackage;
    private String countryCode;
    private String carrierName;
    private String imei;
    private String macAddress;
    private String language;
    private String timeZone;
    private int screenWidth;
    private int screenHeight;
    private boolean flagSet;
    /**
     * Allocated once so the array reference handed out by getAcceleration stays the same for the
     * snapshot's lifetime.
     */
    private float[] acceleration = new float[3];

    private DeviceSnapshot() {

      // Runs first to fill the version and install-time fields, which have no getter call of their
      // own below.
      loadPackageInfo();

      osName = getOsName();
      osVersion = getOsVersion();
      brand = getBrand();
      manufacturer = getManufacturer();
      model = getModel();
      carrierName = getCarrierName();
      imei = getImei();
      macAddress = getMacAddress();
      appName = getAppName();
      installerPackage = getInstallerPackage();
      // Country detection may call the outer getLastKnownLocation and a geocoder, so it depends on
      // the location flag at this moment.
      countryCode = getCountryCode();
      language = getLanguage();
      timeZone = getTimeZone();

      int[] screenSize = getScreenSize();
      if (screenSize != null) {
        screenWidth = screenSize[0];
        screenHeight = screenSize[1];
      }

      // Zeroed before the listener is registered, so readers see zeros until the first sensor
      // event arrives.
      acceleration[0] = 0f;
      acceleration[1] = 0f;
      acceleration[2] = 0f;

      registerAccelerometer();


    }

    private void loadPackageInfo() {
      try {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        versionName = info.versionName;
        versionCode = info.versionCode;
        firstInstallTime = info.firstInstallTime;
        lastUpdateTime = info.lastUpdateTime;
      } catch (PackageManager.NameNotFoundException e) {
        // A missing package leaves the version name null and the version code and install times at
        // 0.
        return;
      }
    }


    /**
     * With no sensor service, no accelerometer or any failure, the acceleration simply stays at
     * zero.
     */
    private void registerAccelerometer() {
      try {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
          return;
        }
        final Sensor accelerometerSensor = sensorManager
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor == null) {
          return;
        }
        SensorEventListener sensorEventListener = new SensorEventListener() {

          public void onAccuracyChanged(Sensor sensor, int accuracy) {

          }


          public void onSensorChanged(SensorEvent event) {
            acceleration[0] = event.values[0];
            acceleration[1] = event.values[1];
            acceleration[2] = event.values[2];
          }
        };

        sensorManager.registerListener(sensorEventListener, accelerometerSensor,
            SensorManager.SENSOR_DELAY_NORMAL);

      } catch (Throwable throwable) {
      }
    }


    private String getOsName() {
      return DeviceInfo.PLATFORM;
    }


    private String getOsVersion() {
      return Build.VERSION.RELEASE;
    }


    private String getBrand() {
      return Build.BRAND;
    }


    private String getManufacturer() {
      return Build.MANUFACTURER;
    }


    private String getModel() {
      return Build.MODEL;
    }

    /**
     * Builds operator name, an underscore, then the SIM operator code. The SIM operator name is
     * preferred over the network operator name, and with neither it returns an empty string.
     * Example: name A and code 12345 give A_12345, while an empty code leaves A_.
     */
    private String getCarrierName() {
      try {
        StringBuilder valueBuilder = new StringBuilder();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = telephonyManager.getSimOperatorName();
        if (!TextUtils.isEmpty(simOperator)) {
          valueBuilder.append(simOperator);
        } else {
          String networkOperator = telephonyManager.getNetworkOperatorName();
          if (TextUtils.isEmpty(networkOperator)) {
            return "";
          }
          valueBuilder.append(networkOperator);
        }

        valueBuilder.append("_");

        String simOperatorCode = telephonyManager.getSimOperator();
        if (!TextUtils.isEmpty(simOperatorCode)) {
          valueBuilder.append(simOperatorCode);
        }
        if (valueBuilder.length() <= 1) {
          return "";
        }
        return valueBuilder.toString();
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error(DeviceInfo.LOG_TAG, "Get operator failed");
        return "";
      }
    }

    private String getImei() {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      try {
        // A SecurityException from a missing phone-state permission yields an empty string.
        return telephonyManager.getDeviceId();
      } catch (SecurityException e) {
        Logger.debug("GET IMEI", "cannot get imei due to permission android.permission.READ_PHONE_STATE");
        return "";
      }
    }

    /**
     * Gives an empty string when the Wi-Fi manager or connection info is missing but null on a
     * SecurityException, so readers of macAddress must handle both.
     */
    private String getMacAddress() {


      try {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
          return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
          return "";
        }
        return wifiInfo.getMacAddress();
      } catch (SecurityException e) {

        return null;
      }

    }


    private String getAppName() {
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null) {
          return "";
        }
        // The label is resolved to text through the package manager, so it may come from a string
        // resource.
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error(DeviceInfo.LOG_TAG, "Error retrieving appName");
        return "";
      }
    }


    /**
     * Tries location, then network, then locale, and accepts the first non-empty value; the locale
     * step may itself return an empty string.
     */
    private String getCountryCode() {
      String key;

      //try the location provider
      key = getCountryFromLocation();
      if (!TextUtils.isEmpty(key)) {
        return key;
      }

      //get country info from network information if location
      //information is not available.
      key = getCountryFromNetwork();
      if (!TextUtils.isEmpty(key)) {
        return key;
      }

      //fall back to locale.
      return getCountryFromLocale();
    }


    /**
     * Every failure path returns null, which getCountryCode treats the same as an empty value.
     */
    private String getCountryFromLocation() {
      if (!isLocationAllowed()) {
        return null;
      }

      try {
        Location location = getLastKnownLocation();
        if (location == null) {
          return null;
        }

        if (!Geocoder.isPresent()) {
          return null;
        }

        Geocoder gcd = createGeocoder();

        // Asks for at most one address and takes the country code of the first non-null entry.
        List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null) {
          for (Address adrs : addresses) {
            if (adrs != null) {
              return adrs.getCountryCode();//2-letter ISO-3166 country code
            }
          }
        }
      } catch (IOException | NullPointerException | NoSuchMethodError e) {
        // geocoding failures are ignored
      }

      return null;
    }

    private String getCountryFromNetwork() {
      try {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // CDMA phones are skipped because their network country value is documented as unreliable,
        // leaving the locale as the fallback.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
          return null;
        }
        String country = tm.getNetworkCountryIso();
        if (country == null) {
          return null;
        }
        // Uppercasing with Locale.US gives the same result on every device; under a Turkish
        // default locale the letter i would otherwise become a dotted capital.
        return country.toUpperCase(Locale.US);
      } catch (Exception e) {
        return null;
      }
    }

    private String getCountryFromLocale() {
      // Can be an empty string when the default locale carries no country.
      return Locale.getDefault().getCountry();
    }

    private String getLanguage() {
      return Locale.getDefault().getLanguage();
    }

    /**
     * Get the installer package name, or an empty string if none is known.
     */
    public String getInstallerPackage() {
      // Starts empty so the result is never null: API levels below Cupcake skip the lookup, and a
      // null, empty or failed lookup is normalised to empty.
      String installerPackageName = "";
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
        try {
          installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ex) {
          Logger.info(DeviceInfo.LOG_TAG, "Can't get Installer package");
        }
        if (installerPackageName == null || installerPackageName.length() == 0) {
          installerPackageName = "";
          Logger.info(DeviceInfo.LOG_TAG, "No installer found");
        }
      }
      return installerPackageName;
    }

    private String getTimeZone() {
      TimeZone tz = TimeZone.getDefault();
      // Uses the raw offset, so daylight saving is not included. Example: -12600000 ms gives hours
      // 3, minutes abs(-210 % 60) = 30 and sign -, formatted as T-03:30.
      int hours = Math.abs(tz.getRawOffset()) / 3600000;
      int mins = Math.abs((tz.getRawOffset() / 60000) % 60);
      String sign = (tz.getRawOffset() >= 0) ? "+" : "-";

      return String.format(Locale.US, "T%s%02d:%02d", sign, hours, mins);
    }

  }

}
