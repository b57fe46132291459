package com.calnelor.elephant.image.core.business.persistence;

import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;

/**
 * <p>
 * functional describe：回访单
 * </p>
 *
 */

public class TicketRepositoryUltraman
        extends AbstractDataStoreAdapter {
}
