/*
 * Serializable Lombok bean of ticket-commit switches held as strings, with defaults of "0" or "1".
 * It also holds the list of ticket types for auto-commit, which has no default and stays null
 * until set.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.ToString;

/**
 * Because the flags are Strings, setters accept any value, not only "0" or "1", and readers must
 * compare the text.
 */
@Data
@ToString
public class TicketCommitConfig implements Serializable {
    // 是否可添加附件
    private String attachEnable = "0";
    // 重复提交
    private String repeatCommitEnable = "1";
    //票据允许重新发送
    private String sendEnable = "1";
    // 异常票据是否允许提交
    private String exceptionEnable = "0";
    // 警告票据是否允许提交
    private String warningEnable = "1";
    //是否自动提交
    private String autoCommitEnable = "0";
    //异常票据是否允许自动提交
    private String autoCommitExceptionEnable = "0";
    //警告票据是否允许自动提交
    private String autoCommitWarningEnable = "0";
    //自动提交类型
    private List<String> autoCommitTicket;
    //全部单据提交
    private String allSheetCommitEnable = "0";
}
