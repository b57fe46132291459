package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;

/**
 * Element of the image open-API request or result lists that hold it.
 */
public class SaveSuccessfulTicketResultObj implements Serializable {
}
