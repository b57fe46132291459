/*
 * Loads an entity class definition by its code through the Ultraman store wrapper and returns its
 * fields as DTOs, appending the fields of its direct parent class when one exists.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.EntityFieldDTO;
import com.calnelor.elephant.image.mapper.FieldMapper;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 获取字段
 */
@Service
public class GetFieldsProcess {

    private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;
    private final FieldMapper fieldMapper;

    /**
     * 通过实体code 获取所有字段（含继承对象的字段）
     */
    public CommonResponse<List<EntityFieldDTO>> execute(String entityCode) throws RuntimeException {
        IEntityClass entityClass = ultramanDataStoreFacadeWrapper.load(entityCode);
        // An unknown entity code gives a failed response rather than an exception.
        if(entityClass == null){
            return CommonResponse.failed("不存在此对象");
        }
        List<IEntityField> entityFields = entityClass.fields();
        // Only one level of inheritance is added, with the parent's fields placed after the
        // entity's own fields in the list.
        if(entityClass.extendEntityClass() != null){
            entityFields.addAll(entityClass.extendEntityClass().fields());
        }
        // The combined list, own fields then parent fields, is converted in one call by
        // FieldMapper.
        List<EntityFieldDTO> fields = fieldMapper.mapper(entityFields);
        return CommonResponse.ok("成功", fields);
    }

    public GetFieldsProcess(UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper, FieldMapper fieldMapper) {
        this.ultramanDataStoreFacadeWrapper = ultramanDataStoreFacadeWrapper;
        this.fieldMapper = fieldMapper;
    }
}
