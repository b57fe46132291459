/*
 * Declares the MyBatis mapper for FileTransformRetryEntity rows, with each method bound to the
 * mapped statement of the same name. The primary key is a Long called retryId rather than id. Rows
 * are reached by that key or through a FileTransformRetryExample filter.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.image.core.repository.model.FileTransformRetryEntity;
import com.calnelor.elephant.image.core.repository.model.FileTransformRetryExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface FileTransformRetryDao extends BaseDao {
    long countByExample(FileTransformRetryExample example);

    int deleteByExample(FileTransformRetryExample example);

    /**
     * With one unannotated parameter, MyBatis passes the Long as the sole value, so the mapped SQL
     * can bind it under any placeholder name.
     */
    int deleteByPrimaryKey(Long retryId);

    int insert(FileTransformRetryEntity record);

    int insertSelective(FileTransformRetryEntity record);

    List<FileTransformRetryEntity> selectByExampleSelective(@Param("example") FileTransformRetryExample example, @Param("selective") FileTransformRetryEntity.Column ... selective);

    List<FileTransformRetryEntity> selectByExample(FileTransformRetryExample example);

    /**
     * Here two parameters are present, so the mapped SQL must refer to the key as "retryId" and to
     * the column array as "selective".
     */
    FileTransformRetryEntity selectByPrimaryKeySelective(@Param("retryId") Long retryId, @Param("selective") FileTransformRetryEntity.Column ... selective);

    FileTransformRetryEntity selectByPrimaryKey(Long retryId);

    int updateByExampleSelective(@Param("record") FileTransformRetryEntity record, @Param("example") FileTransformRetryExample example);

    int updateByExample(@Param("record") FileTransformRetryEntity record, @Param("example") FileTransformRetryExample example);

    int updateByPrimaryKeySelective(FileTransformRetryEntity record);

    int updateByPrimaryKey(FileTransformRetryEntity record);

    FileTransformRetryEntity selectOneByExample(FileTransformRetryExample example);
}
