/*
 * Stores check results as entities whose class code equals the check type, touching only fields
 * whose names end in _check. Ids travel in maps keyed "type.id": saveCheck creates or updates one
 * entity per check type and returns such keys, and selectCheck, deleteCheck and cleanCheck take
 * them back, loading the entity class from the text before the first dot. Every method throws
 * ElephantException when a check type has no entity class.
 */
package com.calnelor.elephant.wilmar.image.core.check;

import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class DefaultCheckService implements CheckService, Validator {

    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    public Map<String, Map<String, Object>> selectEmptyCheck(String... checkTypes) {
        checkEmpty(checkTypes, "扩展对象不能为空");
        return Arrays.stream(checkTypes).collect(Collectors.toMap(checkType -> checkType, checkType -> {
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
            return entityClass.fields()
                    .stream()
                    .map(IEntityField::name)
                    .filter(fieldName -> fieldName.endsWith("_check"))
                    .collect(Collectors.toMap(fieldName -> fieldName, fieldName -> ""));
        }));
    }

    @Override
    public Map<String, Map<String, Object>> selectCheck(Map<String, Long> relIds) {
        checkNull(relIds, "扩展对象不能为空");

        // A key like "x.id" becomes "x", so two keys sharing one prefix collide and toMap throws.
        // An entity that is not found yields an empty map.
        return relIds.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().split("[.]")[0], entry -> {
            String checkType = entry.getKey().split("[.]")[0];
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));

            Map<String, Object> checkEntity = entityService.findOne(entityClass, entry.getValue())
                    .getOrElse(new HashMap<>());

            return entityClass.fields()
                    .stream()
                    .map(IEntityField::name)
                    .filter(fieldName -> fieldName.endsWith("_check"))
                    .filter(fieldName -> checkEntity.get(fieldName) != null)
                    .collect(Collectors.toMap(fieldName -> fieldName, fieldName -> checkEntity.get(fieldName)));
        }));
    }

    @Override
    public Map<String, Long> saveCheck(Map<String, Long> relIds, Map<String, Map<String, Object>> checkEntities) {
        checkNull(checkEntities, "检测对象不能为空");

        Map<String, Long> result = new HashMap<>();
        checkEntities.entrySet().forEach(entry -> {
            String checkType = entry.getKey();
            String relId = checkType + ".id";

            // The id comes from the "type.id" key; a missing relIds map or a missing key gives 0,
            // which routes to create. For relIds {a.id=5} and entities for a and b, a is updated
            // at 5 and b is created, giving {a.id=5, b.id=newId}.
            long id = (relIds != null && relIds.containsKey(relId)) ? relIds.get(relId) : 0L;

            Map<String, Object> checkEntity = entry.getValue();
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));

            // An update records the id only when at least one row changed. The return ends this
            // entry's lambda, so no create follows.
            if (id > 0) {
                if (entityService.updateById(entityClass, id, checkEntity).get() > 0) {
                    result.put(relId, id);
                }
                return;
            }
            id = entityService.create(entityClass, checkEntity).get();
            if (id > 0) {
                result.put(relId, id);
            }
        });
        return result;
    }

    @Override
    public Integer deleteCheck(Map<String, Long> relIds) {
        checkNull(relIds, "扩展对象不能为空");

        // Sums the per-entity delete counts, one delete per key.
        return relIds.entrySet().stream().mapToInt(entry -> {
            String checkType = entry.getKey().split("[.]")[0];
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
            return entityService.deleteOne(entityClass, entry.getValue()).get();
        }).sum();
    }

    public Integer cleanCheck(Map<String, Long> relIds) {
        checkEmpty(relIds, "扩展对象不能为空");

        return relIds.entrySet().stream().mapToInt(entry -> {
            String checkType = entry.getKey().split("[.]")[0];
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));

            // Blanks every _check field instead of deleting the entity, and the method returns the
            // summed update counts.
            Map<String, Object> update =
                    entityClass.fields()
                            .stream()
                            .map(IEntityField::name)
                            .filter(fieldName -> fieldName.endsWith("_check"))
                            .collect(Collectors.toMap(fieldName -> fieldName, fieldName -> ""));

            return entityService.updateById(entityClass, entry.getValue(), update).get();
        }).sum();
    }
}
