package com.mellador.inappsdk.data.bean;

/**
 * One analytics event; EventReporter sets its fields by name.
 */
public class Event {
    /**
     * Field names must stay as they are, since EventReporter sets them by name.
     */
    public String act;
    public String wds;
    public String t;
    public String pdi;
    public String pdt;
    public String pdn;
    public String tab1;
    public String odn;
}
