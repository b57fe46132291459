/*
 * Spring injects every AbstractBillNoticeService bean into the constructor, which indexes each by
 * the notice type it reports. choose then returns the handler for a requested type, or fails with
 * a BusinessException.
 */
package com.calnelor.elephant.image.core.domain.bill;

import com.google.common.collect.Maps;
import com.calnelor.elephant.image.core.business.application.config.common.enums.NoticeTypeEnum;
import com.calnelor.general.utils.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BillNoticeContext {

    private static final Logger log = LoggerFactory.getLogger(BillNoticeContext.class);

    private final Map<NoticeTypeEnum, AbstractBillNoticeService> strategyMap = Maps.newHashMap();

    public BillNoticeContext(List<AbstractBillNoticeService> billNoticeServices) {
        // When two services report the same type, the later one in the list replaces the earlier.
        billNoticeServices.forEach(billNoticeService -> strategyMap.put(billNoticeService.noticeType(), billNoticeService));
    }

    public AbstractBillNoticeService choose(NoticeTypeEnum noticeType){
        // An unregistered type throws instead of yielding null.
        return Optional.ofNullable(strategyMap.get(noticeType))
                .orElseThrow(() -> new BusinessException("not found configType [{}] AbstractBillNoticeService", noticeType));
    }
}
