/*
 * Adjusts searches on borrow resources. Every search first passes its command through
 * OrgAuthWrapper.unWrap. On the granted-volume pages, permission conditions may be added before
 * the search and the rows are reworked after it. The after step reads borrow_id from the query
 * conditions and loads that borrow application. It compares the current time with the
 * application's start and end times to rewrite each row's borrow situation and to set an
 * extOverdue flag on paper resources. Directory paths and warehouse data are then filled through
 * CommonSupport whether or not a borrow id was given. The material-grant page reuses both
 * handlers.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.auth.OrgAuthWrapper;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Component;

@Component
@MetaCodeInterceptor(entity = EntityEnum.BORROW_RESOURCE)
public class BorrowResourceSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private final OrgAuthWrapper orgAuthWrapper;
    private final CommonSupport commonSupport;
    private final BorrowService borrowService;

    public BorrowResourceSearchInterceptor(OrgAuthWrapper orgAuthWrapper, CommonSupport commonSupport,
        BorrowService borrowService) {
        this.orgAuthWrapper = orgAuthWrapper;
        this.commonSupport = commonSupport;
        this.borrowService = borrowService;
    }

    @Override
    public void preHandle(ConditionSearchCmd cmd) {
        // This is an override of the base preHandle, so unlike the annotated methods it is not
        // tied to a page code.
        orgAuthWrapper.unWrap(cmd);
    }

    /**
     * Adds the granted-archives permission conditions unless the current request carries
     * fromuser=true. When getRequest returns null, nothing is added.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.GRANT_VOLUME)
    public void preGrantedArchives(ConditionSearchCmd cmd) {
        String key = "fromuser";
        String excludeOrg = "true";
        HttpServletRequest servletRequest = CommonTools.getRequest();
        Optional.ofNullable(servletRequest).ifPresent(r -> {
            // The test is against the exact string "true", so a missing parameter or any other
            // value, such as "TRUE", still adds the permissions.
            if (!"true".equals(r.getParameter(key))) {
                commonSupport.grantedArchivesAddPermission(cmd);
            }
        });
    }

    /**
     * Rewrites row fields relative to the borrow application named in the borrow_id condition,
     * then fills path and warehouse data for all rows.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.GRANT_VOLUME, strategy = StrategyEnum.AFTER)
    public void afterGrantedArchives(ConditionSearchCmd cmd,
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {

        // Without a borrow_id condition, the time checks are skipped and only the path and
        // warehouse steps below run.
        Long borrowId = commonSupport.getConditionFieldValue("borrow_id", cmd.getConditionQueryRequest());
        if (null != borrowId) {
            Map<String, Object> borrowApply = borrowService.getBorrowApply(borrowId, null);
            List<Map<String, Object>> grantArchives = result.get()._2;
            // An empty page or a borrow application that was not found skips the per-row
            // rewriting.
            if (CollectionUtils.isNotEmpty(grantArchives) && MapUtils.isNotEmpty(borrowApply)) {
                // One timestamp is taken for the whole page, so every row is judged against the
                // same moment.
                long now = System.currentTimeMillis();
                Long applyStartTime = CommonTools.getLong(borrowApply.get("apply_start_time"));
                Long applyEndTime = CommonTools.getLong(borrowApply.get("apply_end_time"));

                String overdueKey = "extOverdue";

                for (Map<String, Object> archive: grantArchives) {
                    Set<String> keys = archive.keySet();
                    // The key is matched by substring, so prefixed field names are found too. If
                    // several keys match, the first in the map's key order is used.
                    Optional<String> materialSituationOptional = keys.stream().filter(k -> k.contains("material_situation")).findFirst();
                    materialSituationOptional.ifPresent(msKey -> {
                        // Only rows whose material situation is _0 have their borrow situation
                        // rewritten; other rows keep the stored value.
                        if (MaterialSituation._0.getCode().equals(CommonTools.getString(archive.get(msKey)))) {
                            Optional<String> borrowSituationOptional = keys.stream().filter(k -> k.contains("borrow_situation")).findFirst();
                            borrowSituationOptional.ifPresent(bsKey -> {
                                // Both bounds are inclusive. With start 1000 and end 2000, now
                                // 2000 gives ALL and now 2001 gives NOT.
                                if (now >= applyStartTime && now <= applyEndTime)  {
                                    // 当前时间在申请起止时间内
                                    archive.put(bsKey, BorrowSituation.ALL.getCode());
                                } else {
                                    // 当前时间不在申请起止时间内
                                    archive.put(bsKey, BorrowSituation.NOT.getCode());
                                }
                            });
                        }
                    });
                    // Only paper-scope rows get the overdue flag; other rows get no extOverdue
                    // key.
                    String borrowScope = CommonTools.getString(archive.get("borrow_scope"));
                    if (BorrowScope.PAPER.getCode().equals(borrowScope)) {
                        String resourceStatus = CommonTools.getString(archive.get("resource_status"));
                        // The end is checked strictly. With end 2000 and resource status _2, now
                        // 2001 gives _1, while now 2000 gives _0.
                        if (now > applyEndTime && BorrowResourceStatus._2.getCode().equals(resourceStatus)) {
                            // 纸质资源且当前时间大于结束时间，资源状态为已借出
                            archive.put(overdueKey, UniteYesNo._1.getCode());
                        } else {
                            archive.put(overdueKey, UniteYesNo._0.getCode());
                        }
                    }
                }
            }
        }

        // 处理路径
        commonSupport.setDirectoryFullPath2(cmd, result.get()._2, "volumeBorrowResource", "/", map ->
        {});

        //处理档案归属仓库
        commonSupport.setVolumeAndWareHouseAndLocation(result.get()._2, "volumeBorrowResource.id", map ->
        {});
    }

    /**
     * The material-grant page applies the same fromuser check and permission step as the
     * granted-volume page.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.MATERIAL_GRANT_VOLUME, strategy = StrategyEnum.PRE)
    public void preMaterialGrantedArchives(ConditionSearchCmd cmd) {
        preGrantedArchives(cmd);
    }

    /**
     * The material-grant page rows get the same time, overdue, path and warehouse handling as
     * granted-volume rows.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.MATERIAL_GRANT_VOLUME, strategy = StrategyEnum.AFTER)
    public void afterMaterialGrantedArchives(ConditionSearchCmd cmd,
                                     Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {
        afterGrantedArchives(cmd, result);
    }
}
