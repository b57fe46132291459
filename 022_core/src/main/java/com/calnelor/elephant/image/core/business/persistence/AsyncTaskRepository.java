/*
 * Persists asynchronous task records per tenant. insert builds an AsyncTask from the authorized
 * user's tenant and identity, stamps the current time, starts it in WAIT status and stores it
 * under the user's tenant code. finishTask later deletes that record by id instead of updating its
 * status.
 */
package com.calnelor.elephant.image.core.business.persistence;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.AsyncTaskStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.AsyncTask;

import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class AsyncTaskRepository extends AbstractDataStoreAdapter<AsyncTask> {

    public AsyncTask insert(
            IAuthorizedUser authorizedUser,
            String billCode,
            String mq,
            long taskCount,
            String channelCode,
            String taskNo
    ){
        AsyncTask asyncTask = new AsyncTask();
        asyncTask.setTenantId(authorizedUser.getTenantId());
        asyncTask.setTenantCode(authorizedUser.getTenantCode());
        asyncTask.setCreateUserId(authorizedUser.getId());
        asyncTask.setCreateUserName(authorizedUser.getUsername());
        asyncTask.setCreateTime(LocalDateTime.now());
        asyncTask.setTaskCount(taskCount);
        asyncTask.setChannelCode(channelCode);
        asyncTask.setMq(mq);
        asyncTask.setStatus(AsyncTaskStatus.WAIT.code());
        asyncTask.setBillCode(billCode);
        asyncTask.setTaskNo(taskNo);
        // The generated key is copied back so callers hold the id that finishTask needs, and the
        // same tenant code must be passed there.
        Long id = insert(authorizedUser.getTenantCode(), asyncTask);
        asyncTask.setId(id);
        return asyncTask;
    }

    public void finishTask(String tenantCode,long taskId){
        deleteById(tenantCode,taskId);
    }
}
