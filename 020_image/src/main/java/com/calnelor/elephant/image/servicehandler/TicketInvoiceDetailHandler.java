/*
 * Runs the inherited condition search for ticket invoice detail queries and, when the request asks
 * for the systemLabel.id field, adds each row's label names. The comma-separated label ids of
 * every returned row are gathered, their labels are loaded with one SystemLabelService call, and
 * an id-to-name map turns each row's ids into a comma-joined name string. The rows are changed in
 * place, so the result returned by the parent search carries the names.
 */
package com.calnelor.elephant.image.servicehandler;

import com.google.api.client.util.Maps;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
* 票据发票详情
*
*/
@Service
public class TicketInvoiceDetailHandler extends CommonEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(TicketInvoiceDetailHandler.class);

    /**
     * Loads SystemLabel records for the ids gathered from the result rows.
     */
    @Autowired
    private SystemLabelService systemLabelService;

    /**
     * Row key under which the joined label names are written.
     */
    private static final String LABEL_NAME = "system_label_name";

    /**
     * The handler matches when the code metadata is ticketInvoiceDetail or the parentCode metadata
     * is one of the two detail codes.
     */
    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('ticketInvoiceDetail') " +
            "|| msg.getMetaData().get('parentCode').equals('ticketPlaneDetail') " +
            "|| msg.getMetaData().get('parentCode').equals('ticketMachineDetail')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = super.conditionSearch(cmd);

        // A failed parent search is passed on as its error string.
        if (result.isLeft()) {
            return result;
        }
        // These row maps are the ones inside result, so putting a value into them changes what is
        // returned.
        List<Map<String, Object>> dataList = result.get()._2();

        // 展示标签信息
        if (containsKey(cmd.getConditionQueryRequest(), "systemLabel.id") && CollectionUtils.isNotEmpty(dataList)) {
            // Rows with no systemLabel.id are skipped; rows "3,5" and "5" give ids [3, 5, 5].
            List<Long> ids = dataList.stream().filter(d -> d.get("systemLabel.id") != null)
                    .flatMap(d -> Arrays.stream(StringUtils.split(GeneralUtil.asString(d.get("systemLabel.id")), ",")))
                    .map(GeneralUtil::asLong)
                    .collect(Collectors.toList());
            List<SystemLabel> labels = systemLabelService.selectList(ids);

            // Keys are ids as strings so they match the split row values; on a repeated id the
            // later name wins.
            Map<String, String> labelMap = CollectionUtils.isEmpty(labels) ? Maps.newHashMap() : labels
                    .stream()
                    .collect(Collectors.toMap(k -> GeneralUtil.asString(k.getId()), SystemLabel::getLabelName, (o, n) -> n));
            // Every row gets a system_label_name entry, null when its id string is blank.
            for (Map<String, Object> item : dataList) {
                String addLabels = GeneralUtil.asString(item.get("systemLabel.id"));
                String names = null;
                // With ids "3,5" and names {3: A, 5: B}, names becomes "A,B".
                if (StringUtils.isNotBlank(addLabels)) {
                    names = Arrays
                            .stream(StringUtils.split(addLabels, ","))
                            .map(labelId -> Optional.ofNullable(labelMap.get(labelId)).orElse(null))
                            .collect(Collectors.joining(","));
                }
                item.put(LABEL_NAME, names);
            }
        }
        return result;
    }

    /**
     * Tells whether the request's entity field list contains the given key.
     */
    public boolean containsKey(ConditionQueryRequest queryRequest, String key) {
        List<String> fields = queryRequest.getEntity().getFields();
        return fields.contains(key);
    }

}
