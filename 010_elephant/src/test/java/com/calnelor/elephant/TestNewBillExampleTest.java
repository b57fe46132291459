/*
 * Boots a minimal Spring application over an in-memory H2 database whose schema comes from
 * sample-schema.sql. It then drives the TestNewBill endpoints through MockMvc in one ordered round
 * trip: create, read, delete and read again.
 */
package com.calnelor.elephant;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/** The generated CRUD sample at work: controller, service and mapper over an H2 table. */
@SpringBootTest(classes = TestNewBillExampleTest.Sample.class,
        properties = {"spring.datasource.url=jdbc:h2:mem:sample", "spring.sql.init.schema-locations=classpath:sample-schema.sql"})
@AutoConfigureMockMvc
class TestNewBillExampleTest {

    // A local boot class starts component scanning at com.calnelor.elephant and registers the
    // mappers of com.calnelor.elephant.mapper, so the test needs no other application class.
    @SpringBootApplication
    @MapperScan("com.calnelor.elephant.mapper")
    static class Sample {
    }

    @Autowired
    private MockMvc mvc;

    @Test
    void savesReadsAndRemovesABill() throws Exception {
        // Saving id 7 must answer code "1" with result true; the later steps rely on this row
        // existing.
        mvc.perform(post("/testnewbills").contentType(MediaType.APPLICATION_JSON).content("{\"id\":7}"))
                .andExpect(jsonPath("$.code").value("1")).andExpect(jsonPath("$.result").value(true));
        // Reading id 7 back proves the save reached the table.
        mvc.perform(get("/testnewbills/7")).andExpect(jsonPath("$.result.id").value(7));
        mvc.perform(delete("/testnewbills/7")).andExpect(jsonPath("$.result").value(true));
        // After the delete, the same id must find nothing, so result is absent from the answer.
        mvc.perform(get("/testnewbills/7")).andExpect(jsonPath("$.result").doesNotExist());
    }
}
