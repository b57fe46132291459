/*
 * Reads a project API record by id from the entity store and returns it as the domain ProjectApi.
 * The raw row map is first turned into the store's entity type with fromOQSMap, and
 * ProjectApiMapper then converts that entity into the domain object. The Spring repository gets
 * both collaborators through its constructor.
 */
package com.calnelor.elephant.image.core.business.errorcode.impl;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;
import com.calnelor.elephant.image.core.business.errorcode.ProjectApiRepository;
import com.calnelor.elephant.image.core.business.errorcode.mapper.ProjectApiMapper;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectApiRepositoryImpl implements ProjectApiRepository {

  private final PlainEntityServiceWrapper entityService;

  private final ProjectApiMapper projectApiMapper;

  @Override
  @MainTenant
  public ProjectApi findProjectApi(long apiId) {
    // MapUtils.isEmpty is true for a null result as well as an empty one, so an unknown id always
    // ends in a ValidationException that includes the id.
    Map<String, Object> one = entityService.findOne(EntityMeta.ProjectApi.code(), apiId);
    if (MapUtils.isEmpty(one)) {
      throw new ValidationException("此操作没有此API:" + apiId);
    }
    // The conversion happens in two steps, store map to store entity and then store entity to
    // domain object, because the mapper works only on the entity class.
    com.calnelor.imagesaas.entity.ProjectApi projectApi = com.calnelor.imagesaas.entity.ProjectApi.fromOQSMap(one);
    return projectApiMapper.to(projectApi);
  }

  @Override
  public List<ProjectApi> findProjectApis(String tenantCode) {
    return null;
  }

  public ProjectApiRepositoryImpl(PlainEntityServiceWrapper entityService,
      ProjectApiMapper projectApiMapper) {
    this.entityService = entityService;
    this.projectApiMapper = projectApiMapper;
  }

}
