/*
 * Serves as the process-wide hub for a family of sibling apps: it derives the app variant from the
 * package name and holds session, device id and subscription state behind static helpers. Local
 * settings sit in one private preferences file under hashed keys, while shared settings live in
 * each sibling's content provider and the set*All methods write every sibling on one writer
 * thread. Startup work runs on a background thread. Each process resume reloads the session, data
 * counters and subscription and runs checkIn, which stores the backend's returned flags, roles and
 * subscriptions. Helpers for HTTP, downloads, media files, sharing and dialogs complete it.
 */
package com.tortetor.utils;

import crypto.CryptoHelper;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import com.android.installreferrer.api.InstallReferrerClient;

import com.tortetor.billing.AppRegistry;
import com.tortetor.billing.BillingManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import com.tortetor.utils.HttpRequest;
import app.language.LanguageAdapter;
import launch.LaunchTracker;
import com.tortetor.seer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TorteTor extends Application {

    /**
     * Positive values count as subscribed in isSubscribed, so both EXPIRED_BUT_RENEWING states (1
     * and 2) still unlock paid features. NOT_SUBSCRIBED (0) and the negative expired and
     * wrong-user states do not. Only refreshSubscription assigns these states in this class, and
     * refreshOnResume reacts to the two renewing ones.
     */
    public enum SubscriptionState{
        NOT_SUBSCRIBED(0),
        EXPIRED_APP(-1),
        EXPIRED_BUNDLE(-2),
        WRONG_USER(-3),
        EXPIRED_BUT_RENEWING_APP(1),
        EXPIRED_BUT_RENEWING_BUNDLE(2),
        SUBSCRIBED_APP(3),
        SUBSCRIBED_ALL(4);

        private final int value;

        SubscriptionState(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
    }

    /**
     * Starts as NOT_SUBSCRIBED and changes only when refreshSubscription runs, as it does from
     * clearSession, logout, refreshLimits and each process resume; until then isSubscribed reports
     * false.
     */
    public SubscriptionState subscriptionState = SubscriptionState.NOT_SUBSCRIBED;
    /**
     * Latched true by the first sendErrorReport call and not reset anywhere in this class, so a
     * process posts at most one error report and later calls only log.
     */
    public boolean errorReported = false;

    public String placeholderText = "";

    public static String appVariant;

    public final ArrayList profileList = new ArrayList<>();

    /**
     * Daily mobile-data cap filled in by loadDataUsage. dataLimitMb comes from the dataLimit
     * preference (15 by default) and dataLimitBytes is that times 1,048,576, so 15 gives
     * 15,728,640 bytes. dataUsageBytes counts only traffic off Wi-Fi recorded through
     * addDataUsage, and isDataLimitReached compares the two only while dataLimited is true.
     */
    public boolean dataLimited = false;
    public long dataUsageBytes = 0;
    public long dataLimitMb = 0;
    public long dataLimitBytes = 0;

    /**
     * Counts every byte passed to addDataUsage, on Wi-Fi or not. It is saved under
     * freeDataUsageBytes and zeroed with the daily counters in loadDataUsage. isFreeDataExhausted
     * compares it with the static freeDataLimit for users who are not subscribed.
     */
    long freeDataUsageBytes = 0;

    /**
     * Language codes offered by the app, replaced wholesale by setLanguages, which also rebuilds
     * the language adapter.
     */
    private String[] languages = new String[]{ "en" };

    /**
     * Null means not read yet: isAdmin and isModerator fill it lazily from the shared
     * privilegeLevel int, and setPrivilegeLevel updates both this field and the shared store.
     * checkIn maps server roles to 2 for admin, 1 for moderator and 0 otherwise.
     */
    public Integer privilegeLevel = null;

    /**
     * onCreate replaces each value with a prefix of its digest, 32 characters for the key and 16
     * for the salt. The digested salt is then mixed into the validation header that image and file
     * requests send.
     */
    public static String secretKey = "REPLACE_WITH_SECRET_KEY";
    public static String secretSalt = "REPLACE_WITH_SECRET_SALT";

    public static String pendingReferrer = "";
    public static String pendingCampaign = "";

    /**
     * Handle on the same private file, named tortetor, that every static preference helper opens
     * for itself; onCreate fills it, and getSharedPrefs opens it lazily if it is still null.
     */
    private SharedPreferences preferences;

    public ImageCache imageCache;

    /**
     * Keys are the first column of localized.txt upper-cased, and values come from the column for
     * the current language. getLocalizedString upper-cases its argument before looking it up, so
     * lookups ignore case.
     */
    final Map localizedStrings = new HashMap();

    public  static final String[] profanityWords = {
            "poo", "shit", "piss", "cunt",
            "bitch", "fuck", "boob", "tits",
            "arse", "fag", "gay", "whore",
            "anal", "penis", "vagina", "semen",
            "pussy", "fart", "cock", "amys crypt",
            "sucks", "suck", "sux", "fux", "hump",
            "boner", "drugs", "suicide", "kill", "stab",
            "slit", "wrist", "ahole", "areola", "areole",
            "sack", "beastial", "biatch", "biotch",
            "blow j", "blowj", "camel toe", "chink",
            "nigga", "niga", "niger", "nigger", "chode",
            "clito", "coon", "cummin", "dong",
            "dawg", "douche", "dyke", "lesbian",
            "fellatio", "felatio", "foreskin", "spastic",
            "retard", "gook", "gringo", "homo",
            "herpes", "jerk", "jizz", "kkk", "lesbo",
            "lezzi", "masterb", "menstur", "muff", "milf",
            "niglet", "penile", "poon", "prude", "queef",
            "queaf", "queer", "rape", "rectum", "rectal",
            "rimj", "rim j", "nazi", "schlong", "scrot",
            "scrog", "seaman", "seamen", "skank", "skag",
            "slut", "smut", "snuff", "spooge", "stiff",
            "tampon", "teste", "thrust", "titi", "turd",
            "urine", "vag", "wang", "wank", "wazoo", "weewee",
            "whoring", "screw", "shag", "yourself", "your se",
            "urself", "poof", "fucking", "bastard", "tortetor",
            "ghost tube", "ghostube", "scam", "fraud",
            "fake", "real"
    };

    /**
     * Created by the static initializer so getInstance never returns null, then replaced in
     * onCreate by the instance the system builds. Code that runs before onCreate therefore sees an
     * object whose imageCache and analytics fields are still null.
     */
    private static TorteTor instance = new TorteTor();
    /**
     * JVM heap ceiling in KiB. With a 256 MiB limit this is 262,144, and cacheSizeKb below becomes
     * 32,768, the size onCreate hands to ImageCache.
     */
    static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    static final int cacheSizeKb = maxMemoryKb / 8; // 1/8th of the available memory for this memory cache.

    /**
     * openSiblingApp treats this list as a ring in this order; resolveProvider and
     * enforcePrimaryApp name the same five packages.
     */
    public static final String[] appPackages = new String[] { "appdev.tortetor", "appdev.ghosttubesls",
            "com.tortetor.vox", "com.tortetor.seer", "com.tortetor.evp" };

    /**
     * Byte allowance for users who are not subscribed. loadDataUsage raises it to 10,000,000 for
     * the seer variant and 5,000,000 for vox, and because it is static the raised value stays for
     * the rest of the process.
     */
    static long freeDataLimit = 5000;

    public static boolean hasGyroscope = false;

    /**
     * Empty until migrateFromOtherApp or loadDeviceId sets it on the startup thread. It is part of
     * every hashed local preference key, so a local preference written or read while it is still
     * empty lands under a different key than the same name after it is set.
     */
    private static String deviceId = "";
    /**
     * Holds -1 until getRolloutId runs. Stored buckets run from 1 to 100, and 0 in the shared
     * store means none has been assigned yet.
     */
    private static int rolloutId = -1;
    /**
     * Plain token, either decrypted from the shared store by loadUserSession or set by
     * saveSession; an empty string means logged out for isLoggedIn and getSessionToken.
     */
    private static String sessionToken = "";
    /**
     * Empty when logged out; getSessionUserId maps empty to null, while getRawUserId returns it as
     * is.
     */
    private static String userId = "";

    /**
     * Captured once when the class loads; countGlobalLoad measures its startup window against it.
     */
    static final long startTimeMillis = System.currentTimeMillis();
    static int loadCounter = 0;

    /**
     * Last external storage state read by isExternalStorageMounted.
     */
    static String storageState = "";

    // One writer thread for the shared store, so that writes land in the order they were made
    // (a login right after clearSession's blanking writes is not wiped).
    private static final Executor storeWriter = Executors.newSingleThreadExecutor();
    // Local preferences are written on the calling thread, so that a read right after sees the value
    // (a read of a missing key stores its default, which a late write would then overwrite).
    private static final Executor localWriter = Runnable::run;

    /**
     * Set in onCreate; logAnalyticsEvent drops events silently while it is null.
     */
    FirebaseAnalytics analytics;

    /**
     * Same as checkIn with no completion callback.
     */
    public static void checkInNow(boolean checkAnyway, boolean forceShowMessage){
        checkIn(checkAnyway,forceShowMessage,null);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static long getLongFromProvider(String app, String key, long defaultValue){
        app = resolveProvider(app);
        long returnValue = defaultValue;
        try{
            Uri uri = Uri.parse("content://" + app + ".contentProvider/long/" + key);
            Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri,null,null,null,null);
            if(cursor == null) return defaultValue;
            if( cursor.moveToFirst()){
                returnValue = cursor.getLong(0);
                cursor.close();
            }
        }
        catch(Exception e){}
        return returnValue;
    }


    /**
     * Sends the periodic check-in. Unless checkAnyway is set, a stored nextCheckInDate still ahead
     * of now ends the call at once with the callback. Otherwise the request body is built field by
     * field and posted to /checkin. On success the reply's flags, lock, subscriptions, starred
     * list, role, inbox, next check-in time and global message are written to the stores. A 4xx
     * reply clears the session.
     */
    public static void checkIn(boolean checkAnyway, boolean forceShowMessage, Callback c){
        if(!checkAnyway) {
            Date now = null;
            try {
                // The pattern expects milliseconds and an ISO offset such as +02:00 or Z. The
                // default "0" fails to parse, so a device with no stored date goes to the catch
                // and checks in with checkAnyway true.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                now = dateFormat.parse(getRemoteString("nextCheckInDate", "0"));
            } catch (Exception e) {
                now = new Date(0);
                checkIn(true,forceShowMessage,c);
                return;
            }
            if (now != null && now.after(new Date())) {
                if (c != null) c.onDone();
                return;
            }
        }

        // Each field is added in its own try, so one failing value leaves the others in the body.
        JSONObject checkInRequest = new JSONObject();
        try{
            // When forceShowMessage is set, the request carries "0" in place of the
            // lastMessageDate saved from an earlier reply's message.
            if( forceShowMessage ) checkInRequest.put("lastMessageDate", "0");
            else checkInRequest.put("lastMessageDate", getRemoteString("lastMessageDate", "0"));
        }
        catch(Exception e){}
        try{
            checkInRequest.put("app", appVariant);
        }
        catch(Exception e){}
        try{
            checkInRequest.put("deviceType", "android");
        }
        catch(Exception e){}
        try{
            checkInRequest.put("isSubscribed", TorteTor.isSubscribed());
        }
        catch(Exception e){}
        try{
            checkInRequest.put("language", TorteTor.getLocalizedString(TorteTor.getInstance().getApplicationContext(), "LanguageCode"));
        }
        catch(Exception e){}
        try{
            checkInRequest.put("device", TorteTor.getSharedDeviceId());
        }
        catch(Exception e){}
        try{
            checkInRequest.put("push_token", TorteTor.getPushToken() );
        }
        catch(Exception e){}
        try{
            checkInRequest.put("model", Build.MODEL );
        }
        catch(Exception e){}
        try{
            checkInRequest.put("make", Build.MANUFACTURER );
        }
        catch(Exception e){}
        try{
            checkInRequest.put("utc_offset_ms", getUtcOffsetMs() );
        }
        catch(Exception e){}
        try{
            // Marks the device as having the seer app when this is the seer variant or that
            // package is installed. getPackageInfo throws NameNotFoundException when the package
            // is absent, and the catch leaves the field out.
            if( appVariant.equals("seer") || (TorteTor.instance.getPackageManager().getPackageInfo("com.tortetor.seer", 0) != null) ) {
                checkInRequest.put("seer", true);
            }
        }
        catch(Exception e){}
        try{
            checkInRequest.put("rollout", TorteTor.getRolloutId() );
        }
        catch(Exception e){}
        try {
            // This flag and the next three are sent as true only while the shared store still
            // holds false for them. Once a reply turns one on, later check-ins stop sending it.
            if( !getRemoteBoolean("seerPrinting", false)) {
                checkInRequest.put("seerPrinting", true);
            }
        } catch (Exception e) {}
        try{
            if( !getRemoteBoolean("seerImagen", false)) {
                checkInRequest.put("seerImagen",true);
            }
        }
        catch(Exception e){}
        if( !getRemoteBoolean("hasLens", false) ){
            try{
                checkInRequest.put("hasLens", true);
            }
            catch(Exception e){}
        }
        if( !getRemoteBoolean("seerSharing", false) ){
            try{
                checkInRequest.put("seerSharing", true);
            }
            catch(Exception e){}
        }
        // Sends only the count of starred locations, which are stored joined by "|": "a|b|c" gives
        // 3 and an empty string gives 0. The count is skipped when logged out.
        if(isLoggedIn()){
            try{
                String favorites = getRemoteString("starred_locations", "");
                if(favorites.equals("")) checkInRequest.put("starred", 0);
                else{
                    String[] locations = favorites.split("\\|");
                    checkInRequest.put("starred", locations.length);
                }
            }
            catch(Exception e){}
        }
        // Sent only while the community tab is off and the china flag is unset; either flag being
        // true leaves the field out.
        if( !getRemoteBoolean("hasCommunityTab", false) && !getRemoteBoolean("china", false) ){
            try {
                checkInRequest.put("hasCommunityTab", true);
            }
            catch(Exception e){}
        }
        // Collects each non-empty stored original transaction id, up to five, and sends the array
        // only when at least one exists.
        JSONArray otids = new JSONArray();
        if( !getRemoteString("subscription_original_transaction_id", "").equals("") ) otids.put( getRemoteString("subscription_original_transaction_id", "") );
        if( !getRemoteString("subscription_sls_transaction_id", "").equals("") ) otids.put( getRemoteString("subscription_sls_transaction_id", "") );
        if( !getRemoteString("subscription_vox_transaction_id", "").equals("") ) otids.put( getRemoteString("subscription_vox_transaction_id", "") );
        if( !getRemoteString("subscription_seer_transaction_id", "").equals("") ) otids.put( getRemoteString("subscription_seer_transaction_id", "") );
        if( !getRemoteString("subscription_bundle_transaction_id", "").equals("") ) otids.put( getRemoteString("subscription_bundle_transaction_id", "") );
        if(otids.length() > 0 ) {
            try{
                checkInRequest.put("subscriptions", otids);
            }
            catch(Exception e){}
        }
        sendPost("/checkin", checkInRequest, null, null, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int s, JSONObject message) {
                // For a logged-in user, a numeric locked value in the reply sets locked and is
                // stored as lockedExpiry. A missing or non-numeric value clears both, which
                // isLocked reads as unlocked.
                if( isLoggedIn() ){
                    try{
                        long lockExpiry = message.getLong("locked");
                        setBooleanAll("locked", true);
                        setLongAll("lockedExpiry", lockExpiry);
                    }
                    catch(Exception e){
                        setBooleanAll("locked", false);
                        setLongAll("lockedExpiry", 0);
                    }
                }
                // Feature flags in the reply can only switch shared flags on. A false or missing
                // value leaves the stored flag as it was, so nothing in this handler turns one
                // back off.
                try{
                    if( message.getBoolean("seerSharing") ) {
                        setBooleanAll("seerSharing", true);
                    }
                }
                catch(Exception e){}
                try{
                    if( message.getBoolean("seerPrinting") ) {
                        // A granted printing feature also resets hasShownPrintFeature to false in
                        // every app.
                        setBooleanAll("seerPrinting", true);
                        setBooleanAll("hasShownPrintFeature", false);
                        Log.e("Checkin","SEER printing received");
                    }
                }
                catch(Exception e){
                    Log.e("Checkin","SEER printing NOt received, exception: " + e.toString());
                }
                try{
                    if( message.getBoolean("seerImagen") ) {
                        setBooleanAll("seerImagen", true);
                    }
                }
                catch(Exception e){}
                try{
                    if( message.getBoolean("china") ) {
                        setBooleanAll("china", true);
                    }
                }
                catch(Exception e){}
                try{
                    if( message.getBoolean("hasCommunityTab") ) {
                        setBooleanAll("hasCommunityTab",true);
                    }
                }
                catch(Exception e){}
                try{
                    if( message.getBoolean("hasLens") ) {
                        setBooleanAll("hasLens",true);
                    }
                }
                catch(Exception e){}
                try{
                    // The reply's seerCount is stored as SeerWords; a missing count leaves the
                    // previous value.
                    setIntAll("SeerWords", message.getInt("seerCount") );
                }
                catch(Exception e){}

                // Hand each subscription from the server to the billing manager
                try{
                    JSONArray subscriptions = message.getJSONArray("subscriptions");
                    ArrayList validTransactionIds = new ArrayList();
                    for(int i=0;i<subscriptions.length();i++){
                        JSONObject sub = subscriptions.getJSONObject(i);
                        try {
                            String product = sub.getString("product");
                            // An entry missing product, subscription_expiry, app or
                            // original_transaction_id, or one with a non-numeric expiry, throws
                            // here and is skipped by the inner catch. The other fields are
                            // optional and default to will_renew false, user and email null,
                            // status ACTIVE, and includes equal to app.
                            long expiryDate = Long.parseLong(sub.getString("subscription_expiry"));
                            String app = sub.getString("app");
                            String transactionId = sub.getString("original_transaction_id");
                            boolean willRenew = false;
                            try {
                                willRenew = sub.getBoolean("will_renew");
                            } catch (Exception e) {}
                            String userId = null;
                            try {
                                userId = sub.getString("user");
                                try{ validTransactionIds.add(transactionId); } catch (Exception e) {}
                            } catch (Exception e) {}
                            String email = null;
                            try {
                                email = sub.getString("email");
                            } catch (Exception e) {}
                            String status = "ACTIVE";
                            try {
                                status = sub.getString("status");
                            } catch (Exception e) {}
                            String includes = app;
                            try {
                                includes = sub.getString("includes");
                            } catch (Exception e) {}
                            if (product.contains("bundle")) {
                                if (willRenew == true && status.equals("ACTIVE")) {

                                }
                            }
                            BillingManager.getInstance().updateSubscription(product, transactionId, expiryDate, userId, email, willRenew, app, includes);
                        }
                        catch(Exception e){}
                    }
                }
                catch(Exception e){}

                if ( isLoggedIn()) {
                    try {
                        // The server's starred list replaces the local one. It is joined with "|"
                        // so that the count sent on the next check-in splits it back; ["x","y"]
                        // becomes "x|y".
                        JSONArray starred = message.getJSONArray("starred");
                        String[] starredLocations = new String[starred.length()];
                        for (int i = 0; i < starred.length(); i++) {
                            starredLocations[i] = starred.getString(i);
                        }
                        setStringAll("starred_locations",String.join("|", starredLocations));
                    }
                    catch(Exception e){}
                }
                try{
                    // Roles are matched by substring and admin wins: "admin,moderator" gives 2,
                    // "moderator" gives 1, and anything else, or a missing roles field, gives 0.
                    String roles = message.getString("roles");
                    if( roles.contains("admin") ) setPrivilegeLevel(2);
                    else if( roles.contains("moderator") ) setPrivilegeLevel(1);
                    else setPrivilegeLevel(0);
                }
                catch(Exception e){
                    setPrivilegeLevel(0) ;
                }
                // The inbox count is kept only for logged-in users; a missing value stores 0.
                if( isLoggedIn() ) {
                    try {
                        int inbox = message.getInt("inbox");
                        setIntAll("inbox", inbox);
                    } catch (Exception e) {
                        setIntAll("inbox", 0);
                    }
                }
                try{
                    // Both dates are written only when the reply carries nextCheckInDate. Without
                    // it the old date stays and gates the next check-in that is not forced.
                    String nextCheckInDate = message.getString("nextCheckInDate");
                    setStringAll("nextCheckInDate", nextCheckInDate);
                    setStringAll("lastCheckedInDate", getUtcTimestamp() );
                }
                catch(Exception e){}

                try{
                    // A global message needs lastMessageDate, title, subtitle, action and icon,
                    // while image_url is optional and stored as empty when absent. The preferences
                    // are written in order, so a reply missing icon leaves the earlier message
                    // preferences saved but does not update globalIcon or lastMessageIsGlobal.
                    JSONObject msg = message.getJSONObject("message");
                    String lastMessageDate = msg.getString("lastMessageDate");
                    setStringAll("lastMessageDate",lastMessageDate);
                    setBooleanPref("hasGlobalMessage", true);
                    setStringPref("globalMessage", msg.getString("title") );
                    setStringPref("globalAction", msg.getString("subtitle") );
                    setStringPref("globalTapAction", msg.getString("action") );
                    try {
                        setStringPref("globalImageURL", msg.getString("image_url") );
                    }
                    catch(Exception e){ setStringPref("globalImageURL", "" ); }
                    String iconID = "ic_baseline_";
                    // Maps the icon name to a drawable name. "star" gives
                    // ic_baseline_star_outline_24, "youtube" replaces the whole prefix to give
                    // youtubeicon, and any unknown name gives ic_baseline_mail_outline_24.
                    switch(msg.getString("icon")){
                        case "link": iconID += "link_24"; break;
                        case "info": iconID += "info_24"; break;
                        case "book": iconID += "menu_book_24"; break;
                        case "youtube": iconID = "youtubeicon"; break;
                        case "cogwheel": iconID += "settings_24"; break;
                        case "star": iconID += "star_outline_24"; break;
                        case "question": iconID += "help_outline_24"; break;
                        case "globe": iconID += "language_24"; break;
                        case "layout": iconID += "picture_in_picture_alt_24"; break;
                        default: iconID += "mail_outline_24"; break;
                    }
                    setStringPref("globalIcon", iconID);
                    try{
                        setBooleanAll("lastMessageIsGlobal", true);
                    }
                    catch(Exception e){
                        setBooleanAll("lastMessageIsGlobal", false);
                    }
                }
                catch(Exception e){}

                // The callback fires once the shared writes are queued on storeWriter, before they
                // reach the siblings' providers, so a shared read right after may still return old
                // values.
                if(c != null) c.onDone();
            }

            @Override
            public void onError(String error, int statusCode, JSONObject response) {
                // Any 4xx status, even for a device that is not logged in, sets showLoggedOutError
                // and clears the session. Other failures only finish with the callback.
                if( statusCode >= 400 && statusCode <= 499){
                    setBooleanPref("showLoggedOutError", true);
                    clearSession();
                }
                if(c != null) c.onDone();
            }
        });


    }
    /**
     * Reads the current value, defaulting to def, and writes back the sum: appLaunches at 4 with
     * amount 1 becomes 5.
     */
    public static void addToIntPref(String key, int def, int amount){
        setIntPref(key, getIntPref(key, def) + amount);
    }

    public static String getStringPref(String key, String defaultValue){
        return readStringPref(key, defaultValue, getInstance().getApp().getApplicationContext() );
    }

    // check if internet is connected via http request (not just network, bc its probably captive)
    public static void checkInternet(HttpRequest.ResponseListener listener){
        if( !isNetworkAvailable() ){
            listener.onError(null, 503, null);
            return;
        }
        new HttpRequest("https://www.google.com", "GET", null, getInstance().getApp().getApplicationContext(), new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                listener.onSuccess(statusCode, null);
            }

            @Override
            public void onError(String url, int statusCode, JSONObject response) {
                listener.onError(url, statusCode, null);
            }
        }).send();
    }

    /**
     * Returns the local string for key, defaulting to value. A value still under the plain key is
     * moved under the hashed key and returned, and a value of another type under the plain key
     * counts as missing. If neither key exists, the default is stored under the hashed key, so the
     * first read of a key also saves its default.
     */
    public static String readStringPref(String key, String value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        // values live under a truncated hash of the key and device id; plain keys are migrated on read
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        boolean set = p.contains(key);
        String data = null;
        if(set){
            try { data = p.getString(key, value); } catch (ClassCastException e ){}
            p.edit().remove(key).commit();
            p.edit().putString(encryptKey, data != null ? data : value).commit();
            return (data != null ? data : value);
        }
        set = p.contains(encryptKey);
        if( !set ){
            p.edit().putString(encryptKey, value).commit();
            return value;
        }
        try{
            data = p.getString(encryptKey, value);
        }
        catch(ClassCastException e){
            p.edit().remove(key).commit();
        }
        if (data == null) return value;
        return data;
    }

    /**
     * Picks the primary app as the first installed package in the order appdev.tortetor,
     * appdev.ghosttubesls, com.tortetor.vox, com.tortetor.seer, com.tortetor.evp. This app marks
     * itself primary only if it is that package, and otherwise clears the mark. With only vox and
     * seer installed, vox marks itself and seer clears itself. Marking joins the primary push
     * topic and clearing leaves it, each only when the stored flag changes.
     */
    public static void enforcePrimaryApp(){
        Context context = TorteTor.getInstance();
        if(context == null) return;
        PackageManager pm = context.getPackageManager();
        if (pm == null) return;
        // Check if we would be primary app
        if (isPackageInstalled("appdev.tortetor", pm)){
            // tortetor installed, we're only primary if we are tortetor
            if (!appVariant.equals("original")){
                clearPrimaryApp();
                return;
            }
        }
        else if (isPackageInstalled("appdev.ghosttubesls", pm)){
            if (!appVariant.equals("sls")){
                clearPrimaryApp();
                return;
            }
        }
        else if (isPackageInstalled("com.tortetor.vox", pm)){
            if (!appVariant.equals("vox")){
                clearPrimaryApp();
                return;
            }
        }
        else if (isPackageInstalled("com.tortetor.seer", pm)){
            if (!appVariant.equals("seer")){
                clearPrimaryApp();
                return;
            }
        }
        else if (isPackageInstalled("com.tortetor.evp", pm)){
            if (!appVariant.equals("evp")){
                clearPrimaryApp();
                return;
            }
        }
        markPrimaryApp();
    }

    public static void setPendingReferrer(String referrer, String campaign){
        pendingReferrer = referrer;
        pendingCampaign = campaign;
    }

    public static String getStringFromProvider(String app, String key, String defaultValue){
        app = resolveProvider(app);
        String returnValue = defaultValue;
        try{
            Uri uri = Uri.parse("content://" + app + ".contentProvider/string/" + key);
            Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) return defaultValue;
            cursor.moveToFirst();
            String result = cursor.getString(0);
            cursor.close();
            if(!result.equals("NULL") && !result.equals("")) returnValue = result;
        }
        catch(Exception e){}
        return returnValue;
    }

    /**
     * Looks for the install campaign. A zero installDate after the referrer was already checked
     * clears the referrer and stops. A first run stores now as installDate. A referrer older than
     * 30 days is cleared, and once hasCheckedReferrer is set nothing more happens. Otherwise the
     * install referrer service is asked, and sendReferral's backend lookup is the fallback when
     * the service is unavailable, unsupported, disconnects, fails to parse or yields no campaign.
     */
    public static void checkReferrer(){
        long appInstall = getLongPref("installDate", 0);
        if( appInstall == 0 && getBooleanPref("hasCheckedReferrer", false)) {
            setStringPref("referrer", "");
            return;
        }
        if( appInstall == 0 ){
            appInstall = System.currentTimeMillis();
            setLongPref("installDate", appInstall);
        }
        // Elapsed milliseconds are divided by 86,400,000 per day: 2,592,000,000 ms gives 30.0
        // days, which clears the referrer.
        float days = (System.currentTimeMillis() - appInstall) / (86400.0f * 1000.0f);
        if( days >= 30.0f ) setStringPref("referrer", "");

        if( getBooleanPref("hasCheckedReferrer", false) ){
            return;
        }
        com.android.installreferrer.api.InstallReferrerClient referrerClient = com.android.installreferrer.api.InstallReferrerClient.newBuilder(TorteTor.getInstance().getApplicationContext()).build();
        referrerClient.startConnection(
                new com.android.installreferrer.api.InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE || responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                            sendReferral(appVariant, "android");
                            return;
                        }
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            try {
                                String referrerUrl = referrerClient.getInstallReferrer().getInstallReferrer();
                                // split the urlencoded referrer into key/value pairs
                                Map<String, String> parsed = new HashMap<>();
                                // Splits on both = and &, so "utm_source=a&utm_campaign=b" gives
                                // [utm_source, a, utm_campaign, b], and the pairs are read two at
                                // a time. A key without "=" leaves an odd count, vars[i+1] throws,
                                // and the catch falls back to the backend.
                                String[] vars = referrerUrl.split("(=|&)");
                                for (int i = 0; i < vars.length; i += 2) {
                                    parsed.put(vars[i], vars[i + 1]);
                                }
                                Set<String> keys = parsed.keySet();
                                for (String key : keys) {
                                    if( key.equals("utm_campaign") ){
                                        setStringPref("referrer", parsed.get(key) );
                                    }
                                }
                                // Marked checked only after a successful parse; the failure paths
                                // go through sendReferral, which sets the same flag.
                                setBooleanPref("hasCheckedReferrer", true);
                                if( !getStringPref("referrer", "").equals("") ){
                                    logAnalyticsEvent("referred_install", getStringPref("referrer", ""), null, null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // something failed, handle by sending to backend
                                sendReferral(appVariant, "android");
                                return;
                            }
                        }
                        // no campaign stored locally, ask the backend
                        if( !getStringPref("referrer", "").equals("") ) return;
                        sendReferral(appVariant, "android");
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        sendReferral(appVariant, "android");
                    }
                });
    }

    /**
     * Fills deviceId only when migration left it empty. Each app in AppRegistry.APPS other than
     * this variant is asked through its string provider, then through its sharedPreference path,
     * and the first non-empty id wins. If none answers, a new id is the digest of the current time
     * and a random number below 10,000,000. The result is then written to every app's store so the
     * siblings share it.
     */
    private static void loadDeviceId(){
        if(!deviceId.equals("")) return;

        for (AppRegistry.AppEntry app : AppRegistry.APPS) {
            if (app.variant.equals(appVariant)) continue;
            String returnValue = null;
            try {
                Uri uri = Uri.parse("content://" + app.packageName + ".contentProvider/string/deviceId");
                Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();
                returnValue = cursor.getString(0);
                cursor.close();
            } catch (Exception e) {
                returnValue = null;
            }
            // an empty id from the string provider skips this app, a missing one falls back to shared preferences
            if (returnValue != null) {
                if (!returnValue.equals("")) {
                    deviceId = returnValue;
                    break;
                }
                continue;
            }
            try {
                Uri uri = Uri.parse("content://" + app.packageName + ".contentProvider/sharedPreference/deviceId");
                Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();
                returnValue = cursor.getString(0);
                cursor.close();
                if (returnValue != null && !returnValue.equals("")) {
                    deviceId = returnValue;
                    break;
                }
            } catch (Exception e) {
            }
        }

        if(deviceId.equals("")){
            Random random = new Random();
            int r = random.nextInt(10000000);
            deviceId = CryptoHelper.INSTANCE.digest(System.currentTimeMillis() + "" + r);
        }

        setStringAll("deviceId", deviceId);

    }

    /**
     * Does nothing while the app instance, analytics, event or item name is missing; itemId is
     * added only when given.
     */
    public static void logAnalyticsEvent(String event, String itemName, String itemId, String contentType){
        if(getApp() == null) return;
        if(getApp().analytics == null) return;
        if(event == null) return;
        if(itemName == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        if(itemId != null) bundle.putString("item_id", itemId);
        if(contentType != null) bundle.putString("content_type", "image");
        getApp().analytics.logEvent(event, bundle);
    }

    /**
     * Reads only lockedExpiry, in epoch milliseconds. A value of 0 means not locked, and any other
     * stored expiry counts as locked until the current time passes it.
     */
    public static boolean isLocked(){
        long expiry = getRemoteLong("lockedExpiry", 0);
        if( expiry == 0 ) return false;
        return (expiry >= System.currentTimeMillis());
    }

    /**
     * Starts just after this app's position in appPackages and walks the list as a ring. It
     * launches the first installed package and returns, whether or not the launch succeeds. For
     * the seer app at index 3, the order tried is evp, appdev.tortetor, sls, vox, and reaching
     * seer again ends the search.
     */
    public static void openSiblingApp(){
        int index = 0;
        for (String packageName : appPackages) {
            if( appPackages[index].equals(TorteTor.getInstance().getPackageName() ) ) break;
            ++index;
        }
        ++index;
        PackageManager packageManager = TorteTor.getInstance().getApplicationContext().getPackageManager();
        while(true){
            if( index >= appPackages.length) index = 0;
            if( appPackages[index].equals(TorteTor.getInstance().getPackageName() ) ){
                return; // couldn't find sibling app
            }
            if( TorteTor.isPackageInstalled(appPackages[index], packageManager) ){
                try {
                    Intent launchIntent = TorteTor.getInstance().getApplicationContext().getPackageManager().getLaunchIntentForPackage(appPackages[index]);
                    TorteTor.getInstance().getApplicationContext().startActivity(launchIntent);
                } catch (Exception ignored) {}
                return;
            }
            ++index;
        }
    }

    /**
     * Called by every getRemote* and set*All method. Within the first 100 ms after the class
     * loads, each call increments loadCounter and the 101st call throws. After that window every
     * call resets the counter to zero, so the limit applies only during startup.
     */
    public static void countGlobalLoad(){
        if( System.currentTimeMillis() - startTimeMillis > 100 ) loadCounter = 0;
        else{
            ++loadCounter;
            if(loadCounter > 100) throw new RuntimeException("Global load overload! Check your loops for calls to load global references!");
        }
    }

    /**
     * Requires a login and a stored email whose hash equals one of two fixed digests. Only then
     * does the privilege level count, and it must be at least 2. An account at level 2 with any
     * other email is not an admin here, though isModerator still returns true for it.
     */
    public static boolean isAdmin(){
        if(!isLoggedIn()) return false;
        String email = TorteTor.getEmail();
        if(email == null) return false;
        if(CryptoHelper.INSTANCE.hash(email).equals("eec19dd6090bb6a0630abc6a6dab921f5de9506e5bf0896282e5cbb5e4b32c7d")) {
            if (instance.privilegeLevel == null) {
                instance.privilegeLevel = getRemoteInt("privilegeLevel", 0);
            }
            return instance.privilegeLevel >= 2;
        }
        if(CryptoHelper.INSTANCE.hash(email).equals("987e3b53b9e612453caef249635014a7af6024615ec8fc483731a74bc99ca637")) {
            if (instance.privilegeLevel == null) {
                instance.privilegeLevel = getRemoteInt("privilegeLevel", 0);
            }
            return instance.privilegeLevel >= 2;
        }
        return  false;
    }

    /**
     * The in-memory session is blanked before loadUserSession, so a login or logout made in a
     * sibling app shows up on return. Then the daily counters reload, a date-gated check-in
     * starts, and the subscription state is recomputed from the store before that check-in
     * replies. With billing ready and a renewing state, purchases are reloaded when no
     * subscription owner is stored, and a forced check-in runs when one is.
     */
    private static void refreshOnResume(){
        sessionToken = "";
        userId = "";
        TorteTor.loadUserSession();
        TorteTor.getInstance().loadDataUsage();
        TorteTor.checkInNow(false, false);
        getInstance().refreshSubscription();
        if( BillingManager.getInstance().state == BillingManager.State.READY ){
            if( TorteTor.getInstance().subscriptionState == SubscriptionState.EXPIRED_BUT_RENEWING_APP
                    || TorteTor.getInstance().subscriptionState == SubscriptionState.EXPIRED_BUT_RENEWING_BUNDLE) {
                if( TorteTor.getSubscriptionUserId() == null ){
                    BillingManager.getInstance().state = BillingManager.State.LOADING;
                    BillingManager.getInstance().reloadPurchases();
                }
                else{
                    TorteTor.checkInNow(true, false);
                }
            }
        }
    }

    /**
     * Returns null when logged out, and "" when logged in with no stored profile, unlike
     * getCurrentProfileName, which maps "" to null.
     */
    public static String getCurrentProfile(){
        if(!isLoggedIn()) return null;
        return TorteTor.getRemoteString("current_profile","");
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media returns false.
     */
    public static boolean isExternalStorageMounted(){
        storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) return true;
        return false;
    }

    /**
     * Runs on each ON_START of the process lifecycle, so appLaunches counts returns to the
     * foreground as well as cold starts.
     */
    private static void onAppStarted(){
        addToIntPref("appLaunches", 0, 1);
        LaunchTracker.Companion.getInstance().onAppStarted();
    }

    public static String getCurrentProfileName(){
        if(!isLoggedIn()) return null;
        String profileName = TorteTor.getRemoteString("current_profile_name","");
        if( profileName.equals("") ) return null;
        return profileName;
    }

    /**
     * Level 1 or above counts, so admins also pass; unlike isAdmin there is no email check.
     */
    public static boolean isModerator(){
        if(!isLoggedIn()) return false;
        if (instance.privilegeLevel == null) {
            instance.privilegeLevel = getRemoteInt("privilegeLevel", 0);
        }
        return instance.privilegeLevel >= 1;
    }

    public static void sendPatch(String url, JSONObject dataObject, String[] files, Context context, final HttpRequest.ResponseListener listener) {
        sendRequest("PATCH", url, dataObject, files, false, context, listener); }

    /**
     * An empty token maps to null, so callers only need to test for null.
     */
    public static String getSessionToken(){
        if(sessionToken.equals("")) return null;
        return sessionToken;
    }

    /**
     * Assumes online when there is no context. From Android Q on, it checks only that the active
     * network claims internet capability; before Q, any connected network counts. A missing
     * connectivity service or any exception means offline.
     */
    public static boolean isNetworkAvailable() {
        try{
            Context c = getInstance().getApplicationContext();
            if(c == null) return true;
            ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
                if(nc == null) return false;
                return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                final Network[] allNetworks = connectivityManager.getAllNetworks();
                for(Network n : allNetworks){
                    NetworkInfo info = connectivityManager.getNetworkInfo(n);
                    if(info != null){
                        if(info.isConnected()) return true;
                    }
                }
            }
        }
        catch(Exception e){}
        return false;
    }

    public static void sendPost(String url, JSONObject dataObject, String[] files, Context context, final HttpRequest.ResponseListener listener) {
        sendRequest("POST", url, dataObject, files, false, context, listener); }

    /**
     * Stored email from the shared store, with empty mapped to null; isAdmin depends on it.
     */
    public static String getEmail(){
        String returnValue = TorteTor.getRemoteString("email","");
        if(returnValue.equals("")) return null;
        return returnValue;
    }

    /**
     * Relies on getPackageInfo throwing NameNotFoundException for an unknown name. A package
     * hidden from this app by the platform's package visibility rules also reads as not installed.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Swallows the NullPointerException that comes when no base context is attached yet, so an
     * early call does nothing.
     */
    public static void setBooleanPref(String key, boolean value){
        try {
            writeBooleanPref(key, value, getInstance().getApplicationContext() );
        }
        catch (NullPointerException e) {}
    }

    public static String getSessionUserId(){
        if(userId.equals("")) return null;
        return userId;
    }

    /**
     * True for SUBSCRIBED_APP, SUBSCRIBED_ALL and both EXPIRED_BUT_RENEWING states, whose values
     * are above zero.
     */
    public static Boolean isSubscribed(){
        return instance.subscriptionState.getValue() > 0;
    }

    /**
     * Writes under the plain key, not the hashed one. The next readBooleanPref finds the plain
     * key, moves the value under the hashed key and returns it, so a write followed by a read
     * returns the written value. commit blocks until the file is written and localWriter runs
     * inline, so the write is complete on return. A null key is ignored.
     */
    public static void writeBooleanPref(String key, boolean value, Context context)
    {
        if( key == null ) return;
        localWriter.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
                }
                catch(ClassCastException e){
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
                }
                catch(Exception e){
                    return;
                }
            }
        });
    }

    public static void sendDelete(String url, JSONObject dataObject, Context context, final HttpRequest.ResponseListener listener ){
        sendRequest("DELETE", url, dataObject, null, false, context, listener);
    }

    /**
     * Null-safe relays that loadImageOnThread posts to the main looper.
     */
    private static void notifyStarted(ImageCallback cb){
        if(cb != null) cb.onStarted();
    }

    private static void writeBooleanProvider(String app, String key, boolean value){
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/boolean/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(uri, values);
        }
        catch(Exception e){}
    }

    /**
     * Resolves the target package first, then queues the insert on storeWriter and returns before
     * the insert lands.
     */
    public static void setRemoteBoolean(String app, String key, boolean value){
        app = resolveProvider(app);
        final String capturedApp = app;
        storeWriter.execute(() -> writeBooleanProvider(capturedApp, key, value));
    }

    /**
     * Acts only when this app is currently marked primary: it clears the flag and leaves the
     * primary push topic, ignoring failures from the messaging library.
     */
    public static void clearPrimaryApp(){
        if(!getBooleanPref("isPrimaryApp", false)) return;
        setBooleanPref("isPrimaryApp", false);
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("primary");
        }
        catch(Exception e){}
    }


    private static void notifyLoaded(ImageCallback cb, Bitmap bitmap){
        if(cb != null) cb.onLoaded(bitmap);
    }

    public static void setRemoteFloat(String app, String key, float value){
        app = resolveProvider(app);
        final String capturedApp = app;
        storeWriter.execute(() -> writeFloatProvider(capturedApp, key, value));
    }

    /**
     * This accepts a short variant or a package name, ignoring case. For example, "VOX" and
     * "com.tortetor.vox" both give com.tortetor.vox. Anything unrecognised, including
     * "original", gives appdev.tortetor.
     */
    private static String resolveProvider(String app){
        // app must not be null, since the first comparison dereferences it.
        app = app.equalsIgnoreCase("sls") ? "appdev.ghosttubesls" : app;
        app = app.equalsIgnoreCase("appdev.ghosttubesls") ? "appdev.ghosttubesls" : app;
        app = app.equalsIgnoreCase("vox") ? "com.tortetor.vox" : app;
        app = app.equalsIgnoreCase("com.tortetor.vox") ? "com.tortetor.vox" : app;
        app = app.equalsIgnoreCase("seer") ? "com.tortetor.seer" : app;
        app = app.equalsIgnoreCase("com.tortetor.seer") ? "com.tortetor.seer" : app;
        app = app.equalsIgnoreCase("evp") ? "com.tortetor.evp" : app;
        app = app.equalsIgnoreCase("com.tortetor.evp") ? "com.tortetor.evp" : app;
        if( !app.equals("appdev.ghosttubesls") && !app.equals("com.tortetor.vox") && !app.equals("com.tortetor.seer") && !app.equals("com.tortetor.evp")) app = "appdev.tortetor";
        return app;
    }

    private static void notifyImageReady(ImageCallback cb, Bitmap bitmap){
        if(cb != null) cb.onLoaded(bitmap);
    }

    /**
     * This writes the key into every app listed in AppRegistry.APPS through that app's content
     * provider. The writes run in order on one writer thread, so a read right after may still see
     * the old value.
     */
    public static void setBooleanAll(String key, boolean value){
        countGlobalLoad();
        for(AppRegistry.AppEntry app : AppRegistry.APPS){
            setRemoteBoolean(app.packageName, key, value);
        }
    }

    /**
     * Gives the physical diagonal in inches from pixel counts over dots per inch. 1080 by 2400
     * pixels at 400 dpi on both axes gives 2.7 and 6.0 inches, so about 6.58.
     */
    public static float getScreenDiagonal(){
        DisplayMetrics dm = getInstance().getResources().getDisplayMetrics();
        float y = dm.heightPixels / dm.ydpi;
        float x = dm.widthPixels / dm.xdpi;
        return (float)Math.sqrt(y*y + x*x);
    }

    private static void notifyFailed(ImageCallback cb, int statusCode){
        if(cb != null) cb.onFailure(statusCode);
    }

    public static void setFloatAll(String key, float value){
        countGlobalLoad();
        for(AppRegistry.AppEntry app : AppRegistry.APPS){
            setRemoteFloat(app.packageName, key, value);
        }
    }

    /**
     * Empties the image cache, then sends DELETE /auth. The session is cleared and the
     * subscription recomputed on success and failure alike, so the device ends logged out either
     * way. The listener then receives the server's result; it must not be null.
     */
    public static void logout(final HttpRequest.ResponseListener listener){
        getInstance().imageCache.clear(true);
        TorteTor.sendRequest("DELETE", "/auth", null, null, false, null, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject message) {
                TorteTor.clearSession();
                TorteTor.getInstance().refreshSubscription();
                listener.onSuccess(statusCode, message);
            }

            @Override
            public void onError(String url, int statusCode, JSONObject response) {
                TorteTor.clearSession();
                TorteTor.getInstance().refreshSubscription();
                listener.onError(url, statusCode, response);
            }
        });
    }

    /**
     * Runs on a worker thread and posts every callback to the main looper: onStarted first, then
     * one of onLoaded or onFailure. A cached bitmap for the same URL string answers at once.
     * Otherwise the image is fetched, decoded, cached under the original requestUrl and delivered.
     * A failure reports the HTTP status if a response arrived, else 0; getInputStream throws for
     * statuses of 400 and above, which lands in the catch with that status.
     */
    private static void loadImageOnThread(Handler handler, ImageCallback cb, String requestUrl){
        handler.post(() -> notifyStarted(cb));
        int status = 0;
        try {

            Bitmap b = getInstance().imageCache.getBitmap(requestUrl);
            if( b != null ){
                handler.post(() -> notifyLoaded(cb, b));
                return;
            }

            URL url = null;
            try {
                url = new URL(requestUrl);
            }
            catch(Exception e){
                // A relative path such as "/images/5" is not a valid URL, so the constructor
                // throws and the path is resolved against apiUrl().
                url = new URL(apiUrl() + requestUrl);
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(15 * 1000);
            con.setConnectTimeout(15 * 1000);

            if (isLoggedIn() && url.toString().startsWith(apiUrl() + "/")) {
                // Basic credentials are userId:token in UTF-8, encoded as Base64 without line
                // breaks: user "42" with token "abc" gives "NDI6YWJj".
                con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((getSessionUserId() + ":" + getSessionToken()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }

            if (url.toString().startsWith(apiUrl() + "/")) {
                long timestamp = System.currentTimeMillis();
                // The validation header is the hash of device id, digested salt, version code and
                // the timestamp sent beside it, so both headers must come from one timestamp
                // value.
                con.addRequestProperty("validation", CryptoHelper.INSTANCE.hash(TorteTor.getSharedDeviceId() + TorteTor.secretSalt + TorteTor.getAppVersion() + timestamp));
                con.addRequestProperty("timestamp", timestamp + "");
                con.addRequestProperty("device", TorteTor.getSharedDeviceId() + "");
            }

            status = con.getResponseCode();
            Bitmap bitmap = BitmapFactory.decodeStream(con.getInputStream());
            getInstance().imageCache.putBitmap(requestUrl, bitmap);
            handler.post(() -> notifyImageReady(cb, bitmap));
        } catch (Exception e) {
            e.printStackTrace();
            int finalStatus = status;
            handler.post(() -> notifyFailed(cb, finalStatus));
        }
    }

    public static void setIntAll(String key, int value){
        countGlobalLoad();
        for(AppRegistry.AppEntry app : AppRegistry.APPS){
            setRemoteInt(app.packageName, key, value);
        }
    }

    public static void fetchFileRaw(String url, String method, JSONObject data, String fileName, FileCallback cb) {
        downloadFile(url, method, data, fileName, cb);
    }


    /**
     * Downloads to the app's cache directory on a new single-thread executor per call, and a
     * cached file for the same URL answers at once. The validation headers go with every request,
     * and a body is written only for POST with data. On 200 the file name comes from fileName and
     * the response Content-Type. Any other status or a failure reports onFailure with that status,
     * or 0 when no response arrived.
     */
    public static void downloadFile(String requestUrl, String method, JSONObject data, String fileName, FileCallback cb){
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override

            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(cb != null) cb.onStarted();
                    }
                });
                int status = 0;
                try {

                    File file = TorteTor.getInstance().imageCache.getFile(requestUrl);
                    if( file != null ){
                        final File cachedFile = file;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(cb != null) cb.onLoaded(cachedFile);
                            }
                        });
                        return;
                    }

                    URL url = null;
                    try {
                        url = new URL(requestUrl);
                    }
                    catch(Exception e){
                        url = new URL(apiUrl() + requestUrl);
                    }
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod(method.toUpperCase());
                    con.setReadTimeout(15 * 1000);
                    con.setConnectTimeout(15 * 1000);

                    // Skipped only for an empty requestUrl; every other request sends a JSON
                    // content type and a User-Agent of the form android/<variant>/<version code>.
                    if( !requestUrl.equals("") ) {
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("User-Agent", "android/" + TorteTor.appVariant + "/" + TorteTor.getAppVersion());
                    }

                    // Credentials go to the API host alone
                    if (TorteTor.isLoggedIn() && url.toString().startsWith(apiUrl() + "/")) {
                        con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((TorteTor.getSessionUserId() + ":" + TorteTor.getSessionToken()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    }

                    long timestamp = System.currentTimeMillis();
                    con.addRequestProperty("validation", CryptoHelper.INSTANCE.hash(TorteTor.getSharedDeviceId() + TorteTor.secretSalt + TorteTor.getAppVersion() + timestamp));
                    con.addRequestProperty("timestamp", timestamp + "");
                    con.addRequestProperty("device", TorteTor.getSharedDeviceId() + "");

                    if (method.toUpperCase().equals("POST") && data != null) {
                        con.setDoOutput(true);
                        OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
                        os.write(data.toString());
                        os.flush();
                    } else {
                        con.connect();
                    }

                    status = con.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        // Keeps the part before the first dot and adds .tmp, then swaps that for
                        // an extension taken from Content-Type. "clip.final" with image/jpeg gives
                        // clip.jpg, with video/mp4 clip.mp4, with image/png clip.png, and any
                        // other type keeps clip.tmp. A null fileName starts from temp.tmp. A
                        // response without Content-Type throws here and reports failure with
                        // status 200.
                        String name = fileName;
                        if (name != null) {
                            String[] split = name.split("\\.");
                            if (split.length > 0) name = split[0] + ".tmp";
                        }
                        if (name == null) name = "temp.tmp";
                        String mimeType = con.getHeaderField("Content-Type").toLowerCase();
                        if (mimeType.equals("image/jpg") ||
                                mimeType.equals("image/jpeg")) name = name.replace(".tmp", ".jpg");
                        else if (mimeType.equals("video/mp4")) name = name.replace(".tmp", ".mp4");
                        else if (mimeType.equals("image/png")) {
                            name = name.replace(".tmp", ".png");
                            if (!name.contains(".png")) name += ".png";
                        }

                        final File f = new File(TorteTor.getApp().getCacheDir(), name == null ? "temp" : name);
                        f.createNewFile();
                        // try-with-resources closes both streams. FileOutputStream truncates, so a
                        // later download with the same base name and type overwrites this file.
                        try (InputStream input = con.getInputStream(); FileOutputStream output = new FileOutputStream(f)) {
                            int nRead;
                            byte[] buffer = new byte[16384];
                            while ((nRead = input.read(buffer)) > 0) {
                                output.write(buffer, 0, nRead);
                            }
                            output.flush();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(cb != null) cb.onLoaded(f);
                            }
                        });
                        return;
                    }
                    cb.onFailure(status);
                } catch (Exception e) {
                    e.printStackTrace();
                    int finalStatus = status;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(cb != null) cb.onFailure(finalStatus);
                        }
                    });
                }
            }
        });
    }

    /**
     * onStarted comes first, then either onLoaded with the downloaded or cached file, or onFailure
     * with the HTTP status, which is 0 when no response arrived.
     */
    public interface FileCallback{
        void onFailure(int statusCode);
        void onStarted();
        void onLoaded(File result);
    }


    /**
     * Sorts newest first by filesystem creation time. If either file's attributes cannot be read,
     * the pair compares equal and keeps its relative order, since List.sort is stable.
     */
    private static int compareByCreation(StoredFileInfo v1, StoredFileInfo v2){
        try{
            BasicFileAttributes attrs = Files.readAttributes(v1.file.toPath(), BasicFileAttributes.class);
            BasicFileAttributes attrs2 = Files.readAttributes(v2.file.toPath(), BasicFileAttributes.class);
            long time1 = attrs.creationTime().toMillis();
            long time2 = attrs2.creationTime().toMillis();
            return Long.compare(time2, time1);
        }
        catch(Exception e){}
        return 0;
    }

    public static void setLongAll(String key, long value){
        countGlobalLoad();
        for(AppRegistry.AppEntry app : AppRegistry.APPS){
            setRemoteLong(app.packageName, key, value);
        }
    }


    /**
     * loadImageOnThread posts each of these to the main looper: onStarted, then either onLoaded
     * with the bitmap or onFailure with the HTTP status, 0 when none arrived.
     */
    public interface ImageCallback{
        void onFailure(int statusCode);
        void onStarted();
        void onLoaded(Bitmap result);
    }

    public static void loadImage(String requestUrl, ImageCallback cb){
        loadImageCached(requestUrl, cb);
    }

    /**
     * Sorts newest first by the timestamp that listVideos takes from lastModified.
     */
    private static int compareByTimestamp(VideoItem v1, VideoItem v2){
        return Long.compare(v2.timestamp, v1.timestamp);
    }

    public static void setStringAll(String key, String value){
        countGlobalLoad();
        for(AppRegistry.AppEntry app : AppRegistry.APPS){
            setRemoteString(app.packageName, key, value);
        }
    }

    /**
     * fetchFile and fetchFileRaw pass their arguments unchanged to downloadFile, as loadImage and
     * loadImageCached do to loadImageAsync.
     */
    public static void fetchFile(String url, String method, JSONObject data, String fileName, FileCallback cb){
        fetchFileRaw(url, method, data, fileName, cb);
    }

    /**
     * ON_RESUME is the only event whose target state is RESUMED, so each return of the whole
     * process to the foreground runs refreshOnResume, and each ON_START counts a launch.
     */
    private static void onLifecycleEvent(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event) {
        if(event.getTargetState() == androidx.lifecycle.Lifecycle.State.RESUMED  ) {
            refreshOnResume();
        }
        else if(event == androidx.lifecycle.Lifecycle.Event.ON_START){
            onAppStarted();
        }
    }

    public static void setIntPref(String key, int value){
        writeIntPref(key, value, getInstance().getApp().getApplicationContext() );
    }

    public static void loadImageCached(String requestUrl, ImageCallback cb) {
        loadImageAsync(requestUrl, cb);
    }

    /**
     * Runs on its own background thread from onCreate. Migration comes first because it can adopt
     * a sibling's device id, and loadDeviceId only generates one if that left it empty. The
     * rollout bucket, primary app and referrer steps follow. Until this finishes, deviceId may
     * still be empty for other threads.
     */
    private static void initStartup(){
        migrateFromOtherApp(false);
        loadDeviceId();
        getRolloutId();
        enforcePrimaryApp();
        checkReferrer();
    }

    /**
     * Same write path as writeBooleanPref: the plain key is written inline, and readIntPref later
     * moves it under the hashed key.
     */
    public static void writeIntPref(String key, int value, Context context)
    {
        if( key == null ) return;
        localWriter.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
                }
                catch(ClassCastException e){
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
                }
                catch(Exception e){
                    return;
                }
            }
        });
    }

    public static void setRemoteInt(String app, String key, int value){
        app = resolveProvider(app);
        final String capturedApp = app;
        storeWriter.execute(() -> writeIntProvider(capturedApp, key, value));
    }

    /**
     * Each call creates its own single-thread executor, so separate loads run in parallel; the
     * callbacks go through a Handler on the main looper.
     */
    public static void loadImageAsync(String requestUrl, ImageCallback cb) {
        Executor executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> loadImageOnThread(handler, cb, requestUrl));
    }
    private static void writeFloatProvider(String app, String key, float value){
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/float/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(uri, values);
        }
        catch(Exception e){}
    }

    public static void setLongPref(String key, long value){
        writeLongPref(key, value, getInstance().getApp().getApplicationContext() );
    }

    /**
     * Sends to requestUrl as given, without the apiUrl prefix that sendRequest adds; sendReferral
     * uses it for its absolute address.
     */
    public static void postRequest(String method, String requestUrl, JSONObject data, Context context, HttpRequest.ResponseListener s) {
        new HttpRequest(requestUrl, method, data, context, s).send();
    }

    /**
     * Unlike the boolean, float and string writers, the int and long writers add a type column
     * beside {key: value}.
     */
    private static void writeIntProvider(String app, String key, int value){
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/int/" + key);
            ContentValues values = new ContentValues();
            values.put("type","int");
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(uri, values);
        }
        catch(Exception e){}
    }

    /**
     * Same write path as writeBooleanPref, for longs; readLongPref moves the plain key under the
     * hashed one on the next read.
     */
    public static void writeLongPref(String key, long value, Context context)
    {
        if( key == null ) return;
        localWriter.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
                }
                catch(ClassCastException e){
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
                }
                catch(Exception e){
                    return;
                }
            }
        });
    }

    public static TorteTor getInstance(){ return instance; }

    private static void writeLongProvider(String app, String key, Long value){
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/long/" + key);
            ContentValues values = new ContentValues();
            values.put("type","long");
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(uri, values);
        }
        catch(Exception e){}
    }

    public static void setRemoteLong(String app, String key, Long value){
        app = resolveProvider(app);
        final String capturedApp = app;
        storeWriter.execute(() -> writeLongProvider(capturedApp, key, value));
    }

    public static void getRequest(String url, JSONObject data, boolean appendDeviceId, Context context, final HttpRequest.ResponseListener listener){
        sendRequest("GET", url, data, null, appendDeviceId, context, listener);
    }
    private static void writeStringProvider(String app, String key, String value){
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/string/" + key);
            ContentValues values = new ContentValues();
            values.put(key, value);
            TorteTor.getInstance().getApplicationContext().getContentResolver().insert(uri, values);
        }
        catch(Exception e){}
    }

    public static void setStringPref(String key, String value){
        writeStringPref(key, value, getInstance().getApp().getApplicationContext() );
    }

    public static void getJsonRequest(String url, JSONObject data, boolean appendDeviceId, Context context, final HttpRequest.JsonResponseListener listener){
        sendJsonRequest("GET", url, data, null, appendDeviceId, context, listener);
    }

    /**
     * On failure it only logs, leaving registeredPushFirebase unset, so the next registerPush asks
     * again. On success it joins the general topic, sets the registration and notification flags,
     * and stores the token locally.
     */
    private static void onPushTokenReceived(com.google.android.gms.tasks.Task task) {
        if (!task.isSuccessful()) {
            // something went wrong, and the app will
            // not receive remote push notifications.
            Log.w(
                    "Push",
                    "Fetching FCM registration token failed",
                    task.getException());
            return;
        }
        String token = null;
        try{
            token = (String) task.getResult();
        }
        catch(Exception e){
            return;
        }

        FirebaseMessaging.getInstance().subscribeToTopic("general");
        setBooleanPref("registeredPushFirebase", true);
        setBooleanPref("pushNotifications", true);

        // Save the token
        setStringPref("pushToken", token);
    }

    /**
     * The value is stored under the hashed key at once, so a read right after sees it.
     */
    public static void writeStringPref(String key, String value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        // Dropping the plain key first stops the next readStringPref from moving a stale plain
        // value over the new hashed one.
        p.edit().remove(key).commit();
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        String eKey = encryptKey;
        localWriter.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    p.edit().putString(eKey, value).commit();
                }
                catch(ClassCastException e){
                    p.edit().remove(eKey).commit();
                    p.edit().putString(eKey, value).commit();
                }
                catch(Exception e){
                    return;
                }
            }
        });
    }

    public static TorteTor getApp(){ return instance; }

    /**
     * Button handlers with no body; the dialog closes itself when a button is pressed.
     */
    private static void ignoreDialog(DialogInterface dialog, int n) { }

    public static void setRemoteString(String app, String key, String value){
        app = resolveProvider(app);
        final String capturedApp = app;
        storeWriter.execute(() -> writeStringProvider(capturedApp, key, value));
    }

    /**
     * Returns the long version code cast to int as text, such as "1234". Any missing context or
     * package information, or an exception, gives "UNKNOWN", which then also goes into the
     * validation hash and the User-Agent.
     */
    public static String getAppVersion() {
        try {
            Context c = getApp();
            if (c == null) return "UNKNOWN";
            else c = c.getApplicationContext();
            if (c == null) return "UNKNOWN";
            PackageManager packageManager = c.getPackageManager();
            if (packageManager == null) return "UNKNOWN";
            PackageInfo info = packageManager.getPackageInfo(c.getPackageName(), 0);
            return (int) androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(info) + "";
        }
        catch (Exception e) { e.printStackTrace(); }
        return "UNKNOWN";
    }

    /**
     * Each show helper creates and shows the built dialog; callers reach them through
     * runOnUiThread.
     */
    private static void showDialog(androidx.appcompat.app.AlertDialog.Builder dialogBuilder){ dialogBuilder.create().show(); }

    /**
     * Returns UTC time at minute precision in the pattern yyyy-MM-dd'T'HH:mm'Z'; checkIn stores it
     * as lastCheckedInDate.
     */
    public static String getUtcTimestamp(){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    private static void dismissDialog(DialogInterface dialog, int n) { }


    /**
     * Acts only when this app is not yet marked: it sets isPrimaryApp and joins the primary push
     * topic, ignoring messaging failures.
     */
    public static void markPrimaryApp(){
        if(getBooleanPref("isPrimaryApp", false)) return;
        setBooleanPref("isPrimaryApp", true);
        try {
            FirebaseMessaging.getInstance().subscribeToTopic( "primary");
        }
        catch(Exception e){}
    }

    public static String getRawUserId(){
        return userId;
    }

    private static void showAlert(androidx.appcompat.app.AlertDialog.Builder dialogBuilder){ dialogBuilder.create().show(); }

    /**
     * Skips the token request only when both a stored token and the registered flag exist;
     * otherwise the token task completes later through onPushTokenReceived.
     */
    public static void registerPush(){

        if ( !getStringPref("pushToken", "").equals("") && TorteTor.getBooleanPref("registeredPushFirebase", false) ) return;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> TorteTor.onPushTokenReceived(task));
    }

    public static String getSharedDeviceId(){
        return deviceId;
    }

    /**
     * Confirm handlers pass the button press on to the caller's callback, so c must not be null.
     */
    private static void onConfirmed(Callback c, DialogInterface dialog, int n) { c.onDone(); }

    /**
     * Order matters here. The in-memory token and user id are blanked before refreshSubscription,
     * which then compares stored subscription owners against no user. For example, a bundle owned
     * by user "42" and still within its grace period reads as WRONG_USER. The shared blanking
     * writes are queued on storeWriter and land after this returns.
     */
    public static void clearSession(){
        TorteTor.getInstance().imageCache.clear(true);
        sessionToken = "";
        userId = "";
        TorteTor.setStringAll("userId","");
        TorteTor.setStringAll("sessionToken","");
        TorteTor.getInstance().refreshSubscription();
        TorteTor.setStringAll("display_name","");
        TorteTor.setStringAll("blurb","");
        TorteTor.setStringAll("email","");
        TorteTor.setBooleanAll("locked",false);
        TorteTor.setLongAll("lockedExpiry",0);
        TorteTor.setBooleanAll("isAdmin",false);
        TorteTor.setPrivilegeLevel(0);
        TorteTor.setStringAll("starred_locations","");
        InAppMessages.reset();
    }

    /**
     * Uses the DISPLAY_NAME column for content URIs. Otherwise, or when that column is missing, it
     * uses the last path segment: "/a/b/c.jpg" gives c.jpg. The URI must have a scheme, since the
     * scheme is compared without a null check.
     */
    public static String getFileName(Context c, Uri uri){
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) result = result.substring(cut + 1);
        }
        return result;
    }

    private static void showAlertFromThread(androidx.appcompat.app.AlertDialog.Builder dialogBuilder){ dialogBuilder.create().show(); }

    /**
     * Sends the relative url against apiUrl() through HttpRequest.sendTo; the JSON variant below
     * differs only in its listener type.
     */
    public static void sendRequest(String httpMethod, String url, JSONObject data, String[] files, boolean appendDeviceId, Context context, final HttpRequest.ResponseListener listener) { new HttpRequest(apiUrl(), url, httpMethod, data, files, appendDeviceId, context, listener).sendTo(url); }

    /**
     * Looks up the upper-cased text in the table read from localized.txt, then falls back to an
     * Android string resource with that exact name, then to the text itself. A context without a
     * package name is swapped for the application context. While loadLocalizedStrings is still
     * filling the table, lookups such as LanguageCode come from resources.
     */
    public static String getLocalizedString(Context context,String textToLocalize)
    {
        if(context == null)  return textToLocalize;
        String packageName = context.getPackageName();
        if (packageName == null) {
            Context c = TorteTor.getApp();
            if (c == null) return textToLocalize;
            else c = c.getApplicationContext();
            if (c == null) return textToLocalize;
            context = c;
            packageName = c.getPackageName();
            if (packageName == null) return textToLocalize;
        }
        if (TorteTor.instance == null) return textToLocalize;
        String result = (String) TorteTor.instance.localizedStrings.get(textToLocalize.toUpperCase());
        if(result == null ){
            Resources res = context.getResources();
            if (res == null) return textToLocalize;
            try {
                int stringRes = res.getIdentifier(textToLocalize, "string", packageName);
                if (stringRes > 0) return context.getString(stringRes);
            }
            catch (Exception e) { }
            return textToLocalize;
        }
        else return result;
    }


    private static void onConfirmedAlt(Callback c, DialogInterface dialog, int n) { c.onDone(); }

    public static void sendJsonRequest(String httpMethod, String url, JSONObject data, String[] files, boolean appendDeviceId, Context context, final HttpRequest.JsonResponseListener listener) { new HttpRequest(apiUrl(), url, httpMethod, data, files, appendDeviceId, context, listener).sendTo(url); }

    /**
     * Returns the external app pictures folder when storage is mounted, else the internal files
     * folder; listPhotos scans the same two places.
     */
    public static String getPicturesDir(Context context) {
        if( isExternalStorageMounted() ){
            File picturesFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return picturesFile.getAbsolutePath(); }
        else{
            return context.getFilesDir().getAbsolutePath(); }
    }

    private static void showAlertAgain(androidx.appcompat.app.AlertDialog.Builder dialogBuilder){ dialogBuilder.create().show(); }

    /**
     * Returns the locally stored token, with empty mapped to null; checkIn sends it as push_token.
     */
    public static String getPushToken(){
        String returnValue = TorteTor.getStringPref("pushToken", "" );
        if( returnValue.equals("")) return null;
        return returnValue;
    }

    public static boolean getBooleanPref(String key, boolean value){ return readBooleanPref(key,value, getInstance().getApp().getApplicationContext() ); }

    /**
     * Needs both userId and sessionToken in the shared store. If either is empty, it returns and
     * leaves the in-memory values untouched; refreshOnResume blanks them beforehand. The stored
     * token is encrypted, as saveSession writes it, and a failed decryption leaves the device
     * logged out.
     */
    public static void loadUserSession(){
        String id = getRemoteString("userId","");
        String token = getRemoteString("sessionToken","");
        boolean commTab = getRemoteBoolean("hasCommunityTab", false);
        if( id.equals("") || token.equals("") ){
            Log.v("SHAREDPREFS", "No user logged in...");
            return;
        }
        sessionToken = CryptoHelper.INSTANCE.decrypt(token);
        if(sessionToken == null) sessionToken = "";
        userId = id;
    }

    /**
     * Photos in the external pictures folder are marked 1 and those in internal files are marked
     * 0. Names containing "upload" or "seerexport" are left out.
     */
    public static ArrayList listPhotos(Context context){
        // Names are matched by substring, so "a.jpg.bak" is listed too. Entries from both folders
        // are merged and sorted newest first by creation time.
        ArrayList filenames = new ArrayList();
        if( isExternalStorageMounted() ) {
            File picturesFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (picturesFile.exists()) {
                File[] cacheFiles = picturesFile.listFiles();
                if(cacheFiles != null) {
                    for (File child : cacheFiles) {
                        String shortname = child.getName();
                        String fullname = child.getAbsolutePath();
                        if ((shortname.contains(".jpg") || shortname.contains(".png")) && !shortname.contains("upload") && !shortname.contains("seerexport")) {
                            StoredFileInfo entry = new StoredFileInfo(shortname, child, fullname, 1, child.lastModified());
                            filenames.add(entry);
                        }
                    }
                }
            }
        }
        File cacheFile = context.getFilesDir();
        if( cacheFile.exists() ){
            File[] cacheFiles = cacheFile.listFiles();
            if(cacheFiles != null) {
                for (File child : cacheFiles) {
                    String shortname = child.getName();
                    String fullname = child.getAbsolutePath();
                    if ((shortname.contains(".jpg") || shortname.contains(".png")) && !shortname.contains("upload") && !shortname.contains("seerexport")) {
                        StoredFileInfo entry = new StoredFileInfo(shortname, child, fullname, 0, child.lastModified());
                        filenames.add(entry);
                    }
                }
            }
        }
        filenames.sort((a, b) -> compareByCreation((StoredFileInfo)a , (StoredFileInfo)b));
        return filenames;
    }

    /**
     * Same scheme as readStringPref. A plain key is moved under the hashed key, a missing key
     * stores and returns the default, and a value of another type under the plain key yields the
     * default.
     */
    public static boolean readBooleanPref(String key, boolean value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        boolean set = p.contains(key);
        boolean data = value;
        if(set){
            try { data = p.getBoolean(key, value); } catch (ClassCastException e ){}
            p.edit().remove(key).commit();
            p.edit().putBoolean(encryptKey, data).commit();
            return data;
        }
        set = p.contains(encryptKey);
        if( !set ){
            p.edit().putBoolean(encryptKey, value).commit();
            return value;
        }
        try{
            data = p.getBoolean(encryptKey, value);
        }
        catch(ClassCastException e){
            p.edit().remove(key).commit();
        }
        return data;
    }

    /**
     * clearSession runs first so that its blanking writes come before these on the writer thread.
     * The store gets the encrypted token while memory keeps the plain one, so isLoggedIn is true
     * at once, before the queued writes land.
     */
    public static void saveSession( String id, String token){
        clearSession();
        TorteTor.setBooleanAll("usesNewEncryption", true);
        TorteTor.setStringAll("userId", id);
        TorteTor.setStringAll("sessionToken", CryptoHelper.INSTANCE.encrypt(token));
        sessionToken = token;
        userId = id;
    }

	/**
	 * Lists the external movies folder, marked 1, then the internal files folder, marked 0. It
	 * keeps .mp4 names other than upload and temporary surface files, unless showHiddenFiles is
	 * on. The merged list is sorted newest first by last modified time.
	 */
	public static ArrayList listVideos(Context context){
		ArrayList filenames = new ArrayList();
		boolean showHidden = TorteTor.getBooleanPref("showHiddenFiles", false);
        if( isExternalStorageMounted() ) {
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if( folder != null && folder.exists() ) {
                File[] cacheFiles = folder.listFiles();
                if(cacheFiles != null) {
                    for (File child : cacheFiles) {
                        String shortname = child.getName();
                        String fullname = child.getAbsolutePath();
                        // with hidden files shown every file is listed
                        if (showHidden || (!shortname.contains("upload.mp4") && !shortname.contains("upload.jpg")
                                && !shortname.contains("TorteTorSLSSurfaceTemp") && shortname.contains(".mp4"))) {
                            VideoItem entry = new VideoItem(shortname, child, fullname, 1, child.lastModified());
                            filenames.add(entry);
                        }
                    }
                }
            }
        }
		File folder = context.getFilesDir();
        if( folder != null && folder.exists() ){
		    File[] cacheFiles = folder.listFiles();
		    if(cacheFiles != null) {
                for(File child : cacheFiles){
                    String shortname = child.getName();
                    String fullname = child.getAbsolutePath();
                    if (showHidden || (!shortname.contains("upload.mp4") && !shortname.contains("upload.jpg")
                            && !shortname.contains("TorteTorSLSSurfaceTemp") && shortname.contains(".mp4"))) {
                        VideoItem entry = new VideoItem(shortname, child, fullname, 0, child.lastModified());
                        filenames.add(entry);
                    }
                }
            }
        }
        filenames.sort((a, b) -> compareByTimestamp((VideoItem)a , (VideoItem)b));
		return filenames;
	}

    /**
     * Reads column 0 as a short: 1 gives true and any other number gives false. A null or empty
     * cursor gives defaultValue, and an exception is printed and also gives defaultValue.
     */
    public static boolean readBooleanProvider(String app, String key, boolean defaultValue){
        app = resolveProvider(app);
        try{
            Uri uri = Uri.parse("content://" + app + ".contentProvider/boolean/" + key);
            Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri,null,null,null,null);
            if(cursor == null) return defaultValue;
            if( cursor.moveToFirst() && cursor.getCount() >= 1 ){
                boolean r = false;
                if( cursor.getShort(0) == 1 ) r = true;
                cursor.close();
                return r;
            }
            cursor.close();
            return defaultValue;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Builds a report of device model, OS and app version, the stack trace and the message, and
     * posts it to /error. errorReported is set before building, so if building fails, the
     * recursive call returns at the latch and no report is sent at all.
     */
    public static void sendErrorReport(Context context, Throwable e, String err){
        Log.e("ERROR","Attempting to send error report... " + err);
        if(TorteTor.getInstance().errorReported) {
            Log.e("ERROR","Already sent!");
            return;
        }
        TorteTor.getInstance().errorReported = true;
        JSONObject errorMessageObject = new JSONObject();
        try{
            errorMessageObject.put("model", Build.MANUFACTURER + " " + Build.MODEL );
        }
        catch(Exception ex){
            try{
                errorMessageObject.put("model", "unavailable" );
            }
            catch(Exception ignored){}
        }
        try{
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            errorMessageObject.put("version", Build.VERSION.CODENAME + " " + Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE +  " AppVersion: " + pinfo.versionName + " - " + appVariant );
        }
        catch(Exception ex){
            try{
                errorMessageObject.put("version", "unavailable" );
            }
            catch(Exception ignored){}
        }
        try{
            if(e != null){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String errorText = sw.toString();
                errorMessageObject.put("exception", errorText);
            }
            else errorMessageObject.put("exception", "None");
        }
        catch(Exception ex){
            sendErrorReport(context, ex,"Error generating exception report");
            return;
        }
        try{
            if(err != null) errorMessageObject.put("error", err);
            else errorMessageObject.put("error", "none provided");
        }
        catch(Exception ex){
            sendErrorReport(context, ex,"Error generating exception report");
            return;
        }
        TorteTor.sendPost("/error", errorMessageObject, null, null, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int s, JSONObject message) {
                Log.e("ERROR","Error report sent!");
            }
            @Override
            public void onError(String error, int statusCode, JSONObject response) {
                Log.e("ERROR","Error report not sent, status: " + statusCode);
            }
        });

    }

    /**
     * Marks the referrer as checked before validating anything, so even a failed or skipped lookup
     * is not retried by checkReferrer. The address comes from the seer.referral.url system
     * property, with a default. A reply with a referrer field stores it, and a reply without one,
     * or an error, stores an empty string.
     */
    public static void sendReferral(String app, String device) {
        setBooleanPref("hasCheckedReferrer",true);
        if( app == null || device == null || app.equals("") || device.equals("") ) return;
        JSONObject data = new JSONObject();
        try{
            data.put("app", app);
            data.put("device", device);
        }
        catch(Exception e){ return; }
        postRequest("POST", System.getProperty("seer.referral.url", "https://referral.service.example/checkreferral.php"), data,null, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int s, JSONObject message) {
                try{
                    setStringPref("referrer", message.getString("referrer") );
                }
                catch(Exception ex){
                    setStringPref("referrer", "");
                }
            }
            @Override
            public void onError(String error, int statusCode, JSONObject response) {
                setStringPref("referrer", "");
            }
        });
    }

    public static float getFloatPref(String key, float defaultValue) {
        return readFloatPref(key, defaultValue, getInstance().getApp().getApplicationContext() );
    }

    /**
     * Updates the shared int in every app and this process's cached level together.
     */
    public static void setPrivilegeLevel(int privilegeLevel){
        setIntAll("privilegeLevel", privilegeLevel);
        instance.privilegeLevel = privilegeLevel;
    }

    /**
     * Reads the shared bucket on every call and returns it when it is non-zero. Otherwise it draws
     * 1 to 100, since nextInt(100) yields 0 to 99, and writes the result to every app.
     */
    public static int getRolloutId(){
        rolloutId = getRemoteInt("rolloutId",0);
        if( rolloutId != 0 ) return rolloutId;
        Random random = new Random();
        rolloutId = random.nextInt(100) + 1;
        setIntAll("rolloutId", rolloutId);
        return rolloutId;
    }

    /**
     * Same migration scheme as readBooleanPref, for floats.
     */
    public static float readFloatPref(String key, float value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        boolean set = p.contains(key);
        float data = value;
        if(set){
            try { data = p.getFloat(key, value); } catch (ClassCastException e ){}
            p.edit().remove(key).commit();
            p.edit().putFloat(encryptKey, data).commit();
            return data;
        }
        set = p.contains(encryptKey);
        if( !set ){
            p.edit().putFloat(encryptKey, value).commit();
            return value;
        }
        try{
            data = p.getFloat(encryptKey, value);
        }
        catch(ClassCastException e){
            p.edit().remove(key).commit();
        }
        return data;
    }

    public static void setProfiles(String[] profiles){
        instance.profileList.clear();
        instance.profileList.addAll(Arrays.asList(profiles));
    }

    /**
     * An empty cursor throws in getFloat and reads as defaultValue through the catch.
     */
    public static float readFloatProvider(String app, String key, float defaultValue){
        app = resolveProvider(app);
        float returnValue = defaultValue;
        try{
            Uri uri = Uri.parse("content://" + app + ".contentProvider/float/" + key);
            Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri,null,null,null,null);
            if(cursor == null) return defaultValue;
            cursor.moveToFirst();
            float result = cursor.getFloat(0);
            cursor.close();
            // -99999 marks a missing value
            if(result != -99999) returnValue = result;
        }
        catch(Exception e){}
        return returnValue;
    }

    public static void setLanguages(String[] languages){
        instance.languages = languages;
        LanguageAdapter.setupLanguages();
    }

    /**
     * SUBSCRIBED_APP reads the per-variant key, for vox subscription_vox_product_id, and
     * SUBSCRIBED_ALL reads subscription_product_id. Every other state, including the renewing
     * ones, gives "".
     */
    public static String getSubscriptionProductId(){
        if( TorteTor.getInstance().subscriptionState == SubscriptionState.SUBSCRIBED_APP ){
            return TorteTor.getRemoteString("subscription_" + appVariant + "_product_id", "");
        }
        else if( TorteTor.getInstance().subscriptionState == SubscriptionState.SUBSCRIBED_ALL){
            return TorteTor.getRemoteString("subscription_product_id", "");
        }
        return "";
    }

/**
 * All getRemote* readers query this app's own provider, since each sibling holds its own copy
 * written by the set*All methods.
 */
public static boolean getRemoteBoolean(String key, boolean defaultValue){ countGlobalLoad(); return readBooleanProvider(getInstance().getPackageName(), key, defaultValue ); }

	/**
	 * Needs a file under a path the <package>.fileProvider authority serves; anything else throws
	 * from getUriForFile and is sent as an error report. The chooser intent grants read access to
	 * the content URI.
	 */
	public static void sharePhoto(Context context, String filename) {
		try {
            Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", new File(filename));
            if (contentUri == null) {
                sendErrorReport(context,null, "Failed to share photo: apkURI is null: " + context.getApplicationContext().getPackageName() + ".fileProvider");
                return;
            }
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
            share.putExtra(Intent.EXTRA_SUBJECT, getFileName(context, contentUri) );
            share.putExtra(Intent.EXTRA_TITLE, "TorteTor - " + getFileName(context, contentUri) );
			share.putExtra(Intent.EXTRA_STREAM, contentUri );
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(share, "Share Image"));
		}
		catch(Exception e){
            sendErrorReport(context, e, "Failed to share photo");
            e.printStackTrace();
        }
	}

    /**
     * Returns the owner of the subscription behind the current state: the per-variant owner for
     * SUBSCRIBED_APP and EXPIRED_BUT_RENEWING_APP, and the bundle owner for SUBSCRIBED_ALL and
     * EXPIRED_BUT_RENEWING_BUNDLE. An empty value or any other state gives null.
     */
    public static String getSubscriptionUserId(){
        String returnValue = null;
        if (getInstance().subscriptionState == SubscriptionState.SUBSCRIBED_APP || getInstance().subscriptionState == SubscriptionState.EXPIRED_BUT_RENEWING_APP){
            returnValue = TorteTor.getRemoteString("subscription_" + appVariant + "_user_id", "");
        }
        else if (getInstance().subscriptionState == SubscriptionState.SUBSCRIBED_ALL || getInstance().subscriptionState == SubscriptionState.EXPIRED_BUT_RENEWING_BUNDLE){
            returnValue = TorteTor.getRemoteString("subscription_user_id", "");
        }
        if( returnValue == null || returnValue.equals("") ) return null;
        return returnValue;
    }

	public static float getRemoteFloat(String key, float defaultValue){ countGlobalLoad(); return readFloatProvider(getInstance().getPackageName(), key, defaultValue); }

	/**
	 * Same as sharePhoto for video, except that a failure is only printed, not reported.
	 */
	public static void shareVideo(Context context, String filename) {
		try {
            Uri contentUri = FileProvider.getUriForFile( 
                context,
                context.getApplicationContext().getPackageName() + ".fileProvider", new File(filename) );
            if (contentUri == null) {
                return;
            }
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("video/*");
            share.putExtra(Intent.EXTRA_SUBJECT, getFileName(context, contentUri) );
            share.putExtra(Intent.EXTRA_TITLE, "TorteTor - " + getFileName(context, contentUri) );
			share.putExtra(Intent.EXTRA_STREAM, contentUri );
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(share, "Share video"));
		}
		catch(Exception e){ e.printStackTrace(); }
	}

	public static String[] getLanguages(){
		return instance.languages;
	}

public static int getRemoteInt(String key, int defaultValue){ countGlobalLoad(); return readIntProvider(getInstance().getPackageName(), key, defaultValue ); }

	/**
	 * Builds content URIs with the application's own context and authority, skipping null ones,
	 * and shares them in one multi-item send; any failure is only printed.
	 */
	public static void shareVideos(Context context, ArrayList filenames) {
		try {
			
			ArrayList fileList = new  ArrayList<Uri>();
			for( int i = 0; i < filenames.size(); i++ ){
				File videoFile = new File( (String)filenames.get(i) );
                Uri contentUri = FileProvider.getUriForFile( 
                    TorteTor.getInstance(),
                    TorteTor.getInstance().getPackageName() + ".fileProvider", videoFile );
				 if (contentUri != null) fileList.add(contentUri);
			}
			Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.setType("video/*");
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);
			share.putExtra(Intent.EXTRA_SUBJECT, "TorteTor Videos");
			share.putExtra(Intent.EXTRA_TITLE, "TorteTor Videos");
			context.startActivity(Intent.createChooser(share, "Share videos"));		
		}
		catch(Exception e){ e.printStackTrace(); }
	}


    /**
     * Offset of the default time zone at this instant, daylight saving included: UTC+5:30 gives
     * 19,800,000.
     */
    public static int getUtcOffsetMs(){
        Date dateNow = new Date();
        java.util.TimeZone timezone = TimeZone.getDefault();
        return timezone.getOffset(dateNow.getTime());
    }

	public static long getRemoteLong(String key, long defaultValue) { countGlobalLoad(); return getLongFromProvider(getInstance().getPackageName(), key, defaultValue); }

    /**
     * context must be an Activity, since the dialog is shown through runOnUiThread. The OK label
     * and the message are localized, and an empty localization falls back to the raw message.
     */
    public static void showMessage(Context context, String message) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.dialogTheme);
        String text = TorteTor.getLocalizedString(context , message);
        if( text.equals("") ) text = message;
        dialogBuilder.setMessage(text).setPositiveButton(TorteTor.getLocalizedString(context, "OK"), (dialog, n) -> dismissDialog(dialog, n));
        ((Activity)context).runOnUiThread(() -> showAlert(dialogBuilder));
    }

    /**
     * Any failure while listing counts as 0 videos.
     */
    public static int countVideos(Context context) {
		try{
			ArrayList files = TorteTor.listVideos(context);
			return files.size();
		}
		catch(Exception e){}
		return 0;
	}

	public static String getRemoteString(String key, String defaultValue) { countGlobalLoad(); return getStringFromProvider(getInstance().getPackageName(), key, defaultValue); }

    public static void showMessageWithCallback(Context context, String message, Callback c) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.dialogTheme);
        String text = TorteTor.getLocalizedString(context , message);
        if( text.equals("") ) text = message;
        dialogBuilder.setMessage(text).setPositiveButton(TorteTor.getLocalizedString(context, "OK"), (dialog, n) -> onConfirmed(c, dialog, n));
        ((Activity)context).runOnUiThread(() -> showAlertFromThread(dialogBuilder));
    }

	/**
	 * Returns null when the chosen folder is unavailable; getInvestigationFile depends on that.
	 */
	public static String getMoviesDir(Context context) {
		if( isExternalStorageMounted() ){
            File moviesFile = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if( moviesFile == null ) return null;
            else return moviesFile.getAbsolutePath(); }
        else{
            File moviesFile = context.getFilesDir();
            if( moviesFile == null ) return null;
            else return moviesFile.getAbsolutePath(); }
	}

    public static int getIntPref(String key, int value){ return readIntPref(key,value, getInstance().getApp().getApplicationContext() ); }

    public static void showErrorDialog(Context context,String title, String message){
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.dialogTheme);
        title = TorteTor.getLocalizedString(context, title);
        message = TorteTor.getLocalizedString(context, message);
        dialogBuilder.setMessage(message).setTitle(title).setPositiveButton(TorteTor.getLocalizedString(context, "OK"), (dialog, n) -> ignoreDialog(dialog, n));
        ((Activity)context).runOnUiThread(() -> showDialog(dialogBuilder));
    }

    /**
     * In video-debugging mode it always returns the same DEBUG_video.mp4 path. Otherwise it probes
     * Investigation0.mp4, Investigation1.mp4 and so on until a name is free: with 0 and 1 present
     * it returns Investigation2.mp4. Nothing is created, so two calls before recording return the
     * same path.
     */
    public static String getInvestigationFile(Context context){
        if(TorteTor.getBooleanPref("isDebuggingVideoIssue",false)){
            String result = TorteTor.getMoviesDir(context) + "/" + "DEBUG_video.mp4";
            File newFile = new File(result);
            return newFile.getAbsolutePath();
        }
        String moviesDir = TorteTor.getMoviesDir(context);
        if( moviesDir == null ) return null;
        int fileNum = 0;
        String result = moviesDir + "/" + "Investigation" + fileNum + ".mp4";
        File newFile = new File( result );
        while( newFile.exists() ){
            ++fileNum;
            result = moviesDir + "/" + "Investigation" + fileNum + ".mp4";
            newFile = new File(result);
        }
        return newFile.getAbsolutePath();
    }

	/**
	 * Same migration scheme as readBooleanPref, for ints.
	 */
	public static int readIntPref(String key, int value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        boolean set = p.contains(key);
        int data = value;
        if(set){
            try { data = p.getInt(key, value); } catch (ClassCastException e ){}
            p.edit().remove(key).commit();
            p.edit().putInt(encryptKey, data).commit();
            return data;
        }
        set = p.contains(encryptKey);
        if( !set ){
            p.edit().putInt(encryptKey, value).commit();
            return value;
        }
        try{
            data = p.getInt(encryptKey, value);
        }
        catch(ClassCastException e){
            p.edit().remove(key).commit();
        }
        return data;
    }

    public static void showAlertWithCallback(Context context, String title, String message, Callback c) {
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.dialogTheme);
        title = TorteTor.getLocalizedString(context, title);
        message = TorteTor.getLocalizedString(context, message);
        dialogBuilder.setTitle(title).setMessage(message).setPositiveButton(TorteTor.getLocalizedString(context, "Ok"), (dialog, n) -> onConfirmedAlt(c, dialog, n));
        ((Activity)context).runOnUiThread(() -> showAlertAgain(dialogBuilder));
    }

    /**
     * Subscribers are never exhausted. Others are once the daily free counter passes
     * freeDataLimit, which is 10,000,000 bytes for seer.
     */
    public static boolean isFreeDataExhausted() {
        if( isSubscribed() ) return false;
        return instance.freeDataUsageBytes > freeDataLimit;
    }

    /**
     * -99999 from the provider marks a missing value. An empty cursor throws and is printed before
     * the default is returned.
     */
    public static int readIntProvider(String app, String key, int defaultValue){
        app = resolveProvider(app);
        try {
            Uri uri = Uri.parse("content://" + app + ".contentProvider/int/" + key);
            Cursor cursor = TorteTor.getInstance().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) return defaultValue;
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            if (result != -99999) return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Unless forced, a device id already in this app's store is adopted and nothing else happens.
     * Otherwise the first installed sibling, other than this variant, that holds a device id
     * supplies it, and its account, subscription and feature values are copied into every app.
     * Only that one sibling is used, and hasMigratedToRoom is set whether or not any sibling was
     * found.
     */
    public static void migrateFromOtherApp(boolean force){
        if( !getRemoteString("deviceId", "").equals("") && !force) {
            deviceId = getRemoteString("deviceId", "");
            return;
        }
        for(AppRegistry.AppEntry app : AppRegistry.APPS) {
            if (app.variant.equals(appVariant)) continue;
            if (!isPackageInstalled(app.packageName, TorteTor.getInstance().getPackageManager())) continue;
            // getStringFromProvider returns its default for a missing, empty or "NULL" value, so
            // "-1" here means the sibling has no device id.
            if( !getStringFromProvider(app.packageName, "deviceId", "-1").equals("-1") ) {
                setStringAll("deviceId", getStringFromProvider(app.packageName, "deviceId", deviceId));

                deviceId = getStringFromProvider(app.packageName, "deviceId", deviceId);
                getRolloutId();

                // Each copy prefers the sibling's value and falls back to this app's current
                // value, so a key the sibling lacks keeps what this app had.
                setStringAll("subscription_user_id", getStringFromProvider(app.packageName, "subscription_user_id", TorteTor.getRemoteString("subscription_user_id", "") ) );
                setStringAll("subscription_original_user_id", getStringFromProvider(app.packageName, "subscription_original_user_id", TorteTor.getRemoteString("subscription_original_user_id", "") ) );
                setStringAll("subscription_sls_user_id", getStringFromProvider(app.packageName, "subscription_sls_user_id", TorteTor.getRemoteString("subscription_sls_user_id", "") ) );
                setStringAll("subscription_vox_user_id", getStringFromProvider(app.packageName, "subscription_vox_user_id", TorteTor.getRemoteString("subscription_vox_user_id", "") ) );
                setStringAll("subscription_seer_user_id", getStringFromProvider(app.packageName, "subscription_seer_user_id", TorteTor.getRemoteString("subscription_seer_user_id", "") ) );
                setStringAll("subscription_bundle_email", getStringFromProvider(app.packageName, "subscription_bundle_email", TorteTor.getRemoteString("subscription_bundle_email", "") ) );
                setStringAll("subscription_original_email", getStringFromProvider(app.packageName, "subscription_original_email", TorteTor.getRemoteString("subscription_original_email", "") ) );
                setStringAll("subscription_sls_email", getStringFromProvider(app.packageName, "subscription_sls_email", TorteTor.getRemoteString("subscription_sls_email", "") ) );
                setStringAll("subscription_vox_email", getStringFromProvider(app.packageName, "subscription_vox_email", TorteTor.getRemoteString("subscription_vox_email", "") ) );
                setStringAll("subscription_seer_email", getStringFromProvider(app.packageName, "subscription_seer_email", TorteTor.getRemoteString("subscription_seer_email", "") ) );
                setBooleanAll("subscription_bundle_renews", readBooleanProvider(app.packageName, "subscription_bundle_renews", TorteTor.getRemoteBoolean("subscription_bundle_renews", false) ) );
                setBooleanAll("subscription_original_renews", readBooleanProvider(app.packageName, "subscription_original_renews", TorteTor.getRemoteBoolean("subscription_original_renews", false) ) );
                setBooleanAll("subscription_sls_renews", readBooleanProvider(app.packageName, "subscription_sls_renews", TorteTor.getRemoteBoolean("subscription_sls_renews", false) ) );
                setBooleanAll("subscription_vox_renews", readBooleanProvider(app.packageName, "subscription_vox_renews", TorteTor.getRemoteBoolean("subscription_vox_renews", false) ) );
                setBooleanAll("subscription_seer_renews", readBooleanProvider(app.packageName, "subscription_seer_renews", TorteTor.getRemoteBoolean("subscription_seer_renews", false) ) );
                setStringAll("subscription_bundle_transaction_id", getStringFromProvider(app.packageName, "subscription_bundle_transaction_id", TorteTor.getRemoteString("subscription_bundle_transaction_id", "") ) );
                setStringAll("subscription_original_transaction_id", getStringFromProvider(app.packageName, "subscription_original_transaction_id", TorteTor.getRemoteString("subscription_original_transaction_id", "") ) );
                setStringAll("subscription_sls_transaction_id", getStringFromProvider(app.packageName, "subscription_sls_transaction_id", TorteTor.getRemoteString("subscription_sls_transaction_id", "") ) );
                setStringAll("subscription_vox_transaction_id", getStringFromProvider(app.packageName, "subscription_vox_transaction_id", TorteTor.getRemoteString("subscription_vox_transaction_id", "") ) );
                setStringAll("subscription_seer_transaction_id", getStringFromProvider(app.packageName, "subscription_seer_transaction_id", TorteTor.getRemoteString("subscription_seer_transaction_id", "") ) );
                setStringAll("subscription_product_id", getStringFromProvider(app.packageName, "subscription_product_id", TorteTor.getRemoteString("subscription_product_id", "") ) );
                setStringAll("subscription_original_product_id", getStringFromProvider(app.packageName, "subscription_original_product_id", TorteTor.getRemoteString("subscription_original_product_id", "") ) );
                setStringAll("subscription_sls_product_id", getStringFromProvider(app.packageName, "subscription_sls_product_id", TorteTor.getRemoteString("subscription_sls_product_id", "") ) );
                setStringAll("subscription_vox_product_id", getStringFromProvider(app.packageName, "subscription_vox_product_id", TorteTor.getRemoteString("subscription_vox_product_id", "") ) );
                setStringAll("subscription_seer_product_id", getStringFromProvider(app.packageName, "subscription_seer_product_id", TorteTor.getRemoteString("subscription_seer_product_id", "") ) );
                setLongAll("subscription_bundle", getLongFromProvider(app.packageName, "subscription_bundle", TorteTor.getRemoteLong("subscription_bundle",0) ) );
                setLongAll("subscription_original", getLongFromProvider(app.packageName, "subscription_original", TorteTor.getRemoteLong("subscription_original",0) ) );
                setLongAll("subscription_sls", getLongFromProvider(app.packageName, "subscription_sls", TorteTor.getRemoteLong("subscription_sls",0) ) );
                setLongAll("subscription_vox", getLongFromProvider(app.packageName, "subscription_vox", TorteTor.getRemoteLong("subscription_vox",0) ) );
                setLongAll("subscription_seer", getLongFromProvider(app.packageName, "subscription_seer", TorteTor.getRemoteLong("subscription_seer",0) ) );
                setStringAll("userId", getStringFromProvider(app.packageName, "userId", TorteTor.getRemoteString("userId", "") ) );
                setStringAll("sessionToken", getStringFromProvider(app.packageName, "sessionToken", TorteTor.getRemoteString("sessionToken", "") ) );
                setBooleanAll("hasCommunityTab", readBooleanProvider(app.packageName, "hasCommunityTab", TorteTor.getRemoteBoolean("hasCommunityTab", false) ) );
                setStringAll("email", getStringFromProvider(app.packageName, "email", TorteTor.getRemoteString("email", "") ) );
                setStringAll("username", getStringFromProvider(app.packageName, "username", TorteTor.getRemoteString("username", "") ) );
                setStringAll("display_name", getStringFromProvider(app.packageName, "display_name", TorteTor.getRemoteString("display_name", "") ) );
                setBooleanAll("isAdmin", readBooleanProvider(app.packageName, "isAdmin", TorteTor.getRemoteBoolean("isAdmin", false) ) );
                setStringAll("current_profile", getStringFromProvider(app.packageName, "current_profile", TorteTor.getRemoteString("current_profile", "") ) );
                setBooleanAll("china", readBooleanProvider(app.packageName, "china", TorteTor.getRemoteBoolean("china", false) ) );
                setBooleanAll("hasLens", readBooleanProvider(app.packageName, "hasLens", TorteTor.getRemoteBoolean("hasLens", false) ) );
                setBooleanAll("seerSharing", readBooleanProvider(app.packageName, "seerSharing", TorteTor.getRemoteBoolean("seerSharing", false) ) );
                setIntAll("SeerWords", readIntProvider(app.packageName, "SeerWords", TorteTor.getRemoteInt("SeerWords", 1000) ) );
                setBooleanAll("usesNewEncryption", readBooleanProvider(app.packageName, "usesNewEncryption", TorteTor.getRemoteBoolean("usesNewEncryption", false) ) );
                break;
            }
        } // end foreach app
        setBooleanAll("hasMigratedToRoom", true);
    }

    public static long getLockedExpiry() { return getRemoteLong("lockedExpiry", 0); }

    /**
     * False unless limiting is on; then true once usage off Wi-Fi exceeds the cap, which for the
     * default 15 MB means above 15,728,640 bytes.
     */
    public static boolean isDataLimitReached() {
        if( !instance.dataLimited ) return false;
        return instance.dataUsageBytes > instance.dataLimitBytes;
    }

    /**
     * Raises the logged-out error flag only when a session existed, then clears the session either
     * way.
     */
    public static void logoutWithError() {
        if(isLoggedIn()) setBooleanPref("showLoggedOutError", true);
        clearSession();
    }
    
    /**
     * From API level Q on, it inserts a pending entry in a subfolder of Pictures, copies the file
     * in 8 KiB chunks, and clears IS_PENDING to publish it. Earlier versions insert into the
     * external images table and broadcast a media scan. Title and display name append the current
     * time's string form to the file name. Failures from insert or open reach the caller as
     * exceptions.
     */
    public static void saveImageToGallery(Context context, String uri) throws IOException {
        final File f = new File(uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, f.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TorteTor");
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        Uri insertUri = (sdk >= Build.VERSION_CODES.Q) ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri outputFileUri = context.getContentResolver().insert(insertUri, values);
        final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(outputFileUri , "w");
        final FileOutputStream out = new FileOutputStream( descriptor.getFileDescriptor() );
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int read;

        while ((read = fis.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        try{
            out.close();
        }
        catch(Exception e){}
        try{
            fis.close();
        }
        catch(Exception e){}
        try{
            descriptor.close();
        }
        catch(Exception e){}
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(outputFileUri, values, null, null);
        } else context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
    }

    /**
     * True if any other registered app's subscription_<variant> expiry is still in the future;
     * unlike refreshSubscription, no seven-day grace is added.
     */
    public static boolean hasSubscriptionElsewhere(){
        for(AppRegistry.AppEntry app : AppRegistry.APPS) {
            if(app.variant.equals(TorteTor.appVariant)) continue;
            long expiry = getRemoteLong("subscription_" + app.variant, 0);
            if( System.currentTimeMillis() < expiry ) return true;
        }
        return false;
    }

    public static long getLongPref(String key, long value) { return readLongPref(key,value, getInstance().getApp().getApplicationContext() ); }

    /**
     * Every byte counts against the free allowance, and only traffic off Wi-Fi also counts against
     * the mobile cap. 2,000 bytes on mobile data raise both counters by 2,000; on Wi-Fi only the
     * free one rises. Each total is saved as soon as it changes.
     */
    public static void addDataUsage(int bytes){
        instance.freeDataUsageBytes += bytes;
        setLongPref("freeDataUsageBytes", instance.freeDataUsageBytes);
        if( isWifi() ) return;
        instance.dataUsageBytes += bytes;
        setLongPref("dataUsageBytes", instance.dataUsageBytes);
    }


    public static void saveVideoToGallery(Context context, String uri) throws IOException {
        final File f = new File(uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, f.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName() + "_" + Calendar.getInstance().getTime());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/TorteTor");
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }

        Uri insertUri = (sdk >= Build.VERSION_CODES.Q) ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri outputFileUri = context.getContentResolver().insert(insertUri, values);
        final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(outputFileUri , "w");
        final FileOutputStream out = new FileOutputStream( descriptor.getFileDescriptor() );
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int read;

        while ((read = fis.read(buf)) > 0) {
            out.write(buf, 0, read);
        }
        try{
            out.close();
        }
        catch(Exception e){}
        try{
            fis.close();
        }
        catch(Exception e){}
        try{
            descriptor.close();
        }
        catch(Exception e){}
        values.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(outputFileUri, values, null, null);
        } else context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
    }

	/**
	 * Depends only on the in-memory token, so it reflects the store only after loadUserSession or
	 * saveSession.
	 */
	public static boolean isLoggedIn(){
        if(sessionToken == null) return false;
		return !sessionToken.equals("");
	}

    /**
     * Same migration scheme as readBooleanPref, for longs.
     */
    public static long readLongPref(String key, long value, Context context)
    {
        SharedPreferences p = context.getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        String encryptKey = CryptoHelper.INSTANCE.hash(key + deviceId);
        encryptKey = encryptKey.substring(0, Math.min(encryptKey.length(), 15));
        boolean set = p.contains(key);
        long data = value;
        if(set){
            try { data = p.getLong(key, value); } catch (ClassCastException e ){}
            p.edit().remove(key).commit();
            p.edit().putLong(encryptKey, data).commit();
            return data;
        }
        set = p.contains(encryptKey);
        if( !set ){
            p.edit().putLong(encryptKey, value).commit();
            return value;
        }
        try{
            data = p.getLong(encryptKey, value);
        }
        catch(ClassCastException e){
            p.edit().remove(key).commit();
        }
        return data;
    }

    /**
     * Checks only the transport of the active network; no active network, or one without Wi-Fi
     * transport, gives false.
     */
    public static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) TorteTor.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
        if(nc == null) return false;
        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public void initLogging(){
    }

    public void checkGyroscope(){
        PackageManager packageManager = getPackageManager();
        hasGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * The checks run in order. A bundle covering this variant and unexpired within the grace
     * period, owned by nobody or by this user, gives SUBSCRIBED_ALL; the per-app subscription
     * checked the same way gives SUBSCRIBED_APP. Either one held by another user gives WRONG_USER.
     * Otherwise an expired bundle covering this variant gives EXPIRED_BUNDLE, and an expired app
     * subscription gives EXPIRED_APP. The evp variant is always SUBSCRIBED_ALL.
     */
    public void refreshSubscription(){
        if(appVariant.equals("evp")){
            subscriptionState = TorteTor.SubscriptionState.SUBSCRIBED_ALL;
            return;
        }
        long subscriptionUntil = getRemoteLong("subscription_bundle", 0);
        String productId = getRemoteString("subscription_user_id", "");
        // includes is matched by substring. With nothing stored, the default list names original,
        // sls and vox, so for vox an expiry of 0 reads as EXPIRED_BUNDLE, while seer falls through
        // to EXPIRED_APP.
        String includes = getRemoteString("subscription_bundle_includes", "original,sls,vox");
        // A stored owner of "0" counts as no owner, so any user, logged in or not, qualifies.
        if( productId.equals("0") ) productId = "";

        long subscriptionUntilApp = getRemoteLong("subscription_" + appVariant, 0);
        String productIdApp = getRemoteString("subscription_" + appVariant + "_user_id", "");
        if( productIdApp.equals("0") ) productIdApp = "";
        long now = System.currentTimeMillis();
        String thisUserId = getSessionUserId();
        if( thisUserId == null || thisUserId.equals("0")  ) thisUserId = "";
        // The grace period is 7 days, 604,800,000 ms, which fits in int arithmetic before
        // widening. An expiry ten days ago is out, while one three days ago is still in.
        if ( includes.contains(appVariant) && subscriptionUntil + (7 * 24 * 60 * 60 * 1000) >= now && (productId.equals("") || productId.equals(thisUserId)) ){
            subscriptionState = TorteTor.SubscriptionState.SUBSCRIBED_ALL;
        }
        else if (subscriptionUntilApp + (7 * 24 * 60 * 60 * 1000) >= now && (productIdApp.equals("") || productIdApp.equals(thisUserId))){
            subscriptionState = TorteTor.SubscriptionState.SUBSCRIBED_APP;
        }
        else if ( includes.contains(appVariant) && subscriptionUntil + (7 * 24 * 60 * 60 * 1000) >= now && !productId.equals("") && !productId.equals(thisUserId)  ){
            subscriptionState = TorteTor.SubscriptionState.WRONG_USER;
        }
        else if (subscriptionUntilApp + (7 * 24 * 60 * 60 * 1000) >= now && !productIdApp.equals("") && !productIdApp.equals(thisUserId)){
            subscriptionState = TorteTor.SubscriptionState.WRONG_USER;
        }
        else if ( includes.contains(appVariant) && subscriptionUntil + (7 * 24 * 60 * 60 * 1000) < now ){

            subscriptionState = TorteTor.SubscriptionState.EXPIRED_BUNDLE;
        }
        else if (subscriptionUntilApp + (7 * 24 * 60 * 60 * 1000) < now ){
            subscriptionState = TorteTor.SubscriptionState.EXPIRED_APP;
        }
        else{
            subscriptionState = TorteTor.SubscriptionState.NOT_SUBSCRIBED;
        }
    }

    /**
     * The free allowance is set for the variant first, and a cap above 50 MB switches limiting
     * off. When the stored date differs from today's date string, or is empty, blank or "null",
     * both usage counters are zeroed and the new date is saved, so counting restarts each day.
     */
    public void loadDataUsage(){

        if( appVariant.equals("seer")) freeDataLimit = 10000000;
        if( appVariant.equals("vox")) freeDataLimit = 5000000;

        dataUsageBytes = getLongPref("dataUsageBytes", 0);
        dataLimitMb = getIntPref("dataLimit", 15);
        dataLimited = getBooleanPref("limitData", false);

        if( dataLimitMb > 50 ) dataLimited = false;
        dataLimitBytes = (1024 * 1024) * dataLimitMb;

        freeDataUsageBytes = getLongPref("freeDataUsageBytes", 0);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
        String dateNow = LocalDateTime.now().format(formatter);
        String existingDate = getStringPref("dataUsageDate", "");
        if( !existingDate.equals(dateNow) || existingDate.equals("") || existingDate.equals(" ") || existingDate.equalsIgnoreCase("null") ) {
            freeDataUsageBytes = 0;
            dataUsageBytes = 0;
            setStringPref("dataUsageDate", dateNow);
            setLongPref("dataUsageBytes", dataUsageBytes);
            setLongPref("freeDataUsageBytes", freeDataUsageBytes);
        }
    }


	/**
	 * Lazily opens the same tortetor preferences file that the static helpers use.
	 */
	public SharedPreferences getSharedPrefs(){   
		if(preferences == null){
   				preferences = getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        }   
       return preferences;
	}

    /**
     * Sets instance and blanks the session before anything reads them, then builds the image cache
     * and analytics. appVariant is derived before the lifecycle observer is registered and before
     * initStartup starts on its background thread, which reads it. Localized strings, the key and
     * salt digests, and language setup follow last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
        checkGyroscope();

        instance = this;
        // A new app starts logged out until loadUserSession reads the session from the store (the
        // static fields outlive the Application where one process hosts several, as under tests).
        sessionToken = "";
        userId = "";
        imageCache = new ImageCache(cacheSizeKb);
        preferences = getSharedPreferences("tortetor", Context.MODE_PRIVATE);
        analytics = FirebaseAnalytics.getInstance(this);

        // Any package name not listed, including appdev.tortetor itself, maps to original.
        switch (getApplicationContext().getPackageName()) {
            case "appdev.ghosttubesls":
                appVariant = "sls";
                break;
            case "com.tortetor.vox":
                appVariant = "vox";
                break;
            case "com.tortetor.seer":
                appVariant = "seer";
                break;
            case "com.tortetor.evp":
                appVariant = "evp";
                break;
            default:
                appVariant = "original";
                break;
        }

        androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().addObserver((androidx.lifecycle.LifecycleEventObserver) (source, event) -> onLifecycleEvent(source,event));
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> initStartup());

        loadLocalizedStrings();

        secretKey = CryptoHelper.INSTANCE.digest(secretKey).substring(0,32);
        secretSalt = CryptoHelper.INSTANCE.digest(secretSalt).substring(0,16);
        LanguageAdapter.setupLanguages();

    }

    /**
     * Reads the pipe-separated localized.txt asset. The first row with more than three cells is
     * the header: the column whose cell equals the current LanguageCode becomes the language
     * column, and it stays 0, the key column, when none matches. Each later row maps its
     * upper-cased first cell to that column, skipping rows too short for it. With header
     * KEY|en|de|fr and code de, the row Hello|Hello|Hallo|Bonjour stores HELLO as Hallo.
     */
    public  void loadLocalizedStrings() {
        InputStream is;
        try{
          is = getAssets().open("localized.txt");
        }
        catch(IOException e) {
            e.printStackTrace();
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        int langIndex = 0;
        int currentIndex = 0;
        try {
            String line = reader.readLine();
            boolean firstLine = true;
            String languageCode = TorteTor.getLocalizedString(TorteTor.getInstance().getApplicationContext(), "LanguageCode");
            while (line != null) {
                String[] cells = line.split("\\|");
                if(cells.length <= 3) {
                    line = reader.readLine();
                    continue;
                }
                if(firstLine){
                    currentIndex = 0;
                    for(String cell : cells){
                        if( cell.equals(languageCode) ) langIndex = currentIndex;
                        ++currentIndex;
                    }
                    line = reader.readLine();
                    firstLine = false;
                    continue;
                }
                if( langIndex >= cells.length ){
                    line = reader.readLine();
                    continue;
                }
                localizedStrings.put(cells[0].toUpperCase(), cells[langIndex]);
                line = reader.readLine();
            }
        }
        catch(Exception e){}
    }

    /** The backend's base URL: the system property seer.api.url, by default the production host. */
    public static String apiUrl(){ return System.getProperty("seer.api.url", "https://api.service.example"); }

    // The names other screens call these by
    private static final java.util.List<String> sharedKeys = Arrays.asList("hasLens", "hasCommunityTab", "inbox");
    public final HttpRequest.ResponseCache requestCache = new HttpRequest.ResponseCache();
    public static String adUnitId = "";
    public static String adUnitId2 = "";
    public static int primaryResource = 0;
    public static int secondaryResource = 0;
    /**
     * Held weakly so that a stored activity can still be garbage-collected; attach replaces it.
     */
    private static java.lang.ref.WeakReference<Activity> currentActivity = new java.lang.ref.WeakReference<>(null);
    public static String translate(Context context, String key){ return getLocalizedString(context, key); }
    public static String getTranslation(Context context, String key){ return getLocalizedString(context, key); }
    public static String getString(String key, String def){ return getStringPref(key, def); }
    public static String getStringSetting(String key, String def){ return getStringPref(key, def); }
    public static void putString(String key, String value){ setStringPref(key, value); }
    /**
     * The three sharedKeys, which checkIn writes to the shared store, are read from there, and
     * every other key comes from local preferences. The Context overloads always use local
     * preferences.
     */
    public static boolean getBoolean(String key, boolean def){ return sharedKeys.contains(key) ? getRemoteBoolean(key, def) : getBooleanPref(key, def); }
    public static boolean getBoolean(String key, boolean def, Context context){ return readBooleanPref(key, def, context); }
    public static void putBoolean(String key, boolean value){ setBooleanPref(key, value); }
    public static void putBoolean(String key, boolean value, Context context){ writeBooleanPref(key, value, context); }
    public static int getInt(String key, int def){ return sharedKeys.contains(key) ? getRemoteInt(key, def) : getIntPref(key, def); }
    public static int getInt(String key, int def, Context context){ return readIntPref(key, def, context); }
    public static void putInt(String key, int value){ setIntPref(key, value); }
    /**
     * Writes to every app's shared store, not to the local preferences that putInt uses.
     */
    public static void setCounter(String key, int value){ setIntAll(key, value); }
    public static boolean getSharedBoolean(String key, boolean def){ return getRemoteBoolean(key, def); }
    public static boolean isFeatureEnabled(String key, boolean def){ return getRemoteBoolean(key, def); }
    public static void putSharedBoolean(String key, boolean value){ setBooleanAll(key, value); }
    public static float getFloatSetting(String key, float def){ return getFloatPref(key, def); }
    public static void saveFloatSetting(String key, float value){ setFloatPref(key, value); }
    public static boolean isPremium(){ return isSubscribed(); }
    public static boolean isFreeDataLimitExceeded(){ return isFreeDataExhausted(); }
    public static boolean isPremiumDataLimitExceeded(){ return isDataLimitReached(); }
    public void refreshLimits(){ loadDataUsage(); refreshSubscription(); }
    public void applyConfig(){ refreshLimits(); }
    public static boolean isOnline(){ return isNetworkAvailable(); }
    public static float getScreenInches(){ return getScreenDiagonal(); }
    /**
     * Returns the next free recording file path from getInvestigationFile.
     */
    public static String getVideoDirectory(Context context){ return getInvestigationFile(context); }
    public static int getVideoCount(Context context){ return countVideos(context); }
    public static ArrayList getReadablePhotosList(Context context){ return listPhotos(context); }
    public static ArrayList getReadableVideosList(Context context){ return listVideos(context); }
    public static void logEvent(String event, String itemName, String itemId, String contentType){ logAnalyticsEvent(event, itemName, itemId, contentType); }
    public static void downloadImage(String requestUrl, ImageCallback cb){ loadImage(requestUrl, cb); }
    public static void apiGet(String url, JSONObject data, boolean appendDeviceId, Context context, HttpRequest.JsonResponseListener listener){ getJsonRequest(url, data, appendDeviceId, context, listener); }
    public static void showAlert(Context context, String title, String message, Callback c){ showAlertWithCallback(context, title, message, c); }
    public static void showLocalizedAlert(Context context, String message, Callback c){ showMessageWithCallback(context, message, c); }
    public static void showLocalizedMessage(Context context, String message){ showMessage(context, message); }
    /** The print picker's device-gallery button (PrintGalleryFragment); this build always offers it. */
    public static boolean isGalleryEnabled(){ return true; }
    /**
     * Runs the same steps as a process resume.
     */
    public static void refresh(){ refreshOnResume(); }
    public static void attach(Activity activity){ currentActivity = new java.lang.ref.WeakReference<>(activity); }
    public static void setPrimaryResource(int resource){ primaryResource = resource; }
    public static void setSecondaryResource(int resource){ secondaryResource = resource; }
    public static void setAdUnits(String adUnit, String adUnit2){ adUnitId = adUnit; adUnitId2 = adUnit2; }

    /** Admins may toggle the video-debugging mode by a long press on the preview; nobody else. */
    public static void onPreviewLongPress(){
        if(!isAdmin()) return;
        setBooleanPref("isDebuggingVideoIssue", !getBooleanPref("isDebuggingVideoIssue", false));
    }

    public static void setFloatPref(String key, float value){
        writeFloatPref(key, value, getInstance().getApp().getApplicationContext() );
    }

    /**
     * Same write path as writeBooleanPref, for floats; readFloatPref moves the plain key under the
     * hashed one on the next read.
     */
    public static void writeFloatPref(String key, float value, Context context)
    {
        if( key == null ) return;
        localWriter.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
                }
                catch(ClassCastException e){
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().remove(key).commit();
                    context.getSharedPreferences("tortetor", Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
                }
                catch(Exception e){
                    return;
                }
            }
        });
    }

    /**
     * Completion hook with no result, used by checkIn and the confirm dialogs.
     */
    public static interface Callback { void onDone(); }
}
