/*
 * Decides, for each requested bill or for a single image, whether a serial number can be generated
 * or a submission can go ahead, and returns one BillTicketBean per outcome with a message and a
 * continue flag. The request type picks the path. With no type, per-bill pre-checks run, and
 * checkBillExceWarn applies page-specific exception and warning rules. With YesOrNoEnum.YES, the
 * bill and its tickets are loaded for bills that already have a serial number. With
 * Constants.NUMBER_TWO, singleCommit commits one image and publishes a sync message. Except on the
 * YES path, the response message summarises the beans by counting them per message text.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillTicketBean;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareGetTicketListProcess  extends AbstractProcess<GetTicketListRequest, List<BillTicketBean>>
{
    /**
     * Used only to count the tickets of a bill before a serial number can be generated.
     */
    @Autowired
    private CompareTicketService ticketService;

    /**
     * Bill lookups by code, by type and by parent id, plus the selective update that writes
     * recalculated exception and warning counts back to a bill.
     */
    @Autowired
    private CompareBaseBillService baseBillService;


    /**
     * Supplies the commit-status check, ticket lists, exception and warning rechecks and the image
     * commit itself.
     */
    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    /**
     * Read only by singleCommit, to load the image being submitted.
     */
    @Autowired
    private CompareImageService imageService;

    /**
     * Only singleCommit publishes through this, to the image upload sync queue.
     */
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Bill codes are required when the type is empty or YES, and an image id when it is
     * NUMBER_TWO. Any other type needs only the page code, which every request must carry.
     */
    @Override
    protected void check(GetTicketListRequest request) throws ValidationException
    {
        if(ValidatorUtil.isEmpty(request.getType()))
        {
            checkEmpty(request.getBillCodes(),"业务单号不能为空!");
        }
        else if(YesOrNoEnum.YES.getCode().equals(request.getType()))
        {
            checkEmpty(request.getBillCodes(),"业务单号不能为空!");
        }
        else if(Constants.NUMBER_TWO.equals(request.getType()))
        {
            checkEmpty(request.getImageId(),"影像ID不能为空!");
        }
        checkEmpty(request.getPageCode(),"pageCode不能为空!");
    }

    @Override
    protected CommonResponse<List<BillTicketBean>> process(GetTicketListRequest request) throws RuntimeException {
        // The tenant and user of the logged-in caller scope every lookup below; without a user the
        // request fails with a validation error asking the caller to log in again.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        List<BillTicketBean> list = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(request.getType()))
        {
            if(YesOrNoEnum.YES.getCode().equals(request.getType()))
            {
                // Print path: one bean per bill code, in request order.
                for (String billCode : request.getBillCodes()) {
                    BillTicketBean billTicketBean = new BillTicketBean();
                    BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(),billCode);
                    // A bill without a serial number is reported with only its code and continue
                    // flag false, telling the caller to generate the serial number before
                    // printing.
                    if (ValidatorUtil.isEmpty(baseBillEntity.getSerialNumber())) {
                        Map<String, Object> map = Maps.newHashMap();
                        map.put("bill_code", billCode);
                        billTicketBean.setBaseBillDTO(map);
                        billTicketBean.setContinueFlag(false);
                        billTicketBean.setMessage("流水号未生成,请生成后打印");
                        list.add(billTicketBean);
                        continue;
                    }
                    // The bill's own row is loaded through its bill type, and only the first
                    // returned row becomes the DTO shown with the ticket list.
                    List<Map<String, Object>> billMapList =  baseBillService.selectBillByBillCode(authorizedUser.getTenantId(),billCode, baseBillEntity.getBillTypeCode());
                    Map<String, Object> billMap = billMapList.get(0);
                    billTicketBean.setBaseBillDTO(billMap);
                    billTicketBean.setContinueFlag(true);
                    List<Map<String, Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(authorizedUser.getTenantId(),billCode);
                    billTicketBean.setTicketList(mapList);
                    list.add(billTicketBean);
                }
                // Returns straight away with an empty message, so the per-message summary at the
                // end is not built for this path.
                return CommonResponse.ok("", list);
            }
            else if(Constants.NUMBER_TWO.equals(request.getType())) {
                // Single-image path: singleCommit appends exactly one bean to list.
                this.singleCommit(authorizedUser.getTenantId(),request.getImageId(), list,authorizedUser,request.getBillCodes());
            }
        }
        else
        {
            // Serial-number pre-check path: each bean starts as normal with continue true and is
            // downgraded by the first failing check; for failed bills the map carries only the
            // bill code and an empty serial number.
            for (String billCode : request.getBillCodes()) {
                List<Map<String, Object>> mapList = Lists.newArrayList();
                Map<String, Object> map = Maps.newHashMap();
                map.put("bill_code", billCode);
                map.put("serial_number", "");
                BillTicketBean billTicketBean = new BillTicketBean();
                billTicketBean.setMessage("生成流水号正常");
                billTicketBean.setContinueFlag(true);
                // Loaded before the commit-status check because checkBillExceWarn and the ticket
                // display below need it.
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(),billCode);
                // Bills whose recognition, exception and warning results are not all back yet are
                // blocked until those results return.
                if(!billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(),billCode))
                {
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setContinueFlag(false);
                    billTicketBean.setMessage("单据未拿到识别、异常和预警计算结果，无法生成流水号,不可提交,待结果返回后可正常提交");
                    list.add(billTicketBean);
                    continue;
                }
                // Comparing through Integer.valueOf(0).equals means a null count is not treated as
                // zero, so only an explicit count of 0 blocks the bill as having no tickets.
                if(Integer.valueOf(0).equals(ticketService.ticketCountByBillCode(authorizedUser.getTenantId(),billCode,""))){
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setMessage("单据下无单证数据，不可提交");
                    billTicketBean.setContinueFlag(false);
                    list.add(billTicketBean);
                    continue;
                }
                // SCAN and SCAN_MANAGE run the same helper with different rules; for any other
                // page code no exception or warning check runs and the bean keeps its normal
                // message.
                if(PageCodeEnum.SCAN.getCode().equals(request.getPageCode()))
                {
                    this.checkBillExceWarn(authorizedUser.getTenantId(),baseBillEntity, billTicketBean, map,true);
                }
                else if(PageCodeEnum.SCAN_MANAGE.getCode().equals(request.getPageCode()))
                {
                    this.checkBillExceWarn(authorizedUser.getTenantId(),baseBillEntity, billTicketBean, map,false);
                }
                // Only when the bean's showTicket flag is set is the full bill row loaded and the
                // ticket list fetched; otherwise an empty ticket list is attached.
                if(billTicketBean.isShowTicket()) {
                    Map<String, Object> billMap =  baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(),baseBillEntity.getId());
                    // The serial_number already held in the bean's DTO is copied into the freshly
                    // loaded bill map so it survives the DTO swap.
                    billMap.put("serial_number", StringHelp.safeToString(billTicketBean.getBaseBillDTO().get("serial_number")));
                    billTicketBean.setBaseBillDTO(billMap);
                    mapList = billImageTicketService.selectTicketListByInvoiceCover(authorizedUser.getTenantId(),billCode);
                }
                billTicketBean.setTicketList(mapList);
                list.add(billTicketBean);
            }
            // Logs the whole result list as JSON, on this path only.
            logger.info("流水号BillTicketBeanList:{}",JSONObject.toJSONString(list));
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Every path above sets a message on each bean, so groupingBy never meets a null key.
        // Example: two normal beans and one without tickets give "2条生成流水号正常;1条单据下无单证数据，不可提交;", in
        // the HashMap's iteration order rather than request order.
        Map<String, List<BillTicketBean>> groupMap =list.stream().collect(Collectors.groupingBy(billTicketBean -> billTicketBean.getMessage()));
        groupMap.forEach((k,v) -> {
            stringBuilder.append(v.size()).append("条").append(k).append(";");
        });
        return CommonResponse.ok(stringBuilder.toString(), list);
    }


    /**
     * Applies exception and warning rules to one bill. On the first rule that fires it sets the
     * bean's DTO to the bare map, its message and its continue flag, then returns; if none fires
     * the bean is left as the caller set it. The scan page reads exception and warning counts
     * stored on the bill after refreshing them. The manage page reads stored exceptions plus the
     * ticket-level count from recheckTicketExceWarn.
     */
    private void checkBillExceWarn(Long tenantId,BaseBillEntity baseBillEntity,BillTicketBean billTicketBean,Map<String, Object> map,boolean isScanPage)
    {
        // Kept as a separate variable because it is replaced by a reloaded entity when
        // recalculated counts are written back.
        BaseBillEntity newBaseBillEntity = baseBillEntity;
        if(isScanPage)
        {
            // bill codes of this form wait for the check station to complete invoice details
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            // The anchors make find match the whole code: J, two or four capital letters, ten
            // digits, one character from the class [T|X], then ten word characters, e.g.
            // JAB1234567890TABCDEFGHIJ. Such bills stay continuable and skip every exception and
            // warning check below.
            Matcher matcher = pattern.matcher(newBaseBillEntity.getBillCode());
            if (matcher.find()) {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据下单证需校验岗补充发票详细信息后生成流水号");
                billTicketBean.setContinueFlag(true);
                return;
            }
        }
        // Ticket-level recheck by bill code with no image id; index 0 of the result is what the
        // manage-page branch compares against zero.
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId,newBaseBillEntity.getBillCode(),null);

        if(isScanPage)
        {
            JSONObject jsonMap = new JSONObject();
            // recheckBillExceWarnNum fills jsonMap with the bill fields to change. Only a
            // non-empty map is written, and the bill is re-read only when at least one row was
            // updated, so the checks below see the new counts.
            billImageTicketService.recheckBillExceWarnNum(newBaseBillEntity,jsonMap);
            if(null != jsonMap && jsonMap.size() > 0)
            {
                int count = baseBillService.updateByBillIdSelective(newBaseBillEntity.getId(), jsonMap);
                if(count >0)
                {
                    newBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, newBaseBillEntity.getBillCode());
                }
            }
            // Exceptions win over warnings. A YES exception flag or a positive exception count
            // blocks the bill. Otherwise a positive warning count keeps it continuable but defers
            // the serial number until the check station submits.
            if(YesOrNoEnum.YES.getCode().equals(newBaseBillEntity.getIsException()) || (null != newBaseBillEntity.getExceptionCount() && newBaseBillEntity.getExceptionCount() > 0))
            {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }
            else if(null != newBaseBillEntity.getWarningCount() && newBaseBillEntity.getWarningCount() > 0)
            {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据预警不生成流水号,待校验岗提交后生成");
                billTicketBean.setContinueFlag(true);
                return;
            }
        }
        else
        {
            // On the manage page, warnings stored on the bill are not consulted. A stored
            // exception blocks the bill; otherwise a positive ticket-level count in exceWarnNum[0]
            // blocks it with the non-submittable warning message.
            if(YesOrNoEnum.YES.getCode().equals(newBaseBillEntity.getIsException()) || (null != newBaseBillEntity.getExceptionCount() && newBaseBillEntity.getExceptionCount() > 0))
            {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }
            else if(null != exceWarnNum && exceWarnNum[0] > 0)
            {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据下存在不可提交的预警单证（验真失败/购销方关系不存在/形式发票普通发票必填字段为空），无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }
        }
    }


    /**
     * Validates and commits one image, appending exactly one bean to list. The bean's continue
     * flag stays false on every path, including success, where clearFlag is set instead. Checks
     * run in this order: the image exists, it is not in ERROR exception status, it is not hung, it
     * has no non-submittable warning tickets, it has a bill code, and that bill exists.
     */
    private void singleCommit( Long tenantId, Long imageId, List<BillTicketBean> list,IAuthorizedUser authorizedUser,List<String> billCodes)
    {
        BillTicketBean billTicketBean = new BillTicketBean();
        billTicketBean.setMessage("生成流水号正常");
        billTicketBean.setContinueFlag(false);
        Map<String, Object> map = Maps.newHashMap();
        // The first requested bill code labels failures until the image is loaded; with no codes
        // an empty string is used.
        if(ValidatorUtil.isNotEmpty(billCodes))
        {
            map.put("bill_code", billCodes.get(0));
        }
        else
        {
            map.put("bill_code", "");
        }
        map.put("serial_number", "");
        ImageEntity imageEntity = imageService.selectOne(tenantId,imageId);
        if(null == imageEntity){
            billTicketBean.setMessage("影像数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        if(ImageExceptionStatusEnum.ERROR.getCode().equals(imageEntity.getExceptionStatus())) {
            billTicketBean.setMessage("单证存在异常，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        if(YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang()))
        {
            billTicketBean.setMessage("单证已标记挂起，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId,null,imageId);

        if(null != exceWarnNum && exceWarnNum[0] > 0)
        {
            billTicketBean.setMessage("单据下存在不可提交的预警单证（验真失败/购销方关系不存在/形式发票普通发票必填字段为空），不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        // An image with no bill code gets no failure message: the bean keeps the normal text with
        // continue false, and nothing is committed.
        if(ValidatorUtil.isEmpty(imageEntity.getBillCode()))
        {
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        // From here the image's own bill code replaces the requested one in the DTO.
        map.put("bill_code", imageEntity.getBillCode());
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(),imageEntity.getBillCode());
        if(null == baseBillEntity)
        {
            billTicketBean.setMessage("单据数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return ;
        }
        billTicketBean.setBaseBillDTO(map);
        // The bean is added before its success fields are set; list holds the same reference, so
        // the later setters still show in the response.
        list.add(billTicketBean);
        billTicketBean.setClearFlag(true);
        billTicketBean.setMessage("单证提交成功");
        // Marks the image committed under the current user, the current time and the BENN_LOCKED
        // check status; the returned ids are stored on the bean and also sent as purchaserIds.
        List<Long> sendIds = billImageTicketService.updateImageCommit(imageEntity.getId(),authorizedUser.getTenantId(),authorizedUser.getId(),
                authorizedUser.getUsername(),DateHelp.getNowDate(),BillCheckStatusEnum.BENN_LOCKED.getCode());
        billTicketBean.setImageIdList(sendIds);
        // The sync message names the bill's tenant and code, marks it as not a cover and tags it
        // with the SCAN_MANAGE page code; the tenantCode header carries the caller's tenant code.
        Map<String,Object> sendMq = Maps.newHashMap();
        sendMq.put("tenantId",baseBillEntity.getTenantId());
        sendMq.put("billCode",baseBillEntity.getBillCode());
        sendMq.put("purchaserIds",sendIds);
        sendMq.put("isCover",false);
        sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", authorizedUser.getTenantCode());
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq, headers);
    }
}
