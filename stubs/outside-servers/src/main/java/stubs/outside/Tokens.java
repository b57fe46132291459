// Stand-in for the login servers the services take tokens from (PaaS token, user centre token, tenant
// gateway client and normal login): a token is issued for a client or user of the data file, and the
// other endpoints of the user centre, PaaS and gateway accept only tokens issued here.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@RestController
@Configuration
public class Tokens implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(Tokens.class);

    /** Headers a caller sends its token in: the app token and the user token. */
    static final String[] TOKEN_HEADERS = {"x-app-token", "xforce-saas-token"};

    private final OutsideData data;
    /** Tokens are signed with this key, so those issued before a restart still hold. */
    private final String key;

    public Tokens(OutsideData data, @Value("${outside.token-key}") String key) {
        this.data = data;
        this.key = key;
    }

    /** Client login (PaaS tokenUrl, user centre, gateway /api/client/login): {clientId, secret}. */
    @PostMapping({"/paas/token", "/api/client/login"})
    public Map<String, Object> clientLogin(@RequestBody Map<String, String> login) {
        Map<String, Object> client = data.first("clients", "clientId", login.get("clientId"));
        if (client == null || !Objects.equals(client.get("secret"), login.get("secret"))) {
            log.info("client {} refused", login.get("clientId"));
            return login(0, "clientId or secret wrong", null);
        }
        log.info("client {} logged in", login.get("clientId"));
        return login(1, "success", issue(login.get("clientId")));
    }

    /** Normal login with user name and password; the token comes in data as a login answer. */
    @PostMapping("/api/normal/login")
    public Map<String, Object> normalLogin(@RequestBody Map<String, String> login) {
        Map<String, Object> account = data.first("accounts", "username", login.get("username"));
        if (account == null || !Objects.equals(account.get("password"), login.get("password"))) {
            return login(0, "username or password wrong", null);
        }
        String token = issue(login.get("username"));
        Map<String, Object> inner = login(1, "success", token);
        inner.put("token", token);
        return login(1, "success", inner);
    }

    /** The token of a client or user: its name and a signature of the name. */
    String issue(String who) {
        return who + "." + sign(who);
    }

    private String sign(String who) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((who + ":" + key).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> login(int code, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    /** Who the token of a request was issued to, or null when it was not issued here. */
    public String holder(HttpServletRequest request) {
        for (String header : TOKEN_HEADERS) {
            String holder = holder(request.getHeader(header));
            if (holder != null) {
                return holder;
            }
        }
        return null;
    }

    /** Who a token was issued to, or null when it was not issued here. */
    public String holder(String token) {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        return dot > 0 && sign(token.substring(0, dot)).equals(token.substring(dot + 1)) ? token.substring(0, dot) : null;
    }

    /** The user centre, PaaS, org and gateway endpoints answer 401 without a token issued here. */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new HandlerInterceptor() {
            @Override
            public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                if (holder(request) != null) {
                    return true;
                }
                log.info("{} {} refused: no token issued here", request.getMethod(), request.getRequestURI());
                response.setStatus(401);
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write("{\"code\":\"401\",\"message\":\"token not issued here\"}");
                return false;
            }
        }).addPathPatterns("/paas/**", "/api/**", "/org/**")
                .excludePathPatterns("/paas/token", "/api/client/login", "/api/normal/login", "/api/report/**");
    }
}
