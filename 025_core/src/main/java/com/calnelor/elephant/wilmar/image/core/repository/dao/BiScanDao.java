/*
 * MyBatis mapper for BiScanEntity rows, extending the shared BaseDao; MyBatis builds the
 * implementation and runs the mapped statement bound to each method name. Rows are counted, read,
 * updated or removed by primary key, by BiScanExample criteria, or by request objects: a
 * BaseRequest for counts and a PageRequest for listing.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.BiScanEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BiScanExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface BiScanDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(BiScanExample example);

    int deleteByExample(BiScanExample example);

    int deleteByPrimaryKey(Long id);

    int insert(BiScanEntity record);

    int insertSelective(BiScanEntity record);

    List<BiScanEntity> selectByEntity(PageRequest request);

    /**
     * The Column varargs are bound as "selective" beside "example", and those names must match the
     * mapped SQL.
     */
    List<BiScanEntity> selectByExampleSelective(@Param("example") BiScanExample example, @Param("selective") BiScanEntity.Column ... selective);

    List<BiScanEntity> selectByExample(BiScanExample example);

    BiScanEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") BiScanEntity.Column ... selective);

    BiScanEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") BiScanEntity record, @Param("example") BiScanExample example);

    int updateByExample(@Param("record") BiScanEntity record, @Param("example") BiScanExample example);

    int updateByPrimaryKeySelective(BiScanEntity record);

    int updateByPrimaryKey(BiScanEntity record);

    /**
     * MyBatis returns null when nothing matches and throws when more than one row matches.
     */
    BiScanEntity selectOneByExample(BiScanExample example);
}
