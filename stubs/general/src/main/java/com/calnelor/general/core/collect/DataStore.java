// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect;

import java.util.Map;

/** Where the application keeps collect state and counters between calls. */
public interface DataStore {
    int setMap(String key, Map<String, Object> map);

    Map<String, Object> getMap(String key);

    void del(String... keys);

    long incrementAndGet(String key);

    long decrementAndGet(String key);
}
