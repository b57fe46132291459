/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.export;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;

import java.util.Map;

/** Where the records of an export come from; the sources are tried in their order. */
public interface ExportSource extends Comparable<ExportSource> {

    int getOrder();

    Source<ClassifiedRecord, NotUsed> source(String classifier, IEntityClass entityClass, ExpRel query,
                                             Map<String, ExpRel> subQuery, Map<String, Object> context);
}
