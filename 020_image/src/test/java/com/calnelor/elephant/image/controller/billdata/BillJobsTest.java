package com.calnelor.elephant.image.controller.billdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.image.ImageApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;

// Same configuration as ImageApplicationTest, so both run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BillJobsTest {

    private static final String PATH = "/api/image-service-saas/v1";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RedisUtils redisUtils;

    private final String billCode = "BJT" + System.nanoTime();

    @Test
    void twoImagesComeIntoABillWhoseCommitWaitsForRecognition() throws IOException {
        insertTwoImages();
        assertEquals(2, call(HttpMethod.GET, PATH + "/baseBill/getBaseBillDetail?billCode=" + billCode, null)
                .getJSONObject("result").getIntValue("imageTotalCount"));

        JSONObject commit = call(HttpMethod.POST, PATH + "/baseBill/commit", "{\"entities\":[{\"billCode\":\"" + billCode + "\"}]}")
                .getJSONObject("result");
        assertEquals(0, commit.getIntValue("successfulCount"));
        assertEquals(billCode + "下的影像未完成计算\n", commit.getString("message"));
        assertEquals("entities不能为空", call(HttpMethod.POST, PATH + "/baseBill/commit", "{\"entities\":[]}").getString("message"));
    }

    @Test
    void downloadOfABillIsSentToTheMessageCentre() throws IOException {
        insertTwoImages();
        assertEquals("下载中，请到消息中心查看最终的下载文件",
                call(HttpMethod.POST, PATH + "/baseBill/downloadImage", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
        assertEquals("单据号不能为空", call(HttpMethod.POST, PATH + "/baseBill/downloadImage", "{}").getString("message"));
    }

    @Test
    void shareViewShowsTheBillItsKeyNames() throws IOException {
        insertTwoImages();
        String key = "view-" + billCode;
        redisUtils.set(key, "{\"tenantId\":10001,\"tenantCode\":\"demo\",\"requestNo\":\"" + billCode + "\"}", 600);
        assertEquals(2, call(HttpMethod.GET, "/view/bill/image/count?billCode=any&keyCode=" + key, null)
                .getJSONObject("result").getIntValue("all"));
        assertEquals("请携带调阅凭证", call(HttpMethod.GET, "/view/bill/image/count?billCode=any", null).getString("message"));
        assertEquals("调阅凭证已过期，请重新申请",
                call(HttpMethod.GET, "/view/bill/image/count?billCode=any&keyCode=none-" + billCode, null).getString("message"));
    }

    // The bill comes from its sending system through the entity engine, waiting for images (status 0).
    private void insertTwoImages() throws IOException {
        call(HttpMethod.POST, "/bos/salesBill/entities", "{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\","
                + "\"tenant_id\":10001,\"tenant_code\":\"demo\",\"is_public\":2,\"calculate_status\":\"1\",\"bill_data_status\":\"0\"}");
        String image = "{\"fileStream\":\"" + png() + "\",\"fileType\":\"png\",\"fileName\":\"page\"}";
        JSONObject inserted = call(HttpMethod.POST, PATH + "/image/insertBillImage",
                "{\"billCode\":\"" + billCode + "\",\"isPublic\":\"2\",\"insertImageDTOList\":[" + image + "," + image + "]}");
        assertEquals("上传成功!", inserted.getString("message"));
        assertEquals(2, inserted.getJSONArray("result").size());
    }

    private static String png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\",\"userName\":\"张三\",\"username\":\"U001\"}"));
        return JSON.parseObject(rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody());
    }
}
