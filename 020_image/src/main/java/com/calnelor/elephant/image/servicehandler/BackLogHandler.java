/*
 * Serves condition searches for the backLog entity, turning a filter on the ID of the related
 * BACKLOG_ORGINFO record into an "in" filter on the backlog's own AREA_ID before the shared search
 * runs.
 */
package com.calnelor.elephant.image.servicehandler;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.enums.RelEnum;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class BackLogHandler extends CommonEntityServiceHandler {

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('backLog')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        RequestParser requestParser=RequestParser.parse(cmd.getConditionQueryRequest());
        // Collects the values given for the related record's ID. For example, values ["10","11"]
        // become AREA_ID in (10, 11).
        List<String>values=requestParser.subValue(RelEnum.BACKLOG_ORGINFO.getRel(), EntityMeta.BackLog.ID.code());
        if (ValidatorUtil.isNotEmpty(values)){
            // The related condition is removed first so it is not applied alongside the new one.
            // When no values come back, the request goes on unchanged.
            requestParser.removeSubField(RelEnum.BACKLOG_ORGINFO.getRel(),EntityMeta.BackLog.ID.code());
            requestParser.field(EntityMeta.BackLog.AREA_ID.code(), ConditionOp.in,values);
        }
        return super.conditionSearch(cmd);
    }
}
