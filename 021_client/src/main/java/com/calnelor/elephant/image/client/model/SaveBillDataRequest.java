/*
 * Body of the bill data POST route: a list of BillDataDTO entries saved together.
 */
package com.calnelor.elephant.image.client.model;

import java.util.List;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class SaveBillDataRequest extends BaseRequest {
    private List<BillDataDTO> entities;
}
