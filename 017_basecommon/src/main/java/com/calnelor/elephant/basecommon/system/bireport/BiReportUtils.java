/*
 * Runs a report job on a BI report server over HTTP in three steps. It submits the report code,
 * data and type, polls the job's status by the returned uuid until it reaches FINISHED, then
 * fetches the generated output. fetchBiReport streams that output straight into a servlet
 * response, while getBiResponse hands back the open OkHttp body. Every request sends the token in
 * a header whose name the caller picks. The commit and status replies go through parseBiResponse,
 * which unwraps the result only when the server's code is 000000.
 */
package com.calnelor.elephant.basecommon.system.bireport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.help.OkHttpUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class BiReportUtils {

    private static final Logger log = LoggerFactory.getLogger(BiReportUtils.class);

    /**
     * Base address put in front of every endpoint path below; the default applies when the
     * property is not configured.
     */
    @Value("${bi.server.address:http://report-server.example}")
    private String biHost;
    // 提交请求
    public static final String BI_API_COMMIT_REQUEST       = "/api/report/pentaho/public/report_engine/v1/applyRequest";
    // 查询接口
    public static final String BI_API_POLL_STATUS          = "/api/report/pentaho/public/report_engine/v1/status/%s";
    // 结果获取接口
    public static final String BI_API_GET_RESPONSE         = "/api/report/pentaho/public/report_engine/v1/execute/%s";
    // 轮询最长时长
    public static final long   POLL_MAX_MILLIS             = 5 * 60 * 1000L;
    // 轮询间隔毫秒数
    public static final long   POLL_INTERVAL_MILLIS        = 300L;
    // 成功状态
    public static final String RESPONSE_STATUS_OK          = "000000";


    public void fetchBiReport(ReportDataEntity reportData, String token, HttpServletResponse httpServletResponse) throws IOException, InterruptedException {
        // Header name under which the token is sent on all three requests of this flow.
        String tokenKey = "xforce-saas-token";

        Map<String, Object> commitRequestData = commitRequest(reportData, tokenKey, token);
        // The commit result must be a map holding status and uuid; a missing key fails here with a
        // NullPointerException.
        String status = commitRequestData.get("status").toString();
        String taskId = commitRequestData.get("uuid").toString();
        // A job that is already FINISHED when it is submitted skips polling entirely.
        if (isFinished(status)) {
            responseResource(taskId, tokenKey, token, httpServletResponse);
            return;
        }

        // 轮询查询状态
        pollStatusUntilFinished(taskId, tokenKey, token, System.currentTimeMillis());
        responseResource(taskId, tokenKey, token, httpServletResponse);
    }

    /**
     * Same flow as fetchBiReport but with a header name the caller chooses; the returned body is
     * still open, and the caller must close it to release the connection.
     */
    public ResponseBody getBiResponse(ReportDataEntity reportData, String tokenKey, String token) throws IOException, InterruptedException {
        Map<String, Object> commitRequestData = commitRequest(reportData, tokenKey, token);
        String status = commitRequestData.get("status").toString();
        String taskId = commitRequestData.get("uuid").toString();
        if (isFinished(status)) {
            return responseResource(taskId, tokenKey, token);
        }

        // 轮询查询状态
        pollStatusUntilFinished(taskId, tokenKey, token, System.currentTimeMillis());
        return responseResource(taskId, tokenKey, token);
    }


    private Map<String, Object> commitRequest(ReportDataEntity reportData, String tokenKey, String token) throws IOException {
        // The enum is sent by its name, so the type field is HTML or PDF.
        BiApplyRequest params = BiApplyRequest.builder()
                .code(reportData.getReportCode())
                .param(reportData.getData())
                .type(reportData.getRerpotTypeEnum().toString())
                .build();

        Response response = OkHttpUtils.post(biHost + BI_API_COMMIT_REQUEST).header("Content-Type", "application/json")
                .header(tokenKey, token).body(JsonHelp.toString(params)).response();

        return (Map<String, Object>) parseBiResponse(response);

    }

    /**
     * Each round checks the deadline, sleeps, then asks for the status. FINISHED returns, FAILED
     * throws, and QUEUED or WORKING recurse with the same beginTime. Any other status returns
     * without error, so the caller goes on to fetch the output.
     */
    private void pollStatusUntilFinished(String taskId, String tokenKey, String token, long beginTime) throws IOException, InterruptedException {
        // 检查超过最长轮询时间
        if (System.currentTimeMillis() - beginTime > POLL_MAX_MILLIS) {
            throw new RuntimeException("查询BI报表超过5分钟");
        }
        Thread.sleep(POLL_INTERVAL_MILLIS);
        Response response = OkHttpUtils.get(biHost + String.format(BI_API_POLL_STATUS, taskId))
                .header("Content-Type", "application/json")
                .header(tokenKey, token)
                .response();
        String status = ((Map<String, Object>)parseBiResponse(response)).get("status").toString();
        if (isFinished(status)) {
            return;
        }
        if (isFailed(status)) {
            throw new RuntimeException("报表处理失败");
        }
        if (isProcessing(status)) {
            pollStatusUntilFinished(taskId, tokenKey, token, beginTime);
        }
    }

    private void responseResource(String taskId, String tokenKey, String token, HttpServletResponse httpServletResponse) throws IOException {
        Response response = OkHttpUtils.get(biHost + String.format(BI_API_GET_RESPONSE, taskId))
                .header("Content-Type", "application/json")
                .header(tokenKey, token)
                .response();

        // A non-2xx reply throws before anything is written to the servlet response.
        if (!response.isSuccessful()) {
            log.error("获取报表资源失败");
            throw new RuntimeException(response.message());
        }

        ResponseBody body = response.body();
        // The upstream content type is passed through, so the client receives the format the
        // server produced.
        httpServletResponse.setContentType(body.contentType().toString());
        httpServletResponse.setCharacterEncoding("UTF-8");
        // FileCopyUtils.copy closes both the upstream stream and the servlet output stream once
        // the copy is done.
        FileCopyUtils.copy(body.byteStream(), httpServletResponse.getOutputStream());
    }

    private ResponseBody responseResource(String taskId, String tokenKey, String token) {
        Map<String, String> reqHeader = Maps.newHashMap();
        reqHeader.put("Content-Type", "application/json");
        reqHeader.put(tokenKey, token);

        OkHttpUtils.OKRequestBuilder builder = OkHttpUtils.get(biHost + String.format(BI_API_GET_RESPONSE, taskId));
        reqHeader.forEach(builder::header);

        Response response = builder.response();
        // On success the body is returned unread and unclosed; on failure the reply's status
        // message becomes the exception text.
        if (response.isSuccessful()) {
            return response.body();
        }
        throw new RuntimeException(response.message());
    }


    public static boolean isFailed(String status) {
        return "FAILED".equals(status);
    }

    public static boolean isFinished(String status) {
        return "FINISHED".equals(status);
    }

    public static boolean isProcessing(String status) {
        return "QUEUED".equals(status) || "WORKING".equals(status);
    }

    /**
     * Shared by the commit and status calls: a non-2xx reply throws with the HTTP message,
     * otherwise the body is read in full and mapped to BiResponse.
     */
    public static Object parseBiResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            log.error("解析报表接口返回失败");
            throw new RuntimeException(response.message());
        }
        String result = new String(response.body().bytes());
        BiResponse biResponse = JSONObject.parseObject(result, BiResponse.class);
        // Assert.isTrue throws IllegalArgumentException carrying the server's msg whenever code is
        // not 000000, even on HTTP 200.
        Assert.isTrue(RESPONSE_STATUS_OK.equals(biResponse.getCode()), "BI接口请求失败:" + biResponse.getMsg());
        // Only the result field is returned, untyped, and callers cast it to the shape they
        // expect.
        return biResponse.getResult();
    }

}
