/*
 * Maps BPM node kinds to a string code and label, and turns a numeric position back into a node
 * kind.
 */
package com.calnelor.ultraman.bpm.support.enums;

/**
 *  BPM 类型枚举
 **/
public enum BpmNodeType {

    UN_KNOW("0","unKnow"),
    TASK("1","task"),
    GATEWAY("2","gateway")
    ,EVENT("3","event")
    ;

    private String code;
    private String message;

    BpmNodeType(String code,String message){
        this.code = code;
        this.message = message;
    }

    public String getCode(){
        return code;
    }
    public String getMessage(){
        return message;
    }

    /**
     * Matches on declaration position, not on code, so 2 gives GATEWAY and 7 or -1 gives UN_KNOW;
     * reordering the constants changes the result.
     */
    public static BpmNodeType instance(int ordinal){
        for (BpmNodeType bpmNodeType : BpmNodeType.values()) {
            if (bpmNodeType.ordinal()==ordinal){
                return bpmNodeType;
            }
        }
        return UN_KNOW;
    }
}
