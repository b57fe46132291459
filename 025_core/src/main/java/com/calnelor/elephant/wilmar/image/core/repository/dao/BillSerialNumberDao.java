/*
 * MyBatis mapper for BillSerialNumberEntity rows. It offers the standard count, insert, select,
 * update and delete methods by key, by Example criteria or by request objects, plus three id-based
 * methods for clearing rows against a cutoff date. selectDeleteLogBeforeDay yields only ids, which
 * fit the idList that deleteLogByIds takes, so rows can be cleared in batches.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillSerialNumberEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillSerialNumberExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BillSerialNumberDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(BillSerialNumberExample example);

    int deleteByExample(BillSerialNumberExample example);

    int deleteByPrimaryKey(Long id);

    /**
     * Insert, update and delete methods return the affected row count that MyBatis reports.
     */
    int insert(BillSerialNumberEntity record);

    int insertSelective(BillSerialNumberEntity record);

    List<BillSerialNumberEntity> selectByEntity(PageRequest request);

    List<BillSerialNumberEntity> selectByExampleSelective(@Param("example") BillSerialNumberExample example, @Param("selective") BillSerialNumberEntity.Column ... selective);

    List<BillSerialNumberEntity> selectByExample(BillSerialNumberExample example);

    /**
     * The key is bound as "id" and the columns as "selective" for the mapped SQL.
     */
    BillSerialNumberEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") BillSerialNumberEntity.Column ... selective);

    BillSerialNumberEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") BillSerialNumberEntity record, @Param("example") BillSerialNumberExample example);

    int updateByExample(@Param("record") BillSerialNumberEntity record, @Param("example") BillSerialNumberExample example);

    int updateByPrimaryKeySelective(BillSerialNumberEntity record);

    int updateByPrimaryKey(BillSerialNumberEntity record);

    BillSerialNumberEntity selectOneByExample(BillSerialNumberExample example);

    /**
     * 获取删除日志
     * @param dateTime
     * @return
     */
    List<Long> selectDeleteLogBeforeDay(@Param("dateTime") Date dateTime, @Param("rows")int rows);
    /**
     * Takes only the cutoff date, while selectDeleteLogBeforeDay above also takes a rows value and
     * returns ids rather than entities.
     */
    long countDeleteLogBeforeDay(@Param("dateTime") Date dateTime);

    /**
     * 根据条件删除日志
     * @param idList
     * @return
     */
    int deleteLogByIds(@Param("idList") List<Long> idList);
}
