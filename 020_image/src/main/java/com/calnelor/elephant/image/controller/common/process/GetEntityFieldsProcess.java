/*
 * Answers the field names of the entity class whose code is the process key, loaded through
 * EntityServiceWrapper. When no class has that code, the reply is a failed response.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The field codes of an entity-engine object. */
@Service
public class GetEntityFieldsProcess extends AbstractKeyProcess<String, BaseRequest, List<String>> {

    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    protected CommonResponse<List<String>> process(String entityCode, BaseRequest request) throws RuntimeException {
        Optional<IEntityClass> entityClass = entityService.loadByCode(entityCode);
        if (!entityClass.isPresent()) {
            return CommonResponse.failed("不存在的对象");
        }
        // The class's own fields come first and the parent's are appended after them. Names found
        // in both are not removed, so they appear twice.
        List<String> fields = entityClass.get().fields().stream().map(IEntityField::name).collect(Collectors.toList());
        // A child object (a bill type under baseBill) has its parent's fields too, as the data admin lists them.
        if (entityClass.get().extendEntityClass() != null) {
            // Only the direct parent is read; the parent's own extendEntityClass is not followed.
            entityClass.get().extendEntityClass().fields().stream().map(IEntityField::name).forEach(fields::add);
        }
        return CommonResponse.ok("成功", fields);
    }
}
