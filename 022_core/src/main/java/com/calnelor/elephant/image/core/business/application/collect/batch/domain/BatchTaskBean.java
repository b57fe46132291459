/*
 * Holds one row of a batch task list, with its owner, queue rank and record counts, from which
 * getProgress derives a percentage and setEstimated derives a remaining-time text. The setters
 * return the bean so calls can be chained, and setEstimated reads totalRecCount, finishRecCount
 * and rank when it is called, so those must be set first.
 */
package com.calnelor.elephant.image.core.business.application.collect.batch.domain;

import com.calnelor.elephant.image.core.util.ImageUtils;
import lombok.Data;

import java.io.Serializable;

/**
 * 批量任务列表
 */
@Data
public class BatchTaskBean implements Serializable {
    private Long id;
    private int taskCount;

    private String createUserName;
    private int rank;
    private int progress;

    private int finishRecCount;     //已完成数量
    private int totalRecCount;     //总数量
    private String estimatedRemainder;
    private int batchStatus;

    public int getProgress() {
        // status 2: batch finished
        if (this.batchStatus == 2)
            return 100;

        if ( this.totalRecCount > 0 ) {
            // Integer division truncates: 7 of 9 records gives 700 / 9 = 77.
            return this.finishRecCount * 100 / this.totalRecCount;
        }

        // The stored value is used only when the status is not 2 and no total record count is
        // known.
        return this.progress;
    }


    public BatchTaskBean setEstimated(int singleBatchTaskAvgTime, int singleRecAvgTime) {
        // Remaining records times the per-record average; with no total, the queue rank times the
        // per-task average, e.g. rank 3 at 20 gives 60.
        int remainder = this.totalRecCount > 0 ? (this.totalRecCount - this.finishRecCount) * singleRecAvgTime : this.rank * singleBatchTaskAvgTime;
        this.estimatedRemainder = ImageUtils.remainderTime(remainder);
        return this;
    }

    public BatchTaskBean setId(Long id){
        this.id = id;
        return this;
    }

    public BatchTaskBean setTaskCount(int taskCount){
        this.taskCount = taskCount;
        return this;
    }

    public BatchTaskBean setCreateUserName(String createUserName){
        this.createUserName = createUserName;
        return this;
    }

    public BatchTaskBean setRank(int rank){
        this.rank = rank;
        return this;
    }

    public BatchTaskBean setProgress(int progress){
        this.progress = progress;
        return this;
    }

    public BatchTaskBean setFinishRecCount(int finishRecCount){
        this.finishRecCount = finishRecCount;
        return this;
    }

    public BatchTaskBean setTotalRecCount(int totalRecCount){
        this.totalRecCount = totalRecCount;
        return this;
    }

    public BatchTaskBean setEstimatedRemainder(String estimatedRemainder){
        this.estimatedRemainder = estimatedRemainder;
        return this;
    }

    public BatchTaskBean setBatchStatus(int batchStatus){
        this.batchStatus = batchStatus;
        return this;
    }
}
