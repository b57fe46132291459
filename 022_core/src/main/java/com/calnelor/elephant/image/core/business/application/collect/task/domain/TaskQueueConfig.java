/*
 * Holds queue settings for a task: a type string, a delay, a compensation switch and a
 * compensation count. The fields default to null, 0, false and 0. equals, hashCode and toString
 * cover all four fields.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.domain;

import java.io.Serializable;
import lombok.Data;

/**
 * 队列配置
 */
@Data
public class TaskQueueConfig implements Serializable {

    private String type;
    private long timeDelay;
    private boolean isCompensate;
    private int compensateTimes;

    public String getType() {
        return type;
    }

    public long getTimeDelay() {
        return timeDelay;
    }

    public boolean isCompensate() {
        return isCompensate;
    }

    public int getCompensateTimes() {
        return compensateTimes;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTimeDelay(long timeDelay) {
        this.timeDelay = timeDelay;
    }

    public void setCompensate(boolean isCompensate) {
        this.isCompensate = isCompensate;
    }

    public void setCompensateTimes(int compensateTimes) {
        this.compensateTimes = compensateTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TaskQueueConfig)) return false;
        final TaskQueueConfig other = (TaskQueueConfig) o;
        // The mutual canEqual check keeps equals symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        if (this.getTimeDelay() != other.getTimeDelay()) return false;
        if (this.isCompensate() != other.isCompensate()) return false;
        if (this.getCompensateTimes() != other.getCompensateTimes()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TaskQueueConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final long $timeDelay = this.getTimeDelay();
        // Folds the 64-bit delay into 32 bits by XOR-ing its high half onto its low half. A delay
        // of 5000 has a zero high half and yields 5000. A delay of -1 yields 0 because both halves
        // are all ones.
        result = result * PRIME + (int) ($timeDelay >>> 32 ^ $timeDelay);
        result = result * PRIME + (this.isCompensate() ? 79 : 97);
        // The count is added unchanged, so a negative count is hashed as it is, and any int
        // overflow in this fold simply wraps.
        result = result * PRIME + this.getCompensateTimes();
        return result;
    }

    @Override
    public String toString() {
        return "TaskQueueConfig(type=" + this.getType() + ", timeDelay=" + this.getTimeDelay() + ", isCompensate=" + this.isCompensate() + ", compensateTimes=" + this.getCompensateTimes() + ")";
    }
}
