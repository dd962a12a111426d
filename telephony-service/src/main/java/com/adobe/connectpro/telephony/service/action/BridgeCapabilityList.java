/*
 * Reports every bridge capability of the adaptor as an id-to-value map under
 * "bridge-capabilities", together with a fixed adaptor version string. A number-hint-format
 * capability reports its format string. All others report their enabled flag, so disabled
 * capabilities appear too, with false.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.Capability;
import com.adobe.connectpro.telephony.service.prefs.capabilities.NumberHintFormatCapability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeCapabilityList implements TelephonyAction {
	
	@Override
	public Map<String,Object> execute(RTMPConnection rtmpConnection, AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> parameters) throws AdaptorException {
		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		if(capabilities != null) {
			Map<String, Object> capabilityInfo = new HashMap<String, Object>();
			List<Capability> bridgeCapabilityList = capabilities.getBridgeCapabilites();
			// Null list entries are skipped, and a duplicate id keeps the value of the last entry
			// in list order.
			for(Capability bridgeCapability : bridgeCapabilityList) {
				if(bridgeCapability !=null) {
					if(bridgeCapability instanceof NumberHintFormatCapability) {
						// Unlike the Breeze list, no children capabilities are merged here; only
						// top-level ids appear in the map.
						capabilityInfo.put(bridgeCapability.getID(), new String(((NumberHintFormatCapability)bridgeCapability).getValue()));
					} else {
						capabilityInfo.put(bridgeCapability.getID(), new Boolean(bridgeCapability.isEnabled()));
					}
				}
			}
			responseMap.put("bridge-capabilities", capabilityInfo);
			// The adaptor version is hardcoded
			responseMap.put("adaptor-version", "adaptor-version-2");
		}
		return responseMap;
	}
}
