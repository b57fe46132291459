/*
 * Holds a travel expense bill row for the travel_expense_bill table, adding a business user and
 * place on top of the fields it inherits.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

@TableInfo(tableName="travel_expense_bill", keyName="id", keyFieldName="id")
public class TravelExpenseBillEntity extends BaseBillEntity {

    @Description("出差人")
    private String businessUser;

    @Description("出差地")
    private String businessPlace;

    public String getBusinessUser() {
        return businessUser;
    }

    public void setBusinessUser(String businessUser) {
        // Null stays null, and " Alex " is stored as "Alex"; setBusinessPlace trims the same way.
        this.businessUser = businessUser == null ? null : businessUser.trim();
    }

    public String getBusinessPlace() {
        return businessPlace;
    }

    public void setBusinessPlace(String businessPlace) {
        this.businessPlace = businessPlace == null ? null : businessPlace.trim();
    }
}
