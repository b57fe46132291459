/*
 * Wraps one Node value as a tree node with a parent link, a child list and a flag marking nodes
 * whose numbering RelationTreeUtil changed. Lookups and ancestor walks delegate to
 * RelationTreeUtil. addNode and removeNode edit the structure, then flatten it with asList and
 * rebuild it with recalculation from the root's parentId. They then copy the rebuilt root into
 * this instance, so callers holding the root keep a usable reference. asUpdateList then yields
 * only the flagged values.
 */
package com.calnelor.elephant.archives.core.business.management.context.pl;

import com.calnelor.elephant.archives.core.business.entity.tree.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class RelationTree<T extends Node> implements Serializable {
    private static final long serialVersionUID = 1L;

    private RelationTree<T> parent;
    private List<RelationTree<T>> children;
    @Getter
    @Setter
    private T data;
    @Getter
    @Setter
    private boolean updateFlag;

    public RelationTree(T data) {
        this.data = data;
    }

    public RelationTree<T> growParent() {
        return parent;
    }

    public void putParent(RelationTree<T> parent) {
        this.parent = parent;
    }

    public RelationTree<T> getNode(Long entityId){
        return RelationTreeUtil.getNode(this, entityId);
    }

    /**
     * Call this on the root whose parentId equals its own id, since build selects the root by that
     * id. asList keeps preorder, so the new node is numbered last among its siblings.
     */
    public void addNode(T node) {
        RelationTreeUtil.addNode(this, node);

        List<T> list = asList();
        RelationTree<T> tree = RelationTreeUtil.build(list, getParentId(), true);
        copy(tree);
    }

    public void removeNode(T node) {
        RelationTreeUtil.removeNode(this, node);

        List<T> list = asList();
        RelationTree<T> tree = RelationTreeUtil.build(list, getParentId(), true);
        copy(tree);
    }

    public List<T> getParents(Long id, boolean includeCurrentNode){
        return RelationTreeUtil.getParents(getNode(id), includeCurrentNode);
    }

    public List<T> getParents(boolean includeCurrentNode){
        return getParents(getId(), includeCurrentNode);
    }

    public List<RelationTree<T>> getChildren() {
        return children;
    }

    public void setChildren(List<RelationTree<T>> children) {
        this.children = children;
    }

    public Long getId(){
        return getData().getId();
    }

    public Long getParentId(){
        return getData().getParentId();
    }

    /**
     * Overwrites all four fields from the rebuilt root, so this object takes its place.
     */
    private void copy(RelationTree<T> tree){
        setData(tree.getData());
        setChildren(tree.getChildren());
        putParent(tree.growParent());
        setUpdateFlag(tree.isUpdateFlag());
    }

    public List<T> asList(){
        List<T> list = new ArrayList<>();
        list.add(this.getData());

        if (children != null) {
            for (RelationTree<T> node : children) {
                list.addAll(node.asList());
            }
        }
        return list;
    }

    /**
     * Walks in preorder like asList, but keeps only nodes whose updateFlag is set.
     */
    public List<T> asUpdateList() {
        List<T> list = new ArrayList<>();
        if(updateFlag){
            list.add(this.getData());
        }
        if (children != null) {
            for (RelationTree<T> node : children) {
                list.addAll(node.asUpdateList());
            }
        }
        return list;
    }

}
