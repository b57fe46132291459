// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.ultraman.store;

import com.calnelor.general.ultraman.DataStoreFacade;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A DataStoreFacade over the entity engine for the entity T of a subclass; the entity code is T's
 * simple name with a lower-case first letter (AsyncTask: asyncTask).
 */
public abstract class AbstractDataStoreAdapter<T> implements DataStoreFacade<T> {

    @Autowired
    private UltramanDataStoreFacadeWrapper wrapper;

    protected IEntityClass entityClass(String tenantCode) {
        Type type = getClass().getGenericSuperclass();
        Class<?> entity = (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        String name = entity.getSimpleName();
        return wrapper.load(Character.toLowerCase(name.charAt(0)) + name.substring(1), tenantCode);
    }

    @Override
    public Long insert(String tenantCode, T entity) {
        return wrapper.insert(entityClass(tenantCode), UltramanDataStoreFacadeWrapper.toMap(entity));
    }

    @Override
    public Integer deleteById(String tenantCode, Long id) {
        return wrapper.deleteById(entityClass(tenantCode), id);
    }
}
