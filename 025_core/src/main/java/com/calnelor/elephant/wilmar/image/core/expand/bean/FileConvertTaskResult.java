/*
 * Bundles a completion flag, a wait time and a list of FileResult items, filled either by the
 * three-argument constructor or through setters after the no-argument one.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import java.util.List;

/**
 * 异步单据版式文件查询结果
 * 
 * @FileName FileConvertTaskResult.java
 */
public class FileConvertTaskResult {
    /**
     * 异步任务是否完成
     */
    private Boolean taskFlag;

    /**
     * 线程等待的时间
     */
    private Long convertTime;

    /**
     * 版式文件索引
     */
    private List<FileResult> items;

    /**
     * Leaves all three fields null until they are set.
     */
    public FileConvertTaskResult() {
    }

    /**
     * Stores the given list reference as is, so later changes to that list show through getItems.
     */
    public FileConvertTaskResult(Boolean taskFlag, Long convertTime, List<FileResult> items) {
        this.taskFlag = taskFlag;
        this.convertTime = convertTime;
        this.items = items;
    }

    public Boolean getTaskFlag() {
        return taskFlag;
    }

    public void setTaskFlag(Boolean taskFlag) {
        this.taskFlag = taskFlag;
    }

    public Long getConvertTime() {
        return convertTime;
    }

    public void setConvertTime(Long convertTime) {
        this.convertTime = convertTime;
    }

    public List<FileResult> getItems() {
        return items;
    }

    public void setItems(List<FileResult> items) {
        this.items = items;
    }
}
