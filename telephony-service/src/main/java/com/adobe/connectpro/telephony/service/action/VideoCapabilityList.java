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
			AdaptorInstanceHandler adaptor, Map<String, Object> params)
			throws AdaptorException {

		AdaptorCapabilities caps = adaptor.getAdaptorCapabilities();
		Map<String, Object> responseList = new HashMap<String, Object>();
		// With no capabilities at all, the response is an empty map.
		if (caps != null) {
			List<Capability> bcaps = caps.getBridgeCapabilites();
			for (Capability cap : bcaps) {
				if (cap == null)
					continue;
				if ((cap).isEnabled()) {
					// Only enabled video end-point capabilities add entries. If several are
					// enabled, the last one in list order overwrites the earlier ones.
					if (cap instanceof VideoEndPointCapability) {
						VideoEndPointCapability vecap = (VideoEndPointCapability) cap;
						responseList.put("video-options", vecap.getVideoOptions());
						responseList.put("default-option-values", vecap.getDefaultOptionValues());
						responseList.put("enabled-options", vecap.getEnabledOptions());
						
					}
				}

			}
		}

		return responseList;
	}

}
