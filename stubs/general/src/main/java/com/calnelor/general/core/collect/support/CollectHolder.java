// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect.support;

/** The collect context of the current thread; get() starts one when there is none. */
public final class CollectHolder {

    private static final ThreadLocal<CollectContext> HOLDER = new ThreadLocal<>();

    private CollectHolder() {
    }

    public static CollectContext get() {
        CollectContext context = HOLDER.get();
        if (context == null) {
            context = new CollectContext();
            HOLDER.set(context);
        }
        return context;
    }

    public static void put(CollectContext context) {
        HOLDER.set(context);
    }

    public static void clear() {
        HOLDER.remove();
    }
}
