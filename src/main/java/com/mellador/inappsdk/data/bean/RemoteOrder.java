package com.mellador.inappsdk.data.bean;

/**
 * An order as the server returns it.
 */
public class RemoteOrder {
    /**
     * Gson fills this field by name, so it must match the server's key.
     */
    public String order_no;
}
