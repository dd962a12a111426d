/*
 * Parses adaptor settings and capability documents from in-memory XML and checks what
 * TelephonySettings and TelephonyCapabilities make of them. Settings cover password encryption on
 * load and on writing back, token values falling back to AdaptorSettings defaults, and adaptor
 * fields, dial-in steps and conference numbers. Capabilities cover entries of default-adaptor
 * filling those another adaptor leaves out, and pairs of breeze capabilities that may not both be
 * enabled. Keys are loaded once before any test, since passwords go through EncryptUtil.
 */
package com.adobe.connectpro.telephony.service.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.connectpro.telephony.service.error.InitException;
import com.adobe.connectpro.telephony.service.prefs.capabilities.AdaptorCapabilities;
import com.adobe.connectpro.telephony.service.prefs.capabilities.NumberHintFormatCapability;
import com.adobe.connectpro.telephony.service.util.EncryptUtil;
import com.adobe.connectpro.telephony.service.util.TestKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsParsingTest {

	@BeforeClass
	public static void keys() throws Exception {
		// Must run before any settings are parsed: password values are encrypted and decrypted
		// with the keys EncryptUtil loads here.
		TestKeys.initKeys();
	}

	private static ByteArrayInputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}

	@Test
	public void plainPasswordIsEncryptedIntoTheDocument() throws Exception {
		// Two adaptors: bridge-1 holds a plain password, while off-1 is disabled and its password
		// is expected to stay as written.
		TelephonySettings settings = new TelephonySettings("settings", xml("<adaptors>"
				+ "<adaptor id='bridge-1'><setting id='BRIDGE_PASSWORD'>plain</setting></adaptor>"
				+ "<adaptor id='off-1' enabled='false'><setting id='OFF_PASSWORD'>kept</setting></adaptor>"
				+ "</adaptors>"));
		// A plain password was encrypted while loading, so the document differs from what was read
		// and is marked changed; getValue still gives the plain text.
		assertTrue(settings.isChanged());
		assertEquals("plain", settings.getAdaptorSetting("bridge-1", "BRIDGE_PASSWORD").getValue());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		settings.witeBack(written);
		String document = written.toString();
		// In the written document the enabled adaptor's password no longer appears as plain text,
		// but the disabled adaptor's "kept" does.
		assertFalse(document.contains(">plain<"));
		assertTrue(document.contains(">kept<"));

		// Reading the written document back finds nothing to encrypt, so it is not changed, and
		// the stored value decrypts to "plain" again.
		TelephonySettings reread = new TelephonySettings("settings", xml(document));
		assertFalse(reread.isChanged());
		assertEquals("plain", reread.getAdaptorSetting("bridge-1", "BRIDGE_PASSWORD").getValue());
		// The prefix is looked for with each "&" escaped as "&amp;", the form it takes inside
		// serialized XML text.
		assertTrue(document.contains(EncryptUtil.SETTINGS_PASSWORD_PREFIX.replace("&", "&amp;")));
	}

	@Test
	public void tokenPrefixAndPostfixFallBackToDefaults() throws Exception {
		// Only the value "*9" is expected to be taken; "#x" as postfix and "eight" as length both
		// end in the defaults, while ABC_MAX_SUB_CONFS gives 4. The second adaptor has no settings
		// at all.
		TelephonySettings settings = new TelephonySettings("settings", xml("<adaptors>"
				+ "<adaptor id='abc-1'><setting id='ABC_DTMF_PREFIX_TOKEN'>*9</setting>"
				+ "<setting id='DTMF_POSTFIX_TOKEN'>#x</setting><setting id='TOKEN_LENGTH'>eight</setting>"
				+ "<setting id='ABC_MAX_SUB_CONFS'>4</setting></adaptor>"
				+ "<adaptor id='plain' generic='true' default-provider='no'/>"
				+ "</adaptors>"));
		AdaptorSettings abc = settings.getAdaptorSettings("abc-1");
		assertEquals("*9", abc.getTokenPrefix());
		assertEquals(AdaptorSettings.DEFAULT_TOKEN_POSTFIX, abc.getTokenPostfix());
		assertEquals(AdaptorSettings.DEFAULT_TOKEN_LENGTH, abc.getTokenLength());
		assertEquals(4, abc.getMaxSubConfs());
		AdaptorSettings plain = settings.getAdaptorSettings("plain");
		// With no token setting the prefix is the default; generic='true' makes it generic and
		// default-provider='no' reads as false.
		assertEquals(AdaptorSettings.DEFAULT_TOKEN_PREFIX, plain.getTokenPrefix());
		assertTrue(plain.isGeneric());
		assertFalse(plain.defaultProvider());
	}

	@Test
	public void fieldsStepsAndNumbersAreRead() throws Exception {
		// One hidden PIN field, a dial-in sequence of a {number} step and a dtmf step, and two
		// numbers, only one with a location.
		TelephonySettings settings = new TelephonySettings("settings", xml("<adaptors><adaptor id='a'>"
				+ "<adaptor-fields><field name='PIN' xml-name='pin' input-type='hidden' required='true' display-in-meeting='all'/></adaptor-fields>"
				+ "<dial-in-sequence><conference-number>{number}</conference-number><dtmf>123#</dtmf></dial-in-sequence>"
				+ "<conference-numbers><number location='Berlin'>+49 30 1</number><number>+1</number></conference-numbers>"
				+ "</adaptor></adaptors>"));
		AdaptorSettings adaptor = settings.getAdaptorSettings("a");
		// The field's input-type "hidden" is kept as its UI type, yet the multi-value map reports
		// it as is-hidden "true" with input-type "text".
		assertEquals("hidden", adaptor.getFields().get(0).getUIType().toString());
		assertEquals("true", AdaptorFieldXML.getAsMultiValueMap(adaptor.getFields()).get("is-hidden")[0]);
		assertEquals("text", AdaptorFieldXML.getAsMultiValueMap(adaptor.getFields()).get("input-type")[0]);
		// The {number} step gets field id "number"; in the value list the dtmf step is second, so
		// index 1 gives "123#".
		assertEquals("number", adaptor.getDialInSteps().get(0).getFieldId());
		assertEquals("123#", DialInStepXML.getAsMultiValueMap(adaptor.getDialInSteps()).get("value")[1]);
		// Of the two numbers only the one with a location is kept, so the list holds one entry,
		// Berlin.
		assertEquals(1, adaptor.getConfNumbers().size());
		assertEquals("Berlin", adaptor.getConfNumbers().get(0).getLocation());
	}

	/**
	 * default-adaptor enables token-merge, mute-all and dial-out; abc switches mute-all off and
	 * adds a number hint format written in lower case.
	 */
	private static final String CAPABILITIES = "<capabilities>"
			+ "<adaptor id='default-adaptor'><caps><bridge-capabilities>"
			+ "<capability id='token-merge' enabled='true'/><capability id='mute-all' enabled='true'/>"
			+ "</bridge-capabilities><breeze-capabilities><capability id='dial-out' enabled='true'/></breeze-capabilities></caps></adaptor>"
			+ "<adaptor id='abc'><caps><bridge-capabilities><capability id='mute-all' enabled='false'/>"
			+ "<capability id='telephone-number-hint-format' value='e164'/></bridge-capabilities></caps></adaptor>"
			+ "</capabilities>";

	@Test
	public void defaultAdaptorFillsWhatOthersLack() throws Exception {
		TelephonyCapabilities capabilities = new TelephonyCapabilities("caps", xml(CAPABILITIES));
		AdaptorCapabilities abc = capabilities.getAdaptorCapabilities().get("abc");
		// abc lacks token-merge and dial-out, so both come from default-adaptor, while its own
		// mute-all false wins over the default's true.
		assertTrue(abc.getBridgeCapability("token-merge").isEnabled());
		assertFalse(abc.getBridgeCapability("mute-all").isEnabled());
		assertTrue(abc.getBreezeCapability("dial-out").isEnabled());
		// The hint format value "e164" is read back as "E164".
		assertEquals("E164", ((NumberHintFormatCapability) abc.getBridgeCapability("telephone-number-hint-format")).getValue());
	}

	@Test
	public void conflictingCapabilitiesAreRefused() throws Exception {
		// Each row is a pair of breeze capabilities that are refused when both are enabled in one
		// adaptor.
		String[][] conflicts = {{"dial-out", "dial-out-by-user"}, {"breakout-room", "web-audio-breakouts"}};
		for (String[] conflict : conflicts) {
			try {
				new TelephonyCapabilities("caps", xml("<capabilities><adaptor id='x'><caps><breeze-capabilities>"
						+ "<capability id='" + conflict[0] + "' enabled='true'/><capability id='" + conflict[1] + "' enabled='true'/>"
						+ "</breeze-capabilities></caps></adaptor></capabilities>"));
				fail("accepted " + conflict[0] + " with " + conflict[1]);
			} catch (InitException expected) {
				// The refusal is an InitException with the element-parsing code, not some other
				// failure.
				assertEquals(InitException.ERROR_CONFIG_ELEMENT_PARSING, expected.getCode());
			}
		}
		// The same pair is accepted when the second one is disabled.
		assertNotNull(new TelephonyCapabilities("caps", xml("<capabilities><adaptor id='x'><caps><breeze-capabilities>"
				+ "<capability id='dial-out' enabled='true'/><capability id='dial-out-by-user' enabled='false'/>"
				+ "</breeze-capabilities></caps></adaptor></capabilities>")));
	}
}
