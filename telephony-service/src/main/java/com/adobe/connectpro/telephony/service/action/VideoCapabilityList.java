/*
 * Answers a request for the bridge's video settings. It walks the adaptor's capability list and
 * copies the video options, default option values and enabled options of an enabled video
 * end-point capability into the response map. The connection and request params are never read.
 */
package com.adobe.connectpro.telephony.service.action;

import com.adobe.connectpro.telephony.adaptor.AdaptorException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.Capability;
import com.adobe.connectpro.telephony.service.prefs.capabilities.VideoEndPointCapability;
import com.adobe.connectpro.telephony.service.rtmp.RTMPConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCapabilityList implements TelephonyAction {

	@Override
	public Map<String, Object> execute(RTMPConnection rtmpConn,
			AdaptorInstanceHandler adaptorInstanceHandler, Map<String, Object> params)
			throws AdaptorException {

		AdaptorCapabilities capabilities = adaptorInstanceHandler.getAdaptorCapabilities();
		Map<String, Object> responseMap = new HashMap<String, Object>();
		// With no capabilities at all, the response is an empty map.
		if (capabilities != null) {
			// The list must not be null, because the loop iterates it directly.
			List<Capability> bridgeCapabilityList = capabilities.getBridgeCapabilites();
			for (Capability cap : bridgeCapabilityList) {
				// Null entries are skipped, so they never reach the isEnabled call.
				if (cap == null)
					continue;
				if (cap.isEnabled()) {
					// Only enabled video end-point capabilities add entries. If several are
					// enabled, the last one in list order overwrites the earlier ones.
					if (cap instanceof VideoEndPointCapability) {
						VideoEndPointCapability videoCapability = (VideoEndPointCapability) cap;
						responseMap.put("video-options", videoCapability.getVideoOptions());
						responseMap.put("default-option-values", videoCapability.getDefaultOptionValues());
						responseMap.put("enabled-options", videoCapability.getEnabledOptions());
						
					}
				}

			}
		}

		// With no enabled video end-point capability in the list, this map is empty, just as when
		// there are no capabilities.
		return responseMap;
	}

}
