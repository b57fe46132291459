/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

public class CreateOneResult extends ResultStatus {

    public CreateOneResult(String message) {
        super(message);
    }
}
