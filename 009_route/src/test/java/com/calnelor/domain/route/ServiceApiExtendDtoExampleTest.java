/*
 * Parses a sample route-service JSON answer into the response wrapper. It then checks that the
 * first row's fields bind onto ServiceApiExtendDto, including the request-method enum, the route
 * id and the boolean exist flag.
 */
package com.calnelor.domain.route;

import com.calnelor.tenant.security.core.api.response.ResponseEntity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.RequestMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Service API rows as the tenant route service answers them, each with its check result. */
class ServiceApiExtendDtoExampleTest {

    @Test
    void readsTheRowsOfARouteAnswer() throws Exception {
        String answer = "{\"code\":\"1\",\"message\":\"ok\",\"result\":[{\"serviceApiId\":7,\"serviceApiUrl\":\"/api/image/v1/bill\","
                + "\"requestMethod\":\"GET\",\"routeId\":3,\"relResourceIndex\":0,\"exist\":false,\"reason\":\"no such route\"}]}";
        // The anonymous TypeReference keeps the full generic type at runtime, so Jackson builds
        // ServiceApiExtendDto rows instead of plain maps.
        ResponseEntity<List<ServiceApiExtendDto>> read = new ObjectMapper()
                .readValue(answer, new TypeReference<ResponseEntity<List<ServiceApiExtendDto>>>() { });
        ServiceApiExtendDto row = read.getResult().get(0);
        // The text "GET" must bind to the Spring RequestMethod constant of the same name.
        assertEquals(RequestMethod.GET, row.getRequestMethod());
        assertEquals(3L, row.getRouteId());
        assertFalse(row.isExist());
        assertEquals("no such route", row.getReason());
    }
}
