package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.image.core.repository.model.LogBillExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * Declares the MyBatis mapper for LogBillEntity rows keyed by a Long id, with each method bound to
 * the mapped statement of the same name. Access goes through a LogBillExample, the key, or the
 * request-based countByEntity and selectByEntity. Single-entity methods return null when nothing
 * matches.
 */
@Mapper
public interface LogBillDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(LogBillExample example);

    int deleteByExample(LogBillExample example);

    int deleteByPrimaryKey(Long id);

    int insert(LogBillEntity record);

    int insertSelective(LogBillEntity record);

    /**
     * The only parameter is unannotated, so the mapped SQL reads the PageRequest's properties by
     * name.
     */
    List<LogBillEntity> selectByEntity(PageRequest baseRequest);
    List<LogBillEntity> selectByExampleSelective(@Param("example") LogBillExample example, @Param("selective") LogBillEntity.Column ... selective);
    List<LogBillEntity> selectByExample(LogBillExample example);

    LogBillEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") LogBillEntity.Column ... selective);

    LogBillEntity selectByPrimaryKey(Long id);

    /**
     * The names "record" and "example" let the mapped SQL reach the values to write and the filter
     * separately.
     */
    int updateByExampleSelective(@Param("record") LogBillEntity record, @Param("example") LogBillExample example);

    int updateByExample(@Param("record") LogBillEntity record, @Param("example") LogBillExample example);

    int updateByPrimaryKeySelective(LogBillEntity record);

    int updateByPrimaryKey(LogBillEntity record);

    LogBillEntity selectOneByExample(LogBillExample example);
}
