/*
 * MyBatis mapper for PubSubLogEntity rows keyed by logId, with the standard key-, Example- and
 * request-based CRUD methods. selectDeleteLogBeforeDay and countDeleteLogBeforeDay share the
 * cutoff-date and code-list filters. The select also takes a rows value and returns ids, and those
 * ids fit the idList of deleteLogByIds.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PubSubLogDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(PubSubLogExample example);

    int deleteByExample(PubSubLogExample example);

    int deleteByPrimaryKey(Long logId);

    int insert(PubSubLogEntity record);

    int insertSelective(PubSubLogEntity record);

    List<PubSubLogEntity> selectByEntity(PageRequest request);

    List<PubSubLogEntity> selectByExampleSelective(@Param("example") PubSubLogExample example, @Param("selective") PubSubLogEntity.Column ... selective);

    List<PubSubLogEntity> selectByExample(PubSubLogExample example);

    /**
     * The key is bound as "logId", not "id" as in some other mappers here.
     */
    PubSubLogEntity selectByPrimaryKeySelective(@Param("logId") Long logId, @Param("selective") PubSubLogEntity.Column ... selective);

    PubSubLogEntity selectByPrimaryKey(Long logId);

    int updateByExampleSelective(@Param("record") PubSubLogEntity record, @Param("example") PubSubLogExample example);

    int updateByExample(@Param("record") PubSubLogEntity record, @Param("example") PubSubLogExample example);

    int updateByPrimaryKeySelective(PubSubLogEntity record);

    int updateByPrimaryKey(PubSubLogEntity record);

    /**
     * Null when no row matches; MyBatis throws when more than one does.
     */
    PubSubLogEntity selectOneByExample(PubSubLogExample example);
	
	/**
	 * Shares its name with methods in BillSerialNumberDao and DataDeleteLogDao but has its own
	 * parameter set: date, codes and rows.
	 */
	List<Long> selectDeleteLogBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code, @Param("rows")int rows);
	long countDeleteLogBeforeDay(@Param("dateTime") Date dateTime,@Param("code") List<String> code);
    int deleteLogByIds(@Param("idList") List<Long> idList);
}
