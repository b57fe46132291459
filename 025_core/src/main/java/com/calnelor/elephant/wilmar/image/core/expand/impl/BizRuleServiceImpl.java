/*
 * Decides, for an image-capture system, which actions and screen resources apply to bills and
 * tickets, and works out ticket tax amounts. The two entry points for the bill detail page and for
 * list queries each branch on the page code sent by the caller and hand off to one helper per
 * page. Each helper builds a fresh list on every call, so calls share no state apart from the
 * logger. The remaining methods each check or compute one thing from a ticket entity or a JSON
 * object they are given. None of them depends on an earlier call.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.VerifyStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; every method builds its result from its arguments alone, so one
 * instance serves all callers.
 */
@Service
public class BizRuleServiceImpl implements BizRuleService {

    /**
     * Only the tax calculation, the detail-resource lookup and the list-condition lookup write to
     * this logger.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Builds one result object per ticket, in input order, so callers can match results to tickets
     * by index. A ticket whose hooked flag equals the YES code gets flag false plus a message
     * saying the bill is already hooked and cannot be deleted. Any other value, including one not
     * set, gets flag true.
     */
    @Override
    public JSONArray ticketDataDelete(Long tenantId, List<TicketEntity> ticketEntities) {
        JSONArray result = new JSONArray();
        // An empty or missing ticket list returns an empty array rather than null, so callers can
        // iterate without a null check.
        if(ValidatorUtil.isEmpty(ticketEntities)){
            return result;
        }
        for(TicketEntity ticketEntity:ticketEntities){
            JSONObject jsobj = new JSONObject();
            if(YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsHooked())){
                jsobj.put("flag",false);
                jsobj.put("message","已挂接单据，无法删除");
            }else{
                jsobj.put("flag",true);
            }
            result.add(jsobj);
        }
        return result;
    }



    /**
     * Maps a page code and a bill to the resource codes that page may show. The scan, manage,
     * document-sign and group pages depend on the bill's state and go to helpers. Personal-ticket,
     * company-ticket, scan-check and re-upload return fixed lists. A page code that matches none
     * of these returns an empty list.
     */
    @Override
    public List<String> getBillDetailResource(Long tenantId,String pageCode,BaseBillEntity baseBillEntity){
        // This guard is what lets every helper below read fields of baseBillEntity without null
        // checks. A missing tenant, blank page code or missing bill gets an empty list back.
        if(null == tenantId || ValidatorUtil.isEmpty(pageCode)|| null == baseBillEntity){
            return Lists.newArrayList();
        }
        logger.info("-----getBillDetailResource:{},pageCode:{}",pageCode);
        List<String> resourceCode = new ArrayList<>();
        // Both page codes go to scanRule, which tells the two pages apart again inside its first
        // branch.
        if(PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode) ){
            resourceCode = scanRule(tenantId,pageCode,baseBillEntity);
            return resourceCode;
        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)){
            resourceCode = scanManageRule(tenantId,pageCode,baseBillEntity);
            return resourceCode;
        } else if(PageCodeEnum.PERSON_TICKET.getCode().equals(pageCode)){
            // These seven codes do not depend on the bill's status or type.
            resourceCode.add("YX:CJ:WDDZimageT");
            resourceCode.add("YX:CJ:WDDZimage9");
            resourceCode.add("YX:CJ:WDDZimage11");
            resourceCode.add("YX:CJ:WDDZimage12");
            resourceCode.add("YX:CJ:WDDZimage13");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage10");
            return resourceCode;
        } else if(PageCodeEnum.COMPANY_TICKET.getCode().equals(pageCode)){
            // Company tickets get the first two of the personal-ticket codes only.
            resourceCode.add("YX:CJ:WDDZimageT");
            resourceCode.add("YX:CJ:WDDZimage9");
            return resourceCode;
        } else if(PageCodeEnum.DOCUMENT_SIGN.getCode().equals(pageCode)){
            resourceCode = documentSignRule(tenantId,pageCode,baseBillEntity);
            return resourceCode;
        } else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode)){
            resourceCode = scanGroupRule(tenantId,pageCode,baseBillEntity);
            return resourceCode;
        } else if(PageCodeEnum.SCAN_CHECK.getCode().equals(pageCode)){
            // Scan-check returns the same two codes whatever state the bill is in.
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            return resourceCode;
        } else if(PageCodeEnum.RE_UPLOAD.getCode().equals(pageCode)){
            // Re-upload is the scan-check pair plus one more code.
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YWXQYXSC");
            return resourceCode;
        }
        // Reached only when the page code matched no branch, so the list is still empty.
        return resourceCode;
    }

    /**
     * Starts from the base code "YX:CJ:XQimage" and then adds codes for the first branch that
     * matches. Branches are tested in order, so the first matching status wins. The image-confirm
     * page matches only the to-be-submitted and locked branches. With any other status it gets the
     * base code alone. Example: scan page with status to-be-submitted gives the base code, three
     * scan-only codes and seven shared codes, eleven entries in all.
     */
    public List<String> scanRule(Long tenantId,String pageCode,BaseBillEntity baseBillEntity){

        List<String> resourceCode = new ArrayList<>();
        // Added before any branch is tested, so even a status that matches nothing returns this
        // one code, never an empty list.
        resourceCode.add("YX:CJ:XQimage");

        // 预处理中待提交资源code
        if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode) )
                && BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())){
            // Page-specific codes go in before the shared ones. The scan page adds 0, 3 and 4
            // here, and image-confirm adds its two own codes just below.
            if(PageCodeEnum.SCAN.getCode().equals(pageCode)){
                resourceCode.add("YX:CJ:XQimage0");
                resourceCode.add("YX:CJ:XQimage3");
                resourceCode.add("YX:CJ:XQimage4");
            }
            if(PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)){
                resourceCode.add("XBS-XQY");
                resourceCode.add("XSC-XQY");
            }
            // These seven codes are common to both pages in the to-be-submitted state.
            resourceCode.add("YX:CJ:XQimage5");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage13");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage21");
        }else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())){
            // 预处理中待挂接
            resourceCode.add("YX:CJ:XQimage");
            // The pending-hang branch only fires on the scan page. It repeats the to-be-submitted
            // set without code 0.
            resourceCode.add("YX:CJ:XQimage3");
            resourceCode.add("YX:CJ:XQimage4");
            resourceCode.add("YX:CJ:XQimage5");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage13");

            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage21");
        }else if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode))&& BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                ("purchaseBill".equals(baseBillEntity.getBillTypeCode()) || "bankBill".equals(baseBillEntity.getBillTypeCode()))){
            // 预处理中单据已锁定;银行单据，购进单据
            resourceCode.add("YX:CJ:XQimage10");
            // Locked purchase and bank bills get code 26. The expense/other branch below does not.
            resourceCode.add("YX:CJ:XQimage26");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
        } else if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode) )&& BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                ("expensesBill".equals(baseBillEntity.getBillTypeCode()) || "otherBill".equals(baseBillEntity.getBillTypeCode()))){
            // 预处理中单据已锁定;费用单据，其他单据
            resourceCode.add("YX:CJ:XQimage10");
            // A locked bill whose type code is none of the four listed type codes matches neither
            // locked branch and gets only the base code.
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
        } else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.AUDIT_REJECT.getCode().equals(baseBillEntity.getBackType())){ // 预处理中退回-审核驳回
            // The returned branches require both the returned status and a specific back type. A
            // returned bill with a back type not listed in these three branches falls through with
            // only the base code.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage24");

        }else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.VERIFY_BACK.getCode().equals(baseBillEntity.getBackType())){ // 预处理中退回-校验退回
            // The verify-back case yields exactly the same five codes as audit reject. It is kept
            // as its own branch, so changing one does not change the other.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage24");
        }else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.PURCHASE_BACK.getCode().equals(baseBillEntity.getBackType())){ // 预处理中退回-购进退回
            // Purchase back also yields the same five codes as the other two returned cases.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage24");
        }else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_SUBMITTED.getCode().equals(baseBillEntity.getBillDataStatus())){
            // 单据已提交
            resourceCode.add("YX:CJ:XQimage11");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage28");
        }
        return resourceCode;
    }

    /**
     * Unlike scanRule, this helper reads the bill's check status, not its data status, and adds no
     * base code. For to-be-submitted and pending-hang it also splits on imageId: greater than zero
     * goes to one branch, exactly zero to the other. A null or negative imageId in those two
     * statuses matches no branch and returns an empty list.
     */
    public List<String> scanManageRule(Long tenantId,String pageCode,BaseBillEntity baseBillEntity){

        // Stays empty when no branch matches, for example for a status none of the branches name.
        List<String> resourceCode = new ArrayList<>();

        // 管理待提交，挂接可用
        if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillCheckStatus())
                && null != baseBillEntity.getImageId() && baseBillEntity.getImageId() > 0){
            // The null check before the greater-than-zero test matters. && stops early, so a null
            // imageId is never unboxed for the numeric comparison.
            resourceCode.add("YX:CJ:XQimage");
            resourceCode.add("YX:CJ:XQimage0");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage25");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage17");
            // 管理待提交，无挂接
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillCheckStatus())
                && null != baseBillEntity.getImageId() && baseBillEntity.getImageId().longValue() == 0){
            // The zero-imageId case adds 36, 37 and 38 and leaves out the base code and 25, which
            // appear only when imageId is positive.
            resourceCode.add("YX:CJ:XQimage0");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage17");
            resourceCode.add("YX:CJ:XQimage36");
            resourceCode.add("YX:CJ:XQimage37");
            resourceCode.add("YX:CJ:XQimage38");
            // 管理待挂接，无挂接
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillCheckStatus())
                && null != baseBillEntity.getImageId() && baseBillEntity.getImageId().longValue() == 0){
            // Pending-hang with zero imageId gets 36 and 37 but not 38, unlike the to-be-submitted
            // case just above.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage17");
            resourceCode.add("YX:CJ:XQimage36");
            resourceCode.add("YX:CJ:XQimage37");
            // 管理待挂接，挂接可用
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillCheckStatus())
                && null != baseBillEntity.getImageId() && baseBillEntity.getImageId() > 0){
            // Pending-hang with a positive imageId matches the to-be-submitted positive set except
            // that code 0 is missing.
            resourceCode.add("YX:CJ:XQimage");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage25");
            resourceCode.add("YX:CJ:XQimage28");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage17");
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillCheckStatus())){ // 单据已锁定
            // Locked, returned and submitted check the status only, so imageId, even null, has no
            // effect on these three.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage21");
            resourceCode.add("YX:CJ:XQimage18");
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillCheckStatus())){  // 单据已退回
            // Returned bills get code 11 here. On the scan page, code 11 marks the submitted state
            // instead.
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage11");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && BillCheckStatusEnum.BEEN_SUBMITTED.getCode().equals(baseBillEntity.getBillCheckStatus())){ // 单据已提交
            // The submitted branch is last. A status that reaches past it leaves the list empty.
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage17");
            resourceCode.add("YX:CJ:XQimage21");
        }

        // The list is built fresh on each call, so callers may change it freely.
        return resourceCode;
    }

    /**
     * Chooses codes by the bill's verify status. Pending verification gets thirteen codes.
     * Qualified and unqualified get the same three codes, 10, 18 and 28. Any other verify status
     * returns an empty list.
     */
    public List<String> documentSignRule(Long tenantId, String pageCode, BaseBillEntity baseBillEntity){
        // No base code is added here, so an unmatched status really does return an empty list.
        List<String> resourceCode = new ArrayList<>();

        // 待验证
        if(PageCodeEnum.DOCUMENT_SIGN.getCode().equals(pageCode) && VerifyStatusEnum.PENDING_VERIFY.getCode().equals(baseBillEntity.getVerifyStatus())){
            // Only the pending-verification state exposes codes 1 through 5, 12, 13, 17, 19, 21
            // and 23.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage19");
            resourceCode.add("YX:CJ:XQimage1");
            resourceCode.add("YX:CJ:XQimage2");
            resourceCode.add("YX:CJ:XQimage3");
            resourceCode.add("YX:CJ:XQimage4");
            resourceCode.add("YX:CJ:XQimage5");
            resourceCode.add("YX:CJ:XQimage17");
            resourceCode.add("YX:CJ:XQimage23");
            resourceCode.add("YX:CJ:XQimage21");
            resourceCode.add("YX:CJ:XQimage12");
            resourceCode.add("YX:CJ:XQimage13");

        }else if(PageCodeEnum.DOCUMENT_SIGN.getCode().equals(pageCode) && VerifyStatusEnum.VERIFY_QUALIFY.getCode().equals(baseBillEntity.getVerifyStatus())){ // 验证合格
            // Qualified gives the same three codes as unqualified below. The two are kept as
            // separate branches.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.DOCUMENT_SIGN.getCode().equals(pageCode) && VerifyStatusEnum.VERIFY_UN_QUALIFY.getCode().equals(baseBillEntity.getVerifyStatus())){ // 验证不合格
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }

        // Holds 13, 3 or 0 codes, depending on which branch matched.
        return resourceCode;
    }

    /**
     * Every branch here includes codes 10, 18 and 28. The two returned branches also put the base
     * code "YX:CJ:XQimage" first. Branches exist only for audit reject and purchase back, so a
     * returned bill with the verify-back type gets an empty list on this page. A locked bill whose
     * type code is none of the four listed type codes also gets an empty list.
     */
    public List<String> scanGroupRule(Long tenantId, String pageCode, BaseBillEntity baseBillEntity){
        List<String> resourceCode = new ArrayList<>();

        if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus())){ // 分组待提交
            // To-be-submitted and pending-hang give identical codes on the group page.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())){ // 分组待挂接
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                ("purchaseBill".equals(baseBillEntity.getBillTypeCode()) || "bankBill".equals(baseBillEntity.getBillTypeCode()))){ // 分组单据已锁定
            // Both locked branches, whichever bill type matched, give the same three codes.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
                ("expensesBill".equals(baseBillEntity.getBillTypeCode()) || "otherBill".equals(baseBillEntity.getBillTypeCode()))){  // 分组单据已锁定  费用单据，其他单据
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.AUDIT_REJECT.getCode().equals(baseBillEntity.getBackType())){ // 分组退回-审核驳回
            // The base code comes first, so for a returned bill on the group page the list is the
            // base code, 10, 18, 28.
            resourceCode.add("YX:CJ:XQimage");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
                && BackTypeEnum.PURCHASE_BACK.getCode().equals(baseBillEntity.getBackType())){ // 分组退回-购进退回
            resourceCode.add("YX:CJ:XQimage");
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_SUBMITTED.getCode().equals(baseBillEntity.getBillDataStatus())){ // 分组已提交
            // Submitted gives the same three codes as most other group-page states.
            resourceCode.add("YX:CJ:XQimage10");
            resourceCode.add("YX:CJ:XQimage18");
            resourceCode.add("YX:CJ:XQimage28");
        }

        // Empty when no branch matched, since no code is added before the branches run.
        return resourceCode;
    }

    /**
     * Reads ticket_code from the map; if it is missing, it becomes the empty string and so falls
     * to the last branch. Plane, train and bus tickets hold a tax-inclusive price, so their tax is
     * derived as price divided by (1 + rate) times rate, rounded to six decimals. The rate is 0.09
     * for plane and train and 0.03 for bus. Every other ticket code returns its stored tax_amount
     * unchanged. Amounts are parsed with toString, so numbers and numeric strings both work. A
     * non-numeric value makes the BigDecimal constructor throw outside the try blocks, and that
     * exception reaches the caller.
     */
    @Override
    public BigDecimal getTicketTaxAmount(Long tenantId, Map<String, Object> entityMap) {

        String ticketCode = MapUtils.getString(entityMap,"ticket_code","");
        BigDecimal ticketTaxAmount = BigDecimal.ZERO;

        if("ticketPlane".equals(ticketCode)){  // 机票
            // Fare and fuel surcharge both default to zero when absent, so a plane ticket with
            // neither gives zero tax.
            BigDecimal fare = BigDecimal.ZERO; // 金额
            BigDecimal fuelSurcharge = BigDecimal.ZERO; // 燃油附加费
            if(null != entityMap.get("fare")){
                fare = new BigDecimal(entityMap.get("fare").toString());
            }
            if(null != entityMap.get("fuel_surcharge")){
                fuelSurcharge = new BigDecimal(entityMap.get("fuel_surcharge").toString());
            }
            try{
                // The fuel surcharge is added to the fare before the tax is taken out, so both are
                // treated as tax-inclusive. Example: fare 1000 and surcharge 90 give 1090 / 1.09 =
                // 1000.000000, times 0.09 = 90.00000000, rescaled to 90.000000. If the calculation
                // throws, the error is logged and the result stays zero.
                BigDecimal taxAmount = fare.add(fuelSurcharge).divide(new BigDecimal("1.09"),6,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("0.09"));
                ticketTaxAmount = taxAmount.setScale(6, BigDecimal.ROUND_HALF_UP);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }

        }else if("ticketTrain".equals(ticketCode)){  // 火车票
            BigDecimal amountWithTax = BigDecimal.ZERO; // 票价
            if(null != entityMap.get("amount_with_tax")){
                amountWithTax = new BigDecimal(entityMap.get("amount_with_tax").toString());
            }
            try{
                // Example: a price of 109 gives 109 / 1.09 = 100.000000, times 0.09 = 9.00000000,
                // rescaled to 9.000000.
                BigDecimal taxAmount = amountWithTax.divide(new BigDecimal("1.09"),6,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("0.09"));
                ticketTaxAmount = taxAmount.setScale(6, BigDecimal.ROUND_HALF_UP);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }

        }else if("ticketBus".equals(ticketCode)){  // 汽车票
            BigDecimal amountWithTax = BigDecimal.ZERO; // 票价（含税）
            if(null != entityMap.get("amount_with_tax")){
                amountWithTax = new BigDecimal(entityMap.get("amount_with_tax").toString());
            }
            try{
                // Rounding happens twice, once in the divide and once in setScale. Example: 50 /
                // 1.03 rounds to 48.543689, times 0.03 = 1.45631067, which rounds half-up to
                // 1.456311.
                BigDecimal taxAmount = amountWithTax.divide(new BigDecimal("1.03"),6,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("0.03"));
                ticketTaxAmount = taxAmount.setScale(6, BigDecimal.ROUND_HALF_UP);
            }catch (Exception e){
                logger.error(e.getMessage(),e);
            }
        }else{ // 其他单据
            // This branch has no try block and no rescale, so the stored amount keeps its own
            // scale. A missing tax_amount gives zero.
            BigDecimal taxAmount = BigDecimal.ZERO; // 税额
            if(null != entityMap.get("tax_amount")){
                taxAmount = new BigDecimal(entityMap.get("tax_amount").toString());
            }
            ticketTaxAmount = taxAmount;
        }

        // Never null. Every path starts from and falls back to BigDecimal.ZERO.
        return ticketTaxAmount;
    }

    /**
     * Returns the list of query rules for a list page. Each rule is a map: either a field filter
     * with the keys type, field, conditionOp and value, or a sort with type, field and orderBy.
     * obj must not be null, because pageCode is read from it first. A page code without a handler
     * here gets an empty list.
     */
    @Override
    public List<Map<String, String>> billDataCondition( Long tenantId, JSONObject obj){
        List<Map<String, String>> result = new ArrayList<>();
        String pageCode = obj.getString("pageCode");
        // Scan and image-confirm share one builder. The manage page's result is not logged, but
        // the other two are.
        if(PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)){
            result = scanBillDataCondition(tenantId,obj);
            logger.info("-----scan billDataCondition:pageCode:{},{}",pageCode, JSON.toJSONString(result));
        }else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)){
            result = scanManageBillDataCondition(tenantId,obj);
        }else if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode)){
            result = scanGroupBillDataCondition(tenantId,obj);
            logger.info("----- scanGroup billDataCondition:pageCode:{},{}",pageCode, JSON.toJSONString(result));
        }
        return result;
    }

    /**
     * Status defaults to -1 when absent. Every matched branch gives the same three rules: tenant
     * id equals, scan_user_id equals the request's userId, and a descending sort. Only the sort
     * field differs. Statuses 0 and 99, and image-confirm with -1, sort by scan_create_time.
     * Statuses 1 through 5 sort by bill_data_time. Image-confirm matches only 0, 3, 99 and -1. Any
     * other page and status pair returns an empty list.
     */
    public List<Map<String, String>> scanBillDataCondition(Long tenantId, JSONObject obj){
        String pageCode = obj.getString("pageCode");
        Integer status = MapUtils.getInteger(obj,"status",-1);
        List<Map<String, String>> result = new ArrayList<>();
        // status.equals(0) boxes the literal and compares values. It also never unboxes status,
        // which MapUtils fills with the default when the key is absent.
        if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)) && status.equals(0)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            // The tenant value is the method's tenantId when present, otherwise the request's own
            // tenantId field; see tenantIdValue.
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            // userId is copied from the request as a string. This filter limits the list to bills
            // scanned by that user.
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            // Status 0 sorts by scan time, while the numbered statuses below sort by bill data
            // time.
            rule3.put("field","scan_create_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && status.equals(2)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)) && status.equals(3)){
            // Status 3 is the only bill_data_time case that image-confirm shares with the scan
            // page.
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && status.equals(4)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && status.equals(5)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN.getCode().equals(pageCode) && status.equals(1)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if((PageCodeEnum.SCAN.getCode().equals(pageCode) || PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)) && status.equals(99)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","scan_create_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        }else if(PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode) && status.equals(-1)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","scan_create_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        }
        return result;
    }

    /**
     * Here the status defaults to 0, and no branch handles 0, so a request without a status gets
     * an empty list. Status 1 sorts by bill_data_time ascending, oldest first. Statuses 2 to 6
     * sort by bill_check_time descending. All branches filter by tenant and by scan_user_id.
     */
    public List<Map<String, String>> scanManageBillDataCondition(Long tenantId, JSONObject obj){
        String pageCode = obj.getString("pageCode");
        Integer status = MapUtils.getInteger(obj,"status",0);
        List<Map<String, String>> result = new ArrayList<>();
        if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(1)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_data_time");
            // This is the only ascending sort produced anywhere in this class.
            rule3.put("orderBy","asc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(2)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            // From status 2 on, the sort moves to the check time, so these lists put the most
            // recently checked bills first.
            rule3.put("field","bill_check_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(3)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_check_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(4)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_check_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(5)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_check_time");
            rule3.put("orderBy","desc");
            result.add(rule3);

        } else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && status.equals(6)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            Map<String,String> rule2 = new HashMap<>();
            rule2.put("type","field");
            rule2.put("field","scan_user_id");
            rule2.put("conditionOp","eq");
            rule2.put("value",obj.getString("userId"));
            result.add(rule2);

            Map<String,String> rule3 = new HashMap<>();
            rule3.put("type","sort");
            rule3.put("field","bill_check_time");
            rule3.put("orderBy","desc");
            result.add(rule3);
        }
        return result;
    }

    /**
     * The group page gets a single tenant filter, whatever the status. There is no user filter and
     * no sort, so bills from all scanning users of the tenant are included.
     */
    public List<Map<String, String>> scanGroupBillDataCondition(Long tenantId, JSONObject obj){
        String pageCode = obj.getString("pageCode");
        List<Map<String, String>> result = new ArrayList<>();
        if(PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode)){
            Map<String,String> rule1 = new HashMap<>();
            rule1.put("type","field");
            rule1.put("field","tenant_id");
            rule1.put("conditionOp","eq");
            rule1.put("value",tenantIdValue(tenantId,obj));
            result.add(rule1);

            // The early return and the final return give the same list. The list is empty when the
            // page code is not the group page.
            return result;
        }
        return result;
    }


    /**
     * An explicit tenantId takes priority over the request body. When both are missing, the filter
     * value is null.
     */
    private String tenantIdValue(Long tenantId, JSONObject obj){
        return null != tenantId ? String.valueOf(tenantId) : obj.getString("tenantId");
    }

    /**
     * 销方税号含DK的发票
     */
    @Override
    public boolean checkTicketIsReplace(Long tenantId,JSONObject jsonInfo){

        // Missing keys default to the empty string, so the contains check below never runs on
        // null. The match needs the exact code "ticketInvoice" and a case-sensitive "DK" anywhere
        // in the seller tax number. For example, "12DK34" matches, but "12dk34" does not.
        String ticketCode = MapUtils.getString(jsonInfo, "ticket_code", "");
        String sellerTaxNo = MapUtils.getString(jsonInfo, "seller_tax_no", "");
        if("ticketInvoice".equals(ticketCode) && sellerTaxNo.contains("DK")){
            return true;
        }

        return false;
    }

    /**
     * Always returns a new empty array, whatever the tenant, so callers see no bill exceptions
     * from this implementation.
     */
    @Override
    public JSONArray checkBillException(Long tenantId) {
        return new JSONArray();
    }



    /**
     * 发票单据自身异常验证
     */
    @Override
    public String checkBillSelfException(Long tenantId , JSONObject jsonObject){
        // An empty string means no exception was found. The one non-empty result needs ext_status
        // equal to 3 and is_prepayment equal to 1 at the same time. Because the comparison calls
        // equals on the literal, a missing field gives false rather than a NullPointerException,
        // and the method returns the empty string.
        String msg = "";
        // 作废单据
        if(Integer.valueOf(3).equals(jsonObject.getInteger("ext_status")) && Integer.valueOf(1).equals(jsonObject.getInteger("is_prepayment"))){
            // The message returned means "the bill has been voided".
            return "单据已作废";
        }
        // Still the initial empty string, since no other check assigns msg.
        return msg;
    }



}
