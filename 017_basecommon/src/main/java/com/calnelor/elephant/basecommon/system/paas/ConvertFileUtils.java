/*
 * Submits an asynchronous conversion request to a remote conversion service for a file stored in
 * an OSS bucket. covertFile binds a thread-local log header and validates its arguments. It then
 * splits the file URL into bucket and object key and fills the tenant id into the configured
 * endpoint. It posts a JSON body carrying a fresh login token and returns the task id from the
 * reply, or an empty string.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConvertFileUtils {

    private Logger logger = LoggerFactory.getLogger( ConvertFileUtils.class);



    @Autowired
    private SystemPaasSettings systemPaasSettings;

    @Autowired
    private PaasTokenUtils paasTokenUtils;

    /**
     * Parsed from a SpEL map literal, defaulting to an empty map; its entries are merged into the
     * request body last.
     */
    @Value("#{${xforce.convertFile:{}}}")
    private Map<String,String> paramsMap;


    private final String  OSS_REGEX="^https?://(.+)\\.oss-cn-hangzhou\\.aliyuncs\\.com(.+)$";


    /**
     * Returns the task id on success; every other outcome returns an empty string, with fileSuffix
     * passed through unchecked.
     */
    @LogApi(methodCode="convertFile",methodDescription="file转图片", systemType = SystemTypeEnum.IMAGE,
            isRetry = 0 ,sender = SenderEnum.IMAGE,receiver = ReceiverEnum.MELETE)
    public String covertFile(Long tenantId,String tenantCode,String filePath,String fileSuffix,String title){
        // The returned header is what the later fail calls write to; the early validation returns
        // do not mark it failed.
        MainHeader mainHeader = MyThreadLocal.setObject(tenantId,filePath);
        if( ValidatorUtil.isEmpty(tenantId) ||ValidatorUtil.isEmpty(tenantCode)||ValidatorUtil.isEmpty(filePath)||ValidatorUtil.isEmpty(title) ){
            return "";
        }
        Pattern pattern =Pattern.compile(OSS_REGEX);
        Matcher ossMatcher =pattern.matcher(filePath);
        String bucketName ="";
        String key ="";
        // A URL that does not match leaves bucket and key empty, so the next check rejects it.
        if(ossMatcher.find() ){
            bucketName=ossMatcher.group(1);
            key=ossMatcher.group(2);
        }
        if( ValidatorUtil.isEmpty(bucketName) ||ValidatorUtil.isEmpty(key) ){
            return "";
        }

        String url=systemPaasSettings.getFileTranFormAsync().replace("{tenantId}",String.valueOf(tenantId));
        String token=paasTokenUtils.getLoginToken();
        Map<String,String> headers =new HashMap<>();
        headers.put("Content-Type","application/json");
        headers.put("x-app-token",token);
        JSONObject bodyJson =new JSONObject();
        bodyJson.put("file",filePath);
        bodyJson.put("title",title);
        bodyJson.put("group",tenantCode);
        bodyJson.put("scene",0);
        bodyJson.put("fileSuffix",fileSuffix);
        bodyJson.put("callbackUrl",systemPaasSettings.getPdfCallbackUrl());
        // If the "env" system property is unset, string concatenation yields the suffix "null".
        bodyJson.put("customerNo","fileTransform_"+System.getProperty("env"));
        bodyJson.put("bucket",bucketName);
        bodyJson.put("object",key);
        bodyJson.put("regionId","cn-hangzhou");
        // Configured entries replace any same-named field set above, such as regionId or scene.
        bodyJson.putAll(paramsMap);
        logger.debug("covertFile bodyJson:{}",bodyJson.toJSONString());
        String responseStr=HttpUtils.doJsonPost(url,headers,bodyJson.toJSONString());
        if(StringUtils.isBlank(responseStr)){
            mainHeader.fail("file文件转图片异常，响应结果为空",responseStr);
            return "";
        }
        JSONObject jsonObject =JSONObject.parseObject(responseStr);
        // fastjson returns 0 when "code" is missing, so a reply without it is treated as a
        // failure.
        int code = jsonObject.getIntValue("code");
        if( YesOrNoEnum.YES.getCode().equals(code) ){
            return  jsonObject.getJSONObject("result").getString("taskId");
        }
        // The service's message and raw reply are recorded on the log header before returning
        // empty.
        mainHeader.fail(jsonObject.getString("message"),responseStr);
        return  "";

    }
}
