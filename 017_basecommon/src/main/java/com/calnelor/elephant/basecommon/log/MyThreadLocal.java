/*
 * Keeps a per-thread stack of MainHeader values: setObject pushes a header, with the overloads
 * building it from the given fields and empty strings for the rest; getObject pops the newest, and
 * removeObject clears the thread's slot only once its deque is empty.
 */
package com.calnelor.elephant.basecommon.log;

import java.util.ArrayDeque;

/**
 * 每个线程保存一组MainHeader，getObject取出最近放入的一个
 */
public class MyThreadLocal {
    /**
     * The deque is created lazily for each thread and stays null until that thread's first
     * setObject.
     */
    private static final ThreadLocal<ArrayDeque<MainHeader>> threadLocal = new ThreadLocal<>();

    public static void setObject(MainHeader mainHeader) {
        if (threadLocal.get() == null) {
            threadLocal.set(new ArrayDeque<>());
        }
        threadLocal.get().add(mainHeader);
    }

    public static MainHeader setObject(Long tenantId, String number) {
        MainHeader mainHeader = new MainHeader(tenantId, number, "", "", "");
        setObject(mainHeader);
        return mainHeader;
    }

    public static MainHeader setObject(Long tenantId, String number, String billCode) {
        MainHeader mainHeader = new MainHeader(tenantId, number, billCode, "", "");
        setObject(mainHeader);
        return mainHeader;
    }

    public static MainHeader setObject(Long tenantId, String number, String invoiceNo, String invoiceCode) {
        MainHeader mainHeader = new MainHeader(tenantId, number, "", invoiceNo, invoiceCode);
        setObject(mainHeader);
        return mainHeader;
    }

    public static MainHeader setObject(Long tenantId, String number, String billCode, String invoiceNo, String invoiceCode) {
        MainHeader mainHeader = new MainHeader(tenantId, number, billCode, invoiceNo, invoiceCode);
        setObject(mainHeader);
        return mainHeader;
    }

    public static MainHeader getObject() {
        // Removes and returns the last-added header, so nested pushes unwind last in, first out;
        // it returns null if nothing was ever set or the deque is empty.
        return (threadLocal.get() != null ? threadLocal.get().pollLast() : null);
    }

    public static void removeObject() {
        if (threadLocal.get() == null || threadLocal.get().size() == 0) {
            threadLocal.remove();
        }
    }
}
