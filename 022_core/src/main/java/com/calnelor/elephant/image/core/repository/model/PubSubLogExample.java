package com.calnelor.elephant.image.core.repository.model;

/**
 * Where conditions on table rows of PubSubLogEntity for the generated mapper methods.
 */
public class PubSubLogExample extends BaseExample<PubSubLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * Defines no conditions of its own beyond those of GeneratedCriteria.
     */
    public static class Criteria extends BaseExample.GeneratedCriteria {
    }
}
