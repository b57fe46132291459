// Stand-in for the open API domain library (com.calnelor.openapi.domain), which is not served.
package com.calnelor.openapi.domain.entity.common;

public class OpenApiResponseV2<T> {
}
