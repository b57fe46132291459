/*
 * Declares the MyBatis mapper for BillSerialNumberEntity rows, with each method bound to the
 * mapped statement of the same name. Besides the usual Example and primary-key methods, it offers
 * a request-based pair, countByEntity and selectByEntity, whose filtering depends on which request
 * properties the mapped SQL reads.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.BillSerialNumberEntity;
import com.calnelor.elephant.image.core.repository.model.BillSerialNumberExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BillSerialNumberDao extends BaseDao {
    /**
     * The count takes a BaseRequest while the matching select takes a PageRequest, so the two are
     * separate statements that can apply different conditions.
     */
    long countByEntity(BaseRequest baseRequest);
    long countByExample(BillSerialNumberExample example);

    int deleteByExample(BillSerialNumberExample example);

    int deleteByPrimaryKey(Long id);

    int insert(BillSerialNumberEntity record);

    int insertSelective(BillSerialNumberEntity record);

    List<BillSerialNumberEntity> selectByEntity(PageRequest baseRequest);
    List<BillSerialNumberEntity> selectByExampleSelective(@Param("example") BillSerialNumberExample example, @Param("selective") BillSerialNumberEntity.Column ... selective);
    List<BillSerialNumberEntity> selectByExample(BillSerialNumberExample example);

    BillSerialNumberEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") BillSerialNumberEntity.Column ... selective);

    BillSerialNumberEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") BillSerialNumberEntity record, @Param("example") BillSerialNumberExample example);

    int updateByExample(@Param("record") BillSerialNumberEntity record, @Param("example") BillSerialNumberExample example);

    int updateByPrimaryKeySelective(BillSerialNumberEntity record);

    int updateByPrimaryKey(BillSerialNumberEntity record);

    /**
     * Returns null on no match, and MyBatis throws if more than one row matches.
     */
    BillSerialNumberEntity selectOneByExample(BillSerialNumberExample example);
}
