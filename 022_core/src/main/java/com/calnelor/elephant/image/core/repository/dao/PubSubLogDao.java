/*
 * Declares the MyBatis mapper for PubSubLogEntity rows keyed by logId, with each method bound to
 * the mapped statement of the same name. Besides Example, key and request-based access,
 * selectDeleteLogBeforeDay returns a list of Long ids matching a date, a code list and a row
 * argument. deleteLogByIds then removes rows by such a list, so the ids from the first call can be
 * handed straight to the second.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.PubSubLogEntity;
import com.calnelor.elephant.image.core.repository.model.PubSubLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PubSubLogDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(PubSubLogExample example);

    int deleteByExample(PubSubLogExample example);

    int deleteByPrimaryKey(Long logId);

    int insert(PubSubLogEntity record);

    int insertSelective(PubSubLogEntity record);

    List<PubSubLogEntity> selectByEntity(PageRequest baseRequest);
    List<PubSubLogEntity> selectByExampleSelective(@Param("example") PubSubLogExample example, @Param("selective") PubSubLogEntity.Column ... selective);
    List<PubSubLogEntity> selectByExample(PubSubLogExample example);

    PubSubLogEntity selectByPrimaryKeySelective(@Param("logId") Long logId, @Param("selective") PubSubLogEntity.Column ... selective);

    PubSubLogEntity selectByPrimaryKey(Long logId);

    int updateByExampleSelective(@Param("record") PubSubLogEntity record, @Param("example") PubSubLogExample example);

    int updateByExample(@Param("record") PubSubLogEntity record, @Param("example") PubSubLogExample example);

    int updateByPrimaryKeySelective(PubSubLogEntity record);

    int updateByPrimaryKey(PubSubLogEntity record);

    PubSubLogEntity selectOneByExample(PubSubLogExample example);

    /**
     * The Java parameter number reaches the SQL as "rows", so code that edits the mapping must use
     * that name.
     */
    List<Long> selectDeleteLogBeforeDay(@Param("dateTime") Date dateTime, @Param("code") List<String> code, @Param("rows") int number);

    /**
     * Takes the ids under "idList" and returns the number of rows deleted as reported by MyBatis.
     */
    int deleteLogByIds(@Param("idList") List<Long> idList);
}
