/*
 * Looks up project APIs by id or by tenant code.
 */
package com.calnelor.elephant.image.core.business.errorcode;

import java.util.List;

public interface ProjectApiRepository {

  ProjectApi findProjectApi(long apiId);

  List<ProjectApi> findProjectApis(String tenantCode);

}
