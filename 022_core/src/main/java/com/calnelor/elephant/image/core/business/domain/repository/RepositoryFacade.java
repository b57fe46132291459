/*
 * Picks a repository bean for an entity class by a name derived from its code. It also answers
 * whether an entity should use the new repository, based on a configured exclusion list.
 */
package com.calnelor.elephant.image.core.business.domain.repository;

import com.google.common.base.CaseFormat;
import com.calnelor.general.ultraman.DataStoreFacade;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RepositoryFacade {

    /**
     * Spring fills this with every DataStoreFacade bean, keyed by bean name.
     */
    private final Map<String, DataStoreFacade> repositoryMap;

    @Value("${exclude.repositories:}")
    private List<String> excludeRepositoryList;


    /**
     * Returns false only when the entity code is listed under exclude.repositories; otherwise it
     * returns true.
     */
    public boolean isUseNewRepository(IEntityClass entityClass) {
        if (excludeRepositoryList.contains(entityClass.code())) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when no bean has the derived name.
     */
    private DataStoreFacade getRepository(IEntityClass entityClass){
        return this.repositoryMap.get(this.getKey(entityClass));
    }

    private String getKey(IEntityClass entityClass){
        // The code goes from upper to lower camel case with a suffix added. "InvoiceMain" becomes
        // "invoiceMainRepositoryUltraman".
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, entityClass.code()) + "RepositoryUltraman";
    }

}
