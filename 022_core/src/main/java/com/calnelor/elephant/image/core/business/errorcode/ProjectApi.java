/*
 * Describes an API path and group with its error-code source attached.
 */
package com.calnelor.elephant.image.core.business.errorcode;

import lombok.Data;

@Data
public class ProjectApi {

  private long id;

  private String apiPath;

  private String group;

  private ApiErrorCodes apiErrorCodes;

}
