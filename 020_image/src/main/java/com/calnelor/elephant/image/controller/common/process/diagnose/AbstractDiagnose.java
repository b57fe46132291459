/*
 * Base class for every diagnostic section. A subclass passes a section title to the constructor
 * and implements check. report renders that title as an h2, then the status fragment check
 * returns, then each message as a paragraph. Subclasses also share the autowired entity service
 * and the entityClass lookup helper.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDiagnose implements IDiagnose {

    protected static final String OK = "<p style='color:green;'>正常</p>";
    protected static final String FAIL = "<p style='color:red;'>异常</p>";

    /**
     * report never reads this field. Only the status returned by check is rendered.
     */
    protected String resultStatus;
    protected String type;

    @Autowired
    protected EntityServiceWrapper entityService;

    public AbstractDiagnose(String type) {
        this.type = type;
    }

    protected IEntityClass entityClass(String entityCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(entityCode);
        // A missing code yields null instead of an exception, so callers must handle a null class.
        return entityOpt.orElse(null);
    }

    @Override
    public String report() {

        StringBuilder sb = new StringBuilder();

        sb.append("<h2>").append(type).append("诊断:</h2>");

        Tuple2<String, List<String>> checkResult = check();
        sb.append(checkResult._1);
        // Messages are inserted into the HTML unescaped. Any text that may contain markup has to
        // be escaped before it is added.
        checkResult._2.forEach(item -> {
            sb.append("<p>").append(item).append("</p>");
        });

        return sb.toString();
    }
}
