/*
 * One bill that failed to commit, pairing its bill code with a failure message; because equality
 * and hashing ignore the message, a set of these keeps the first failure per bill code.
 */
package com.calnelor.elephant.image.core.facade.dto.commit;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BillCommitFailDto {
    private String billCode;
    private String failMessage;

    // Identity is the bill code only
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BillCommitFailDto that = (BillCommitFailDto) o;
        return Objects.equals(billCode, that.billCode);
    }

    @Override
    public int hashCode() {

        return Objects.hash(billCode);
    }
}
