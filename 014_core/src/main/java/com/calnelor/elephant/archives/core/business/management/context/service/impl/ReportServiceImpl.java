/*
 * Renders BI reports for archive styles and keeps the per-tenant style records that link a style
 * small type to a BI report number (bi_no). generator resolves the requested small type,
 * optionally builds the report's JSON payload through createData, looks up the enabled style to
 * get its bi_no, and passes the built request, the caller's token and the servlet response to
 * BiReportUtils. Style lookups, counts, inserts, updates and deletes are scoped to a tenant id.
 * That id comes from UserInfoHolder except in the overloads that take it explicitly, so every
 * other path needs a current user. Checks report their failures through ValidateUtils with
 * messages naming the small type or style.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.StyleSmallTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportOptions;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ReportStyle;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReportService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.system.bireport.BiReportUtils;
import com.calnelor.elephant.basecommon.system.bireport.ReportDataEntity;
import com.calnelor.elephant.basecommon.system.bireport.ReportTypeEnum;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.StyleLargeType;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.Style;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ReportServiceImpl implements ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

    private final BiReportUtils reportUtils;

    private final VolumeService volumeService;

    private final AccountVoucherRepository accountVoucherRepository;

    private final EntityServiceWrapper entityService;

    @Override
    public void generator(final ReportOptions options, final HttpServletResponse servletResponse) {
        // The operate type must equal "HTML" exactly, case included; "html", "PDF" or null all
        // select PDF.
        String previewType = "HTML";
        ReportTypeEnum reportTypeEnum = previewType.equals(options.getOperateType()) ? ReportTypeEnum.HTML : ReportTypeEnum.PDF;
        // The null check stops an unknown small-type code here, before createData and getStyle
        // dereference the enum.
        StyleSmallTypeEnum smallTypeEnum = EnumUtil.fromCode(StyleSmallTypeEnum.class, options.getSmallType());
        ValidateUtils.checkNotNull(smallTypeEnum, "样式小类不存在");
        ReportDataEntity.ReportDataEntityBuilder builder = ReportDataEntity.builder().rerpotTypeEnum(reportTypeEnum);
        Long resourceId = options.getResourceId();
        // Without a resource id no data is attached, and the report is requested with its report
        // code alone.
        if (null != resourceId) {
            builder.data(createData(smallTypeEnum, resourceId));
        }
        // This lookup uses the current user's tenant and enabled styles only, so a disabled style
        // or another tenant's style counts as missing.
        Map<String, Object> map = getStyle(smallTypeEnum.getCode());
        // As in every checkArgument call in this class, the argument is the condition that marks
        // the request invalid: here an empty style map; elsewhere a duplicate count above zero or
        // an existence count of zero.
        ValidateUtils.checkArgument(MapUtils.isEmpty(map), "样式小类:" + smallTypeEnum.getCode() + "配置不存在");
        // The style's bi_no becomes the report code that names which BI report to fetch.
        builder.reportCode(CommonTools.getString(map.get("bi_no")));
        try {
            reportUtils.fetchBiReport(builder.build(), options.getToken(), servletResponse);
        } catch (Exception e) {
            // Any failure while fetching is logged with its stack trace and then passed on through
            // ValidateUtils.throwMessage carrying only the exception's message.
            log.error("BI报表导出异常", e);
            ValidateUtils.throwMessage(e.getMessage());
        }
    }

    /**
     * Builds the payload as a single "data" entry holding a JSON string. Styles of large type
     * COVER_A read a voucher by id and add its items under "details". The COVER_B001 small type
     * reads a volume by id and adds the type of the voucher filed in it as "voucher_type". Any
     * other small type yields an empty map, so the report gets no data.
     */
    @Override
    public Map<String, String> createData(StyleSmallTypeEnum smallTypeEnum, Long resourceId) {
        Map<String, String> data = Maps.newHashMap();
        // This branch matches on the large type, so every small type belonging to COVER_A shares
        // it.
        if (StyleLargeType.COVER_A.equals(smallTypeEnum.getLargeType())) {
            Map<String, Object> accountVoucher = getAccountVoucher(resourceId);
            ValidateUtils.checkArgument(MapUtils.isEmpty(accountVoucher), "凭证不存在");
            // Items are found by voucher_id alone; the tenant condition sits only on the voucher
            // lookup above, which has to return a record first.
            accountVoucher.put("details", listVoucherItem(resourceId));
            data.put("data", JsonHelp.toString(accountVoucher));
        } else if (StyleSmallTypeEnum.COVER_B001.equals(smallTypeEnum)) {
            Map<String, Object> volume = volumeService.getVolume(resourceId);
            // Here resourceId is a volume id: it keys both the volume record and the voucher
            // looked up for that volume.
            AccountVoucher voucher = accountVoucherRepository.getByVolumeId(resourceId);
            volume.put("voucher_type", voucher.getType());
            data.put("data", JsonHelp.toString(volume));
        }
        return data;
    }

    /**
     * Returns every VOUCHER_ITEM row whose voucher_id equals the given id, as raw field maps.
     */
    private List<Map<String, Object>> listVoucherItem(long voucherId) {
        RequestBuilder builder = new RequestBuilder().field("voucher_id", ConditionOp.eq, voucherId);
        return entityService.findAllByCondition(EntityEnum.VOUCHER_ITEM, builder.build());
    }

    /**
     * Returns the voucher as a field map, which createData then extends with a details list.
     */
    private Map<String, Object> getAccountVoucher(long voucherId) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, voucherId);
        // A user's request sees only its tenant's vouchers; the signing job, without a user, passes
        // its own voucher ids.
        if (UserInfoHolder.get() != null) {
            builder.field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        }
        return entityService.findOneByCondition(EntityEnum.ACCOUNT_VOUCHER, builder.build());
    }

    /**
     * Resolves the BI report number for a small type within an explicit tenant, so it works with
     * no user in UserInfoHolder. It rejects a small type that has no enabled style in that tenant.
     */
    @Override
    public String getBiNoByType(final StyleSmallTypeEnum smallTypeEnum, final Long tenantId) {
        Map<String, Object> map = getStyle(smallTypeEnum.getCode(), tenantId);
        ValidateUtils.checkArgument(MapUtils.isEmpty(map), "样式小类:" + smallTypeEnum.getCode() + "配置不存在");
        return CommonTools.getString(map.get("bi_no"));
    }

    /**
     * Finds the current tenant's style for a small type, provided its enable_status equals the
     * UniteIsEnable._1 code.
     */
    @Override
    public Map<String, Object> getStyle(final String smallType) {
        RequestBuilder builder = new RequestBuilder()
                .field("small_type", ConditionOp.eq, smallType)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId())
                .field("enable_status", ConditionOp.eq, UniteIsEnable._1.getCode());
        return entityService.findOneByCondition(EntityEnum.STYLE, builder.build());
    }

    /**
     * Same lookup as above, with the tenant supplied by the caller instead of read from the
     * current user.
     */
    @Override
    public Map<String, Object> getStyle(final String smallType, final Long tenantId) {
        RequestBuilder builder = new RequestBuilder()
                .field("small_type", ConditionOp.eq, smallType)
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("enable_status", ConditionOp.eq, UniteIsEnable._1.getCode());
        return entityService.findOneByCondition(EntityEnum.STYLE, builder.build());
    }

    /**
     * Finds a style by id in the current tenant regardless of enable status, so deleteStyle can
     * also see disabled styles.
     */
    private Map<String, Object> getStyle(final Long id) {
        RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.eq, id)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        return entityService.findOneByCondition(EntityEnum.STYLE, builder.build());
    }

    /**
     * Creates a style only if the current tenant has no style, enabled or not, with the same small
     * type. The large type is taken from the small type's enum, so the two fields stay consistent.
     */
    @Override
    public void insertStyle(final ReportStyle reportStyle) {
        int count = countStyle(reportStyle.getSmallType().getCode());
        ValidateUtils.checkArgument(count > 0, "报表凭证类型:" + reportStyle.getSmallType().getCode() + "已存在");
        BusinessType businessType = reportStyle.getBusinessType();
        Style style = new Style();
        // Fills the creation audit fields from the authorized user before the report fields are
        // set.
        CommonTools.setCreateFromAuthorizedUser(style);
        style.setBiNo(reportStyle.getBiNo());
        style.setName(reportStyle.getName());
        style.setEnableStatus(reportStyle.getEnableStatus().getCode());
        // A null business type leaves that field unset on the new style.
        if (null != businessType) {
            style.setBusinessType(businessType.getCode());
        }
        style.setSmallType(reportStyle.getSmallType().getCode());
        style.setLargeType(reportStyle.getSmallType().getLargeType().getCode());
        entityService.create(EntityEnum.STYLE, CommonTools.toUltraManMap(style));
    }

    /**
     * Updates a style by id. The style must exist in the current tenant, and no other style of
     * that tenant may already use the requested small type.
     */
    @Override
    public void updateStyle(final ReportStyle reportStyle) {
        long id = reportStyle.getId();
        int count = countStyle(id);
        ValidateUtils.checkArgument(count == 0, "样式不存在");
        // The duplicate count leaves out the style itself, so keeping the same small type passes.
        count = countStyleWithoutId(id, reportStyle.getSmallType().getCode());
        ValidateUtils.checkArgument(count > 0, "报表凭证类型:" + reportStyle.getSmallType().getCode() + "已存在");
        Style style = new Style();
        BusinessType businessType = reportStyle.getBusinessType();
        CommonTools.setUpdatedFromAuthorizedUser(style);
        style.setBiNo(reportStyle.getBiNo());
        style.setName(reportStyle.getName());
        style.setEnableStatus(reportStyle.getEnableStatus().getCode());
        if (null != businessType) {
            style.setBusinessType(businessType.getCode());
        }
        style.setSmallType(reportStyle.getSmallType().getCode());
        style.setLargeType(reportStyle.getSmallType().getLargeType().getCode());
        // The update filter is the id alone; the tenant was already enforced by the existence
        // count above.
        RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.eq, id);
        entityService.updateBySelective(EntityEnum.STYLE, builder.build(), CommonTools.toUltraManMap(style));
    }

    /**
     * Deletes a style of the current tenant only while it is not enabled; a style whose
     * enable_status equals the UniteIsEnable._1 code is refused.
     */
    @Override
    public void deleteStyle(final Long id) {
        Map<String, Object> style = getStyle(id);
        ValidateUtils.checkArgument(MapUtils.isEmpty(style), "样式不存在");
        // The status is read as a string and compared with the enum's code string.
        String enableStatus = CommonTools.getString(style.get(EntityMeta.Style.ENABLE_STATUS.code()));
        ValidateUtils.checkArgument(UniteIsEnable._1.getCode().equals(enableStatus), "已启用的样式不允许删除");
        entityService.deleteOne(EntityEnum.STYLE, id);
    }

    /**
     * Counts styles with this id in the current tenant; zero means the style is missing or belongs
     * to another tenant.
     */
    private Integer countStyle(final Long id) {
        RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.eq, id)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        return entityService.countByEntityEnum(EntityEnum.STYLE, builder.build());
    }

    /**
     * Counts the tenant's styles of a small type regardless of enable status, so even a disabled
     * style blocks a second insert of that type.
     */
    private Integer countStyle(final String smallTypeCode) {
        RequestBuilder builder = new RequestBuilder()
                .field("small_type", ConditionOp.eq, smallTypeCode)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        return entityService.countByEntityEnum(EntityEnum.STYLE, builder.build());
    }

    /**
     * Like countStyle, but it skips one id. For example, if style 7 is updated to small type X,
     * only other styles of type X are counted, so style 7 keeping X gives 0.
     */
    private Integer countStyleWithoutId(final Long id, final String smallTypeCode) {
        RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.ne, id)
                .field("small_type", ConditionOp.eq, smallTypeCode)
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        return entityService.countByEntityEnum(EntityEnum.STYLE, builder.build());
    }

    public ReportServiceImpl(final BiReportUtils reportUtils, final VolumeService volumeService,
        final AccountVoucherRepository accountVoucherRepository, final EntityServiceWrapper entityService) {
        this.reportUtils = reportUtils;
        this.volumeService = volumeService;
        this.accountVoucherRepository = accountVoucherRepository;
        this.entityService = entityService;
    }
}
