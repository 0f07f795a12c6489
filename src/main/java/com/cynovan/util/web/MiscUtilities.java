package com.cynovan.util.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class MiscUtilities {
    public MiscUtilities() {
    }
    
    /**
     * String fix for floats and numeric data. NOTE: dont use this with decimals.
     */
    public static int getResultInt(String in, int def) {
        // Drops any fraction by truncating at the first dot, e.g. "12.7" gives 12; a leading dot
        // (".5") is not cut and fails to parse.
        if (in != null){
            int offs = in.indexOf('.');
            if (offs > 0) {
                in = in.substring(0, offs);
            }
            // Non-numeric input throws NumberFormatException rather than returning def.
            return (in.length() > 0) ? Integer.parseInt(in) : def;
        } else {
            return def;
        }
    }
    
    /**
     * Method converts java date object to gmt date string
     * @param d java date object
     * @return the date formatted in UTC
     */
    public static String convertToGMTDateStringForDb(Date d){
        String gmtDate = convertDateToSpecifiedTimeZoneDateString(d, TimeZone.getTimeZone("UTC"));
        //could also use: GMT
        return gmtDate;
    }
    
    /**
     * Method converts java date object to any locale date string
     * @param d
     * @return
     */
    public static String convertDateToSpecifiedTimeZoneDateString(Date d, TimeZone tz) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return convertDateToSpecifiedTimeZoneDateString(d, tz, df);
    }
    
    /**
        * Method to get time zone date string
        * @param d
        * @param df
        * @param tz
        * @return
        */
    public static String convertDateToSpecifiedTimeZoneDateString(Date d, TimeZone tz, SimpleDateFormat df) {
        // A null tz leaves the formatter on the JVM default zone; the formatter passed in is
        // modified.
        if (tz != null) {
            df.setTimeZone(tz);
        }
        return df.format(d);
    }
    
    /**
     * Method to convert gmt date string to java locale date object
     * @param s
     * @return
     */
    public static Date convertGMTStringToGMTDate(String s) {
        return convertStringToDateWithSpecifiedTimeZone(s, TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Looks for date in locale string without milliseconds
     * If not found, searches for locale string with milliseconds
     * If not found, method returns null
     */
    public static Date convertStringToDateWithSpecifiedTimeZone(String s, TimeZone tz) {
        // Parse is lenient by default and stops after a match, so text with milliseconds may match
        // this first pattern and lose them; null is returned when neither pattern parses.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (tz != null) {
            df.setTimeZone(tz);
        }
        try {
            return df.parse(s);
        }
        catch (Exception e) {
        }
        
        df.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            return df.parse(s);
        }
        catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Replace occurrences of a character with a string.
     *
     * @param s  the input string
     * @param ch the character to replace
     * @param t the string to replace with
     * @return the modified String
     */
    public static String replace(String s, char ch, String t) {
        // Runs of ch collapse and leading or trailing ch are dropped, e.g. replace(",a,,b,", ',',
        // ";") gives "a;b".
        StringTokenizer st = new StringTokenizer(s, String.valueOf(ch));
        StringBuffer sb = new StringBuffer();
        int i;
        int max = st.countTokens();
        if (max > 0) {
            for (i = 1; i < max; i++) {
                sb.append(st.nextToken()).append(t);
            }
            sb.append(st.nextToken());
        }
        return sb.toString();
    } // replace
    

    /**
    * Returns a String with (')-ticks and (")-doublequotes escaped
    */
   public static String escapeChars (String s) {
       String chars = "'\"";
       StringBuffer buf = new StringBuffer(s);
       for (int i=0; i<buf.length(); i++) {
           // i++ skips the just-inserted backslash so the quote after it is not escaped again.
           if (chars.indexOf(buf.charAt(i)) >= 0)
               buf.insert(i++, "\\");
       }
       return buf.toString();
   }
   
   /** Text for an HTML page or attribute value: &, <, >, " and ' as entities, null as "null". */
   public static String escapeHtml(Object o) {
       return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
   }

   public static boolean isEmpty(String s) {
       return (s == null || s.trim().length() == 0);
   }
}
