/*
 * Rebuilds the raw XML of an IQ's query element from pull-parser events and returns it as a
 * FeedIQ. Start tags, attributes, text and end tags are appended to one buffer as they arrive,
 * with text and attribute values escaped again for XML. When the closing query tag is reached, the
 * buffer becomes the FeedIQ's XML and parsing stops there.
 */
package com.rentedex.uc.bean;

import com.rentedex.uc.commmon.StringUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class FeedIQProvider implements IQProvider {
	@Override
	public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
		boolean done = false;
		StringBuffer buffer = new StringBuffer();
		FeedIQ feedIQ = null;
		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String name = xmlPullParser.getName();
				buffer.append("<").append(name);
				// The query tag creates the FeedIQ and writes its namespace back as an xmlns
				// attribute, since the pull parser reports the namespace apart from the
				// attributes.
				if ("query".equalsIgnoreCase(xmlPullParser.getName())) {
					feedIQ = new FeedIQ();
					buffer.append(" xmlns=\"").append(xmlPullParser.getNamespace()).append("\"");
					feedIQ.setNameSpace(xmlPullParser.getNamespace());
				}
				if ("organization".equalsIgnoreCase(xmlPullParser.getName())) {
					buffer.append(" xmlns=\"").append(xmlPullParser.getNamespace()).append("\"");
					feedIQ.setNameSpace(xmlPullParser.getNamespace());
				}
				int size = xmlPullParser.getAttributeCount();
				for (int i = 0; i < size; i++) {
					String attrName = xmlPullParser.getAttributeName(i);
					String attrValue = xmlPullParser.getAttributeValue(i);
					// Blank values are written as empty attributes rather than escaped.
					if (StringUtils.isBlank(attrValue))
						attrValue = "";
					else
						attrValue = org.jivesoftware.smack.util.StringUtils.escapeForXML(xmlPullParser.getAttributeValue(i));
					buffer.append(" ").append(attrName).append("=\"").append(attrValue).append("\"");
				}
				buffer.append(">");
				break;
			case XmlPullParser.END_TAG:
				buffer.append("</" + xmlPullParser.getName() + ">");
				if ("query".equalsIgnoreCase(xmlPullParser.getName())) {
					feedIQ.setXML(buffer.toString().trim());
					done = true;
				}
				break;
			case XmlPullParser.TEXT:
				buffer.append(org.jivesoftware.smack.util.StringUtils.escapeForXML(xmlPullParser.getText()));
				break;
			default:
				break;
			}
			if (done) {
				return feedIQ;
			}
			eventType = xmlPullParser.next();
		}
		// Reached only if the document ends before a closing query tag.
		return null;
	}

}
