/*
 * Provides a base activity that hosts a tabbed ViewPager and keeps process-wide state in static
 * fields: the running instance, the device id, the version name and the loaded License. Static
 * helpers such as str, speak and isOnline go through mainActivityBaseInstance, so they work only
 * after onCreate has assigned it. Licensing runs getLicenseFromServer → CopyLicense → LoadLicense
 * → verifySignature. The downloaded XML is checked for a matching DeviceID, read into a License,
 * and checked against an embedded RSA key and its signed references before it is stored in the
 * static license. Subclasses react through the empty OnLicense* hooks and fill the menu field that
 * the menu helpers use.
 */
package com.cylerel.lib.tachocore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerel.app.commodities.HtmlColors;
import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.signature.SignedInfo;
import com.sun.org.apache.xml.internal.security.signature.XMLSignature;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses get tab paging, toasts with optional speech, network checks, keep-screen-on reference
 * counting, update notifications and license handling. Much of this works through static members
 * shared by every instance.
 */
public class mainActivityBase extends FragmentActivity {
    /**
     * Log tag used by every Log call in this class.
     */
    public final static String TAG="TachoCore";

    static {
        // Initialises the XML security library when the class loads. XMLSignature and Base64 in
        // verifySignature and GetPublicKey depend on it having run first.
        Init.init();
    }

    protected ViewPager mPager;
    protected TabsAdapter mTabsAdapter;
    protected ActionBar bar;
    /**
     * Last activity passed through onCreate. Static helpers dereference it without a null check,
     * so calling them before any onCreate throws NullPointerException.
     */
    public static mainActivityBase mainActivityBaseInstance;
    public static UUID device_id=null;  //rejestrowany jako static w LibrInit

    /**
     * Used both as the PendingIntent request code and as the notification id in Notify. A later
     * update notice therefore replaces the earlier one instead of stacking.
     */
    public static int NOTIFYID_UPDATEAVAILABLE=1;
    // Android 8 and newer show a notification only in a channel.
    public static final String NOTIFY_CHANNEL="tachodroid";

    public static String screen_desc;

    /**
     * Read by getURLFile for the User-Agent and by isNewerVersion as the installed version. It
     * must be set before either of them runs.
     */
    public static String versionName;

    /**
     * Holds the fields read from a verified license XML. Date fields stay as raw strings and are
     * parsed on demand by getDate.
     */
    public static class License{
        public String LicenseNumber;
        String User;
        public String UserFullname;
        public String VersionName; //wersja dla ktorej wystawiono licencje
        String AppProfile;
        /**
         * "-1" is the value kept when the XML has no KioskNumber element.
         */
        public String KioskNumber="-1";
        String Address;
        public String AddInfo;
        public String EmailToSendFiles;
        String CreationDate;
        public String ExpiryDate; //data granicna - licencja polprobna
        /**
         * Defaults to true in verifySignature when the ProtectedFiles element is missing.
         * EncryptFiles reads it.
         */
        boolean PermissionEncryptFiles;
        public boolean PermissionUpdateLastDownloadCard;
        public boolean PermissionAllowCustomSMTPServer;

        /**
         * Tries the full timestamp pattern first, then the date-only pattern. Null or empty input
         * returns null, and so does text that matches neither pattern. Example: "2020-01-31" fails
         * the first pattern and parses with the second, giving midnight local time.
         */
        public Date getDate(String s){
            if (s==null || s.isEmpty()) return null;
            Date d=null;
            SimpleDateFormat dtf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            try {
                d= dtf.parse(s);
            } catch (ParseException e) {
                dtf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
                try {
                    d = dtf.parse(s);
                }catch (ParseException e1){

                }
            }
            return d;
        }
        public boolean isProfile(String profile){
            return profile.equals(AppProfile);
        }
        /**
         * An ExpiryDate that cannot be parsed counts as expired, so a malformed date makes the
         * license behave as expired rather than unlimited. A missing date never expires.
         */
        public boolean isExpiry(){
            if (ExpiryDate==null || ExpiryDate.isEmpty()) return false;
            Date d=getDate(ExpiryDate);
            if (d==null) return true; //Nierozpoznany format daty. Lepiej wygenerowac komunikat
            Date CurrentDate=new Date();
            return (CurrentDate.getTime()>d.getTime());
        }
        /**
         * True whenever any ExpiryDate text is present, even one that getDate cannot parse.
         */
        private boolean isLimit(){
            if (ExpiryDate==null || ExpiryDate.isEmpty()) return false;
            return true;
        }
        /**
         * Plain-text summary built from string resources. Null fields such as Address print as
         * "null", except AppProfile, which is left out when null.
         */
        @Override
        public String toString(){
            StringBuilder sb=new StringBuilder();
            sb.append(str(R.string.number)).append(": ").append(LicenseNumber).append(AppProfile==null?"":" "+AppProfile).append(" ").append(str(R.string.fromday)).append(" ").append(CreationDate).append("\n")
                    .append(isLimit()?str(R.string.licence_version_expiry_to)+"\n":"")
                    .append(str(R.string.user)).append(": ").append(UserFullname).append("\n")
                    .append(str(R.string.address)).append(": ").append(Address).append("\n")
                    .append(str(R.string.info_short)).append(": ").append(AddInfo);
            return sb.toString();
        }
        /**
         * Formats the dates with the default locale's date style, wrapped in HtmlColors tags for
         * display through Html.fromHtml in GetLicenseString.
         */
        String toHtmlString(){
            StringBuilder sb=new StringBuilder();
            // Stays empty when the date is missing or unparsable, because the format call then
            // throws and the catch swallows it.
            String date="";
            try {
                date=DateFormat.getDateInstance().format(mainActivityBase.license.getDate(ExpiryDate));
            }
            catch(Exception e) {}
            String date2="";
            try {
                date2=DateFormat.getDateInstance().format(mainActivityBase.license.getDate(CreationDate));
            }
            catch(Exception e) {}
            sb.append(HtmlColors.primaryColorTag).append(str(R.string.number)).append(": ").append(HtmlColors.combinedPrefix).append(LicenseNumber).append(AppProfile==null?"":" "+AppProfile).append(HtmlColors.secondaryColorEnd).append(HtmlColors.primaryColorTag).append(" ").append(str(R.string.fromday)).append(" ").append(HtmlColors.combinedPrefix).append(date2).append(HtmlColors.secondaryLineEnd)
                    .append(isLimit()?HtmlColors.primaryColorTag+str(R.string.licence_version_expiry_to)+HtmlColors.combinedPrefix+" "+date+HtmlColors.secondaryLineEnd:"")
                    .append(HtmlColors.primaryColorTag).append(str(R.string.user)).append(": ").append(HtmlColors.combinedPrefix).append(UserFullname).append(HtmlColors.secondaryColorEnd).append(HtmlColors.primaryColorTag).append(", ").append(str(R.string.address)).append(": ").append(HtmlColors.combinedPrefix).append(Address).append(HtmlColors.secondaryLineEnd)
                    .append(HtmlColors.primaryColorTag).append(str(R.string.info_short)).append(": ").append(HtmlColors.combinedPrefix).append(AddInfo).append(HtmlColors.secondaryColorEnd);
            return sb.toString();
        }
    }
    /**
     * Null means demo mode (see isLicenseDemo). LoadLicense overwrites it, with null whenever
     * signature verification fails.
     */
    public static License license=null;

    TextToSpeech tts;

    /**
     * Set from the asynchronous TTS init callback. Until then speak silently drops text.
     */
    protected boolean tts_ok=false;

    /**
     * Stays null until a subclass assigns it. Every menu helper below returns early while it is
     * null.
     */
    public Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // Assigned before LibInit.Init and everything else in onCreate, so code after this point
        // can use the static helpers.
        mainActivityBaseInstance = this;
        LibInit.Init(this);
        // Notification channels exist only from API 26. Notify posts to this channel id, so it
        // must be registered here before any update notice.
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL, getString(R.string.app_title), NotificationManager.IMPORTANCE_DEFAULT));

        mPager = (ViewPager) findViewById(R.id.mainviewerpager);
        mTabsAdapter = new TabsAdapter(this, mPager);
        bar = getActionBar();
    }


    /**
     * Uses reflection to set the private static sHasPermanentMenuKey of ViewConfiguration to
     * false, so the overflow menu button appears even on devices with a hardware menu key. Any
     * reflection failure is ignored and nothing changes.
     */
    public  void deactivateHardwareMenuKey(){
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField =
                        ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null && menuKeyField.getType().equals(boolean.class)){
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
               // Ignore
            }
    }


    /**
     * Safe to call from any thread because the switch is posted to the UI thread.
     */
    public void SetTabPage(final int nr){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In tab navigation mode the action bar selection is changed; otherwise the pager
                // page is set directly.
                if(bar.getNavigationMode()== ActionBar.NAVIGATION_MODE_TABS)
                    bar.setSelectedNavigationItem(nr);
                else
                    mPager.setCurrentItem(nr);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current pager page under "tab".
        outState.putInt("tab", mPager.getCurrentItem());
    }

    protected void InitTTS(){
        try{
            // Initialisation completes asynchronously. tts_ok turns true only when init succeeds
            // and the default locale's language is available.
            tts= new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            int result = tts.setLanguage(Locale.getDefault());
                            if (result == TextToSpeech.LANG_MISSING_DATA
                                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            } else {
                                tts_ok=true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Goes through the static instance, so it throws NullPointerException before any onCreate. The
     * active network may be null when offline.
     */
    private static NetworkInfo getNetworkInfo(){
        ConnectivityManager cm =  (ConnectivityManager) mainActivityBase.mainActivityBaseInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isOnline() {
        NetworkInfo netInfo = getNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Does blocking network I/O, so it must not run on the main thread, where Android throws
     * NetworkOnMainThreadException (caught here only as an IOException, giving false). Only an
     * HTTP 200 counts as connected. A redirect or error code gives false.
     */
    public static boolean hasActiveInternetConnection() {
        if (isOnline()) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                // Limits only the connection phase to 1500 ms. Reading the response has no timeout
                // set here.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                return (urlc.getResponseCode() == 200);
            } catch (IOException e) {
                Log.d(TAG, "Error checking internet connection", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Counts only connected Wi-Fi or Ethernet. A mobile data connection returns false.
     */
    public  static boolean isOnlineFastNet(){
        NetworkInfo info=getNetworkInfo();
        if (info==null) return false;
        int  netType = info.getType();
        return  info.isConnected() && (netType==ConnectivityManager.TYPE_WIFI || netType==ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * QUEUE_ADD appends the text behind any utterance already playing instead of interrupting it.
     */
    public static void speak(String text){
        if (mainActivityBaseInstance.tts_ok){
            mainActivityBaseInstance.tts.speak(text,TextToSpeech.QUEUE_ADD,null);
        }
    }

    /**
     * Resolves a string resource through the static instance, which lets static code and the
     * nested License class build localised text.
     */
    public static String str(int id){
        return mainActivityBaseInstance.getResources().getString(id);
    }

    /**
     * Fetches the body over HTTP on the calling thread and decodes it as UTF-8. Any exception
     * returns null after printing the stack trace, and the connection is always disconnected in
     * finally. The timeout applies to connecting. The elapsed-time check in the loop uses the same
     * value.
     */
    public String getURLFile(String urlAddress,int timeout){
        HttpURLConnection urlConnection = null;
        try {
            long t1=System.currentTimeMillis();
            URL url = new URL(urlAddress);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(timeout);

            // The User-Agent carries the Android release, the device model and versionName.
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") TachoDroid/" + versionName);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // Fixed 10240-byte capacity. A larger body makes put throw, and the catch below turns
            // that into a null result.
            ByteBuffer bb=ByteBuffer.allocate(10240);
            byte[] buffer=new byte[1024];
            int counter=0;
            while (true) {
                int c=in.read(buffer);
                if (c==-1 && (counter!=0 || (System.currentTimeMillis()-t1)>=timeout)) break;
                counter+=c;
                bb.put(buffer,0,c);
            }
            in.close();
            byte[] b2=new byte[counter];
            bb.position(0);
            bb.get(b2,0,counter);

            // The buffer is rewound to position 0 and exactly counter bytes are copied out, so
            // unused capacity never reaches the string.
            return new String(b2,"UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null ) urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Reference count of callers that want the screen kept on.
     */
    private volatile int KeepScreenCounter=0;

    /**
     * Only the 0→1 transition adds the window flag, so nested callers share it. Example: ON, ON,
     * OFF leaves the count at 1 and the flag set; a second OFF clears it.
     */
    public void KeepScreenON(){
        if ((KeepScreenCounter++)==0) runOnUiThread(new Runnable() {
            @Override public void run() {getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        });
    }

    /**
     * At zero the call is ignored, so extra OFF calls cannot drive the count negative. Only the
     * 1→0 transition clears the flag.
     */
    public void KeepScreenOFF(){
        if (KeepScreenCounter==0) return;
        if (--KeepScreenCounter==0) runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Moves every menu item into the overflow menu. Callers then promote chosen items with
     * SetActionBarMenuItem.
     */
    public void ClearActionBarMenuItems(){
        if (menu==null) return;
        for(int i=0;i!=menu.size();i++) menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    public void SetMenuItemVisible(int id,boolean enabled){
        if (menu==null) return;
        menu.findItem(id).setVisible(enabled);
    }

    public void SetActionBarMenuItem(int id,int flag){
        if (menu==null) return;
        menu.findItem(id).setShowAsAction(flag);
    }

    /**
     * Shows the item in the action bar only when there is room.
     */
    public void SetActionBarMenuItem(int id){
        if (menu==null) return;
        SetActionBarMenuItem(id,MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * readLine strips line terminators and the lines are appended without separators, so "a\nb"
     * comes back as "ab". The reader is closed only on normal completion; an IOException escapes
     * without closing it.
     */
    public static String readFromAssets(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));
        StringBuilder sb = new StringBuilder();
        String line = reader.readLine();
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Builds the asset path from the lang string resource, for example "html/xx/help.html".
     * Opening the asset only tests that it exists, and the stream is closed in finally.
     */
    protected String getHtmlFullFileName(String filename){
        String sAssetPart="html/"+ str(R.string.lang)+"/"+filename;
            InputStream is = null;
            try {
                is = getAssets().open(sAssetPart);
                //here, we know that the file is available. This doesn't mean we are able to read it though.
                if (is==null) return sAssetPart;
            } catch (IOException e) {
                // Any missing language-specific asset falls back to the "pl" folder without
                // checking that this file exists.
                sAssetPart="html/pl/"+filename;
                return sAssetPart;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {}
                }
            }
            return sAssetPart;
    }

    /**
     * Returns true immediately when online. Otherwise it shows an OK dialog, speaks the same
     * message and returns false. It builds a dialog, so it must be called on the UI thread.
     */
    public static boolean isOnlineConnectionDialog(){
        if (mainActivityBase.isOnline()) return true;
        //Dialog
        AlertDialog.Builder builder=new AlertDialog.Builder(mainActivityBase.mainActivityBaseInstance);
        builder.setMessage(mainActivityBase.str(R.string.musthave_internet_connection));
        builder.setPositiveButton(str(R.string.button_ok),new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
        speak(str(R.string.musthave_internet_connection));
        return false;
    }

    /**
     * Returns the name of the last account whose name matches the email pattern, or null when none
     * does.
     */
    public String getUserContact_email(){
        String possibleEmail = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) possibleEmail = account.name;
        }
        return possibleEmail;
    }
    /**
     * Any exception, such as a missing permission, is logged and gives an empty string, as does a
     * null number.
     */
    public String getUserContact_phone(){
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = manager.getLine1Number();
            if (phoneNumber!=null) return phoneNumber; else return "";
        } catch (Exception e){
            Log.e(this.TAG,e.getMessage());
        }
        return "";
    }

    /**
     * Joins email and phone with a newline. trim drops the newline when either part is empty,
     * leaving only the other, or "" when both are empty.
     */
    public String getUserContact(){
        String e=getUserContact_email();
        String p=getUserContact_phone();

        if (e==null) e="";
        if (p==null) p="";
        return (e+"\n"+p).trim();
    }

    public void ToastMessageNoSpeak(String Message){
        ToastMessage(Message, Toast.LENGTH_SHORT, false);
    }
    public void ToastMessageNoSpeak(Spanned Message){
        ToastMessage(Message, Toast.LENGTH_SHORT, false);
    }
    public void ToastMessage(String Message){
        ToastMessage(Message, Toast.LENGTH_SHORT, true);
    }
    public void ToastMessage(Spanned Message){
        ToastMessage(Message, Toast.LENGTH_SHORT, true);
    }

    /**
     * Wraps plain text in a SpannedString so that every overload ends in the Spanned variant
     * below.
     */
    public void ToastMessage(final String Message,final int length,final boolean doSpeak){
        ToastMessage(new SpannedString(Message), length, doSpeak);
    }
    /**
     * Shows the toast on the UI thread, so background threads such as the one in
     * getLicenseFromServer can call it. When doSpeak is set it also speaks the plain text.
     */
    public void ToastMessage(final Spanned Message,final int length,final boolean doSpeak){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mainActivityBase.this,Message,length).show();
                if (doSpeak) speak(Message.toString());
            }
        });
    }

    /**
     * Builds the RSA public key used by verifySignature from a Base64 modulus and exponent
     * embedded in code. The DOM elements exist only because Base64.decodeBigIntegerFromElement
     * reads its input from an element's text.
     */
    public PublicKey GetPublicKey() throws Exception
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document=documentBuilder.newDocument();
        Element modulusElement = document.createElement("a");
        Element expElement = document.createElement("b");
        modulusElement.setTextContent("w5kDLDBOpG/3e1IqCbnROSvycaAf1utR7WkiNUiF8wq6Zr2BQg4IByg4NXH5kZOTijOKM0NL3t3jOYIToJXnOiyeDMF1kmjp1p5/uyeAMypRd7GOK3g5TH5vC0vmb64PGcBZ+gDW2oxjGWgEm4cRpNH4A8FDpQViWyv/PsJSYLk=");
        expElement.setTextContent("AQAB");
        BigInteger modulus = Base64.decodeBigIntegerFromElement(modulusElement);
        BigInteger exp = Base64.decodeBigIntegerFromElement(expElement);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exp);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Opens the destination with FileOutputStream, so an existing file is overwritten. Both
     * streams are closed by try-with-resources, even when the transfer throws.
     */
    public void copyFile(File src, File dst) throws IOException {
        Log.d(TAG, "Copy from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Returns a directory path ending in a separator. Above Android Q it always uses the app's
     * private files directory. Older versions use the external storage root when it is mounted and
     * the files directory otherwise.
     */
    public String GetDeviceFileName(){
        if (Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.Q) { //ExternalStorageDirectory is deprecated
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                return cw.getFilesDir()+ File.separator;
            } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator;
            } else { //Jak niema karty SD
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                return cw.getFilesDir()+ File.separator;
            }
    }

    /**
     * Returns the hardware address of the first interface that has one, optionally limited to a
     * name compared case-insensitively. Any exception, or no match, gives "".
     */
    public static String getMACAddress(String interfaceNameOrNull) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceNameOrNull != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceNameOrNull)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder buf = new StringBuilder();
                // Each byte is printed as two uppercase hex digits followed by a colon, for
                // example bytes 0A and 1B become "0A:1B:".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Removes the trailing colon, so "0A:1B:" becomes "0A:1B".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { } // eat exceptions
        return "";
    }

    /**
     * Compares up to three numeric parts of the remote version (the text before "|") with
     * versionName (the text before a space). Parts are compared as integers, so "2.10.3" against
     * "2.9 beta" is newer because 10 > 9. A missing third part counts as 0. Fewer than two remote
     * parts returns false, and a non-numeric part throws NumberFormatException.
     */
    public boolean isNewerVersion(String newversion){
        String[] x1=newversion.split("\\|");
        boolean ret=false;
        String[] x=x1[0].split("\\.");
        int w1m=0, w2m=0, w3m=0, w1s=0, w2s=0, w3s=0;
        if (x.length>=2){
            w1m = Integer.parseInt(x[0]);
            w2m = Integer.parseInt(x[1]);
            if (x.length >= 3) {
                String[] x0=x[2].split(" ");
                w3m = Integer.parseInt(x0[0]);
            }
            x = versionName.split(" ")[0].split("\\.");
            w1s = Integer.parseInt(x[0]);
            w2s = Integer.parseInt(x[1]);
            if (x.length>=3) {
                w3s=Integer.parseInt(x[2].split(" ")[0]);
            }

            // Major, then minor, then patch decide in order. Equal versions leave ret false.
            if (w1m>w1s) ret=true;
            if (w1m==w1s){
                if (w2m>w2s) ret=true;
                if (w2m==w2s){
                    if (w3m>w3s) ret=true;
                }
            }
        }
        return ret;
    }

    /**
     * Posts an update notice that opens UpdateActivity with the download URI and APK name as
     * extras.
     */
    protected void Notify(String msg, int drawable, String Download_Uri,String apk_name){
        Intent notificationIntent = new Intent(this, UpdateActivity.class);
        notificationIntent.putExtra("Download_Uri",Download_Uri);
        notificationIntent.putExtra("apk_name",apk_name);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that already exists with the
        // same request code, so tapping always uses the latest URI.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFYID_UPDATEAVAILABLE, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify = new NotificationCompat.Builder(this, NOTIFY_CHANNEL)
             .setContentTitle( getTitle() )
             .setSmallIcon( drawable )
             .setStyle(new NotificationCompat.BigTextStyle()
                     .bigText(msg))
             .setContentText(msg)
             .setContentIntent(contentIntent)
             .build();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Auto-cancel removes the notice once the user taps it.
		notify.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(NOTIFYID_UPDATEAVAILABLE, notify);
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    public boolean isValidPhoneNumber(String phonenumber){
        return !TextUtils.isEmpty(phonenumber) && android.util.Patterns.PHONE.matcher(phonenumber).matches();
    }

    /**
     * The url is a format string that takes the device id and a 0/1 flag: 0 requests the license,
     * 1 is sent after it has been installed. With ToastErrorMessages the offline case shows a
     * dialog, so the method must then be called on the UI thread. The download and file work run
     * on a new background thread, and the result is reported through the OnLicenseDownLoaded*
     * hooks.
     */
    public void getLicenseFromServer(final String url, boolean ToastErrorMessages, final String licenseFName,final String LicenseDirectory,final boolean RestartApplication){
        final boolean ToastMessages=ToastErrorMessages;
        boolean GoodToGo;
        if (ToastErrorMessages) GoodToGo=isOnlineConnectionDialog(); else GoodToGo=isOnline();
        if (!GoodToGo) return;
        // Everything inside runs off the UI thread. The hooks called from here therefore also run
        // on this background thread.
        Thread th=new Thread(new Runnable() {
            @Override public void run() {
                // An empty or null body counts as no response.
                String SrvResponse=getURLFile(String.format(url,mainActivityBase.device_id,0),4000);  //TimeOut w ms czyli 4s
                if (SrvResponse==null || SrvResponse.isEmpty()) {
                    if(ToastMessages) ToastMessage(mainActivityBase.str(R.string.licsrv_srvnotresponse));
                    OnLicenseDownLoadedFail();
                }
                else{
                    // Replies starting with the codes R1, R2 or R3 are server refusals, each
                    // mapped to its own message. Any other body is taken to be license XML.
                    if (SrvResponse.indexOf("R1")==0) { if(ToastMessages)ToastMessage(mainActivityBase.str(R.string.licsrv_nolicense));OnLicenseDownLoadedFail(); }
                    else if (SrvResponse.indexOf("R2")==0){ if(ToastMessages)ToastMessage(mainActivityBase.str(R.string.licsrv_licenselocked)); OnLicenseDownLoadedFail();}
                    else if (SrvResponse.indexOf("R3")==0){ if(ToastMessages)ToastMessage(mainActivityBase.str(R.string.licsrv_ismoved)); OnLicenseDownLoadedFail();}
                    else //Domyslnie oznacza to ze dostalismy zawartosc pliku licencyjnego
                    {
                        // The temporary file name comes from the current UTC time in the pattern
                        // dd-MM-yyyy_HHmmss plus ".license.xml". mkdir creates only the last
                        // directory level, so the parent path must already exist.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy_HHmmss", getResources().getConfiguration().locale);
                        String pth=mainActivityBase.this.GetDeviceFileName()+LicenseDirectory;
                        File folder=new File(pth);
                        if (!folder.exists()) folder.mkdir();
                            String dst_file=pth+"/"+ sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime()) +".license.xml";
                            try {
                                final OutputStreamWriter bw = new OutputStreamWriter(new FileOutputStream(dst_file),"utf-8");
                                bw.write(SrvResponse);
                                bw.flush();
                                bw.close();

                                // CopyLicense verifies the file, which also sets the static
                                // license, and copies it to the files directory under
                                // licenseFName. On false it has already shown its own toast when
                                // enabled, and only the temporary file is removed.
                                if (CopyLicense(dst_file, ToastMessages, licenseFName)) {
                                    // Sends the same URL with flag 1 after the license is
                                    // installed. Its response is ignored.
                                    getURLFile(String.format(url,mainActivityBase.device_id,1),4000);
                                    OnLicenseDownLoaded();
                                    ToastMessage(mainActivityBase.str(R.string.licsrv_licensedownloaded));
                                    // Restarts by finishing this activity and starting its own
                                    // launch intent again in a new task.
                                    if (RestartApplication){
                                        mainActivityBase.this.finish();
                                        Intent i = mainActivityBase.this.getIntent();
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainActivityBase.this.startActivity(i);
                                    }
                                }
                                (new File(dst_file)).delete();
                            }
                            catch(Exception fnf){
                                // A write failure removes the partly written temporary file and
                                // reports failure.
                                if(ToastMessages)ToastMessage(mainActivityBase.str(R.string.license_error_copying));
                                (new File(dst_file)).delete();
                                OnLicenseDownLoadedFail();
                            }
                        }

                    }
                }

        });
		th.start();
    }



    /**
     * Parses the XML with namespace awareness so the xmldsig Signature element can be found by
     * namespace. The stream is closed after parsing. With a non-null DeviceID it checks the device
     * id and fills the License fields. With a null DeviceID those steps are skipped and only the
     * signature is checked, so an empty License can be returned. A failed signature check returns
     * null, while structural problems throw exceptions carrying localised messages.
     */
    License verifySignature(InputStream stream,UUID DeviceID) throws Exception {
        License retLicense=new License();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(stream);
        stream.close();

        // DeviceID holds a comma-separated list of UUIDs, so one license can cover several
        // devices. Any entry that cannot be parsed rejects the whole file.
        if (DeviceID!=null) {
            NodeList refName = document.getElementsByTagName("DeviceID");
            if (refName.getLength() == 0) throw new Exception(str(R.string.license_fileisnotlicense));
            Element element = (Element) refName.item(0);

            List<UUID> IDs = new ArrayList<UUID>();
            String[] idlist;
            try {
                idlist = element.getTextContent().split(",");
                for (String UUIDasString: idlist)
                    IDs.add(UUID.fromString(UUIDasString.trim()));
            } catch (Exception e){
                e.printStackTrace();
                throw new Exception(str(R.string.license_fileisnotlicense));
            }
            boolean ok = false;

            for (UUID u : IDs) {
                Log.d(TAG, "Sprawdzam ID licencji: " + u.toString());
                if (u.equals(DeviceID)) {
                    ok = true;
                    break;
                }
            }

            // None of the listed UUIDs equals this device.
            if (!ok) throw new Exception(str(R.string.license_not4you));
            try{
                // LicenseNumber, User, Address, AddInfo, EmailToSendFiles, CreationDate and
                // Permissions/UpdateLastDownloadCard are required: a missing one throws inside
                // this try and is reported as a corrupted license. The other fields fall back to
                // defaults in their own catch blocks.
                retLicense.LicenseNumber=document.getElementsByTagName("LicenseNumber").item(0).getTextContent();
                retLicense.User=document.getElementsByTagName("User").item(0).getTextContent();
                try {
                    retLicense.UserFullname=document.getElementsByTagName("UserFullName").item(0).getTextContent();
                } catch(Exception e) {
                    retLicense.UserFullname=retLicense.User;
                }

                try{retLicense.VersionName=document.getElementsByTagName("VersionName").item(0).getTextContent();} catch(Exception e){retLicense.VersionName=null;}
                try{retLicense.AppProfile=document.getElementsByTagName("AppProfile").item(0).getTextContent();} catch(Exception e){retLicense.AppProfile=null;}
                try{retLicense.KioskNumber=document.getElementsByTagName("KioskNumber").item(0).getTextContent();} catch(Exception e){retLicense.KioskNumber="-1";}
                retLicense.Address=document.getElementsByTagName("Address").item(0).getTextContent();
                retLicense.AddInfo=document.getElementsByTagName("AddInfo").item(0).getTextContent();
                retLicense.EmailToSendFiles=document.getElementsByTagName("EmailToSendFiles").item(0).getTextContent();
                retLicense.CreationDate=document.getElementsByTagName("CreationDate").item(0).getTextContent();
                // A missing ExpiryDate leaves null, which isExpiry and isLimit treat as an
                // unlimited license.
                try{retLicense.ExpiryDate=document.getElementsByTagName("ExpiryDate").item(0).getTextContent();} catch(Exception e){retLicense.ExpiryDate=null;}

                // Only the first Permissions element is read, and its children are looked up
                // beneath it.
                Element permissions=(Element) document.getElementsByTagName("Permissions").item(0);
                retLicense.PermissionUpdateLastDownloadCard=Boolean.parseBoolean(permissions.getElementsByTagName("UpdateLastDownloadCard").item(0).getTextContent());
                try{
                    retLicense.PermissionEncryptFiles=Boolean.parseBoolean(permissions.getElementsByTagName("ProtectedFiles").item(0).getTextContent());
                }catch(Exception e){ //Gdy nie ma wpisu to domyslnie True
                    retLicense.PermissionEncryptFiles=true;
                }
                try{
                    retLicense.PermissionAllowCustomSMTPServer=Boolean.parseBoolean(permissions.getElementsByTagName("AllowCustomSMTPServer").item(0).getTextContent());
                }catch(Exception e){ //Gdy nie ma wpisu to domyslnie False
                    retLicense.PermissionAllowCustomSMTPServer=false;
                }

            } catch (Exception parseError){
                throw new Exception(str(R.string.license_corrupted));
            }
         }


        // The first xmldsig Signature element in the document is used. Without one the file is
        // rejected as unsigned.
        NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","Signature");
        if (nl.getLength() == 0) throw new Exception(str(R.string.license_notsigned));
        Element sigElement = (Element) nl.item(0);

        // An empty base URI is passed, so references are resolved within this document.
        XMLSignature s=new XMLSignature(sigElement,"");

        // Both checks must pass: the signature value must verify with the embedded key, and every
        // license element must lie inside signed content. Otherwise the fields already read are
        // discarded by returning null.
        if (!s.checkSignatureValue(GetPublicKey()) || !isLicenseDataSigned(document, sigElement, s)){
            retLicense=null;
        }

        return retLicense;
    }

    /**
     * Collects the nodes that SignedInfo references point at before transforms; references that
     * yield no node add nothing. Then every occurrence of each license tag must have itself or an
     * ancestor in that set and must not sit inside the Signature element. verifySignature reads
     * the first occurrence of each tag from anywhere in the document, so every occurrence has to
     * be covered by the signature.
     */
    private static boolean isLicenseDataSigned(Document document, Element sigElement, XMLSignature signature) throws Exception {
        String[] tags = {"DeviceID", "LicenseNumber", "User", "UserFullName", "VersionName", "AppProfile", "KioskNumber",
                "Address", "AddInfo", "EmailToSendFiles", "CreationDate", "ExpiryDate", "Permissions"};
        List<Node> referenced = new ArrayList<Node>();
        SignedInfo signedInfo = signature.getSignedInfo();
        for (int i = 0; i < signedInfo.getLength(); i++) {
            Node n = signedInfo.item(i).getContentsBeforeTransformation().getSubNode();
            if (n != null) referenced.add(n);
        }
        for (String tag : tags) {
            NodeList elements = document.getElementsByTagName(tag);
            for (int i = 0; i < elements.getLength(); i++) {
                boolean covered = false;
                // Walks from the element up to the document root, checking each ancestor.
                for (Node p = elements.item(i); p != null; p = p.getParentNode()) {
                    // Content nested inside the Signature element is rejected outright, even if a
                    // reference covers it.
                    if (p == sigElement) return false;
                    if (referenced.contains(p)) covered = true;
                }
                // One uncovered occurrence fails the whole check.
                if (!covered) return false;
            }
        }
        return true;
    }

    /**
     * Demo means no license has been loaded, or the last load failed verification and left null.
     */
    public static boolean isLicenseDemo(){
        return mainActivityBase.license==null;
    }

    /**
     * Replaces the static license with the verification result. A null result turns the app into
     * demo mode and shows a corrupted-license toast. An exception leaves the previous license in
     * place and only prints the stack trace. Returns false when the file does not exist.
     */
    public boolean LoadLicense(File license_file) { //Zwraca true jesli plik zaladowany
        Log.v(this.TAG, "Loading license from: " + license_file.getPath());
        boolean result=false;
        if (license_file.exists()) {
            try {
                mainActivityBase.license = verifySignature(new FileInputStream(license_file), mainActivityBase.device_id);
                if (mainActivityBase.license != null) {
                    OnLicenseLoaded();
                    result=true;
                } else {
                    ToastMessage(mainActivityBase.str(R.string.license_corrupted));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The installed license always lives in the app's private files directory under the given
     * name.
     */
    public File GetDstLicenseFile(String LicenseName){
        return GetDstLicenseFile(getApplicationContext(),LicenseName);
    }
    public static File GetDstLicenseFile(Context context,String LicenseName){
        ContextWrapper cw = new ContextWrapper(context);
        return new File(cw.getFilesDir().getAbsolutePath()+ File.separator+LicenseName);
    }

    protected boolean CopyLicense(String FileName,String LicenseName) { //Zwraca true jesli plik zaladowany
        return CopyLicense(FileName,true,LicenseName);
    }
    /**
     * Verifies and loads the file first and copies it only when that succeeds, so an invalid file
     * never replaces the installed one. Loading sets the static license even if the copy then
     * fails. Every load failure, whatever its cause, is reported with the not-for-this-device
     * message.
     */
    protected boolean CopyLicense(String FileName, boolean ToastMessages, String LicenseName) { //Zwraca true jesli plik zaladowany
        Log.d(TAG, "Wybrano plik z licencja: " + FileName);
        File license_file=new File(FileName);
        boolean wynik=true;
        if (LoadLicense(license_file)) {
            try { //Tylko pliki poprawnie wczytane kopiujemy
                if (ToastMessages)ToastMessage(mainActivityBase.str(R.string.license_ok_copying));
                copyFile(license_file, GetDstLicenseFile(LicenseName));
            } catch (IOException e) {
                if (ToastMessages) ToastMessage(mainActivityBase.str(R.string.license_error_copying));
                wynik=false;
            }
        } else {
            if (ToastMessages) ToastMessage(mainActivityBase.str(R.string.license_not4you));
            wynik=false;
        }
        return wynik;
    }

    /**
     * Returns an HTML fragment: the demo label in the error colour, otherwise the license number
     * in the secondary colour.
     */
    public static String GetShortLicenseString(){
        String r;
        if (mainActivityBase.isLicenseDemo())
            r=HtmlColors.errorColorTag+str(R.string.demo)+HtmlColors.errorColorEnd;
        else
        if (mainActivityBase.license!=null)
            r= HtmlColors.secondaryColorTag+mainActivityBase.license.LicenseNumber+HtmlColors.secondaryColorEnd;
        else
            r=HtmlColors.secondaryColorTag+"?"+HtmlColors.secondaryColorEnd;
        return r;
    }

    /**
     * Converts the HTML license summary from License.toHtmlString, or the extended demo text, into
     * a Spanned for TextViews.
     */
    public static Spanned GetLicenseString(){
        String r;
        if (mainActivityBase.isLicenseDemo())
            r=HtmlColors.errorColorTag+str(R.string.demo_ext)+HtmlColors.errorColorEnd;
        else
        if (mainActivityBase.license!=null)
            r= mainActivityBase.license.toHtmlString();
        else
            r=HtmlColors.secondaryColorTag+"??"+HtmlColors.secondaryColorEnd;
        return Html.fromHtml(r);
    }

    /**
     * Encryption is on in demo mode, when the license grants ProtectedFiles, or when the license
     * has expired, including an unparsable expiry date.
     */
    public boolean EncryptFiles() {
        return mainActivityBase.isLicenseDemo() || mainActivityBase.license.PermissionEncryptFiles || mainActivityBase.license.isExpiry();
    }


    /**
     * Adds the rotated label to the layout mainrellayout.
     */
    public void createVersionNameView(String text,boolean Rot270){
        ViewGroup screen = (ViewGroup) findViewById(R.id.mainrellayout);
        createVersionNameView(text,Rot270,screen);
    }
    /**
     * Renders the text into a bitmap with an off-screen TextView and adds it as an ImageView
     * rotated to run vertically. With Rot270 it uses 15sp text, a 90° rotation and right
     * alignment. Otherwise it uses 24sp text and −90°. The image view wraps its width and matches
     * the parent's height.
     */
    public void createVersionNameView(String text,boolean Rot270,ViewGroup owner){
        TextView tv=new TextView(this);
        tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tv.setTextColor(0xFFC8C8C8);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,Rot270?15:24);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(text);

        RelativeLayout.LayoutParams ll=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        if (Rot270) ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView iv=new ImageView(this);
        iv.setLayoutParams(ll);
        iv.setImageBitmap(RotateBitmap(createDrawableFromView(this,tv),Rot270?90:-90));
        owner.addView(iv);
    }

    /**
     * Creates a new filtered bitmap rotated by angle degrees. The source bitmap is not modified.
     */
    private Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Measures and lays out a view that is not attached to any window against the display size,
     * then draws it into an ARGB_8888 bitmap of its measured size. The context is cast to
     * Activity, so any other Context throws ClassCastException.
     */
    private Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Hook run after LoadLicense installs a verified license, on the thread that called
     * LoadLicense.
     */
    protected void OnLicenseLoaded(){

    }

    /**
     * Hook run on the download thread after a downloaded license has been verified and installed.
     */
    protected void OnLicenseDownLoaded(){

    }

    /**
     * Hook run on the download thread on server refusal, no response or a file write error.
     */
    protected void OnLicenseDownLoadedFail(){}
}
