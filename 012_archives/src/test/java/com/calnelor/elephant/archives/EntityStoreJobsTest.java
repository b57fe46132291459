/*
 * Boots the full archives application and sends two HTTP requests through TestRestTemplate: a
 * volume condition query by page code and an Excel import of archive types. Each request is built
 * inside the test and carries the same user-info header from headers(). Each answer is checked as
 * JSON, with the raw text as the failure message.
 */
package com.calnelor.elephant.archives;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.help.CompressionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The entity classes the service's code names are known to the entity store and queried through its handlers. */
@AutoConfigureMetrics
@SpringBootTest(classes = ArchivesApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "management.server.port=0")
class EntityStoreJobsTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Builds the headers each request needs: the given content type plus an xforce-saas-userinfo
     * header. That header holds a user JSON for user 11 of tenant 7, encoded by CompressionUtils.
     */
    private static HttpHeaders headers(MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        headers.set("xforce-saas-userinfo", CompressionUtils.encode("{\"id\":11,\"tenantId\":7,\"tenantCode\":\"T7\",\"username\":\"tester\"}"));
        return headers;
    }

    @Test
    void volumesAreQueriedThroughThePageCodeHandler() {
        HttpHeaders headers = headers(MediaType.APPLICATION_JSON);
        // The pageCode query parameter names the page whose search is used. The body asks for page
        // 1 of 10 rows, and its empty fields list sets no field conditions.
        String found = rest.postForObject("/bos/volume/entities/query?pageCode=volume",
                new HttpEntity<>("{\"pageNo\":1,\"pageSize\":10,\"conditions\":{\"fields\":[]}}", headers), String.class);
        // The answer's code must be "1", and the full response is passed as the message, so a
        // failure shows it.
        assertEquals("1", JSON.parseObject(found).getString("code"), found);
    }

    @Test
    void archiveTypesImportedThroughTheEngineReachTheImportHandler() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Try-with-resources closes the workbook after it has been written to the in-memory
        // stream.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            // Each header cell gives a label with a field code in brackets, such as type_no. The
            // second row imports type T01, named 合同, for tenant 7.
            String[][] rows = {{"所属租户[tenant]", "类型编号[type_no]", "类型名称[type_name]"}, {"7", "T01", "合同"}};
            for (int i = 0; i < rows.length; i++) {
                XSSFRow row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            workbook.write(file);
        }
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename gives the multipart part a file name ending in .xlsx, which a
        // plain ByteArrayResource lacks.
        form.add("file", new ByteArrayResource(file.toByteArray()) {
            @Override
            public String getFilename() {
                return "types.xlsx";
            }
        });
        // The form goes out as multipart with the same user-info header as the query.
        String imported = rest.postForObject("/bos/configArchivesType/entities/import",
                new HttpEntity<>(form, headers(MediaType.MULTIPART_FORM_DATA)), String.class);
        // The import answer's result must be "ok", with the full response shown if it is not.
        assertEquals("ok", JSON.parseObject(imported).getString("result"), imported);
    }
}
