/*
 * Keeps a list of lower-case medium names for a style sheet and decides whether the list applies
 * to a given medium. setMediaText and appendMedium trim, lower-case and de-duplicate names, and
 * getMediaText joins them back with ", ". matches is true for an empty list, for "all", or for a
 * name equal to the medium.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * The media a style sheet, an @import or an @media rule applies to. An empty list means all
 * media.
 */
class DMediaList implements MediaList {
    private Vector media = new Vector();

    public String getMediaText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < media.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(media.elementAt(i));
        }
        return sb.toString();
    }

    public void setMediaText(String mediaText) throws DOMException {
        media.removeAllElements();
        if (mediaText == null) return;
        int start = 0;
        // Using <= lets the piece after the last comma be read: "Screen, ,print" gives "screen",
        // an empty piece that is skipped, and "print".
        while (start <= mediaText.length()) {
            int comma = mediaText.indexOf(',', start);
            if (comma < 0) comma = mediaText.length();
            String m = mediaText.substring(start, comma).trim().toLowerCase();
            if (m.length() > 0) appendMedium(m);
            start = comma + 1;
        }
    }

    public int getLength() {
        return media.size();
    }

    public String item(int index) {
        if (index < 0 || index >= media.size()) return null;
        return (String)media.elementAt(index);
    }

    public void deleteMedium(String oldMedium) throws DOMException {
        // The name is lower-cased but not trimmed, so " print" is not found and raises
        // NOT_FOUND_ERR.
        if (!media.removeElement(oldMedium.toLowerCase())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, oldMedium);
        }
    }

    public void appendMedium(String newMedium) throws DOMException {
        String m = newMedium.trim().toLowerCase();
        // Removing first keeps names unique and moves a repeated name to the end: appending
        // "screen" to [screen, print] gives [print, screen].
        media.removeElement(m);
        media.addElement(m);
    }

    /**
     * Whether the list applies to medium ("screen", "print"; "none" counts as screen).
     */
    boolean matches(String medium) {
        if (media.isEmpty()) return true;
        if (medium.equals("none")) medium = "screen";
        for (int i = 0; i < media.size(); i++) {
            String m = (String)media.elementAt(i);
            if (m.equals("all") || m.equals(medium)) return true;
        }
        return false;
    }
}
