/*
 * Holds one setting read from an element: its id attribute and its text, with ${app.root} replaced
 * by the application root at construction. A value given later through setValue is stored without
 * that substitution.
 */
package com.adobe.connectpro.telephony.service.prefs;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.global.GlobalSettings;

import org.jdom.Element;

public class Setting {
	
	private String m_id;
	private String m_value;
	
	public Setting(Element setting) throws InitException {
		
		m_id = setting.getAttributeValue("id");
		m_value = setting.getText();
		if(m_value.contains("${app.root}")) {
			m_value = m_value.replace("${app.root}", GlobalSettings.getInstance().applicationRoot);
		}
	}
	
	public String getID(){
	
		return m_id;
	}
	
	public String getValue(){
		
		return m_value;
	}
	
	public void setValue(String value){
		
		m_value = value;
	}

}
