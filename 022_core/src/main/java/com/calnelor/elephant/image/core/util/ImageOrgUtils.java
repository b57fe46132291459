/*
 * Looks up which organizations a user or a tax number maps to, and writes org and region data onto
 * ticket JSON. Most lookups pass a parameter map to OrgUtils.getOrgs. The two paged variants ask
 * for 1000 rows per page until they get a short or empty page, and return the collected orgs
 * together with a whole-access flag. getUserOrgIds instead calls the configured user-org URL
 * through withFullOrgs with a PaaS login token, and its results are cached per tenant and user.
 * setRegion reads the tenantOrgTypes and allowlist properties to fill custom and root region codes
 * on a ticket.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.metadata.EntityMeta;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ImageOrgUtils {

    /**
     * SpEL-parsed map from tenant code to the orgTypeCode values whose orgs count as custom
     * regions in setRegion; it defaults to an empty map, so an unlisted tenant gets no custom
     * regions.
     */
    @Value("#{${image.auth.tenantOrgTypes:{}}}")
    private Map<String, List<String>> tenantOrgTypes;

    /**
     * Tenant codes that setRegion will process; when the list is empty, every tenant passes the
     * check.
     */
    @Value("${uc.data.auth.tenant.code.allowlist:}")
    private List<String> allowlist;

    /**
     * URL template whose {tenantId} and {userId} placeholders are filled in by withFullOrgs.
     */
    @Value("${xforce.paas.userOrgUrl:}")
    private String userOrgUrl;

    private final OrgUtils orgUtils;

    private final PaasTokenUtils paasTokenUtils;

    /**
     * Uses the same paging and flag as getOrgListForAuth, reduced to each org's orgId in page
     * order.
     */
    public Tuple2<Boolean, List<Long>> getCurrentUserOrgIds(Long tenantId, Long userId) {
        Tuple2<Boolean, List<JSONObject>> orgList = getOrgListForAuth(tenantId, userId);
        return new Tuple2(orgList._1(), orgList._2().stream().map(j -> j.getLong("orgId")).collect(Collectors.toList()));
    }

    /**
     * 该方法只给判断组织权限使用，可能返回是否有全局权限的结果
     * @param tenantId
     * @param userId
     * @return
     */
    public Tuple2<Boolean, List<JSONObject>> getOrgListForAuth(Long tenantId, Long userId) {
        int pageSize = 1000;
        Map<String, String> params = Maps.newHashMap();
        params.put("tenantId", GeneralUtil.asString(tenantId));
        params.put("userId", GeneralUtil.asString(userId));
        params.put("row", GeneralUtil.asString(pageSize));
        params.put("withUserBoundFlag", "true");
        params.put("status", "1");

        List<JSONObject> orgList = new ArrayList<>();
        boolean isAll = true;
        int page = 1;
        int total = page * pageSize;
        // total starts equal to pageSize only so that the loop runs once; after that it holds the
        // last page's size. A page of fewer than 1000 rows ends paging, and a full page of exactly
        // 1000 forces one more request, which stops on the empty result. Example: 2300 orgs take
        // page 1 (1000), page 2 (1000) and page 3 (300).
        while (total == pageSize) {
            params.put("page", String.valueOf(page));
            page++;
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if (ValidatorUtil.isEmpty(orgs)) {
                break;
            }
            total = orgs.size();
            for (int i = 0; i < orgs.size(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                // Only orgs with userBound true are kept, and any unbound org clears isAll, so the
                // flag stays true only when every org the query returned is bound to the user.
                if (org.getBooleanValue("userBound")) {
                    orgList.add(org);
                } else {
                    isAll = false;
                }
            }
        }
        if (ValidatorUtil.isEmpty(orgList)) {
            // 不可能一个数据权限都没有
            isAll = false;
        }
        return new Tuple2(isAll, orgList);
    }

    /**
     * 分页查询用户的组织
     * @param tenantId
     * @param userId
     * @return
     */
    public Tuple2<Boolean, List<JSONObject>> getOrgList(Long tenantId, Long userId) {
        int pageSize = 1000;
        Map<String, String> params = Maps.newHashMap();
        params.put("tenantId", GeneralUtil.asString(tenantId));
        params.put("userId", GeneralUtil.asString(userId));
        params.put("row", GeneralUtil.asString(pageSize));
        params.put("status", "1");

        List<JSONObject> orgList = new ArrayList<>();
        boolean isAll = true;
        int page = 1;
        int total = page * pageSize;
        // Pages like getOrgListForAuth but without withUserBoundFlag, so every returned org is
        // kept.
        while (total == pageSize) {
            params.put("page", String.valueOf(page));
            page++;
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if (ValidatorUtil.isEmpty(orgs)) {
                break;
            }
            total = orgs.size();
            for (int i = 0; i < orgs.size(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                orgList.add(org);
                // isAll is cleared for each added org and again when the list is empty, so the
                // first element of the result is false in every case.
                isAll = false;
            }
        }
        if (ValidatorUtil.isEmpty(orgList)) {
            // 不可能一个数据权限都没有
            isAll = false;
        }
        return new Tuple2(isAll, orgList);
    }

    /**
     * Runs a single unpaged query by taxNum and returns the array from getOrgs as is.
     */
    public JSONArray getOrgList(Long tenantId, String purchaserTaxNo) {
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", String.valueOf(tenantId));
        params.put("taxNum", purchaserTaxNo);
        return orgUtils.getOrgs(tenantId, params);
    }

    /**
     * Copies orgId, orgCode and orgName of the first org matching the tax number onto the ticket.
     * A blank tax number, no match or an empty first entry writes 0 and empty strings instead, and
     * a null ticket is left untouched.
     */
    public void getOrgId(Long tenantId, JSONObject jsonObject, String purchaserTaxNo) {
        if (null == jsonObject) {
            return;
        }

        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            jsonObject.put(EntityMeta.Ticket.ORG_ID.code(), 0L);
            jsonObject.put(EntityMeta.Ticket.ORG_CODE.code(), "");
            jsonObject.put(EntityMeta.Ticket.ORG_NAME.code(), "");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("tenantId", String.valueOf(tenantId));
        params.put("taxNum", purchaserTaxNo);
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);

        if (ValidatorUtil.isEmpty(orgs)) {
            jsonObject.put(EntityMeta.Ticket.ORG_ID.code(), 0L);
            jsonObject.put(EntityMeta.Ticket.ORG_CODE.code(), "");
            jsonObject.put(EntityMeta.Ticket.ORG_NAME.code(), "");
            return;
        }

        // When several orgs share the tax number, only the first match is used.
        JSONObject org = orgs.getJSONObject(0);
        if (ValidatorUtil.isEmpty(org)) {
            jsonObject.put(EntityMeta.Ticket.ORG_ID.code(), 0L);
            jsonObject.put(EntityMeta.Ticket.ORG_CODE.code(), "");
            jsonObject.put(EntityMeta.Ticket.ORG_NAME.code(), "");
            return;
        }

        jsonObject.put(EntityMeta.Ticket.ORG_ID.code(), org.getLongValue("orgId"));
        jsonObject.put(EntityMeta.Ticket.ORG_CODE.code(), org.getString("orgCode"));
        jsonObject.put(EntityMeta.Ticket.ORG_NAME.code(), org.getString("orgName"));
    }

    public void setRegion(Long tenantId, JSONObject jsonObject, Long userId) {
        if (null == jsonObject) {
            return;
        }

        // Fetches up to 10000 of the user's orgs in one call, with no status filter and no paging;
        // this fetch runs before the allowlist check below.
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", String.valueOf(tenantId));
        params.put("userId", String.valueOf(userId));
        params.put("row", "10000");
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);

        if (ValidatorUtil.isEmpty(orgs)) {
            return;
        }
        Set<String> customRegion = new HashSet<>();
        Map<Long, JSONObject> orgIdMap = new HashMap<>();
        String tenantCode = jsonObject.getString(EntityMeta.Ticket.TENANT_CODE.code());
        // A tenant outside a non-empty allowlist returns before either region field is written.
        if (ValidatorUtil.isNotEmpty(allowlist) && !allowlist.contains(tenantCode)) {
            return;
        }
        log.debug("{} start set region", tenantCode);
        List<String> orgTypes = tenantOrgTypes.get(tenantCode);
        for (int i = 0; i < orgs.size(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            orgIdMap.put(org.getLong("orgId"), org);
            // orgIdMap indexes every fetched org for the parent walk below. An org whose
            // orgTypeCode is listed for the tenant adds its orgCode to customRegion; a null
            // orgTypes from an unlisted tenant adds none.
            if (ValidatorUtil.isNotEmpty(orgTypes) && orgTypes.contains(org.getString("orgTypeCode"))) {
                customRegion.add(org.getString("orgCode"));
            }
        }

        // The field is written even when no custom region matched, as an empty string.
        jsonObject.put(EntityMeta.Ticket.CUSTOM_REGION.code(), StringUtils.join(customRegion, ","));
        Set<String> rootRegion = new HashSet<>();
        for (int i = 0; i < orgs.size(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            JSONObject parentOrg = null;
            // Climbs parent links through orgIdMap only, stopping at a parent missing from the
            // fetched set or a parent whose orgType is "0". Example: C (type 1) under B (type 1)
            // under A (type 0). From C the walk steps to B, sees that A is type 0 and stops, so
            // org ends as B.
            do {
                if (parentOrg != null) {
                    org = parentOrg;
                }
                parentOrg = orgIdMap.get(org.getLong("parentId"));
            } while(parentOrg != null && !"0".equals(parentOrg.getString("orgType")));
            // The org the walk reached is kept only if it is not itself orgType "0". In the
            // example above, A's own walk stops at once, and A is type 0, so it adds nothing.
            if (!"0".equals(org.getString("orgType"))) {
                rootRegion.add(org.getString("orgCode"));
            }
        }
        // A code found in both sets is reported only as a custom region.
        rootRegion.removeIf(region -> customRegion.contains(region));
        jsonObject.put(EntityMeta.Ticket.ROOT_REGION.code(), StringUtils.join(rootRegion, ","));
    }

    /**
     * Results are split across two caches by the same tenant:user key. An empty, non-full result
     * goes to the miss cache so that it can have separate settings. The miss rule is evaluated
     * after the call, so the miss entry is stored only when the result is empty.
     */
    @Caching(cacheable = {
        @Cacheable(cacheNames = "image:hitUserOrgCache", key = "#root.args[0]+':'+#root.args[1]",
        unless = "#result == null || (!#result._1 && #result._2.size() == 0)"),
        @Cacheable(cacheNames = "image:missUserOrgCache", key = "#root.args[0]+':'+#root.args[1]",
        unless = "!(#result == null || (!#result._1 && #result._2.size() == 0))")
    })
    public Tuple2<Boolean, List<Long>> getUserOrgIds(Long tenantId, Long userId) {
        // The key concatenates the two ids, so tenant 7 and user 42 give "7:42". A null or empty
        // response becomes (false, []), which the unless rules send to the miss cache.
        JSONObject withFullOrgs = withFullOrgs(tenantId, userId);
        // 没有获取到组织，返回空列表
        if (MapUtils.isEmpty(withFullOrgs)) {
            return new Tuple2(false, new ArrayList<>());
        }
        boolean hasFullOrgs = Boolean.TRUE.equals(withFullOrgs.getBoolean("hasFullOrgs"));
        // Full access comes back as a true flag with an empty id list, which the hit cache stores.
        if (hasFullOrgs) {
            return new Tuple2(true, new ArrayList<>());
        }

        List<Long> orgIds = new ArrayList<>();
        // An extraction error is logged and returns the ids added before it. An empty currentOrgs
        // also yields (false, []) and is cached as a miss.
        try {
            JSONArray orgs = withFullOrgs.getJSONArray("currentOrgs");
            if (CollectionUtils.isNotEmpty(orgs)) {
                for (int i = 0; i < orgs.size(); i++) {
                    JSONObject org = orgs.getJSONObject(i);
                    orgIds.add(org.getLong("orgId"));
                }
            }
        } catch (Exception e) {
            log.error("提取组织id异常", e);
        }
        return new Tuple2(false, orgIds);
    }

    /**
     * Returns the response's result object. It returns null when either id is null, or when
     * building the URL, getting the token, the GET or parsing throws, which includes a response
     * that parses to null.
     */
    private JSONObject withFullOrgs(Long tenantId, Long userId) {
        if (tenantId == null || userId == null) {
            return null;
        }
        try {
            String url = userOrgUrl.replace("{tenantId}", String.valueOf(tenantId))
                    .replace("{userId}", String.valueOf(userId));
            String token = paasTokenUtils.getLoginToken();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("x-app-token", token);
            log.info("查询用户权限url：{}", url);
            String responseStr = HttpUtils.doGet(url, headers, null);
            log.info("查询用户权限，返回结果：{}", responseStr);
            JSONObject resultObject = JSONObject.parseObject(responseStr);
            return resultObject.getJSONObject("result");
        } catch (Exception e) {
            log.error("查询用户权限异常", e);
            return null;
        }
    }
}
