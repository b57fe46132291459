/*
 * Gives each process state an integer flag and turns a stored flag back into its state.
 */
package com.calnelor.ultraman.bpm.support.enums;

public enum  ProcessFlagCode {


    PROCESS_EXCEPTION(0), //流程异常
    PROCESS_RUNNING(1),  //流程-进行中
    PROCESS_END(2),  //流程-结束
    PROCESS_FAILED(3), //流程-失败
    PROCESS_USER_CANCEL(4), //流程-用户取消
    PROCESS_ADMIN_CANCEL(5) //流程-管理员取消
    ,
    ;

    private int code;

    ProcessFlagCode(int code){
        this.code = code;
    }

    public int getCode(){
        return  this.code;
    }

    public void setCode(int code){
        this.code = code;
    }

    /**
     * Scans every state for an equal flag, so 4 gives PROCESS_USER_CANCEL, while any value outside
     * 0 to 5 gives null, which callers must handle.
     */
    public static ProcessFlagCode codeToEnum(int flag){
        for (ProcessFlagCode flagCode : ProcessFlagCode.values()) {
            if (flagCode.getCode() == flag){
                return flagCode;
            }
        }
        return null;
    }
}
