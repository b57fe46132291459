/*
 * Declares the MyBatis mapper for TaskQueueEntity rows keyed by a Long id, with each method bound
 * to the mapped statement of the same name. Rows are reached through a TaskQueueExample, the key,
 * or the request-based countByEntity and selectByEntity, whose filters come from request
 * properties.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;
import com.calnelor.elephant.image.core.repository.model.TaskQueueExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface TaskQueueDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(TaskQueueExample example);

    int deleteByExample(TaskQueueExample example);

    int deleteByPrimaryKey(Long id);

    int insert(TaskQueueEntity record);

    int insertSelective(TaskQueueEntity record);

    /**
     * The PageRequest is the only, unannotated parameter, so its properties are read by name in
     * the mapped SQL.
     */
    List<TaskQueueEntity> selectByEntity(PageRequest baseRequest);
    List<TaskQueueEntity> selectByExampleSelective(@Param("example") TaskQueueExample example, @Param("selective") TaskQueueEntity.Column ... selective);
    List<TaskQueueEntity> selectByExample(TaskQueueExample example);

    /**
     * The "id" and "selective" names must match the mapped SQL, and the Column varargs arrive
     * there as an array.
     */
    TaskQueueEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") TaskQueueEntity.Column ... selective);

    TaskQueueEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") TaskQueueEntity record, @Param("example") TaskQueueExample example);

    int updateByExample(@Param("record") TaskQueueEntity record, @Param("example") TaskQueueExample example);

    int updateByPrimaryKeySelective(TaskQueueEntity record);

    int updateByPrimaryKey(TaskQueueEntity record);

    /**
     * Returns null when nothing matches, and MyBatis throws when more than one row matches.
     */
    TaskQueueEntity selectOneByExample(TaskQueueExample example);
}
