package com.calnelor.elephant.image.core.facade.dto.commit;

import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.imagesaas.entity.Ticket;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A ticket commit by a user: the images whose tickets are committed (or, for an automatic commit,
 * the tickets and config already read), type 1 meaning "no return needed" with its back remark.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TicketCommitDto {
    private Long tenantId;
    private Long userId;
    private String userCode;
    private String userName;
    private List<Long> imageIds;
    private List<Ticket> ticketList;
    private TicketCommitConfig ticketCommitConfig;
    private Integer type;
    private String backRemark;
    private String ticketEntityCode;
    private String imageEntityCode;
}
