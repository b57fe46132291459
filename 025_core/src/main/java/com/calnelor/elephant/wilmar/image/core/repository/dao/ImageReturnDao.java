/*
 * MyBatis mapper for ImageReturnEntity rows whose primary key is the Long imageReturnId. It offers
 * the standard count, insert, select, update and delete methods by key, by ImageReturnExample
 * criteria or by request objects.
 */
package com.calnelor.elephant.wilmar.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ImageReturnDao extends BaseDao {
    long countByEntity(BaseRequest request);

    long countByExample(ImageReturnExample example);

    int deleteByExample(ImageReturnExample example);

    int deleteByPrimaryKey(Long imageReturnId);

    int insert(ImageReturnEntity record);

    int insertSelective(ImageReturnEntity record);

    List<ImageReturnEntity> selectByEntity(PageRequest request);

    List<ImageReturnEntity> selectByExampleSelective(@Param("example") ImageReturnExample example, @Param("selective") ImageReturnEntity.Column ... selective);

    List<ImageReturnEntity> selectByExample(ImageReturnExample example);

    /**
     * The key argument is named imageReturnId in Java but bound as "id", so the mapped SQL must
     * refer to id.
     */
    ImageReturnEntity selectByPrimaryKeySelective(@Param("id") Long imageReturnId, @Param("selective") ImageReturnEntity.Column ... selective);

    ImageReturnEntity selectByPrimaryKey(Long imageReturnId);

    int updateByExampleSelective(@Param("record") ImageReturnEntity record, @Param("example") ImageReturnExample example);

    int updateByExample(@Param("record") ImageReturnEntity record, @Param("example") ImageReturnExample example);

    int updateByPrimaryKeySelective(ImageReturnEntity record);

    int updateByPrimaryKey(ImageReturnEntity record);

    /**
     * Yields null for no match, and MyBatis fails when more than one row matches.
     */
    ImageReturnEntity selectOneByExample(ImageReturnExample example);
}
