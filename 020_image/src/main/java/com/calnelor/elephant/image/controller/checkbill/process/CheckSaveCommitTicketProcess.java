/*
 * Saves and commits an edited ticket. It loads the parent ticket and merges its fields, the
 * submitted form data and user/tenant fields into one JSONObject. The verification-status reset,
 * the repeat-field check and the exception/warning check then run on that object in turn, and any
 * step may change fields that later steps and the final write see. If the ticket code is unchanged
 * the sub ticket is updated in place; otherwise the old ticket is deleted and a new one is
 * inserted under the new code inside one transactional call. After a successful write it marks the
 * image committed, refreshes the bill, may queue an image-upload sync message, and may fill
 * invoice-cover data into the returned BillTicketBean.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillTicketBean;
import com.calnelor.elephant.image.client.model.CheckSaveCommitTicketRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.DroolsService;
import com.calnelor.elephant.image.core.expand.OpenapiService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CheckSaveCommitTicketProcess extends  AbstractProcess<CheckSaveCommitTicketRequest, BillTicketBean>{
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private OpenapiService openapiService;
    @Autowired
    private ConfigDictionaryService configDictionaryService;
    @Autowired
    private DroolsService droolsService;
    /**
     * Supplies transactionalExecute, used only when the ticket code changes, so that the delete
     * and the insert run as one unit.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Runs after the base-class checks. process depends on all three values being present; for
     * example, it calls equals on ticketCode without a null guard.
     */
    @Override
    protected void check(CheckSaveCommitTicketRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getParTicketId())) {
            throw new ValidationException("父单证ID【parTicketId】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getSubTicketId())) {
            throw new ValidationException("子单证ID【subTicketId】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<BillTicketBean> process(CheckSaveCommitTicketRequest request) throws RuntimeException {
        BillTicketBean billTicketBean = new BillTicketBean();
        // Every later step reads the tenant id, user id or username from this user, so a missing
        // login aborts before any lookup.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null ==  authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        TicketEntity ticketEntity = ticketService.selectBaseTicketById(request.getParTicketId());
        if(null == ticketEntity){
            return CommonResponse.failed("没有找到原单证数据.");
        }
        JSONObject jsonObject = new JSONObject();
        // Entity fields are copied first so that form data merged below overrides them key by key:
        // if the entity holds amount 100 and the form sends 120, the object keeps 120.
        jsonObject.putAll(BeanUtils.convertJSON(ticketEntity));
        boolean isUpdateType = false;
        // A differing code, such as a stored ticketInvoice resubmitted as another code, switches
        // the save to the delete-and-insert path and forces a verification reset.
        if(!request.getTicketCode().equals(ticketEntity.getTicketCode())){
            isUpdateType = true;
        }
        if(!StringHelp.safeIsEmpty(request.getFormData())){
            jsonObject.putAll(JSONObject.parseObject(request.getFormData()));
        }
        // Runs after the form merge, so the ticket code, creator, scanner, tenant and image fields
        // it writes override any sent in formData.
        setUserInfo(authorizedUser, request, ticketEntity.getImageId(), jsonObject);
        Long preTicketId = request.getParTicketId();
        Long subTicketId = request.getSubTicketId();
        //2. 单证保存并提交--判断是否需要重置验真状态
        checkVerifyStatus(jsonObject, request.getTicketCode(), authorizedUser.getTenantId(), subTicketId, ticketEntity.getCheckStatus(), isUpdateType);
        //3. 单证保存并提交--重复子段判断校验
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "ticket_repeat_field");
        // The merge function keeps the first item when codes repeat; without it, toMap would throw
        // IllegalStateException on a duplicate item code.
        Map<String, ConfigDictionaryItem>dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        if(dictionaryMap.containsKey(request.getTicketCode())){
            // The item value names the fields that getRepeatHookedTicketData compares for this
            // ticket code; codes without an item skip the duplicate check entirely.
            String configField = dictionaryMap.get(request.getTicketCode()).getItemValue();
            //构建查询条件
            RequestBuilder builder = (new RequestBuilder()).field("is_hooked", ConditionOp.eq, YesOrNoEnum.YES.getCode()).pageSize(1);
            //判断单证code 与数据库里面存在重复
            List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(request.getTicketCode(),
                    authorizedUser.getTenantId(), jsonObject, configField, builder);
            // The save is blocked only when more than one matching row comes back; a single match
            // or an empty result lets it continue.
            if(ValidatorUtil.isNotEmpty(itemList) && itemList.size() > 1){
                return CommonResponse.failed("所修改发票信息存在重复，不可保存并提交。");
            }
        }
        //4. 单证保存并提交--保存前单证异常及预警校验
        JSONObject updateJson = billImageTicketService.checkTicketExceAndWarn(authorizedUser.getTenantId(),jsonObject);
        // A null or empty result means there is nothing to apply. exception_status is compared as
        // an Integer, but reserved2 is compared as the string form of the YES code. If neither
        // blocks, the returned fields are merged over the object.
        if(null != updateJson && updateJson.size() > 0){
            if(ValidatorUtil.isNotEmpty(updateJson.getInteger("exception_status")) &&
                    YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("exception_status"))){
                return CommonResponse.failed("所修改信息存在异常，不可保存并提交。");
            }
            //发票验真失败/购销方关系不存在/形式发票货普通发票必填字段为空
            if(ValidatorUtil.isNotEmpty(updateJson.getString("reserved2")) &&
                    YesOrNoEnum.YES.getCode().toString().equals(updateJson.getString("reserved2"))){
                return CommonResponse.failed("发票验真失败/购销方关系不存在/形式发票货普通发票必填字段为空，不可保存并提交。");
            }
            jsonObject.putAll(updateJson);
        }
        //5. 单证状态[提交状态] 保存到单证
        //获取提交时间
        Date commitTime = DateHelp.getNowDate();
        // Tickets are locked by default. Only an entity whose isCover equals YES gets TO_BE_SUBMIT
        // instead, and that same status is later passed to updateImageCommit.
        Integer ticketCheckStatus = BillCheckStatusEnum.BENN_LOCKED.getCode();
        //覆盖校正的不锁单
        if(ValidatorUtil.isNotEmpty(ticketEntity.getIsCover()) &&
                YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsCover())){
            ticketCheckStatus = BillCheckStatusEnum.TO_BE_SUBMIT.getCode();
        }
        // Called before the branch below, so both the update path and the insert path receive the
        // same jsonObject after this call.
        ticketService.setTicketCommit(jsonObject, ticketCheckStatus, authorizedUser.getId(), authorizedUser.getUsername(), commitTime);
        int count = 0;
        //6. 单证保存并提交--保存单证到原代码下
        //code发生改变需要删除原有单证，根据最新的jsonobject组装数据信息保存到数据库中
        if(!isUpdateType){
            // With the code unchanged, the row is updated under the original code; count is the
            // value updateTicketByParam returns and decides whether the follow-up steps run.
            count = ticketService.updateTicketByParam(request.getSubTicketId(), ticketEntity.getTicketCode(), jsonObject);
        }else{
            //删除原单证与新增单证在同一事务中，新增失败（返回空或异常）时原单证一并恢复
            Long id = entityService.transactionalExecute(() -> {
                int num = ticketService.deleteTicketByCode("ticket", preTicketId);
                // Throwing inside the lambda, rather than returning, is what makes a zero-row
                // delete abort the whole unit.
                if(num == 0){
                    throw new ValidationException("原单证删除失败，请重新操作.");
                }
                //插入新的数据到单证code中
                Long newId =  ticketService.insertInheritTicketByCode(request.getTicketCode(), jsonObject);
                if(null == newId){
                    throw new ValidationException("单证保存失败，请检查.");
                }
                return newId;
            }).get();
            // Maps the new id onto the same count used by the update branch, so one success check
            // serves both paths.
            count = id > 0 ? 1 : 0;
        }
        // The image update, bill refresh, message and cover logic run only after a successful
        // write; otherwise the caller gets a plain failure.
        if(count > 0){
            //修改影像件
            List<Long> sendIds = billImageTicketService.updateImageCommit(ticketEntity.getImageId(), authorizedUser.getTenantId(),
                    authorizedUser.getId(), authorizedUser.getUsername(),commitTime,ticketCheckStatus);
            //更新单据信息
            billImageTicketService.updateRecogBillInfo(authorizedUser.getTenantId(), ticketEntity.getBillCode());
            //非覆盖校正的单证发送影像上传同步消息
            if(null == ticketEntity.getIsCover() || YesOrNoEnum.NO.getCode().equals(ticketEntity.getIsCover())){
                Map<String, Object> sendMq = Maps.newHashMap();
                sendMq.put("tenantId", authorizedUser.getTenantId());
                sendMq.put("billCode", ticketEntity.getBillCode());
                sendMq.put("purchaserIds", sendIds);
                sendMq.put("isCover", false);
                sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
                rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq);
            }
            //产生发票封面判断
            if(ValidatorUtil.isNotEmpty(ticketEntity.getBillCode())){
                // Without a bill code, or if no cover is produced, the bean is returned with none
                // of the cover fields set.
                generateInvoiceCover(authorizedUser.getTenantId(), ticketEntity.getBillCode(), billTicketBean);
            }
            return CommonResponse.ok("保存并提交成功.", billTicketBean);
        }
        return CommonResponse.failed("保存失败.");
    }

    /**
     * The is_replace check runs after the code, user, tenant and image fields are written, so the
     * rule sees the merged form data with the new code. getCompanyNo receives the finished object
     * last.
     */
    private void setUserInfo(IAuthorizedUser authorizedUser, CheckSaveCommitTicketRequest request, Long imageId, JSONObject jsonObject) {
        jsonObject.put("ticket_code", request.getTicketCode());
        jsonObject.put("create_time", System.currentTimeMillis());
        jsonObject.put("create_user_id", authorizedUser.getId());
        jsonObject.put("create_user_name", authorizedUser.getUsername());
        jsonObject.put("scan_user_id", authorizedUser.getId());
        jsonObject.put("scan_user_name", authorizedUser.getUsername());
        jsonObject.put("tenant_id", authorizedUser.getTenantId());
        jsonObject.put("image_id", imageId);
        boolean isReplace = droolsService.checkTicketIsReplace(authorizedUser.getTenantId(), jsonObject);
        if(isReplace){
            jsonObject.put("is_replace", YesOrNoEnum.YES.getCode());
        }else{
            jsonObject.put("is_replace",YesOrNoEnum.NO.getCode());
        }
        openapiService.getCompanyNo(authorizedUser.getTenantId(),request.getTicketCode(), jsonObject);
    }

    /**
     * Acts only when the code changed or the stored status is SUCCESS or CHECKING; any other prior
     * status leaves the check fields untouched. The config item is looked up by ticket code; for
     * ticketInvoice with an invoice_type the key becomes ticketInvoice_ plus that type.
     */
    public void checkVerifyStatus(JSONObject orgEntity, String ticketCode, Long tenantId, Long ticketId, Integer checkStatus, boolean isUpdateType){
        //单证code不一致、验真成功或验真中时 需要进行单证校验
        if(isUpdateType || CheckStatusEnum.SUCCESS.getCode().equals(checkStatus) || CheckStatusEnum.CHECKING.getCode().equals(checkStatus)){
            Map<String, ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            if(!CollectionUtils.isEmpty(dictionaryItemList)){
                dictionaryMap = dictionaryItemList.stream()
                        .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
            }
            //发票按发票类型取对应的配置项
            String newTicketCode = ticketCode;
            if("ticketInvoice".equals(ticketCode) && ValidatorUtil.isNotEmpty(orgEntity.getString("invoice_type"))){
                newTicketCode = ticketCode + "_" + orgEntity.getString("invoice_type");
            }
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            // No config item, an item with isCheckVerify false, or a verifyFields value that
            // parses to null all fall through to NOT_CHECK with its remark.
            if(null != dictionaryItem && dictionaryItem.isCheckVerify()){
                JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
                if(null != jsonArray && jsonArray.size() >= 0){
                    //需要和原有的单证进行对比
                    if(!isUpdateType){
                        Map<String,Object> entityMap = ticketService.selectByTicketCode(ticketCode, ticketId);
                        if(null == entityMap){
                            return;
                        }
                        int count  = 0;
                        for(int i = 0; i < jsonArray.size(); i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            String field = object.getString("orgField");
                            if(ValidatorUtil.isNotEmpty(orgEntity.get(field)) && ValidatorUtil.isNotEmpty(entityMap.get(field))){
                                if(!orgEntity.get(field).toString().equals(entityMap.get(field).toString())){
                                    count++;
                                }
                            }
                        }
                        if(count == 0){
                            return;
                        }
                    }
                    //变更验真状态
                    setVerifyField(orgEntity, CheckStatusEnum.DEFAULT.getCode(),"");
                    return;
                }
            }
            setVerifyField(orgEntity, CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
        }
    }
    /**
     * Resets the status and remark and clears the task id, user id (to 0) and user name, so the
     * ticket carries no earlier verification result.
     */
    private void setVerifyField(JSONObject orgEntity, Integer checkStatus, String remark){
        orgEntity.put("check_status",checkStatus);
        orgEntity.put("check_remark", remark);
        orgEntity.put("check_task_id","");
        orgEntity.put("check_user_id", 0L);
        orgEntity.put("check_user_name","");
    }

    /**
     * Only purchaseBill and bankBill bills qualify. A cover is produced only when no ticket on the
     * bill has both handle status and back status null or NO. For example, with three tickets of
     * which one is still unhandled and not returned, the count is 1 and nothing happens.
     */
    private void generateInvoiceCover(Long tenantId , String billCode, BillTicketBean billTicketBean){
        //产生发票封面的情况--保存的时候才进行
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if(null == billEntity){
            return;
        }
        //仅普采和银行流水单据
        if("purchaseBill".equals(billEntity.getBillTypeCode()) || "bankBill".equals(billEntity.getBillTypeCode())){
            //统计未处理且未退回的单证数量
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billEntity.getBillCode());
            if(ValidatorUtil.isEmpty(ticketEntityList)){
                return;
            }
            // A one-element array holds the count because the forEach lambda cannot reassign a
            // local variable.
            Integer[]num = {0};
            ticketEntityList.forEach(r->{
                if((null  == r.getHandleStatus() || YesOrNoEnum.NO.getCode().equals(r.getHandleStatus())) &&
                        (null  == r.getBackStatus() || YesOrNoEnum.NO.getCode().equals(r.getBackStatus()))){
                    num[0]++;
                }
            });
            if(num[0] == 0){
                //产生发票封面
                //生成流水号
                Tuple2<String, String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId, billEntity.getId(), null);
                logger.info("billCode:{},bill_id:{},生成流水号提示:{}", new Object[]{billEntity.getBillCode(), billEntity.getId(), stringTuple2._2});
                if(!StringHelp.safeIsEmpty(stringTuple2._1())){
                    //设置流水号
                    billEntity.setSerialNumber(stringTuple2._1());
                    billTicketBean.setShowTicket(true);
                    List<Map<String, Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(tenantId, billEntity.getBillCode());
                    billTicketBean.setTicketList(mapList);
                    billTicketBean.setContinueFlag(true);
                    billTicketBean.setClearFlag(true);
                    billTicketBean.setBaseBillDTO(BeanUtils.convertJSON(billEntity));
                }else{
                    billTicketBean.setMessage(stringTuple2._2);
                }
            }
        }
    }
}
