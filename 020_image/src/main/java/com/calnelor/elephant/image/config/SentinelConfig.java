/*
 * Sets up Sentinel flow control. It registers the aspect that applies Sentinel to annotated
 * methods and exposes a SentinelAlarm bean. After construction it binds the flow rules to an
 * Apollo key, so rule changes in Apollo reach FlowRuleManager.
 */
package com.calnelor.elephant.image.config;

import com.alibaba.csp.sentinel.annotation.aspectj.SentinelResourceAspect;
import com.alibaba.csp.sentinel.datasource.ReadableDataSource;
import com.alibaba.csp.sentinel.datasource.apollo.ApolloDataSource;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SentinelConfig {

    @Bean
    public SentinelResourceAspect sentinelResourceAspect() {
        return new SentinelResourceAspect();
    }

    @PostConstruct
    public void initFlowRules(){
        // 此处的namespace和memberKey要与apollo配置中的一致
        String namespaceName = "application";
        String flowRuleKey = "flowRules";
        // Built-in rules used as the data source's default value when the key is absent, each
        // capping one resource name at a count of 5.
        List<FlowRule> flowRules = ImmutableList.of(
            new FlowRule("userRecStatus").setCount(5),
            new FlowRule("billRecStatus").setCount(5),
            new FlowRule("countRecStatus").setCount(5)
        );

        // The defaults are serialised to JSON so they go through the same parser as a value read
        // from Apollo; the parser turns the JSON text into a List<FlowRule>.
        ReadableDataSource<String, List<FlowRule>> flowRuleDataSource = new ApolloDataSource<>(namespaceName, flowRuleKey, JSONObject.toJSONString(flowRules), source -> {
            return JSON.parseObject(source, new TypeReference<List<FlowRule>>() {});
        });

        // Registering the data source's property makes FlowRuleManager take up the loaded rules
        // now and again whenever the Apollo value changes.
        FlowRuleManager.register2Property(flowRuleDataSource.getProperty());
    }

    @Bean
    public SentinelAlarm sentinelNotice() {
        return new SentinelAlarm();
    }
}
