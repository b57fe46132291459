/*
 * Holds one organization node for a tree shown on a React front end, with its code, names and
 * description and a set of child nodes of the same type, so a whole tree nests inside one object.
 * The parent id stays in memory for building the tree but is kept out of JSON in both directions.
 * Equality and hashing rest on key and parent id, so a hashing children set holds at most one
 * child per key and parent pair.
 */
package com.calnelor.domain.orgVirtual;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.Set;

@ApiModel("reactjs tree")
public class OrgVirtualTreeNode {

    /**
     * key is the node id the tree component uses, and with pid it forms the node's identity.
     * Changing either while the node sits in a hashing children set leaves it filed under its old
     * hash.
     */
    @ApiModelProperty("key")
    private Long key;
    /**
     * 组织机构代码
     */
    @ApiModelProperty("orgCode")
    private String orgCode;
    /**
     * 组织名称
     */
    @ApiModelProperty("orgName")
    private String orgName;
    /**
     * 组织简称
     */
    @ApiModelProperty("shortName")
    private String shortName;

    @ApiModelProperty("orgDesc")
    private String orgDesc;
    /**
     * 上级组织ID
     */
    @ApiModelProperty("pid")
    @JsonIgnore
    private Long pid;
    /**
     * 下级组织
     */
    @ApiModelProperty("children")
    private Set<OrgVirtualTreeNode> children;

    /**
     * Equality uses key and pid only. A null key or pid is equal only to another null value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgVirtualTreeNode that = (OrgVirtualTreeNode) o;
        return Objects.equals(key, that.key) && Objects.equals(pid, that.pid);
    }

    /**
     * Must use the same fields as equals; Objects.hash tolerates nulls, as equals does.
     */
    @Override
    public int hashCode() {
        return Objects.hash(key, pid);
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setOrgDesc(String orgDesc) {
        this.orgDesc = orgDesc;
    }

    /**
     * The ignore sits on both the field and the setter, so Jackson leaves pid out of output and
     * skips a pid sent in input. Only Java code sets it.
     */
    @JsonIgnore
    public void setPid(Long pid) {
        this.pid = pid;
    }

    /**
     * Stores the given set as it is. Nodes added to it later are kept apart only by key and pid,
     * so a second child with the same pair is dropped by a hashing set.
     */
    public void setChildren(Set<OrgVirtualTreeNode> children) {
        this.children = children;
    }

    public Long getKey() {
        return this.key;
    }

    public String getOrgCode() {
        return this.orgCode;
    }

    public String getOrgName() {
        return this.orgName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getOrgDesc() {
        return this.orgDesc;
    }

    public Long getPid() {
        return this.pid;
    }

    public Set<OrgVirtualTreeNode> getChildren() {
        return this.children;
    }

    /**
     * Prints children through the set's own toString, which calls this method on each child, so
     * the whole subtree appears. The nodes must form a tree without cycles, or the recursion never
     * ends.
     */
    public String toString() {
        return "OrgVirtualTreeNode(key=" + this.getKey() + ", orgCode=" + this.getOrgCode() + ", orgName=" + this.getOrgName() + ", shortName=" + this.getShortName() + ", orgDesc=" + this.getOrgDesc() + ", pid=" + this.getPid() + ", children=" + this.getChildren() + ")";
    }
}
