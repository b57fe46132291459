package com.calnelor.elephant.wilmar.image.core.repository.model;

/**
 * Where conditions on table rows of DataDeleteLogEntity for the generated mapper methods.
 */
public class DataDeleteLogExample extends BaseExample<DataDeleteLogExample.Criteria> {

    @Override
    protected Criteria newCriteria() {
        return new Criteria();
    }

    /**
     * There are no condition methods, so criteria built here stay empty and isValid returns false.
     */
    public static class Criteria extends BaseExample.GeneratedCriteria {
    }
}
