/*
 * Returns a device UUID kept encrypted in the app-private file deviceConfiguration.info.
 * GetDeviceId reads and decrypts that file with a key built from a random per-install ID held in
 * shared preferences. If reading or decrypting throws, it builds a default ID from
 * DeviceUuidFactory with the two mix constants. It then writes that ID encrypted to the file for
 * next time and returns it.
 */
package com.cylerel.app.tachodroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cylerel.app.commodities.DeviceUuidFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

public class DeviceIdResolver {
    private Context _appContext;
    private SharedPreferences _preferences;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    //magic numbers für getMixedUuid
    static final long mixL_TD2 = -6094229884174942271L;
    static final long mixM_TD2 = -2764721960271239790L;

    public DeviceIdResolver(Context appContext, SharedPreferences preferences) {
        _appContext = appContext;
        _preferences = preferences;
    }

    public UUID GetDeviceId() {
        UUID uuid = TryReadDeviceIdFromFile();
        return uuid;
    }

    private UUID TryReadDeviceIdFromFile(){
        try {
            int deviceIdLength = 32;
            byte[] buffer = new byte[deviceIdLength];
            FileInputStream fis = _appContext.openFileInput("deviceConfiguration.info");
            fis.read(buffer);
            fis.close();

            DeviceIdCrypter crypter = new DeviceIdCrypter(GetUniqueId());
            byte[] decrypt = crypter.Decrypt(buffer);
            UUID uuid = UuidUtility.asUuid(decrypt);
            // The factory's flag is set only when the ID came from the file. The fallback paths
            // leave it untouched.
            DeviceUuidFactory.okID = true;
            return uuid;

        } catch (IOException e) {
            // Both failure paths behave the same way. A first run with no file lands here, and so
            // does a decryption that throws.
            UUID newId = GetDefaultDeviceId();
            WriteDeviceIdToFile(newId);
            return newId;
        } catch (GeneralSecurityException e) {
            UUID newId = GetDefaultDeviceId();
            WriteDeviceIdToFile(newId);
            return newId;
        }
    }

    private UUID GetDefaultDeviceId()
    {
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(_appContext,_preferences);
        return deviceUuidFactory.getMixedUuid(mixM_TD2,mixL_TD2);
    }


    private void WriteDeviceIdToFile(UUID deviceId) {
        try {
            DeviceIdCrypter crypter = new DeviceIdCrypter(GetUniqueId());
            FileOutputStream fos = _appContext.openFileOutput("deviceConfiguration.info", Context.MODE_PRIVATE);
            byte[] uuidInBytes = UuidUtility.asBytes(deviceId);
            byte[] encrypt = crypter.Encrypt(uuidInBytes);
            fos.write(encrypt);
            fos.close();
        } catch (Exception e){
            Log.e("TachoDroid", "File write failed", e);
        }
    }

    private synchronized String GetUniqueId(){
        SharedPreferences sharedPrefs = _appContext.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        // The first call creates and commits a random UUID, and later calls reuse it, so the file
        // key stays the same across runs. If the entry is removed, a new key is made and the old
        // file no longer decrypts to the same bytes.
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            editor.commit();
        }
        return uniqueID;
    }
}
