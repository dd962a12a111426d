/*
 * Collects dial-in entries from Dialin children as description-plus-number strings and a Url from
 * a More child. Any other child name makes construction fail.
 */
package com.adobe.connectpro.telephony.service.prefs.capabilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class MultipleDialinNumbersCapability extends Capability {

	private List<String> m_dialins = new ArrayList<String>();
	private String m_moreText = "";
	
	public MultipleDialinNumbersCapability(Element element) throws Exception{
		super(element);
		for (Object elementChild : element.getChildren()) {
			Element childElement = (Element)elementChild;
			if (childElement.getName().equalsIgnoreCase("Dialin")) {
				String dialin = ""; 
				// With Description "Toll" and Number "123" the entry is "Toll 123"; without a
				// Description it is just "123".
				if(childElement.getChildText("Description")!=null)
					dialin = ""+childElement.getChildText("Description")+' '; 
				dialin = dialin + childElement.getChildText("Number");
				m_dialins.add(dialin);
			}
			else{
				// A More child must have a non-empty Url or construction throws, and with several
				// More children the last Url is kept. Child names are matched ignoring case.
				if (childElement.getName().equalsIgnoreCase("More")) {
					String url = childElement.getChildText("Url");
						if(url==null || url.equals(""))
							throw new IllegalArgumentException("missing content");
						else
							m_moreText = url;
				}
				else
					throw new IllegalArgumentException("invalid childname:" + childElement.getName());
				}
			}
	}

	public List<String> getDialins() {
		return m_dialins;
	}
	
	public String getMoreText(){
		return m_moreText;
	}
}
