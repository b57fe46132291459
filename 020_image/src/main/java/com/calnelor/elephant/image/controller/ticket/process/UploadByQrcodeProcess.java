/*
 * Turns an invoice QR code string into a ticket record that is attached to a placeholder image.
 * check rejects an empty code; process then parses the comma-separated fields, reads the tenant's
 * configured empty-image URL, stores a new image pointing at that URL, and links the ticket to the
 * image id and batch number. It then submits the ticket as recognition data and resets the batch
 * level. A code that cannot be parsed, or a tenant with no empty-image URL, returns a failed
 * response before anything is stored. The current user from UserInfoHolder supplies the tenant and
 * all creator fields.
 */
package com.calnelor.elephant.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UploadByQrcodeRequest;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BackType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CalculateStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ExceptionStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageSource;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.InvoiceType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.IsPublic;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.RecStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ConfigSettings;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Ticket;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UploadByQrcodeProcess extends AbstractProcess<UploadByQrcodeRequest, Long> {

    private static final Logger log = LoggerFactory.getLogger(UploadByQrcodeProcess.class);

    private final ConfigService configService;
    private final ImageService imageService;
    private final BillImageTicketService billImageTicketService;

    @Override
    protected void check(UploadByQrcodeRequest request) throws ValidationException {
        // The base check runs first; only then is the QR code itself required to be non-empty.
        super.check(request);
        checkEmpty(request.getQrcode(), "二维码不能为空");
    }

    @Override
    protected CommonResponse<Long> process(UploadByQrcodeRequest request) throws RuntimeException {
        // 解析二维码信息
        Ticket ticket = analyzeQrcode(request.getQrcode());
        // analyzeQrcode returns null whenever the split yields anything other than 8 or 9 fields.
        if (ticket == null) {
            return CommonResponse.failed("二维码信息无法识别");
        }

        // 取当前的登录信息
        IAuthorizedUser user = UserInfoHolder.get();

        // 取当前租户的空图
        ConfigSettings configSettings = configService.selectSettings(user.getTenantId());
        // Both failure exits sit before createMulti, so a rejected request leaves no image behind.
        if (configSettings == null || StringUtils.isEmpty(configSettings.getEmptyUrl())) {
            return CommonResponse.failed("当前租户未配置默认图");
        }

        // 初始化数据并创建
        Image image = initImage();

        // 空图信息
        image.setFileUrlHandle(configSettings.getEmptyUrl());
        // No real picture is uploaded, so the handled URL and the file URL both point at the
        // tenant's shared empty image.
        image.setFileUrl(configSettings.getEmptyUrl());

        image.setCreateUserId(user.getId());
        image.setCreateUserName(user.getUserName());
        image.setCreateUserCode(user.getUserCode());

        // The ticket and the bean below read image.getId() only after this call, so they take
        // whatever id the image holds once it has been stored.
        imageService.createMulti(Arrays.asList(image), EntityMeta.Image.code());

        // 关联图片与批次信息
        ticket.setImageId(image.getId());
        ticket.setImageOTMTicketId(image.getId());
        ticket.setBatchNo(image.getBatchNo());
        ticket.setCreateUserId(user.getId());
        ticket.setCreateUserName(user.getUserName());
        ticket.setCreateUserCode(user.getUserCode());

        // 识别结果更新
        TicketRecogBean bean = new TicketRecogBean();
        bean.setImageId(image.getId());
        bean.setTenantId(user.getTenantId());
        bean.setBatchNo(image.getBatchNo());
        bean.setIsPublic(image.getIsPublic());
        bean.setScanUserId(user.getId());
        bean.setScanUserName(user.getUserName());

        // The ticket's map form is wrapped as a single recognition entry tagged with the
        // ticket-invoice entity code.
        JSONObject discern = new JSONObject(ticket.toOQSMap());
        Map<String, Object> data = new HashMap<>();
        data.put("entityCode", EntityMeta.TicketInvoice.code());
        data.put("recogJson", discern);
        bean.setRecogList(Arrays.asList(data));

        // The recognition info is written before the level reset, and both calls use the same
        // batch number that initImage generated.
        billImageTicketService.insertOrUpdateRecogInfo(bean);
        // 更新level
        billImageTicketService.resetLevel(image.getBatchNo(), user.getId());

        return CommonResponse.ok("成功", image.getId());
    }

    private Ticket analyzeQrcode(String qrcode) {
        Ticket ticket = new Ticket();
        ticket.setAmountWithTax(BigDecimal.ZERO);
        ticket.setAmountWithoutTax(BigDecimal.ZERO);
        ticket.setTaxAmount(BigDecimal.ZERO);

        // StringUtils.split treats adjacent commas as one separator, so empty fields are dropped
        // and do not count towards the 8 or 9 that the switch checks.
        String[] qrCodes = StringUtils.split(qrcode, ",");
        Integer length = Array.getLength(qrCodes);
        switch (length) {
            // In the 8-field layout, field 4 is the amount including tax, and the invoice code is
            // fixed text because the layout carries no code field.
            case 8: // 全电发票
                ticket.setInvoiceType(InvoiceType.QC.getCode());
                ticket.setInvoiceCode("全电发票");
                ticket.setInvoiceNo(qrCodes[3]);
                ticket.setAmountWithTax(new BigDecimal(qrCodes[4]));
                ticket.setInvoiceDate(toLocalDate(qrCodes[5]));
                return ticket;
            // In the 9-field layout, field 4 is the amount excluding tax. The other amounts keep
            // their zero defaults, and a non-numeric amount throws NumberFormatException out of
            // this method.
            case 9:
                ticket.setInvoiceType(InvoiceType.C.getCode());
                ticket.setInvoiceCode(qrCodes[2]);
                ticket.setInvoiceNo(qrCodes[3]);
                ticket.setAmountWithoutTax(new BigDecimal(qrCodes[4]));
                ticket.setInvoiceDate(toLocalDate(qrCodes[5]));
                ticket.setCheckCode(qrCodes[6]);
                return ticket;
            default:
        }

        return null;
    }

    private LocalDateTime toLocalDate(String invoiceDate) {
        // Hyphens are stripped and the first 8 characters are kept, so a value in yyyy-MM-dd form
        // and one already in yyyyMMdd form both become yyyyMMdd.
        invoiceDate = RegExUtils.replaceAll(invoiceDate, "-", "");
        invoiceDate = StringUtils.substring(invoiceDate, 0, 8);
        try {
            Date date = new SimpleDateFormat("yyyyMMdd").parse(invoiceDate);
            // The parse uses the JVM default zone, but the result is read at a fixed +08:00
            // offset, so it lands on midnight only when the default zone is also +08:00.
            return Instant.ofEpochMilli(date.getTime()).atZone(ZoneOffset.ofHours(8)).toLocalDateTime();
        } catch (Exception e) {
            // A failed parse is only logged, and the ticket then carries a null invoice date.
            log.error("转换失败", e);
        }
        return null;
    }

    /**
     * Fills every status and type field with fixed codes for a QR-created image. The batch number
     * is the current epoch milliseconds as a string, so two uploads in the same millisecond share
     * a batch.
     */
    private Image initImage() {
        Image image = new Image();
        image.setIsPublic(IsPublic._0.getCode());
        image.setBillCode("");
        image.setRequireOcrFlag(YesNo._0.getCode());
        image.setRecStatus(RecStatus._2.getCode());
        image.setCalculateStatus(CalculateStatus._1.getCode());
        image.setImageType(ImageType._2.getCode());
        image.setIsManualUnhook(YesNo._0.getCode());
        image.setExceptionStatus(ExceptionStatus._0.getCode());
        image.setReturnStatus(BackType._0.getCode());
        image.setFileUrlLocal("");
        image.setFileType(".jpg");
        image.setFileTypeHandle(".jpg");
        image.setCalculateStatus(YesNo._1.getCode());
        image.setImageSource(ImageSource._3.getCode());

        image.setCreateTime(LocalDateTime.now());
        image.setBatchNo(String.valueOf(System.currentTimeMillis()));

        return image;
    }

    /**
     * This is the only constructor, so Spring supplies all three services through it.
     */
    public UploadByQrcodeProcess(ConfigService configService,
                                 ImageService imageService,
                                 BillImageTicketService billImageTicketService) {
        this.configService = configService;
        this.imageService = imageService;
        this.billImageTicketService = billImageTicketService;
    }
}
