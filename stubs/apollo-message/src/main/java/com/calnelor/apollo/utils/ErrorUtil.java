// Stand-in for the message centre client (com.calnelor.apollo, not the com.ctrip Apollo config client).
package com.calnelor.apollo.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorUtil {

    /** The stack trace as text. */
    public static String getStackMsg(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
