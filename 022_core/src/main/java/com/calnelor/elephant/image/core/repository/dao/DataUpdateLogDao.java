/*
 * Declares the MyBatis mapper for data update log rows. It counts, deletes, inserts, selects and
 * updates DataUpdateLogEntity records, either by primary key, by a DataUpdateLogExample criteria
 * object, or by a request object. @Mapper marks it for MyBatis to supply the implementation, and
 * the @Param names are how the bound statements refer to multiple arguments.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.DataUpdateLogEntity;
import com.calnelor.elephant.image.core.repository.model.DataUpdateLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataUpdateLogDao extends BaseDao {
    /**
     * Counts using a BaseRequest rather than an Example, so the filtering depends on which request
     * fields its statement reads.
     */
    long countByEntity(BaseRequest request);
    long countByExample(DataUpdateLogExample example);
    int deleteByExample(DataUpdateLogExample example);
    // 根据主键删除
    int deleteByPrimaryKey(Long id);
    int insert(DataUpdateLogEntity record);
    // 插入
    int insertSelective(DataUpdateLogEntity record);
    // 分页查询实体
    List<DataUpdateLogEntity> selectByEntity(PageRequest entity);
    // 根据条件查询部分字段
    List<DataUpdateLogEntity> selectByExampleSelective(@Param("example") DataUpdateLogExample example, @Param("selective") DataUpdateLogEntity.Column ... selective);
    // 根据条件查询
    List<DataUpdateLogEntity> selectByExample(DataUpdateLogExample example);
    // 根据主键查询部分字段
    DataUpdateLogEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") DataUpdateLogEntity.Column ... selective);
    // 根据主键查询
    DataUpdateLogEntity selectByPrimaryKey(Long id);
    int updateByExampleSelective(@Param("record") DataUpdateLogEntity record, @Param("example") DataUpdateLogExample example);
    // 根据条件更新
    int updateByExample(@Param("record") DataUpdateLogEntity record, @Param("example") DataUpdateLogExample example);
    // 根据主键更新部分字段
    int updateByPrimaryKeySelective(DataUpdateLogEntity record);
    // 根据主键更新
    int updateByPrimaryKey(DataUpdateLogEntity record);
    /**
     * Returns a single entity, or null when nothing matches. With a single-object return, MyBatis
     * throws if the example matches more than one row.
     */
    DataUpdateLogEntity selectOneByExample(DataUpdateLogExample example);
}
