package com.calnelor.elephant.archives.client.dto;

import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * One archive named in a request: its id and its archive type value.
 */
@Data
public class ArchiveDto {
    @NotNull
    private Long id;
    /**
     * The tests send 0 with a volume id and 1 with a voucher id.
     */
    @NotNull
    private Integer type;
}
