/*
 * Adapts the inherited archive directory record to the Node tree interface and to BaseEntity. Node
 * reads map onto the directory name and directory order fields, and Node's setter-style methods
 * write level, left value, right value, order and parent id through the inherited setters. Tree
 * code can therefore fill these columns without knowing the field names. A separate ext map
 * carries extension fields.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.tree.Node;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveDirectory;

import java.util.Map;

public class ArchiveDirectoryEntity extends ArchiveDirectory implements Node, BaseEntity {

    /**
     * Starts as null until setExt is called, so readers of getExt must handle null.
     */
    private Map<String,Object> ext;

    /**
     * Builds the base ArchiveDirectory from the map first, then lets the Converter bean from the
     * Spring context produce this subclass, so it only works once that context is up.
     */
    public static ArchiveDirectoryEntity fromOQSMap(Map map) {
        return SpringContextUtils.getBean(Converter.class)
                .to(ArchiveDirectory.fromOQSMap(map));
    }

    @Override
    public String getName() {
        return getDirectoryName();
    }

    @Override
    public void level(Long level) {
        setLevel(level);
    }

    @Override
    public void leftValue(Long leftValue) {
        setLeftValue(leftValue);
    }

    @Override
    public void rightValue(Long rightValue) {
        setRightValue(rightValue);
    }

    @Override
    public String getOrder() {
        return getDirectoryOrder();
    }

    @Override
    public void order(String order) {
        setDirectoryOrder(order);
    }

    @Override
    public void parentId(Long parentId) {
        setParentId(parentId);
    }

    /**
     * True only when the use code maps to UniteYesNo._1; a code that maps to any other constant
     * gives false.
     */
    public boolean isUse() {
        return UniteYesNo.fromCode(getUse()) == UniteYesNo._1;
    }

    @Override
    public Map<String, Object> getExt() {
        return ext;
    }

    @Override
    public void setExt(Map<String,Object> ext) {
        this.ext = ext;
    }
}
