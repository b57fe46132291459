/*
 * Builds filter conditions on file_transform_retry rows by file id, by retry status and by ranges
 * of retry time.
 */
package com.calnelor.elephant.image.core.repository.model;

import java.util.Date;

/**
 * Where conditions on table rows of FileTransformRetryEntity for the generated mapper methods.
 */
public class FileTransformRetryExample extends BaseExample<FileTransformRetryExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {

        public Criteria andFileIdEqualTo(Long value) {
            // Each method passes its SQL operator text and its value to the inherited addCriterion
            // and returns this, so the calls can chain.
            addCriterion("file_id =", value);
            return this;
        }

        public Criteria andRetryStatusEqualTo(Integer value) {
            addCriterion("retry_status =", value);
            return this;
        }

        public Criteria andRetryTimeGreaterThan(Date value) {
            addCriterion("retry_time >", value);
            return this;
        }

        /**
         * This test is strict: a row whose retry_time equals the given Date does not match here,
         * but it does match andRetryTimeLessThanOrEqualTo.
         */
        public Criteria andRetryTimeLessThan(Date value) {
            addCriterion("retry_time <", value);
            return this;
        }

        public Criteria andRetryTimeLessThanOrEqualTo(Date value) {
            addCriterion("retry_time <=", value);
            return this;
        }
    }
}
