/*
 * Holds one record of five values about a tenant, a ticket and a source, created only through the
 * nested fluent builder. Values are fixed at construction: there are no setters, only getters.
 * Callers outside the package chain builder(), the field setters and build(), since both
 * constructors are package-private.
 */
package com.calnelor.elephant.image.core.facade.application.collect.task.pl;

public class CheckTicketException {

  private  long tenantId;
  private  String tenantCode;
  private  long ticketId;
  private  String ticketCode;
  private  String source;

  /**
   * Package-private, so code outside this package must go through builder() to get an instance.
   */
  CheckTicketException(long tenantId, String tenantCode,
      long ticketId, String ticketCode, String source) {
    this.tenantId = tenantId;
    this.tenantCode = tenantCode;
    this.ticketId = ticketId;
    this.ticketCode = ticketCode;
    this.source = source;
  }

  /**
   * Each call returns a fresh builder whose ids start at 0 and whose strings start as null.
   */
  public static CheckTicketExceptionBuilder builder(){
    return new CheckTicketExceptionBuilder();
  }

  public long getTenantId() {
    return tenantId;
  }

  public String getTenantCode() {
    return tenantCode;
  }

  public long getTicketId() {
    return ticketId;
  }

  public String getTicketCode() {
    return ticketCode;
  }

  public String getSource() {
    return source;
  }

  /**
   * Setters return this so calls chain, and any field left unset reaches the record as 0 or null.
   * build() may be called repeatedly, each time creating a new record from the builder's current
   * values.
   */
  public static class CheckTicketExceptionBuilder{

    private long tenantId;
    private String tenantCode;
    private long ticketId;
    private String ticketCode;
    private String source;

    CheckTicketExceptionBuilder(){

    }
    public CheckTicketExceptionBuilder tenantId(long tenantId){
      this.tenantId = tenantId;
      return this;
    }

    public CheckTicketExceptionBuilder tenantCode(String tenantCode){
      this.tenantCode = tenantCode;
      return this;
    }

    public CheckTicketExceptionBuilder ticketId(long ticketId){
      this.ticketId = ticketId;
      return this;
    }

    public CheckTicketExceptionBuilder ticketCode(String ticketCode){
      this.ticketCode = ticketCode;
      return this;
    }

    public CheckTicketExceptionBuilder source(String source){
      this.source = source;
      return this;
    }

    public CheckTicketException build(){
      return new CheckTicketException( tenantId, tenantCode, ticketId,
            ticketCode,  source);
    }

    /**
     * Reports the builder's current, possibly partial, values; a null string appears as "null".
     */
    @Override
    public String toString() {
      return "CheckTicketException.CheckTicketExceptionBuilder(tenantId=" + this.tenantId + ", tenantCode=" + this.tenantCode + ", ticketId=" + this.ticketId + ", ticketCode=" + this.ticketCode + ", source=" + this.source + ")";
    }
  }

}
