/*
 * Adjusts condition searches over volumes. Before each search it keeps only undeleted rows. For
 * the wait-for-grant-auth page it also drops already granted archives and rewrites the volumeId
 * field. After the search it fills directory full paths and a readable retention term on the
 * returned rows. The injected CommonSupport does the exclusion, the field rewrite and the path
 * filling.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Component;

/**
 * 案卷列表
 */
@Component
@MetaCodeInterceptor(entity = EntityEnum.VOLUME)
public class VolumeSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    /**
     * Shared helper, supplied through the constructor and used by both page-specific and
     * after-search steps.
     */
    private final CommonSupport commonSupport;

    @Override
    public void preHandle(ConditionSearchCmd cmd) {
        //只查未删除
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        // Adds the condition deleted eq false to the parsed request, so deleted volumes reach no
        // page of this list.
        requestParser.field(EntityMeta.Volume.DELETED.code(), ConditionOp.eq, false);
    }

    /**
     * Runs only for the page code named in the annotation. Granted archives are excluded by the id
     * field first, and then volumeId is swapped for volume.id.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.WAIT_FOR_GRANT_AUTH)
    public void waitForGrantAuth(ConditionSearchCmd cmd) {
        //排除已授权的案卷
        commonSupport.excludeGrantedArchives(cmd, "id");

        //替换关联字段volumeId -> volume.id
        commonSupport.exchangeRelationFieldVolumeId(cmd);
    }

    /**
     * result.get() takes the right side of the Either, and the rows are the tuple's second
     * element. On a Left, get() throws NoSuchElementException.
     */
    @Override
    public void afterCompletion(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> result) {
        //set full path
        commonSupport.setDirectoryFullPath(cmd, result.get()._2(), "volumeArchiveDirectory", "/", map-> {
            // getIntValue yields 0 when the key is missing or not numeric. A term of 10 gives
            // "10年", Integer.MAX_VALUE gives "永久", and a missing term gives "0年".
            int term = MapUtils.getIntValue(map, "volumeArchiveType.term");
            map.put("term_str", term== Integer.MAX_VALUE ? "永久" : term+"年");
        });
    }

    public VolumeSearchInterceptor(CommonSupport commonSupport) {
        this.commonSupport = commonSupport;
    }
}
