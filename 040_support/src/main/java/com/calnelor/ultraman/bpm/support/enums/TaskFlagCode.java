/*
 * Gives each task state an integer flag and turns a possibly null flag back into its state.
 */
package com.calnelor.ultraman.bpm.support.enums;

public enum  TaskFlagCode {

    TASK_NOT_START(0),
    TASK_RUNNING(1),
    TASK_END(2),
    TASK_FAILED(3),
    TASK_TIME_OUT(4),
    TASK_ERROR(5),
    TASK_RETRY(6)
    ,
    ;

    private int code;

    TaskFlagCode(int code){
        this.code = code;
    }

    public int getCode(){
        return  this.code;
    }

    public void setCode(int code){
        this.code = code;
    }

    /**
     * The null check comes first because the comparison unboxes the flag; 6 gives TASK_RETRY, and
     * any value outside 0 to 6 gives null.
     */
    public static TaskFlagCode codeToEnum(Integer flag){
        if (null != flag) {
            for (TaskFlagCode flagCode : TaskFlagCode.values()) {
                if (flagCode.getCode() == flag){
                    return flagCode;
                }
            }
        }
        return null;
    }

}
