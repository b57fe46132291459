/*
 * MyBatis mapper over TicketDataEntity rows. It offers a count and a paged select by request
 * criteria, plus single-row read, insert, update and delete by ticketDataId.
 */
package com.calnelor.elephant.image.repository.dao;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.PageRequest;
import com.calnelor.elephant.image.repository.model.TicketDataEntity;
import com.calnelor.xplatdata.base.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/** Mapper of the legacy ticket data table, keyed by ticketDataId. */
@Mapper
public interface TicketDataDao extends BaseDao {
    long countByEntity(BaseRequest baseRequest);

    List<TicketDataEntity> selectByEntity(PageRequest baseRequest);

    TicketDataEntity selectByPrimaryKey(Long ticketDataId);

    /**
     * Insert, update and delete answer the number of rows affected.
     */
    int insertSelective(TicketDataEntity record);

    int updateByPrimaryKeySelective(TicketDataEntity record);

    int deleteByPrimaryKey(Long ticketDataId);
}
