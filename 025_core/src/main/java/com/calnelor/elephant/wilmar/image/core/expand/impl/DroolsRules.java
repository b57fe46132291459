/*
 * Runs ordered validation rules over a bill and its attached tickets, and records exception or
 * warning texts that a caller reads back from the expander. Each public rule method reads
 * "baseBill" and "ticketMap" from the payload and logs its own name as a path. It then runs its
 * checks in sequence and returns at the first check that hits. Every check goes through handle,
 * which rebuilds the "baseBill" and "tickets" results from scratch, so after a method returns the
 * results are those of the last handle call it made. RuleExpander supplies the Spring beans used
 * for org and legal-person lookups.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StopWatch;

public class DroolsRules {
    /**
     * Collects the names of the rule methods that ran and a keyed JSON result object; clean
     * empties both so one helper can serve several runs.
     */
    public static class RuleHelper {
        private List<String> paths = new ArrayList<>();
        /**
         * After handle runs this holds "baseBill" and "tickets"; each put replaces the earlier
         * value under the same key.
         */
        private JSONObject results = new JSONObject();

        public void path(String rule) {
            this.paths.add(rule);
        }
        public void result(String key, Object value) {
            this.results.put(key, value);
        }

        /**
         * Returns the internal list itself, so callers see later additions and their edits reach
         * this helper.
         */
        public List<String> getPaths() {
            return paths;
        }

        /**
         * Returns the internal object itself, which handle keeps overwriting key by key.
         */
        public JSONObject getResults() {
            return results;
        }

        public void clean() {
            paths.clear();
            results.clear();
        }
    }

    /**
     * Adds bean lookup to RuleHelper so rule lambdas can fetch services from the context given at
     * construction.
     */
    public static class RuleExpander extends RuleHelper {
        private ApplicationContext applicationContext;

        public RuleExpander(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        /**
         * Delegates to ApplicationContext.getBean, so a missing or mismatched bean fails with
         * Spring's lookup exception.
         */
        public <T> T bean(String beanName, Class<T> clasz) {
            return applicationContext.getBean(beanName, clasz);
        }

        public <T> T bean(Class<T> clasz) {
            return applicationContext.getBean(clasz);
        }
    }

    // type 为 1 时写入异常信息，为 2 时写入警告信息；predicate 为 null 时只处理单据本身
    private boolean handle(JSONObject obj, RuleExpander expander, int type, String billInfo, String ticketInfo, Predicate predicate) {
        // Marks each ticket the predicate matches with ticketInfo, and marks the bill with
        // billInfo when any ticket matched or when there is no predicate. It returns false only
        // when a non-null predicate matched no ticket; only rows whose marks change are written
        // out.
        JSONObject billEntity = obj.getJSONObject("baseBill");
        Map<String, List<Map<String,Object>>> ticketMap = obj.getObject("ticketMap", new TypeReference<Map<String, List<Map<String,Object>>>>(){});

        JSONObject baseBill = new JSONObject();
        JSONArray tickets = new JSONArray();
        // Fresh containers are registered before they are filled and replace whatever an earlier
        // handle call stored. A call that matches nothing therefore still leaves results that
        // clear every stale rel_* mark.
        expander.result("baseBill", baseBill);
        expander.result("tickets", tickets);

        // AtomicBoolean lets the nested lambdas set the flag, since a plain local would have to be
        // effectively final.
        AtomicBoolean flag = new AtomicBoolean(false);
        if (ValidatorUtil.isNotEmpty(ticketMap)) {
            ticketMap.entrySet().forEach(entry -> {
                entry.getValue().stream().forEach(item -> {
                    JSONObject update1 = new JSONObject();
                    update1.put("id", item.get("id"));
                    update1.put("image_id", item.get("image_id"));
                    update1.put("ticket_code", item.get("ticket_code"));
                    update1.put("warning_info", item.get("warning_info"));
                    update1.put("exception_info", item.get("exception_info"));
                    // Both rel_* fields start empty, so a ticket that no longer matches gets its
                    // old mark cleared.
                    update1.put("rel_warning_info", "");
                    update1.put("rel_exception_info", "");

                    if (predicate != null && predicate.test(item)) {
                        flag.set(true);
                        // A type other than 1 or 2 still sets the flag but writes no text.
                        if (type ==1) {
                            update1.put("rel_exception_info", ticketInfo);
                        } else if (type == 2) {
                            update1.put("rel_warning_info", ticketInfo);
                        }
                    }
                    // A row is kept only if a rel_* value differs from the stored one. Example:
                    // stored rel_exception_info "请补扫封面;" with the predicate now false gives ""
                    // versus that text, so the row is added to clear it. A stored null also
                    // differs from "", so such rows are always added.
                    if (!(update1.getString("rel_warning_info").equals(item.get("rel_warning_info")))
                            || !(update1.getString("rel_exception_info").equals(item.get("rel_exception_info")))) {
                        tickets.add(update1);
                    }
                });
            });
        }

        JSONObject update = new JSONObject();
        update.put("id", billEntity.getLong("id"));
        update.put("bill_type_code", billEntity.getString("billTypeCode"));
        update.put("rel_warning_info", "");
        update.put("rel_exception_info", "");
        // With no predicate the rule is bill-level and the bill always gets billInfo. When
        // billInfo is "" for ticket-only rules, the bill's marks come out empty and earlier bill
        // marks are cleared.
        if (flag.get() || predicate == null) {
            if (type ==1) {
                update.put("rel_exception_info", billInfo);
            } else if (type == 2) {
                update.put("rel_warning_info", billInfo);
            }
        }
        // Same change test as for tickets, applied to the bill's stored rel_* values.
        if (!(update.getString("rel_warning_info").equals(billEntity.get("rel_warning_info")))
                || !(update.getString("rel_exception_info").equals(billEntity.get("rel_exception_info")))) {
            baseBill.putAll(update);
        }

        // Returning true for a null predicate lets bill-level rules stop the caller
        // unconditionally.
        if (!flag.get() && predicate != null) {
            return false;
        }
        return true;
    }

    public void purchaseBill(JSONObject obj, RuleExpander expander) {
        expander.path("purchaseBill");

        JSONObject baseBill = obj.getJSONObject("baseBill");
        Map<String, List<Map<String,Object>>> ticketMap = obj.getObject("ticketMap", new TypeReference<Map<String, List<Map<String,Object>>>>(){});

        // Times each rule stage under the bill code; the summary goes to stdout on the returns
        // that stop it.
        StopWatch stopWatch = new StopWatch("purchaseBill:" + baseBill.getString("billCode"));

        stopWatch.start("只有封面");
        // 单据存在封面：
        // 只有封面：单据下没有单证
        // 包含增值税发票：所挂单证中有一张或多张增值税发票
        if (baseBill.getLongValue("imageId") > 0) {
            // getLongValue yields 0 for a missing imageId, so only a positive id counts as a
            // cover. A cover with no tickets marks the bill alone as an exception.
            if (ValidatorUtil.isEmpty(ticketMap)) {
                this.handle(obj, expander, 1, "单据只存在封面，不允许提交，请补扫单证;", "", null);
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }
            stopWatch.stop();
            stopWatch.start("包含增值税发票");

            // Any VAT invoice under a cover marks both the bill and each invoice. If none is found
            // this call returns false, its cleared marks become the final results, and the method
            // ends, because the later checks sit in the else branch.
            if (this.handle(obj, expander, 1, "单据下存在增值税发票，请核实;",
                    "所挂封面为形式发票/普通发票封面，请核实;", map -> {
                return "ticketInvoice".equals(((Map<String, Object>)map).get("ticket_code"));
            })) {
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }
        } else {
            //单据不存在封面
            // 单证中没有增值税发票时，请补扫封面

            stopWatch.stop();
            // Without a cover and without any VAT invoice, every ticket is flagged asking for the
            // cover to be scanned. allMatch on an empty map is true, and a null ticketMap is
            // treated the same way.
            stopWatch.start("全都不是增值税发票");
            if ( ticketMap == null || ticketMap.entrySet().stream().allMatch(entry -> {
                return entry.getValue().stream().allMatch(map -> !"ticketInvoice".equals(map.get("ticket_code")));
            })) {
                // The always-true predicate marks every ticket. billInfo is "", so the bill's own
                // marks are cleared.
                this.handle(obj, expander, 1, "", "请补扫封面;", map -> {
                    return true;
                });
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }

            // 存在非增值税发票、非销货清单、非附件的单证
            stopWatch.stop();
            stopWatch.start("不是增值税发票");
            // Warns on tickets whose code is none of invoice, sales list or attachment. Invoices
            // already exist here, because the all-non-invoice case returned above.
            if (this.handle(obj, expander, 2, "", "该类型下不得存在非增值税发票，请核实;", (Predicate<Map<String, Object>>) map ->{
                Object ticketCode = map.get("ticket_code");
                List<String> list = Arrays.asList("ticketSalesList", "ticketAttachment");
                return !"ticketInvoice".equals(ticketCode) && !list.contains(StringHelp.safeToString(ticketCode));
            })) {
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }

            // 购方税号对应的主体公司未配置该单据类型
            stopWatch.stop();
            stopWatch.start("购方是否有该单据类型");
            // Fetched once so the lambda captures the bean rather than looking it up per ticket.
            OrgUtils orgUtils = expander.bean(OrgUtils.class);
            if (this.handle(obj, expander, 1, "", "购方不应存在该种类型单证，请核实;", (Predicate<Map<String, Object>>) map ->{
                Object ticketCode = map.get("ticket_code");
                List<String> list = Arrays.asList("ticketSalesList", "ticketAttachment");
                if (list.contains(StringHelp.safeToString(ticketCode))) {
                    return false;
                }

                // Sales lists and attachments are skipped. Every other ticket triggers one getOrgs
                // call for the tenant, and taxNum is added only when the purchaser tax number is
                // non-empty.
                String purchaserTaxNo = StringHelp.safeToString(map.get("purchaser_tax_no0"));
                Map<String, String> params = new HashMap<>();
                if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
                    params.put("taxNum", purchaserTaxNo);
                }
                params.put("withExtendParams", "extensions");
                JSONArray orgs = orgUtils.getOrgs(baseBill.getLong("tenantId"), params);

                // The ticket passes as soon as any returned org has a billEntityCode extension
                // whose value contains "purchaseBill". The test is a substring check, so
                // "purchaseBill,bankBill" qualifies. An empty org list means the ticket is marked.
                for (int i = 0; i < orgs.size(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    JSONArray exts = org.getJSONArray("extensions");
                    if (ValidatorUtil.isEmpty(exts)) {
                        continue;
                    }

                    for (int j = 0; j < exts.size(); j++ ) {
                        JSONObject ext = exts.getJSONObject(j);
                        if ("billEntityCode".equals(ext.getString("extensionKey")) && ext.getString("extensionValue").contains("purchaseBill")) {
                            return false;
                        }
                    }
                }
                return true;
            })) {
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }

            stopWatch.stop();
            stopWatch.start("发票验真失败");
            // 单据验真状态为 1 或 2 时按异常处理，否则按警告处理
            int checkStatusType = 2;
            // A bill check status of 1 or 2 makes the invoice-status rules exceptions; any other
            // value, such as 3, keeps them as warnings.
            if ("1".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus"))) || "2".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus")))) {
                checkStatusType = 1;
            }

            // 增值税发票验真状态：0 未验真，1 验证中，3 验真失败
            if (this.handle(obj, expander, checkStatusType, "", "单证未验真;", map -> {
                // The three status rules run in the order 0, 1, 3, and each marks only invoices
                // with that check_status. An invoice with status 2 or any other value passes all
                // three.
                return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                        && "0".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
            })) {
                return;
            }
            if (this.handle(obj, expander, checkStatusType, "", "单证验证中;", map -> {
                return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                        && "1".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
            })) {
                return;
            }
            if (this.handle(obj, expander, checkStatusType, "", "验真失败，请核实数据重新发起验真;", map -> {
                return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                        && "3".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
            })) {
                return;
            }

            stopWatch.stop();
            stopWatch.start("购方不存在");

            // Fetched once outside the lambda, as with OrgUtils above.
            VerifyUtils verifyUtils = expander.bean(VerifyUtils.class);

            // 购方不存在：非销货清单、非附件单证的购方税号不属于本公司
            if (this.handle(obj, expander, 2, "", "购方不存在，请核实是否为本公司单证;", (Predicate<Map<String, Object>>) map ->{
                Object ticketCode = map.get("ticket_code");
                List<String> list = Arrays.asList("ticketSalesList", "ticketAttachment");
                if (list.contains(StringHelp.safeToString(ticketCode))) {
                    return false;
                }

                String purchaserTaxNo = StringHelp.safeToString(map.get("purchaser_tax_no0"));
                // A ticket is marked when checkLegalPerson returns false for the bill's tenant and
                // the ticket's purchaser tax number.
                return !verifyUtils.checkLegalPerson(baseBill.getLong("tenantId"),purchaserTaxNo, null);
            })) {
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }


            // 购销方关系不存在：校验暂未实现，始终不命中
            stopWatch.stop();
            stopWatch.start("购销方关系不存在");
            OpenapiWilmarUtils openapiWilmarUtils = expander.bean(OpenapiWilmarUtils.class);
            // Its predicate never matches, so when this check is reached its handle call returns
            // false and its cleared marks are the method's final results.
            if (this.handle(obj, expander, 2, "", "购销方关系不存在，请核实销方是否为本公司销方或是否未配置购销方关系;", (Predicate<Map<String, Object>>) map ->{
                Object ticketCode = map.get("ticket_code");
                List<String> list = Arrays.asList("ticketSalesList", "ticketAttachment");
                if (list.contains(StringHelp.safeToString(ticketCode))) {
                    return false;
                }
                String purchaserTaxNo = StringHelp.safeToString(map.get("purchaser_tax_no0"));
                String sellerTaxNo = StringHelp.safeToString(map.get("seller_tax_no0"));
                return false;
            })) {
                stopWatch.stop();
                System.out.println(stopWatch.prettyPrint());
                return;
            }
        }
    }

    public void bankBill(JSONObject obj, RuleExpander expander) {
        expander.path("bankBill");

        JSONObject baseBill = obj.getJSONObject("baseBill");
        Map<String, List<Map<String,Object>>> ticketMap = obj.getObject("ticketMap", new TypeReference<Map<String, List<Map<String,Object>>>>(){});

        // 银行类必须无封面
        if (baseBill.getLongValue("imageId") > 0) {
            // No predicate, so the bill gets the exception and none of the ticket rules run.
            this.handle(obj, expander, 1, "银行类下不得存在封面，请核实;", "", null);
            return;
        }

        // 存在非增值税专用发票且非销货清单的单证
        if (this.handle(obj, expander, 1, "",
               "发票类型不正确，银行类下不得存在非增值税专用发票的票种，请核实",
                map -> {
                    // Only VAT invoices whose invoice_type is "s" or "se", and sales lists, pass.
                    // An invoice of type "c" or an attachment is marked; unlike purchaseBill,
                    // attachments are not exempt.
                    return !("ticketInvoice".equals(StringHelp.safeToString(((Map<String, Object>) map).get("ticket_code")))
                            && Arrays.asList("s", "se").contains(StringHelp.safeToString(((Map<String, Object>) map).get("invoice_type")))
                    )
                            && !Arrays.asList("ticketSalesList").contains(StringHelp.safeToString(((Map<String, Object>) map).get("ticket_code")));
                }
        )) {
            return;
        }

        // 购方税号对应的主体公司未配置该单据类型
        OrgUtils orgUtils = expander.bean(OrgUtils.class);
        if (this.handle(obj, expander, 1, "", "购方不应存在该种类型单证，请核实;", map ->{
            Object ticketCode = ((Map<String, Object>) map).get("ticket_code");
            // Only sales lists are exempt. The org lookup is the same as in purchaseBill but looks
            // for "bankBill" in the extension value.
            List<String> list = Arrays.asList("ticketSalesList");
            if (list.contains(StringHelp.safeToString(ticketCode))) {
                return false;
            }
            String purchaserTaxNo = StringHelp.safeToString(((Map<String, Object>) map).get("purchaser_tax_no0"));
            Map<String, String> params = new HashMap<>();
            if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
                params.put("taxNum", purchaserTaxNo);
            }
            params.put("withExtendParams", "extensions");
            JSONArray orgs = orgUtils.getOrgs(baseBill.getLong("tenantId"), params);
            for (int i = 0; i < orgs.size(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                JSONArray exts = org.getJSONArray("extensions");
                if (ValidatorUtil.isEmpty(exts)) {
                    continue;
                }

                for (int j = 0; j < exts.size(); j++ ) {
                    JSONObject ext = exts.getJSONObject(j);
                    if ("billEntityCode".equals(ext.getString("extensionKey")) && ext.getString("extensionValue").contains("bankBill")) {
                        return false;
                    }
                }
            }
            return true;
        })) {
            return;
        }

        // 单据验真状态为 1 或 2 时按异常处理，否则按警告处理
        int checkStatusType = 2;
        // Same status rule as purchaseBill: 1 or 2 gives an exception, anything else a warning.
        if ("1".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus"))) || "2".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus")))) {
            checkStatusType = 1;
        }
        // 增值税发票验真状态：0 未验真，1 验证中，3 验真失败
        if (this.handle(obj, expander, checkStatusType, "", "单证未验真;", map -> {
            // Status order 0, 1, 3, as in purchaseBill. With no tickets every predicate check here
            // returns false, because bankBill has no empty-ticket rule.
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "0".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }
        if (this.handle(obj, expander, checkStatusType, "", "单证验证中;", map -> {
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "1".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }
        if (this.handle(obj, expander, checkStatusType, "", "验真失败，请核实数据重新发起验真;", map -> {
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "3".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }


        VerifyUtils verifyUtils = expander.bean(VerifyUtils.class);
        // 购方不存在：非销货清单单证的购方税号不属于本公司
        if (this.handle(obj, expander, 2, "", "购方不存在，请核实是否为本公司单证;", (Predicate<Map<String, Object>>) map ->{
            Object ticketCode = map.get("ticket_code");
            List<String> list = Arrays.asList("ticketSalesList");
            if (list.contains(StringHelp.safeToString(ticketCode))) {
                return false;
            }

            String purchaserTaxNo = StringHelp.safeToString(map.get("purchaser_tax_no0"));
            // This is the last check, so when nothing matches its cleared marks remain as the
            // results.
            return !verifyUtils.checkLegalPerson(baseBill.getLong("tenantId"),purchaserTaxNo, null);
        })) {
            return;
        }
    }

    public void otherBill(JSONObject obj, RuleExpander expander) {
        expander.path("otherBill");

        JSONObject baseBill = obj.getJSONObject("baseBill");
        Map<String, List<Map<String,Object>>> ticketMap = obj.getObject("ticketMap", new TypeReference<Map<String, List<Map<String,Object>>>>(){});

        OrgUtils orgUtils = expander.bean(OrgUtils.class);

        JSONObject orgInfo = null;
        if (ValidatorUtil.isNotEmpty(baseBill.getString("billCode"))) {
            // 单据编码末尾的 2 位或 4 位大写字母为主体代码
            Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            // The lazy prefix takes the trailing letters at the earliest position where the
            // alternation can reach the end. For example, "X1ABCD" gives "ABCD", "X1ABC" gives
            // "BC", and "X1ABCDE" gives "BCDE".
            Matcher matcher = pattern.matcher(baseBill.getString("billCode"));
            if (matcher.find()) {
                String companyNo = matcher.group(1);
                Map<String, String> params = new HashMap<>();
                params.put("companyNo", companyNo);
                params.put("withExtendParams", "extensions");
                // Only the first org returned is used for the type check below.
                JSONArray orgs = orgUtils.getOrgs(baseBill.getLong("tenantId"), params);
                if (ValidatorUtil.isNotEmpty(orgs)) {
                    orgInfo = orgs.getJSONObject(0);
                }
            }
        }

        // 购方不存在(没有对应的主体公司)
        if (ValidatorUtil.isEmpty(orgInfo)) {
            // Reached when billCode is empty, the pattern does not match, or no org is found. The
            // bill alone gets the exception.
            this.handle(obj, expander, 1, "购方不存在，请核实是否为本公司业务单据;", "", null);
            return;
        }

        JSONArray exts = orgInfo.getJSONArray("extensions");
        boolean flag = true;
        if (ValidatorUtil.isNotEmpty(exts)) {
            for (int j = 0; j < exts.size(); j++ ) {
                JSONObject ext = exts.getJSONObject(j);
                // The loop has no break, but any single matching extension clears the flag.
                if ("billEntityCode".equals(ext.getString("extensionKey")) && ext.getString("extensionValue").contains("otherBill")) {
                    flag = false;
                }
            }
        }
        // 购方未配置该种类型单据

        if (flag) {
            // No predicate, so the bill is marked and the ticket rule below is skipped.
            this.handle(obj, expander, 1, "购方不应存在该种类型单据，请核实;", "", null);
            return;
        }
        // 单据下没有单证
        if (ValidatorUtil.isEmpty(ticketMap)) {
            // When every rule passes, no handle call runs and the expander results keep whatever
            // they held before this method.
            this.handle(obj, expander, 1, "单据下缺失单证请补扫单证;", "", null);
            return;
        }
    }

    public void expensesBill(JSONObject obj, RuleExpander expander) {
        expander.path("expensesBill");

        JSONObject baseBill = obj.getJSONObject("baseBill");
        Map<String, List<Map<String,Object>>> ticketMap = obj.getObject("ticketMap", new TypeReference<Map<String, List<Map<String,Object>>>>(){});

        OrgUtils orgUtils = expander.bean(OrgUtils.class);

        JSONObject orgInfo = null;
        if (ValidatorUtil.isNotEmpty(baseBill.getString("billCode"))) {
            // 单据编码开头的 2 位或 4 位大写字母为主体代码
            Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            // The alternation tries two letters first and backtracks to four when \d{4} fails.
            // "AB1234D015678901" gives "AB". "ABCD1234X9Z123456M" gives "ABCD": after "AB", "CD12"
            // fails \d{4}, and the tail "123456M" matches \d{6}M. Both anchors make find behave
            // like a full match.
            Matcher matcher = pattern.matcher(baseBill.getString("billCode"));

            if (matcher.find()) {
                String companyNo = matcher.group(1);
                Map<String, String> params = new HashMap<>();
                params.put("companyNo", companyNo);
                params.put("withExtendParams", "extensions");
                JSONArray orgs = orgUtils.getOrgs(baseBill.getLong("tenantId"), params);
                if (ValidatorUtil.isNotEmpty(orgs)) {
                    // As in otherBill, the first org returned decides the type check.
                    orgInfo = orgs.getJSONObject(0);
                }
            }
        }

        // 购方不存在(没有对应的主体公司)
        if (ValidatorUtil.isEmpty(orgInfo)) {
            // Covers an empty billCode, a code that does not fit the pattern, or no org for the
            // company code.
            this.handle(obj, expander, 1, "购方不存在，请核实是否为本公司业务单据;", "", null);
            return;
        }

        JSONArray exts = orgInfo.getJSONArray("extensions");
        boolean flag = true;
        if (ValidatorUtil.isNotEmpty(exts)) {
            for (int j = 0; j < exts.size(); j++ ) {
                JSONObject ext = exts.getJSONObject(j);
                // Substring test on "expensesBill"; any single match clears the flag.
                if ("billEntityCode".equals(ext.getString("extensionKey")) && ext.getString("extensionValue").contains("expensesBill")) {
                    flag = false;
                }
            }
        }
        // 购方未配置该种类型单据
        if (flag) {
            this.handle(obj, expander, 1, "购方不应存在该种类型单据，请核实;", "", null);
            return;
        }

        // 单据编码中类型段为 D01~D08 的单据不应存在单证
        if (baseBill.getString("billCode").matches("^([A-Z]{2}|[A-Z]{4})\\d{4}D0[1-8](\\d{7}|\\d{6}M)$") && ValidatorUtil.isNotEmpty(ticketMap)) {
            // billCode is non-null here, because orgInfo could only be found from it.
            // "AB1234D035678901" with tickets is rejected, while "AB1234D095678901" passes, since
            // \w{3} above allows any three word characters.
            this.handle(obj, expander, 1, "此单据下不可存在单证，请核实并删除单证;", "", null);
            return;
        }

        // 单据验真状态为 1 或 2 时按异常处理，否则按警告处理
        int checkStatusType = 2;
        // Status 1 or 2 turns the invoice-status rules into exceptions; anything else leaves them
        // as warnings.
        if ("1".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus"))) || "2".equals(StringHelp.safeToString(baseBill.getInteger("billCheckStatus")))) {
            checkStatusType = 1;
        }
        // 增值税发票验真状态：0 未验真，1 验证中，3 验真失败
        if (this.handle(obj, expander, checkStatusType, "", "单证未验真;", map -> {
            // Same ordered 0, 1, 3 status rules. With an empty ticketMap all three return false,
            // so control reaches the check below.
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "0".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }
        if (this.handle(obj, expander, checkStatusType, "", "单证验证中;", map -> {
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "1".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }
        if (this.handle(obj, expander, checkStatusType, "", "验真失败，请核实数据重新发起验真;", map -> {
            return "ticketInvoice".equals(((Map<String, Object>) map).get("ticket_code"))
                    && "3".equals(StringHelp.safeToString(((Map<String, Object>) map).get("check_status")));
        })) {
            return;
        }

        // 单据下没有单证
        if (ValidatorUtil.isEmpty(ticketMap)) {
            // An empty bill gets a warning here, whereas otherBill raises an exception for the
            // same case.
            this.handle(obj, expander, 2, "封面下无单证，请补扫单证;", "", null);
            return;
        }
    }
}
