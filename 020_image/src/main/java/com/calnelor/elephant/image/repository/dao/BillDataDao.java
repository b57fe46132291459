/*
 * MyBatis mapper over BillDataEntity rows. It offers a count and a paged select by request
 * criteria, plus single-row read, insert, update and delete by billDataId.
 */
package com.calnelor.elephant.image.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.repository.model.BillDataEntity;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/** Mapper of the legacy bill data table, keyed by billDataId. */
@Mapper
public interface BillDataDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);

    List<BillDataEntity> selectByEntity(PageRequest baseRequest);

    BillDataEntity selectByPrimaryKey(Long billDataId);

    /**
     * Insert, update and delete answer the number of rows affected.
     */
    int insertSelective(BillDataEntity record);

    int updateByPrimaryKeySelective(BillDataEntity record);

    int deleteByPrimaryKey(Long billDataId);
}
