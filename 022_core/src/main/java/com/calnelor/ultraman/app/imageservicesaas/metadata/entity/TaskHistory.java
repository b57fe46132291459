/*
 * Converts a task history record between its two fields and a map keyed by id and task_type; null
 * fields are left out of the map, and fromOQSMap casts each value, so a missing key yields null.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity TaskHistory of the image service. */
@Data
public class TaskHistory implements MetadataConvertable {

    private Long id;
    private String taskType;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (id != null) map.put("id", id);
        if (taskType != null) map.put("task_type", taskType);
        return map;
    }

    /**
     * The map must not be null, since each field is read with map.get.
     */
    public static TaskHistory fromOQSMap(Map<String, ?> map) {
        TaskHistory entity = new TaskHistory();
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setTaskType(TypeUtils.castToString(map.get("task_type")));
        return entity;
    }
}
