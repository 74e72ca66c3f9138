package com.cylerel.app.commodities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cylerel.lib.tachocore.mainActivityBase;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class DeviceUuidFactory {
  /**
   * Built once per process: constructors after the first skip all work, and the lock keeps two
   * threads from both building it.
   */
  private static volatile UUID uuid;
  public static String androidId = "";
  public static String telephonyId = "";

  public static boolean badInitalizedTelephoneService = false;

  public static boolean okID = false;

  public DeviceUuidFactory(Context context, SharedPreferences preferences) {
    synchronized (DeviceUuidFactory.class) {
      if (uuid == null) {

        // derive the unique id from the MAC address and the telephony id
        try {
          androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
          if ("9774d56d682e549c".equals(androidId)) {
            uuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
          } else uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));

          // The ANDROID_ID hash above is replaced by the hash that processMACadress builds.
          String macAdd = getMacAddr();

          processMACadress(context, macAdd, preferences);

        } catch (Exception ex) {
          Log(ex.getMessage());
          throw new RuntimeException(ex);
        }

      }
    }

  }

  public String getMacAddr() {

    String res = "";

    try {
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        // Only the wlan0 interface counts. Missing interface, null address or any exception all
        // give "".
        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

        byte[] macBytes = nif.getHardwareAddress();
        if (macBytes == null) {
          return "";
        }

        StringBuilder res1 = new StringBuilder();
        for (byte b : macBytes) {
          // toHexString drops leading zeros, so 0x0A becomes "a". parseShort with radix 16 reads
          // it back.
          res1.append(Integer.toHexString(b & 0xFF) + ":");
        }

        if (res1.length() > 0) {
          res1.deleteCharAt(res1.length() - 1);
        }
        return res1.toString();
      }
    } catch (Exception ex) {
    }
    return res;
  }


  /**
   * Derive a new UUID from the base uuid and then by XOR'ing it
   * using the supplied long values.   Note that the mostSigBits value is applied only to
   * the most significant 64 bits of the uuid, and the leastSigBits value is applied to the least
   * signficant 64 bits of the original uuid.
   * If either half of the base uuid is zero, the base uuid is returned unchanged.
   */
  public UUID getMixedUuid(long mostSigBits, long leastSigBits) {
    if ((uuid.getMostSignificantBits() == 0) || (uuid.getLeastSignificantBits() == 0)) {
      return uuid;
    } else {
      return new UUID(mostSigBits ^ uuid.getMostSignificantBits(),
        leastSigBits ^ uuid.getLeastSignificantBits());
    }
  }

  private void processMACadress(Context context, String macAdd, SharedPreferences preferences) throws Exception {

    // Layout: the MAC goes in the first bytes (six random bytes when there is none), the telephony
    // id goes in bytes 6 to 13, and bytes 14 and 15 stay zero.
    byte[] xattr = new byte[16]; //128 bit
    //get mac address
    if (macAdd != null && !TextUtils.isEmpty(macAdd)) {
      String[] tokens = macAdd.split(":");
      for (int j = 0; j < tokens.length; j++) {
        xattr[j] = (byte) (0xFF & Short.parseShort(tokens[j], 16));
      }
    } else {
      Random rnd = new Random();
      for (int j = 0; j < 6; j++) {
        xattr[j] = ((byte) rnd.nextInt(250));
      }
    }

    //validate IMEI
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyId == null) {
      telephonyId = "";
    } else {
      // Anything that is not all digits is dropped.
      if (!telephonyId.matches("\\d+")) {

        telephonyId = "";
      }
    }

    if (preferences != null) {
      if (!telephonyId.isEmpty()) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("wasIMEI", true);
        edit.putString("IMEI", telephonyId);
        edit.apply();
      } else {
        badInitalizedTelephoneService = false;
      }
    }

    String tline = telephonyId;
    // The padding ensures 16 characters, so eight two-digit pairs always exist. An empty id gives
    // eight zero bytes.
    tline = tline + "0000000000000000";
    //get bytes from IMEI, placed after the 6 MAC bytes
    for (int j = 0; j != 8; j++) {
      // The pair is read as decimal, so "35" becomes byte 35.
      xattr[j + 6] = (byte) (0xFF & Short.parseShort(tline.substring(j * 2, j * 2 + 2)));
    }
    uuid = UUID.nameUUIDFromBytes(xattr);
    okID = true;
  }

  private void Log(String M) {
    Log.d("TachoCore", M);

    // Also shows a toast through mainActivityBase, which needs mainActivityBaseInstance set.
    mainActivityBase.mainActivityBaseInstance.ToastMessage(M, 1, false);
  }
}
