/*
 * Writes log rows through PubSubLogDao and purges old ones in batches. The purge builds an
 * optional code filter and a cutoff date. It then alternates select-ids and delete-by-ids calls
 * until a select comes back empty.
 */
package com.calnelor.elephant.wilmar.image.core.domain.pubsublog.impl;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.pubsublog.PubSubLogService;
import com.calnelor.elephant.wilmar.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogEntity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PubSubLogServiceImpl implements PubSubLogService {

    @Autowired
    private PubSubLogDao pubSubLogDao;

    @Override
    public boolean insertLog(PubSubLogEntity pubSubLogEntity) {
        int i = pubSubLogDao.insertSelective(pubSubLogEntity);
        // Any positive affected-row count means success, and zero means nothing was inserted.
        if (i > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void deletePubSubLogByDateAgo(int day, String code, int pageSize) {
        // An empty list sends no code filter to the DAO. "A,B" becomes [A, B], and spaces around
        // the commas are kept.
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(code)) {
            codeList = Arrays.asList(code.split(","));
        }
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        // Each pass deletes at most pageSize ids older than the cutoff, so a large purge runs as
        // many small deletes.
        while (flag) {
            List<Long> idList = pubSubLogDao.selectDeleteLogBeforeDay(date, codeList, pageSize);
            if (ValidatorUtil.isNotEmpty(idList) && idList.size() > 0) {
                pubSubLogDao.deleteLogByIds(idList);
            } else {
                flag = false;
            }

        }

    }

}
