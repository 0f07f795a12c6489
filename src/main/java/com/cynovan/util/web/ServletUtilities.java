package com.cynovan.util.web;

import javax.servlet.http.HttpServletRequest;

public class ServletUtilities {
    /**
     * tries to obtain Parameter String with Name "key" or as specified attribute.
     * returns def (specified default value) if it can't be found
     */
    public static String getStringValue(HttpServletRequest request, String key, String def) {
        String str = def;
        try {
            str = request.getParameter(key);
            if (str == null) {
                // A missing attribute throws NullPointerException here, caught below and turned
                // into def.
                str = request.getAttribute(key).toString();
                if (str == null) {
                    str = def;
                }
            }
        }
        catch (Exception e) {
            str = def;
        }
        return str;
    }

    /**
     * tries to get an integer from getStringValue().
     * returns def (specified default value) if it can't be found
     */
    public static int getIntegerValue(HttpServletRequest request, String key, int def) {
        // Any unparsable value, including blanks, falls back to def.
        String str = getStringValue(request, key, null);
        if (str == null) {
            return def;
        }

        try {
            return Integer.parseInt(str);

        }
        catch (Exception e) {
            return def;
        }
    }

}
