/*
 * Builds where conditions on batch_task rows. The Criteria handed out by createCriteria adds one
 * and-ed condition per call and returns itself, so status and channel conditions can be chained.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.List;

/**
 * Where conditions on table rows of BatchTaskEntity for the generated mapper methods.
 */
public class BatchTaskExample extends BaseExample<BatchTaskExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        /**
         * A List value makes the Criterion a list value, so the whole list is bound behind
         * "batch_status in". For example, a list of 0 and 1 selects the unfinished batches.
         */
        public Criteria andBatchStatusIn(List<Integer> value) {
            addCriterion("batch_status in", value);
            return this;
        }

        public Criteria andBatchStatusEqualTo(Integer value) {
            addCriterion("batch_status =", value);
            return this;
        }

        /**
         * Chained after a status condition, this narrows the same group to one channel, because
         * both conditions are and-ed.
         */
        public Criteria andChannelCodeEqualTo(String value) {
            addCriterion("channel_code =", value);
            return this;
        }
    }
}
