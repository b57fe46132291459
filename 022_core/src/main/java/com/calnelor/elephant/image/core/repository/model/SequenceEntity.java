/*
 * Holds one row of a named counter, with its id, name and current value, and a Column enum that
 * ties each column to its Java property and JDBC type.
 */
package com.calnelor.elephant.image.core.repository.model;

import lombok.Data;

/** A named counter; table sequence. */
@Data
public class SequenceEntity {
    /**
     * Declared here because, unlike the other entities, this class extends no base class.
     */
    private Long id;
    private String seqName;
    private Long currentVal;

    /** The columns of sequence: column name, property and JDBC type, for selective selects. */
    public enum Column {
        id("id", "id", "BIGINT"),
        seqName("seq_name", "seqName", "VARCHAR"),
        currentVal("current_val", "currentVal", "BIGINT");

        private final String column;
        private final String javaProperty;
        private final String jdbcType;

        Column(String column, String javaProperty, String jdbcType) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
        }

        public String value() {
            return column;
        }

        /**
         * Returns the same column name as value(), so either accessor can be used.
         */
        public String getValue() {
            return column;
        }

        public String getJavaProperty() {
            return javaProperty;
        }

        public String getJdbcType() {
            return jdbcType;
        }
    }
}
