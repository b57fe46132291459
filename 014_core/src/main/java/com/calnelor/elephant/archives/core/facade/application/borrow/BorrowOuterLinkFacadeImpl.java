/*
 * Builds and redeems an external link to a borrow application. createOuterLink derives an
 * 8-character key from an HMAC-MD5 of the borrow id, using the tenant's salt. It then DES-encrypts
 * the id with that key and returns both values. decryptBorrowId reverses this: it decrypts the id,
 * reloads the application to find its tenant, and recomputes the key to compare with the one
 * given. It then logs in through UserService and sets a user-name cookie and a token cookie. The
 * order matters, because the salt can only be found after the decrypted id has led to the
 * application's tenant.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.checkArgument;
import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.checkNotBlank;
import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.checkNotNull;
import static com.calnelor.elephant.archives.core.business.util.ValidateUtils.throwMessage;

import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.SecureSettings;
import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.UserCenterSettings;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.user.TokenResponse;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DomainUtil;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.tenant.security.token.domain.UserType;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BorrowOuterLinkFacadeImpl implements BorrowOuterLinkFacade {

    private static final Logger log =
            LoggerFactory.getLogger(BorrowOuterLinkFacadeImpl.class);

    private final UserCenterSettings userCenterSettings;

    private final UserService userService;

    private final SecureSettings secureSettings;

    private final BorrowService borrowService;

    private final SystemFacade systemFacade;

    @Override
    public Map createOuterLink(Long borrowId) {

        // The application has to exist before the link is built, because its tenant id selects
        // which salt to use.
        BorrowApplyInfo borrowApplyInfo = borrowService.getBorrowApply(borrowId);
        checkNotNull(borrowApplyInfo,"申请单无效");

        Map<String,String> result = Maps.newHashMap();

        String data = CommonTools.getString(borrowId);

        SystemConfig systemConfig = systemFacade.findOneSysConfig(borrowApplyInfo.getTenantId());

        // 以salt做HMAC-MD5摘要，取末8位作为DES密钥
        String strMd5 = SecureUtil.hmacMd5(systemConfig.getSalt()).digestHex(data);
        // The digest is 32 hex characters, so substring(24) keeps the last 8. As ASCII, those 8
        // characters give the 8-byte key that DES takes.
        String secure = strMd5.substring(strMd5.length()-8);

        // The plaintext is the id as a string. For id 42, the input is "42", and encryptHex
        // returns the ciphertext as hex.
        String encryptData = SecureUtil.des(secure.getBytes()).encryptHex(data);

        result.put("secure",secure);
        // The caller receives both parts: "secure" holds the key and "bId" holds the ciphertext.
        // decryptBorrowId expects both back.
        result.put("bId",encryptData);
        return result;

    }

    @Override
    public Long decryptBorrowId(String secure, String bId) {
        checkNotBlank(secure,"安全码不能为空");
        checkNotBlank(bId,"申请单密文不能为空");
        String borrowId = null;

        try {
            // A wrong key or bad ciphertext fails here. The catch turns any such failure,
            // including a null result, into the single message "密码错误".
            borrowId = SecureUtil.des(secure.getBytes()).decryptStr(bId);
            checkNotNull(borrowId,"");
        } catch (Exception e) {
            throwMessage("密码错误");
        }

        // The application is read once with the decrypted id so that its tenant can be found, and
        // the salt is then taken from that tenant.
        BorrowApplyInfo borrowApplyInfo = borrowService.getBorrowApply(CommonTools.getLong(borrowId));
        checkNotNull(borrowApplyInfo,"申请单无效");

        SystemConfig systemConfig = systemFacade.findOneSysConfig(borrowApplyInfo.getTenantId());

        // 以salt做HMAC-MD5摘要，取末8位与传入的安全码比对
        String strMd5 = SecureUtil.hmacMd5(systemConfig.getSalt()).digestHex(borrowId);
        String curSecure = strMd5.substring(strMd5.length()-8);
        // The check fails when the recomputed key differs from the one supplied. The supplied key
        // must therefore match the current salt, not just decrypt the id.
        checkArgument(!curSecure.equals(secure),"密码已失效");

        // 验证申请单信息是否存在
        checkNotNull(borrowService.getBorrowApply(CommonTools.getLong(borrowId)),"借阅申请单已被删除");

        // The token from this login is placed in the token cookie below.
        TokenResponse response = userService.loginWithSecure();

        String domain;

        HttpServletRequest request = CommonTools.getRequest();

        // A configured domain takes priority. The domain is derived from the request URL only when
        // no domain is configured and a request is present.
        if (null != request &&
                StringUtils.isBlank(secureSettings.getDomain())) {
            domain = DomainUtil.getDomain(CommonTools.getString(request.getRequestURL()));
        } else {
            domain = secureSettings.getDomain();
        }

        // The display name is URL-encoded before it becomes a cookie value.
        setCookie(domain,new Cookie("userName",
                URLUtil.encode(secureSettings.getShowName())));

        // The cookie name comes from UserType.USER, so the value is stored under that user type's
        // token key.
        setCookie(domain,new Cookie(UserType.USER.tokenKey(),
                response.getData().getToken()));

        // The id is parsed again from the decrypted string rather than taken from the loaded
        // record.
        return CommonTools.getLong(borrowId);
    }

    private void setCookie(String domain,Cookie cookie) {

        cookie.setDomain(domain);
        cookie.setPath("/");
        // 36000 seconds gives both cookies a lifetime of 10 hours, and path "/" covers every path
        // on the domain.
        cookie.setMaxAge(36000);
        cookie.setSecure(false);
        CommonTools.addCookieIfAbsent(cookie);

    }

    public BorrowOuterLinkFacadeImpl(UserCenterSettings userCenterSettings,
                                     UserService userService,
                                     SecureSettings secureSettings,
                                     BorrowService borrowService, SystemFacade systemFacade) {
        this.userCenterSettings = userCenterSettings;
        this.userService = userService;
        this.secureSettings = secureSettings;
        this.borrowService = borrowService;
        this.systemFacade = systemFacade;
    }
}
