/*
 * Declares the MyBatis mapper for AllElectricVoucherEntity rows, and MyBatis supplies its
 * implementation so that each method runs the mapped statement with the same name. Callers pass an
 * AllElectricVoucherExample for filtered count, select, update and delete, or a Long id for
 * key-based access.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherEntity;
import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface AllElectricVoucherDao extends BaseDao {
    long countByExample(AllElectricVoucherExample example);

    int deleteByExample(AllElectricVoucherExample example);

    int deleteByPrimaryKey(Long id);

    int insert(AllElectricVoucherEntity record);

    int insertSelective(AllElectricVoucherEntity record);

    List<AllElectricVoucherEntity> selectByExampleSelective(@Param("example") AllElectricVoucherExample example, @Param("selective") AllElectricVoucherEntity.Column ... selective);

    List<AllElectricVoucherEntity> selectByExample(AllElectricVoucherExample example);

    AllElectricVoucherEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") AllElectricVoucherEntity.Column ... selective);

    AllElectricVoucherEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") AllElectricVoucherEntity record, @Param("example") AllElectricVoucherExample example);

    int updateByExample(@Param("record") AllElectricVoucherEntity record, @Param("example") AllElectricVoucherExample example);

    int updateByPrimaryKeySelective(AllElectricVoucherEntity record);

    int updateByPrimaryKey(AllElectricVoucherEntity record);

    /**
     * With a single-entity return type, MyBatis returns null when nothing matches and throws when
     * the Example matches more than one row.
     */
    AllElectricVoucherEntity selectOneByExample(AllElectricVoucherExample example);
}
