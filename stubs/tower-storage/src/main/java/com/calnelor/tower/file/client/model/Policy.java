// Stand-in for the tower file storage client (com.calnelor.tower): access policy of a stored file.
package com.calnelor.tower.file.client.model;

public enum Policy {
    PUBLIC_POLICY, PRIVATE_POLICY
}
