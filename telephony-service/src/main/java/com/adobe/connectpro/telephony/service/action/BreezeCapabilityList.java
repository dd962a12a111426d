/*
 * Builds a flat map of the adaptor's Breeze-side capabilities keyed by capability id and places it
 * under "breeze-capabilities" in the reply. A number-mask capability contributes its value. Every
 * other capability contributes its enabled flag, and the entries of its children map are merged in
 * at the same level. With no capabilities loaded, the reply is empty.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.BreezeNumberMaskCapability;
import com.adobe.connectpro.telephony.service.prefs.capabilities.Capability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BreezeCapabilityList implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		if(capabilities != null) {
			Map<String, Object> capabilityInfo = new HashMap<String, Object>();
			List<Capability> breezeCapabilityList = capabilities.getBreezeCapabilites();
			for(Capability breezeCapability : breezeCapabilityList) {
				if(breezeCapability !=null) {
					if(breezeCapability instanceof BreezeNumberMaskCapability) {
						capabilityInfo.put(breezeCapability.getID(), ((BreezeNumberMaskCapability)breezeCapability).getValue());
					} else {
						capabilityInfo.put(breezeCapability.getID(), new Boolean(breezeCapability.isEnabled()));
						Map<String, Object> childrenCapabilities = breezeCapability.getChildrenCapabilites();
						if(childrenCapabilities != null) {
							// Children entries share one flat map with the top-level ids. A child
							// key equal to an id already present, or to a later capability's id,
							// keeps whichever value is put last.
							capabilityInfo.putAll(childrenCapabilities);
						}
					}
				}
			}
			responseMap.put("breeze-capabilities", capabilityInfo);
		}
		return responseMap;
	}
}
