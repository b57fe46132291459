// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk;

import com.sensorsdata.analytics.javasdk.bean.EventRecord;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

public interface ISensorsAnalytics {
    void registerSuperProperties(SuperPropertiesRecord record);

    void track(EventRecord record) throws InvalidArgumentException;

    void shutdown();
}
