/*
 * Builds RelationTree structures from a flat list of Node values and, when asked, renumbers them
 * as nested sets. With renumbering, each node gets a depth, left and right bounds enclosing all
 * its descendants, and an order string, and it is flagged when any of these changed. build picks
 * the root by id and groups the rest by parentId. innerBuild then attaches children depth first
 * while carrying a running bound cursor. The other helpers search the tree, walk ancestors, and
 * insert or remove nodes in place.
 */
package com.calnelor.elephant.archives.core.business.management.context.pl;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.archives.core.business.entity.tree.Node;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class RelationTreeUtil {

    /**
     * These are sentinel values. A node whose order holds the string sentinel, or whose level
     * holds the long sentinel, keeps that value, and compareUpdate neither compares nor rewrites
     * it.
     */
    public static final String STRING_CONSTANT_NONE = "NONE";

    public static final Long LONG_CONSTANT_NONE = -9999L;

    /**
     * Uses the first element's parentId as the root id, which fits a root that names itself as
     * parent. Stored bounds are kept, not recalculated.
     */
    public static <T extends Node> RelationTree<T> build(List<T> list) {
        return build(list, list.get(0).getParentId(), false);
    }

    /**
     * parentId is the id of the node to use as root. With isCalculate false, every node needs a
     * leftValue and siblings follow left order. With true, list order sets sibling order and all
     * bounds are rewritten.
     */
    public static <T extends Node> RelationTree<T> build(List<T> list, Long parentId, boolean isCalculate) {
        ValidateUtils.checkNotEmpty(list, "树不能为空！");
        ValidateUtils.checkNotNull(parentId, "最顶层父id值不能为空！");

        RelationTree<T> root = null;
        List<T> nodeList = list;
        if (!isCalculate) {
            nodeList = list.stream().peek(t -> ValidateUtils.checkNotNull(t.getLeftValue(), "leftValue 不能为空！"))
                    .sorted(Comparator.comparingLong(Node::getLeftValue))
                    .collect(Collectors.toList());
        }

        List<T> treeNodes = new ArrayList<>();
        Long originRight = null;
        for (T node : nodeList) {
            if (parentId.equals(node.getId())) {
                boolean updateFlag = false;
                if (isCalculate) {
                    // The root gets level 0, left 1 and order "1". Its right is set to 2 as the
                    // cursor start for its first child and is fixed after the subtree is numbered;
                    // the old right is kept to detect a change.
                    updateFlag = compareUpdate(node, 0L, 1L, String.valueOf(1L));
                    originRight = node.getRightValue();
                    node.rightValue(2L);
                }
                root = new RelationTree<>(node);
                root.setUpdateFlag(updateFlag);
            }
            else {
                treeNodes.add(node);
            }
        }
        ValidateUtils.checkNotNull(root, "未找到指定父id！");
        // Nodes whose parent chain never reaches the root are left out. A non-root node with a
        // null parentId fails here, because groupingBy rejects null keys.
        Map<Long, List<T>> parentGroup = treeNodes.stream().collect(Collectors.groupingBy(Node::getParentId));

        innerBuild(parentGroup, root, 0, null, isCalculate);
        if (isCalculate) {
            calRightValue(root, originRight);
        }
        return root;
    }

    /**
     * Attaches the children of parentNode in list order, recursing into each child before moving
     * to the next sibling. right holds the left bound for the next child: it starts at the
     * parent's provisional right and, after each child, moves to that child's final right plus
     * one. build passes a null maxLevel, so depth is unlimited.
     */
    private static <T extends Node> void innerBuild(Map<Long, List<T>> parentGroup, RelationTree<T> parentNode, int level, Integer maxLevel, boolean isCalculate) {
        if (MapUtils.isEmpty(parentGroup)) {
            return;
        }
        if(maxLevel != null && level >= maxLevel){
            return;
        }
        List<T> childNodes = parentGroup.get(parentNode.getData().getId());
        if(CollectionUtils.isEmpty(childNodes)){
            return;
        }
        int currentLevel = level + 1;
        long right = parentNode.getData().getRightValue();
        for (T childNode : childNodes) {
            List<RelationTree<T>> children = parentNode.getChildren();
            if(children == null){
                children = new ArrayList<>();
                parentNode.setChildren(children);
            }

            boolean updateFlag = false;
            Long originRight = childNode.getRightValue();
            if (isCalculate) {
                // The order is the level times 10000 plus the left bound, e.g. a level-3 node with
                // left 4 gets "30004".
                updateFlag = compareUpdate(childNode, (long) currentLevel, right, String.valueOf(currentLevel * 10000L + right));
                // Sets a provisional right of left plus one, which is final for a leaf and is the
                // cursor start for the node's children otherwise.
                childNode.rightValue(right + 1L);
            }

            RelationTree<T> childTree = new RelationTree<>(childNode);

            children.add(childTree);
            childTree.putParent(parentNode);
            childTree.setUpdateFlag(updateFlag);

            innerBuild(parentGroup, childTree, currentLevel, maxLevel, isCalculate);

            if (isCalculate) {
                right = calRightValue(childTree, originRight) + 1L;
            }
        }
    }

    /**
     * Writes the computed level, left bound and order into node, and returns true if any of them
     * differed from the stored value. The left bound is written even when a sentinel skips level
     * or order.
     */
    private static <T extends Node> boolean compareUpdate(T node, Long level, Long leftValue, String order) {
        boolean updateFlag = false;
        if (!LONG_CONSTANT_NONE.equals(node.getLevel())) {
            if (!level.equals(node.getLevel())) {
                updateFlag = true;
            }
            node.level(level);
        }

        if (!leftValue.equals(node.getLeftValue())) {
            updateFlag = true;
        }
        node.leftValue(leftValue);

        if (!STRING_CONSTANT_NONE.equals(node.getOrder())) {
            if (!order.equals(node.getOrder())) {
                updateFlag = true;
            }
            node.order(order);
        }
        return updateFlag;
    }

    /**
     * With children, the right bound becomes the last child's right plus one; a leaf keeps its
     * left plus one. A result that differs from the pre-build right flags the node. In main's
     * first tree, root 1 spans [1,12], 2 [2,11], 3 [3,6], 6 [4,5], 4 [7,10] and 5 [8,9].
     */
    private static <T extends Node> Long calRightValue(RelationTree<T> childTree, Long rightValue) {
        List<RelationTree<T>> currentChildren = childTree.getChildren();
        if (CollectionUtils.isNotEmpty(currentChildren)) {
            Long calRightValue = currentChildren.get(currentChildren.size() - 1).getData().getRightValue() + 1L;
            if (!calRightValue.equals(rightValue)) {
                childTree.setUpdateFlag(true);
            }
            childTree.getData().rightValue(calRightValue);
        }
        else {
            if (!childTree.getData().getRightValue().equals(rightValue)) {
                childTree.setUpdateFlag(true);
            }
        }
        return childTree.getData().getRightValue();
    }

    /**
     * Runs a preorder search that returns the first node with the given id, or null if there is
     * none; a null id throws.
     */
    public static <T extends Node> RelationTree<T> getNode(RelationTree<T> tree, Long id){
        if (id.equals(tree.getData().getId())) {
            return tree;
        }

        List<RelationTree<T>> children = tree.getChildren();
        if (null == children) {
            return null;
        }
        for (RelationTree<T> child : children) {
            RelationTree<T> childNode = child.getNode(id);
            if (null != childNode) {
               return childNode;
            }
        }
        return null;
    }

    /**
     * Returns data from the root down to the node's parent, plus the node itself when asked; a
     * null node gives an empty list. For example, node 6 in main's tree, with the node included,
     * gives 1, 2, 3, 6.
     */
    public static <T extends Node> List<T> getParents(RelationTree<T> node, boolean includeCurrentNode) {
        List<T> result = new ArrayList<>();
        if (null == node) {
            return result;
        }
        if (includeCurrentNode) {
            result.add(node.getData());
        }
        RelationTree<T> parent = node.growParent();
        while (null != parent) {
            result.add(parent.getData());
            parent = parent.growParent();
        }
        Collections.reverse(result);
        return result;
    }

    /**
     * Appends node under a match without descending below it, and sets neither the parent link nor
     * the numbering; RelationTree.addNode rebuilds afterwards. If no parent matches, nothing
     * changes.
     */
    public static <T extends Node> void addNode(RelationTree<T> tree, T node) {
        if (tree.getId().equals(node.getParentId())) {
            RelationTree<T> childTree = new RelationTree<>(node);
            if (tree.getChildren() == null) {
                tree.setChildren(new ArrayList<>());
            }
            tree.getChildren().add(childTree);
            return;
        }
        List<RelationTree<T>> children = tree.getChildren();
        if (null == children) {
            return;
        }
        for (RelationTree<T> child : children) {
            addNode(child, node);
        }
    }

    /**
     * Drops the child with node's id, together with its subtree, from the node whose id equals
     * node's parentId. Both ids must match, so a wrong parentId removes nothing.
     */
    public static <T extends Node> void removeNode(RelationTree<T> tree, T node) {
        if (tree.getId().equals(node.getParentId()) && tree.getChildren() != null) {
            tree.setChildren(tree.getChildren().stream().filter(n -> !n.getId().equals(node.getId())).collect(Collectors.toList()));
        }
        List<RelationTree<T>> children = tree.getChildren();
        if (null == children) {
            return;
        }
        for (RelationTree<T> child : children) {
            removeNode(child, node);
        }
    }

    /**
     * Runs each helper on six nodes rooted at 1, including a rebuild from the flagged values, and
     * prints each result as JSON.
     */
    public static void main(String[] args) {
        List<VoucherArchiveIndexEntity> list = new ArrayList<>();
        list.add(new VoucherArchiveIndexEntity(1L, 1L));
        list.add(new VoucherArchiveIndexEntity(2L, 1L));
        list.add(new VoucherArchiveIndexEntity(3L, 2L));
        list.add(new VoucherArchiveIndexEntity(4L, 2L));
        list.add(new VoucherArchiveIndexEntity(5L, 4L));
        list.add(new VoucherArchiveIndexEntity(6L, 3L));
        RelationTree<VoucherArchiveIndexEntity> tree = RelationTreeUtil.build(list, 1L, true);
        System.out.println(JSON.toJSONString(tree));

        List<VoucherArchiveIndexEntity> list1 = tree.asUpdateList();
        System.out.println(JSON.toJSONString(list1));

        RelationTree<VoucherArchiveIndexEntity> tree1 = RelationTreeUtil.build(list1, 1L, true);
        System.out.println(JSON.toJSONString(tree1));

        tree1.addNode(new VoucherArchiveIndexEntity(7L, 3L));
        System.out.println(JSON.toJSONString(tree1));

        List<VoucherArchiveIndexEntity> list2 = tree1.asUpdateList();
        System.out.println(JSON.toJSONString(list2));

        tree1.removeNode(new VoucherArchiveIndexEntity(7L, 3L));
        System.out.println(JSON.toJSONString(tree1));

        System.out.println(JSON.toJSONString(tree1.getNode(6L)));
        System.out.println(JSON.toJSONString(tree1.getNode(6L).getChildren()));

        System.out.println(JSON.toJSONString(tree1.getParents(6L, true)));
    }

}
