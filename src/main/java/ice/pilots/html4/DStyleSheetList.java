/*
 * Keeps an ordered, growable array of style sheets and serves it as a StyleSheetList and to
 * scripts, by index or by sheet id.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

class DStyleSheetList extends DynamicList implements StyleSheetList {

    private DStyleSheet[] ss;
    /**
     * Capacity starts at 8 and doubles when full, so adding a ninth sheet grows the array to 16.
     */
    private int maxNum = 8, num = 0;

    DStyleSheetList() {
        ss = new DStyleSheet[maxNum];
    }

    void clear() {
        for (int i = 0; i < num; i++) {
            ss[i] = null;
        }
        num = 0;
    }

    void addStyleSheet(DStyleSheet ssheet) {
        if (num == maxNum) {
            maxNum *= 2; // double the size
            DStyleSheet[] ss2 = new DStyleSheet[maxNum];
            System.arraycopy(ss, 0, ss2, 0, num);
            ss = ss2;

        }
        ss[num++] = ssheet;
    }

    /**
     * Removes the first entry that is this same object, shifting later entries left to keep their
     * order. If the sheet is not in the list, nothing changes.
     */
    void removeStyleSheet(DStyleSheet ssheet) {
        int i;
        // search.
        for (i = 0; i < num; i++) {
            if (ss[i] == ssheet)
                break;
        }
        if (i < num) {
            // found!
            while (i < num - 1) {
                ss[i] = ss[i + 1];
                i++;
            }
            ss[i] = null; // at the very end, drop the ref to the stylesheet.
            num--;
        }
    }

    public int getLength() {
        return num;
    }

    /**
     * Returns null for a negative or too-large index.
     */
    public StyleSheet item(int index) {
        if (index < 0 || index >= num)
            return null;
        return ss[index];
    }
    protected Object script_item(int i, DynEnv dynEnv) {
        return item(i);
    }

    /**
     * Returns the first sheet whose id equals the key; a sheet with a null id never matches.
     */
    protected Object script_namedItem(final String aKey, DynEnv dynEnv) {
        if(aKey == null) return null;

        for(int i = 0; i < getLength(); i++) {
            final DStyleSheet sheet = ss[i];
            if(sheet == null) continue;

            final String id = sheet.getId();
            if(aKey.equals(id)) {
                return sheet;
            }
        }
        return null;
    }
}
