/*
 * Static helpers that find root vouchers in a flat node list and classify a node's borrow state. A
 * node whose left value is 1 counts as a root, and a null borrow field counts as not borrowed.
 */
package com.calnelor.elephant.archives.core.business.entity.voucher;

import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.BorrowStatus;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class VoucherHelp {

    public static <N extends VoucherNode> Optional<N> getRootVoucher(List<N> nodes) {
        // Returns the first root in list order. Each node needs a non-null left value, because
        // equals is called on it.
        return nodes.stream().filter(n -> n.getLeftValue().equals(1L)).findFirst();
    }

    public static <N extends VoucherNode> List<N> getRootVouchers(List<N> nodes) {
        // Returns every root, which suits a list that holds several separate trees.
        return nodes.stream().filter(n -> n.getLeftValue().equals(1L)).collect(Collectors.toList());
    }

    public static <N extends VoucherNode> boolean situationNotBorrow(N node) {
        return null == node.getBorrowSituation() || BorrowSituation.NOT.equals(node.getBorrowSituation());
    }

    public static <N extends VoucherNode> boolean statusNotBorrow(N node) {
        // A null status and _0 both count as not borrowed, so statusNotBorrow and statusIsBorrow
        // can both be false for any other status.
        return null == node.getBorrowStatus() || BorrowStatus._0.equals(node.getBorrowStatus());
    }

    public static <N extends VoucherNode> boolean paperStatusNotBorrow(N node) {
        return null == node.getPaperBorrowStatus() || BorrowStatus._0.equals(node.getPaperBorrowStatus());
    }

    public static <N extends VoucherNode> boolean statusIsBorrow(N node) {
        // Only _1 counts as borrowed, so a null status returns false here and true in
        // statusNotBorrow.
        return BorrowStatus._1.equals(node.getBorrowStatus());
    }

    public static <N extends VoucherNode> boolean paperStatusIsBorrow(N node) {
        return BorrowStatus._1.equals(node.getPaperBorrowStatus());
    }

    private VoucherHelp() {
        // Throwing here also blocks creation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
