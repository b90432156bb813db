/*
 * Splits chat text into plain runs and emoticon codes, loading each protocol's emoticon table from
 * a resource file on first use. ensureLoaded picks the resource and maps the protocol byte to a
 * table slot through typeCodes. It fills that slot with loadEmoticons, which reads lines with
 * readLine and fields with readToken. parseText then records every position where a token starts
 * and walks the text, emitting CodedMessage runs of text with code -1 and null-text entries that
 * carry a code. A table that fails to load stays null and is tried again on the next call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class EmoticonParser {
    private static final EmoticonParser instance = new EmoticonParser();
    private String[][] emoticonTokens;
    private Hashtable[] emoticonIndexes;
    private String[][] emoticonNames;
    private Integer[][] emoticonValues;

    /**
     * Pairs of protocol byte and table slot; only type 0 is listed, mapped to slot 0, so
     * indexOfType gives -1 for every other type.
     */
    private final int[][] typeCodes = { {0, 0} };

    private final int indexOfType(byte type) {
        for (int i = 0; i < typeCodes.length; i++) {
            if (typeCodes[i][0] == type) {
                return typeCodes[i][1];
            }
        }
        return -1;
    }

    private EmoticonParser() {
        new StringBuffer();
        emoticonTokens = new String[5 + 1][];
        emoticonIndexes = new Hashtable[5 + 1];
        emoticonNames = new String[5 + 1][];
        emoticonValues = new Integer[5 + 1][];
    }

    public static EmoticonParser getInstance() {
        return instance;
    }

    public final Vector parseText(byte protocol, String text) {
        Vector result = new Vector();
        Hashtable keyMap = new Hashtable();
        int slot = ensureLoaded(protocol);
        // With no table, the whole text comes back as one plain run.
        if (slot == -1 || emoticonTokens[slot] == null) {
            result.addElement(new CodedMessage(text, -1));
            return result;
        }
        String[] tokens = emoticonTokens[slot];

        // Positions map to the token that starts there; when two tokens start at the same place,
        // the later one in table order overwrites the earlier.
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            int pos = text.indexOf(token);
            while (pos != -1) {
                keyMap.put(new Integer(pos), token);
                pos = text.indexOf(token, pos + 1);
            }
        }
        int index = 0;
        String buffer = "";
        while (index < text.length()) {
            // Example: with token ':)' found at position 1, the text 'a:)b' gives 'a', a code
            // entry, then 'b'. A token starting inside a matched one is skipped, because index
            // jumps past the whole match.
            String match = (String) keyMap.get(new Integer(index));
            if (match != null) {
                if (buffer.length() > 0) {
                    result.addElement(new CodedMessage(buffer, -1));
                    buffer = "";
                }
                Hashtable indexMap = this.emoticonIndexes[ensureLoaded(protocol)];
                Integer idx = (Integer) indexMap.get(match);
                int code = -1;
                if (idx != null) {
                    code = idx.intValue();
                }
                result.addElement(new CodedMessage(null, code));
                index += match.length();
            } else {
                buffer = new StringBuffer().append(buffer).append(text.charAt(index)).toString();
                index++;
            }
        }
        if (buffer.length() > 0) {
            result.addElement(new CodedMessage(buffer, -1));
        }
        return result;
    }

    private int ensureLoaded(byte type) {
        String path = null;
        switch (type) {
            case 0:
                path = "/ini/emoticons/msnoficial.txt";
                break;
            case 2:
                path = "/ini/emoticons/aol.txt";
                break;
            case 1:
                path = "/ini/emoticons/yahoo.txt";
                break;
            case 4:
                path = "/ini/emoticons/smiles.txt";
                break;
            case 5:
                path = "/ini/emoticons/icq.txt";
                break;
            case 3:
                path = "/ini/emoticons/smiles.txt";
                break;
        }
        int index = indexOfType(type);
        // A missing resource or a non-numeric key throws inside this try; the slot then stays
        // null, and loading is tried again on the next call.
        if (index != -1 && this.emoticonTokens[index] == null) {
            try {
                InputStream stream = getClass().getResourceAsStream(path);
                InputStreamReader reader = new InputStreamReader(stream);
                loadEmoticons(type, reader);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return indexOfType(type);
    }

    private void loadEmoticons(byte type, InputStreamReader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        Hashtable indexMap = new Hashtable();
        Vector tokens = new Vector();
        Vector names = new Vector();
        Vector valuesVec = new Vector();
        // Each line is a numeric key followed by space-separated fields. The field right after the
        // key is read into sb and then overwritten by the next read, so it is dropped. Of the
        // remaining fields, the first is stored as the line's name with the key as its value, even
        // when empty. Every non-empty field becomes a token mapped to the key. Example: '5 x :)
        // :-)' yields the name ':)' and the tokens ':)' and ':-)', both mapped to 5.
        for (String line = readLine(reader); line != null; line = readLine(reader)) {
            Integer valueStart = new Integer(0);
            int keyEnd = readToken(sb, line, valueStart, " ");
            String key = sb.toString();
            Integer value = Integer.valueOf(key);
            int pos = readToken(sb, line, new Integer(keyEnd), " ");
            Boolean isValue = Boolean.FALSE;
            while (pos != -1) {
                pos = readToken(sb, line, new Integer(pos), " ");
                String token = sb.toString().trim();
                if (isValue.booleanValue() == false) {
                    names.addElement(token);
                    valuesVec.addElement(value);
                }
                if (token.length() > 0) {
                    tokens.addElement(token);
                    indexMap.put(token, value);
                }
                isValue = Boolean.TRUE;
            }
        }
        String[] arr = new String[tokens.size()];
        tokens.copyInto(arr);
        emoticonTokens[indexOfType(type)] = arr;
        String[] nameArr = new String[names.size()];
        names.copyInto(nameArr);
        emoticonNames[indexOfType(type)] = nameArr;
        Integer[] valueArr = new Integer[valuesVec.size()];
        valuesVec.copyInto(valueArr);
        emoticonValues[indexOfType(type)] = valueArr;
        emoticonIndexes[indexOfType(type)] = indexMap;
    }

    private static String readLine(InputStreamReader reader) throws IOException {
        String result = "";
        StringBuffer sb = new StringBuffer(result);
        // CR and LF both end a line, runs of them produce no empty lines, and null means the
        // stream is exhausted.
        for (int c = reader.read(); c != -1; c = reader.read()) {
            if (((char) c == '\r') || ((char) c == '\n')) {
                if (sb.length() > 0) {
                    return sb.toString();
                }
                continue;
            }
            sb.append((char) c);
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    private static int readToken(StringBuffer sb, String line, Integer start, String val) {
        int startIndex = start.intValue();
        // When start is the last index of the line there is no next char, so the rest is taken.
        char ch = startIndex + 1 < line.length() ? line.charAt(startIndex + 1) : ' ';
        int end;
        // A '*' right after the separator makes the field run to the end of the line, spaces
        // included. end is then -1, so the caller's loop stops.
        if (ch == '*') {
            end = -1;
        } else {
            end = line.indexOf(val, startIndex + 1);
        }
        sb.delete(0, sb.length());
        if (end != -1) {
            // The piece starts at the separator itself, so callers trim it.
            sb.append(line.substring(startIndex, end));
        } else {
            sb.append(line.substring(startIndex, line.length()));
        }
        return end;
    }

    public final int getNameCount(byte protocol) {
        // A table that failed to load has no names.
        String[] names = emoticonNames[ensureLoaded(protocol)];
        return names == null ? 0 : names.length;
    }

    public final String getName(byte protocol, int index) {
        return emoticonNames[ensureLoaded(protocol)][index];
    }
}
