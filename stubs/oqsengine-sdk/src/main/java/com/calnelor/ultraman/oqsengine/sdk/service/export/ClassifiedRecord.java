/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.export;

import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;

/** A record of an export with the sheet (classifier) it goes to. */
public class ClassifiedRecord {

    private final String classifier;
    private final Record record;

    public ClassifiedRecord(String classifier, Record record) {
        this.classifier = classifier;
        this.record = record;
    }

    public String getClassifier() {
        return classifier;
    }

    public Record getRecord() {
        return record;
    }
}
