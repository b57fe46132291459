/*
 * Contract for issuing and redeeming an external link to a borrow application.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import java.util.Map;

public interface BorrowOuterLinkFacade {

    Map createOuterLink(Long borrowId);

    Long decryptBorrowId(String secure,String bId);
}
