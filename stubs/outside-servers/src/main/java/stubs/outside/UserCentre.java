// Stand-in for the tenant user centre and the PaaS org service the services look users, roles, orgs,
// companies and tenants up in (026 feign clients under /api/{tenantKey} and /api/global, the PaaS org and
// user URLs, the openapi organisation and company URLs, the image service's company look-up by tax number).
// Answers come from the data file's records.
package stubs.outside;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class UserCentre {

    private static final String OK = "1";

    private final OutsideData data;

    public UserCentre(OutsideData data) {
        this.data = data;
    }

    // ---- tenant user centre: /api/global/* and /api/{tenantKey}/* (answers {code, message, result}) ----

    @GetMapping("/api/global/users")
    public Map<String, Object> globalUsers(@RequestParam Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        conditions.put("id", conditions.remove("userId"));
        return answer(OK, "success", springPage(users(conditions), query));
    }

    @GetMapping({"/api/global/orgs", "/api/global/companies", "/api/global/tenants"})
    public Map<String, Object> globalList(@RequestParam Map<String, String> query, javax.servlet.http.HttpServletRequest request) {
        String uri = request.getRequestURI();
        String kind = uri.substring(uri.lastIndexOf('/') + 1);
        List<Map<String, Object>> found = "orgs".equals(kind) ? orgs(query) : data.find(kind, query);
        return answer(OK, "success", springPage(found, query));
    }

    @GetMapping("/api/global/companies/tax-num/{taxNum}")
    public Map<String, Object> companyByTaxNum(@PathVariable String taxNum) {
        return answer(OK, "success", data.first("companies", "taxNum", taxNum));
    }

    /** A company of the tenant by tax number (byTaxNum=true), with its taxpayer qualification type when it has one. */
    @GetMapping("/api/{tenantId}/v2/companies/{taxNum}")
    public Map<String, Object> tenantCompanyByTaxNum(@PathVariable String tenantId, @PathVariable String taxNum) {
        List<Map<String, Object>> found = data.find("companies", Map.of("tenantId", tenantId, "taxNum", taxNum));
        return found.isEmpty() ? answer("0", "company not found", null) : answer(OK, "success", found.get(0));
    }

    @GetMapping("/api/{tenantKey}/users")
    public Map<String, Object> tenantUsers(@PathVariable String tenantKey, @RequestParam Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        conditions.put("id", conditions.remove("userId"));
        conditions.put("tenantId", String.valueOf(tenantId(tenantKey, query.get("byTenantCode"))));
        return answer(OK, "success", springPage(users(conditions), query));
    }

    @GetMapping("/api/{tenantKey}/users/{userKey}")
    public Map<String, Object> userInfo(@PathVariable String tenantKey, @PathVariable String userKey,
                                        @RequestParam(required = false) String byTenantCode,
                                        @RequestParam(required = false) String byUserCode) {
        Map<String, String> conditions = new HashMap<>();
        conditions.put("tenantId", String.valueOf(tenantId(tenantKey, byTenantCode)));
        conditions.put("true".equals(byUserCode) ? "userCode" : "id", userKey);
        List<Map<String, Object>> found = users(conditions);
        return found.isEmpty() ? answer("0", "user not found", null) : answer(OK, "success", found.get(0));
    }

    @GetMapping("/api/{tenantKey}/roles/{roleKey}")
    public Map<String, Object> roleInfo(@PathVariable String tenantKey, @PathVariable String roleKey,
                                        @RequestParam(required = false) String byTenantCode,
                                        @RequestParam(required = false) String byRoleCode) {
        Map<String, String> conditions = new HashMap<>();
        conditions.put("tenantId", String.valueOf(tenantId(tenantKey, byTenantCode)));
        conditions.put("true".equals(byRoleCode) ? "code" : "id", roleKey);
        List<Map<String, Object>> found = data.find("roles", conditions);
        return found.isEmpty() ? answer("0", "role not found", null) : answer(OK, "success", found.get(0));
    }

    /** The tenant's virtual orgs of a type that name the user, with their status. */
    @GetMapping("/api/{tenantKey}/org-virtuals/{typeId}/user/{userId}")
    public Map<String, Object> virtualOrgsOfUser(@PathVariable String tenantKey, @PathVariable String typeId, @PathVariable String userId,
                                                 @RequestParam(required = false) String byTenantCode) {
        Map<String, Object> conditions = new HashMap<>();
        conditions.put("tenantId", tenantId(tenantKey, byTenantCode));
        conditions.put("typeId", typeId);
        conditions.put("userId", userId);
        return answer(OK, "success", data.find("virtualOrgs", conditions));
    }

    /** A virtual org and the ones under it. */
    @GetMapping("/api/{tenantKey}/org-virtuals/list/node/{nodeId}")
    public Map<String, Object> virtualOrgsOfNode(@PathVariable String tenantKey, @PathVariable String nodeId,
                                                 @RequestParam(required = false) String byTenantCode) {
        Long tenantId = tenantId(tenantKey, byTenantCode);
        List<Map<String, Object>> found = data.all("virtualOrgs").stream()
                .filter(o -> Objects.equals(String.valueOf(o.get("tenantId")), String.valueOf(tenantId)))
                .filter(o -> nodeId.equals(String.valueOf(o.get("orgVirtualId"))) || nodeId.equals(String.valueOf(o.get("parentId"))))
                .collect(Collectors.toList());
        return answer(OK, "success", found);
    }

    /** The orgs a virtual org is related to. */
    @GetMapping("/api/{tenantKey}/orgvirtual-orgstructs")
    public Map<String, Object> virtualOrgStructs(@PathVariable String tenantKey, @RequestParam Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        conditions.put("tenantId", String.valueOf(tenantId(tenantKey, query.get("byTenantCode"))));
        return answer(OK, "success", springPage(data.find("virtualOrgStructs", conditions), query));
    }

    // ---- PaaS org and user service (answers {code: "1", message, result}) ----

    /** Orgs of a tenant: by tax number, company number, user, root orgs; page and row count from 1. */
    @GetMapping("/paas/{tenantId}/orgs")
    public Map<String, Object> paasOrgs(@PathVariable String tenantId, @RequestParam Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        conditions.put("tenantId", tenantId);
        List<Map<String, Object>> found = orgs(conditions);
        return answer(OK, "success", content(OutsideData.page(found, number(query.get("page"), 1), number(query.get("row"), 20)), found.size()));
    }

    /** The user's orgs, and whether the user may see every org of its tenant. */
    @GetMapping({"/paas/users/{userId}/orgs", "/paas/{tenantId}/users/{userId}/orgs"})
    public Map<String, Object> userOrgs(@PathVariable String userId) {
        Map<String, Object> user = data.first("users", "id", userId);
        if (user == null) {
            return answer("0", "user not found", null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hasFullOrgs", Boolean.TRUE.equals(user.get("hasFullOrgs")));
        result.put("currentOrgs", orgsOf(user));
        return answer(OK, "success", result);
    }

    /** Users of a tenant: by id, code or role. */
    @GetMapping("/paas/{tenantId}/users")
    public Map<String, Object> paasUsers(@PathVariable String tenantId, @RequestParam Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        conditions.put("id", conditions.remove("userId"));
        conditions.put("tenantId", tenantId);
        List<Map<String, Object>> found = users(conditions);
        return answer(OK, "success", content(OutsideData.page(found, number(query.get("page"), 1), number(query.get("row"), 20)), found.size()));
    }

    /** The company numbers of an org. */
    @GetMapping("/paas/{tenantKey}/orgs/{orgKey}/company-nos")
    public Map<String, Object> companyNos(@PathVariable String tenantKey, @PathVariable String orgKey) {
        Map<String, Object> org = data.first("orgs", "orgId", orgKey);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("companyNos", org == null ? new ArrayList<>() : org.getOrDefault("companyNos", new ArrayList<>()));
        return answer(OK, "success", result);
    }

    /** The names a company of a tax number has had. */
    @GetMapping("/paas/companies/{taxNum}/name-histories")
    public Map<String, Object> nameHistories(@PathVariable String taxNum) {
        List<Map<String, Object>> found = data.find("companyNameHistories", Map.of("taxNum", taxNum));
        return answer(OK, "success", content(found, found.size()));
    }

    // ---- openapi organisation and company look-ups ----

    /** Orgs by company number and tenant code. */
    @GetMapping("/org/organizations")
    public Map<String, Object> organizations(@RequestParam Map<String, String> query) {
        List<Map<String, Object>> found = orgs(query);
        return answer(OK, "success", content(found, found.size()));
    }

    @GetMapping("/org/companies/{companyId}")
    public Map<String, Object> company(@PathVariable String companyId) {
        Map<String, Object> company = data.first("companies", "companyId", companyId);
        return company == null ? answer("0", "company not found", null) : answer(OK, "success", company);
    }

    // ---- look-ups ----

    /** Users with their current orgs and roles; roleCode finds the users holding a role of that code. */
    private List<Map<String, Object>> users(Map<String, String> conditions) {
        Map<String, String> own = new HashMap<>(conditions);
        String roleCode = own.remove("roleCode");
        List<Map<String, Object>> found = data.find("users", own);
        if (roleCode != null && !roleCode.isEmpty()) {
            List<String> roleIds = data.find("roles", Map.of("code", roleCode)).stream()
                    .map(r -> String.valueOf(r.get("id"))).collect(Collectors.toList());
            found = found.stream().filter(u -> roleIds.stream().anyMatch(id -> OutsideData.holds(u, "roleId", id)))
                    .collect(Collectors.toList());
        }
        return found.stream().map(u -> {
            Map<String, Object> user = new LinkedHashMap<>(u);
            user.put("currentOrgs", orgsOf(u));
            user.put("roles", list(u.get("roleIds")).stream().map(id -> data.first("roles", "id", id))
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            return user;
        }).collect(Collectors.toList());
    }

    /**
     * Orgs by their fields; rootOrg keeps those with no parent; userId keeps the user's orgs, or with
     * withUserBoundFlag marks each org with userBound instead.
     */
    private List<Map<String, Object>> orgs(Map<String, String> query) {
        Map<String, String> conditions = new HashMap<>(query);
        String userId = conditions.remove("userId");
        boolean rootOnly = "true".equals(conditions.remove("rootOrg"));
        boolean markBound = "true".equals(conditions.remove("withUserBoundFlag"));
        conditions.remove("page");
        conditions.remove("size");
        conditions.remove("row");
        List<Map<String, Object>> found = data.find("orgs", conditions).stream()
                .filter(o -> !rootOnly || o.get("parentId") == null || "0".equals(String.valueOf(o.get("parentId"))))
                .collect(Collectors.toList());
        if (userId == null || userId.isEmpty()) {
            return found;
        }
        Map<String, Object> user = data.first("users", "id", userId);
        List<String> bound = user == null ? new ArrayList<>() : list(user.get("orgIds"));
        if (!markBound) {
            return found.stream().filter(o -> bound.contains(String.valueOf(o.get("orgId")))).collect(Collectors.toList());
        }
        return found.stream().map(o -> {
            Map<String, Object> org = new LinkedHashMap<>(o);
            org.put("userBound", bound.contains(String.valueOf(o.get("orgId"))));
            return org;
        }).collect(Collectors.toList());
    }

    private List<Map<String, Object>> orgsOf(Map<String, Object> user) {
        return list(user.get("orgIds")).stream().map(id -> data.first("orgs", "orgId", id))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** A tenant key is its id, or its code when byTenantCode is true. */
    private Long tenantId(String tenantKey, String byTenantCode) {
        if (!"true".equals(byTenantCode)) {
            return Long.valueOf(tenantKey);
        }
        Map<String, Object> tenant = data.first("tenants", "tenantCode", tenantKey);
        return tenant == null ? -1L : Long.valueOf(String.valueOf(tenant.get("tenantId")));
    }

    private static List<String> list(Object values) {
        return values instanceof Collection ? ((Collection<?>) values).stream().map(String::valueOf).collect(Collectors.toList()) : new ArrayList<>();
    }

    private static int number(String text, int otherwise) {
        return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
    }

    private static Map<String, Object> content(List<Map<String, Object>> content, int total) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", content);
        result.put("total", total);
        return result;
    }

    /** A page in the form Spring Data's Page is read back from: content, number, size, totalElements. */
    private static Map<String, Object> springPage(List<Map<String, Object>> found, Map<String, String> query) {
        // The page is read as counted from 1, with 1 when it is missing, while Spring Data's
        // Pageable counts pages from 0 by default. The number sent back is therefore page - 1, and
        // 0 for a page of 0 or less, as Spring Data's Page gives it.
        int page = number(query.get("page"), 1);
        int size = number(query.get("size"), 20);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("content", OutsideData.page(found, page, size));
        result.put("number", Math.max(page - 1, 0));
        result.put("size", size);
        result.put("totalElements", found.size());
        return result;
    }
}
