/*
 * MyBatis mapper for DataOperateLogEntity rows: count, insert, select, update and delete by
 * primary key, by DataOperateLogExample criteria or by request objects. Besides the plain
 * statements, it has WithBLOBs variants for select-by-example and for updates by example and by
 * key. In MyBatis Generator naming, these are the statements that also cover large-object columns.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DataOperateLogDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(DataOperateLogExample example);

    int deleteByExample(DataOperateLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(DataOperateLogEntity record);

    int insertSelective(DataOperateLogEntity record);

    List<DataOperateLogEntity> selectByExampleSelective(@Param("example") DataOperateLogExample example, @Param("selective") DataOperateLogEntity.Column ... selective);

    /**
     * Use this instead of selectByExample when the large-object fields must be loaded.
     */
    List<DataOperateLogEntity> selectByExampleWithBLOBs(DataOperateLogExample example);

    List<DataOperateLogEntity> selectByEntity(PageRequest request);

    List<DataOperateLogEntity> selectByExample(DataOperateLogExample example);

    DataOperateLogEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") DataOperateLogEntity.Column ... selective);

    DataOperateLogEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    int updateByExampleWithBLOBs(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    int updateByExample(@Param("record") DataOperateLogEntity record, @Param("example") DataOperateLogExample example);

    int updateByPrimaryKeySelective(DataOperateLogEntity record);

    /**
     * Writes the record by key including the large-object fields; updateByPrimaryKey below is the
     * variant without them.
     */
    int updateByPrimaryKeyWithBLOBs(DataOperateLogEntity record);

    int updateByPrimaryKey(DataOperateLogEntity record);

    DataOperateLogEntity selectOneByExample(DataOperateLogExample example);

}
