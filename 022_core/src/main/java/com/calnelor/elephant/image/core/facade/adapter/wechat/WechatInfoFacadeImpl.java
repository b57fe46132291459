/*
 * Builds media download links for a list of media ids. One token request goes to the info port. If
 * it succeeds, its access token is joined with the configured base address into one link per id,
 * in input order.
 */
package com.calnelor.elephant.image.core.facade.adapter.wechat;

import com.calnelor.elephant.image.core.business.infrastructure.domain.WechatInfoResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.WechatInfoService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class WechatInfoFacadeImpl implements WechatInfoFacade {

    private static final Logger log = LoggerFactory.getLogger(WechatInfoFacadeImpl.class);

    private final WechatInfoService wechatInfoService;

    /**
     * 微信下载图片url
     */
    @Value("${third.wechatUrl:https://api.weixin.qq.com}")
    private String wechatUrl;

    @Override
    public List<String> getWechatFileUrl(List<String> mediaIds) {
        // The token is requested even when mediaIds is empty.
        WechatInfoResponse wechatInfoResponse = wechatInfoService.wechatInfo();
        // On a failed token request no links are built, and the caller gets an immutable empty
        // list.
        if(!wechatInfoResponse.isSuccess()){
            return Collections.emptyList();
        }
        String accessToken = wechatInfoResponse.getResult().getAccessToken();
        // For id m1 and token t, the link is the base address followed by
        // /cgi-bin/media/get?access_token=t&media_id=m1; the join adds no separators.
        return mediaIds.stream().map(mediaId -> StringUtils.join(wechatUrl, "/cgi-bin/media/get?access_token=", accessToken, "&media_id=", mediaId)).collect(Collectors.toList());
    }

    public WechatInfoFacadeImpl(WechatInfoService wechatInfoService){
        this.wechatInfoService = wechatInfoService;
    }
}
