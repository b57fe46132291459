/*
 * Applies a lend or a return to one node of a voucher tree. The tree is held as a flat list whose
 * nodes carry nested-set left and right values. lend and revert first find the target in the list
 * and set its status, then optionally push the same status down to every descendant. Last, they
 * walk the ancestors nearest first and decide each one's situation from its direct children. The
 * electronic flag picks which pair of fields, electronic or paper, is read and written throughout,
 * and every node whose fields are set is appended to the caller's changes list.
 */
package com.calnelor.elephant.archives.core.business.entity.voucher;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class VoucherTreeNode<N extends VoucherNode> {

	/**
	 * Held by reference, not copied: lend and revert mutate its elements in place, so the caller's
	 * list reflects every change.
	 */
	private final List<N> nodeList;

	public VoucherTreeNode(List<N> voucherNodes) {
		nodeList = voucherNodes;
	}

	/**
	 * Dispatches on isLend; neither path clears changes, so calls sharing one list can record the
	 * same node more than once.
	 */
	public void lendOrRevert(boolean isLend, N node, List<N> changes, boolean withSubNodes, boolean electronic) {
		if (isLend) {
			lend(node, changes, withSubNodes, electronic);
		} else {
			revert(node, changes, withSubNodes, electronic);
		}
	}

	/**
	 * Looks up the node by entity id among those currently borrowed; if it is absent or not
	 * borrowed, this returns without adding to changes. The list's own element is updated, not the
	 * passed node, so node only needs a matching entity id.
	 */
	public void revert(N node, List<N> changes, boolean withSubNodes, boolean electronic) {
		Optional<N> nodeOptional = nodeList.stream()
				.filter(n -> n.getEntityId().equals(node.getEntityId()))
				.filter(n -> electronic ? VoucherHelp.statusIsBorrow(n) : VoucherHelp.paperStatusIsBorrow(n))
				.findAny();
		if (!nodeOptional.isPresent()) {
			return;
		}
		N curNode = nodeOptional
				.map(n -> {
					this.setNodeBorrowInfo(n, BorrowStatus._0, BorrowSituation.NOT, electronic);
					return n;
				})
				.orElseThrow(() -> new BusinessException("归还节点:" + node.getEntityId() + "无效"));
		changes.add(curNode);
		// 借阅本节点下面借阅状态节点修改为未借出
		if (withSubNodes) {
			// getChildNodes returns every descendant, not only direct children, so the whole
			// subtree is returned; nodes already not borrowed are skipped and kept out of changes.
			List<N> subNodes = getChildNodes(curNode, false);
			if (CollectionUtils.isNotEmpty(subNodes)) {
				List<N> borrowSubNodes = subNodes.stream()
						.filter(n -> electronic ? VoucherHelp.statusIsBorrow(n) : VoucherHelp.paperStatusIsBorrow(n))
						.collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(borrowSubNodes)) {
					borrowSubNodes.forEach(n -> setNodeBorrowInfo(n, BorrowStatus._0, BorrowSituation.NOT, electronic));
					changes.addAll(borrowSubNodes);
				}
			}
		}
		// 自下而上逐级调整父节点
		List<N> parentNodes = getParentNodes(curNode, false, Comparator.comparing(VoucherNode::getLeftValue).reversed());
		if (CollectionUtils.isNotEmpty(parentNodes)) {
			for (N parentNode : parentNodes) {
				List<N> level1SubNodes = nodeList.stream()
						.filter(n -> n.getParentId().equals(parentNode.getEntityId()))
						.collect(Collectors.toList());
				boolean exitsBorrowNode = electronic ?
						level1SubNodes.stream().anyMatch(VoucherHelp::statusIsBorrow) :
						level1SubNodes.stream().anyMatch(VoucherHelp::paperStatusIsBorrow);
				// Any borrowed direct child makes the parent PART with status 0; a parent already
				// PART is left untouched and not added to changes.
				if (exitsBorrowNode) {
					if (!isPartBorrow(electronic, parentNode)) {
						setNodeBorrowInfo(parentNode, BorrowStatus._0, BorrowSituation.PART, electronic);
						changes.add(parentNode);
					}
					continue;
				}
				// No direct child is borrowed: a parent whose own status is not 1 becomes NOT,
				// while one with status 1 keeps it and becomes PART unless it already is.
				boolean selfBorrow = electronic ? BorrowStatus._1.equals(parentNode.getBorrowStatus()) : BorrowStatus._1.equals(parentNode.getPaperBorrowStatus());
				if (!selfBorrow) {
					setNodeBorrowInfo(parentNode, BorrowStatus._0, BorrowSituation.NOT, electronic);
					changes.add(parentNode);
				} else if (!isPartBorrow(electronic, parentNode)) {
					setNodeBorrowInfo(parentNode, BorrowStatus._1, BorrowSituation.PART, electronic);
					changes.add(parentNode);
				}
			}
		}
	}

	/*
	 * 1、同级、父级和下级其他节点,已借出的不需要处理
	 * 2-1、本级节点需要修改为借出状态
	 * 2-2、子节点中未借出的变为借出状态
	 * 3、父节点呈现部分借出节点的传递，直到最上级
	 */
	public void lend(N node, List<N> changes, boolean withSubNodes, boolean electronic) {
		// Only a node found not lent is processed; an already-lent or unknown id returns at once.
		Optional<N> nodeOptional = nodeList.stream()
				.filter(n -> n.getEntityId().equals(node.getEntityId()))
				.filter(n -> electronic ? VoucherHelp.statusNotBorrow(n) : VoucherHelp.paperStatusNotBorrow(n))
				.findAny();
		if (!nodeOptional.isPresent()) {
			return;
		}
		N curNode = nodeOptional
				.map(n -> {
					setNodeBorrowInfo(n, BorrowStatus._1, BorrowSituation.ALL, electronic);
					return n;
				})
				.orElseThrow(() -> new BusinessException("借出节点:" + node.getEntityId() + "无效"));
		changes.add(curNode);
		// 本节点下面未借出状态节点修改为借出
		if (withSubNodes) {
			List<N> subNodes = getChildNodes(curNode, false);
			if (CollectionUtils.isNotEmpty(subNodes)) {
				List<N> notBorrowSubNodes = subNodes.stream()
						.filter(n -> electronic ? VoucherHelp.statusNotBorrow(n) : VoucherHelp.paperStatusNotBorrow(n))
						.collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(notBorrowSubNodes)) {
					notBorrowSubNodes.forEach(n -> setNodeBorrowInfo(n, BorrowStatus._1, BorrowSituation.ALL, electronic));
					changes.addAll(notBorrowSubNodes);
				}
			}
		}
		// 自下而上逐级调整父节点
		List<N> parentNodes = getParentNodes(curNode, false, Comparator.comparing(VoucherNode::getLeftValue).reversed());
		if (CollectionUtils.isNotEmpty(parentNodes)) {
			for (N parentNode : parentNodes) {
				// 父节点的直接子节点
				List<N> level1SubNodes = nodeList.stream()
						.filter(n -> n.getParentId().equals(parentNode.getEntityId()))
						.collect(Collectors.toList());
				boolean exitsNotBorrowNode = electronic ?
						level1SubNodes.stream().anyMatch(VoucherHelp::statusNotBorrow) :
						level1SubNodes.stream().anyMatch(VoucherHelp::paperStatusNotBorrow);
				// Any direct child still not lent means the parent can only be PART with status 0,
				// and an existing PART is left as it is.
				if (exitsNotBorrowNode) {
					if (!isPartBorrow(electronic, parentNode)) {
						setNodeBorrowInfo(parentNode, BorrowStatus._0, BorrowSituation.PART, electronic);
						changes.add(parentNode);
					}
					continue;
				}
				// 全部子级已借出
				boolean selfBorrow = electronic ? BorrowStatus._1.equals(parentNode.getBorrowStatus()) : BorrowStatus._1.equals(parentNode.getPaperBorrowStatus());
				// With every direct child lent, the parent becomes ALL only if its own status is
				// already 1; otherwise it is marked PART with status 0.
				if (selfBorrow) {
					setNodeBorrowInfo(parentNode, BorrowStatus._1, BorrowSituation.ALL, electronic);
					changes.add(parentNode);
				} else if (!isPartBorrow(electronic, parentNode)) {
					setNodeBorrowInfo(parentNode, BorrowStatus._0, BorrowSituation.PART, electronic);
					changes.add(parentNode);
				}
			}
		}
	}

	/**
	 * Writes only the electronic pair or only the paper pair, so one borrow track never changes
	 * the other here.
	 */
	private void setNodeBorrowInfo(VoucherNode node, BorrowStatus borrowStatus, BorrowSituation borrowSituation, boolean electronic) {
		if (electronic) {
			node.borrowStatus(borrowStatus);
			node.borrowSituation(borrowSituation);
		} else {
			node.paperBorrowStatus(borrowStatus);
			node.paperBorrowSituation(borrowSituation);
		}
	}

	private boolean isPartBorrow(boolean electronic, N node) {
		return electronic ?
				BorrowSituation.PART.equals(node.getBorrowSituation()) :
				BorrowSituation.PART.equals(node.getPaperBorrowSituation());
	}

	/**
	 * Nested-set containment: a descendant's left and right lie strictly inside the node's, and
	 * includeSelf makes the bounds inclusive so the node matches itself. For A (2,7), B (3,4)
	 * qualifies and root (1,10) does not.
	 */
	private List<N> getChildNodes(N node, boolean includeSelf) {
		Predicate<VoucherNode> predicate = includeSelf ?
				n -> n.getLeftValue() >= node.getLeftValue() && n.getRightValue() <= node.getRightValue() :
				n -> n.getLeftValue() > node.getLeftValue() && n.getRightValue() < node.getRightValue();
		return nodeList.stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * Ancestors are the nodes whose range encloses this one; the comparator alone sets the order,
	 * and lend and revert pass descending left value to go bottom-up.
	 */
	private List<N> getParentNodes(N node, boolean includeSelf, Comparator<? super N> comparator) {
		Predicate<VoucherNode> predicate = includeSelf ?
				n -> n.getLeftValue() <= node.getLeftValue() && n.getRightValue() >= node.getRightValue() :
				n -> n.getLeftValue() < node.getLeftValue() && n.getRightValue() > node.getRightValue();
		return nodeList.stream().filter(predicate).sorted(comparator).collect(Collectors.toList());
	}
}
