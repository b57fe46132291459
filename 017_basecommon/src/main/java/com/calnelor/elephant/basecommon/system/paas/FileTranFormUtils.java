/*
 * Submits a Word, Excel or PowerPoint file to a remote conversion service that turns it into JPG,
 * and returns the task id the service assigns. The request is asynchronous: the body carries a
 * callback URL from settings, so the finished result arrives later through that callback and not
 * from this call. A MainHeader is set on the thread-local for the tenant and file. Both response
 * failure paths mark it failed with the raw response before throwing ElephantException.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.file.FileTranFormTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 调用文件转图片服务
 */
@Component
public class FileTranFormUtils implements Validator {
    private Logger                  logger = LoggerFactory.getLogger(FileTranFormUtils.class);
    @Autowired
    private SystemPaasSettings      systemPaasSettings;
    @Autowired
    private PaasTokenUtils          paasTokenUtils;
    private final String OSS_REGEX = "^https?://(.+)\\.oss-cn-hangzhou\\.aliyuncs\\.com(.+)$";

    @LogApi(methodCode = "covertFile", methodDescription = "file转图片", systemType = SystemTypeEnum.IMAGE, isRetry = 0,
            sender = SenderEnum.IMAGE, receiver = ReceiverEnum.MELETE)
    public String covertFile(Long tenantId,String tenantCode, String filePath, String fileSuffix,String title) {
        // Kept so that failed responses below can be recorded against this call.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, filePath);
        this.checkEmpty(tenantId,"租户id不能为空");
        this.checkEmpty(tenantCode,"租户code不能为空！");
        this.checkEmpty(filePath,"文件地址不能为空");
        this.checkEmpty(filePath,"转换文件标题不能为空!");
        // The tenant id fills the {tenantId} placeholder of the async endpoint.
        String url = systemPaasSettings.getFileTranFormAsync().replace("{tenantId}", String.valueOf(tenantId));
        String token = paasTokenUtils.getLoginToken();
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/json");
        headers.put("x-app-token", token);
        JSONObject bodyJson=new JSONObject();
        bodyJson.put("file",filePath);
        bodyJson.put("title",title);
        bodyJson.put("group",tenantCode);
        bodyJson.put("scene","0");
        bodyJson.put("fileSuffix",fileSuffix);
        bodyJson.put("callbackUrl",systemPaasSettings.getPdfCallbackUrl());
        // customerNo ends with the env system property, for example fileTransform_test when env is
        // test, or fileTransform_null when it is unset.
        bodyJson.put("customerNo","fileTransform"+"_"+System.getProperty("env"));
        // The suffix is resolved before any HTTP call, so an unsupported suffix throws without
        // contacting the service.
        Integer type = convertFileSuffixType(fileSuffix);
        if(ValidatorUtil.isEmpty(type)){
            throw new ElephantException("不支持的文件类型转换");
        }
        bodyJson.put("type",type);
        logger.debug("covertFile bodyJson:{}",bodyJson.toJSONString());
        String responseStr = HttpUtils.doJsonPost(url, headers, bodyJson.toJSONString());
        // 校验返回的结果
        if (StringUtils.isBlank(responseStr)) {
            mainHeader.fail("file文件转图片异常，响应结果为空", responseStr);
            throw new ElephantException("file文件转图片异常，响应结果为空！");
        }
        // 正式处理数据
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        // getIntValue yields 0 when code is absent from the reply.
        int code = jsonObject.getIntValue("code");
        // The call counts as a success only when code matches YesOrNoEnum.YES's code; the task id
        // is then read from result.
        if (YesOrNoEnum.YES.getCode().equals(code)) {
            return jsonObject.getJSONObject("result").getString("taskId");
        }
        // 否则返回的是异常信息
        mainHeader.fail(jsonObject.getString("message"), responseStr);
        // 抛出异常信息
        throw new ElephantException("file文件转图片异常:"+jsonObject.getString("message"));
    }

    /**
     * Matches by substring in the order doc, xls, ppt, so docx, xlsx and pptx map like their older
     * forms. The check is case-sensitive, so DOC or pdf return null, and a null suffix throws a
     * NullPointerException.
     */
    private Integer convertFileSuffixType(String fileSuffix) {
        if(fileSuffix.contains("doc")){
            return FileTranFormTypeEnum.WORD_TO_JPG.getCode();
        }else if(fileSuffix.contains("xls")){
            return FileTranFormTypeEnum.EXCEL_TO_JPG.getCode();
        }else if(fileSuffix.contains("ppt")){
            return FileTranFormTypeEnum.PPT_TO_JPG.getCode();
        }
        return null;
    }



}
