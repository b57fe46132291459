/*
 * Submits a PDF-to-image conversion task to the PaaS service and returns the task ID it assigns.
 * The single method builds a JSON body naming the configured pdfCallbackUrl and posts it with the
 * token from PaasTokenUtils. Rejections by the service are reported by marking the MainHeader
 * registered in MyThreadLocal as failed and returning an empty string. There is no try block, so
 * exceptions from the token fetch or from parsing still propagate.
 */
package com.calnelor.elephant.basecommon.system.paas;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * pdf 转图片
 *
 */
@Component
public class PdfImageUtils {

    private Logger logger= LoggerFactory.getLogger(PdfImageUtils.class);

    @Autowired
    private SystemPaasSettings systemPaasSettings;

    @Autowired
    private PaasTokenUtils paasTokenUtils;



    /**
     * pdf转图片
     * @param tenantId 租户ID
     * @param tenantCode 租户编号
     * @param filePath 文件地址
     * @param title 文件名称
     * @return 任务ID
     */
    @LogApi(methodCode = "pdfTranForm", methodDescription = "pdf转图片", systemType = SystemTypeEnum.IMAGE, isRetry = 0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.MELETE)
    public String pdfTranForm(Long tenantId, String tenantCode, String filePath, String title){
        // A null or empty tenantId returns "" before any header is registered, so that case is not
        // marked as failed.
        if(ValidatorUtil.isEmpty(tenantId)){
            return "";
        }
        // Registers the header keyed by tenant and file path; the later fail calls write to this
        // object.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId, filePath);
        String url =  this.systemPaasSettings.getPdfTranForm().replace("{tenantId}", String.valueOf(tenantId));
        String token = this.paasTokenUtils.getLoginToken();
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("x-app-token", token);

        JSONObject bodyJson = new JSONObject();
        bodyJson.put("file",filePath);
        bodyJson.put("title", title);
        bodyJson.put("group", tenantCode);
        bodyJson.put("scene","0");
        bodyJson.put("fileSuffix", ".pdf");
        bodyJson.put("callbackUrl", this.systemPaasSettings.getPdfCallbackUrl());
        // customerNo joins a fixed prefix with the env system property, e.g. pdfTransform_test
        // when run with -Denv=test, or pdfTransform_null if the property is unset.
        bodyJson.put("customerNo", "pdfTransform_" + System.getProperty("env"));
        logger.debug("pdfTranForm bodyJson:{}", bodyJson.toJSONString());
        String responseStr = HttpUtils.doJsonPost(url, headers, bodyJson.toJSONString());
        // A blank body is recorded as a failure on the header along with the raw response, and the
        // method returns "" instead of throwing.
        if(StringUtils.isBlank(responseStr)){
            mainHeader.fail("PDF文件转图片异常，响应结果为空", responseStr);
            return "";
        }
        // 转换为json处理内容
        JSONObject jsonObject = JSONObject.parseObject(responseStr);
        // getIntValue gives 0 for a missing code; success is matched against YesOrNoEnum.YES's
        // code, and the task ID is then read from result.taskId.
        int code = jsonObject.getIntValue("code");
        if(YesOrNoEnum.YES.getCode().equals(code)){
            return jsonObject.getJSONObject("result").getString("taskId");
        }
        // Any other code records the service's message and the raw body on the header and returns
        // an empty task ID.
        mainHeader.fail(jsonObject.getString("message"), responseStr);
        return "";
    }



}
