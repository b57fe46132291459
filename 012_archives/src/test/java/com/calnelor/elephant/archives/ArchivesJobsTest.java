/*
 * Drives the archives service end to end over HTTP with TestRestTemplate. Each test creates rows
 * through the generic /bos entity endpoints, calls the service's own controllers under API, then
 * reads rows back with paged queries and asserts their status fields. Every request names its
 * caller in a compressed user-info header built from USER or a tenant variant, and ok fails the
 * test unless the answer's code is "1". Results that arrive after the answer, by callback or in
 * the background, are polled up to 50 times at 100 ms. A few tests also call BorrowService,
 * RedisService, the scheduled-task holder or an XXL handler directly, and the MessageService spy
 * records sends.
 */
package com.calnelor.elephant.archives;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.MessageService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.basecommon.help.CompressionUtils;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.xxl.job.core.executor.XxlJobExecutor;


import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

/**
 * The archives jobs through the service's controllers, as the outside-server stand-in's user 20001 of tenant 10001
 * (port 8090) with the entity store and BPM stand-ins. Batches run in the request here (mq.enable=false).
 */
@AutoConfigureMetrics
@SpringBootTest(classes = ArchivesApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
class ArchivesJobsTest {

    /**
     * Prefix of the service's own controllers. Paths without it, such as
     * /bos/accountVoucher/entities, go to the generic entity endpoints that create and query rows
     * directly.
     */
    private static final String API = "/api/archives/v1";
    /**
     * Shared voucher fields without braces or voucher_no; callers build
     * {"voucher_no":"...",VOUCHER}. Tests derive variants with String.replace, which changes every
     * occurrence of the text. That is safe only because "202401", "50001" and "\"status\":\"0\""
     * each appear once here, so adding a field that repeats one of them would silently change more
     * than intended.
     */
    private static final String VOUCHER = "\"org_id\":40001,\"tenant_id\":10001,\"company_id\":50001,\"company_code\":\"C001\","
            + "\"company_name\":\"演示科技有限公司\",\"accounting_period\":202401,\"business_type\":\"1\",\"custody_form_type\":\"1\","
            + "\"material_situation\":\"1\",\"sensitive_situation\":\"1\",\"borrow_situation\":\"1\",\"status\":\"0\",\"record_time\":1704067200000";

    /**
     * Bound to the random server port, so the relative paths passed to exchange resolve against
     * the running service.
     */
    @Autowired
    private TestRestTemplate rest;

    /**
     * Used to read an inventory flow straight from the store, for a row the list endpoint would
     * not return to this user.
     */
    @Autowired
    private EntityServiceWrapper entities;

    /**
     * Holds the tasks Spring registered from scheduling annotations; the borrow test looks for the
     * reminder task among them by its toString text.
     */
    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    /**
     * Called directly to change a volume's borrow situation without going through a borrow flow.
     */
    @Autowired
    private BorrowService borrowService;

    /**
     * A spy keeps the real MessageService behaviour while recording each send call, which the XXL
     * job test verifies by tenant and user ids.
     */
    @SpyBean
    private MessageService messages;

    /**
     * Used directly to exercise idempotentExecute and the expiry of its key.
     */
    @Autowired
    private RedisService redis;

    /**
     * Default caller: user 20001 in tenant 10001. The text "10001" occurs only as tenantId, so
     * replacing it moves the caller to another tenant and leaves the ids alone.
     */
    private static final String USER = "{\"id\":20001,\"accountId\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\",\"userName\":\"张三\"}";

    private JSONObject call(HttpMethod method, String path, String body) {
        // Every call without an explicit user runs as USER.
        return call(USER, method, path, body);
    }

    /**
     * Returns the parsed answer without checking the HTTP status or the code, so tests can assert
     * on a refusal's code such as "0" or "-1".
     */
    private JSONObject call(String user, HttpMethod method, String path, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // CompressionUtils.encode turns the user JSON into the header value the service reads its
        // caller from. Tests that need a byte[] or multipart answer set the same header by hand.
        headers.set("xforce-saas-userinfo", CompressionUtils.encode(user));
        // Reading the body as String lets JSON.parseObject handle error bodies the same way as
        // successful ones.
        String answer = rest.exchange(path, method, new HttpEntity<>(body, headers), String.class).getBody();
        return JSON.parseObject(answer);
    }

    private JSONObject ok(HttpMethod method, String path, String body) {
        return ok(USER, method, path, body);
    }

    private JSONObject ok(String user, HttpMethod method, String path, String body) {
        // The full answer becomes the assertion message, so a failing step shows the service's own
        // error text.
        JSONObject answer = call(user, method, path, body);
        // Only code "1" counts as success. Tests that expect a refusal call call instead and
        // compare the code themselves.
        assertEquals("1", answer.getString("code"), answer.toJSONString());
        return answer;
    }

    /** The approval result reaches the service through the BPM stand-in's callback, after the answer. */
    private String approvalStatus(String path, String field, String value) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart, which is about 5 s, while the status reads
        // "checking". It returns whatever it last read, so a flow stuck in "checking" reaches the
        // caller's assertEquals as "checking" rather than timing out here.
        String status = first(path, field, value).getString("approval_status");
        for (int i = 0; i < 50 && "checking".equals(status); i++) {
            Thread.sleep(100);
            status = first(path, field, value).getString("approval_status");
        }
        return status;
    }

    private JSONObject first(String path, String field, String value) {
        // Builds a query for page 1 with size 10 and one eq condition on field, then returns row
        // 0. An empty result throws from getJSONObject(0), so every call also asserts that a
        // matching row exists. When several rows match, the service's order decides which one
        // comes back, so the values passed here must identify one row.
        return ok(HttpMethod.POST, path, "{\"pageNo\":1,\"pageSize\":10,\"conditions\":{\"fields\":[{\"code\":\"" + field
                + "\",\"operation\":\"eq\",\"value\":[\"" + value + "\"]}]}}").getJSONObject("result").getJSONArray("rows").getJSONObject(0);
    }

    /** Two vouchers received on paper, put in a volume and stored in a new warehouse location under a directory. */
    private JSONObject storedVolume(String no) {
        // Voucher numbers are the prefix plus "1" and "2"; for example, "41" gives "411" and
        // "412". Each test's prefix keeps its rows apart in the shared store, and the volume is
        // later found by its lowest number, prefix plus "1".
        String v1 = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"" + no + "1\"," + VOUCHER + "}").getString("result");
        String v2 = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"" + no + "2\"," + VOUCHER + "}").getString("result");
        // The in condition selects both vouchers by number. The "sync" message confirms the batch
        // finished before the answer, which the status check on the next line relies on.
        assertEquals("sync", ok(HttpMethod.POST, API + "/archive/batch/submit/paper", "{\"pageNo\":1,\"pageSize\":10,\"conditions\":"
                + "{\"fields\":[{\"code\":\"voucher_no\",\"operation\":\"in\",\"value\":[\"" + no + "1\",\"" + no + "2\"]}]}}").getString("message"));
        assertEquals("1", first(API + "/archive/vouchers", "voucher_no", no + "1").getString("status"));
        // Both voucher ids go into one volume with order 1. The volume has no known id yet, so the
        // next line finds it by voucher_min_no.
        ok(HttpMethod.POST, API + "/volume", "{\"ids\":[" + v1 + "," + v2 + "],\"volumeOrder\":1}");
        String volume = first(API + "/archive/volumes", "voucher_min_no", no + "1").getString("id");
        // The warehouse name carries the prefix, so the query by name on the next line finds this
        // test's warehouse, not one from another test.
        ok(HttpMethod.POST, API + "/storage-management/storage", "{\"name\":\"库房" + no + "\",\"orgId\":60001,\"address\":\"上海\"}");
        String warehouse = first("/bos/warehouse/entities/query", "name", "库房" + no).getString("id");
        // Creates one cabinet in area A for org 40001 with 1 column and 2 rows. The transfer test
        // later needs a second location in the same warehouse, so this layout has to give more
        // than one location.
        ok(HttpMethod.POST, API + "/warehouse/storage-locations", "{\"warehouseId\":" + warehouse
                + ",\"orgIds\":[40001],\"area\":\"A\",\"cabinetNo\":\"G1\",\"cols\":1,\"rows\":2}");
        // With several locations in the warehouse, whichever row the query returns first becomes
        // the storage place.
        String location = first("/bos/location/entities/query", "warehouse_id", warehouse).getString("id");
        JSONObject root = ok(HttpMethod.GET, API + "/system/root-directory", null).getJSONObject("result");
        // Reuses the root directory when the service has one and otherwise creates it. The same
        // fallback is repeated in the tests that file into a directory.
        String directory = root != null ? root.getString("id") : ok(HttpMethod.POST, API + "/system/directory",
                "{\"directoryNo\":\"D1\",\"directoryName\":\"2024\",\"use\":\"1\"}").getJSONObject("result").getString("id");
        // Stores the single volume at the chosen warehouse, location and directory in one call.
        ok(HttpMethod.POST, API + "/volume/storage", "{\"warehouseId\":" + warehouse + ",\"locationId\":" + location
                + ",\"directoryId\":" + directory + ",\"volumeIds\":[" + volume + "]}");
        // Re-reads the volume so callers see the fields that storage set, such as location_id,
        // volume_no and volumeWarehouse.id.
        return first(API + "/archive/volumes", "id", volume);
    }

    @Test
    void receivedVouchersAreVolumedAndStoredInALocation() {
        JSONObject volume = storedVolume("41");
        // After storage the volume's status is "2", and it has both a location and a volume
        // number.
        assertEquals("2", volume.getString("status"));
        assertNotNull(volume.getString("location_id"));
        assertNotNull(volume.getString("volume_no"));
        // The second voucher, "412", also moves to status "2" with its volume, not only the volume
        // row.
        assertEquals("2", first(API + "/archive/vouchers", "voucher_no", "412").getString("status"));
        // Volumising the id 1, which this test never created, is refused with code "0".
        assertEquals("0", call(HttpMethod.POST, API + "/volume", "{\"ids\":[1],\"volumeOrder\":1}").getString("code"));
    }

    @Test
    void aStoredVolumeIsBorrowedThroughTheBpmStandInAndReturned() throws InterruptedException {
        String volume = storedVolume("51").getString("id");
        // Shared fields of the borrow apply, with the default user as the only examiner. Fixed
        // epoch-millisecond times bound the borrowing period.
        String apply = "\"applyStartTime\":1797000000000,\"applyEndTime\":1798000000000,\"reason\":\"借阅51\",\"type\":\"1\","
                + "\"companyId\":50001,\"examineUsers\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]";
        // The apply is first saved without starting a process so that it gets an id. The PUT below
        // then starts the approval for that same row by borrowApplyId.
        ok(HttpMethod.POST, API + "/borrow/approval", "{\"startProcess\":false," + apply + "}");
        String borrow = first("/bos/borrowApplyInfo/entities/query", "reason", "借阅51").getString("id");
        JSONObject flow = ok(HttpMethod.PUT, API + "/borrow/approval", "{\"borrowApplyId\":" + borrow + ",\"startProcess\":true," + apply + "}")
                .getJSONObject("result");
        // Agrees through the common endpoint, passing the flow's processInstanceId as task id and
        // processBatchNo as business key. Both come from the answer to the PUT.
        ok(HttpMethod.POST, API + "/common/approval", "{\"taskInstanceId\":\"" + flow.getString("processInstanceId")
                + "\",\"businessKey\":\"" + flow.getString("processBatchNo") + "\",\"action\":\"agree\",\"comment\":\"同意\"}");
        assertEquals("checked", approvalStatus("/bos/borrowApplyInfo/entities/query", "id", borrow));
        // Type 0 marks the volume itself as the borrowed archive. Both paper registrations below
        // pass this same list.
        String archives = "\"archives\":[{\"id\":" + volume + ",\"type\":0}]";
        // A paper grant of the volume, with group borrowing and auth type 5.
        ok(HttpMethod.POST, API + "/borrow/grant/" + borrow, "{\"borrowId\":" + borrow
                + ",\"electronic\":false,\"borrowAttribute\":\"group\",\"authTypes\":[5]," + archives + "}");
        // Material registration hands the volume out, after which the test expects
        // paper_borrow_situation "part".
        ok(HttpMethod.POST, API + "/borrow/material-registration/" + borrow, "{\"borrowId\":" + borrow + "," + archives + "}");
        assertEquals("part", first(API + "/archive/volumes", "id", volume).getString("paper_borrow_situation"));
        // Back registration returns it, and the volume's status is "2" again, as it was after
        // storage.
        ok(HttpMethod.POST, API + "/borrow/material-back-registration/" + borrow, "{\"borrowId\":" + borrow + "," + archives + "}");
        assertEquals("2", first(API + "/archive/volumes", "id", volume).getString("status"));
        // An electronic grant whose borrowing time has begun lends at once; its return waits in the delayBack queue.
        String voucher = first(API + "/archive/vouchers", "voucher_no", "511").getString("id");
        // A second, electronic grant on the same apply, this time for voucher "511" (type 1),
        // alone, with auth type 1.
        ok(HttpMethod.POST, API + "/borrow/grant/" + borrow, "{\"borrowId\":" + borrow + ",\"electronic\":true,\"borrowAttribute\":"
                + "\"alone\",\"authTypes\":[1],\"archives\":[{\"id\":" + voucher + ",\"type\":1}]}");
        String lent = first("/bos/borrowResource/entities/query", "resource_id", voucher).getString("resource_status");
        // Polls resource_status until "2" for about 5 s. The assertion after the loop fails if the
        // lending never shows up.
        for (int i = 0; i < 50 && !"2".equals(lent); i++) {
            Thread.sleep(100);
            lent = first("/bos/borrowResource/entities/query", "resource_id", voucher).getString("resource_status");
        }
        assertEquals("2", lent);
        // Without an XXL admin the daily reminder runs from its own schedule.
        assertTrue(scheduledTasks.getScheduledTasks().stream().anyMatch(task -> task.toString().contains("BorrowApplyScheduledTask")));
    }

    @Test
    void aVolumeLentOrReturnedWithItsVouchersKeepsItsBorrowSituation() {
        // The volume is created straight in the store with borrow_situation "not" and no vouchers.
        // Only its own situation can change.
        String volume = ok(HttpMethod.POST, "/bos/volume/entities", "{\"title\":\"借阅161\",\"org_id\":40001,\"company_id\":50001,"
                + "\"borrow_situation\":\"not\",\"status\":\"2\"}").getString("result");
        // A map from VOLUME to a single Archive for that id, with the flag true. The test expects
        // borrow_situation to become "all".
        borrowService.updateUnionArchiveBorrowStatusSituation(Map.of(ArchivesTypeEnum.VOLUME,
                List.of(new Archive(Long.valueOf(volume), ArchivesTypeEnum.VOLUME))), true);
        assertEquals("all", first("/bos/volume/entities/query", "id", volume).getString("borrow_situation"));
    }

    @Test
    void anAppraisalOfAStoredVolumeRunsThroughTheBpmStandIn() throws InterruptedException {
        String volume = storedVolume("61").getString("id");
        // Custody is set to 10 years before appraisal so the renewal is measurable. The renew_year
        // of 5 below should make it 10 + 5 = 15, as the last assertion checks.
        ok(HttpMethod.PUT, "/bos/volume/entities/" + volume, "{\"custody_year\":10,\"custody_expire\":2019686400000}");
        ok(HttpMethod.POST, API + "/volume/appraisal/apply", "{\"remark\":\"鉴定61\"}");
        String apply = first("/bos/volumeAppraisalApply/entities/query", "remark", "鉴定61").getString("id");
        // A new apply starts as "un_check", before any volume is linked to it.
        assertEquals("un_check", ok(HttpMethod.GET, API + "/volume/appraisal/apply/" + apply, null).getJSONObject("result").getString("approval_status"));
        // Links the volume to the apply, then pre-appraises it as a 5-year renewal. The approval
        // carries that result.
        ok(HttpMethod.POST, API + "/volume/appraisal/relation", "{\"apply_id\":" + apply + ",\"volume_ids\":[" + volume + "]}");
        ok(HttpMethod.POST, API + "/volume/pre-appraisal", "{\"apply_id\":" + apply + ",\"volume_ids\":[" + volume
                + "],\"result_type\":\"renew\",\"renew_year\":5}");
        // Starting the approval returns the flow ids needed for the agree call.
        JSONObject flow = ok(HttpMethod.POST, API + "/volume/appraisal/approval", "{\"apply_id\":" + apply
                + ",\"examine_users\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]}").getJSONObject("result");
        ok(HttpMethod.POST, API + "/common/approval", "{\"taskInstanceId\":\"" + flow.getString("processInstanceId")
                + "\",\"businessKey\":\"" + flow.getString("processBatchNo") + "\",\"action\":\"agree\",\"comment\":\"同意\"}");
        assertEquals("checked", approvalStatus("/bos/volumeAppraisalApply/entities/query", "id", apply));
        // custody_year reads "15" after approval, the 10 set above plus the 5 years renewed.
        assertEquals("15", first(API + "/archive/volumes", "id", volume).getString("custody_year"));
    }

    @Test
    void aRejectedAppraisalLeavesTheVolumesCustodyAsItWas() throws InterruptedException {
        String volume = storedVolume("62").getString("id");
        // Custody starts at 10, as in the agreed case, so an unchanged value can be told apart
        // from a renewed one.
        ok(HttpMethod.PUT, "/bos/volume/entities/" + volume, "{\"custody_year\":10,\"custody_expire\":2019686400000}");
        ok(HttpMethod.POST, API + "/volume/appraisal/apply", "{\"remark\":\"鉴定62\"}");
        String apply = first("/bos/volumeAppraisalApply/entities/query", "remark", "鉴定62").getString("id");
        ok(HttpMethod.POST, API + "/volume/appraisal/relation", "{\"apply_id\":" + apply + ",\"volume_ids\":[" + volume + "]}");
        ok(HttpMethod.POST, API + "/volume/pre-appraisal", "{\"apply_id\":" + apply + ",\"volume_ids\":[" + volume
                + "],\"result_type\":\"renew\",\"renew_year\":5}");
        JSONObject flow = ok(HttpMethod.POST, API + "/volume/appraisal/approval", "{\"apply_id\":" + apply
                + ",\"examine_users\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]}").getJSONObject("result");
        // The action is disagree this time. approvalStatus stops polling as soon as the status is
        // no longer "checking".
        ok(HttpMethod.POST, API + "/common/approval", "{\"taskInstanceId\":\"" + flow.getString("processInstanceId")
                + "\",\"businessKey\":\"" + flow.getString("processBatchNo") + "\",\"action\":\"disagree\",\"comment\":\"驳回\"}");
        // A rejected apply goes back to "un_check".
        assertEquals("un_check", approvalStatus("/bos/volumeAppraisalApply/entities/query", "id", apply));
        // The callback would renew the volumes right after it stores the apply's status.
        Thread.sleep(500);
        // Still 10, so the 5-year renewal was not applied.
        assertEquals("10", first(API + "/archive/volumes", "id", volume).getString("custody_year"));
    }

    @Test
    void anIdempotentTaskThatFailedRunsAgainOnceItsWindowHasPassed() throws InterruptedException {
        // A random key keeps repeated runs from meeting an entry left by an earlier run.
        String key = "jobs-test-" + UUID.randomUUID();
        // The task's exception reaches the caller, since assertThrows checks its type, with a
        // window of 1 second on the key.
        assertThrows(IllegalStateException.class, () -> redis.idempotentExecute(key, 1, TimeUnit.SECONDS, () -> {
            throw new IllegalStateException("回调失败");
        }));
        // 1.5 s is longer than the 1 s window, so the second call comes after the first attempt's
        // window has ended.
        Thread.sleep(1500);
        AtomicBoolean ran = new AtomicBoolean();
        // The same key and window. The task must run this time, which ran records.
        redis.idempotentExecute(key, 1, TimeUnit.SECONDS, () -> ran.set(true));
        assertTrue(ran.get());
    }

    @Test
    void attachmentsCombineIntoOneArchiveOnceTheirArchiveTypeIsConfigured() throws InterruptedException {
        // Two identical attachments with business type "3", custody form "2" and sorting_status
        // "4". The archive type created below uses the same two values.
        String attachment = "{\"account_data_type_no\":\"T01\",\"company_code\":\"C001\",\"company_id\":50001,\"org_id\":40001,"
                + "\"tenant_id\":10001,\"custody_form_type\":\"2\",\"business_type\":\"3\",\"sorting_status\":\"4\"}";
        String a1 = ok(HttpMethod.POST, "/bos/attachement/entities", attachment).getString("result");
        String a2 = ok(HttpMethod.POST, "/bos/attachement/entities", attachment).getString("result");
        // An enabled archive type for tenant 10001 matching the attachments' business type and
        // custody form, with data object type "4".
        ok(HttpMethod.POST, "/bos/configArchivesType/entities", "{\"tenant\":10001,\"type_no\":\"FJ\",\"type_name\":\"附件档案\","
                + "\"business_type\":\"3\",\"custody_form_type\":\"2\",\"data_object_type\":\"4\",\"enable\":\"1\"}");
        // Refreshes the service's cached configuration so the new archive type is read.
        ok(HttpMethod.GET, API + "/system/refresh-cache/config_system_info", null);
        // The combination may be refused until the new type takes effect. It is retried up to 50
        // times, 100 ms apart, and the last answer must carry code "1".
        JSONObject combined = call(HttpMethod.POST, API + "/archivesSorting/combination/attachment", "{\"ids\":[" + a1 + "," + a2 + "]}");
        for (int i = 0; i < 50 && !"1".equals(combined.getString("code")); i++) {
            Thread.sleep(100);
            combined = call(HttpMethod.POST, API + "/archivesSorting/combination/attachment", "{\"ids\":[" + a1 + "," + a2 + "]}");
        }
        assertEquals("1", combined.getString("code"), combined.toJSONString());
        // After combination, the first attachment's sorting_status is "5".
        assertEquals("5", first(API + "/archive/attachments", "id", a1).getString("sorting_status"));
    }

    @Test
    void aStoredVolumeIsCountedInAStockTakingAndTransferredToAnotherLocation() throws InterruptedException {
        JSONObject volume = storedVolume("71");
        // The stored volume's warehouse and location, used both for the counted place and as the
        // place the transfer later leaves.
        String place = "\"warehouseId\":" + volume.getString("volumeWarehouse.id") + ",\"locationId\":" + volume.getString("location_id");
        ok(HttpMethod.POST, API + "/inventory/flow/create", "{\"year\":2024,\"remark\":\"盘点71\"}");
        // The flow list page shows the flows of the user's orgs, and a flow carries no org: read it from the store.
        String stockTaking = String.valueOf(entities.findOneByCondition(EntityEnum.INVENTORY_FLOW,
                new RequestBuilder().field("remark", ConditionOp.eq, "盘点71").build()).get("workflow_no"));
        // The location is added first, then the volume by its number at that place. The flow is
        // started only after both.
        ok(HttpMethod.POST, API + "/inventory/process/add-location", "{\"list\":[{\"workflowNo\":\"" + stockTaking + "\"," + place + "}]}");
        ok(HttpMethod.POST, API + "/inventory/process/add-volume", "{\"workflowNo\":\"" + stockTaking + "\"," + place
                + ",\"volumeNo\":\"" + volume.getString("volume_no") + "\"}");
        ok(HttpMethod.POST, API + "/inventory/flow/start", "{\"workflowNo\":\"" + stockTaking + "\"}");
        // The stock-taking is counted in the background.
        JSONArray results = new JSONArray();
        // results starts empty, so the loop queries at least once. It stops at the first non-empty
        // list or after 50 tries.
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            Thread.sleep(100);
            results = ok(HttpMethod.GET, API + "/inventory/result/queryList/" + stockTaking, null).getJSONArray("result");
        }
        // One result row, for the single location added.
        assertEquals(1, results.size());
        // The volume stands on its location: the count finds it, none missing.
        assertEquals(0, results.getJSONObject(0).getIntValue("exceptionCount"), results.toJSONString());

        // A transfer flow is found by its remark, then the volume is added to it by volume number.
        ok(HttpMethod.POST, API + "/transfer/flow/create", "{\"remark\":\"转移71\"}");
        String transfer = first("/bos/transferFlow/entities/query", "remark", "转移71").getString("workflow_no");
        ok(HttpMethod.POST, API + "/transfer/operation/add-volume", "{\"workflowNo\":\"" + transfer + "\",\"volumeNos\":[\""
                + volume.getString("volume_no") + "\"]}");
        // The operation created for the volume, found by the transfer's workflow number.
        String operation = first("/bos/transferOperation/entities/query", "workflow_no", transfer).getString("id");
        // Picks a location in the same warehouse whose id is not the current one (ne).
        // storedVolume's two-row cabinet is what makes such a row exist.
        String target = ok(HttpMethod.POST, "/bos/location/entities/query", "{\"pageNo\":1,\"pageSize\":10,\"conditions\":{\"fields\":"
                + "[{\"code\":\"warehouse_id\",\"operation\":\"eq\",\"value\":[\"" + volume.getString("volumeWarehouse.id") + "\"]},"
                + "{\"code\":\"id\",\"operation\":\"ne\",\"value\":[\"" + volume.getString("location_id") + "\"]}]}}")
                .getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("id");
        // Moves the operation inbound to the target location. Finishing the flow applies it.
        ok(HttpMethod.POST, API + "/transfer/operation/set-location", "{\"workflowNo\":\"" + transfer + "\",\"list\":[{\"operationId\":"
                + operation + ",\"custodyType\":\"inbound\",\"targetId\":" + target + "}]}");
        ok(HttpMethod.POST, API + "/transfer/operation/finish", "{\"workflowNo\":\"" + transfer + "\"}");
        // The volume's location_id is now the target.
        assertEquals(target, first(API + "/archive/volumes", "id", volume.getString("id")).getString("location_id"));
    }

    @Test
    void anInvoiceIsSortedIntoAReceivedVoucher() {
        String voucher = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"811\"," + VOUCHER + "}").getString("result");
        // Gives the voucher an index row of its own, with entity type "1", left value 1, right
        // value 2 and level 1.
        ok(HttpMethod.POST, "/bos/archiveIndex/entities", "{\"voucher_id\":" + voucher + ",\"entity_id\":" + voucher
                + ",\"entity_type\":\"1\",\"tenant_id\":10001,\"left_value\":1,\"right_value\":2,\"level\":1}");
        // An invoice with sorting_status "4", in the same company and org as the voucher.
        String invoice = ok(HttpMethod.POST, "/bos/ticketInvoice/entities", "{\"invoice_no\":\"0001\",\"account_data_type_no\":\"T03\","
                + "\"company_code\":\"C001\",\"company_id\":50001,\"org_id\":40001,\"tenant_id\":10001,\"custody_form_type\":\"2\",\"business_type\":\"1\",\"sorting_status\":\"4\"}")
                .getString("result");
        ok(HttpMethod.POST, API + "/archivesSorting/invoiceAdd", "{\"voucherId\":" + voucher + ",\"invoiceIds\":[" + invoice + "]}");
        // The invoice's sorting_status is "5" once it is sorted into the voucher.
        assertEquals("5", first("/bos/ticketInvoice/entities/query", "id", invoice).getString("sorting_status"));
        // Sorting the same invoice into voucher id 1 is refused with code "0".
        assertEquals("0", call(HttpMethod.POST, API + "/archivesSorting/invoiceAdd", "{\"voucherId\":1,\"invoiceIds\":[" + invoice + "]}")
                .getString("code"));
    }

    @Test
    void aSecondInvoiceIsSortedIntoAVoucherThatHoldsOne() {
        String voucher = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"171\"," + VOUCHER + "}").getString("result");
        // The same kind of index row as in the previous test.
        ok(HttpMethod.POST, "/bos/archiveIndex/entities", "{\"voucher_id\":" + voucher + ",\"entity_id\":" + voucher
                + ",\"entity_type\":\"1\",\"tenant_id\":10001,\"left_value\":1,\"right_value\":2,\"level\":1}");
        String invoice = "{\"account_data_type_no\":\"T03\",\"company_code\":\"C001\",\"company_id\":50001,\"org_id\":40001,"
                + "\"tenant_id\":10001,\"custody_form_type\":\"2\",\"business_type\":\"1\",\"sorting_status\":\"4\"}";
        // Two invoices built from one JSON string, differing only in their ids.
        String i1 = ok(HttpMethod.POST, "/bos/ticketInvoice/entities", invoice).getString("result");
        String i2 = ok(HttpMethod.POST, "/bos/ticketInvoice/entities", invoice).getString("result");
        ok(HttpMethod.POST, API + "/archivesSorting/invoiceAdd", "{\"voucherId\":" + voucher + ",\"invoiceIds\":[" + i1 + "]}");
        // The first invoice is in the voucher now (status 5): it does not stop the second.
        ok(HttpMethod.POST, API + "/archivesSorting/invoiceAdd", "{\"voucherId\":" + voucher + ",\"invoiceIds\":[" + i2 + "]}");
        // Only the second invoice is checked, because the point is that the first one's status "5"
        // does not block it.
        assertEquals("5", first("/bos/ticketInvoice/entities/query", "id", i2).getString("sorting_status"));
    }

    @Test
    void anElectronicVoucherIsFiledIntoADirectory() {
        // Custody form "2" instead of "1", by replace, for electronic filing. The paper tests keep
        // "1".
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"911\"," + VOUCHER.replace("\"custody_form_type\":\"1\"",
                "\"custody_form_type\":\"2\"") + "}");
        JSONObject root = ok(HttpMethod.GET, API + "/system/root-directory", null).getJSONObject("result");
        String directory = root != null ? root.getString("id") : ok(HttpMethod.POST, API + "/system/directory",
                "{\"directoryNo\":\"D1\",\"directoryName\":\"2024\",\"use\":\"1\"}").getJSONObject("result").getString("id");
        // Filing selects the voucher by number and passes the directory in directory_id. "sync"
        // means it finished before the answer.
        assertEquals("sync", ok(HttpMethod.POST, API + "/archive/electron-filing/batch/submit", "{\"pageNo\":1,\"pageSize\":10,"
                + "\"directory_id\":" + directory + ",\"conditions\":{\"fields\":[{\"code\":\"voucher_no\",\"operation\":\"eq\","
                + "\"value\":[\"911\"]}]}}").getString("message"));
        JSONObject filed = first(API + "/archive/vouchers", "voucher_no", "911");
        assertEquals("2", filed.getString("status"));
        // The voucher now points to the chosen directory, with status "2".
        assertEquals(directory, filed.getString("directory_id"));
    }

    @Test
    void aVolumeCoverIsRenderedByTheBiServer() {
        String volume = storedVolume("101").getString("id");
        // A report style whose small_type "coverB001" is the one named in the generator call.
        ok(HttpMethod.POST, API + "/report/style", "{\"name\":\"凭证封面\",\"bi_no\":\"R-COVER\",\"business_type\":\"1\","
                + "\"enable_status\":1,\"small_type\":\"coverB001\"}");
        // The headers are built by hand because the answer is read as bytes. This call also sends
        // a token header, which call never sets.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-token", "token-101");
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\"}"));
        ResponseEntity<byte[]> cover = rest.exchange(API + "/report/generator", HttpMethod.POST, new HttpEntity<>("{\"resourceId\":"
                + volume + ",\"smallType\":\"coverB001\",\"operateType\":\"download\"}", headers), byte[].class);
        // The body's first four bytes must be "%PDF", the signature every PDF file starts with.
        assertEquals("%PDF", new String(cover.getBody(), 0, 4));
    }

    @Test
    void anImageIsWaterMarkedWithTheUsersNameOnlyFromTheFilePlatform() throws IOException {
        Path stored = Path.of(System.getProperty("java.io.tmpdir"), "outside-servers", "tower", "jobs-test", "mark.png");
        Files.createDirectories(stored.getParent());
        // An opaque 40×20 RGB PNG, unlike the ARGB image written later.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", stored.toFile());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":20001,\"tenantId\":10001,\"userName\":\"张三\"}"));
        ResponseEntity<byte[]> marked = rest.exchange(API + "/common/file-water-mark", HttpMethod.POST, new HttpEntity<>(
                "{\"fileUrl\":\"http://127.0.0.1:8090/files/tower/jobs-test/mark.png\",\"fileWarterMark\":true}", headers), byte[].class);
        // Only checks that the answer decodes as an image, not where the mark sits.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(marked.getBody())));
        // A file that is not on the file platform is not read.
        ResponseEntity<String> local = rest.exchange(API + "/common/file-water-mark", HttpMethod.POST, new HttpEntity<>(
                "{\"fileUrl\":\"" + stored.toUri() + "\",\"fileWarterMark\":true}", headers), String.class);
        // The file URI is refused with code "0".
        assertEquals("0", JSON.parseObject(local.getBody()).getString("code"), local.getBody());
        // An image with an alpha channel has no JPEG form for the mark, and comes as it is stored.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", stored.toFile());
        marked = rest.exchange(API + "/common/file-water-mark", HttpMethod.POST, new HttpEntity<>(
                "{\"fileUrl\":\"http://127.0.0.1:8090/files/tower/jobs-test/mark.png\",\"fileWarterMark\":true}", headers), byte[].class);
        // The answer equals the stored ARGB file byte for byte.
        assertArrayEquals(Files.readAllBytes(stored), marked.getBody());
    }

    @Test
    void aStoredPdfIsWaterMarkedWithTheUsersName() throws Exception {
        Path stored = Path.of(System.getProperty("java.io.tmpdir"), "outside-servers", "tower", "jobs-test", "mark.pdf");
        Files.createDirectories(stored.getParent());
        // A one-page PDF with a single paragraph, written with the com.lowagie classes to the path
        // the server URL maps to.
        Document pdf = new Document();
        PdfWriter.getInstance(pdf, Files.newOutputStream(stored));
        pdf.open();
        pdf.add(new Paragraph("voucher"));
        pdf.close();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode(USER));
        // fileName ends in .pdf for this request, unlike the image requests.
        ResponseEntity<byte[]> marked = rest.exchange(API + "/common/file-water-mark", HttpMethod.POST, new HttpEntity<>("{\"fileUrl\":"
                + "\"http://127.0.0.1:8090/files/tower/jobs-test/mark.pdf\",\"fileName\":\"mark.pdf\",\"fileWarterMark\":true}", headers), byte[].class);
        // Extracts page 1's text and looks for the userName from USER, which the mark should add.
        assertTrue(new PdfTextExtractor(new PdfReader(marked.getBody())).getTextFromPage(1).contains("张三"));
    }

    @Test
    void uploadTakesAFileTypeOfTheShippedConfiguration() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":20001,\"tenantId\":10001,\"tenantCode\":\"demo\"}"));
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own, so an anonymous subclass supplies "a.pdf".
        // That is the name and type the upload is judged by.
        form.add("file", new ByteArrayResource("%PDF-1.4".getBytes()) {
            @Override
            public String getFilename() {
                return "a.pdf";
            }
        });
        // The upload must succeed with code "1".
        String answer = rest.postForObject(API + "/common/upload", new HttpEntity<>(form, headers), String.class);
        assertEquals("1", JSON.parseObject(answer).getString("code"), answer);
    }

    @Test
    void theCompensationTaskSignsAStoredFileAndRecordsAnUnreachableOne() throws IOException {
        // A tenant of its own, whose settings switch signing on.
        String user = USER.replace("10001", "10009");
        // sign.pdf holds only a PDF header. No gone.pdf is written, so the second URL below has no
        // file behind it.
        Path stored = Path.of(System.getProperty("java.io.tmpdir"), "outside-servers", "tower", "jobs-test", "sign.pdf");
        Files.createDirectories(stored.getParent());
        Files.write(stored, "%PDF-1.4".getBytes());
        // Settings for tenant 10009 with encryption on, using MD5.
        ok(user, HttpMethod.POST, "/bos/configSettings/entities", "{\"tenant\":10009,\"enable\":\"1\",\"encryption_flag\":\"1\","
                + "\"encryption_method\":\"MD5\",\"dump_flag\":\"0\"}");
        // Two bare vouchers with only a number. Each is given one archive file below.
        String v1 = ok(user, HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"111\"}").getString("result");
        String v2 = ok(user, HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"112\"}").getString("result");
        String file = "{\"entity_type\":\"1\",\"file_ext\":\"pdf\",\"file_url\":\"http://127.0.0.1:8090/files/tower/jobs-test/";
        String f1 = ok(user, HttpMethod.POST, "/bos/archiveFile/entities", file + "sign.pdf\",\"entity_id\":" + v1 + "}").getString("result");
        ok(user, HttpMethod.POST, "/bos/archiveFile/entities", file + "gone.pdf\",\"entity_id\":" + v2 + "}");
        // One signature task covers both vouchers, and the call succeeds even though one file
        // cannot be read.
        ok(user, HttpMethod.POST, API + "/compensationTask", "{\"taskEnum\":\"signature\",\"entityType\":1,\"entityIds\":[" + v1 + "," + v2 + "]}");
        // The readable file gets a cipher value.
        assertNotNull(ok(user, HttpMethod.GET, "/bos/archiveFile/entities/" + f1, null).getJSONObject("result").getString("cipher"));
        // The missing file is recorded as an exception row for its voucher, under tenant 10009.
        assertEquals("10009", ok(user, HttpMethod.POST, "/bos/archiveExceptionInfo/entities/query", "{\"pageNo\":1,\"pageSize\":10,\"conditions\":"
                + "{\"fields\":[{\"code\":\"entity_id\",\"operation\":\"eq\",\"value\":[\"" + v2 + "\"]}]}}")
                .getJSONObject("result").getJSONArray("rows").getJSONObject(0).getString("tenant_id"));
    }

    @Test
    void invoicesCombineIntoAVirtualArchiveWhoseCombinationIsCancelled() throws InterruptedException {
        String voucher = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"121\"," + VOUCHER + "}").getString("result");
        String invoice = "{\"account_data_type_no\":\"T03\",\"company_code\":\"C001\",\"company_id\":50001,\"org_id\":40001,"
                + "\"tenant_id\":10001,\"custody_form_type\":\"2\",\"business_type\":\"1\",\"sorting_status\":\"4\"}";
        String i1 = ok(HttpMethod.POST, "/bos/ticketInvoice/entities", invoice).getString("result");
        String i2 = ok(HttpMethod.POST, "/bos/ticketInvoice/entities", invoice).getString("result");
        // Each invoice is indexed under the voucher as parent, with entity type "5" below parent
        // type "1".
        for (String invoiceId : new String[]{i1, i2}) {
            ok(HttpMethod.POST, "/bos/archiveIndex/entities", "{\"voucher_id\":" + voucher + ",\"entity_id\":" + invoiceId
                    + ",\"entity_type\":\"5\",\"tenant_id\":10001,\"parent_entity_id\":" + voucher + ",\"parent_entity_type\":\"1\"}");
        }
        // An enabled archive type with business type "1", custody form "2" and data object type
        // "3", matching the invoices' fields.
        ok(HttpMethod.POST, "/bos/configArchivesType/entities", "{\"tenant\":10001,\"type_no\":\"FP\",\"type_name\":\"发票档案\","
                + "\"business_type\":\"1\",\"custody_form_type\":\"2\",\"data_object_type\":\"3\",\"enable\":\"1\"}");
        ok(HttpMethod.GET, API + "/system/refresh-cache/config_system_info", null);
        // Retried like the attachment combination, up to 50 times at 100 ms.
        JSONObject combined = call(HttpMethod.POST, API + "/archivesSorting/combination/ticket", "{\"ids\":[" + i1 + "," + i2 + "]}");
        for (int i = 0; i < 50 && !"1".equals(combined.getString("code")); i++) {
            Thread.sleep(100);
            combined = call(HttpMethod.POST, API + "/archivesSorting/combination/ticket", "{\"ids\":[" + i1 + "," + i2 + "]}");
        }
        assertEquals("5", first(API + "/archive/tickets", "id", i1).getString("sorting_status"));
        // Looks up the vouchers of the first invoice and takes the one with virtualFlag "1". get()
        // fails the test if the combination created none.
        JSONArray vouchers = ok(HttpMethod.POST, API + "/archive/voucher/invoiceIds", "{\"ids\":[" + i1 + "]}").getJSONArray("result");
        String archive = vouchers.stream().map(JSONObject.class::cast).filter(v -> "1".equals(v.getString("virtualFlag")))
                .findFirst().get().getString("id");
        ok(HttpMethod.POST, API + "/archivesSorting/cancelCombination", "{\"ids\":[" + archive + "]}");
        // The paper voucher is not received yet, so the invoices go back to it.
        assertEquals("0", first(API + "/archive/tickets", "id", i2).getString("sorting_status"));
    }

    @Test
    void vouchersAreVolumedInABatchByTheirNumbers() {
        // Period 202402 and status "1", both set by replace, so no other test's vouchers fall into
        // this batch.
        String voucher = VOUCHER.replace("202401", "202402").replace("\"status\":\"0\"", "\"status\":\"1\"");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"13001\"," + voucher + "}");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"13002\"," + voucher + "}");
        // One segment from 13001 to 13002 as volume order 1.
        ok(HttpMethod.POST, API + "/batch-volume", "{\"accountingPeriod\":202402,\"volumeBatchDtoList\":[{\"segment\":[13001,13002],\"volumeOder\":1}]}");
        // voucher_max_no 13002 on the volume starting at 13001 shows both ends of the segment went
        // in.
        assertEquals("13002", first(API + "/archive/volumes", "voucher_min_no", "13001").getString("voucher_max_no"));
    }

    @Test
    void aBatchVolumeTakesOnlyTheVouchersOfItsPeriodAndCompany() {
        String voucher = VOUCHER.replace("202401", "202404").replace("\"status\":\"0\"", "\"status\":\"1\"");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"15001\"," + voucher + "}");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"15002\"," + voucher + "}");
        // Reuses number 15001 in period 202405 and 15002 in company 50002. Neither should join the
        // batch for period 202404.
        String otherPeriod = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"15001\","
                + voucher.replace("202404", "202405") + "}").getString("result");
        String otherCompany = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"15002\","
                + voucher.replace("50001", "50002") + "}").getString("result");
        ok(HttpMethod.POST, API + "/batch-volume", "{\"accountingPeriod\":202404,\"volumeBatchDtoList\":[{\"segment\":[15001,15002],\"volumeOder\":1}]}");
        assertEquals("15002", first(API + "/archive/volumes", "voucher_min_no", "15001").getString("voucher_max_no"));
        // Both outsiders keep status "1", so they were not volumised.
        assertEquals("1", first("/bos/accountVoucher/entities/query", "id", otherPeriod).getString("status"));
        assertEquals("1", first("/bos/accountVoucher/entities/query", "id", otherCompany).getString("status"));
    }

    @Test
    void theUnVolumePageFilteredByASubEntityCountsOnlyTheRowsItKeeps() {
        // The kept voucher has status "1" and custody form "2". The dropped voucher keeps
        // VOUCHER's status "0" and form "1".
        String kept = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"19001\"," + VOUCHER
                .replace("\"status\":\"0\"", "\"status\":\"1\"").replace("\"custody_form_type\":\"1\"", "\"custody_form_type\":\"2\"") + "}").getString("result");
        String dropped = ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"19002\"," + VOUCHER + "}").getString("result");
        for (String voucher : new String[]{kept, dropped}) {
            // Both index rows carry the kept voucher's voucher_id and point to their own voucher
            // through voucherResource.id. The voucher_id condition alone therefore matches two
            // rows.
            ok(HttpMethod.POST, "/bos/archiveIndex/entities", "{\"voucher_id\":" + kept + ",\"entity_id\":" + voucher
                    + ",\"entity_type\":\"1\",\"tenant_id\":10001,\"org_id\":40001,\"voucherResource.id\":" + voucher + "}");
        }
        // pageCode volume-operation together with the accountVoucher sub-entity filters on the
        // joined voucher. The test expects one row and also one in summary.total.
        JSONObject page = ok(HttpMethod.POST, "/bos/archiveIndex/entities/query?pageCode=volume-operation", "{\"pageNo\":1,\"pageSize\":10,"
                + "\"conditions\":{\"fields\":[{\"code\":\"voucher_id\",\"operation\":\"eq\",\"value\":[\"" + kept + "\"]}],"
                + "\"entities\":[{\"code\":\"accountVoucher\",\"fields\":[]}]}}").getJSONObject("result");
        assertEquals(1, page.getJSONArray("rows").size(), page.toJSONString());
        assertEquals(1, page.getJSONObject("summary").getIntValue("total"), page.toJSONString());
    }

    @Test
    void aBatchWhoseLaterSegmentFailsLeavesNoVolume() {
        String voucher = VOUCHER.replace("202401", "202403").replace("\"status\":\"0\"", "\"status\":\"1\"");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"14001\"," + voucher + "}");
        ok(HttpMethod.POST, "/bos/accountVoucher/entities", "{\"voucher_no\":\"14002\"," + voucher + "}");
        // The second segment's numbers were never created, so the whole call is refused with code
        // "0".
        assertEquals("0", call(HttpMethod.POST, API + "/batch-volume", "{\"accountingPeriod\":202403,\"volumeBatchDtoList\":["
                + "{\"segment\":[14001,14002],\"volumeOder\":1},{\"segment\":[14901,14902],\"volumeOder\":2}]}").getString("code"));
        // Uses ok with its own query instead of first, because here an empty list is the expected
        // answer: no volume starting at 14001 remains.
        assertTrue(ok(HttpMethod.POST, API + "/archive/volumes", "{\"pageNo\":1,\"pageSize\":10,\"conditions\":{\"fields\":[{\"code\":"
                + "\"voucher_min_no\",\"operation\":\"eq\",\"value\":[\"14001\"]}]}}").getJSONObject("result").getJSONArray("rows").isEmpty());
    }

    @Test
    void aVolumeIsFiledOnItsApproversAgree() throws InterruptedException {
        // The volume is created straight in the store with approval_status "un_check" and status
        // "1".
        String volume = ok(HttpMethod.POST, "/bos/volume/entities", "{\"title\":\"归档141\",\"org_id\":40001,\"company_id\":50001,"
                + "\"business_type\":\"2\",\"approval_status\":\"un_check\",\"status\":\"1\"}").getString("result");
        JSONObject root = ok(HttpMethod.GET, API + "/system/root-directory", null).getJSONObject("result");
        String directory = root != null ? root.getString("id") : ok(HttpMethod.POST, API + "/system/directory",
                "{\"directoryNo\":\"D1\",\"directoryName\":\"2024\",\"use\":\"1\"}").getJSONObject("result").getString("id");
        // This endpoint answers with a list of flows, one per volume, and the only one is used.
        JSONObject flow = ok(HttpMethod.POST, API + "/volume/filing/approval", "{\"volume_ids\":[" + volume + "],\"directory_id\":" + directory
                + ",\"examine_users\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]}").getJSONArray("result").getJSONObject(0);
        ok(HttpMethod.POST, API + "/common/approval", "{\"taskInstanceId\":\"" + flow.getString("processInstanceId")
                + "\",\"businessKey\":\"" + flow.getString("processBatchNo") + "\",\"action\":\"agree\",\"comment\":\"同意\"}");
        assertEquals("checked", approvalStatus("/bos/volume/entities/query", "id", volume));
        // After approval the volume's status is "12".
        assertEquals("12", first("/bos/volume/entities/query", "id", volume).getString("status"));
    }

    @Test
    void anOuterLinkIsDecryptedWithTheKeyItGives() {
        ok(HttpMethod.POST, API + "/borrow/approval", "{\"startProcess\":false,\"applyStartTime\":1797000000000,\"applyEndTime\":1798000000000,"
                + "\"reason\":\"外链151\",\"type\":\"1\",\"companyId\":50001,\"examineUsers\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]}");
        String borrow = first("/bos/borrowApplyInfo/entities/query", "reason", "外链151").getString("id");
        // The link's answer carries both secure and bId. Decrypting with both gives back the
        // borrow id.
        JSONObject link = ok(HttpMethod.POST, API + "/borrow/outer-link", "{\"borrow_id\":" + borrow + "}").getJSONObject("result");
        assertEquals(borrow, ok(HttpMethod.POST, API + "/borrow/outer-link/decrypt", "{\"secure\":\"" + link.getString("secure")
                + "\",\"bId\":\"" + link.getString("bId") + "\"}").getString("result"));
        // Without bId the decrypt is refused with code "0".
        assertEquals("0", call(HttpMethod.POST, API + "/borrow/outer-link/decrypt", "{\"secure\":\"" + link.getString("secure") + "\"}")
                .getString("code"));
    }

    @Test
    void aBorrowOfASingleDayIsRegisteredForAUser() {
        // Start and end times are equal, making a single-day borrow for user code U001.
        ok(HttpMethod.POST, API + "/borrow/apply-for-user", "{\"flow_no\":\"F181\",\"apply_start_time\":1797000000000,"
                + "\"apply_end_time\":1797000000000,\"reason\":\"单日181\",\"content\":\"凭证\",\"company_id\":50001,\"user_code\":\"U001\"}");
        // The registered apply has channel "artificial".
        assertEquals("artificial", first("/bos/borrowApplyInfo/entities/query", "reason", "单日181").getString("channel"));
    }

    @Test
    void anArchiveTypeNumberIsTakenOnce() {
        String type = "{\"tenant\":10001,\"type_no\":\"DA161\",\"type_name\":\"档案161\",\"business_type\":\"2\","
                + "\"custody_form_type\":\"1\",\"data_object_type\":\"4\",\"enable\":\"1\"}";
        ok(HttpMethod.POST, "/bos/configArchivesType/entities", type);
        // The same type_no a second time is refused with code "-1" by the entity endpoint.
        assertEquals("-1", call(HttpMethod.POST, "/bos/configArchivesType/entities", type).getString("code"));
    }

    @Test
    void theXxlPendingApprovalJobTellsEachBorrowsPendingApprover() throws Exception {
        // Starts two borrows, each listing 20001 as examiner. The callback then names 20001 as the
        // pending approver of the first and 20002 of the second.
        for (String examiner : new String[]{"20001", "20002"}) {
            String flow = ok(HttpMethod.POST, API + "/borrow/approval", "{\"startProcess\":true,\"applyStartTime\":1797000000000,"
                    + "\"applyEndTime\":1798000000000,\"reason\":\"待审批" + examiner + "\",\"type\":\"1\",\"companyId\":50001,"
                    + "\"examineUsers\":[{\"accountId\":\"20001\",\"userName\":\"张三\"}]}").getJSONObject("result").getString("processInstanceId");
            ok(HttpMethod.POST, API + "/borrow/approval-user/callback", "{\"processInstanceId\":\"" + flow
                    + "\",\"processCode\":\"archivesLendingApproval\",\"examinerId\":" + examiner + "}");
        }
        // An unknown process instance with an empty examinerId is refused with code "0".
        assertEquals("0", call(HttpMethod.POST, API + "/borrow/approval-user/callback", "{\"processInstanceId\":\"x\","
                + "\"processCode\":\"archivesLendingApproval\",\"examinerId\":\"\"}").getString("code"));
        // Runs the registered "pendingApproval" handler in the test thread, without an XXL admin.
        XxlJobExecutor.loadJobHandler("pendingApproval").execute();
        // verify defaults to exactly one call. Each approver must get one message for tenant 10001
        // whose userIds list holds only that user.
        verify(messages).send(eq(10001L), argThat(message -> message.getUserIds().equals(List.of(20001L))));
        verify(messages).send(eq(10001L), argThat(message -> message.getUserIds().equals(List.of(20002L))));
    }
}
