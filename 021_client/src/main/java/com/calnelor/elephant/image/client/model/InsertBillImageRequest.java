/*
 * Inserts images into a bill. Each InsertImageDTO gives a file stream string, type and name, and
 * isPublic is a String here, unlike ImageDTO's Integer.
 */
package com.calnelor.elephant.image.client.model;

import java.util.List;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class InsertBillImageRequest extends BaseRequest {
    private String billCode;
    private List<InsertImageDTO> insertImageDTOList;
    private String isPublic;
    private Long parentImageId;
}
