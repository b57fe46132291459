/*
 * Represents a warehouse aggregate that owns its list of locations. Additions are refused when a
 * location is already present, judged by Location equality through List.contains, and a cabinet
 * lookup matches stored locations by area and cabinet number.
 */
package com.calnelor.elephant.archives.core.business.location.context.domain;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;
import com.calnelor.elephant.archives.core.business.foundation.vo.Org;
import com.calnelor.elephant.archives.core.business.foundation.vo.Tenant;
import com.calnelor.elephantarchives.dict.UniteIsEnable;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
public class Warehouse implements Aggregate {

    private Long id;

    private Tenant tenant;

    private String name;

    private String address;

    private String postCode;

    private String remark;

    private UniteIsEnable status = UniteIsEnable._1;

    private Org virtualOrg;

    /**
     * Builder.Default gives built instances an empty mutable list instead of null, which the add
     * and exist methods depend on.
     */
    @Builder.Default
    private List<Location> locations = new ArrayList<>();

    public boolean addLocation(Location location) {
        if(isExistLocation(location)) return false;
        else return locations.add(location);
    }

    /**
     * All or nothing: if any given location already exists, none are added and false is returned;
     * duplicates inside the argument list are not checked.
     */
    public boolean addLocations(List<Location> locations) {
        if(isExistLocation(locations)) return false;
        else return this.locations.addAll(locations);
    }

    public boolean isExistLocation(Location location) {
        return locations.contains(location);
    }

    public boolean isExistLocation(List<Location> locations) {
        return locations.stream().anyMatch(this.locations::contains);
    }

    /**
     * StringUtils.equals treats two nulls as equal, so a null area or cabinet number matches
     * locations whose value is also null.
     */
    public boolean isExistCabinet(String area,String cabinetNo) {
        return locations.stream().anyMatch(l->StringUtils.equals(area,l.getArea())
                && StringUtils.equals(cabinetNo,l.getCabinetNo())
        );
    }

}
