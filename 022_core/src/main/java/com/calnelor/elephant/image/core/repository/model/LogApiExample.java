package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of LogApiEntity for the generated mapper methods.
 */
public class LogApiExample extends BaseExample<LogApiExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * Adds no column conditions; only those inherited from GeneratedCriteria are available.
     */
    public static class Criteria extends BaseExample.GeneratedCriteria {
    }
}
