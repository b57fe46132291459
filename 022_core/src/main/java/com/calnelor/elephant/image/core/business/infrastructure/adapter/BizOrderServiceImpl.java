/*
 * Talks to the remote business-order service through BizOrderClient, for lookups and for risk
 * marking. batchQuery pages one shared BatchQueryDTO through the client, one page after another on
 * the calling thread, then sorts the merged list. batchMarkRisk fans the mark-risk calls out to
 * the injected imageThreadPool, one task per request. It then waits on each future and keeps only
 * the failures. In batchQuery a thrown error aborts the whole batch, while in batchMarkRisk each
 * failure becomes one entry in the returned map.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.UserCenterResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMarkRiskRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.DataListResult;
import com.calnelor.elephant.image.core.business.infrastructure.feign.BizOrderClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.BizOrderService;
import com.calnelor.openapi.domain.entity.common.BatchQueryDTO;
import com.calnelor.openapi.domain.entity.common.ConditionOP;
import com.calnelor.openapi.domain.entity.common.Page;
import com.calnelor.openapi.domain.entity.common.Sort;
import com.calnelor.openapi.domain.entity.common.WhereCondition;
import com.calnelor.xlog.core.model.LogContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import scala.Tuple2;

@Slf4j
@Service
@RequiredArgsConstructor
public class BizOrderServiceImpl implements BizOrderService {

    private final BizOrderClient bizOrderClient;
    private final ExecutorService imageThreadPool;

    /**
     * 批量查询业务单信息
     *
     * @param tenantCode 租户code
     * @param billCodes  单据号
     * @return 按状态倒序排列的业务单
     */
    @Override
    public List<BizOrderV2VO> batchQuery(String tenantCode, List<String> billCodes) {
        // The same mutable list is returned for empty input, and is filled from the page loop
        // below.
        List<BizOrderV2VO> result = new ArrayList<>();
        if (ValidatorUtil.isEmpty(billCodes)) {
            return result;
        }
        BatchQueryDTO queryDTO = new BatchQueryDTO();
        // Every page sends the full list of order numbers as an IN filter, and only the page
        // number changes between calls.
        WhereCondition whereCondition = new WhereCondition("bizOrderNo", ConditionOP.in, null, billCodes);
        queryDTO.setConditions(Arrays.asList(whereCondition));
        queryDTO.setSorts(Arrays.asList(new Sort("createTime", "asc")));
        // Passes the joined codes, for example "A,B", to MyThreadLocal under key 0L on the calling
        // thread.
        MyThreadLocal.setObject(Long.valueOf(0L), StringUtils.join(billCodes, ","));
        int pageSize = 100;
        // Ceiling division, because each code matches at most one page slot. For example, 250
        // codes give (250 + 99) / 100 = 3 pages, and 100 codes give exactly 1 page.
        int totalPage = (billCodes.size() + pageSize - 1) / pageSize;
        IntStream.rangeClosed(1, totalPage).forEach(pageNo -> {

            // The DTO is reused and mutated for each page, which works only because forEach here
            // runs sequentially.
            queryDTO.setPage(new Page(pageNo, pageSize));
            try {
                BizOrderResponse<DataListResult<BizOrderV2VO>> response = bizOrderClient.query(tenantCode, queryDTO);

                if (response.isSuccess() && CollectionUtils.isNotEmpty(response.getResult().getData())) {
                    result.addAll(response.getResult().getData());
                }

                // A failed response is logged and recorded in LogContext but does not stop the
                // loop, so later pages are still fetched.
                if (response.isFailed()) {
                    log.error("批量查询业务单异常：" + response.getMessage());
                    LogContext.setLogPoint("errorInfo", response.getMessage());
                }

            } catch (Exception e) {
                // Any exception, including one from the client call itself, discards the pages
                // already collected and surfaces as ElephantException.
                log.error("批量查询业务单异常", e);
                throw new ElephantException("批量查询业务单异常，请稍后再试");
            }
        });
        // 按状态倒序排序
        return result.stream()
                .sorted(Comparator.comparing(BizOrderV2VO::getStatus).reversed())
                .collect(Collectors.toList());
    }

    /**
     * 批量标记风险单据
     *
     * @param tenantCode 租户
     * @param token      token
     * @param requests   请求参数
     * @return key：单号，value：异常信息
     */
    @Override
    public Map<String, String> batchMarkRisk(String tenantCode,
                                             String token,
                                             List<BizOrderMarkRiskRequest> requests) {
        // Null or empty input returns an empty map without submitting any tasks.
        if (CollectionUtils.isEmpty(requests)) {
            return new HashMap<>();
        }
        // All tasks are submitted and collected into a list before any get() is called, so the
        // calls run in parallel rather than one at a time.
        List<Future<Tuple2<String, String>>> futures = requests.stream().map(request -> {
            return imageThreadPool.submit(() -> {
                // Set inside the task, so the value lands on the pool thread running this request.
                MyThreadLocal.setObject(0L, request.getBizOrderNo());
                try {
                    BizOrderResponse response = bizOrderClient.markRisk(tenantCode, token, request);
                    // Success yields null, which is filtered out below, so only failed orders
                    // reach the map.
                    if (UserCenterResponse.OK.equals(response.getCode())) {
                        return null;
                    } else {
                        log.error("单据【{}】标记失败：{}", request.getBizOrderNo(), response.getMessage());
                        return new Tuple2<>(request.getBizOrderNo(), response.getMessage());
                    }
                } catch (Exception e) {
                    log.error("标记风险单据异常", e);
                    // A transport error is reported with a fixed message instead of the exception
                    // text.
                    return new Tuple2<>(request.getBizOrderNo(), "标记风险单据发起请求异常");
                }
            });
        }).collect(Collectors.toList());
        return futures.stream()
                .map(future -> {
                    try {
                        // get() blocks with no timeout until the task finishes.
                        return future.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An interrupted or failed future yields null, so that order silently
                    // disappears from the result.
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(tuple -> tuple._1, tuple -> tuple._2));
    }
}
