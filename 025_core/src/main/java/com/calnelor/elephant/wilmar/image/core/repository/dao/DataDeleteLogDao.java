/*
 * MyBatis mapper for DataDeleteLogEntity rows. It combines the standard key-, Example- and
 * request-based CRUD methods with a pair for clearing rows by id. selectDeleteLogBeforeDay filters
 * by a cutoff date and a list of codes and returns ids; unlike its namesake in
 * BillSerialNumberDao, it takes no rows value. deleteLogByIds takes such an id list, bound as
 * idList.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataDeleteLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataDeleteLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataDeleteLogDao extends BaseDao {
    /**
     * Counts take a BaseRequest, while selectByEntity takes a PageRequest.
     */
    long countByEntity(BaseRequest request);

    long countByExample(DataDeleteLogExample example);

    int deleteByExample(DataDeleteLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(DataDeleteLogEntity record);

    int insertSelective(DataDeleteLogEntity record);

    List<DataDeleteLogEntity> selectByEntity(PageRequest request);

    List<DataDeleteLogEntity> selectByExampleSelective(@Param("example") DataDeleteLogExample example, @Param("selective") DataDeleteLogEntity.Column ... selective);

    List<DataDeleteLogEntity> selectByExample(DataDeleteLogExample example);

    DataDeleteLogEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") DataDeleteLogEntity.Column ... selective);

    DataDeleteLogEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") DataDeleteLogEntity record, @Param("example") DataDeleteLogExample example);

    int updateByExample(@Param("record") DataDeleteLogEntity record, @Param("example") DataDeleteLogExample example);

    int updateByPrimaryKeySelective(DataDeleteLogEntity record);

    int updateByPrimaryKey(DataDeleteLogEntity record);

    /**
     * Null when nothing matches; MyBatis throws if the criteria match several rows.
     */
    DataDeleteLogEntity selectOneByExample(DataDeleteLogExample example);

    /**
     * 获取删除日志
     * @param dateTime
     * @param code
     * @return
     */
    List<Long> selectDeleteLogBeforeDay(@Param("dateTime") Date dateTime, @Param("code") List<String> code);

    /**
     * 根据条件删除日志
     * @param idList
     * @return
     */
    int deleteLogByIds(@Param("idList") List<Long> idList);

}
