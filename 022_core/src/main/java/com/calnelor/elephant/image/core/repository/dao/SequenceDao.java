/*
 * Declares the MyBatis mapper for SequenceEntity rows, with each method bound to the mapped
 * statement of the same name. It declares no primary-key methods, so rows are found and changed
 * only through a SequenceExample or the request-based countByEntity and selectByEntity.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.SequenceEntity;
import com.calnelor.elephant.image.core.repository.model.SequenceExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SequenceDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(SequenceExample example);

    int deleteByExample(SequenceExample example);

    int insert(SequenceEntity record);

    int insertSelective(SequenceEntity record);

    List<SequenceEntity> selectByEntity(PageRequest baseRequest);
    List<SequenceEntity> selectByExampleSelective(@Param("example") SequenceExample example, @Param("selective") SequenceEntity.Column ... selective);
    List<SequenceEntity> selectByExample(SequenceExample example);

    /**
     * Without a key-based update, the Example alone decides which rows change. An Example that
     * matches several rows updates all of them.
     */
    int updateByExampleSelective(@Param("record") SequenceEntity record, @Param("example") SequenceExample example);

    int updateByExample(@Param("record") SequenceEntity record, @Param("example") SequenceExample example);

    /**
     * Returns null on no match, and MyBatis throws if more than one row matches.
     */
    SequenceEntity selectOneByExample(SequenceExample example);
}
