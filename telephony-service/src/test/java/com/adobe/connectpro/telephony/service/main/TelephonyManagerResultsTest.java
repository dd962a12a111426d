/*
 * Runs TelephonyManager.executeTelephonyaction for validate-profile against an adaptor put
 * straight into TelephonyManager's static handler map, and checks the XML results element it
 * builds. A good pin gives status ok, the numbers as repeated elements inside
 * conference-number-list, and the request's values under profile-values. A ValidateException from
 * the adaptor gives invalid-parameters with one invalid-field per field it names. A missing or
 * unknown adaptor-id ends in a StatusException rather than a results element.
 */
package com.adobe.connectpro.telephony.service.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adobe.connectpro.telephony.adaptor.ConferenceNumber;
import com.adobe.connectpro.telephony.adaptor.FailureCode;
import com.adobe.connectpro.telephony.adaptor.TelephonyAdaptor;
import com.adobe.connectpro.telephony.adaptor.ValidateException;
import com.adobe.connectpro.telephony.adaptor.impl.AdaptorInstanceHandler;
import com.adobe.connectpro.telephony.service.error.StatusException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

public class TelephonyManagerResultsTest {

	private static ConferenceNumber number(String location, String confNumber) {
		ConferenceNumber number = new ConferenceNumber();
		number.setLocation(location);
		number.setConfNumber(confNumber);
		return number;
	}

	/** An adaptor whose validateTelephonyProfile gives the numbers, or throws when the pin is bad. */
	private static void registerAdaptor(final List<ConferenceNumber> numbers) {
		// A dynamic proxy sends every TelephonyAdaptor method to this one handler, which reads the
		// first argument as the profile map; with pin "bad" it throws before the list is returned.
		TelephonyAdaptor adaptor = (TelephonyAdaptor) Proxy.newProxyInstance(TelephonyAdaptor.class.getClassLoader(),
				new Class<?>[] {TelephonyAdaptor.class}, (proxy, method, args) -> {
					Map<?, ?> profile = (Map<?, ?>) args[0];
					if ("bad".equals(profile.get("pin"))) {
						throw new ValidateException(FailureCode.TELEPHONY_INVALID_ARGUMENT, "bad", Arrays.asList("pin", "number"));
					}
					return numbers;
				});
		// The handler map is static, so this registration outlives the test unless the @After
		// method removes it; the first constructor argument is left null.
		TelephonyManager.m_adaptorInstanceHandlers.put("test-adaptor", new AdaptorInstanceHandler(null, adaptor));
	}

	@After
	public void unregister() {
		TelephonyManager.m_adaptorInstanceHandlers.remove("test-adaptor");
	}

	private static Map<String, Object> params(String pin) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("adaptor-id", "test-adaptor");
		params.put("pin", pin);
		return params;
	}

	@Test
	public void arraysBecomeRepeatedElements() throws Exception {
		registerAdaptor(Arrays.asList(number("Berlin", "+49 30 1"), number("Paris", "+33 1 2")));
		Element results = TelephonyManager.executeTelephonyaction("validate-profile", params("1234"));
		assertEquals("ok", results.getChild("status").getAttributeValue("code"));
		// Each ConferenceNumber becomes one conference-number element with location and
		// conference-number children: two numbers in, two elements out.
		List<?> numbers = results.getChild("conference-number-list").getChildren("conference-number");
		assertEquals(2, numbers.size());
		Element first = (Element) numbers.get(0);
		assertEquals("Berlin", first.getChildText("location"));
		assertEquals("+49 30 1", first.getChildText("conference-number"));
		assertEquals("1234", results.getChild("profile-values").getChildText("pin"));
	}

	@Test
	public void validationFailureListsInvalidFields() throws Exception {
		// No list is needed, because pin "bad" makes the proxy throw before it would return one.
		registerAdaptor(null);
		Element results = TelephonyManager.executeTelephonyaction("validate-profile", params("bad"));
		assertEquals("invalid-parameters", results.getChild("status").getAttributeValue("code"));
		List<?> fields = results.getChild("invalid-field-list").getChildren("invalid-field");
		assertEquals(2, fields.size());
		// Fields keep the order the exception gave them, pin then number, so index 1 is number.
		assertEquals("number", ((Element) fields.get(1)).getText());
	}

	@Test
	public void missingOrUnknownAdaptorIdIsRefused() throws Exception {
		// Each row pairs an adaptor-id with the subcode expected: absent gives missing, an id with
		// no registered handler gives format; the code is invalid in both.
		String[][] cases = {{null, "missing"}, {"nobody", "format"}};
		for (String[] refused : cases) {
			Map<String, Object> params = new HashMap<String, Object>();
			if (refused[0] != null) {
				params.put("adaptor-id", refused[0]);
			}
			try {
				TelephonyManager.executeTelephonyaction("validate-profile", params);
				fail("accepted adaptor-id " + refused[0]);
			} catch (StatusException expected) {
				assertEquals("invalid", expected.getCode());
				assertEquals(refused[1], expected.getSubcode());
			}
		}
	}
}
