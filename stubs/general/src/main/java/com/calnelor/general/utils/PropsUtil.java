// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

import java.io.InputStream;

public final class PropsUtil {

    private PropsUtil() {
    }

    /** A class path resource (with or without a leading slash), or null when there is none. */
    public static InputStream getResourceAsStream(String resource) {
        String name = resource.startsWith("/") ? resource.substring(1) : resource;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(name);
        return in != null ? in : PropsUtil.class.getClassLoader().getResourceAsStream(name);
    }
}
