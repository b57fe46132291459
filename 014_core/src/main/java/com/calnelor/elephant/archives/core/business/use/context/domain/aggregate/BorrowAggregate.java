/*
 * Gathers what one borrow-grant operation needs around a single borrow application. The
 * constructor converts the incoming BorrowApplyInfo with a Converter taken from the Spring
 * context. Callers register granted archives through addArchives before calling rebuildBorrowApply
 * and buildGrantedEvent, because both read requestArchives. buildBorrowResource makes one resource
 * entity per archive record from the grant request, the archive type and the archive's data map.
 * rebuildBorrowApply and buildGrantedEvent read the current user from UserInfoHolder, so they need
 * an authorized user in context.
 */
package com.calnelor.elephant.archives.core.business.use.context.domain.aggregate;

import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowOperateLogTypeEnum;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.event.ArchivesGrantedEvent;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephantarchives.dict.ApplyStatus;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.BorrowOperateLog;
import com.calnelor.elephantarchives.entity.BorrowResource;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BorrowAggregate {
    private static final Logger log = LoggerFactory.getLogger(BorrowAggregate.class);

    /**
     * electronic and borrowAttribute are only passed on to the granted event; buildBorrowResource
     * uses the request's own values instead.
     */
    private Boolean electronic;
    private BorrowAttributeEnum borrowAttribute;
    private BorrowApplyEntity borrowApply;
    /**
     * Looked up from the Spring context rather than injected, so the context must be running when
     * the aggregate is constructed.
     */
    private Converter converter;

    /**
     * Exposed only through its getter; no method here reads it.
     */
    @Getter
    private Map<ArchivesTypeEnum, List<Map<String, Object>>> archiveMap;

    /**
     * Starts empty, so rebuildBorrowApply and buildGrantedEvent still work, and report zero files,
     * when no archives were added.
     */
    private List<Archive> requestArchives = Lists.newArrayList();

    public BorrowAggregate(Boolean electronic, BorrowAttributeEnum borrowAttribute,
                           BorrowApplyInfo borrowApply, Map<ArchivesTypeEnum, List<Map<String, Object>>> archiveMap) {
        this.electronic = electronic;
        this.borrowAttribute = borrowAttribute;
        // Must be assigned before the next line, which uses it to convert the application.
        this.converter = SpringContextUtils.getBean(Converter.class);
        this.borrowApply = this.converter.to(borrowApply);
        this.archiveMap = archiveMap;
    }

    public void addArchives(Archive archive){
        this.requestArchives.add(archive);
    }

    /**
     * 创建BorrowResource；已有借阅资源时只设置授权信息，否则创建新的借阅资源并关联借单id
     */
    public BorrowResourceEntity buildBorrowResource(BorrowResource source, BorrowGrantResourceEntity request,  ArchivesTypeEnum type, Map<String, Object> archiveData) {
        // Joins the grant request's auth types with commas, e.g. ["a", "b"] gives "a,b"; the list
        // must be non-null.
        String authTypes = StringUtils.join(request.getAuthTypes().toArray(),",");
        Long archiveId = CommonTools.getLong(archiveData.get("id"));
        BorrowResourceEntity borrowResource = new BorrowResourceEntity();
        borrowResource.setBorrowAttribute(request.getBorrowAttribute().getValue());
        BorrowScope borrowScope;
        // Scope comes from the request's electronic flag: true gives ELECTRONIC, false gives
        // PAPER.
        if(request.getElectronic()) {
            borrowScope = BorrowScope.ELECTRONIC;
        }else {
            borrowScope = BorrowScope.PAPER;
        }
        borrowResource.setBorrowScope(borrowScope.getCode());

        // 已有借阅资源：只设置授权类型与授权时间
        if(null != source) {
            borrowResource.setAuthTypes(authTypes);
            borrowResource.setAuthTime(LocalDateTime.now());
            return borrowResource;
        }

        CommonTools.setCreateFromAuthorizedUser(borrowResource);

        borrowResource.setMaterialSituation(CommonTools.getString(archiveData.get("material_situation")));
        borrowResource.setAuthTypes(authTypes);
        borrowResource.setRemark(request.getRemark());
        // Borrow and return times both start from Constants.EMPTY_TIMESTAMP, converted to
        // LocalDateTime.
        borrowResource.setBorrowTime(DateUtil.asLocalDateTime(Constants.EMPTY_TIMESTAMP));
        borrowResource.setReturnTime(DateUtil.asLocalDateTime(Constants.EMPTY_TIMESTAMP));
        borrowResource.setAuthTime(LocalDateTime.now());

        // 添加扩展
        borrowResource.getExt().put("applyBorrowResource.id", request.getBorrowId());
        String resourceField = ArchivesTypeEnum.fromRelationWithBorrowResource(type.getValue());
        // A null field name from the type lookup means no archive-id entry is written to ext.
        if(null != resourceField) {
            borrowResource.getExt().put(resourceField, archiveId);
        }

        borrowResource.setBorrowId(request.getBorrowId());
        borrowResource.setResourceType(type.getValue().toString());
        borrowResource.setResourceId(archiveId);
        // Every newly built resource starts with status BorrowResourceStatus._1.
        borrowResource.setResourceStatus(BorrowResourceStatus._1.getCode());

        return borrowResource;
    }

    public BorrowApplyEntity rebuildBorrowApply(BorrowGrantResourceEntity request){
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        String authTypes = StringUtils.join(request.getAuthTypes().toArray(), ",");

        // A fresh entity is built instead of changing borrowApply, so it holds only the fields set
        // here.
        BorrowApplyEntity updateBorrowApply = new BorrowApplyEntity();
        updateBorrowApply.setAuthUserId(authorizedUser.getId());
        updateBorrowApply.setAuthUsername(authorizedUser.getUserName());
        updateBorrowApply.setAuthTime(LocalDateTime.now());
        updateBorrowApply.setAuthTypes(authTypes);

        // The status moves to _1 only from _0; for any other current status the update entity's
        // status is left unset.
        if(ApplyStatus._0.getCode().equals(borrowApply.getStatus())) {
            updateBorrowApply.setStatus(ApplyStatus._1.getCode());
        }

        // 重新设置档案借取情况
        List<Archive> applyArchives = updateBorrowApply.loadArchives(borrowApply.getId()).getArchives();
        if(CollectionUtils.isNotEmpty(this.requestArchives)){
            applyArchives.addAll(this.requestArchives);
        }
        updateBorrowApply.setBorrowSituationWithArchives(applyArchives);

        return updateBorrowApply;
    }

    public ArchivesGrantedEvent buildGrantedEvent(){
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        BorrowOperateLog borrowOperateLogAuthed = new BorrowOperateLog();
        CommonTools.setCreateFromAuthorizedUser(borrowOperateLogAuthed);
        borrowOperateLogAuthed.setUserCode(authorizedUser.getUserCode());
        borrowOperateLogAuthed.setType(BorrowOperateLogTypeEnum.GRANT.getValue().toString());

        // For application id 12 with three archives added, content is "借阅申请编号:12 文件数量:3".
        String content = "借阅申请编号:" + borrowApply.getId() + " 文件数量:" + this.requestArchives.size();

        borrowOperateLogAuthed.setContent(content);
        borrowOperateLogAuthed.setCreateTime(LocalDateTime.now());

        // The event carries the borrowApply converted in the constructor, not the entity returned
        // by rebuildBorrowApply.
        return ArchivesGrantedEvent.builder()
                .borrowApplyEntity(this.borrowApply)
                .operateLog(borrowOperateLogAuthed)
                .electronic(this.electronic)
                .borrowAttribute(this.borrowAttribute)
                .build();
    }

}
