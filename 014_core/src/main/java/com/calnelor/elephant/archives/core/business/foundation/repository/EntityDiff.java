/*
 * Entity change summary with a shared EMPTY instance; both checks return false, and getDiff gives
 * a new DiffObject on each call.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

public class EntityDiff {

    public static final EntityDiff EMPTY = new EntityDiff();


    public boolean isEmpty(){
        return false;
    }

    public boolean isSelfModified(){
        return false;
    }

    public Diff getDiff(String field){
        return new DiffObject();
    }
}
