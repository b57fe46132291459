/*
 * Declares the MyBatis mapper for BatchTaskEntity rows keyed by a Long id, and MyBatis builds its
 * implementation so that each method runs the mapped statement with the same name. Rows are
 * reached either through a BatchTaskExample filter or through the key.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.elephant.image.core.repository.model.BatchTaskExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BatchTaskDao extends BaseDao {
    long countByExample(BatchTaskExample example);

    int deleteByExample(BatchTaskExample example);

    int deleteByPrimaryKey(Long id);

    int insert(BatchTaskEntity record);

    int insertSelective(BatchTaskEntity record);

    List<BatchTaskEntity> selectByExampleSelective(@Param("example") BatchTaskExample example, @Param("selective") BatchTaskEntity.Column ... selective);

    List<BatchTaskEntity> selectByExample(BatchTaskExample example);

    BatchTaskEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") BatchTaskEntity.Column ... selective);

    /**
     * MyBatis returns null when no row has the given id.
     */
    BatchTaskEntity selectByPrimaryKey(Long id);

    /**
     * Both arguments need the names "record" and "example", because the mapped SQL refers to them
     * only through those names.
     */
    int updateByExampleSelective(@Param("record") BatchTaskEntity record, @Param("example") BatchTaskExample example);

    int updateByExample(@Param("record") BatchTaskEntity record, @Param("example") BatchTaskExample example);

    int updateByPrimaryKeySelective(BatchTaskEntity record);

    int updateByPrimaryKey(BatchTaskEntity record);

    BatchTaskEntity selectOneByExample(BatchTaskExample example);
}
