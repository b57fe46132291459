/*
 * Holds switches and two id lists that turn a flow feature on or off, with value-based equals,
 * hashCode and toString. enable starts false while enableSendFlow starts true, so a freshly built
 * instance has sending allowed but the main switch off. The lists start null and are stored by
 * reference, so changes made by the caller after setting them show through the getters.
 */
package com.calnelor.elephant.image.core.business.application.collect.batch.domain;

import java.io.Serializable;
import java.util.List;

public class EnableFlowConfig implements Serializable {
    private boolean enable;
    /**
     * Defaults to true, unlike enable, so a config deserialised or built without this field keeps
     * sending enabled.
     */
    private boolean enableSendFlow = true;
    private List<Long> userIds;
    private List<Long> userModels;

    public EnableFlowConfig() {
    }

    public boolean isEnable() {
        return this.enable;
    }

    public boolean isEnableSendFlow() {
        return this.enableSendFlow;
    }

    public List<Long> getUserIds() {
        return this.userIds;
    }

    public List<Long> getUserModels() {
        return this.userModels;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEnableSendFlow(boolean enableSendFlow) {
        this.enableSendFlow = enableSendFlow;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setUserModels(List<Long> userModels) {
        this.userModels = userModels;
    }

    /**
     * Two configs are equal when both flags match and each list is either null on both sides or
     * equal by List.equals. canEqual lets a subclass refuse equality with a plain instance.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof EnableFlowConfig)) {
            return false;
        } else {
            EnableFlowConfig other = (EnableFlowConfig)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isEnable() != other.isEnable()) {
                return false;
            } else if (this.isEnableSendFlow() != other.isEnableSendFlow()) {
                return false;
            } else {
                Object this$userIds = this.getUserIds();
                Object other$userIds = other.getUserIds();
                if (this$userIds == null) {
                    if (other$userIds != null) {
                        return false;
                    }
                } else if (!this$userIds.equals(other$userIds)) {
                    return false;
                }

                Object this$userModels = this.getUserModels();
                Object other$userModels = other.getUserModels();
                if (this$userModels == null) {
                    if (other$userModels != null) {
                        return false;
                    }
                } else if (!this$userModels.equals(other$userModels)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EnableFlowConfig;
    }

    /**
     * A true flag adds 79 and a false flag adds 97, and a null list adds 43. These keep different
     * field states apart in the hash and stay consistent with equals.
     */
    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * 59 + (this.isEnable() ? 79 : 97);
        result = result * 59 + (this.isEnableSendFlow() ? 79 : 97);
        Object $userIds = this.getUserIds();
        result = result * 59 + ($userIds == null ? 43 : $userIds.hashCode());
        Object $userModels = this.getUserModels();
        result = result * 59 + ($userModels == null ? 43 : $userModels.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EnableFlowConfig(enable=" + this.isEnable() + ", enableSendFlow=" + this.isEnableSendFlow() + ", userIds=" + this.getUserIds() + ", userModels=" + this.getUserModels() + ")";
    }
}
