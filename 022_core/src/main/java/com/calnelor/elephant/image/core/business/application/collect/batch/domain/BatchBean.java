/*
 * Summarises a batch of tasks as counts, a progress percentage and a remaining-time string.
 * setBatchTasks stores the task list and derives the record totals, batch count, finished-batch
 * count and progress from it. setEstimated then reads those record totals and the tasks' ranks, so
 * it must be called after setBatchTasks to reflect the current list. The plain setters overwrite
 * single fields without recomputing the others, so values set that way need not match the stored
 * list. Equality and hashing cover every field, including the task list.
 */
package com.calnelor.elephant.image.core.business.application.collect.batch.domain;

import com.calnelor.elephant.image.core.util.ImageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class BatchBean implements Serializable {

    private int batchCount;
    private int finishBatchCount;
    private int totalProgress;
    /**
     * Only filled by setEstimated or setEstimatedRemainder; it stays null until one of them is
     * called.
     */
    private String estimatedRemainder;

    /**
     * Starts as an empty list, but setBatchTasks stores whatever reference it is given.
     */
    private List<BatchTaskBean> batchTasks = new ArrayList<BatchTaskBean>();
    private int finishRecCount;
    private int totalRecCount;

    /**
     * Estimates remaining time as the larger of two figures: the unfinished records times
     * taskSeconds, or the highest task rank times batchSeconds. Example: 10 total and 4 finished
     * records with taskSeconds 3 give 18, and max rank 5 with batchSeconds 2 gives 10. The larger
     * value, 18, is divided by a coefficient of 2 to get 9, which is handed to
     * ImageUtils.remainderTime. A coefficient of 0 throws ArithmeticException. The division is
     * integer division, so any fraction is dropped.
     */
    public BatchBean setEstimated(int batchSeconds, int taskSeconds, int coefficient) {
        int finishRecCount = getFinishRecCount();
        int totalRecCount = getTotalRecCount();
        // A null or empty task list yields a rank of 0, so only the record term can set the
        // estimate.
        int rank = Optional.ofNullable(batchTasks).map((batchTasks) -> {
            return batchTasks.stream().map(BatchTaskBean::getRank).max(Comparator.comparing(Integer::intValue)).orElse(0);
        }).orElse(0);

        int remainder = NumberUtils.max(new int[]{(totalRecCount - finishRecCount) * taskSeconds, rank * batchSeconds});
        this.estimatedRemainder = ImageUtils.remainderTime(remainder / coefficient);
        return this;
    }

    /**
     * Recomputes every derived field from the given list. A null list throws NullPointerException
     * at the first stream call.
     */
    public BatchBean setBatchTasks(List<BatchTaskBean> batchTasks) {
        this.batchTasks = batchTasks;
        this.finishRecCount = batchTasks.stream().mapToInt(BatchTaskBean::getFinishRecCount).sum();
        this.totalRecCount = batchTasks.stream().mapToInt(BatchTaskBean::getTotalRecCount).sum();
        this.batchCount = batchTasks.size();
        // Status 1 is counted here only to weight progress. It is not stored in any field.
        int doingBatchCount = (int)batchTasks.stream().filter((taskBean) -> {
            return new Integer(1).equals(taskBean.getBatchStatus());
        }).count();
        this.finishBatchCount = (int)batchTasks.stream().filter((taskBean) -> {
            return new Integer(2).equals(taskBean.getBatchStatus());
        }).count();
        // Each status-1 batch counts 50 and each status-2 batch counts 100, averaged over all
        // batches with integer division. Example: 4 batches with one at status 1 and two at status
        // 2 give (50 + 200) / 4 = 62. An empty list skips this, so totalProgress keeps its
        // previous value.
        if (this.batchCount > 0) {
            this.totalProgress = (doingBatchCount * 50 + this.finishBatchCount * 100) / this.batchCount;
        }

        return this;
    }
    public BatchBean() {
    }

    public int getBatchCount() {
        return this.batchCount;
    }

    public int getFinishBatchCount() {
        return this.finishBatchCount;
    }

    public int getTotalProgress() {
        return this.totalProgress;
    }

    public String getEstimatedRemainder() {
        return this.estimatedRemainder;
    }

    public List<BatchTaskBean> getBatchTasks() {
        return this.batchTasks;
    }

    public int getFinishRecCount() {
        return this.finishRecCount;
    }

    public int getTotalRecCount() {
        return this.totalRecCount;
    }

    public BatchBean setBatchCount(int batchCount) {
        this.batchCount = batchCount;
        return this;
    }

    public BatchBean setFinishBatchCount(int finishBatchCount) {
        this.finishBatchCount = finishBatchCount;
        return this;
    }

    public BatchBean setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
        return this;
    }

    public BatchBean setEstimatedRemainder(String estimatedRemainder) {
        this.estimatedRemainder = estimatedRemainder;
        return this;
    }

    public BatchBean setFinishRecCount(int finishRecCount) {
        this.finishRecCount = finishRecCount;
        return this;
    }

    public BatchBean setTotalRecCount(int totalRecCount) {
        this.totalRecCount = totalRecCount;
        return this;
    }

    /**
     * Compares all seven fields by value, and batchTasks is compared through List.equals. The
     * canEqual check lets a subclass refuse equality with a plain BatchBean.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof BatchBean)) {
            return false;
        } else {
            BatchBean other = (BatchBean)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getBatchCount() != other.getBatchCount()) {
                return false;
            } else if (this.getFinishBatchCount() != other.getFinishBatchCount()) {
                return false;
            } else if (this.getTotalProgress() != other.getTotalProgress()) {
                return false;
            } else if (this.getFinishRecCount() != other.getFinishRecCount()) {
                return false;
            } else if (this.getTotalRecCount() != other.getTotalRecCount()) {
                return false;
            } else {
                Object this$estimatedRemainder = this.getEstimatedRemainder();
                Object other$estimatedRemainder = other.getEstimatedRemainder();
                if (this$estimatedRemainder == null) {
                    if (other$estimatedRemainder != null) {
                        return false;
                    }
                } else if (!this$estimatedRemainder.equals(other$estimatedRemainder)) {
                    return false;
                }

                Object this$batchTasks = this.getBatchTasks();
                Object other$batchTasks = other.getBatchTasks();
                if (this$batchTasks == null) {
                    if (other$batchTasks != null) {
                        return false;
                    }
                } else if (!this$batchTasks.equals(other$batchTasks)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BatchBean;
    }

    /**
     * Mixes the same fields that equals compares, multiplying by 59 at each step. A null string or
     * list adds 43, so equal objects always hash the same.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + this.getBatchCount();
        result = result * 59 + this.getFinishBatchCount();
        result = result * 59 + this.getTotalProgress();
        result = result * 59 + this.getFinishRecCount();
        result = result * 59 + this.getTotalRecCount();
        Object $estimatedRemainder = this.getEstimatedRemainder();
        result = result * 59 + ($estimatedRemainder == null ? 43 : $estimatedRemainder.hashCode());
        Object $batchTasks = this.getBatchTasks();
        result = result * 59 + ($batchTasks == null ? 43 : $batchTasks.hashCode());
        return result;
    }

    public String toString() {
        return "BatchBean(batchCount=" + this.getBatchCount() + ", finishBatchCount=" + this.getFinishBatchCount() + ", totalProgress=" + this.getTotalProgress() + ", estimatedRemainder=" + this.getEstimatedRemainder() + ", batchTasks=" + this.getBatchTasks() + ", finishRecCount=" + this.getFinishRecCount() + ", totalRecCount=" + this.getTotalRecCount() + ")";
    }
}
