/*
 * Reads, parses, saves and clears the WebView cookies for youtube.com. It checks login either by
 * looking for a cookie named LOGIN_INFO or by fetching or inspecting the home page for account
 * elements. parseCookiesString turns CookieManager's "name=value; name=value" string into a map,
 * and getCookies and hasValidCookies build on it. saveCookies stores a map with Java
 * serialization; the Document-based isLoggedIn calls it when it finds the account picker.
 */
package com.dranotra.pg.YDownload;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Cookies {

    public static void saveCookies(Map<String, String> cookies){

        try {

            // Any failure, including a path that cannot be written, is only printed, and the
            // cookies are not stored.
            FileOutputStream fos = new FileOutputStream("cookies");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(cookies);
            oos.close();

        }catch (Exception e){e.printStackTrace();}

    }

    public static Map<String,String> getCookies(){

        // With no stored cookie, getCookie returns null and parseCookiesString then throws a
        // NullPointerException, so check hasCookies first.
        String cookiesString = CookieManager.getInstance().getCookie("https://www.youtube.com");
        return parseCookiesString(cookiesString);
    }

    public static void removeAllCookies(Context context){
        // older versions of android need the cookie sync manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("Cookies","Using clearCookies code for API >="+String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // Passing null skips the completion callback, and flush writes the removal to
            // persistent storage at once.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            Log.d("Cookies","Using clearCookies code for API <"+ String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // On these older versions the sync manager must be created before CookieManager is
            // used, and sync() pushes the removals to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();

        }
    }

    public static boolean hasValidCookies(){

        boolean has = false;
        String cookiesString = CookieManager.getInstance().getCookie("https://www.youtube.com");
        try{

            // The null check protects parseCookiesString; a malformed cookie pair throws inside
            // the try and is reported as not logged in.
            if(cookiesString!=null &&
                    Cookies.parseCookiesString(cookiesString).containsKey("LOGIN_INFO") ){
                has = true;
            }
        }catch (Exception e){e.printStackTrace();}

        return has;
    }

    public static boolean hasCookies(){

        boolean has = false;
        String cookiesString = CookieManager.getInstance().getCookie("https://www.youtube.com");
        Map<String, String> cookies;
        // Returns true whenever any cookie string exists, whatever its contents.
        if(cookiesString!= null){
            cookies = Cookies.parseCookiesString(cookiesString);

            has = true;

        }
        return has;
    }

    /**
     * Example: "a=1; b=x=y" loses its spaces, becomes "a=1;b=x=y" and then the map {a=1, b=x=y}.
     * Spaces inside values are removed too, a repeated name keeps its last value, a part with no
     * '=' throws ArrayIndexOutOfBoundsException, and null input throws a NullPointerException.
     */
    public static Map<String, String> parseCookiesString(String cookiesString){

        String[] cookiesSplitted = cookiesString.replace(" ","").split(";");
        Map<String,String> cookies = new HashMap<>();
        for(String s:cookiesSplitted){
            // split only at the first '=' so values containing '=' stay whole
            String[] cookieKeyVal = s.split("=", 2);
            cookies.put(cookieKeyVal[0],cookieKeyVal[1]);
        }
        return cookies;
    }

    /**
     * Judges login from a page that was already fetched: an element with id
     * yt-masthead-account-picker counts as logged in and saves the cookies, otherwise the result
     * is false. The declared IOException is never thrown here.
     */
    public static boolean isLoggedIn(Document doc,Map<String,String> cookies) throws IOException {

        boolean hasLogin = false;
        Element userData = doc.getElementById("yt-masthead-account-picker");

        if(userData == null){
            hasLogin = false;
        }else{
            hasLogin = true;
            saveCookies(cookies);
        }

        return hasLogin;
    }

    /**
     * Makes a blocking network GET, so it must not run on the main thread. When no element has the
     * class, get(0) throws into the catch, so network errors, parse failures and a missing element
     * all give false.
     */
    public static boolean isLoggedIn(Map<String,String> cookies){

        boolean loggedIn = false;
        try{
            Connection.Response resp = Jsoup.connect("https://www.youtube.com").
                    userAgent(Constants.BROWSER_USER_AGENT)
                    .referrer("http://www.google.com")
                    .cookies(cookies)
                    .method(Connection.Method.GET)
                    .execute();

            Document doc =  resp.parse();
            Element userData = doc.getElementsByClass("yt-masthead-picker-active-account").get(0);
            if(userData!=null) {
                loggedIn = true;
            }

        }catch (Exception e){

            e.printStackTrace();
        }

        return loggedIn;
    }


}
