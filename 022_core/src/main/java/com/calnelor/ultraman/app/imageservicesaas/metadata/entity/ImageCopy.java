/*
 * Carries one ImageCopy record and converts it to and from a snake_case map. The record holds a
 * named copy with its file type and URL, its own id, two image id links and a tenant id. toOQSMap
 * skips null fields, and fromOQSMap casts each key back with fastjson TypeUtils.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.entity;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/** Generated entity ImageCopy of the image service. */
@Data
public class ImageCopy implements MetadataConvertable {

    private String copyName;
    private String fileType;
    private String fileUrl;
    private Long id;
    /**
     * imageCopyManyToOneImageId and parentImageId are separate Long fields with separate keys, so
     * filling one leaves the other null.
     */
    private Long imageCopyManyToOneImageId;
    private Long parentImageId;
    private Long tenantId;

    @Override
    public Map<String, Object> toOQSMap() {
        Map<String, Object> map = new HashMap<>();
        if (copyName != null) map.put("copy_name", copyName);
        if (fileType != null) map.put("file_type", fileType);
        if (fileUrl != null) map.put("file_url", fileUrl);
        if (id != null) map.put("id", id);
        if (imageCopyManyToOneImageId != null) map.put("image_copy_many_to_one_image_id", imageCopyManyToOneImageId);
        if (parentImageId != null) map.put("parent_image_id", parentImageId);
        if (tenantId != null) map.put("tenant_id", tenantId);
        return map;
    }

    /**
     * A null map throws NullPointerException; both id links are cast with castToLong, so "15"
     * becomes 15L.
     */
    public static ImageCopy fromOQSMap(Map<String, ?> map) {
        ImageCopy entity = new ImageCopy();
        entity.setCopyName(TypeUtils.castToString(map.get("copy_name")));
        entity.setFileType(TypeUtils.castToString(map.get("file_type")));
        entity.setFileUrl(TypeUtils.castToString(map.get("file_url")));
        entity.setId(TypeUtils.castToLong(map.get("id")));
        entity.setImageCopyManyToOneImageId(TypeUtils.castToLong(map.get("image_copy_many_to_one_image_id")));
        entity.setParentImageId(TypeUtils.castToLong(map.get("parent_image_id")));
        entity.setTenantId(TypeUtils.castToLong(map.get("tenant_id")));
        return entity;
    }
}
