/*
 * Contract for task-file records. It covers create, fetch by numeric id or by task id, update, and
 * free condition queries returning an Integer with row maps. It also has two polling queries for
 * tasks still in recognition or failed, each optionally bounded by a creation-time string.
 */
package com.calnelor.elephant.wilmar.image.core.domain.taskfile;

import com.calnelor.elephant.wilmar.image.core.repository.model.TaskFileEntity;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

/**
 * <p>
 *  TaskFileService服务类
 * </p>
 *
 */
public interface TaskFileService {

    public Long insertTaskFile(TaskFileEntity entity);

    public TaskFileEntity selectTaskFileById(Long id);

    public TaskFileEntity selectTaskFileByTaskId(String taskId);

    public Tuple2<Integer, List<Map<String, Object>>> selectByCondition(RequestBuilder builder);

    public boolean updateById(TaskFileEntity entity);

    public void fileTransform(TaskFileEntity taskFileEntity);

    public List<TaskFileEntity>  selectConvertingTask(String createTimeStr);

    public List<TaskFileEntity>  selectConverFailedTask(String createTimeStr);


}
