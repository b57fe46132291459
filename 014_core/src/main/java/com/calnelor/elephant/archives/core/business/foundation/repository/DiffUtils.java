/*
 * Static helper taking a snapshot and a current aggregate; its diff method returns null for any
 * input.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;

public class DiffUtils {


    public static EntityDiff diff(Aggregate snapshot,Aggregate obj){
       return null;
    }
}
