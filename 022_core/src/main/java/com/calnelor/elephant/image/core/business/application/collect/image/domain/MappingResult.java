/*
 * Holds one mapping outcome: an image type code, an entity code and two JSON objects, defaulting
 * to ImageType._99, the TicketAttachment entity code and empty objects, with Lombok generating
 * accessors and constructors.
 */
package com.calnelor.elephant.image.core.business.application.collect.image.domain;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.metadata.EntityMeta;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MappingResult implements Serializable {
    private String imageType = ImageType._99.getCode();
    private String entityCode = EntityMeta.TicketAttachment.code();
    private JSONObject data = new JSONObject();
    private JSONObject discernObj = new JSONObject();

    /**
     * Field initializers run before this body, so discernObj keeps its fresh empty JSONObject,
     * while a null data argument replaces the empty default with null.
     */
    public MappingResult(String imageType, String entityCode, JSONObject data){
        this.imageType = imageType;
        this.entityCode = entityCode;
        this.data = data;
    }
}
