package com.cynovan.util.web.taglib.misc;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Parent of IfConditionTag, IfThenTag and IfElseTag. The condition tag sets the condition; the
 * then and else tags, which must follow it, print their bodies when it is true or false.
 */
public class IfTag extends TagSupport {

    private boolean condition = false;
    private boolean conditionSet = false;

    public int doStartTag() {
        // Both flags are reset on each start because a container may reuse a tag instance, and a
        // condition left from the last use would leak in.
        condition = false;
        conditionSet = false;
        return EVAL_BODY_INCLUDE;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
        conditionSet = true;
    }

    public boolean getCondition() {
        return condition;
    }

    /**
     * This stays false until setCondition is called, which lets a caller tell an unset condition
     * from a false one.
     */
    public boolean hasCondition() {
        return conditionSet;
    }
}
