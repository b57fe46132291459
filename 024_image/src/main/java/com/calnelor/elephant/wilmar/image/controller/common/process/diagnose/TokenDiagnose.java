/*
 * Checks that a gateway login token can be obtained; a thrown exception becomes FAIL with its
 * message, otherwise the result is OK and shows the token.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.system.paas.PaasTokenUtils;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：网关token
 */
@Component
public class TokenDiagnose extends AbstractDiagnose {

    @Autowired
    private PaasTokenUtils paasTokenUtils;
    public TokenDiagnose() {
        super("网关token");
    }

    @Override
    public Tuple2<String, List<String>> check() {
        List<String> result = new ArrayList<>();
        String token;
        try {
            token = paasTokenUtils.getLoginToken();
            // A null token still passes, since only an exception marks failure.
            result.add(String.format("token：%s", token));
        } catch (Exception e) {
            result.add(String.format("查询token异常：%s", e.getMessage()));
            return new Tuple2<>(FAIL, result);
        }

        return new Tuple2<>(OK, result);
    }

}
