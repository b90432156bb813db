package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtils {

	public static Font fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	
	public static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	
	public static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static Font fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font fontBoldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	                                     
	private TextUtils() { 		
	}//TextUtils

    static {
        int[] samplingFrequencies = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
    }
	
    private static String entityPrefix = "&#x";
    
	private static String unescapeNewlines(String val) {
		StringBuffer buf = new StringBuffer();
	    // Each pass rebuilds val, and the search resumes at idx + 2 in the new string; since one
	    // char replaced two, this skips the char right after the inserted newline.
	    for (int idx = val.indexOf("\\n"); idx >= 0; idx = val.indexOf("\\n", idx + 2)) {
	    	buf.append(val.substring(0, idx));
	    	buf.append('\n');
	    	buf.append(val.substring(idx + 2));
	    	val = buf.toString();
	    	buf = new StringBuffer();
	    }
	    return val;
	}
	
	/** 
	 * The maximum line length must be passed.
	 */
	public static Vector wrapText(String text, Font font, int maxLineLen) {
		if (text==null || font==null) return null;
		Vector lines = null;
		try {
			if (-1 != text.indexOf("\\n"))
				text = unescapeNewlines(text);
		    int newLineIdx = text.indexOf('\n');
		    if (newLineIdx >= 0) {
			    String line1 = text.substring(0, newLineIdx);
			    if (line1.length() == 0)
			        line1 = " ";
			    String line2 = text.substring(newLineIdx + 1);
			    if (line2.length() == 0)
			        line2 = " ";
			    // Splitting at the first newline and recursing on both halves handles any number
			    // of newlines; empty halves become " " so blank lines are kept.
			    Vector l1Lines = wrapText(line1, font, maxLineLen);
			    Vector l2Lines = wrapText(line2, font, maxLineLen);
			    while (l2Lines != null && l2Lines.size() > 0) {
			        String line = (String) l2Lines.firstElement();
			        l2Lines.removeElementAt(0);
			        l1Lines.addElement(line);
			    }
	            lines = l1Lines;
			} 
			else {
				lines = new Vector();
				boolean wrapped = false;
				int wrapIdx = -1;
				int lenSum = 0;
				for (String remainingLine = text; lenSum < text.length();) {
					// The assignment keeps the width test result for the substring step below;
					// wrapIdx is inclusive, so the cut keeps the char at wrapIdx.
					if ((wrapped = font.stringWidth(remainingLine) > maxLineLen)) {
						wrapIdx = -1;
				        int activeSpaceIdx = remainingLine.indexOf(' ');
						while (activeSpaceIdx != -1 && font.substringWidth(remainingLine, 0, activeSpaceIdx) <= maxLineLen) {
			                wrapIdx = activeSpaceIdx;
					        activeSpaceIdx = remainingLine.indexOf(' ', wrapIdx + 1);
			            }
						// When no space-delimited prefix fits, the line is cut by width alone, so
						// a single long word is split mid-word.
						if (wrapIdx == -1 ) 
					    	wrapIdx = fitPrefixIndex(maxLineLen, remainingLine, font);
					}
					if (wrapped) 
						remainingLine = remainingLine.substring(0, wrapIdx + 1);
					// lenSum counts consumed chars before trimming, so trailing spaces are skipped
					// in the source rather than carried to the next line.
					lenSum += remainingLine.length();
					remainingLine = remainingLine.trim();
					// An all-blank piece becomes a single space so each line still takes up a row
					// in the returned Vector.
					if (remainingLine.length() == 0) 
						remainingLine = " ";
		            lines.addElement(remainingLine);
					remainingLine = text.substring(lenSum);
				}
			}
		} 
		catch (Exception e) {}
		if (lines == null)
			lines = new Vector();
		return lines;
	}

	private static int fitPrefixIndex(int maxLineLen, String text, Font font) {
	    int index;
	    int len = text.length();
	    // Drops one trailing char at a time until the prefix fits; a string of length 5 that fits
	    // after dropping 2 chars gives index 2 and returns 5-2-1 = 2, the last index kept.
	    for (index = 0; index < len && font.substringWidth(text, 0, len - index) > maxLineLen; index++);
	    return Math.max(len - index - 1, 0);
	}

	/**
	 * Replaces all substrings oldString to newString in the br string. 
	 */
	public static String replaceAll(String br, String oldString, String newString) {
	    String ret = br;
	    try {
		    int idx;
		    int from = 0;
		    // An empty oldString with an empty newString is found at the same index each time,
		    // so this loop never ends.
		    while ((idx = ret.indexOf(oldString, from)) != -1) {
		        if (idx >= 0) {
		            String begin = ret.substring(0, idx);
		            String end = ret.substring(idx + oldString.length());
		            ret = begin + newString + end;
		            from = idx + newString.length();
		        }
		    }
	    } catch (Exception e) {}
	    return ret;
	}
    
    /**
     * Replaces &amp;amp; and the hexadecimal character entities.
     * @param text the input text
     * @return the modified text
     */
    public static String decodeEntities(String text) {
    	String ret = text;
        if (text!=null) {
			// "&amp;" is decoded first, so "&amp;#x41;" becomes "&#x41;" and then decodes further.
			String text2 = replaceAll(text, "&amp;", "&");
			ret = decodeHexEntities(text2);
        }
        return ret;
    }
	
    /** 
     * Replaces character entities followed by ';' using the HEX form of the character. 
     * Format: &#xXXX;, where XXX is the hexadecimal character code. 
     * The parsed code is turned into a char.
     */
    private static String decodeHexEntities(String text) {
	    String ret = text;
	    int startIdx = 0;
	    int endIdx = 0;
	    Object obj = null;	
	    String code = null;
        if (ret!=null) {
        	while ((startIdx = ret.indexOf(entityPrefix, startIdx)) >= 0) {
	            // Without a ';' after the prefix no later entity can close either, so the scan
	            // stops here.
	            if ((endIdx = ret.indexOf(";", startIdx)) >= startIdx) {
		            code = ret.substring(startIdx + entityPrefix.length(), endIdx);
		        	try {
						// The parsed code is used as the char value.
						int charCode = Integer.parseInt(code, 16);
						StringBuffer sb = new StringBuffer(ret.substring(0, startIdx));
						sb.append((char)charCode);
						sb.append(ret.substring(endIdx + 1, ret.length()));
						ret = sb.toString();
					} 
		        	catch (NumberFormatException e) {
		        		startIdx++;
					} catch (IndexOutOfBoundsException e) {
						startIdx++;
					}
	            } else {
	            	break;
	            }
	        }//while
        }
	    return ret;
    }//decodeHexEntities
    
    /**
     * Searches a substring in the text and returns it if it is enclosed with br and er, null otherwise.
     * @param text the text to be searched in
     * @param br the start delimiter
     * @param er the end delimiter
     * @return the substring of text which is between the delimiters.
     */
    public static String substringBetween(String text, String br, String er) {
    	String ret = null;
    	int startIdx = 0;
        int endIdx = 0;
        if ((startIdx = text.indexOf(br)) >= 0) {
        	endIdx = text.indexOf(er, startIdx + br.length());
        	// The end delimiter is searched only after the start delimiter, so overlapping
        	// delimiters cannot give a negative span.
        	if (endIdx > startIdx)
        		ret = text.substring(startIdx + br.length(), endIdx);
        }
        return ret;
    }
	
    /**
	* Returns the elements of an Xml string: all of them when element is null, else those with the given tag name.
	**/
	public static Enumeration findElements(String element, String xmlString) {
		int startPos = 0;
		int endPos = 0;
		int sOffset = 0;
		int fOffset = 0;
		int index = 0;
		Vector vector = new Vector(); 
		// Remove xml declaration (aka 'prolog'):
		index = xmlString.indexOf("?>");
		if (index != -1) {
			xmlString = xmlString.substring(index + 2);
		}
		if (element == null) {
			while (endPos < xmlString.length()) {
				sOffset = xmlString.substring(startPos).indexOf('<');
				if (sOffset == -1)
					break;
				startPos += sOffset + 1;
				if (xmlString.charAt(startPos) == '/') {
					endPos = startPos;
					continue;
				}
				char curr = xmlString.charAt(startPos++);
				while (curr == '/' || curr == ' ' || curr == '\n' || curr == '\t' || curr == '\r') {
					if (startPos < xmlString.length())
						curr = xmlString.charAt(startPos++);
					else
						break;
				}
				startPos--;
				endPos = startPos + 1;
				curr = xmlString.charAt(endPos++);
				while ( (curr != '/') && (curr != ' ') && (curr != '\n') && (curr != '\t') && (curr != '\r') && (curr != '>')) {
					if (endPos < xmlString.length())
						curr = xmlString.charAt(endPos++);
					else
						break;
				}
				endPos--;
				String xmlElement = xmlString.substring(startPos, endPos);
				if (xmlElement.equals(""))
					break;
				/* 
				    The element ends either with '/>' (when it comes before the next '>') or with '</xmlElement>'.
					The scan goes on right after the opening tag, so nested elements are collected as well.
				*/
				String output = "";
				sOffset = xmlString.indexOf("/>", endPos);
				fOffset = xmlString.indexOf(">", endPos);
				// A "/>" before the next '>' means a self-closing tag; otherwise the matching
				// close tag is searched, and the element is stored from its '<' through that close
				// tag.
				if ((sOffset != -1) && (sOffset <= fOffset)) {
					if (sOffset != -1) {
						endPos = sOffset;
						sOffset += 2;
					}
				} else {
					if (fOffset != -1)
						endPos = fOffset;
					sOffset = xmlString.indexOf("</" + xmlElement + ">", startPos + xmlElement.length());
					if ( sOffset != -1 )
						sOffset += xmlElement.length() + 3;
				}
				if ( sOffset != -1 ) {
					output = xmlString.substring(startPos - 1, sOffset);
					vector.addElement( output );
				} else {
					// A tag with no matching close ends the whole scan, so later elements are not
					// returned.
					break;
				}
				// Scanning resumes just after the opening tag, so nested children are also
				// returned, each as its own string, after their parent.
				startPos = endPos;
			}
		} else {
			Enumeration enumElements = findElements(null, xmlString);
			while (enumElements.hasMoreElements()) {
				String foundElement = (String)enumElements.nextElement();
				// Matching requires a space or '>' after the name, so asking for "item" does not
				// match "<items>".
				if ((foundElement.startsWith("<" + element + " ")) || (foundElement.startsWith("<" + element + ">"))) {
					vector.addElement(foundElement);
				}
			}
		}
		return vector.elements();
	}//findElements


	public static String findFirstElement(String element, String xmlString) {
		String ret = "";
		int endPos = 0;
		int index = 0;
		// Remove xml declaration (aka 'prolog'):
		index = xmlString.indexOf("?>");
		if (index != -1) {
			xmlString = xmlString.substring(index + 2);
		}
		// Plain prefix match, so a request for "a" also matches "<abc"; with neither close tag nor
		// "/>" the -1 + 2 result gives a one-char substring.
		index = xmlString.indexOf('<' + element);
		if (index == -1){
			return null;
		}
		endPos = xmlString.substring(index).indexOf("</" + element + ">");
		if (endPos != -1) {
			endPos += element.length();
			endPos += 3;
		} else {
			endPos = xmlString.substring(index).indexOf("/>");
			endPos += 2;
		}
		ret = xmlString.substring(index, endPos + index);
		return decodeEntities(ret);
	}//findFirstElement

	
    public static String getAttribute(String attribute,String xmlStr) {
		int startPos = 0;
		int endPos = 0;
    	if (attribute==null || xmlStr==null)
    		return null;
    	startPos = xmlStr.indexOf(attribute + "=");
    	if (startPos == -1)
    		return null;
    	// The skip of two assumes the value is quoted directly after '=' with no spaces; the match
    	// is a plain substring, so "id" also hits "uid=".
    	startPos += attribute.length() + 2;
    	endPos = xmlStr.substring(startPos).indexOf('"');
    	if (endPos == -1)
    		return null;
    	return decodeEntities(xmlStr.substring(startPos, endPos + startPos));
    }//getAttribute

    
    /*
     * Returns a String with information about the capabilities of the handset.
     * key(value)_key(value)...
     */
    public static String getDeviceInfo() {
    	StringBuffer buf = new StringBuffer();
    	try {
	    	buf.append("platform(");
	    	buf.append(System.getProperty("microedition.platform"));
	    	buf.append(")");
	    	buf.append("_");
	    	
	    	buf.append("locale(");
	    	buf.append(System.getProperty("microedition.locale"));
	    	buf.append(")");
	    	buf.append("_");
	    	
	    	buf.append("profile(");
	    	buf.append(System.getProperty("microedition.profile"));
	    	buf.append(")");
	    	buf.append("_");

	    	buf.append("IMSI(");
	    	// Properties that are not defined append as "null", keeping every key in the
	    	// key(value)_ format.
	    	buf.append(System.getProperty("phone.imsi"));
	    	buf.append(")");
	    	buf.append("_");

	    	buf.append("SW(");
	    	buf.append(System.getProperty("device.software.version"));
	    	buf.append(")");
    	}
    	catch (Exception e) {}
		return buf.toString();
	}
    
    
	public static String urlEncode(String str) {
		if (str == null)
			return str;
		StringBuffer out = new StringBuffer(str.length() * 3);
		try {
			for (int i = 0; i < str.length(); i++) {
				char b = str.charAt(i);
				// The '&' is appended as is, not percent-encoded.
				if (b == '&')
					out.append("&");
				else if (b == ' ')
					out.append('+');
				else if ((b >= ',' && b <= ';') 
						|| (b >= 'A' && b <= 'Z') 
						|| (b >= 'a' && b <= 'z') 
						|| b == '_' 
						|| b == '?' 
						|| b == '=') 
					out.append(b);
				else {
					// Each UTF-8 byte of the char is written as %XX. Integer.toHexString gives no
					// padding, so bytes 0 to 15 need a leading zero to keep two hex digits.
					byte[] utf8 = String.valueOf(b).getBytes("UTF-8");
					for (int j = 0; j < utf8.length; j++) {
						int v = utf8[j] & 0xff;
						out.append('%');
						if (v > 15)
							out.append(Integer.toHexString(v));
						else
							out.append("0" + Integer.toHexString(v));
					}
				}
			}
		} 
		catch (Exception e) {
			// null is returned on failure, the same value as for null input.
			return null;
		}
		return out.toString();
	}//urlEncode
	
}
