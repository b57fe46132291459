// Stand-in for the rule engine the services fire scenes at (017 DroolsUtils, xforce.paas.droolsFireUrl):
// the rules of the data file (kind "rules": sceneCode, optional useID, when, then) are matched against each
// fact posted, in the facts' order, and the "then" of every rule that holds is returned in result, the form
// DroolsUtils reads.
package stubs.outside;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@RestController
public class RuleEngine {

    private static final Logger log = LoggerFactory.getLogger(RuleEngine.class);

    private final OutsideData data;
    private final ObjectMapper mapper;

    public RuleEngine(OutsideData data, ObjectMapper mapper) {
        this.data = data;
        this.mapper = mapper;
    }

    /**
     * Fires a scene for a user or tenant (useID): params is the facts list as JSON text. A rule holds on
     * a fact when each of its "when" fields equals the fact's field of that name ("when" absent or empty
     * holds on every fact); a scene fired with no facts is matched against one empty fact.
     */
    @PostMapping("/rules/{useID}/fire")
    public Map<String, Object> fire(@PathVariable String useID, @RequestBody Map<String, Object> request) throws IOException {
        Object params = request.get("params");
        List<Map<String, Object>> facts = params == null ? new ArrayList<>()
                : mapper.readValue(String.valueOf(params), new TypeReference<List<Map<String, Object>>>() {
        });
        if (facts.isEmpty()) {
            facts = Collections.singletonList(Collections.emptyMap());
        }
        List<Map<String, Object>> rules = data.find("rules", Map.of("sceneCode", String.valueOf(request.get("sceneCode")))).stream()
                .filter(rule -> rule.get("useID") == null || useID.equals(String.valueOf(rule.get("useID"))))
                .collect(Collectors.toList());
        List<Object> hits = new ArrayList<>();
        for (Map<String, Object> fact : facts) {
            for (Map<String, Object> rule : rules) {
                if (holds(rule, fact)) {
                    hits.add(rule.get("then"));
                }
            }
        }
        log.info("scene {} fired by {} on {} fact(s): {} hit(s)", request.get("sceneCode"), useID, facts.size(), hits.size());
        Map<String, Object> answer = OutsideServersApplication.answer("1", "success", hits);
        answer.put("rid", request.get("rid"));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static boolean holds(Map<String, Object> rule, Map<String, Object> fact) {
        Map<String, Object> when = (Map<String, Object>) rule.getOrDefault("when", Collections.emptyMap());
        return when.entrySet().stream().allMatch(c -> Objects.equals(String.valueOf(c.getValue()), String.valueOf(fact.get(c.getKey()))));
    }
}
