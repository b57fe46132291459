/*
 * Reads, fills, clears and deletes check records of extension entity classes through
 * EntityServiceWrapper. Every method looks up the entity class by its code, throwing
 * ElephantException when none exists, and treats fields whose names end in _check as the check
 * fields. Record ids travel in maps keyed as type.id: saveCheck builds those keys from the type,
 * while the other methods take the type as the text before the first dot of each key.
 */
package com.calnelor.elephant.image.core.check;

import com.calnelor.elephant.basecommon.check.CheckService;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检测服务默认实现
 */
public class DefaultCheckService implements CheckService, Validator {

    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Returns, per type, every _check field mapped to an empty string as a blank template; a type
     * repeated in the arguments makes Collectors.toMap throw IllegalStateException for the
     * duplicate key.
     */
    @Override
    public Map<String, Map<String, Object>> selectEmptyCheck(String... checkTypes) {
        checkEmpty(checkTypes, "扩展对象不能为空");
        return Arrays.stream(checkTypes)
                .collect(Collectors.toMap(
                        // 检测类型
                        checkType -> checkType,
                        // 检测对象
                        checkType -> {
                            IEntityClass entityClass = entityService.loadByCode(checkType)
                                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
                            // 生成字段属性
                            return entityClass.fields().stream()
                                    .map(IEntityField::name)
                                    .filter(fieldName -> fieldName.endsWith("_check"))
                                    .collect(Collectors.toMap(
                                            fieldName -> fieldName,
                                            fieldName -> ""
                                    ));
                        }
                ));
    }

    /**
     * Example: {bill.id: 12} loads bill record 12 and returns {bill: its non-null _check fields}.
     * Two keys with the same prefix, such as bill.id and bill.x, collide in toMap and throw
     * IllegalStateException.
     */
    @Override
    public Map<String, Map<String, Object>> selectCheck(Map<String, Long> relIds) {
        checkNull(relIds, "扩展对象不能为空");
        return relIds.entrySet().stream()
                .collect(Collectors.toMap(
                        // 检测类型
                        entry -> entry.getKey().split("[.]")[0],
                        // 检测对象
                        entry -> {
                            String checkType = entry.getKey().split("[.]")[0];
                            IEntityClass entityClass = entityService.loadByCode(checkType)
                                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
                            // When findOne yields no value the empty map is used, so that type
                            // maps to an empty field map; null field values are filtered out below
                            // because Collectors.toMap throws NullPointerException on a null
                            // value.
                            Map<String, Object> checkEntity = entityService.findOne(
                                    entityClass, entry.getValue()
                            ).getOrElse(new HashMap<>());
                            // 生成字段属性
                            return entityClass.fields().stream()
                                    .map(IEntityField::name)
                                    .filter(fieldName -> fieldName.endsWith("_check"))
                                    .filter(fieldName -> checkEntity.get(fieldName) != null)
                                    .collect(Collectors.toMap(
                                            fieldName -> fieldName,
                                            fieldName -> checkEntity.get(fieldName)
                                    ));
                        }
                ));

    }

    /**
     * For each type, an id above zero under type.id in relIds means update, otherwise create;
     * relIds may be null. The result holds only ids whose write succeeded. Example: {bill: {...}}
     * with relIds {bill.id: 12} updates 12 and returns {bill.id: 12}; with no relIds, a new id
     * from create, say 34, returns {bill.id: 34}.
     */
    @Override
    public Map<String, Long> saveCheck(Map<String, Long> relIds, Map<String, Map<String, Object>> checkEntities) {
        checkNull(checkEntities, "检测对象不能为空");
        Map<String, Long> result = new HashMap<>();
        checkEntities.entrySet().forEach(entry -> {
            String checkType = entry.getKey();
            // 检测对象
            String relId = checkType + ".id";
            // 查看ID信息
            long id = (relIds != null && relIds.containsKey(relId)) ? relIds.get(relId) : 0;
            Map<String, Object> checkEntity = entry.getValue();
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
            // 已有ID
            if (id > 0) {
                // 更新数据
                if (entityService.updateById(entityClass, id, checkEntity).get() > 0) {
                    // Reached only when the update reports a count above zero.
                    result.put(relId, id);
                }
            } else {
                // 创建数据
                id = entityService.create(entityClass, checkEntity).get();
                // A created id of zero or less is left out of the result.
                if (id > 0) {
                    result.put(relId, id);
                }
            }
        });
        return result;
    }

    /**
     * Returns the sum of the counts deleteOne reports per entry; an empty stream sums to 0.
     */
    @Override
    public Integer deleteCheck(Map<String, Long> relIds) {
        checkNull(relIds, "扩展对象不能为空");
        return relIds.entrySet().stream().mapToInt(entry -> {
            String checkType = entry.getKey().split("[.]")[0];
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
            return entityService.deleteOne(entityClass, entry.getValue()).get();
        }).sum();
    }

    /**
     * Blanks each record by writing an empty string to all of its _check fields, and returns the
     * summed update counts.
     */
    @Override
    public Integer cleanCheck(Map<String, Long> relIds) {
        checkEmpty(relIds, "扩展对象不能为空");
        return relIds.entrySet().stream().mapToInt(entry -> {
            String checkType = entry.getKey().split("[.]")[0];
            IEntityClass entityClass = entityService.loadByCode(checkType)
                    .orElseThrow(() -> new ElephantException(checkType + "对象不存在"));
            Map<String, Object> update = entityClass.fields().stream()
                    .map(IEntityField::name)
                    .filter(fieldName -> fieldName.endsWith("_check"))
                    .collect(Collectors.toMap(
                            fieldName -> fieldName,
                            fieldName -> ""
                    ));
            // 更新数据
            return entityService.updateById(entityClass, entry.getValue(), update).get();
        }).sum();
    }
}
