/*
 * Drives the template management endpoints end to end through MockMvc against a real local
 * database named style_template_test, which the URL option creates on first use. Each test starts
 * from empty template and version tables. Each adds templates through the add helper and checks
 * the outcome through the JSON reply, TemplateManageService lookups, direct SQL or the download
 * endpoint. Template files are built in memory by prpt as zip archives holding content.html plus
 * optional resources. A database server must be reachable locally for any test here to run.
 */
package com.calnelor.elephant.base.template.admin;

import com.calnelor.elephant.base.template.manage.repository.service.TemplateManageService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The print-template jobs through the service's endpoints, on its own MariaDB database emptied before each test.
 */
@SpringBootTest(classes = StyleTemplateAdminApplication.class, properties = "spring.datasource.url="
        + "jdbc:mysql://127.0.0.1:3306/style_template_test?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=utf8")
@AutoConfigureMockMvc
class TemplateManageJobsTest {

    /**
     * Every endpoint path is built from this prefix, so a change to the controller mapping needs
     * only this line.
     */
    private static final String BASE = "/api/style/template/v1";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private TemplateManageService templateManageService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void emptyTables() {
        // Version rows point at templates through template_id, so they are cleared before the
        // templates they belong to.
        jdbcTemplate.update("DELETE FROM style_template_version");
        jdbcTemplate.update("DELETE FROM style_template");
    }

    @Test
    void pentahoBootsAtStart() {
        // The engine must be fully booted by application start, not lazily on first render, and
        // with strict error handling switched off.
        assertTrue(ClassicEngineBoot.getInstance().isBootDone());
        assertFalse(ClassicEngineBoot.getInstance().isBootFailed());
        assertEquals("false", ClassicEngineBoot.getInstance().getGlobalConfig()
                .getConfigProperty("org.pentaho.reporting.engine.classic.core.StrictErrorHandling"));
    }

    @Test
    void addStoresTemplateWithFirstVersion() throws Exception {
        // The upload is named t.prpt, and the stored type reads prpt; the first version row is
        // numbered 1.
        Long id = add("INV", "Invoice", prpt("<html><body>${no}</body></html>"));
        assertEquals("prpt", templateManageService.getByCode("INV").getType());
        assertEquals(1, jdbcTemplate.queryForObject(
                "SELECT version FROM style_template_version WHERE template_id = ?", Integer.class, id));
    }

    @Test
    void addWithoutCodeIsRejected() throws Exception {
        // MockMvc rethrows an exception the controller does not handle wrapped in another
        // exception, so the validation message is read from the cause.
        Exception e = assertThrows(Exception.class, () -> mockMvc.perform(multipart(BASE + "/add")
                .file(new MockMultipartFile("file", "t.prpt", null, prpt("<html/>"))).param("name", "NoCode")));
        assertEquals("模板编码不能为空", e.getCause().getMessage());
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM style_template", Integer.class));
    }

    @Test
    void codeTakenByAnotherTemplateIsRejected() throws Exception {
        add("A", "First", prpt("<html/>"));
        Long second = add("B", "Second", prpt("<html/>"));
        // Saving a template with its own unchanged code succeeds, so the uniqueness check must
        // skip the template being updated; only taking another template's code fails.
        mockMvc.perform(post(BASE + "/update").param("id", second.toString()).param("code", "B").param("name", "Kept"))
                .andExpect(jsonPath("$.code").value(1));
        Exception e = assertThrows(Exception.class, () -> mockMvc.perform(post(BASE + "/update")
                .param("id", second.toString()).param("code", "A").param("name", "X")));
        assertEquals("模板编码已经存在", e.getCause().getMessage());
    }

    @Test
    void deleteRemovesTemplateAndFile() throws Exception {
        Long id = add("DEL", "Gone", prpt("<html/>"));
        // Both the row and the stored binary must be gone, so a later findBinFile on the old id
        // gives null.
        mockMvc.perform(post(BASE + "/delete/" + id)).andExpect(jsonPath("$.result").value(true));
        assertNull(templateManageService.getByCode("DEL"));
        assertNull(templateManageService.findBinFile(id));
    }

    @Test
    void updateChangesCodeAndNameAndKeepsFile() throws Exception {
        byte[] file = prpt("<html><body>${x}</body></html>");
        Long id = add("OLD", "Old", file);
        // An update without a file must leave the stored bytes alone; the download under the new
        // code proves both the rename and the kept file.
        mockMvc.perform(post(BASE + "/update").param("id", id.toString()).param("code", "NEW").param("name", "New"))
                .andExpect(jsonPath("$.code").value(1));
        assertEquals("New", templateManageService.getByCode("NEW").getName());
        download("NEW").andExpect(content().bytes(file));
    }

    @Test
    void updateFileReplacesFileAndRaisesVersion() throws Exception {
        Long id = add("UPF", "Upgraded", prpt("<html><body>v1</body></html>"));
        byte[] second = prpt("<html><body>v2</body></html>");
        mockMvc.perform(multipart(BASE + "/updateFile").file(new MockMultipartFile("file", "t.prpt", null, second))
                .param("id", id.toString())).andExpect(jsonPath("$.code").value(1));
        download("UPF").andExpect(content().bytes(second));
        // queryForObject fails on more than one row, so this also checks that the version row is
        // updated in place to 2 rather than a second row added.
        assertEquals(2, jdbcTemplate.queryForObject(
                "SELECT version FROM style_template_version WHERE template_id = ?", Integer.class, id));
    }

    @Test
    void listPageFiltersAndPages() throws Exception {
        add("COVER-1", "Cover one", prpt("<html/>"));
        add("COVER-2", "Cover two", prpt("<html/>"));
        add("INVOICE", "Invoice", prpt("<html/>"));
        // The filter COVER matches two of the three codes, giving count 2. With page size 1, page
        // 2 holds exactly one item, so pages start at 1. COVER-1 landing there means COVER-2 is
        // listed first.
        mockMvc.perform(get(BASE + "/listPage").param("code", "COVER").param("page", "2").param("pageSize", "1"))
                .andExpect(jsonPath("$.result.count").value(2))
                .andExpect(jsonPath("$.result.datas.length()").value(1))
                .andExpect(jsonPath("$.result.datas[0].code").value("COVER-1"));
    }

    @Test
    void applyRequestRendersHtmlFromParams() throws Exception {
        // The extra pair adds a logo.png entry next to content.html, which the rendered page must
        // inline rather than link.
        add("HTML", "Html", prpt("<html><body><img src=\"logo.png\"/><p>${buyer}</p><p>${items}</p></body></html>",
                "logo.png", "PNGDATA"));
        mockMvc.perform(post(BASE + "/applyRequest").contentType(MediaType.APPLICATION_JSON).content(
                        "{\"templateCode\":\"HTML\",\"outPutType\":\"HTML\",\"params\":{\"buyer\":\"A & B\",\"items\":[\"pen\",\"ink\"]}}"))
                .andExpect(header().string("Content-Type", "text/html;charset=UTF-8"))
                .andExpect(content().string(containsString("<p>A &amp; B</p><p>pen, ink</p>")))
                .andExpect(content().string(containsString("src=\"data:image/png;base64,UE5HREFUQQ==\"")));
    }

    @Test
    void applyRequestRendersPdfWithChineseText() throws Exception {
        add("PDF", "Pdf", prpt("<html><body><p>Buyer: ${buyer};</p></body></html>"));
        byte[] pdf = mockMvc.perform(post(BASE + "/applyRequest").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"templateCode\":\"PDF\",\"outPutType\":\"PDF\",\"params\":{\"buyer\":\"张三公司\"}}"))
                .andExpect(header().string("Content-Type", "application/pdf"))
                .andReturn().getResponse().getContentAsByteArray();
        try (PDDocument document = PDDocument.load(pdf)) {
            // Extracting the text back proves the Chinese characters were drawn as real text with
            // a working mapping, not dropped or replaced.
            assertEquals("Buyer: 张三公司;", new PDFTextStripper().getText(document).trim());
        }
    }

    @Test
    void downloadSendsStoredFileUnderTemplateName() throws Exception {
        byte[] file = prpt("<html/>");
        add("DL", "Cover", file);
        // The attachment name is the template name plus its stored type, so Cover with type prpt
        // is sent as Cover.prpt.
        download("DL").andExpect(header().string("Content-Disposition", "attachment;filename=Cover.prpt"))
                .andExpect(content().bytes(file));
    }

    private Long add(String code, String name, byte[] file) throws Exception {
        // Fails the calling test at once unless the reply is HTTP 200 with code 1, so later steps
        // never run against a template that was not saved.
        mockMvc.perform(multipart(BASE + "/add").file(new MockMultipartFile("file", "t.prpt", null, file))
                .param("code", code).param("name", name)).andExpect(status().isOk()).andExpect(jsonPath("$.code").value(1));
        // The endpoint reply is not used for the id; it is read back by code, which also checks
        // that the code was stored.
        return templateManageService.getByCode(code).getId();
    }

    private ResultActions download(String code) throws Exception {
        // Asserts status 200 here, so callers only add checks on headers and body.
        return mockMvc.perform(get(BASE + "/downloadTemplate").param("templateCode", code)).andExpect(status().isOk());
    }

    /**
     * A report definition: content.html and resource entries given as name, text pairs.
     */
    private static byte[] prpt(String content, String... resources) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip must be closed before toByteArray, since closing writes the central directory
        // without which the archive cannot be read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("content.html"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            // Resources are read in name, text pairs, so ("logo.png", "PNGDATA") adds one entry;
            // an odd count makes the last name lack its text and throws.
            for (int i = 0; i < resources.length; i += 2) {
                zip.putNextEntry(new ZipEntry(resources[i]));
                zip.write(resources[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
