package com.calnelor.tenant.security.token.domain.view;

/**
 * Jackson view of the user written into a token; MockView adds the resource codes of a mock user.
 */
public interface TokenView {
    /**
     * Extending TokenView means properties marked for TokenView are also written when serializing
     * with MockView.
     */
    interface MockView extends TokenView {
    }
}
