package com.calnelor.domain.company;

import io.tordenor.core.utils.enums.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * 关联租户开关: each one bit of the switches mask (发票数据:1, 结算单:2, 税控终端&税控设备:4).
 */
public enum Switch implements Value {
    INVOICE(1),
    STATEMENT(2),
    TAX_DEVICE(4);

    private final int value;

    Switch(int value) {
        this.value = value;
    }

    @Override
    public int value() {
        return value;
    }

    /** The values of the switches set in mask, e.g. 5 gives [1, 4]; null gives none. */
    public static List<Integer> toValues(Integer mask) {
        List<Integer> values = new ArrayList<>();
        for (Switch s : values()) {
            // A null mask sets no switch. Each constant is one bit, so masks combine by OR, e.g. 3
            // gives [1, 2].
            if (mask != null && (mask & s.value) != 0) {
                values.add(s.value);
            }
        }
        return values;
    }
}
