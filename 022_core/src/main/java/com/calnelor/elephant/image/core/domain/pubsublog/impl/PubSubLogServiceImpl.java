/*
 * Spring service that writes pub/sub log rows through PubSubLogDao and purges old rows in batches.
 * The purge builds a code filter and a cutoff date once. It then loops: select up to pageSize ids
 * older than the cutoff, delete them, and select again, stopping when a select returns no ids.
 */
package com.calnelor.elephant.image.core.domain.pubsublog.impl;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.pubsublog.PubSubLogService;
import com.calnelor.elephant.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.image.core.repository.model.PubSubLogEntity;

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
        // insertSelective returns the affected row count, so success means at least one row was
        // written.
        int i = pubSubLogDao.insertSelective(pubSubLogEntity);
        if(i > 0){
            return true;
        }
        return false;
    }

    @Override
    public void deletePubSubLogByDateAgo(int day, String code, int pageSize) {
        // A blank code leaves the filter empty; "A,B" becomes the fixed-size list ["A","B"].
        List<String> codeList = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(code)){
            codeList = Arrays.asList(code.split(","));
        }
        // The cutoff is the millisecond value DateHelp.getDataZero returns for day.
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        // Each pass deletes at most pageSize ids, so the loop ends only once a select finds
        // nothing left to delete.
        while (flag){
            List<Long> idList = pubSubLogDao.selectDeleteLogBeforeDay(date, codeList, pageSize);
            if(ValidatorUtil.isNotEmpty(idList) && idList.size() > 0){
                pubSubLogDao.deleteLogByIds(idList);
            }else{
                flag = false;
            }
        }
    }
}
