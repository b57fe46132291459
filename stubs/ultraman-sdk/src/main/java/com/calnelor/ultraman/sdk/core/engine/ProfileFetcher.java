// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import java.util.Map;

/**
 * The profile (tenant variant of the entity classes) a context asks for: its "profile" entry, or
 * none (the common classes).
 */
public class ProfileFetcher {

    public String getProfile(Map<String, Object> context) {
        Object profile = context.get("profile");
        return profile == null ? null : profile.toString();
    }
}
