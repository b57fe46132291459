/*
 * Implements AggregateManager by passing every call to a DbContext held per thread, so each thread
 * tracks its own aggregates and one thread's attachments are invisible to other threads.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;

public class ThreadLocalAggregateManager<A extends Aggregate> implements AggregateManager<A> {

    /**
     * One context per thread; values stay until the thread ends, since nothing here calls remove.
     */
    private ThreadLocal<DbContext<A>> context;
    private Class<? extends A> targetClass;

    public ThreadLocalAggregateManager(Class<? extends A> targetClass){
       this.targetClass = targetClass;
       // withInitial creates a DbContext for the target class lazily, on a thread's first get.
       this.context = ThreadLocal.withInitial(()->new DbContext<A>(targetClass));
    }

    @Override
    public void attach(A aggregate) {
       this.context.get().attach(aggregate);
    }

    @Override
    public void attach(A aggregate, Long id) {
        this.context.get().setId(aggregate,id);
        this.context.get().attach(aggregate);
    }

    @Override
    public void detach(A aggregate) {
        this.context.get().detach(aggregate);
    }

    @Override
    public A find(Long id) {
        return this.context.get().find(id);
    }

    @Override
    public EntityDiff detectChanges(A aggregate) {
        return this.context.get().detectChanges(aggregate);
    }

    @Override
    public void merge(A aggregate) {
       this.context.get().merge(aggregate);
    }


}
