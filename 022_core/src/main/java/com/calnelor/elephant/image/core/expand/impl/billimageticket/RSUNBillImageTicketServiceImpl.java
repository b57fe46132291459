/*
 * rsun tenant's override of two steps from DefaultBillImageTicketServiceImpl. checkLegalPerson
 * validates a ticket's purchaser tax number and name. It appends messages to caller-owned buffers
 * instead of returning a result: exceBuffer for blocking errors, warnBuffer for warnings.
 * deleteImages removes image records and then removes their stored files through the central
 * FileService.
 */
package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "rsun")
@Service
public class RSUNBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl {

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private FileService fileService;

    @Override
    public void checkLegalPerson(Long tenantId, String ticketCode, JSONObject entityJson, Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer,
                                 StringBuffer warnBuffer) {
        // The setting defaults to false, so a tenant without it skips the whole check.
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, false);
        if (!isSupport) {
            return;
        }
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        if (null == dictionaryMap) {
            //无则获取配置的单证类型
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            // When the caller passes no map, it is built from the ticket_check_content items keyed
            // by item code; on a duplicate code the first item is kept.
            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
        }
        // The dictionary is keyed by the ticket's invoice type field, so a type with no configured
        // item skips validation.
        String newTicketCode = entityJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        //包含该类型的单证做校验
        if (null == newDictionaryMap || newDictionaryMap.get(newTicketCode) == null) {
            return;
        }
        ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckLegal()) {
            return;
        }
        String taxNum = "";
        if (entityJson.get("purchaser_tax_no") != null) {
            taxNum = entityJson.get("purchaser_tax_no").toString();
        }
        String taxNumName = "";
        if (entityJson.get("purchaser_name") != null) {
            taxNumName = entityJson.get("purchaser_name").toString();
        }
        //是否不强制要求单位的发票
        boolean isPersonalInvoice = false;

        //判断是否为非 SE_INVOICE、S_INVOICE 类型且不含有税号的发票。
        if (!InvoiceTypeEnum.SE_INVOICE.getCode().equals(StringHelp.safeToString(entityJson.getString("invoice_type")))
            && !InvoiceTypeEnum.S_INVOICE.getCode().equals(StringHelp.safeToString(entityJson.getString("invoice_type")))
            && (ValidatorUtil.isEmpty(taxNum))) {
            isPersonalInvoice = true;
        }
        //非单位发票的用名称判断，如果是单位则报错
        if (isPersonalInvoice && (ValidatorUtil.isNotEmpty(taxNumName)) && taxNumName.contains("公司")) {
            exceBuffer.append("购方税号为空，不允许提交;");
            return;
        }
        if (isPersonalInvoice && ValidatorUtil.isEmpty(taxNumName)) {
            exceBuffer.append("法人主数据检测异常[税号或名称为空];");
            return;
        }
        try {
            // Personal invoices that reached here have a name without "公司" and need no master-data
            // lookup.
            if (isPersonalInvoice) {
                return;
            }
            // A non-empty string from the lookup is the failure text. Legal level code YesNo._1
            // routes it to errors and YesNo._0 to warnings. Any other level drops it.
            String checkLegalPersonTaxName = verifyUtils.checkLegalPersonTaxName(tenantId, taxNum, taxNumName);
            if (!ValidatorUtil.isEmpty(checkLegalPersonTaxName)) {
                if (YesNo._1.getCode().equals(dictionaryItem.getLegalLevel())) {
                    exceBuffer.append(checkLegalPersonTaxName);
                } else if (YesNo._0.getCode().equals(dictionaryItem.getLegalLevel())) {
                    warnBuffer.append(checkLegalPersonTaxName);
                }
            }
        } catch (Exception e) {
            logger.error("法人主数据检测异常", e);
            if (YesNo._1.getCode().equals(dictionaryItem.getLegalLevel())) {
                exceBuffer.append("法人主数据检测异常;");
            } else if (YesNo._0.getCode().equals(dictionaryItem.getLegalLevel())) {
                warnBuffer.append("法人主数据检测异常;");
            }
        }
    }

    /**
     * 影像删除调用中心文件服务删除影像
     * @param tenantId tenantId
     * @param imageIds imageIds
     * @return boolean
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        // Images are read before deletion so their file ids are still available afterwards.
        List<ImageEntity> imageList = imageService.selectImages(tenantId, imageIds);
        boolean deleteFlag = imageService.deleteImages(tenantId, imageIds);
        List<Long> fileIds = imageList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileId())).map(ImageEntity::getFileId).collect(Collectors.toList());
        if (ValidatorUtil.isNotEmpty(fileIds)) {
            List<ImageFile> imageFileList = imageFileService.selectByFileIds(fileIds);
            if (ValidatorUtil.isEmpty(imageFileList)) {
                return deleteFlag;
            }
            // A file key is converted with Long.valueOf; this conversion runs before the try
            // block.
            List<Long> fileKeys = imageFileList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileKey())).map(r -> Long.valueOf(r.getFileKey())).collect(Collectors.toList());
            // File deletion failures are only logged, and the return value reflects only the image
            // deletion.
            try {
                if (ValidatorUtil.isNotEmpty(fileKeys)) {
                    fileService.deleteFiles(tenantId, fileKeys.stream().toArray(Long[]::new));
                }
            } catch (Exception e) {
                logger.error("删除文件失败");
            }
        }
        return deleteFlag;
    }
}
