package com.calnelor.elephant.archives.core.business.use.context.validator.common;

import cn.hutool.core.collection.CollectionUtil;

import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * common
 * @description：Common
 */
public class ValidatorDataSource {

    /**
     * Get borrow apply info.
     *
     * @param borrowId the borrow id
     * @return the borrow apply info
     */
    protected Map<String, Object> getBorrowApply(Long borrowId) {
        // The lookup is limited to the current user's organisations. With no logged-in user an
        // empty set is passed.
        return SpringContextUtils.getBean(BorrowService.class).getBorrowApply(borrowId, getOrgIds());
    }

    /**
     * Count archive.
     *
     * @param archive the archive
     * @return the count of matching archives
     */
    protected Integer countArchive(Archive archive) {
        // The service is fetched from the Spring context on every call because this base class is
        // not itself injected.
        ArchiveContext archiveContext = SpringContextUtils.getBean(ArchiveContext.class);
        // Counts by primary key only, so the result is 0 when the archive does not exist and 1
        // when it does.
        RequestBuilder requestBuilder = new RequestBuilder().field("id", ConditionOp.eq, archive.getId());
        // The archive type picks which archive store is queried.
        return archiveContext.choose(archive.getType()).countArchive(requestBuilder.build());
    }

    /**
     * List borrow resource.
     *
     * @param borrowId the borrow id
     * @param archives the archives
     * @return the borrow resources
     */
    protected List<Map<String, Object>> listBorrowResource(Long borrowId, List<Archive> archives) {
        // Resources are limited to the current user's organisations, the same as getBorrowApply.
        return SpringContextUtils.getBean(BorrowService.class).listBorrowResource(borrowId, getOrgIds(), archives);
    }

    /**
     * List borrow resource.
     *
     * @param ids ids
     * @return List<Map> borrow resource
     */
    protected List<Map<String, Object>> listBorrowResource(List<Long> ids) {
        // Looked up by resource record ids only, with no organisation filter.
        return SpringContextUtils.getBean(BorrowService.class).listBorrowResource(ids);
    }

    /**
     * Is no borrowed.
     *
     * @param archive the archive
     * @return the validator result
     */
    protected Either<String, Boolean> isNoBorrowedWithEither(Archive archive) {
        // A Left result carries the reason the archive cannot be borrowed.
        return SpringContextUtils.getBean(BorrowService.class).isNoBorrowedWithEither(archive);
    }
    /**
     * get archive name desc.
     *
     * @param archive the archive
     * @return the get archive name desc
     */
    protected String getArchiveNameDesc(Archive archive) {
        return SpringContextUtils.getBean(BorrowService.class).getArchiveNameDesc(archive);
    }

    /**
     * Counts resources on this application that are granted and not yet returned for the given
     * archive.
     */
    protected Integer countBorrowedByBorrowId(Long borrowId, Archive archive) {
        return SpringContextUtils.getBean(BorrowService.class).countBorrowedByBorrowId(borrowId, archive);
    }

    /**
     * 获取当前登录用户的组织id
     *
     * @return current org ids
     */
    private Set<Long> getOrgIds() {
        // The user holder may return null outside a logged-in request.
        IAuthorizedUser iAuthorizedUser = UserInfoHolder.get();
        // A missing user or missing org set both give an empty set rather than null.
        if (null != iAuthorizedUser && null != iAuthorizedUser.getCurrentOrgs()) {
            Set<Org> currentOrgSet = iAuthorizedUser.getCurrentOrgs();
            // Duplicate org ids collapse in the set.
            return currentOrgSet.stream().map(Org::getOrgId).collect(Collectors.toSet());
        }
        return CollectionUtil.newHashSet();
    }
}
