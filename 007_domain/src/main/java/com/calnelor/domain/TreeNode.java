/*
 * Describes one node of a tree returned as JSON: key, title and the nested children are written,
 * while type, id, pid, parentKey and path are kept out of JSON by @JsonIgnore. Lombok generates
 * getters, setters and a toString that prints the children recursively.
 */
package com.calnelor.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Collection;

@ApiModel(value = "reactjs tree")
@Getter
@Setter
@ToString
public class TreeNode {

    @ApiModelProperty("type")
    @JsonIgnore
    public String type;

    @ApiModelProperty("key")
    private Long key;

    @ApiModelProperty("id")
    @JsonIgnore
    private String id;

    @ApiModelProperty("title")
    private String title;

    @ApiModelProperty("pid")
    @JsonIgnore
    private Long pid;

    @ApiModelProperty("parentKey")
    @JsonIgnore
    private String parentKey;

    @ApiModelProperty("children")
    private Collection<TreeNode> children;


    @ApiModelProperty("path")
    @JsonIgnore
    private String path;

}
