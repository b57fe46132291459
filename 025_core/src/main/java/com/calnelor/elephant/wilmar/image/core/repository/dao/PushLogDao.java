/*
 * MyBatis mapper for PushLogEntity rows with only the standard methods: count by BaseRequest or
 * PushLogExample, plus insert, select, update and delete by id, by example criteria, or by
 * PageRequest listing.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.PushLogEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.PushLogExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PushLogDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(PushLogExample example);

    int deleteByExample(PushLogExample example);

    int deleteByPrimaryKey(Long id);

    int insert(PushLogEntity record);

    int insertSelective(PushLogEntity record);

    List<PushLogEntity> selectByEntity(PageRequest request);

    List<PushLogEntity> selectByExampleSelective(@Param("example") PushLogExample example, @Param("selective") PushLogEntity.Column ... selective);

    List<PushLogEntity> selectByExample(PushLogExample example);

    /**
     * The key is bound as "id" and the column varargs as "selective"; passing no columns gives an
     * empty array.
     */
    PushLogEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") PushLogEntity.Column ... selective);

    PushLogEntity selectByPrimaryKey(Long id);

    /**
     * Record and criteria are bound as "record" and "example"; the int result is the affected row
     * count.
     */
    int updateByExampleSelective(@Param("record") PushLogEntity record, @Param("example") PushLogExample example);

    int updateByExample(@Param("record") PushLogEntity record, @Param("example") PushLogExample example);

    int updateByPrimaryKeySelective(PushLogEntity record);

    int updateByPrimaryKey(PushLogEntity record);

    /**
     * Null when nothing matches; MyBatis throws when several rows match.
     */
    PushLogEntity selectOneByExample(PushLogExample example);
}
