/*
 * Describes relations between metadata entities. Each constant names the relation field and its id
 * path, and gives the main and related entity codes from EntityMeta. It also holds the cardinality
 * from the main side and its reverse.
 */
package com.calnelor.elephant.image.core.business.enums;

import com.calnelor.imagesaas.metadata.EntityMeta;

public enum RelEnum {

    TICKET_DETAIL("items","items.id",
            EntityMeta.TicketPlane.code(),EntityMeta.TicketPlaneDetail.code(), Releation.OTM, Releation.MTO),
    IMAGE_TICKET("imageOTMTicket","imageOTMTicket.id",
             EntityMeta.Image.code(),EntityMeta.Ticket.code(), Releation.OTM, Releation.MTO),
    TICKET_TICKET("ticketOTMTicket","ticketOTMTicket.id",
             EntityMeta.Ticket.code(),EntityMeta.Ticket.code(), Releation.OTM, Releation.MTO),
    API_ERRORCODE_RELATION("_apiErrorCodesRelation","apiErrorCodesRelation.id", EntityMeta.ProjectApi.code(), EntityMeta.ApiErrorCode.code(), Releation.OTM, Releation.MTO),
    TICKET_ORGINFO("area","area.id", EntityMeta.Ticket.code(), EntityMeta.OrgInfo.code(),Releation.MTO, Releation.MTO),
    /**
     * This shares the rel name area with TICKET_ORGINFO, so rel alone does not identify a
     * constant; mainEntity tells them apart.
     */
    BACKLOG_ORGINFO("area","area.id", EntityMeta.BackLog.code(), EntityMeta.OrgInfo.code(),Releation.MTO, Releation.MTO)
    ;

    public enum Releation {
        OTO,
        MTO,
        OTM
    }

    private String rel;
    private String relId;
    private String mainEntity;
    private String relEntity;
    private Releation releation;
    /**
     * Cardinality from the related entity back to the main one. For example, IMAGE_TICKET is OTM
     * from Image and MTO in reverse.
     */
    private Releation reversed;


    RelEnum(String rel, String relId, String mainEntity, String relEntity, Releation releation, Releation reversed) {
        this.rel = rel;
        this.relId = relId;
        this.mainEntity = mainEntity;
        this.relEntity = relEntity;
        this.releation = releation;
        this.reversed = reversed;
    }


    /**
     * Prefixes the field with the relation name, so TICKET_DETAIL.relField("name") gives
     * "items.name". relId is stored on its own: for API_ERRORCODE_RELATION, relField("id") gives
     * "_apiErrorCodesRelation.id", which differs from relId.
     */
    public String relField(String field){
        return rel+"."+field;
    }

    public String getRel() {
        return rel;
    }

    public String getRelId() {
        return relId;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public String getRelEntity() {
        return relEntity;
    }

    public Releation getReleation() {
        return releation;
    }

    public Releation getReversed() {
        return reversed;
    }
}
