/*
 * Static helpers shared across the app. Lookup tables turn a 0–14 setting index into a GPS update
 * interval or distance. There are also toast and date helpers, a great-circle distance in meters,
 * a scrape of the Play Store page for the published version, and colored text insertion into an
 * EditText. The two GPS maps are built on first use and kept in static fields for later calls.
 * Apart from calDistance using the private degree and radian converters, the methods work
 * independently of each other.
 */
package com.bramefen.onetouchrecord;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class lchUtil {

    /**
     * Each map is null until the first call of its getter fills it.
     */
    public static Map<Integer, Integer> gpsTime, gpsDistance;
    public static boolean getGPSSpaceLong(int sec, int rc, int mapSize)
    {
        // Integer division makes this true exactly when rc is at least five times a positive
        // mapSize; e.g. with mapSize 10, rc 50 gives 40/40 = 1, true, while rc 49 gives 39/40 = 0,
        // false. A mapSize of 0 throws ArithmeticException.
        int intRight = (rc-mapSize)/(mapSize*4);

        return intRight > 0;
    }

    public static int getGPSTime(int time)
    {
        if ( gpsTime == null )
        {
            gpsTime = new HashMap<>();
            // Indexes 0 and 1 both map to 1000 ms, and index i up to 14 gives 1000*i, so 14 gives
            // 14000.
            gpsTime.put(0, 1000);

            for ( int i=1; i<15; i++ )
            {
                gpsTime.put(i, 1000*i);
            }
        }

        // An index outside 0–14 gets null from the map, and unboxing it to int throws
        // NullPointerException; the same holds for getGPSDistance.
        return gpsTime.get(time);
    }

    public static int getGPSDistance(int distance)
    {
        if ( gpsDistance == null )
        {
            gpsDistance = new HashMap<>();
            // Index 0 gives 10, then 10+5i: 1 gives 15 and 14 gives 80.
            gpsDistance.put(0, 10);

            for ( int i=1; i<15; i++ )
            {
                gpsDistance.put(i, 10+(5*i));
            }
        }

        return gpsDistance.get(distance);
    }

    public static void tip(Context context, String tip1)
    {
        tip(context, tip1, 1);
    }


    /** short : 1, long : other */
    public static void tip(Context context, String tip1, int tipTime)
    {
        // Only exactly 1 gives a short toast; every other value, including 0, gives a long one.
        if (tipTime == 1)
        {
            Toast.makeText(context, tip1, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(context, tip1, Toast.LENGTH_LONG).show();
        }
    }


    public static void log(Object... args)
    {
    }

    public static String getCurDate(String dateFormat)
    {
        // Formats with the device's default locale and time zone.
        SimpleDateFormat curDateFormat = new SimpleDateFormat(dateFormat);
        return curDateFormat.format(new Date());
    }

    private static double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad)
    {
        return (rad * 180.0 / Math.PI);
    }

    public static double calDistance(double lat1, double lng1, double lat2, double lng2)
    {
        double theta = lng1 - lng2;
        // Spherical law of cosines: dist becomes the cosine of the central angle between the two
        // points, all given in degrees.
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));

        // Rounding can put the cosine just past ±1 for equal or opposite points.
        dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
        dist = rad2deg(dist);

        // Degrees of arc times 60 gives nautical miles, and times 1.1515 gives statute miles; the
        // next two lines convert to meters. E.g. points one degree of latitude apart: 60*1.1515 =
        // 69.09 miles, about 111.19 km, about 111189 m.
        dist = dist * 60 * 1.1515;

        dist = dist * 1.609344; //킬로미터
        dist = dist * 1000.0; //미터

        return dist;
    }

    /***
     * Play 스토어 상세 페이지 html에서 softwareVersion 값을 읽는다.
     */
    public static String getMarketVersionFast(String packageName){
        String curVersion = null;
        String marketVersion;
        // Makes a blocking HTTP request, so on Android it must run off the main thread; any
        // exception during the request returns null.
        try {
            URL url = new URL("https://play.google.com/store/apps/details?id=" + packageName);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            if (http == null) return null;
            http.setConnectTimeout(5000);
            http.setUseCaches(false);
            http.setDoOutput(false);
            int responseCode = http.getResponseCode();
            marketVersion = "";
            // A non-200 response leaves marketVersion empty, so the search below finds nothing and
            // null is returned.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
                String str = "";
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                marketVersion = sb.toString();

                reader.close();
            }
            http.disconnect();
        }catch (Exception e){
            return curVersion;
        }

        int startPosition = marketVersion.indexOf("softwareVersion\">");

        if (startPosition != -1) {
            // 17 is the length of the marker softwareVersion">, so the slice starts just after it;
            // the next 100 characters are cut at the first "<" and trimmed to give the version
            // text.
            String verStringFull = marketVersion.substring(startPosition + 17, startPosition + 17 + 100);
            curVersion =  verStringFull.substring(0, verStringFull.indexOf("<")).trim();
        }

        return curVersion;
    }

    /**
     * EditText 텍스트 추가(Style 적용 가능)
     */
    public static void insertText(EditText editText, String txtTmp) {
        insertText(editText, txtTmp, "");
    }
    public static void insertText(EditText editText, String txtTmp, String color) {

        // Only an empty string falls back to the default dark gray; any other value goes to
        // Color.parseColor, which throws IllegalArgumentException when it cannot parse the color.
        if ( "".equals(color) )
        {
            color = "#1f1f1f";
        }

        Spannable wordtoSpan = new SpannableStringBuilder(txtTmp);
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, txtTmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // select text
        int selectionStart = Math.max(editText.getSelectionStart(), 0);
        // getSelectionStart and getSelectionEnd return -1 when there is no cursor, so both ends
        // are clamped to 0 and the text then goes in at the start.
        int selectionEnd = Math.max(editText.getSelectionEnd(), 0);

        // replace text
        editText.getText().replace(Math.min(selectionStart, selectionEnd),
                Math.max(selectionStart, selectionEnd),
                wordtoSpan,
                0,
                wordtoSpan.length());
    }
}
