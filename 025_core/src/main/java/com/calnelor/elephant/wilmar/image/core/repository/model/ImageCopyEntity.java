package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object imageCopy.
 */
@Data
public class ImageCopyEntity extends BaseEntity {
    private String copyName;

    private String fileUrl;
    private String fileType;

    /**
     * A plain Long. Nothing here ties it to an existing image row.
     */
    private Long parentImageId;

}
