/*
 * MyBatis mapper for LogMqEntity rows keyed by mqId, with the standard key-, Example- and
 * request-based CRUD methods. Three extra methods clear MQ log rows in batches: count rows before
 * a date for a list of codes, select their ids with a rows value, then hand those ids to
 * deleteLogMQByIds.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogMqEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogMqExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LogMqDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(LogMqExample example);

    int deleteByExample(LogMqExample example);

    int deleteByPrimaryKey(Long mqId);

    int insert(LogMqEntity record);

    int insertSelective(LogMqEntity record);

    List<LogMqEntity> selectByEntity(PageRequest request);

    List<LogMqEntity> selectByExampleSelective(@Param("example") LogMqExample example, @Param("selective") LogMqEntity.Column ... selective);

    List<LogMqEntity> selectByExample(LogMqExample example);

    /**
     * The key is bound as "mqId", the name the mapped SQL must use.
     */
    LogMqEntity selectByPrimaryKeySelective(@Param("mqId") Long mqId, @Param("selective") LogMqEntity.Column ... selective);

    LogMqEntity selectByPrimaryKey(Long mqId);

    int updateByExampleSelective(@Param("record") LogMqEntity record, @Param("example") LogMqExample example);

    int updateByExample(@Param("record") LogMqEntity record, @Param("example") LogMqExample example);

    int updateByPrimaryKeySelective(LogMqEntity record);

    int updateByPrimaryKey(LogMqEntity record);

    LogMqEntity selectOneByExample(LogMqExample example);
	
	/**
	 * Returns ids only; dateTime, code and rows are bound by name.
	 */
	List<Long> selectDeleteLogMQBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code, @Param("rows")int rows);
	long countDeleteLogMQBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code);
    /**
     * Takes the id list under the name idList.
     */
    int deleteLogMQByIds(@Param("idList") List<Long> idList);
}
