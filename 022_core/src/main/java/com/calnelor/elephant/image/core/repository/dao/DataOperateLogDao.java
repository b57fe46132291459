/*
 * Declares the MyBatis mapper for DataOperateLogEntity rows, with each method bound to the mapped
 * statement of the same name. Alongside the Example, primary-key and request-based
 * (countByEntity/selectByEntity) access, it declares WithBLOBs variants of select and update.
 * These variants are distinct statements, so the method a caller picks decides which SQL, and
 * which column set, runs.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.DataOperateLogEntity;
import com.calnelor.elephant.image.core.repository.model.DataOperateLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataOperateLogDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(DataOperateLogExample example);

    int deleteByExample(DataOperateLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(DataOperateLogEntity record);

    int insertSelective(DataOperateLogEntity record);

    List<DataOperateLogEntity> selectByExampleSelective(@Param("example") DataOperateLogExample example, @Param("selective") DataOperateLogEntity.Column ... selective);

    /**
     * In MyBatis Generator's naming, the plain selectByExample leaves large-object columns out and
     * this variant includes them. Callers that need those fields must use this method.
     */
    List<DataOperateLogEntity> selectByExampleWithBLOBs(DataOperateLogExample example);

    List<DataOperateLogEntity> selectByEntity(PageRequest baseRequest);
    List<DataOperateLogEntity> selectByExample(DataOperateLogExample example);

    DataOperateLogEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") DataOperateLogEntity.Column ... selective);

    DataOperateLogEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    /**
     * This is the large-object counterpart of updateByExample, so choosing the plain form writes a
     * different column set.
     */
    int updateByExampleWithBLOBs(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    int updateByExample(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    int updateByPrimaryKeySelective(DataOperateLogEntity record);

    /**
     * This is the large-object counterpart of updateByPrimaryKey, and it uses the same key taken
     * from the record.
     */
    int updateByPrimaryKeyWithBLOBs(DataOperateLogEntity record);

    int updateByPrimaryKey(DataOperateLogEntity record);

    DataOperateLogEntity selectOneByExample(DataOperateLogExample example);
}
