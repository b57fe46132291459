/*
 * Boots the whole application on a random port and drives it over HTTP as one fixed user. The
 * tests save an image and read its bill back, list the bill types of a page, edit a dictionary and
 * watch its cache entry go, and switch a data mapping off. Every call goes through call, which
 * sends JSON with an encoded user header and parses each answer as a JSON object.
 */
package com.calnelor.elephant.wilmar.image;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cache.CacheManager;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/** Jobs that rest on the entity store: its parent classes, shipped page settings and dictionaries, and its write endpoints. */
@SpringBootTest(classes = WilmarImageApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
@AutoConfigureMetrics
class EntityStoreJobsTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CacheManager cacheManager;

    private JSONObject call(HttpMethod method, String url, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The header carries the user with id 11 and tenant 7, encoded by CompressionUtils; tenant
        // 7 reappears in the cache key and the mapping row below.
        headers.set("xforce-saas-userinfo",
                CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\",\"roles\":[{\"id\":5}]}"));
        // A null body is sent as no body and any other body is serialized to a JSON string; the
        // answer is parsed whole, so an answer that is not JSON throws here.
        return JSON.parseObject(rest.exchange(url, method, new HttpEntity<>(body == null ? null : JSON.toJSONString(body), headers), String.class).getBody());
    }

    @Test
    void billSavedUnderItsTypeIsFoundAsBaseBill() {
        String image = "{\"imageCategory\":1,\"imageSource\":\"1\",\"fileUrl\":\"u.jpg\",\"fileUrlHandle\":\"u.jpg\",\"fileType\":1,"
                + "\"fileTypeHandle\":\"jpg\",\"isPublic\":1,\"billCode\":\"STORE-B1\",\"billEntityCode\":\"salesBill\"}";
        // A code of "1" is what these tests treat as success.
        assertThat(call(HttpMethod.POST, "/api/image/v1/image", JSON.parseObject("{\"entities\":[" + image + "]}")).getString("code")).isEqualTo("1");

        JSONObject detail = call(HttpMethod.GET, "/api/image/v1/baseBill/getBaseBillDetail?billCode=STORE-B1", null);
        assertThat(detail.getString("code")).isEqualTo("1");
        // One image saved with bill code STORE-B1 under salesBill must make the base bill detail
        // count exactly one image.
        assertThat(detail.getJSONObject("result").getIntValue("imageTotalCount")).isEqualTo(1);
    }

    @Test
    void billTypeListComesFromTheShippedPage() {
        JSONObject types = call(HttpMethod.GET, "/api/image/v1/baseBill/getBillTypeList?pageCode=scan", null);
        // The scan page's types must list salesBill with its label and leave out baseBill.
        assertThat(types.getJSONArray("result").toJSONString()).contains("\"salesBill\"", "销售单据").doesNotContain("\"baseBill\"");
    }

    @Test
    void dictionaryChangedThroughTheEngineEvictsItsCache() {
        // This call is made for its side effect: it must fill the team_relation entry for tenant 7
        // in the dictionary cache.
        call(HttpMethod.GET, "/api/image/v1/baseBill/groupUser", null);
        assertThat(cacheManager.getCache("configDictionary:selectItems").get("selectItems:7:team_relation")).isNotNull();

        String query = "{\"conditions\":{\"fields\":[{\"code\":\"dict_code\",\"operation\":\"eq\",\"value\":[\"team_relation\"]}]}}";
        // The first row of the query on dict_code team_relation gives the id to update.
        String id = call(HttpMethod.POST, "/bos/configDictionary/entities/query", JSON.parseObject(query))
                .getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("id");
        JSONObject change = new JSONObject();
        change.put("dict_desc", "小组关系");
        assertThat(call(HttpMethod.PUT, "/bos/configDictionary/entities/" + id, change).getString("result")).isEqualTo("1");

        // After the update through the engine endpoint, the same key must be gone from the cache.
        assertThat(cacheManager.getCache("configDictionary:selectItems").get("selectItems:7:team_relation")).isNull();
    }

    @Test
    void dataMappingIsSwitchedOffAndReadBack() {
        String id = call(HttpMethod.POST, "/bos/configDataMapping/entities", JSON.parseObject("{\"entity_code\":\"salesBill\",\"enable\":1,\"tenant\":7}"))
                .getString("result");
        // The new row's id is spliced into the ids array as it is, and ableStatus 0 switches the
        // mapping off.
        assertThat(call(HttpMethod.POST, "/api/image/v1/config/enableDataMapping", JSON.parseObject("{\"ids\":[" + id + "],\"ableStatus\":0}"))
                .getString("code")).isEqualTo("1");
        // Reading the row back proves that enable changed from 1 to 0.
        assertThat(call(HttpMethod.GET, "/bos/configDataMapping/entities/" + id, null).getJSONObject("result").getString("enable")).isEqualTo("0");
    }
}
