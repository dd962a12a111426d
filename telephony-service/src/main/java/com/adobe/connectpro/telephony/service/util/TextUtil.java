package com.adobe.connectpro.telephony.service.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;


/**
 * Static text helpers. The size constants below are binary units, so 1 kb is 1024 bytes.
 */
public class TextUtil {
	private static final String QUOTE = "\"";
	private static final long B_KILO   = 1024;
	private static final long B_MEGA   = B_KILO * B_KILO;
	private static final long B_GIGA   = B_MEGA * B_KILO;

	/**
	 * null prints as "{}" while arrays use brackets. Map elements go through mapToString, so their
	 * password keys stay masked.
	 */
	public static String arrayToString(Object[] array) {
    	if (array == null) {
    		return "{}";
    	} else {
    		StringBuilder buf = new StringBuilder("[");

    		for (int i = 0; i < array.length; i++) {
    			if (i > 0) {
    				buf.append(",");
    			}

    			if (array[i] instanceof Map) {
    				buf.append(mapToString((Map) array[i]));
    			} else {
    				buf.append(getLogString(array[i]));
    			}
    		}

    		buf.append("]");
    		return buf.toString();
    	}
	}

	/**
	 * Convert a String into a boolean.  Value returned will be true if str begins with "y"
	 * (for "yes"), begins with "t" (for "true"), or equals "1".  Case does not matter.
	 *
	 * @param str	string to convert, case does not matter.  If null, returns false
	 * @return	boolean value determined from str
	 */
	public static boolean booleanValue(String str) {
		if (str == null) {
			return false;
		}

		// Input is trimmed and lowercased first, so " Yes " and "TRUE" are true. "10" is false
		// because only the exact "1" counts.
		str = str.trim().toLowerCase();
		if (!str.startsWith("y") && !str.startsWith("t") && !str.equals("1")) {
			return false;
		}

		return true;
	}

	/**
	 * Returns two uppercase hex digits per byte, with no separators.
	 */
	public static String byteToHex(byte[] b){
		String hex = "";
		char hexChars[] = {'0', '1', '2', '3', '4', '5', '6', '7',
		                   '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		int msb = 0;
		int lsb = 0;

		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255. For example, byte -1 becomes
			// 255, which gives "FF".
			msb = ((int) b[i] & 0xff) / 16;
			lsb = ((int) b[i] & 0xff) % 16;
			hex = hex + hexChars[msb] + hexChars[lsb];
		}

		return hex;
	}

	/**
	 * Parses a line of comma-separated-values (CSV).  Returns an ArrayList with
     * all the value parts.  Throws an exception if there are any problems.
     *
	 * @param	line	String of text to parse
	 * @return	ArrayList containing value parts
	 * @throws	Exception if the line is malformed
	 */
    public static ArrayList csvParse(String line) throws Exception {
	    // detect if using comma or tabs
		char delim = (line.indexOf('\t') == -1) ? ',' : '\t';

		// a line made only of delimiters has no values
		line = line.trim();
		if (replace(line, Character.toString(delim), "").length() == 0) {
			return new ArrayList();
		}
		// This check comes after the all-delimiter test, so an empty line never reaches charAt(0).
		if (line.charAt(0) == delim) {
			throw new Exception("csvParse: Row can't start with delimiter - " + line);
		}

		// remove a trailing comma or tab
		if (line.endsWith(Character.toString(delim))) {
			// Only one trailing delimiter is dropped. This keeps a line like "a,b," from ending on
			// a delimiter with no value after it.
			line = line.substring(0, line.length() - 1);
		}

		// Quoted values may contain the delimiter. With commas, a,"x,y",c yields a, x,y and c.
		char quote = '"';
		String s = line;
		int start = 0;
		int next = 0;
		StringBuilder valueBuffer = null;

		ArrayList result = new ArrayList();
		// Each pass starts either at 0 or on the delimiter that ended the previous value. Both
		// branches leave start there, and the delimiter check below depends on that.
		while (start < s.length()) {
			char nextChar = s.charAt(start);

			// Check for delimiter unless first value.
			if (start != 0) {
				if (nextChar != delim) {
					throw new Exception("csvParse: Expected delimiter " + delim + " for value " + line);
				}

				start++;
				nextChar = s.charAt(start);
			}

			// if nextChar is a quote, look for a matching quote,
			// else use the delimiter
			if (nextChar == quote) {
				start++;

				// find next quote
				while (true) {
					next = s.indexOf(quote, start);
					if (next == -1) {
						throw new Exception("csvParse: No matching " + "\" for value " + line);
					}

					// if it isn't the final quote and if it is doubled, get
					// the next quote
					if (next + 1 < s.length() && s.charAt(next + 1) == quote) {
						if (valueBuffer == null) {
							valueBuffer = new StringBuilder(next - start + 16);
                        }
							valueBuffer.append(s.substring(start, next) + '\"');
                         start = next + 2;
                    } else {
                        break;
					}
				}

				if (valueBuffer == null) {
					result.add(stripSpaces(s.substring(start, next)));
				} else {
					result.add(valueBuffer.toString() + s.substring(start, next));
					valueBuffer = null;
				}

				start = next + 1;
			} else {
				next = s.indexOf(delim, start);
				if (next == -1) {
					// last value
					result.add(stripSpaces(s.substring(start)));
					break;
				}

				// Only leading whitespace is stripped, and the line itself was trimmed. So "a, b
				// ,c" yields "a", "b " and "c".
				result.add(stripSpaces(s.substring(start, next)));

				// Left on the delimiter so the next pass consumes it.
				start = next;
			}
		}

		return result;
	}

	/**
	 * Returns the SHA-256 digest of the message as 64 uppercase hex characters.
	 */
	public static String generateMessageDigest(String message, String algorythm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// getBytes() uses the platform default charset, so non-ASCII input can digest differently
		// where the default differs.
		byte[] byteMessage = message.getBytes();
		byte[] digestMessageBytes = md.digest(byteMessage);
		return byteToHex(digestMessageBytes);
	}

	/**
	 * Generate the full name from the first and last names <p>
	 * Concatenate the given first and last names with a space ' ' in between.
	 * But reverse the order if the last name is made of Chinese, Japanese, or Korean (CJK) characters.
	 * If one name is null, just return the other name.
	 * @param firstname first name
	 * @param lastname last name
	 * @return concatenated name
	 * @throws Exception if any problems
	 */
    public static String getFullName(String firstname, String lastname)
    throws Exception {
        if (firstname == null) return lastname;
        if (lastname == null) return firstname;

        // reverse name if every character of the last name is CJK
        if (isCJK(lastname, false)) return lastname + " " + firstname;

        return firstname + " " + lastname;
    }

	/**
	 * Whether the given string has capital letters. Unicode is considered.
	 * @param str input to be tested
	 * @return whether the given string has capital letters
	 * @see #isCJK not for Chinese, Japanese, or Korean
	 * @see #inLengthRange for checking length
	 */
	public static boolean hasCapitalLetters(String str) {
		int len = (str == null)? 0 : str.length();
        for (int i = 0; i < len; i++) {
            if (Character.isUpperCase(str.charAt(i))) return true;
        }
        return false;
	}

	/**
	 * Does the string contain any of the specified characters? <p>
	 * Return true if the given string contains one or more (consecutive) characters
	 * in the given set.
	 * This is similar to indexOf() but different. Consider str="ab--cd" and chars="-".
	 * This method returns true because "--" contains "-"
	 * while indexOf("-") returns 2 because of the first occurrence of "-".
     * @param str String to be processed
     * @param chars Specified characters
     * @return true if the given string contains one or more specified characters
     */
    public static boolean hasChar(String str, String chars) {
        if (str == null || chars == null) return false;
        // Delimiters come back as tokens, so "ab--cd" with "-" gives four tokens: ab, -, - and cd.
        // A string with no match stays as one token, and so does a string that is one match.
        StringTokenizer st = new StringTokenizer(str, chars, true);
        return st.countTokens() > 1 || (str.length() == 1 && chars.indexOf(str.charAt(0)) >= 0);
    }
    
	/**
	 * Whether the given string has digits. Unicode is considered.
	 * @param str input to be tested
	 * @return whether the given string has digits
	 * @see #isCJK not for Chinese, Japanese, or Korean
	 * @see #inLengthRange for checking length
	 */
	public static boolean hasDigits(String str) {
		int len = (str == null)? 0 : str.length();
        for (int i = 0; i < len; i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only 0-9.
            if (Character.isDigit(str.charAt(i))) return true;
        }
        return false;
	}
	
	/**
	 * Check if the length of the input string is in the range [minChar, maxChar].
	 */
	public static boolean inLengthRange(String str, int minChar, long maxChar) {
		if (str == null) return false;
		int len = str.length();
		// Both bounds are inclusive. maxChar is a long, so Long.MAX_VALUE means no upper limit.
		return minChar <= len && len <= maxChar;
	}
	
	/**
	 * Are all characters in string whitespace?
	 * @param str input to be tested
	 * @return whether the string is blank or null
	 */
	public static boolean isBlankOrNull(String str) {
		// Both null and "" count as blank.
		int len = (str == null)? 0 : str.length();
        for (int i = 0; i < len; i++) {
            if ((!Character.isWhitespace(str.charAt(i)))) return false;
        }
        return true;
	}
	
	/**
	 * Whether the given string is made of CJK (Chinese, Japanese, or Korean) characters,
	 * such as Chinese ideographs, Japanese kana, or Korean Hangul.
	 * @param str input to be tested
	 * @param containsAll if false, every character must be CJK; if true, it is enough
	 *        that the string starts with a CJK character
	 * @return whether the string matches; false for null, true for an empty string
	 * @see #inLengthRange for checking length
	 */
	public static boolean isCJK(String str, boolean containsAll) {
		if (str == null) return false;

        for (int i = 0; i < str.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(str.charAt(i));
            if (!(block == Character.UnicodeBlock.BOPOMOFO ||
                 block == Character.UnicodeBlock.BOPOMOFO_EXTENDED ||
                 block == Character.UnicodeBlock.CJK_COMPATIBILITY ||
                 block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS ||
                 block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                 block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT ||
                 block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                 block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                 block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                 block == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS ||
                 block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO ||
                 block == Character.UnicodeBlock.HANGUL_JAMO ||
                 block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
                 block == Character.UnicodeBlock.HIRAGANA ||
                 block == Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS ||
                 block == Character.UnicodeBlock.KANBUN ||
                 block == Character.UnicodeBlock.KANGXI_RADICALS ||
                 block == Character.UnicodeBlock.KATAKANA ||
                 block == Character.UnicodeBlock.YI_RADICALS ||
                 block == Character.UnicodeBlock.YI_SYLLABLES)) {

                // Stops at the first non-CJK character. With containsAll it returns true only when
                // that character isn't the first; otherwise it returns false. An empty string
                // reaches the end and returns true.
                if (containsAll) return i > 0;
                else return false;
            }
        }
        return true;
	}

	/**
   * Is every character in the string a letter or a digit?
   * @param str the string
   * @return Returns true if every character in the string is a letter (upper
   *         or lower case) or digit; else returns false
   */
	public static boolean isLettersOrDigits(String str) {

		// Both null and "" pass.
		int len = (str == null)? 0 : str.length();
		for (int i = 0; i < len; i++) {
			if (!Character.isLetterOrDigit(str.charAt(i))) {
				return false;
			}
		}

		return true;
	}
	
	/**
     * Is every character in the string a letter, a digit, or a space?
     * @param str the string
     * @return Returns true if every character in the string is a letter (upper
     *         or lower case) or digit or space; else returns false
     */
    public static boolean isLettersOrDigitsOrSpaces(String str) {

        int len = (str == null)? 0 : str.length();
        for (int i = 0; i < len; i++) {
            // Character.isSpace accepts only space, tab, newline, form feed and carriage return.
            // Other Unicode spaces fail.
            if (!Character.isLetterOrDigit(str.charAt(i)) &&
                 !Character.isSpace(str.charAt(i)))
            {
                return false;
            }
        }

        return true;
    }

	/**
   * Is every character in the string a letter, a digit, or underscore?
   * @param str the string
   * @return Returns true if every character in the string is a letter (upper
   *         or lower case), digit, or '_'; else returns false
   */
public static boolean isLettersOrDigitsOrUnderscore(String str) {

		int len = (str == null)? 0 : str.length();
		for (int i = 0; i < len; i++) {
			if (!Character.isLetterOrDigit(str.charAt(i)) &&
					 str.charAt(i) != '_')
			{
				return false;
			}
		}

		return true;
	}

	/**
   * Is every character in the string a letter or a space?
   * @param str the string
   * @return Returns true if every character in the string is a letter (upper
   *         or lower case) or whitespace; else returns false
   */
	public static boolean isLettersOrSpaces(String str) {
		int len = (str == null)? 0 : str.length();
	    for (int i = 0; i < len; i++) {
	        char c = str.charAt(i);
	        // Uses the same whitespace set as above, so a no-break space fails.
	        if (!(Character.isLetter(c) || Character.isSpace(c))) {
	      	    return false;
	        }
	    }
	    return true;
	}
	/**
	 * Converts a List to a String, but returns the results using
	 * parens (()) instead of brackets ([]).
	 *
	 * @param list	List to convert
	 * @return		String with values in List
	 */
	public static String listToString(List list) {
		// Every bracket is replaced, including brackets inside element text, so a list holding
		// "x[1]" prints as "(x(1))".
		String s = replace(list.toString(), "[", "(");
		return replace(s, "]", ")");
	}

	/**
	 * Converts a Set to a String, but returns the results using
	 * parens (()) instead of brackets ([]).
	 *
	 * @param set	Set to convert
	 * @return		String with values in Set
	 */
	public static String setToString(Set set) {
		String s = replace(set.toString(), "[", "(");
		return replace(s, "]", ")");
	}

    /**
    * Helper method to convert a Map into a human-readable String, suitable for including in
    * log messages.  Hides the value of any password key.
    *
    * @param  mapToConvert   Map to convert
    * @return      String form of the map
    */
    public static final String mapToString(Map mapToConvert) {
        StringBuilder buff = new StringBuilder();
        buff.append("{");

        Iterator iter = mapToConvert.keySet().iterator();
        //while more keys exist
        while (iter.hasNext()) {
            Object key = iter.next();
            Object obj = mapToConvert.get(key);
            //if key has password in it, then make val a series of x's
            if (key != null && key.toString().toLowerCase().indexOf("password") != -1) {
                buff.append(key).append("=xxxxxxxxxx");
			} else if (obj instanceof Object[]) {
				buff.append(key).append("=").append(arrayToString((Object[]) obj));
			} else if (obj instanceof Map) {
				// Nested maps are expanded recursively, so masking applies at every depth.
				buff.append(key).append("=").append(mapToString((Map) obj));
			} else {
                buff.append(key).append("=").append(getLogString(obj));
            }

            if (iter.hasNext()) {
                buff.append(", ");
            }
        }
        buff.append("}");

        return buff.toString();
    }

    /**
     * Returns a numeric value as a whole number (keeping a leading "+"),
     * anything else as its plain string form.
     */
    public static String getLogString(Object obj) {
    	if (obj == null) {
    		return "null";
    	}

    	// Numeric text is printed as a whole number, truncated toward zero: "12.7" gives "12" and
    	// "-3.9" gives "-3". Text that doesn't parse falls back to toString().
    	try {
    		if (obj.toString().startsWith("+")) {
    			// parseDouble accepts the leading "+" but the long drops it, so it is added back;
    			// "+3.9" gives "+3".
    			return "+" + (long) Double.parseDouble(obj.toString());
    		} else {
    			return String.valueOf((long) Double.parseDouble(obj.toString()));
    		}
    	} catch (Exception e) {
    		return obj.toString();
    	}
    }

	/**
	 * Converts a String to a float.  If the String is null or
	 * can't be converted, sets the return value to the defVal value.
	 *
	 * <p>Use this method instead of Float.parseFloat(), which will throw
	 * an exception.
	 * <p>Uses trim() on String before parseFloat()
	 *
	 * @param str	String to convert
	 * @param defVal	Default value to use, if str is null or can't be converted
	 * @return		float value of str
	 */
	public static float parseFloat(String str, float defVal) {
		float returnValue = defVal;

		if (str != null) {
			// Surrounding whitespace is removed first. null and unparseable text both give defVal.
			str = str.trim();

			try {
				returnValue = Float.parseFloat(str);
			} catch (NumberFormatException e) {
				returnValue = defVal; // primitive has no change
			}
		}

		return returnValue;
	}

	/**
	 * Converts a String to an int.  If the String is null or
	 * can't be converted, sets the return value to the defVal value.
	 *
	 * <p>Use this method instead of Integer.parseInt(), which will throw
	 * an exception.
	 * <p>Uses trim() on String before parseInt()
	 *
	 * @param str	String to convert
	 * @param defVal	Default value to use, if str is null or can't be converted
	 * @return		int value of str
	 */
	public static int parseInt(String str, int defVal) {
		int returnValue = defVal;

		if (str != null) {
			// Surrounding whitespace is removed first, so " 42 " parses. null, unparseable text
			// and values outside the int range all give defVal.
			str = str.trim();

			try {
				returnValue = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				returnValue = defVal; // primitive has no change
			}
		}

		return returnValue;
	}

	/**
	 * Converts a String to a long.  If the String is null or
	 * can't be converted, sets the return value to the defVal value.
	 *
	 * <p>Use this method instead of Long.parseLong(), which will throw
	 * an exception.
	 * <p>Uses trim() on String before parseLong()
	 *
	 * @param str	String to convert
	 * @param defVal	Default value to use, if str is null or can't be converted
	 * @return		long value of str
	 */
	public static long parseLong(String str, long defVal) {
		long returnValue = defVal;

		if (str != null) {
			// Same rules as parseInt, using the long range.
			str = str.trim();

			try {
				returnValue = Long.parseLong(str);
			} catch (NumberFormatException e) {
				returnValue = defVal; // primitive has no change
			}
		}

		return returnValue;
	}

	/**
	 * Transforms a String that may contain non printable characters into
	 * a printable String.<br>
	 *
	 * Non printable characters are replaced with &#x0000; where 0000 is the
	 * lower case hexadecimal code of the char.
	 * <br>
	 * i.e. <code>5&#xd; 11&#x8; 15&#x7; 21&#xd5; 25&#xd9;</code>
	 */
	public static String printable(String s) {

		if (null != s) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// printable ASCII range
				if ((c >= '\u0020') &&
					(c <= '\u007E'))
				{
					sb.append(c);
				} else {
					sb.append("&#x");
					// The hex is lowercase and unpadded, so '\r' becomes "&#xd;" and 'é' becomes
					// "&#xe9;". Tab and newline fall outside 0x20-0x7E and are escaped as well.
					sb.append(Integer.toString((int)c,16));
					sb.append(';');
				}
			}
			s = sb.toString();
		}
		return s;
	}

	/**
	 * Replace all occurrences of <code>old</code> in <code>source</code> with <code>nw</code>.
	 *
	 * @param source	source string to edit
	 * @param old	pattern to look for
	 * @param nw	new string that will replace pattern
	 * @return		new <code>String</code> with replacements
	 */
	public static String replace(String source, String old, String nw) {
		StringBuilder result = new StringBuilder();
		int startIndex = -1;

		while(-1 != (startIndex = source.indexOf(old))) {
			if (startIndex > 0) {
				result.append(source.substring(0, startIndex));
			}
			// Each pass cuts source past the match, so inserted text is never searched again.
			// Replacing "a" with "aa" therefore ends.
			source = source.substring(startIndex + old.length());
			result.append(nw);
		}
		return result.append(source).toString();
	}

	/**
	 * Replace all occurrences of <code>old</code> in <code>source</code> with <code>nw</code>.
	 * Case is ignored.
	 *
	 * @param source	source string to edit
	 * @param old	pattern to look for
	 * @param nw	new string that will replace pattern
	 * @return		new <code>String</code> with replacements
	 */
	public static String replaceCaseInsensitive(String source, String old, String nw) {
		StringBuilder result = new StringBuilder();
		int startIndex = -1;

		old = old.toLowerCase();
		String lowercaseSource = source.toLowerCase();

		while(-1 != (startIndex = lowercaseSource.indexOf(old))) {
			if (startIndex > 0) {
				result.append(source.substring(0, startIndex));
			}
			source = source.substring(startIndex + old.length());
			// Both strings are cut by the same amount, so indexes found in the lowercase copy keep
			// pointing at the same text in the original.
			lowercaseSource = lowercaseSource.substring(startIndex + old.length());
			result.append(nw);
		}
		return result.append(source).toString();
	}

	/**
	 * Does the given string start with a letter: A-Z, a-z, or any other letter
	 * character such as Chinese? The string's length must be greater than zero.
	 * @param str input to be tested
	 * @return whether the string starts with a letter symbol
	 * @see #isCJK for checking whether the string contains Chinese, Japanese, or Korean characters
	 * @see #inLengthRange for checking length
	 */
	public static boolean startsWithLetter(String str) {
		int len = (str == null)? 0 : str.length();
        return len > 0 && Character.isLetter(str.charAt(0));
	}

    /**
    * This method attempts to strip out any passwords from a request through a simple String parsing
    * algorithm.  Note that this method will not strip passwords from headers, but it will strip out
    * any found in the query string.
    *
    * @param  params   String to convert
    * @return         the string with password values replaced by #s
    */
    public static final String stripPassword(String params) {
        if (params == null) {
            return null;
        }

        String lowercaseParams = params.toLowerCase();
        // Input without any password parameter is returned unchanged, with no copy.
        if (lowercaseParams.indexOf("password=") == -1) {
            return params;
        }

        int start = -1;
        StringBuilder paramsBuff = new StringBuilder(params);
        // Matching runs on a lowercase copy, so "Password=" and "PASSWORD=" are found too. The
        // positions are then applied to the original text.
        while ((start = lowercaseParams.indexOf("password=", start + 1)) != -1) {
            //Find where value ends, and fill in with #s within this range.
            for (int i = start + 9; i < params.length(); i++) {
                if (paramsBuff.charAt(i) == '&') {
                    break;
                }
                paramsBuff.setCharAt(i, '#');
            }
        }

        return paramsBuff.toString();
    }

    /**
     * Base 64 decode the data.
     *
     * @param data data to be decoded
     *
     * @return the decoded data
     *
     * @exception Exception if the data can't be decoded
     */
    public static byte[] base64decode(String data) throws Exception {
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * Base 64 encode the data.
     *
     * @param data data to be encoded
     *
     * @return the encoded data
     */
    public static String base64encode(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data);
    }

    /**
     * Converts a fixed number of bytes into gb, mb, kb, or bytes.  If the number of bytes
     * is over a gb, mb or kb amount, converts it (for reasons of readability).
     *
     * @param n	number of bytes to convert
     * @return	string value with units
     */
    public static String formatBytes(long n) {
    	String sign = "";
        String bytes = "";

    	// Long.MAX_VALUE is reserved to mean no limit.
    	if (n == Long.MAX_VALUE) {
    		return "unlimited";
    	} else if (n < 0) {
    		sign = "-";
    		n = -n;
    	}

    	// The thresholds are strict, so exactly 1024 prints "1024b" while 1536 prints "1.5kb".
    	if (n > B_GIGA) {
    		bytes = sDiv(n, B_GIGA) + "gb";
    	} else if (n > B_MEGA) {
    		bytes = sDiv(n, B_MEGA) + "mb";
    	} else if (n > B_KILO) {
    		bytes = sDiv(n, B_KILO) + "kb";
    	} else {
            bytes = n + "b";
        }

        return sign + bytes;
    }

    /**
     * Converts a Map object to another type of Map object
     * @param parameters containing key, value pairs
     * @return Map containing singularized key, value pairs.  Providing that the initial Map object is singular, the resulting key, value pairs will be of the Map object type being used: Map<String, Object>
     * @internal
     */
    public static Map<String, Object> singularizeMap(Map<String, Object[]> parameters) {
		Map<String, Object> singularizedMap = new HashMap<String, Object>();
    	for (Map.Entry<String, Object[]> entry : parameters.entrySet()) {
    		// Only the first element of each array is kept. Every array needs at least one
    		// element, or this throws ArrayIndexOutOfBoundsException.
    		singularizedMap.put(entry.getKey(), entry.getValue()[0]);
    	}
    	return singularizedMap;
    }

    /**
     * Converts a Map object to another type of Map object
     * @param parameters containing key, value pairs
     * @return Map containing singularized key, value pairs.  Providing that the initial Map object is singular
     * 		, the resulting key pairs will be of the Map object type being used: Map<String, String[]>
     * @internal
     */
    public static Map<String, Object> singularizeMapString(Map<String, String[]> parameters) {
		Map<String, Object> singularizedMap = new HashMap<String, Object>();
    	for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
    		// Same rule as singularizeMap: only the first element is kept, and an empty array
    		// throws.
    		singularizedMap.put(entry.getKey(), entry.getValue()[0]);
    	}
    	return singularizedMap;
	}

    /**
     * Converts a Map<String, Object> to another object type of Map: Map<String, String>
     * @param parameters containing key, value pairs
     * @return Map containing returned key, value pairs of type String.
     * @internal
     */
	public static Map<String, String> toStringMap(Map<String, Object> parameters) {
		Map<String, String> singularizedMap = new HashMap<String, String>();
    	for (Map.Entry<String, Object> entry : parameters.entrySet()) {
    		// Every value must be non-null, because toString() is called on it.
    		singularizedMap.put(entry.getKey(), entry.getValue().toString());
    	}
    	return singularizedMap;
	}

	/**
     * Simple stupid tokenizer
     * @param src               source string
     * @param sep               token seperator
     * @return                   iterator over the tokens in order
     */
    public static Iterator tokenize(String src, char sep) {
        int pos = 0;
        List list = new LinkedList();

        do {
            int next = src.indexOf(sep, pos);
            list.add(src.substring(pos, (next > -1 ? next : src.length())));
            pos = next + 1;
        } while(pos > 0);

        return list.iterator();
    }

    /**
     * Tokenize a string, but the separator will not be used in the tokens if it is enclosed in quotes.  Pretty stupid.
     *
     * @param src		source string
     * @param sep		separator
     * @return			iterator over the tokens
     */
    public static Iterator tokenizeWithQuotes(String src, char sep) {
        int pos = 0;
        List list = new LinkedList();

        do {
			int nextSep = src.indexOf(sep, pos);
			int startCheck = pos;
			while (nextSep != -1) {
				int nextQuote = src.indexOf(QUOTE, startCheck);
				int closingQuote = src.indexOf(QUOTE, nextQuote + 1);
				// A separator between an opening quote and its closing quote is skipped, and the
				// search resumes after the closing quote.
				if (nextQuote < nextSep && nextSep < closingQuote) {
					startCheck = closingQuote + 1;
				} else {
					break;
				}
				nextSep = src.indexOf(sep, startCheck);
			}

            // Quotes are removed only after splitting, so a,"b,c",d gives a, b,c and d.
            list.add(replace(src.substring(pos, (nextSep > -1 ? nextSep : src.length())),
					QUOTE, ""));
            pos = nextSep + 1;
        } while(pos > 0);

        return list.iterator();
    }

    /**
     * Trim a String.
     *
     * <p>Returns null if passed value is null, otherwise returns trimmed string.
     * This way, method also becomes a check for null.
     * @param val      String to trim
     * @return          Trimmed string, or null
     */
    public static String trim(String val) {
        if (val == null) {
            return null;
        }

        return val.trim();
    }

    /**
     * Trim a String.
     *
     * <p>Returns "" if passed value is null, otherwise returns trimmed string.
     * This way, method also becomes a check for null.
     * @param val      String to trim
     * @return          Trimmed string, or ""
     */
    public static String trimOrEmpty(String val) {
        if (val == null) {
            return "";
        }

        return val.trim();
    }

    //----------------------------------------------------------------------
    // internal utility methods
    //----------------------------------------------------------------------
    /**
     * Divides n by v and returns the result with one decimal place (x.x)
     * @param n	dividend
     * @param v	divisor
     */
    private static String sDiv(long n, long v) {
    	// The fraction is truncated, not rounded. sDiv(2047, 1024) gives "1.9", and sDiv(1536,
    	// 1024) gives "1.5".
    	return (n/v) + "." + ((n%v)*10)/v;
    }

    /**
     * Removes white space from beginning of String
     * @param s      String to trim
     * @return       Trimmed string
     * @internal
     */

    private static String stripSpaces(String s) {
        // Only leading whitespace is removed; trailing whitespace stays.
        while (s.length() > 0 &&
              Character.isWhitespace(s.charAt(0))){
            s = s.substring(1, s.length());
        }

        return s;
    }

    public static String elementToString(Element e) throws IOException {
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		outputter.output(e, out);
		// The bytes are decoded as UTF-8. If the Format's encoding is changed, this charset must
		// match it.
		return new String(out.toByteArray(), "UTF-8");
	}
}
