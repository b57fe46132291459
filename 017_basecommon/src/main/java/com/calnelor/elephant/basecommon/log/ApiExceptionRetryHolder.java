/*
 * Keeps a Long retry flag per thread: put stores it for the current thread, get reads it (null if
 * unset), and removeObject clears it.
 */
package com.calnelor.elephant.basecommon.log;

public class ApiExceptionRetryHolder {
    private static ThreadLocal<Long> threadLocal = new ThreadLocal<>();

    public static void put(Long retryFlag){
        threadLocal.set(retryFlag);
    }

    public static Long get(){
        return threadLocal.get();
    }

    public static void removeObject(){
        if(threadLocal.get() != null){
            threadLocal.remove();
        }
    }
}
