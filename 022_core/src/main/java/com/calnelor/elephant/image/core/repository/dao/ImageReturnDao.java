/*
 * Declares the MyBatis mapper for ImageReturnEntity rows keyed by a Long id, with each method
 * bound to the mapped statement of the same name. Reads and writes go through an
 * ImageReturnExample or the key. A request-based pair, countByEntity and selectByEntity, filters
 * on request properties instead.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.ImageReturnEntity;
import com.calnelor.elephant.image.core.repository.model.ImageReturnExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ImageReturnDao extends BaseDao {
    /**
     * Takes a BaseRequest, while selectByEntity takes a PageRequest, and MyBatis resolves the
     * filter values from the request's own properties.
     */
    long countByEntity(BaseRequest baseRequest);
    long countByExample(ImageReturnExample example);

    int deleteByExample(ImageReturnExample example);

    int deleteByPrimaryKey(Long id);

    int insert(ImageReturnEntity record);

    int insertSelective(ImageReturnEntity record);

    List<ImageReturnEntity> selectByEntity(PageRequest baseRequest);
    List<ImageReturnEntity> selectByExampleSelective(@Param("example") ImageReturnExample example, @Param("selective") ImageReturnEntity.Column ... selective);
    List<ImageReturnEntity> selectByExample(ImageReturnExample example);

    ImageReturnEntity selectByPrimaryKeySelective(@Param("id") Long id, @Param("selective") ImageReturnEntity.Column ... selective);

    ImageReturnEntity selectByPrimaryKey(Long id);

    int updateByExampleSelective(@Param("record") ImageReturnEntity record, @Param("example") ImageReturnExample example);

    int updateByExample(@Param("record") ImageReturnEntity record, @Param("example") ImageReturnExample example);

    int updateByPrimaryKeySelective(ImageReturnEntity record);

    int updateByPrimaryKey(ImageReturnEntity record);

    /**
     * Returns null on no match, and MyBatis throws when more than one row matches.
     */
    ImageReturnEntity selectOneByExample(ImageReturnExample example);
}
