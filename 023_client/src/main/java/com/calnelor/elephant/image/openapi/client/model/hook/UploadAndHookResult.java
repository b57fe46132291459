/*
 * Groups Relation entries from an upload-and-hook call into success, failure and unknown lists,
 * each starting empty rather than null.
 */
package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class UploadAndHookResult implements Serializable {
    private List<Relation> successResult = new ArrayList<>();
    private List<Relation> failResult = new ArrayList<>();
    private List<Relation> unknownResult = new ArrayList<>();
}
