/*
 * Port for virtual organization structures in a tenant: the virtual orgs in use for an org, one
 * specific in-use virtual org as an Optional, a virtual tree's org list taking level and
 * neighbours arguments, and the orgs under a virtual node.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;

import java.util.List;
import java.util.Optional;

public interface VirtualOrgService {


    List<OrgVirtualModel.Response.Model> getUsingVirtualOrg(long tenantId, long orgId);

    Optional<OrgVirtualModel.Response.Model> getUsingVirtualOrg(long tenantId, long virtualId, long virtualOrgId);

    List<OrgVirtualOrgStructDTO> getOrgListByVirtualId(long tenantId, long virtualId, int level, int neighbours);

    List<OrgVirtualModel.Response.Model> getOrgListByVirtualNodeId(long tenantId, long orgId);
}
