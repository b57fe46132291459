/*
 * Pages the current tenant's pub/sub log rows. process wraps the request in a PubSubLogQuery that
 * adds the tenant ID and a default order. It runs one count and one page select on that same query
 * object and answers both in a ListResult.
 */
package com.calnelor.elephant.image.controller.pubsublog.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetPubSubLogListRequest;
import com.calnelor.elephant.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.image.core.repository.model.PubSubLogEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The tenant's pub/sub log rows matching the request's filters, one page, newest first unless the
 * request orders otherwise, with the total count.
 */
@Service
public class GetPubSubLogListProcess extends AbstractProcess<GetPubSubLogListRequest, ListResult<PubSubLogEntity>> {

    @Autowired
    private PubSubLogDao pubSubLogDao;

    @Override
    protected CommonResponse<ListResult<PubSubLogEntity>> process(GetPubSubLogListRequest request) throws RuntimeException {
        // The tenant ID is read from the login context, never from the request.
        PubSubLogQuery query = new PubSubLogQuery(request, UserInfoHolder.get().getTenantId());
        // The count and the page select take the same query object, so the total and the rows are
        // filtered by the same conditions.
        return CommonResponse.ok("成功", new ListResult<>(pubSubLogDao.countByEntity(query), pubSubLogDao.selectByEntity(query)));
    }

    /** The request restricted to one tenant. */
    static class PubSubLogQuery extends GetPubSubLogListRequest {
        private final Long tenantId;

        /**
         * Copies only the filter and paging fields set here; any other field of the request keeps
         * its default in the query.
         */
        PubSubLogQuery(GetPubSubLogListRequest request, Long tenantId) {
            setNumber(request.getNumber());
            setRequestName(request.getRequestName());
            setType(request.getType());
            setIsSuccessful(request.getIsSuccessful());
            setPageNo(request.getPageNo());
            setPageSize(request.getPageSize());
            // Only a null clause becomes "create_time desc"; an empty string is not null and is
            // kept as given.
            setOrderByClause(request.getOrderByClause() == null ? "create_time desc" : request.getOrderByClause());
            this.tenantId = tenantId;
        }

        /**
         * tenantId is final and has no setter, so it stays as set at construction.
         */
        public Long getTenantId() {
            return tenantId;
        }
    }
}
