/*
 * Builds a Vector of HelpItem entries from a help-list document. It first checks that a helplist
 * element exists and sizes the Vector from its count attribute. It then reads each help element's
 * title, body and id attributes by plain substring search between the attribute name and the next
 * double quote.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class HelpList {

	public Vector items = null;
	
	public HelpList(String xmlData) {
		if(xmlData != null){
			String data = TextUtils.findFirstElement("helplist", xmlData);
			if(data != null){
				int count = 0;
				try {
					// A missing or non-numeric count leaves count at 0, which is still a valid
					// initial Vector capacity.
					count = Integer.parseInt(TextUtils.getAttribute(data, "count"));
				} 
				catch (Exception e) { 
				}
				items = new Vector(count);
				// Help elements are searched in the whole input, not only inside the helplist
				// element found above.
				Enumeration en = TextUtils.findElements("help", xmlData);
				String element = null;
				String title = null;
				String body = null;
				int id = 0;
				while (en != null && en.hasMoreElements()){
					element = (String)en.nextElement();
					title = TextUtils.substringBetween(element, "title=\"", "\"");
					body = TextUtils.substringBetween(element, "body=\"", "\"");
					// Entities are decoded first, then any remaining &quot; becomes a double
					// quote.
					body = TextUtils.decodeEntities(body);
					body = TextUtils.replaceAll(body, "&quot;", "\"");
					try {
						// Reset before parsing so an item with an absent or non-numeric id gets 0
						// rather than the previous item's id.
						id = 0;
						id = Integer.parseInt(TextUtils.substringBetween(element, "id=\"", "\""));
					} 
					catch (Exception e) {
					}
					HelpItem item = new HelpItem(title, body, id);
					items.addElement(item);
				}
			}
		}
	}

	public final Enumeration getItems(){
		if(items != null){
			return items.elements();
		}
		return null;
	}

}
