/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/** Runs a method marked {@code @OqsTransactional} so that a throw undoes its entity writes. */
public class OqsTransactionalInterceptor implements MethodInterceptor {

    private final MemoryStore store;

    public OqsTransactionalInterceptor(MemoryStore store) {
        this.store = store;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return store.inTransaction(invocation::proceed);
    }
}
