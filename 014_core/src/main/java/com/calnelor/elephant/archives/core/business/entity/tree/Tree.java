/*
 * Keeps an in-memory nested-set tree in which a node's descendants are exactly the nodes whose
 * left and right values fall inside its own pair. Inserts shift later values up by 2 and removals
 * shift them down by the removed span. Each mutating method returns the saved nodes (those with
 * ids) that changed, so the caller can write them back. A move to another parent is a removal
 * followed by re-adding the subtree, while a move within the same parent only swaps order strings.
 */
package com.calnelor.elephant.archives.core.business.entity.tree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.util.CommonTools;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * 树结构.
 *
 * <p>
 * 1.N树结构，用树理论左右值定位
 * 2.支持节点移动
 * </p>
 */
public class Tree<N extends Node> {

  public Tree() {
    this.nodeList = Lists.newArrayList();
  }

  /**
   * The given list is used directly, not copied, so every later insert, removal or shift also
   * changes the caller's list.
   */
  public Tree(List<N> nodeList) {
    this.nodeList = nodeList;
  }

  /**
   * Throws a BusinessException if a root already exists; otherwise the root spans 1 to 2 at level
   * 0, which gives it order "1".
   */
  public boolean addRoot(N root) {
    nodeList.stream().filter(Node::isRoot).findAny().ifPresent(n -> {
      throw new BusinessException("已经存在根节点:{}", n.getName());
    });

    root.level(0L);
    root.leftValue(1L);
    root.rightValue(2L);
    root.order(String.valueOf(root.getLevel() * 10000 + root.getLeftValue()));
    return nodeList.add(root);
  }

  /**
   * 新增子节点.
   */
  public Collection<N> addNode(N parent, N node) {
    // The new node becomes the parent's last child at the parent's old right value. Example: with
    // parent 2..5 at level 1, nodes whose left is above 5 or whose right is 5 or more gain 2, so
    // the parent becomes 2..7, and the new node gets 5..6, level 2 and order "20005".
    long right = parent.getRightValue();
    Map<Long, N> updateNodes = Maps.newHashMap();
    nodeList.stream().filter(n -> n.getLeftValue() != null && n.getLeftValue() > right).forEach(n -> {
      n.leftValue(n.getLeftValue() + 2);
      // Nodes without an id are still shifted but are not reported.
      if (n.getId() != null) {
        updateNodes.put(n.getId(), n);
      }
    });
    nodeList.stream().filter(n -> n.getRightValue() != null && n.getRightValue() >= right).forEach(n -> {
      n.rightValue(n.getRightValue() + 2);
      if (n.getId() != null) {
        updateNodes.put(n.getId(), n);
      }
    });

    node.leftValue(right);
    node.rightValue(right + 1);
    node.level(parent.getLevel() + 1);
    node.parentId(parent.getId());
    node.order(String.valueOf(node.getLevel() * 10000 + node.getLeftValue()));
    nodeList.add(node);
    // The new node itself is not in the returned collection.
    return updateNodes.values();
  }

  /**
   * 新增多个节点.
   */
  public Collection<N> addNodes(N parent, List<N> nodes) {
    List<N> updates = Lists.newArrayList();
    // Each node is appended after the one before it, so the nodes keep their list order; the
    // merged changes are deduplicated by id.
    nodes.forEach(n -> updates.addAll(addNode(parent, n)));
    return updates.stream()
      .filter(n -> Objects.nonNull(n.getId()))
      .filter(CommonTools.distinctByKey(Node::getId))
      .collect(Collectors.toList());
  }

  /**
   * 移除子节点.
   */
  public ChangeResult removeNode(Node node) {
    ChangeResult.ChangeResultBuilder builder = ChangeResult.builder();
    builder.removedNodes(nodeList.stream()
      .filter(n -> n.getLeftValue() >= node.getLeftValue() && n.getRightValue() <= node.getRightValue())
      .collect(Collectors.toList()));
    // These comparisons unbox the values, so every node in the list needs both bounds set.
    nodeList.removeIf(n -> n.getLeftValue() >= node.getLeftValue() && n.getRightValue() <= node.getRightValue());
    // Example: removing 3..8 gives a gap of 6, so a later node 9..10 becomes 3..4 and an ancestor
    // 1..12 becomes 1..6.
    long gap = node.getRightValue() - node.getLeftValue() + 1;
    Map<Long, N> updateNodes = Maps.newHashMap();
    nodeList.stream().filter(n -> n.getLeftValue() != null && n.getLeftValue() > node.getLeftValue()).forEach(n -> {
      n.leftValue(n.getLeftValue() - gap);
      updateNodes.put(n.getId(), n);
    });
    nodeList.stream().filter(n -> n.getRightValue() != null && n.getRightValue() > node.getRightValue()).forEach(n -> {
      n.rightValue(n.getRightValue() - gap);
      updateNodes.put(n.getId(), n);
    });
    builder.modifiedNodes(updateNodes.values());
    return builder.build();
  }

  /**
   * 移动实体.
   */
  public Collection<N> moveNode(N parent, N preNode, N node) {
    // When the parent stays the same, only the sibling order changes.
    if (parent.getId().equals(node.getParentId())) {
      return orderNode(parent, preNode, node);
    } else {
      return moveNode0(parent, preNode, node);
    }
  }

  private void swapOrder(Node node, Node other) {
    String order = node.getOrder();
    node.order(other.getOrder());
    other.order(order);
  }

  private Collection<N> moveNode0(N parent, N preNode, N node) {
    //获取移动子树
    List<N> subTree = getSubTree(node, true);
    //从树中删除子树，得到 周边需要处理的节点
    ChangeResult changeResult = removeNode(node);
    List<N> modifiedNodes = Lists.newArrayList();
    modifiedNodes.addAll(changeResult.getModifiedNodes());
    //子树插入到 新父节点
    modifiedNodes.addAll(addNode(parent, node));
    // The subtree is sorted by level, so each descendant's parent has already been re-added when
    // the descendant finds it by id inside the subtree and is appended under it.
    subTree.stream().filter(n -> n != node).forEach(n -> modifiedNodes.addAll(
      addNode(subTree.stream().filter(p -> p.getId().equals(n.getParentId())).findAny().get(), n)));

    //需要更新完整的子树结构
    modifiedNodes.addAll(subTree);
    // The same node can appear more than once in the result.
    return modifiedNodes;
  }

  /**
   * Only order strings are exchanged; the left and right values stay as they are, so sorting
   * changes but nesting does not.
   */
  private List<N> orderNode(N parent, N preNode, N node) {
    List<N> modifiedNodes = Lists.newArrayList(node);
    // When the reference node is the node's own parent, the order is swapped with the parent's
    // first child.
    if (preNode.getId().equals(node.getParentId())) {
      List<N> subTree = getSubTree(parent, false);
      N move = subTree.get(0);
      modifiedNodes.add(move);
      swapOrder(node, move);
    } else {
      swapOrder(node, preNode);
      modifiedNodes.add(preNode);
    }
    return modifiedNodes;
  }

  /**
   * 获取子树
   *
   * @param includeSelf 是否包含自己
   */
  public List<N> getSubTree(N node, boolean includeSelf) {
    // When includeSelf is true the bounds are inclusive, so the node itself matches; results are
    // sorted by level, then by order string compared as text.
    Predicate<Node> predicate = includeSelf
      ? n -> n.getLeftValue() >= node.getLeftValue() && n.getRightValue() <= node.getRightValue()
      : n -> n.getLeftValue() > node.getLeftValue() && n.getRightValue() < node.getRightValue();
    return nodeList.stream()
      .filter(predicate)
      .sorted(Comparator.comparingLong(Node::getLevel)
        .thenComparing(Node::getOrder))
      .collect(Collectors.toList());
  }

  /**
   * 获取父结点.
   */
  public List<N> getParentNodes(N node, boolean includeSelf) {
    // Ancestors are the nodes whose span encloses this node's span; sorting by level puts the root
    // first.
    Predicate<Node> predicate = includeSelf
      ? n -> n.getLeftValue() <= node.getLeftValue() && n.getRightValue() >= node.getRightValue()
      : n -> n.getLeftValue() < node.getLeftValue() && n.getRightValue() > node.getRightValue();
    return nodeList.stream()
      .filter(predicate)
      .sorted(Comparator.comparingLong(Node::getLevel)
        .thenComparing(Node::getOrder))
      .collect(Collectors.toList());
  }

  /**
   * 获取节点.
   */
  public N getNode(long id) {
    // Returns null when no node has this id.
    return nodeList.stream().filter(node -> Objects.equals(node.getId(), id)).findAny().orElse(null);
  }

  /**
   * 获取节点.
   */
  public Optional<N> getNode(Predicate<N> predicate) {
    return getNodes().stream().filter(predicate).findAny();
  }

  public List<N> getNodes() {
    // Returns a read-only copy: changing it fails, and later changes to the tree do not show in
    // it.
    return new ImmutableList.Builder<N>().addAll(nodeList).build();
  }

  /**
   * 获取同级别的节点.
   */
  public List<N> getSameLevelNodes(Long parentId) {
    // Direct children are the descendants exactly one level below the parent; parentId must name a
    // node in the tree.
    N parent = getNode(parentId);
    Long level = parent.getLevel() + 1;
    return getSubTree(parent, false).stream().filter(t -> t.getLevel().equals(level)).collect(Collectors.toList());
  }

  private final List<N> nodeList;
}
