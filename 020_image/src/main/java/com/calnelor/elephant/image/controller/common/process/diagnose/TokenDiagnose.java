/*
 * Fetches the gateway login token and reports it masked. If the fetch throws, the section is FAIL
 * with the exception message.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenDiagnose extends AbstractDiagnose {

    @Autowired private PaasTokenUtils paasTokenUtils;

    public TokenDiagnose() {
        super("网关token");
    }

    @Override
    public Tuple2<String, List<String>> check() {

        List<String> result = new ArrayList<>();

        try {
            String token = paasTokenUtils.getLoginToken();
            result.add(String.format("token：%s", mask(token)));
        } catch (Exception e) {
            // A null exception message is formatted as the text null.
            result.add(String.format("查询token异常：%s", e.getMessage()));
            return new Tuple2<>(FAIL, result);
        }

        return new Tuple2<>(OK, result);
    }

    /**
     * A null token, or one of 8 characters or fewer, shows only ****. A longer token keeps its
     * first and last four characters; for example, abcdefghij becomes abcd****ghij.
     */
    private static String mask(String token) {
        if (token == null || token.length() <= 8) {
            return "****";
        }
        return token.substring(0, 4) + "****" + token.substring(token.length() - 4);
    }
}
