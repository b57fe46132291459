/*
 * Returns the menu configuration as a JSON string by parsing the menu text from the injected
 * settings into a list of JSON objects and serializing it again, or returns a failure response
 * when the list comes out empty.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.business.consts.SettingProperties;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetConfigMenuProcess extends AbstractProcess<BaseRequest, String> {

    @Autowired
    private SettingProperties settingProperties;

    @Override
    protected void check(BaseRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(BaseRequest request) throws RuntimeException {
        // The menu setting must be a JSON array, and each element becomes a JSONObject.
        List<JSONObject> jsonArray = JsonUtil.parseArray(settingProperties.getMenu(),JSONObject.class);

        // A null or empty list yields a failure response, so a blank setting or an empty array is
        // reported as a malformed menu template.
        if(CollectionUtils.isEmpty(jsonArray)){
            return CommonResponse.failed("菜单数据模板格式有误");
        }

        return CommonResponse.ok("成功",JsonUtil.toJsonString(jsonArray));
    }

}
