/*
 * Base for the diagnostic checks: each subclass passes a heading label to the constructor and
 * implements check(), and report() wraps that result as an HTML fragment. Subclasses share the
 * injected entity service, the OK and FAIL status markup and the resultStatus field.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDiagnose implements IDiagnose {
    protected static final String OK = "<p style='color:green;'>正常</p>";
    protected static final String FAIL = "<p style='color:red;'>异常</p>";

    protected String resultStatus;
    protected String type;

    @Autowired
    protected EntityServiceWrapper entityService;

    public AbstractDiagnose(String type) {
        this.type = type;
    }

    /**
     * Returns null when no entity class exists for the code, so callers get null rather than an
     * empty Optional.
     */
    protected IEntityClass entityClass(String entityCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(entityCode);

        return entityOpt.orElse(null);
    }

    @Override
    public String report() {
        StringBuilder sb = new StringBuilder();

        sb.append("<h2>").append(type).append("诊断:</h2>");
        Tuple2<String, List<String>> checkResult = this.check();
        sb.append(checkResult._1);
        checkResult._2.forEach(item -> {
            sb.append("<p>").append(item).append("</p>");
        });
        return sb.toString();
    }

}
