/*
 * Builds MessageSender objects for borrowing reminders and batch-task notices. buildSender fills a
 * new MessageContract with the app id from the message settings, the receivers and the template
 * parameters. It then hands the contract to the constant's chooseTemplate, which stamps the
 * constant's code as the group code and wraps the contract together with the constant. Each call
 * makes its own contract, so senders built from the same constant share no state.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.messgae.MessageContract;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.MessageSender;
import com.calnelor.elephant.archives.core.business.util.SettingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public enum MessageSelectEnum {
    EXPIRE_RETURN_USER("return_remind", "借阅资料快到期提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            // Every constant does the same with its own code: set it as the group code, then pass
            // itself and the contract to MessageSender.
            messageContract.setGroupCode(EXPIRE_RETURN_USER.code);
            return new MessageSender(EXPIRE_RETURN_USER, messageContract);
        }
    },
    OVERDUE_BORROW_USER("overdue_remind_borrower", "借阅资料未归还逾期提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(OVERDUE_BORROW_USER.code);
            return new MessageSender(OVERDUE_BORROW_USER, messageContract);
        }
    },
    PENDING_GRANT_ADMIN("pending_authorized", "借阅申请单待授权提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(PENDING_GRANT_ADMIN.code);
            return new MessageSender(PENDING_GRANT_ADMIN, messageContract);
        }
    },
    PENDING_APPROVAL_ADMIN("pending_approval", "借阅申请单待审批提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(PENDING_APPROVAL_ADMIN.code);
            return new MessageSender(PENDING_APPROVAL_ADMIN, messageContract);
        }
    },
    OVERDUE_ADMIN("overdue_remind", "管理员催还借阅人逾期提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(OVERDUE_ADMIN.code);
            return new MessageSender(OVERDUE_ADMIN, messageContract);
        }
    },
    PAPER_RECEIVE_NOTICE("paper_receive_notice", "纸质档案一键接收任务提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(PAPER_RECEIVE_NOTICE.code);
            return new MessageSender(PAPER_RECEIVE_NOTICE, messageContract);
        }
    },
    FILING_NOTICE("filing_notice", "电子档案一键归档任务提醒") {
        @Override
        protected MessageSender chooseTemplate(MessageContract messageContract) {
            messageContract.setGroupCode(FILING_NOTICE.code);
            return new MessageSender(FILING_NOTICE, messageContract);
        }
    };

    /**
     * Used as the contract's group code by chooseTemplate; name is returned only by getName.
     */
    private final String code;
    private final String name;

    MessageSelectEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    // select template by condition
    protected abstract MessageSender chooseTemplate(MessageContract messageContract);

    /**
     * A single receiver is wrapped with Collections.singletonList, which is immutable, so the
     * contract's user id list cannot be added to; a null id gives a one-element list holding null.
     */
    public MessageSender buildSender(Long receiveUserId, Map<String, String> params) {
        return buildSender(Collections.singletonList(receiveUserId), params);
    }

    /**
     * The group code is not set here; chooseTemplate sets it last, after the app id, the users and
     * the params.
     */
    public MessageSender buildSender(List<Long> receiveUserIds, Map<String, String> params) {
        MessageContract messageContract = new MessageContract();
        messageContract.setAppId(SettingUtils.getMessageSettings().getAppId());
        messageContract.setUserIds(receiveUserIds);
        messageContract.setParam(params);
        return chooseTemplate(messageContract);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
