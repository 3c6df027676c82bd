/*
 * Loads astronomical tables from the app's assets into static state and answers sign and sunrise
 * questions from them. init must run first. It stores the AssetManager that getResourceString
 * reads through, fills ephMoon via loadEphArray, and parses pnl.ast and nvl.ast into parallel
 * arrays of date key, minute of day and type code. getLunarSign interpolates between two
 * consecutive ephMoon days, and getSunSign uses fixed day thresholds. getSunRiseSet computes the
 * Sun's position through helpers that pass values back in the static fields L, g, tpi and rads.
 */
package ru.nortetia.sagittarius;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AstroCalendar {

    /**
     * Set by init. getResourceString calls asm.open, so loading an asset before init throws a
     * NullPointerException, which its IOException handler does not catch.
     */
    static Resources res = null;
    static AssetManager asm = null;

    static HashMap<Integer, Longitude> ephMoon = new HashMap<>();
    /**
     * Parallel arrays: index i of the date, time and eclipse arrays for pnl describes one record
     * of pnl.ast, and the nvl arrays do the same for nvl.ast.
     */
    static int [] pnlDateArray = null;
    static int [] pnlTimeArray = null;
    static int [] nvlDateArray = null;
    static int [] nvlTimeArray = null;
    static int [] pnlEclipseArray = null;
    static int [] nvlEclipseArray = null;

    public static void init(Context context) {
        asm = context.getAssets();
        res = context.getResources();

        loadEphArray(ephMoon, "moon");

        String pnlString = getResourceString("pnl.ast");
        String nvlString = getResourceString("nvl.ast");

        // Counts the '#' separators after index 0, plus one for the final pass that finds none.
        // The parse loop fills one entry per pair of separators, so the last array slot stays 0.
        int ptr = 0;
        int cntr = 0;
        do {
            cntr++;
            ptr = pnlString.indexOf("#", ptr + 1);
        } while (ptr != -1);
        pnlDateArray = new int [cntr];
        pnlTimeArray = new int [cntr];
        pnlEclipseArray = new int [cntr];

        ptr = 0;
        cntr = 0;
        do {
            int newptr = pnlString.indexOf("#", ptr+1);
            if (newptr != -1) {
                // A record sits between two '#' and is read by position: ddMMyyyyHHmm, then one
                // type letter at index 12. A short or non-numeric record makes substring or
                // parseInt throw out of init.
                String str = pnlString.substring(ptr + 1, newptr);
                int yr = Integer.parseInt(str.substring(4, 8));
                int mn = Integer.parseInt(str.substring(2, 4));
                int dt = Integer.parseInt(str.substring(0, 2));
                int hr = Integer.parseInt(str.substring(8, 10));
                int mt = Integer.parseInt(str.substring(10, 12));
                // The fields are first built as local time and then shifted by the zone offset, so
                // they end up read as UTC. getTimezoneOffset is in minutes west of UTC: at UTC+3
                // it is -180, so 14:30 becomes 17:30 local, and the date key can move to the next
                // day.
                Date date = new Date(yr - 1900, mn - 1, dt, hr, mt);
                date.setTime(date.getTime() - date.getTimezoneOffset() * 60 * 1000);
                pnlDateArray [cntr] = getDateInt(date);
                pnlEclipseArray [cntr] = eclipseInt(str.substring(12, 13));
                // Minutes since local midnight after the shift, e.g. 17:30 gives 17*60+30 = 1050.
                pnlTimeArray [cntr++] = (date.getHours() * 60) + date.getMinutes();
            }
            ptr = newptr;
        } while (ptr != -1);
        ptr = 0;
        cntr = 0;
        do {
            cntr++;
            ptr = nvlString.indexOf("#", ptr + 1);
        } while (ptr != -1);
        nvlDateArray = new int [cntr];
        nvlTimeArray = new int [cntr];
        nvlEclipseArray = new int [cntr];

        ptr = 0;
        cntr = 0;
        do {
            int newptr = nvlString.indexOf("#", ptr+1);
            if (newptr != -1) {
                String str = nvlString.substring(ptr + 1, newptr);
                int yr = Integer.parseInt(str.substring(4, 8));
                int mn = Integer.parseInt(str.substring(2, 4));
                int dt = Integer.parseInt(str.substring(0, 2));
                int hr = Integer.parseInt(str.substring(8, 10));
                int mt = Integer.parseInt(str.substring(10, 12));
                Date date = new Date(yr - 1900, mn - 1, dt, hr, mt);
                date.setTime(date.getTime() - date.getTimezoneOffset() * 60 * 1000);
                nvlDateArray [cntr] = getDateInt(date);
                nvlEclipseArray [cntr] = eclipseInt(str.substring(12, 13));
                nvlTimeArray [cntr++] = (date.getHours() * 60) + date.getMinutes();
            }
            ptr = newptr;
        } while (ptr != -1);
    }

    /**
     * Packs (year-1900)*10000 + zero-based month*100 + day, so integer order matches date order.
     * Day 15 of the third month of year index 120 gives 1200215. The Calendar overload must
     * produce the same key for the same day, or ephMoon lookups miss.
     */
    public static int getDateInt(Date date) {
        return date.getYear() * 10000 + date.getMonth() * 100 + date.getDate();
    }
    public static int getDateInt(Calendar date) {
        return (date.get(Calendar.YEAR) - 1900) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Maps the record's type letter to 0..4 in the order of the tests. An unknown or empty letter
     * also yields 0, the same as the first letter.
     */
    public static int eclipseInt(String str) {
        if (str.contains("Н")) {
            return 0;
        }
        else if (str.contains("К")) {
            return 1;
        }
        else if (str.contains("П")) {
            return 2;
        }
        else if (str.contains("Ч")) {
            return 3;
        }
        else if (str.contains("Т")) {
            return 4;
        }
        return 0;
    }


    /**
     * Reads the whole asset one byte at a time and decodes it with the platform default charset.
     * On IOException it prints the trace and returns whatever was read up to that point.
     */
    public static String getResourceString(String resName){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = asm.open(resName);
            int i = is.read();
            while (i != -1)
            {
                baos.write(i);
                i = is.read();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toString();
    }

    static class Longitude {
        float lgt = 0;
        int zdk = 0;
        Longitude(float l, int z) {
            lgt = l;
            zdk = z;
        }
    }

    /**
     * Treats each record of <planet>.ast as one consecutive day, starting from the fixed Date
     * below, and stores it under that day's getDateInt key. A record is a number followed by a
     * three-letter sign code that maps to 1..12, or 0 if no code matches.
     */
    public static void loadEphArray(HashMap<Integer, Longitude> arr, String planet) {

        String res = getResourceString(planet + ".ast");
        int ptr = 0;
        // Starting at noon means each 24-hour step lands on the next calendar day even when a
        // daylight-saving change adds or removes an hour.
        Date dt = new Date(119, 0, 1, 12, 0);
        do {
            int newptr = res.indexOf("#", ptr+1);
            if (newptr != -1) {
                String str = res.substring(ptr + 1, newptr);
                float lgtf = Float.parseFloat(str.substring(0, str.length() - 3));
                String z = str.substring(str.length() - 3);

                int zdk = 0;
                if (z.contains("Ari")) zdk = 1;
                if (z.contains("Tau")) zdk = 2;
                if (z.contains("Gem")) zdk = 3;
                if (z.contains("Cnc")) zdk = 4;
                if (z.contains("Leo")) zdk = 5;
                if (z.contains("Vir")) zdk = 6;
                if (z.contains("Lib")) zdk = 7;
                if (z.contains("Sco")) zdk = 8;
                if (z.contains("Sgr")) zdk = 9;
                if (z.contains("Cap")) zdk = 10;
                if (z.contains("Aqr")) zdk = 11;
                if (z.contains("Psc")) zdk = 12;

                arr.put(getDateInt(dt), new Longitude(lgtf, zdk));
                dt.setTime(dt.getTime() + 24*60*60*1000);
            }
            ptr = newptr;
        } while (ptr != -1);
    }

    public static int getLunarSign(long time) {
        Integer p;

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(time);
        p = getDateInt(calendar);
        if (!ephMoon.containsKey(p)) return 0;
        float h = calendar.get(Calendar.HOUR_OF_DAY) + (float)calendar.get(Calendar.MINUTE)/60;
        float l1 = ephMoon.get(p).lgt;
        int z1 = ephMoon.get(p).zdk;

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        p = getDateInt(calendar);
        if (!ephMoon.containsKey(p)) return 0;
        float l2 = ephMoon.get(p).lgt;
        int z2 = ephMoon.get(p).zdk;
        if (z1 == z2) {
            return z1;
        }
        // Otherwise the Moon entered the next 30-degree sign. It moved dl = 30 - l1 + l2 degrees
        // in 24 hours, dh per hour, and crossed the boundary at hour he, which is l2/dh hours
        // before the next entry. With l1 = 25 and l2 = 8: dl = 13, dh ≈ 0.542, he ≈ 9.23, so 10:00
        // gives z2 and 9:00 gives z1.
        float dl = 30F - l1 + l2;
        float dh = dl/24;
        float he = 24 - l2/dh;
        if (he < h) return z2;
        return z1;
    }

    /**
     * Returns a sign number from fixed per-month day thresholds on the Date's local fields, using
     * the same 1..12 numbering as loadEphArray. In month 1, day 19 gives 10 and day 20 gives 11.
     */
    public static int getSunSign(Date date) {
        int d = date.getDate();
        switch (date.getMonth() + 1) {
            case 1:
                if (d < 20) {return 10;} else {return 11;}
            case 2:
                if (d < 18) {return 11;} else {return 12;}
            case 3:
                if (d < 20) {return 12;} else {return 1;}
            case 4:
                if (d < 20) {return 1;} else {return 2;}
            case 5:
                if (d < 21) {return 2;} else {return 3;}
            case 6:
                if (d < 21) {return 3;} else {return 4;}
            case 7:
                if (d < 23) {return 4;} else {return 5;}
            case 8:
                if (d < 23) {return 5;} else {return 6;}
            case 9:
                if (d < 23) {return 6;} else {return 7;}
            case 10:
                if (d < 23) {return 7;} else {return 8;}
            case 11:
                if (d < 22) {return 8;} else {return 9;}
            case 12:
                if (d < 21) {return 9;} else {return 10;}
        }
        return 1;
    }

    public static boolean isFullmoon(Date date, int iDate) {
        return false;
    }

    public static boolean isNewmoon(Date date, int iDate) {
        return false;
    }


    // -------------------------------------------------------------------------
    //  Functions
    // -------------------------------------------------------------------------

    static double pi = Math.PI;
    /**
     * getSunRiseSet sets these before any other step. FNrange divides by tpi, so it can only give
     * a sensible result after that call has set them.
     */
    static double tpi, degs, rads;
    /**
     * FNsun writes L and g as a side effect. getSunRiseSet then reads L for the equation of time,
     * so FNsun must run before that step. daylen keeps the day length in hours from the last call.
     */
    static double L, g, daylen;
    static double SunDia = 0.53;    // Sun diameter, degrees
    static double AirRefr = 34.0 / 60.0;  // atmospheric refraction degrees

    /**
     * Returns sunrise and sunset as seconds after local midnight, for a fixed observer at latitude
     * 45 and longitude 39 and the device's zone offset on that date.
     */
    public static int[] getSunRiseSet(Date date) {

        tpi = pi*2;
        degs = 180.0 / pi;
        rads = pi / 180.0;

        double y = date.getYear() + 1900;
        double m = date.getMonth() + 1;
        double d = date.getDate();
        double h = 12;
        double zone = -(double)date.getTimezoneOffset()/60;
        double latit = 45;
        double longit = 39;

        double d1 = FNday((int)y, (int)m, (int)d, h);

        // Keplerian Elements for the Sun (geocentric)
        double lambda = FNsun(d1);
        double ecl = rads*23.439 - rads*0.0000004*d1;

        //  Right ascension and declination of the Sun.

        double lonsun = lambda;
        double sinsun = Math.sin(lonsun);
        double alpha = Math.atan2(Math.cos(ecl) * sinsun, Math.cos(lonsun));
        double sdec = Math.asin(Math.sin(ecl) * sinsun);

        // The equation of time is the mean longitude minus the right ascension, turned from a
        // fraction of a full turn into minutes as 1440*(1 - eqt/tpi).
        double eqt = L - alpha;
        if (L < pi)
            eqt += tpi;

        eqt = 1440*(1-eqt/tpi);

        // Sun's hour angle
        double ha = sunriseHourAngle(latit, sdec);
        double twha = twilightHourAngle(latit, sdec);

        double twlen = (twha - ha)*12/pi;
        // degs*ha is the hour angle in degrees. At 15 degrees per hour for each half of the day
        // the divisor is 7.5, so 90 degrees gives 12 hours.
        daylen = degs*ha/7.5;

        if (daylen < 0.0001) {daylen = 0;}

        // Local solar noon is 12 + zone - longit/15 + eqt/60 hours, and rise and set lie 12*ha/pi
        // hours on either side. With ha = pi/2, zone = 3 and eqt = 0: 12 - 6 + 3 - 2.6 = 6.4
        // hours, so ret[0] = 23040 seconds.
        double riset = 12 - 12*ha/pi + zone - longit/15 + eqt/60;
        double settm = 12 + 12*ha/pi + zone - longit/15 + eqt/60;

        // A time past midnight is wrapped back into the day once.
        if (riset > 24) { riset -= 24; };
        if (settm > 24) { settm -= 24; };

        int[] ret = new int[2];
        ret[0] = (int)(riset*3600);
        ret[1] = (int)(settm*3600);

        return ret;
    }

    private static double FNsun(double d) {
        L = FNrange(rads*280.461 + rads*0.9856474*d);
        g = FNrange(rads*357.528 + rads*0.9856003*d);
        return FNrange(L + rads*1.915 * Math.sin(g) + rads*0.020 * Math.sin(2*g));
    }

    /**
     * Reduces an angle to [0, tpi). The (int) cast truncates toward zero, so a negative input
     * needs the correction: x = -1 gives b ≈ -0.159, (int)b = 0, a = -1, then tpi - 1 ≈ 5.283.
     */
    private static double FNrange(double x) {
        double b = x/tpi;
        double a = tpi*(b - (int)(b));
        if (a < 0)
            a = tpi + a;
        return a;
    }

    // altitude slightly above sun set
    private static double sunriseHourAngle(double lat, double decl) {
        // The Sun counts as risen when its upper edge clears the horizon: half the diameter plus
        // refraction, about 0.83 degrees. The sign of this offset flips for southern latitudes.
        double dfo = rads*(0.5*SunDia + AirRefr);
        if (lat < 0.0)
            dfo = -dfo;
        double fo = Math.tan(decl + dfo) * Math.tan(rads*lat);
        if (fo>0.99999)
            fo=1.0; // to avoid overflow //
        fo = Math.asin(fo) + pi/2.0;
        return fo;
    }

    private static double twilightHourAngle(double lat, double decl) {
        double df1 = rads*6;
        if (lat < 0.0)
            df1 = -df1;
        double fi = Math.tan(decl + df1) * Math.tan(rads*lat);
        if (fi>0.99999)
            fi=1.0; // to avoid overflow //
        fi = Math.asin(fi) + pi/2.0;
        return fi;
    }

    /**
     * Day count in integer arithmetic, where each division truncates, so the order of multiplying
     * and dividing changes the result. Subtracting 730531.5 and adding h/24 gives a fractional day
     * number.
     */
    private static double FNday(int y, int m, int d, double h) {
        int luno = ((m+9)/12+y)*-7/4 + m*275/9 + d;
        return luno + y*367 - 730531.5 + h/24;
    }

}
