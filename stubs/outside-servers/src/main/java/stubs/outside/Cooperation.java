// Stand-in for the cooperation centre the image service's purchase cooperation check asks (022
// CooperateClient.getCoordination): the coordination records (kind "coordinations": purchaserTenantId,
// purchaserCompanyId, sellerTenantId, sellerCompanyId and whatever rules they carry) between the two
// companies of the query are answered, an empty list when they do not cooperate.
package stubs.outside;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.util.List;
import java.util.Map;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Cooperation {

    private final OutsideData data;

    public Cooperation(OutsideData data) {
        this.data = data;
    }

    @PostMapping("/api/ant-coop-center/ms/api/v1/coop-center/bsCoordination/getCoordinationAndRuleList")
    public Map<String, Object> coordinations(@RequestBody Map<String, Object> query) {
        List<Map<String, Object>> found = data.find("coordinations", query);
        return answer("1", "success", found);
    }
}
