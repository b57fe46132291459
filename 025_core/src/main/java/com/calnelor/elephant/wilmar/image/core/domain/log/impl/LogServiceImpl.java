/*
 * Writes API-call, MQ and bill-status log rows through DAOs, replays logged API calls and purges
 * old log rows. Replay looks up each log's method code in the registry returned by
 * StartupListener.getRegMethods. It then invokes the registered method by reflection on its bean,
 * with arguments rebuilt from the stored JSON. Bill-status logs are read back newest first by
 * tenant and bill code. Each purge selects a batch of IDs older than a cutoff day, deletes them
 * and repeats until a select comes back empty.
 */
package com.calnelor.elephant.wilmar.image.core.domain.log.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.log.StartupListener;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.log.LogService;
import com.calnelor.elephant.wilmar.image.core.repository.dao.DataDeleteLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.dao.LogApiDao;
import com.calnelor.elephant.wilmar.image.core.repository.dao.LogBillDao;
import com.calnelor.elephant.wilmar.image.core.repository.dao.LogMqDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogBillExample;
import com.calnelor.elephant.wilmar.image.core.repository.model.LogMqEntity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LogServiceImpl implements LogService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private LogApiDao logApiDao;
    @Autowired
    private LogMqDao logMqDao;
    @Autowired
    private LogBillDao logBillDao;
    @Autowired
    private DataDeleteLogDao dataDeleteLogDao;

    @Override
    public boolean insertLog(LogApiEntity logApiEntity) {
        // True when insertSelective reports at least one inserted row.
        int rows = logApiDao.insertSelective(logApiEntity);
        if (rows > 0) {
            return true;
        }
        return false;
    }

    /**
     * Methods without a registered code are skipped and make the result false; params are parsed
     * as a JSON array matching the generic parameter types in order.
     */
    @Override
    public boolean retryInterfaces(List<LogApiEntity> logApiEntityList) {
        Map<String, StartupListener.Target> map = StartupListener.getRegMethods();
        // Starts true, so an empty list yields true. Any skipped or failed entry turns it false
        // for good, while later entries are still tried.
        boolean retried = true;
        for (LogApiEntity logApiEntity : logApiEntityList) {
            if (map.containsKey(logApiEntity.getMethodCode())) {
                StartupListener.Target target = map.get(logApiEntity.getMethodCode());
                // Element i of the stored params array is converted to the type of parameter i.
                // This parse runs outside the try, so an exception it throws leaves the method
                // instead of marking the entry failed.
                Object[] objects = JSON.parseArray(logApiEntity.getParams(), target.getMethod().getGenericParameterTypes()).toArray();
                // Invocation errors are logged and reported in the result, so one failing method
                // does not stop the others.
                try {
                    target.getMethod().invoke(target.getBean(), objects);
                } catch (Exception e) {
                    logger.error("重试失败", e);
                    retried = false;
                }
            } else {
                retried = false;
            }
        }
        return retried;
    }

    @Override
    public void insertLogMQData(LogMqEntity logMqEntity) {
        // A null entity is ignored without writing anything.
        if (null == logMqEntity) {
            return;
        }
        logMqDao.insertSelective(logMqEntity);
    }

    @Override
    public void insertLogBillData(Long tenantId, String billCode, Integer origBillStatus, Integer newBillStatus, String remark, JSONObject content, Long userId, String userName) {
        insertBillData(tenantId, billCode, origBillStatus, newBillStatus, remark, content, userId, userName);
    }

    @Override
    public void insertLogBillData(Long tenantId, String billCode, Integer origBillStatus, Integer newBillStatus, String remark, JSONObject content) {
        // Without a user, the row is written with user ID 0 and an empty user name.
        insertBillData(tenantId, billCode, origBillStatus, newBillStatus, remark, content, 0L, "");
    }

    private void insertBillData(Long tenantId, String billCode, Integer origBillStatus, Integer newBillStatus, String remark, JSONObject content, Long userId, String userName) {
        LogBillEntity billEntity = new LogBillEntity();
        billEntity.setTenantId(tenantId);
        billEntity.setBillCode(billCode);
        billEntity.setOrigBillStatus(origBillStatus);
        billEntity.setNewBillStatus(newBillStatus);
        billEntity.setRemark(remark);
        billEntity.setCreateUserId(userId);
        billEntity.setCreateUserName(userName);
        // Each row gets the current time as its creation time, which the readers below sort on.
        billEntity.setCreateTime(DateHelp.getNowDate());
        // Content stays unset when null or empty; otherwise the JSON text is stored, cut to its
        // first 4000 characters. A 4500-character document therefore keeps characters 0 to 3999
        // and is no longer complete JSON.
        if (null != content && content.size() > 0) {
            String str = content.toJSONString();
            billEntity.setContent(str);
            if (str.length() > 4000) {
                billEntity.setContent(str.substring(0, 4000));
            }
        }
        logBillDao.insertSelective(billEntity);
    }

    @Override
    public List<LogBillEntity> selectBillStatusOpLog(Long tenantId, String billCode, Integer newBillStatus) {
        // A null limit returns every matching row, newest first.
        return getBillOpLogList(tenantId, billCode, newBillStatus, null);
    }

    @Override
    public LogBillEntity selectBillStatusOpLogOne(Long tenantId, String billCode, Integer newBillStatus) {
        // With the limit set, the single row returned is the newest match.
        List<LogBillEntity> billEntityList = getBillOpLogList(tenantId, billCode, newBillStatus, 1);
        if (CollectionUtils.isEmpty(billEntityList)) {
            return null;
        }
        return billEntityList.get(0);
    }

    private List<LogBillEntity> getBillOpLogList(Long tenantId, String billCode, Integer newBillStatus, Integer limit) {
        LogBillExample example = new LogBillExample();
        // Tenant and bill code always filter; the new status filters only when it is given.
        LogBillExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andBillCodeEqualTo(billCode);
        if (null != newBillStatus) {
            criteria.andNewBillStatusEqualTo(newBillStatus);
        }
        if (null != limit) {
            // Any non-null limit caps the query at one row, whatever its value; the callers pass
            // only null or 1.
            example.setLimit(1);
        }
        example.setOrderByClause("create_time desc");
        return logBillDao.selectByExample(example);
    }

    @Override
    public void deleteLogApiByDateAgo(int day, String methodCode, int pageSize) {
        // methodCode is split on commas without trimming, so "a,b" gives ["a", "b"] while "a, b"
        // gives ["a", " b"]. A null or empty value leaves the list empty.
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(methodCode)) {
            codeList = Arrays.asList(methodCode.split(","));
        }
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        // Each pass selects at most pageSize IDs older than the cutoff and deletes them. The loop
        // ends only on a pass that finds none, so it relies on each delete removing the rows just
        // selected.
        while (flag) {
            List<Long> idList = logApiDao.selectDeleteLogApiBeforeDay(date, codeList, pageSize);
            if (ValidatorUtil.isNotEmpty(idList) && idList.size() > 0) {
                logApiDao.deleteLogApiByIds(idList);
            } else {
                flag = false;
            }
        }
    }


    @Override
    public void deleteLogMqByDateAgo(int day, String apiCode, int pageSize) {
        // Same comma splitting as the API-log purge, applied to MQ log codes.
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(apiCode)) {
            codeList = Arrays.asList(apiCode.split(","));
        }
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        while (flag) {
            List<Long> idList = logMqDao.selectDeleteLogMQBeforeDay(date, codeList, pageSize);
            if (ValidatorUtil.isNotEmpty(idList) && idList.size() > 0) {
                logMqDao.deleteLogMQByIds(idList);
            } else {
                flag = false;
            }
        }
    }

    @Override
    public void clearDeleteLogDateAgo(int day, String tableName, int pageSize) {
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(tableName)) {
            codeList = Arrays.asList(tableName.split(","));
        }
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        while (flag) {
            // Unlike the other purges, pageSize is not passed to the select, so the batch size is
            // set by the DAO query; the codes here are table names.
            List<Long> idList = dataDeleteLogDao.selectDeleteLogBeforeDay(date, codeList);
            if (ValidatorUtil.isNotEmpty(idList) && idList.size() > 0) {
                dataDeleteLogDao.deleteLogByIds(idList);
            } else {
                flag = false;
            }
        }
    }

}
