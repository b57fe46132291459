/*
 * Checks that an invoice remark contains the tenant's required remark keywords. It runs only when
 * SettingsCommon.isNeedCheck accepts the ticket code and invoice type against the ticket codes in
 * the system config's RemarkWhitelistSettings. It fetches the type _2 whitelist keywords from
 * towerService by tenant, purchaser and seller tax numbers and system origin. An empty whitelist
 * passes and a blank remark fails. Otherwise the remark must satisfy every whitelist entry. Any
 * exception is logged and reported as a fixed message.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.RemarkWhitelistSettings;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.SettingsCommon;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.WhitelistKeyWordTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.TowerService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jetbrick.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 备注信息白名单校验
 */
@Component
public class TicketRemarkWhitelistCheck extends TicketCheck {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(TicketRemarkWhitelistCheck.class);

    /**
     * 校验代码
     */
    public static final String CHECK_CODE = "remark_whitelist_check";

    /**
     * 铁塔服务
     */
    private final TowerService towerService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        // The default keeps userConfig non-null for the display-text lookups further down.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Which ticket kinds are checked comes from the system config, not the user config.
        RemarkWhitelistSettings settings = systemConfig.getSettings(RemarkWhitelistSettings.class);
        if (!SettingsCommon.isNeedCheck(settings.getTicketCodes(), ticketCode, invoiceType)) {
            return PASS;
        }

        try {
            String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
            String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
            String systemOrig = ticket.getString(EntityMeta.Ticket.SYSTEM_ORIG.code());
            List<String> whiteList = towerService.getWhitelistKeyWords(WhitelistKeyWordTypeEnum._2, tenantId, purchaserTaxNo, sellerTaxNo, systemOrig);
            // No whitelist means nothing to enforce, so even a blank remark passes.
            if (CollectionUtils.isEmpty(whiteList)) {
                return PASS;
            }
            String remark = ticket.getString(EntityMeta.Ticket.REMARK.code());
            // A blank remark fails only once a whitelist exists, using the EMPTY display key.
            if (StringUtils.isBlank(remark)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.EMPTY.getCode(), checkParams, "发票备注为空，请核实！");
                return result(type, display);
            }
            boolean isMatchAnyGroup = isRemarkInWhiteListGroup(remark, whiteList);
            if (!isMatchAnyGroup) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_WHITELIST.getCode(), checkParams, "发票备注未包含完整的备注信息，请核实发票或到【白名单管理】页面检查配置规则。");
                return result(type, display);
            }
        } catch (Exception e) {
            log.error("获取发票备注白名单异常", e);
            return result(type, "发票校验备注白名单中遇到问题，请尝试点击[编辑]再点击[保存];");
        }
        return PASS;
    }

    // 每个白名单项按"/"拆分为一组，备注需包含每一组中的至少一个关键字
    private static boolean isRemarkInWhiteListGroup(String remark, List<String> whiteList) {
        // With the whitelist ["ProjectA/ProjectB", "Site1"], the remark "ProjectB at Site1"
        // passes, while "ProjectB" alone fails because the Site1 group is unmatched. Matching is a
        // case-sensitive substring test. An entry like "A//B" splits to ["A", "", "B"], and the
        // empty keyword is contained in any remark.
        List<List<String>> expandedWhiteList = whiteList.stream().map(item -> Arrays.asList(item.split("/"))).collect(Collectors.toList());
        return expandedWhiteList.stream().allMatch(group -> group.stream().anyMatch(remark::contains));
    }

    /**
     * The codes are the keys CheckDisplay uses to look up user-configured failure messages.
     */
    public enum DisplayText {
        /**
         * 发票备注为空
         */
        EMPTY("发票备注为空"),
        /**
         * 不在白名单范围内
         */
        NOT_WHITELIST("不在白名单范围内");

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    /**
     * Spring supplies the service through this constructor.
     */
    public TicketRemarkWhitelistCheck(TowerService towerService) {
        this.towerService = towerService;
    }
}
