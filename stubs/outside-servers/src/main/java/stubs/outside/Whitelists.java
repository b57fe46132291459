// Stand-in for the file platform's whitelist rules the image service's goods and remark whitelist checks read
// (022 TowerClient.selectRuleDetail, POST /api/v1/whitelist/internal/{tenantId}/query). A rule is a record of
// kind "whitelistRules": tenantId, ruleName, productLine, purchaserTaxNo, sellerTaxNo, mainGroupCode,
// mainGroupItem (each scope field a value or "ALL"; a missing one is "ALL") and itemInfos (itemKeywordType,
// itemKeyword, memo). The tenant's rule that fits the query, the one with the fewest "ALL" first, is answered
// as mainInfo and itemInfos with code BLACZZ0200; no rule fits: BLACZZ0201 and no result.
package stubs.outside;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Whitelists {

    private static final List<String> SCOPE = List.of("productLine", "purchaserTaxNo", "sellerTaxNo", "mainGroupCode", "mainGroupItem");

    private final OutsideData data;

    public Whitelists(OutsideData data) {
        this.data = data;
    }

    @PostMapping("/api/v1/whitelist/internal/{tenantId}/query")
    public Map<String, Object> query(@PathVariable String tenantId, @RequestBody Map<String, Object> query) {
        Optional<Map<String, Object>> rule = data.all("whitelistRules").stream()
                .filter(r -> tenantId.equals(String.valueOf(r.get("tenantId"))))
                .filter(r -> SCOPE.stream().allMatch(f -> all(r.get(f)) || String.valueOf(r.get(f)).equals(String.valueOf(query.get(f)))))
                .min(Comparator.comparingLong(r -> SCOPE.stream().filter(f -> all(r.get(f))).count()));
        if (rule.isEmpty()) {
            return answer("BLACZZ0201", "no whitelist rule", null);
        }
        Map<String, Object> mainInfo = new LinkedHashMap<>();
        mainInfo.put("ruleName", rule.get().get("ruleName"));
        mainInfo.put("tenantId", tenantId);
        SCOPE.forEach(f -> mainInfo.put(f, all(rule.get().get(f)) ? "ALL" : String.valueOf(rule.get().get(f))));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("mainInfo", mainInfo);
        result.put("itemInfos", rule.get().get("itemInfos"));
        return answer("BLACZZ0200", "success", result);
    }

    private static boolean all(Object value) {
        return value == null || "ALL".equals(String.valueOf(value));
    }
}
