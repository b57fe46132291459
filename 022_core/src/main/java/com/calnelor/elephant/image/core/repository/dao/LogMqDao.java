/*
 * Declares the MyBatis mapper for LogMqEntity rows keyed by mqId, with each method bound to the
 * mapped statement of the same name. It offers Example, key and request-based access. It also has
 * a cleanup pair in which selectDeleteLogMQBeforeDay returns Long ids that deleteLogMQByIds can
 * take directly, so the two are called in that order.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.LogMqEntity;
import com.calnelor.elephant.image.core.repository.model.LogMqExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LogMqDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(LogMqExample example);

    int deleteByExample(LogMqExample example);

    int deleteByPrimaryKey(Long mqId);

    int insert(LogMqEntity record);

    int insertSelective(LogMqEntity record);

    List<LogMqEntity> selectByEntity(PageRequest baseRequest);
    List<LogMqEntity> selectByExampleSelective(@Param("example") LogMqExample example, @Param("selective") LogMqEntity.Column ... selective);
    List<LogMqEntity> selectByExample(LogMqExample example);

    LogMqEntity selectByPrimaryKeySelective(@Param("mqId") Long mqId, @Param("selective") LogMqEntity.Column ... selective);

    LogMqEntity selectByPrimaryKey(Long mqId);

    int updateByExampleSelective(@Param("record") LogMqEntity record, @Param("example") LogMqExample example);

    int updateByExample(@Param("record") LogMqEntity record, @Param("example") LogMqExample example);

    int updateByPrimaryKeySelective(LogMqEntity record);

    int updateByPrimaryKey(LogMqEntity record);

    LogMqEntity selectOneByExample(LogMqExample example);

    /**
     * dateTime, the code list and the int are bound as "dateTime", "code" and "rows". The int
     * parameter is named number in Java but the SQL sees it only as "rows".
     */
    List<Long> selectDeleteLogMQBeforeDay(@Param("dateTime") Date dateTime, @Param("code") List<String> code, @Param("rows") int number);

    /**
     * Receives the id list under the name "idList" and returns the row count MyBatis reports.
     */
    int deleteLogMQByIds(@Param("idList") List<Long> idList);
}
