/*
 * Commit flow for the tenant code in its Dispatch annotation that hands the whole request to
 * BillDataService under a per-user Redis lock. process takes the lock keyed by the user id and
 * copies the request into BaseBillCommitRequestBean through a JSON round trip. It then passes the
 * bean with the user's tenant id, id, name and tenant code, and releases the lock in a finally
 * block. A second submission by the same user while the lock is held gets a failed response
 * instead of running alongside the first.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process.commit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.controller.billdata.process.GetTicketListProcess;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillDataService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BaseBillCommitRequestBean;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单据资料 提交Process
 */
@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarBillDataCommitProcess extends BillDataCommitProcess {

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;
    @Autowired
    private ImageService imageService;

    @Autowired
    private GetTicketListProcess getTicketListProcess;

    @Autowired
    private RedisUtils redisUtils;


    @Autowired
    private BillDataService billDataService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // The key contains only the user id, so two commits from one user exclude each other while
        // different user ids never share a lock; the same string is also used as the lock value.
        String lockKey = "billCommit:userId:" + authorizedUser.getId();
        try {
            // A false result means the key is already held. A thrown exception also returns early
            // with a retry message. In both cases the second try is never entered, so this request
            // never releases a lock it did not take.
            boolean flag = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 30000, 1, 0L);
            //已有提交在进行
            if (!flag) {
                return CommonResponse.failed("请等待上一个提交操作完成");
            }

        } catch (Exception e) {
            return CommonResponse.failed("系统异常，请重试");
        }

        try {
            // A logging failure is swallowed so that a problem serializing the debug line cannot
            // abort the commit.
            try {
                logger.debug("提交参数:{}", JSONObject.toJSONString(request));
            } catch (Exception e) {
                logger.info("提交日志异常!");
            }
            // The fastjson serialize-and-parse round trip copies the request into the service's
            // bean type by matching property names; properties the bean lacks are dropped.
            String msg = JSON.toJSONString(request);
            BaseBillCommitRequestBean requestBean = JSON.parseObject(msg, BaseBillCommitRequestBean.class);
            // The service builds the result JSON itself, so the counts returned to the caller come
            // from there rather than from this class.
            JSONObject result = billDataService.billDataCommit(requestBean, authorizedUser.getTenantId(), authorizedUser.getId(), authorizedUser.getUsername(), authorizedUser.getTenantCode());

            return CommonResponse.ok("成功", result);
        } finally {
            // Release runs whether the commit returns or throws, using the same key and value
            // given when the lock was taken.
            redisUtils.releaseDistributedLock(lockKey, lockKey);

        }
    }

}
