/*
 * Boots a context with DataRuleProperties bound and an in-memory IDataRuleProvider. It checks the
 * bound settings, the provider's rules for one tenant, the default server URL and the result of
 * one OmUtil.skip call.
 */
package com.calnelor.ultraman.datarule.core;

import com.calnelor.ultraman.datarule.core.om.util.OmUtil;
import com.calnelor.ultraman.datarule.core.property.DataRuleProperties;
import com.calnelor.ultraman.datarule.core.provider.IDataRuleProvider;
import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A data-rule provider and the ultraman.datarule settings it is read under. */
class DataRuleProviderExampleTest {

    @Configuration
    @EnableConfigurationProperties(DataRuleProperties.class)
    static class Rules {
        @Bean
        IDataRuleProvider provider() {
            // Fixed provider: tenant 1001 has a single default RuleNodeDTO, and no other tenant
            // has rules.
            return new IDataRuleProvider() {
                public Map<Long, List<RuleNodeDTO>> getRules() {
                    return Collections.singletonMap(1001L, Collections.singletonList(new RuleNodeDTO()));
                }

                public List<RuleNodeDTO> currentUserDataRules(Long tenantId) {
                    // Unknown tenants get an empty list rather than null; for example, 2002 gives
                    // size 0.
                    return getRules().getOrDefault(tenantId, Collections.emptyList());
                }

                // Ignores the role ids and returns the whole map.
                public Map<Long, List<RuleNodeDTO>> currentUserDataRules(List<Long> roleIdList) {
                    return getRules();
                }
            };
        }
    }

    @Test
    void readsTheRulesOfATenantNotAllowedThrough() {
        new ApplicationContextRunner().withUserConfiguration(Rules.class)
                .withPropertyValues("ultraman.datarule.enabled=true", "ultraman.datarule.tenant-allow-list=2002")
                .run(context -> {
                    DataRuleProperties properties = context.getBean(DataRuleProperties.class);
                    IDataRuleProvider provider = context.getBean(IDataRuleProvider.class);
                    // The allow list is bound from "2002" alone, so tenant 1001 is not on it even
                    // though rules are enabled.
                    assertTrue(properties.isEnabled() && !properties.getTenantAllowList().contains("1001"));
                    assertEquals(1, provider.currentUserDataRules(1001L).size());
                    // No server-url property is set, so this value is the bound default.
                    assertEquals("/oqssdks/{appId}/datarules", properties.getServerUrl());
                    // OmUtil.skip must return true for exactly these three arguments.
                    assertTrue(OmUtil.skip("crm", "pangu", Collections.singleton("crmDevOps")));
                });
    }
}
