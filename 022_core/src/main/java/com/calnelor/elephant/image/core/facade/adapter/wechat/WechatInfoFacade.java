package com.calnelor.elephant.image.core.facade.adapter.wechat;

import java.util.List;

/**
 * Builds WeChat media download URLs from media ids.
 */
public interface WechatInfoFacade {

    /**
     * 获取微信图片下载地址
     * @param mediaIds mediaId集合
     * @return 图片下载地址
     */
    List<String> getWechatFileUrl(List<String> mediaIds);
}
