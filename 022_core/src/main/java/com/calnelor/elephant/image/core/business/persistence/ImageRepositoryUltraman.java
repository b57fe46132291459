/*
 * Spring repository bean that serves the ImageRepository domain interface for Image entities
 * through inherited AbstractDataStoreAdapter operations, adding no members.
 */
package com.calnelor.elephant.image.core.business.persistence;

import com.calnelor.elephant.image.core.business.domain.repository.ImageRepository;
import com.calnelor.general.ultraman.store.AbstractDataStoreAdapter;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;

import org.springframework.stereotype.Repository;

@Repository
public class ImageRepositoryUltraman extends AbstractDataStoreAdapter<Image> implements ImageRepository {
}
