/*
 * Maps incoming SealedMessage headers to subscription queues. Each constant holds its target
 * MQEnum and accepts a header whose request name equals one fixed string. It also reads the tenant
 * code for that message. The request names differ, so at most one constant accepts a given header.
 */
package com.calnelor.elephant.image.core.business.enums;

import com.calnelor.apollo.msg.SealedMessage;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public enum PubSubEnum {
    BIZ_ORDER(MQEnum.BIZ_ORDER_SUB) {
        @Override
        public boolean accept(SealedMessage.Header header) {
			// StringUtils.equals is null-safe, so a header with no request name is rejected
			// instead of throwing.
			return StringUtils.equals(header.getRequestName(), "purchase-bizorder-sync-message");
        }

		@Override
		public String tenantCode(SealedMessage.Header header) {
			// MapUtils.getString yields null when the others map is null or has no
			// buyerTenantCode.
			return MapUtils.getString(header.getOthers(), "buyerTenantCode");
		}
	},
	BIZ_ORDER_REPLACE(MQEnum.BIZ_ORDER_REPLACE_SUB) {
        @Override
        public boolean accept(SealedMessage.Header header) {
			return StringUtils.equals(header.getRequestName(), "purchase-bizorder-replace-message");
        }

		@Override
		public String tenantCode(SealedMessage.Header header) {
			return MapUtils.getString(header.getOthers(), "buyerTenantCode");
		}
	},
	ALL_ELECTRIC_VOUCHER(MQEnum.ALL_ELECTRIC_VOUCHER_SUB) {
		@Override
		public boolean accept(SealedMessage.Header header) {
			return StringUtils.equals(header.getRequestName(), "all_electric_voucher_ready_result");
		}

		@Override
		public String tenantCode(SealedMessage.Header header) {
			return "default";
		}
	};

	private MQEnum mqEnum;

	PubSubEnum(MQEnum mqEnum) {
		this.mqEnum = mqEnum;
	}

	public abstract boolean accept(SealedMessage.Header header);
	public abstract String tenantCode(SealedMessage.Header header);

	public MQEnum getMqEnum() {
		return mqEnum;
	}

}
