/*
 * Writes and reads log tables through three DAOs: API call logs, MQ message logs and bill
 * status-change logs. Bill logs are built by one private builder that both insertLogBillData
 * overloads share, and they are read back newest first through one shared query builder.
 * retryInterfaces replays logged API calls through the methods registered in StartupListener,
 * taking the arguments from the JSON stored with each log. The two cleanup methods delete old API
 * and MQ rows in batches of pageSize until none are left.
 */
package com.calnelor.elephant.image.core.domain.log.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.log.StartupListener;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.log.LogService;
import com.calnelor.elephant.image.core.repository.dao.LogApiDao;
import com.calnelor.elephant.image.core.repository.dao.LogBillDao;
import com.calnelor.elephant.image.core.repository.dao.LogMqDao;
import com.calnelor.elephant.image.core.repository.model.LogApiEntity;
import com.calnelor.elephant.image.core.repository.model.LogBillEntity;
import com.calnelor.elephant.image.core.repository.model.LogBillExample;
import com.calnelor.elephant.image.core.repository.model.LogMqEntity;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @ Description ：日志处理接口层
 */
@Service
public class LogServiceImpl implements LogService {

    private Logger logger = LoggerFactory.getLogger(getClass());


    @Autowired
    private LogApiDao logApiDao;
    @Autowired
    private LogMqDao logMqDao;
    @Autowired
    private LogBillDao logBillDao;


    /**
     * @ Description：记录操作日志
     */
    @Override
    public boolean insertLog(LogApiEntity logApiEntity) {
        // insertSelective returns the affected row count, so any count above zero counts as
        // success.
        int i = logApiDao.insertSelective(logApiEntity);
        if (i > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @ Description：按方法反射对应接口
     */
    @Override
    public boolean retryInterfaces(List<LogApiEntity> logApiEntityList) {
        // Only entries whose methodCode is registered in StartupListener are replayed; the others
        // are skipped and make the result false.
        Map<String, StartupListener.Target> map = StartupListener.getRegMethods();
        boolean retried = true;
        for (LogApiEntity logApiEntity : logApiEntityList) {
            if (map.containsKey(logApiEntity.getMethodCode())) {
                StartupListener.Target target = map.get(logApiEntity.getMethodCode());
                // The stored params text is parsed as a JSON array. Each element is converted to
                // the generic type of the parameter at the same position, so the array order must
                // match the target method's signature.
                Object[] objects = JSON.parseArray(logApiEntity.getParams(), target.getMethod().getGenericParameterTypes()).toArray();
                // A failed retry is logged and the loop goes on, so one bad entry does not stop
                // the rest. The method returns false if any entry was not retried.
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


    /**
     * MQ日志表插入数据
     *
     * @param record
     */
    @Override
    public void insertLogMQData(LogMqEntity record) {
        // A null record is ignored and writes nothing.
        if (null == record) {
            return;
        }
        this.logMqDao.insertSelective(record);
    }

    /**
     * 发票状态变更日志表插入数据
     *
     * @param tenantId
     * @param billCode
     * @param origBillStatus
     * @param newBillStatus
     * @param remark
     * @param content
     * @param userId
     * @param userName
     */
    @Override
    public void insertLogBillData(Long tenantId, String billCode, String origBillStatus, String newBillStatus, String remark, JSONObject content, Long userId, String userName) {
        // Unlike the six-argument overload, this one lets any insert failure reach the caller.
        insertBillData(tenantId, billCode, origBillStatus, newBillStatus, remark, content, userId, userName);
    }

    /**
     * 发票状态变更日志表插入数据
     *
     * @param tenantId
     * @param billCode
     * @param origBillStatus
     * @param newBillStatus
     * @param remark
     * @param content
     */
    @Override
    public void insertLogBillData(Long tenantId, String billCode, String origBillStatus, String newBillStatus, String remark, JSONObject content) {
        // Failures are caught and logged here, so writing the bill log never breaks the caller's
        // flow. No user is given, so the row records user id 0 and an empty user name.
        try {
            insertBillData(tenantId, billCode, origBillStatus, newBillStatus, remark, content, 0L, "");
        } catch (Exception e) {
            logger.error("单据状态变更日志插入失败", e);
        }
    }

    private void insertBillData(Long tenantId, String billCode, String origBillStatus, String newBillStatus, String remark, JSONObject content, Long userId, String userName) {
        LogBillEntity billEntity = new LogBillEntity();
        billEntity.setTenantId(tenantId);
        billEntity.setBillCode(billCode);
        // isNumeric is false for null, for an empty string and for a signed value such as "-1", so
        // those leave the status field unset. "12", for example, is stored as 12.
        if (StringUtils.isNumeric(origBillStatus)) {
            billEntity.setOrigBillStatus(Integer.parseInt(origBillStatus));
        }
        if (StringUtils.isNumeric(newBillStatus)) {
            billEntity.setNewBillStatus(Integer.parseInt(newBillStatus));
        }
        billEntity.setRemark(remark);
        billEntity.setCreateUserId(userId);
        billEntity.setCreateUserName(userName);
        // The creation time is set here and not by the caller; the read queries sort on it.
        billEntity.setCreateTime(DateHelp.getNowDate());

        // Content is stored only when the JSON object has at least one key. Longer text is cut to
        // its first 4000 characters, so a 4500-character JSON keeps characters 0 to 3999 and can
        // end up as invalid JSON.
        if (null != content && content.size() > 0) {
            String str = content.toJSONString();
            billEntity.setContent(str);
            if (str.length() > 4000) {
                billEntity.setContent(str.substring(0, 4000));
            }
        }
        this.logBillDao.insertSelective(billEntity);
    }

    @Override
    public List<LogBillEntity> selectBillStatusOpLog(Long tenantId, String billCode, Integer newBillStatus) {
        return getBillOpLogList(tenantId, billCode, newBillStatus, null);
    }

    @Override
    public LogBillEntity selectBillStatusOpLogOne(Long tenantId, String billCode, Integer newBillStatus) {
        // The limit of one, together with the create_time desc ordering, makes this the most
        // recent matching log entry, or null when none match.
        List<LogBillEntity> billEntityList = getBillOpLogList(tenantId, billCode, newBillStatus, 1);
        if (CollectionUtils.isEmpty(billEntityList)) {
            return null;
        } else {
            return billEntityList.get(0);
        }
    }

    /**
     * Tenant and bill code are always filtered on. The status filter is added only when
     * newBillStatus is non-null. Any non-null limit caps the result at one row, and null leaves it
     * unbounded.
     */
    private List<LogBillEntity> getBillOpLogList(Long tenantId, String billCode, Integer newBillStatus, Integer limit) {
        LogBillExample example = new LogBillExample();
        LogBillExample.Criteria criteria = example.createCriteria();
        criteria.andTenantIdEqualTo(tenantId);
        criteria.andBillCodeEqualTo(billCode);
        if (null != newBillStatus) {
            criteria.andNewBillStatusEqualTo(newBillStatus);
        }
        if (null != limit) {
            example.setLimit(1);
        }
        example.setOrderByClause("create_time desc");
        return this.logBillDao.selectByExample(example);
    }

    @Override
    public void deleteLogApiByDateAgo(int day, String code, int pageSize) {
        // code is a comma-separated list, so "a,b" becomes ["a","b"]. When code is empty, an empty
        // list is passed to the DAO.
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(code)) {
            codeList = Arrays.asList(code.split(","));
        }
        // The cutoff date comes from DateHelp.getDataZero(day). Rows selected before it are
        // deleted.
        Date date = new Date(DateHelp.getDataZero(day));
        boolean flag = true;
        // Each pass selects at most pageSize ids and deletes them, so the next select reaches the
        // following batch. The loop ends on the first pass that finds no ids.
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
    public void deleteLogMqByDateAgo(int day, String code, int pageSize) {
        List<String> codeList = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(code)) {
            codeList = Arrays.asList(code.split(","));
        }
        // Same cutoff and batching as the API log cleanup, applied to the MQ log table.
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

    /**
     * 释放空间
     */
    @Override
    public void releaseSpace() {
        // Only the API log DAO is asked to release space; the MQ and bill log tables are not
        // touched here.
        logApiDao.releaseSpace();
    }


}
