/*
 * Declares the MyBatis mapper for LogApiEntity rows keyed by logId, with each method bound to the
 * mapped statement of the same name. Besides Example, key and request-based access, it has a
 * cleanup pair: selectDeleteLogApiBeforeDay returns a list of Long ids, and deleteLogApiByIds
 * accepts such a list. The select therefore runs first and feeds the delete. releaseSpace is a
 * separate statement that takes no arguments.
 */
package com.calnelor.elephant.image.core.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.image.core.repository.model.LogApiExample;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LogApiDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);
    long countByExample(LogApiExample example);

    int deleteByExample(LogApiExample example);

    int deleteByPrimaryKey(Long logId);

    int insert(LogApiEntity record);

    int insertSelective(LogApiEntity record);

    List<LogApiEntity> selectByEntity(PageRequest baseRequest);
    List<LogApiEntity> selectByExampleSelective(@Param("example") LogApiExample example, @Param("selective") LogApiEntity.Column ... selective);
    List<LogApiEntity> selectByExample(LogApiExample example);

    LogApiEntity selectByPrimaryKeySelective(@Param("logId") Long logId, @Param("selective") LogApiEntity.Column ... selective);

    LogApiEntity selectByPrimaryKey(Long logId);

    int updateByExampleSelective(@Param("record") LogApiEntity record, @Param("example") LogApiExample example);

    int updateByExample(@Param("record") LogApiEntity record, @Param("example") LogApiExample example);

    int updateByPrimaryKeySelective(LogApiEntity record);

    int updateByPrimaryKey(LogApiEntity record);

    LogApiEntity selectOneByExample(LogApiExample example);

    /**
     * The int argument is bound under the name "rows" and the code list under "code". Both are
     * available to the mapped SQL next to "dateTime".
     */
    List<Long> selectDeleteLogApiBeforeDay(@Param("dateTime") Date dateTime, @Param("code") List<String> code, @Param("rows") int number);

    /**
     * The list is bound as "idList", and the returned int is the row count MyBatis reports for the
     * delete.
     */
    int deleteLogApiByIds(@Param("idList") List<Long> idList);

    int releaseSpace();
}
