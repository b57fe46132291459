package com.calnelor.elephant.wilmar.image.core.repository.model;

/**
 * Where conditions on table rows of PushLogEntity for the generated mapper methods.
 */
public class PushLogExample extends BaseExample<PushLogExample.Criteria> {

    /**
     * Criteria adds no typed conditions, only the ones inherited from GeneratedCriteria.
     */
    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    public static class Criteria extends BaseExample.GeneratedCriteria {
    }
}
