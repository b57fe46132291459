/*
 * Walks a graph of checks one step per call: nextNode returns the next CheckNode, either by
 * following the current node's next code or, for a CheckCondition, by evaluating its SpEL
 * expression with the params bound as #params and looking the resulting code up in elements. The
 * position is kept in current, so calls must be made in sequence and one instance serves one walk.
 * The codes "end", "" and null all resolve to the shared END node.
 */
package com.calnelor.elephant.basecommon.check.chain;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * @Description 执行链
 */

public class CheckChain implements Serializable {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private ExpressionParser parser = new SpelExpressionParser();

    /**
     * Terminal node. Its next is null, and null maps back to END, so once END is reached every
     * later call returns END again.
     */
    public final static CheckNode END = new CheckNode();

    private String category;

    private Map<String, CheckElement> elements;

    private CheckElement start;

    private CheckElement current;

    public CheckChain(String category, Map<String, CheckElement> elements, CheckElement start) {
        this.category = category;
        // The caller's map is changed in place, so it must be mutable and accept a null key. A
        // HashMap does; a ConcurrentHashMap would throw on the put below.
        elements.put("end", END);
        elements.put("", END);
        elements.put(null, END);
        this.elements = elements;
        this.start = start;
    }

    public String getCategory() {
        return category;
    }

    /**
     * On the first call start is returned if it is a node. If it is a condition, conditions are
     * resolved, recursing where needed, until a node is reached.
     */
    public CheckNode nextNode(CheckParams checkParams) {
        //首次调用时从起始元素开始
        if (current == null) {
            current = start;
            if (current instanceof CheckNode) {
                return (CheckNode) current;
            }
        }
        String nextCode = null;
        if (current instanceof CheckNode) {
            //取当前节点指向的下一个元素
            nextCode = ((CheckNode) current).getNext();
            // A code that has no entry leaves current null and ends in the exception below.
            current = elements.get(nextCode);
        } else if (current instanceof CheckCondition) {
            //表达式
            String expression = ((CheckCondition) current).getExpression();
            try {
                EvaluationContext context = new StandardEvaluationContext();
                //对实体进行解析
                context.setVariable("params", checkParams);
                //得到下一个节点的code
                nextCode = parser.parseExpression(expression).getValue(context, String.class);
                current = elements.get(nextCode);
            } catch (Exception e) {
                logger.debug("规则异常,expression:{},entity:{},error:{}", expression, checkParams, e.getMessage());
                throw new ElephantException(e);
            }
        } else {
            //不应该会走到这里
            return END;
        }
        if (current == null) {
            throw new ElephantException(String.format("code:%s节点不存在", nextCode));
        }
        if (current instanceof CheckNode) {
            return (CheckNode) current;
        }
        // A condition may point at another condition, so resolution continues until a node is
        // found.
        return nextNode(checkParams);
    }
}
