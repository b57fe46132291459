package com.calnelor.elephant.image.controller.compare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.elephant.image.ImageApplication;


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
import static org.junit.jupiter.api.Assertions.assertTrue;

// Same configuration as ImageApplicationTest, so all run on one cached context.
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CompareJobsTest {

    private static final String PATH = "/api/image-service-saas/v1/compare";

    // A 1x1 PNG.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";

    @Autowired
    private TestRestTemplate rest;

    @Test
    void imagesGoIntoACompareBillAndMoveButNotToTheCover() {
        String billCode = newBill();
        JSONArray ids = insertTwoImages(billCode);
        for (Object id : ids) {
            rest.exchange("/bos/compareImage/entities/" + id, HttpMethod.PUT, new HttpEntity<>("{\"rec_status\":\"2\"}", headers()), String.class);
        }
        Object second = ids.get(1);
        assertEquals("不能移动影像到封面位置",
                call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":1}").getString("message"));
        assertEquals(true, call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":2}").getBoolean("result"));
        assertEquals(false, call(HttpMethod.PUT, "/image/" + second + "/move", "{\"billCode\":\"" + billCode + "\",\"fileOrder\":3}").getBoolean("result"));

        assertEquals("成功", call(HttpMethod.POST, "/image/unhook", "{\"included\":[\"" + second + "\"],\"billCode\":\"" + billCode + "\"}").getString("message"));
        assertEquals("影像id不能为空", call(HttpMethod.DELETE, "/image", "{\"billCode\":\"" + billCode + "\"}").getString("message"));
    }

    @Test
    void coverIsSavedAndListedForTheBill() {
        String billCode = newBill();
        String url = "http://127.0.0.1/cover.png";
        assertEquals(true, call(HttpMethod.POST, "/image/saveCoverImage", "{\"billEntityCode\":\"compareBaseBill\",\"entities\":[{\"billCode\":\"" + billCode
                + "\",\"fileUrl\":\"" + url + "\",\"fileUrlHandle\":\"" + url + "\",\"fileType\":1,\"fileTypeHandle\":\"png\",\"imageSource\":\"t\",\"isPublic\":0}]}").getBoolean("result"));
        JSONArray covers = call(HttpMethod.GET, "/image/getCoverImageList?billCode=" + billCode, null).getJSONArray("result");
        assertEquals(1, covers.size());
        assertEquals(url, covers.getJSONObject(0).getString("fileUrlHandle"));
    }

    @Test
    void ticketsAreSavedOnAnImageAndDeleted() {
        String billCode = newBill();
        Object imageId = insertTwoImages(billCode).get(0);
        String form = "{\\\"invoice_type\\\":\\\"s\\\",\\\"invoice_code\\\":\\\"3100231130\\\",\\\"invoice_no\\\":\\\"12345678\\\",\\\"amount_with_tax\\\":\\\"113.00\\\"}";
        assertEquals("保存成功", call(HttpMethod.POST, "/ticket/saveTicketData", "{\"operateType\":1,\"imageId\":" + imageId
                + ",\"ticketCode\":\"compareTicketInvoice\",\"billCode\":\"" + billCode + "\",\"formData\":\"" + form + "\"}").getString("message"));
        assertEquals("影像ID【imageId】不能为空", call(HttpMethod.POST, "/ticket/saveTicketData",
                "{\"operateType\":1,\"ticketCode\":\"compareTicketInvoice\"}").getString("message"));

        JSONObject query = JSON.parseObject(rest.postForObject("/bos/compareTicketInvoice/entities/query", new HttpEntity<>(
                "{\"conditions\":{\"fields\":[{\"code\":\"image_id\",\"operation\":\"eq\",\"value\":[\"" + imageId + "\"]}]},\"pageNo\":1,\"pageSize\":5}", headers()), String.class));
        JSONObject ticket = query.getJSONObject("result").getJSONArray("rows").getJSONObject(0);
        assertEquals("12345678", ticket.getString("invoice_no"));
        assertEquals("12345678", call(HttpMethod.GET, "/ticket/getTicketData?ticketId=" + ticket.getString("id") + "&ticketCode=compareTicketInvoice", null)
                .getJSONObject("result").getString("invoice_no"));

        assertEquals("删除成功", call(HttpMethod.POST, "/ticket/deletePersonTicketList",
                "{\"ticketIds\":[" + ticket.getString("id") + "],\"ticketCode\":\"compareTicketInvoice\"}").getString("message"));
        assertEquals("影像是否公共扫描标识【isPublic】不能为空", call(HttpMethod.GET, "/ticket/getClaimTicketList", null).getString("message"));
    }

    private String newBill() {
        String billCode = "CB-T-" + System.nanoTime();
        rest.postForObject("/bos/compareBaseBill/entities", new HttpEntity<>("{\"bill_code\":\"" + billCode
                + "\",\"bill_type_code\":\"compareBaseBill\",\"tenant_id\":42,\"tenant_code\":\"comparejobs\",\"bill_data_status\":\"0\",\"is_public\":\"2\"}", headers()), String.class);
        return billCode;
    }

    private JSONArray insertTwoImages(String billCode) {
        String file = "{\"fileStream\":\"" + PNG + "\",\"fileType\":\"png\",\"fileName\":\"f\"}";
        JSONObject inserted = call(HttpMethod.POST, "/image/insertBillImage",
                "{\"billCode\":\"" + billCode + "\",\"isPublic\":\"0\",\"insertImageDTOList\":[" + file + "," + file + "]}");
        JSONArray ids = inserted.getJSONArray("result");
        assertTrue(ids != null && ids.size() == 2, inserted.toJSONString());
        return ids;
    }

    private JSONObject call(HttpMethod method, String path, String body) {
        return JSON.parseObject(rest.exchange(PATH + path, method, new HttpEntity<>(body, headers()), String.class).getBody());
    }

    private HttpHeaders headers() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":\"7\",\"tenantId\":\"42\",\"tenantCode\":\"comparejobs\",\"username\":\"amy\"}"));
        return headers;
    }
}
