package com.calnelor.elephant.wilmar.image.core.domain.ticket;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.Map;

/**
 * Contract for the detail child rows of a ticket; the caller resolves the entity class from a
 * ticket code first and passes it to the other calls.
 */
public interface TicketDetailService {


    /**
     * 根据发票code获取发票类class
     *
     * @param entityCode 发票code
     * @return Iclass
     */
    IEntityClass entityDetailClass(String entityCode);

    /**
     * 插入发票子表
     * @param entityClass 入参发票子表的class
     * @param jsonObject 子表json数据
     * @return number
     */
    Long insertTicketDetail(IEntityClass entityClass, Map<String, Object> jsonObject);


    /**
     * 查询发票子表
     *
     * @param entityClass 发票子表class
     * @param parentId 发票id
     * @return 发票子表数据
     */
    List<Map<String, Object>> selectTicketDetail(IEntityClass entityClass, Long parentId);


    /**
     * 删除发票子表
     *
     * @param entityClass 发票class
     * @param parentId 发票id
     * @return Integer
     */
    Integer deleteTicketDetail(IEntityClass entityClass, Long parentId);


    /**
     * 批量删除发票子表
     *
     * @param entityClass 发票class
     * @param longs ids
     * @return Integer
     */
    Integer deleteTicketDetail(IEntityClass entityClass, List<Long> longs);

    /**
     * 计算发票与明细对应关系
     *
     * @param entityClass 发票class
     * @param ticketId 发票id
     * @return Integer
     */
    Integer countTicketDetail(IEntityClass entityClass, Long ticketId);

}
