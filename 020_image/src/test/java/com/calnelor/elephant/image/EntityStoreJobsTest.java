/*
 * Starts the whole service on a random port and drives it over HTTP with TestRestTemplate. Each
 * request carries a user JSON, encoded by CompressionUtils, in the xforce-saas-userinfo header.
 * The tests read a dictionary, switch a data mapping off and read it back, list entity fields and
 * child classes, and insert, move and list bill images. Most tests use the tenant-7 user from
 * headers(); the image test uses its own user. Responses are parsed with fastjson and read from
 * their result member.
 */
package com.calnelor.elephant.image;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Checks over the entity store: the dictionaries, classes and fields the service ships, and the order it keeps. */
@AutoConfigureMetrics
@SpringBootTest(classes = ImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EntityStoreJobsTest {

    // A 1x1 PNG.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC";

    @Autowired
    private TestRestTemplate rest;

    /**
     * The default caller is user 11 of tenant 7, the same tenant the data-mapping record is
     * created for.
     */
    private static HttpHeaders headers() {
        return headers("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\"}");
    }

    private static HttpHeaders headers(String user) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode(user));
        return headers;
    }

    @Test
    void batchNumberRuleConfigAnswersFromTheShippedDictionary() {
        HttpHeaders headers = headers();
        JSONObject details = JSON.parseObject(rest.exchange("/api/image-service-saas/v1/batchNumberRule/config/enumDetails?enumValue=billType",
                HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        // This depends on the dictionary's order: the first billType entry must have the value XS.
        assertEquals("XS", details.getJSONArray("result").getJSONObject(0).getString("value"));
    }

    @Test
    void dataMappingIsSwitchedOffAndReadBack() {
        String id = JSON.parseObject(rest.postForObject("/bos/configDataMapping/entities",
                new HttpEntity<>("{\"entity_code\":\"salesBill\",\"enable\":1,\"tenant\":7}", headers()), String.class)).getString("result");
        JSONObject switched = JSON.parseObject(rest.postForObject("/api/image-service-saas/v1/config/enableDataMapping",
                new HttpEntity<>("{\"ids\":[" + id + "],\"ableStatus\":0}", headers()), String.class));
        // The switch call must answer code "1"; the whole response is the failure message, so a
        // mismatch shows why.
        assertEquals("1", switched.getString("code"), switched.toJSONString());
        JSONObject mapping = JSON.parseObject(rest.exchange("/bos/configDataMapping/entities/" + id, HttpMethod.GET,
                new HttpEntity<>(headers()), String.class).getBody());
        // Reading the record back through the entity store shows the switch was saved: enable went
        // from 1 to 0.
        assertEquals("0", mapping.getJSONObject("result").getString("enable"));
    }

    @Test
    void fieldsAndChildClassesAreKnownFromTheStart() {
        String path = "/api/image-service-saas/v1/common/entity/";
        // Both lists must already hold these names on a fresh start; the test does no setup first.
        assertTrue(get(path + "salesBill/fields").getJSONArray("result").contains("coop_special_tax_amount"));
        assertTrue(get(path + "2/children").getJSONArray("result").contains("ticketMedical"));
    }

    // The shipped user 20001 of tenant 10001 inserts three images into a bill and moves the third to the second place.
    @Test
    void movedImageIsListedAtItsNewPlace() {
        HttpHeaders user = headers("{\"id\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\",\"username\":\"U001\"}");
        // nanoTime makes the bill code unique per run, so images from earlier runs never join this
        // bill.
        String billCode = "MV" + System.nanoTime();
        rest.postForObject("/bos/salesBill/entities", new HttpEntity<>("{\"bill_code\":\"" + billCode + "\",\"bill_type_code\":\"salesBill\","
                + "\"is_public\":2,\"calculate_status\":\"1\",\"bill_data_status\":\"0\"}", user), String.class);
        String image = "{\"fileStream\":\"" + PNG + "\",\"fileType\":\".png\",\"fileName\":\"page\"}";
        // The same one-pixel image is sent three times; the test takes the result as the new image
        // ids in file order.
        String inserted = rest.postForObject("/api/image-service-saas/v1/image/insertBillImage", new HttpEntity<>("{\"billCode\":\""
                + billCode + "\",\"isPublic\":\"2\",\"insertImageDTOList\":[" + image + "," + image + "," + image + "]}", user), String.class);
        JSONArray ids = JSON.parseObject(inserted).getJSONArray("result");
        assertEquals(3, ids.size(), inserted);
        // Each image's rec_status is set to "2" through the entity store before the move; these
        // responses are not checked.
        ids.forEach(id -> rest.exchange("/bos/image/entities/" + id, HttpMethod.PUT, new HttpEntity<>("{\"rec_status\":\"2\"}", user), String.class));
        rest.exchange("/api/image-service-saas/v1/image/" + ids.get(2) + "/move", HttpMethod.PUT,
                new HttpEntity<>("{\"billCode\":\"" + billCode + "\",\"fileOrder\":2}", user), String.class);
        JSONArray listed = JSON.parseObject(rest.exchange("/api/image-service-saas/v1/image?pageNo=1&pageSize=10&billCode=" + billCode, HttpMethod.GET,
                new HttpEntity<>(user), String.class).getBody()).getJSONObject("result").getJSONArray("list");
        // Trace: ids a, b and c sit at places 1, 2 and 3. Moving c to fileOrder 2 pushes b down,
        // so the list must read a, c, b.
        assertEquals(List.of(ids.get(0), ids.get(2), ids.get(1)), listed.stream().map(row -> ((JSONObject) row).get("id")).collect(Collectors.toList()));
    }

    /**
     * Sends a GET as the default user and parses the body as JSON.
     */
    private JSONObject get(String path) {
        return JSON.parseObject(rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers()), String.class).getBody());
    }
}
