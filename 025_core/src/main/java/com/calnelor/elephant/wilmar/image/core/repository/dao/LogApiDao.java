/*
 * MyBatis mapper for LogApiEntity rows keyed by logId, with the standard key-, Example- and
 * request-based CRUD methods. One extra method returns method-code strings for a time range. Three
 * more support batched clearing: count rows before a date for given codes, fetch their ids with a
 * rows value, and pass those ids to deleteLogApiByIds.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogApiExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LogApiDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(LogApiExample example);

    int deleteByExample(LogApiExample example);

    int deleteByPrimaryKey(Long logId);

    int insert(LogApiEntity record);

    int insertSelective(LogApiEntity record);

    List<LogApiEntity> selectByEntity(PageRequest request);

    List<LogApiEntity> selectByExampleSelective(@Param("example") LogApiExample example, @Param("selective") LogApiEntity.Column ... selective);

    List<LogApiEntity> selectByExample(LogApiExample example);

    /**
     * Bound as "logId" rather than "id", matching this table's key name.
     */
    LogApiEntity selectByPrimaryKeySelective(@Param("logId") Long logId, @Param("selective") LogApiEntity.Column ... selective);

    LogApiEntity selectByPrimaryKey(Long logId);

    int updateByExampleSelective(@Param("record") LogApiEntity record, @Param("example") LogApiExample example);

    int updateByExample(@Param("record") LogApiEntity record, @Param("example") LogApiExample example);

    int updateByPrimaryKeySelective(LogApiEntity record);

    int updateByPrimaryKey(LogApiEntity record);

    LogApiEntity selectOneByExample(LogApiExample example);

    /**
     * Returns strings rather than entities; the three arguments are bound by name as methodCode,
     * startTime and endTime.
     */
    List<String> selectByMethodCode(@Param("methodCode") String methodCode,@Param("startTime") Date startTime,@Param("endTime") Date endTime);
	
	List<Long> selectDeleteLogApiBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code, @Param("rows")int rows);
	/**
	 * Uses the same date and code filters as the select above, without the rows value.
	 */
	long countDeleteLogApiBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code);
    int deleteLogApiByIds(@Param("idList") List<Long> idList);
}
