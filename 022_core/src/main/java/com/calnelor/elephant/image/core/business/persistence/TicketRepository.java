/*
 * Unparameterized data store adapter subclass with no members and no Spring annotation.
 */
package com.calnelor.elephant.image.core.business.persistence;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;

public class TicketRepository extends AbstractDataStoreAdapter {
}
