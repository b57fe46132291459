/*
 * Carries the result of removing a node from a Tree: the nodes taken out and the remaining nodes
 * whose left or right values shifted and need saving.
 */
package com.calnelor.elephant.archives.core.business.entity.tree;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import lombok.Builder;

@Builder
public class ChangeResult<N extends Node> {

  private Collection<N> modifiedNodes = Lists.newArrayList();

  private List<N> removedNodes = Lists.newArrayList();

  public Collection<N> getModifiedNodes() {
    return modifiedNodes;
  }

  public List<N> getRemovedNodes() {
    return removedNodes;
  }
}
