/*
 * String queue names used as @MyMqListener values. When the dispatcher routes a message, its queue
 * name is matched against these, so each name should belong to only one listener.
 */
package com.calnelor.elephant.archives.core.mq.enums;

public class ListenerQueue {

    /**
     * 测试
     */
    public static final String TEST = "test";
    /**
     * 批量签名
     */
    public static final String SIGNATURE = "signature";
    /**
     * 修改签名状态
     */
    public static final String SIGNATURESTATUS = "signatureStatus";
    /**
     * 批量归档电子
     */
    public static final String BATCHFILINGELECTRON = "batchFilingElectron";
    /**
     * 批量归档纸票
     */
    public static final String BATCHRECEIVEPAPER = "batchReceivePaper";

}
