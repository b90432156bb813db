package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The kXML2 pull parser as the dispatcher uses it: next() and getEventType() throw no checked
 * exception, a parse error comes out as a RuntimeException.
 */
final class XmlReader extends KXmlParser {

    public final int next() {
        try {
            return super.next();
        } catch (Exception e) {
            // Only the exception's text goes into the RuntimeException; its type, cause and stack
            // trace are lost.
            throw new RuntimeException(e.toString());
        }
    }

    public final int getEventType() {
        try {
            return super.getEventType();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
