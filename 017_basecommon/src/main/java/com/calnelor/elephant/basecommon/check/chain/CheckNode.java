/*
 * Holds one step of a check chain: its check type and the code of the element that follows; the
 * no-argument form leaves all fields unset, as END uses it.
 */
package com.calnelor.elephant.basecommon.check.chain;

public class CheckNode extends CheckElement{

    private String checkType;

    private String next;

    public CheckNode(){

    }

    public CheckNode(String code, String checkType, String next){
        this.setCode(code);
        this.checkType = checkType;
        this.next = next;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

}
