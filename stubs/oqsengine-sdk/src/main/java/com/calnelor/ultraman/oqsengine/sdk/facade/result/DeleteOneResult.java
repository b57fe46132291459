/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

public class DeleteOneResult extends ResultStatus {

    public DeleteOneResult(String message) {
        super(message);
    }
}
