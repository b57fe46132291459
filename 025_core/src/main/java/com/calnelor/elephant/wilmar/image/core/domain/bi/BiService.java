package com.calnelor.elephant.wilmar.image.core.domain.bi;

/**
 * Daily BI scan snapshots: rebuild one day, or purge old rows.
 */
public interface BiService {

    /**
     * 生成bi数据
     * @param dateStr
     * @return
     */
    boolean insertBiScan(String dateStr);

    /**
     * 删除指定天数前的bi数据
     * @param day
     * @return
     */
    int deleteBiScan(int day);
}
