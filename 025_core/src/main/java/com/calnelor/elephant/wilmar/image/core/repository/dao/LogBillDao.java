/*
 * MyBatis mapper for LogBillEntity rows with only the standard methods: count, insert, select,
 * update and delete by id, by LogBillExample criteria, or by BaseRequest and PageRequest objects.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LogBillDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(LogBillExample example);

    int deleteByExample(LogBillExample example);

    int deleteByPrimaryKey(Long id);

    int insert(LogBillEntity record);

    int insertSelective(LogBillEntity record);

    List<LogBillEntity> selectByEntity(PageRequest request);

    List<LogBillEntity> selectByExampleSelective(@Param("example") LogBillExample example, @Param("selective") LogBillEntity.Column ... selective);

    List<LogBillEntity> selectByExample(LogBillExample example);

    LogBillEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") LogBillEntity.Column ... selective);

    LogBillEntity selectByPrimaryKey(Long id);

    /**
     * The entity is bound as "record" and the criteria as "example"; the int result is the
     * affected row count.
     */
    int updateByExampleSelective(@Param("record") LogBillEntity record, @Param("example") LogBillExample example);

    int updateByExample(@Param("record") LogBillEntity record, @Param("example") LogBillExample example);

    int updateByPrimaryKeySelective(LogBillEntity record);

    int updateByPrimaryKey(LogBillEntity record);

    /**
     * Null if no row matches; MyBatis throws if several do.
     */
    LogBillEntity selectOneByExample(LogBillExample example);
}
