/*
 * Builds a query condition through a fluent chain. attr starts a new Cond for an attribute name
 * and appends it to the builder's node list. An operator method then sets that Cond's Opt and
 * wraps its operands in an array. and(String) starts a further Cond and records an AND Link from
 * the previous Cond to the new one. The builder's cond field is shared state: every operator
 * method writes into the most recently started Cond. For example,
 * Cnd.attr("a").eq(1).and("b").gt(2) leaves nodes as [Cond a, Cond b, Link(a, AND, b)].
 */
package com.calnelor.elephant.basecommon.condition;

import java.util.ArrayList;
import java.util.List;

public class Test {

    interface Node {
    }

    enum Rel {
        AND, OR
    }

    /**
     * Both ends are typed as Node, so either side may be a Cond or another Link.
     */
    static class Link implements Node {
        Node pre;
        Rel rel;
        Node next;

        public Link(Node pre, Rel rel, Node next) {
            this.pre = pre;
            this.rel = rel;
            this.next = next;
        }
    }

    enum Opt {
        EQ, NE, LT, LE, GT, GE, BETWEEN, NOT_BETWEEN, LIKE, NOT_LIKE, IN, NOT_IN, NULL, NOT_NULL;
    }

    static class Cond implements Node{
        private String attr;
        private Opt opt;
        /**
         * Holds one element for single-operand operators and two for BETWEEN and NOT_BETWEEN, in
         * the order they were passed.
         */
        private Object[] vue;

        public Cond(String attr) {
            this.attr = attr;
        }
    }

    static class Cnd {
        static Builder attr(String attr) {
            return new Builder().attr(attr);
        }

        static class Builder {
            /**
             * Conditions appear in the order they were started, and each Link is appended right
             * after the Cond it ends with.
             */
            private List<Node> nodes = new ArrayList<>();
            /**
             * Stays null until attr runs; every operator method dereferences it, so attr must come
             * first.
             */
            private Cond cond;

            public Cond getCond() {
                return cond;
            }

            /**
             * A repeat call replaces cond, but the earlier Cond stays in nodes.
             */
            Builder attr(String attr) {
                cond = new Cond(attr);
                nodes.add(cond);
                return this;
            }

            /**
             * Operator methods overwrite opt and vue, so when two are chained on one Cond the last
             * one wins.
             */
            Builder eq(Object vue) {
                cond.opt = Opt.EQ;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder ne(Object vue) {
                cond.opt = Opt.NE;
                cond.vue = new Object[]{vue};
                return this;
            }
            Builder lt(Object vue) {
                cond.opt = Opt.LT;
                cond.vue = new Object[]{vue};
                return this;
            }
            Builder le(Object vue) {
                cond.opt = Opt.LE;
                cond.vue = new Object[]{vue};
                return this;
            }
            Builder gt(Object vue) {
                cond.opt = Opt.GT;
                cond.vue = new Object[]{vue};
                return this;
            }
            Builder ge(Object vue) {
                cond.opt = Opt.GE;
                cond.vue = new Object[]{vue};
                return this;
            }
            Builder between(Object vue1, Object vue2) {
                cond.opt = Opt.BETWEEN;
                cond.vue = new Object[]{vue1, vue2};
                return this;
            }

            Builder notBetween(Object vue1, Object vue2) {
                cond.opt = Opt.NOT_BETWEEN;
                cond.vue = new Object[]{vue1, vue2};
                return this;
            }

            Builder like(Object vue) {
                cond.opt = Opt.LIKE;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder notLike(Object vue) {
                cond.opt = Opt.NOT_LIKE;
                cond.vue = new Object[]{vue};
                return this;
            }

            /**
             * The whole argument becomes the single element vue[0], so a collection passed here is
             * not spread out.
             */
            Builder in(Object vue) {
                cond.opt = Opt.IN;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder notIn(Object vue) {
                cond.opt = Opt.NOT_IN;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder isNull(Object vue) {
                cond.opt = Opt.NULL;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder isNotNull(Object vue) {
                cond.opt = Opt.NOT_NULL;
                cond.vue = new Object[]{vue};
                return this;
            }

            Builder and(String attr) {
                // Captured before attr replaces cond; it is null if no attr came first.
                Cond pre = this.cond;
                this.attr(attr);
                Cond next = this.cond;
                Link link = new Link(pre, Rel.AND, next);
                this.nodes.add(link);
                return this;
            }

            Builder and(Builder node) {
                return this;
            }
        }
    }
}
