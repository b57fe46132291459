package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of LogMqEntity for the generated mapper methods.
 */
public class LogMqExample extends BaseExample<LogMqExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * No column conditions of its own; only what GeneratedCriteria offers.
     */
    public static class Criteria extends BaseExample.GeneratedCriteria {
    }
}
