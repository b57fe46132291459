package com.calnelor.elephant.image.core.business.application.compare.bill.event;

import java.util.List;
import lombok.Getter;
import org.springframework.context.ApplicationEvent;

/** Compare bills of a tenant were committed by a user; the listener runs the bill compare. */
@Getter
public class CompareBillCommitEvent extends ApplicationEvent {
    private final Long tenantId;
    private final List<String> billCodes;
    private final Long userId;
    private final String userName;
    private final String userCode;

    public CompareBillCommitEvent(Object source, Long tenantId, List<String> billCodes, Long userId, String userName, String userCode) {
        // ApplicationEvent needs a source: a null source makes the constructor throw
        // IllegalArgumentException.
        super(source);
        this.tenantId = tenantId;
        // The list is kept by reference, so a listener sees later changes the publisher makes to
        // it.
        this.billCodes = billCodes;
        this.userId = userId;
        this.userName = userName;
        this.userCode = userCode;
    }
}
