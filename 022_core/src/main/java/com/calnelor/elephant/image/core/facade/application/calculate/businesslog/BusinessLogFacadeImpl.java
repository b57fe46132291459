/*
 * Passes business log writes, reads and deletes to the log service. Inserts convert the log to a
 * map first. Deletion by id works through the lookup: every log returned for the id is deleted one
 * at a time by its own id.
 */
package com.calnelor.elephant.image.core.facade.application.calculate.businesslog;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.businesslog.service.BusinessLogService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BusinessLog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BusinessLogFacadeImpl implements BusinessLogFacade {

    private static final Logger log = LoggerFactory.getLogger(BusinessLogFacadeImpl.class);

    private final BusinessLogService businessLogService;

    @Override
    public Long insertBusinessLog(BusinessLog businessLog) {
        // An empty log is not sent on, and 0 is returned in place of an id.
        if (ValidatorUtil.isEmpty(businessLog)) {
            return 0L;
        }
        return businessLogService.insertBusinessLog(businessLog.toOQSMap());
    }

    @Override
    public List<BusinessLog> selectById(Long id) {
        return businessLogService.selectById(id);
    }

    @Override
    public boolean deleteById(Long id) {
        List<BusinessLog> businessLogList = selectById(id);
        // A null or empty lookup deletes nothing.
        if (businessLogList != null && businessLogList.size() > 0) {
            for (int i = 0; i < businessLogList.size(); i++) {
                BusinessLog businessLog = businessLogList.get(i);
                businessLogService.deleteById(businessLog.getId());
            }
        }
        // True is returned whether or not any log matched, and the service's delete results are
        // not read.
        return true;
    }

    public BusinessLogFacadeImpl(BusinessLogService businessLogService) {
        this.businessLogService = businessLogService;
    }
}
