/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

public class UpdateOneResult extends ResultStatus {

    public UpdateOneResult(String message) {
        super(message);
    }
}
