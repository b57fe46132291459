package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationDTO;
import lombok.Data;

/**
 * 关联关系
 */
@Data
public class TicketRelationDTO extends RelationDTO {


}
