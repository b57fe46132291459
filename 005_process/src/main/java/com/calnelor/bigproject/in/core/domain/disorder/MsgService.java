package com.calnelor.bigproject.in.core.domain.disorder;

import com.calnelor.bigproject.in.core.model.domain.BookkeepingStatusChangeMsg;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Messages to the bigproject in core services, each on its in.* queue.
 */
@Service
public class MsgService {

    /**
     * Queue names are hard-coded in each method, so renaming one must be matched by its listener.
     */
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /** 销项单变更消息. */
    public void sendSalesbillChangeMsg(String salesbillNo) {
        // Only the salesbill number is sent, not the bill itself.
        rabbitmqUtils.sendByDirectExchange("in.salesbillChangeQueue", salesbillNo);
    }

    /** 单据数据同步消息. */
    public void sendSynDataMsg(String salesbillNo) {
        rabbitmqUtils.sendByDirectExchange("in.synDataQueue", salesbillNo);
    }

    /** 解除协同锁定: the bill goes back to the platform unlocked. */
    public void unLockCoordination(SalesbillEntity salesbill) {
        // Unlike the other methods, this one sends the whole bill entity as the payload.
        rabbitmqUtils.sendByDirectExchange("in.unLockCoordinationQueue", salesbill);
    }

    /**
     * Sends a bookkeeping status change with the message object as the payload.
     */
    public void sendBookkeepingStateMsg(BookkeepingStatusChangeMsg msg) {
        rabbitmqUtils.sendByDirectExchange("in.bookkeepingStateQueue", msg);
    }
}
