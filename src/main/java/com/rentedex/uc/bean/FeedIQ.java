/*
 * IQ packet whose child element is a prebuilt XML string, returned unchanged by
 * getChildElementXML, plus the namespace recorded when FeedIQProvider builds it.
 */
package com.rentedex.uc.bean;

import org.jivesoftware.smack.packet.IQ;

public class FeedIQ extends IQ {
    private String xml;

    private String nameSpace;

    public FeedIQ() {
        super();
    }

    public FeedIQ(String xml) {
        this.xml = xml;
    }

    @Override
    public String getChildElementXML() {
        return xml;
    }

    public void setXML(String xml) {
        this.xml = xml;

    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

}
