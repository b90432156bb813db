/*
 * Parses one group element of markup text into a name, a numeric id and a Vector holding one
 * Achievement per nested channel element, and hands the channels out as an Enumeration.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ChannelGroup {

	public String name;
	public int id;
	public Vector channels;

    public ChannelGroup(String caption) {
		// Every parse failure is swallowed: a non-numeric id leaves name set but channels null, so
		// getChannels then returns null, as it does for a null caption.
		try {
			if(caption != null){
				name = TextUtils.getAttribute("name", caption);
				id = Integer.parseInt(TextUtils.getAttribute("id", caption));
				Enumeration en = TextUtils.findElements("channel", caption);
				channels = new Vector(5);
				while (en != null && en.hasMoreElements()){
					Achievement sc = new Achievement((String)en.nextElement());
					channels.addElement(sc);
				}
			}
		} 
		catch (Exception e) {
		}
    }

    public final Enumeration getChannels() {
		if(channels != null){
			return channels.elements();
		}
        return null;
    }
}
