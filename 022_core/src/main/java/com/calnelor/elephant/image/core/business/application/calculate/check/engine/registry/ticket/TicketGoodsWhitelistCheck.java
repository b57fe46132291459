/*
 * Checks that every goods tax number on an invoice ticket is on a tenant's goods whitelist. The
 * check runs only when the ticket code equals the invoice code. It fetches the type _1 whitelist
 * keywords from towerService for the ticket's tenant, purchaser and seller tax numbers and system
 * origin. It then gathers the detail rows and requires each distinct goods tax number to match
 * some keyword. Failures pick a message through CheckDisplay from the user config, keyed by a
 * DisplayText code and backed by a built-in default, and are returned through result with the path
 * type.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.WhitelistKeyWordTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.TowerService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jetbrick.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 商品税编白名单校验
 */
@Component
public class TicketGoodsWhitelistCheck extends TicketCheck {

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(TicketGoodsWhitelistCheck.class);

    /**
     * 校验代码
     */
    public static final String CHECK_CODE = "goods_whitelist_check";

    /**
     * 发票明细数据服务
     */
    private final TicketDetailService ticketDetailService;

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
        // The default object keeps userConfig non-null, so the later getDisplayTexts calls need no
        // null check when the user has configured nothing for this check.
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        // The type comes from the check path and is passed into every non-passing result below.
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());

        // Comparing from the constant side means a ticket with a null ticket code also passes
        // instead of failing.
        if (!EntityMeta.TicketInvoice.code().equals(ticketCode)) {
            return PASS;
        }

        try {
            String purchaserTaxNo = ticket.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
            String sellerTaxNo = ticket.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
            String systemOrig = ticket.getString(EntityMeta.Ticket.SYSTEM_ORIG.code());
            List<String> whiteList = towerService.getWhitelistKeyWords(WhitelistKeyWordTypeEnum._1, tenantId, purchaserTaxNo, sellerTaxNo, systemOrig);
            // With no whitelist configured there is nothing to enforce, so the details are never
            // loaded.
            if (CollectionUtils.isEmpty(whiteList)) {
                return PASS;
            }
            Long ticketId = ticket.getLong(EntityMeta.Ticket.ID.code());
            List<Map<String, Object>> detailEntityList = null;
            // A ticket that has an id reads its details from storage by id and code. A ticket
            // without an id uses the "details" list carried in the check params.
            if (ticketId != null) {
                detailEntityList = ticketDetailService.selectTicketDetail(ticketId, ticketCode);
            } else {
                detailEntityList = (List<Map<String, Object>>) checkParams.get("details");
            }
            if (CollectionUtils.isEmpty(detailEntityList)) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.EMPTY.getCode(), checkParams, "发票明细的税编为空，请验真后重试！");
                return result(type, display);
            }
            // One detail row with a null or blank tax number fails the whole ticket with the same
            // message as an empty detail list.
            long emptyCount = detailEntityList.stream().filter(d -> {
                Object goodsTaxNo = d.get(EntityMeta.TicketInvoiceDetail.GOODS_TAX_NO.code());
                return Objects.isNull(goodsTaxNo) || StringUtils.isBlank(String.valueOf(goodsTaxNo));
            }).count();
            if (emptyCount > 0) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.EMPTY.getCode(), checkParams, "发票明细的税编为空，请验真后重试！");
                return result(type, display);
            }

            // The filter above has already rejected every null tax number, so toString cannot hit
            // null here. Distinct drops repeats so each number is matched only once.
            List<String> goodsTaxNos = detailEntityList.stream().map(m -> m.get(EntityMeta.TicketInvoiceDetail.GOODS_TAX_NO.code()).toString()).distinct().collect(Collectors.toList());
            boolean isAllExist = isWhiteListContainsGoodsTaxNos(goodsTaxNos, whiteList);
            if (!isAllExist) {
                String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_WHITELIST.getCode(), checkParams, "发票明细税编未列入税编白名单，请核实发票或到【白名单管理】页面检查配置规则。");
                return result(type, display);
            }
        } catch (Exception e) {
            log.error("获取商品税编白名单异常", e);
            return result(type, "发票校验商品税编白名单中遇到问题，请尝试点击[编辑]再点击[保存];");
        }
        return PASS;
    }

    // 白名单项中括号内的内容或整项与明细税编相同即视为命中，所有税编都需命中
    private static boolean isWhiteListContainsGoodsTaxNos(List<String> goodsTaxNos, List<String> whiteList) {
        // Captures the non-empty text inside each parenthesised pair, stopping at the first
        // closing parenthesis.
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        // Take the keyword "Food(1010101)(1010102)". It matches tax number 1010101 or 1010102
        // through its groups, and a keyword of "1010101" matches by plain equality. Tax number 101
        // matches neither, since the comparison is exact rather than by prefix.
        return goodsTaxNos.stream().allMatch(item -> whiteList.stream().anyMatch(keyword -> {
            Matcher matcher = pattern.matcher(keyword);
            while (matcher.find()) {
                if (matcher.group(1).equals(item)) {
                    return true;
                }
            }
            return keyword.equals(item);
        }));
    }

    /**
     * Each code is the key CheckDisplay uses to find a user-configured message for that failure.
     */
    public enum DisplayText {
        /**
         * 商品税编为空
         */
        EMPTY("发票明细的税编为空"),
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
     * Both services arrive through constructor injection because the class is a Spring component.
     */
    public TicketGoodsWhitelistCheck(TicketDetailService ticketDetailService, TowerService towerService) {
        this.ticketDetailService = ticketDetailService;
        this.towerService = towerService;
    }
}
