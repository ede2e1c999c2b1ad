/*
 * Maps CSS font family names, styles and sizes to AWT fonts and caches their metrics. init runs
 * once on first use: it reads the screen resolution and the installed family names, builds a
 * lowercase name-to-index table, and resolves the generic-name pairs to family indices. A family
 * id is a position in allFamilies. getFontMetrics and its siblings key cached metrics by family,
 * style and size packed into one integer. getTestedFont finds a font that can show given text by
 * trying the requested font, then fonts that passed before, then every family, then the default
 * family.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.CharKit;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class FontCache
{

    /**
     * Resolved into defaultFontFamily when init runs, and again by setBaseFontFamily once init has
     * run.
     */
    private String baseFontFamily = "Serif";
    /**
     * Base for the absolute size table. It is also the size getTestedFont uses when no attribs are
     * given.
     */
    int baseFontSize = 10;
    /**
     * Lower bound applied by getFontSizeRel and by getFontSizeAbs, but in getFontSizeAbs only when
     * a scale other than 256 is given.
     */
    int minFontSize = 4;

    /**
     * Both hold indices into allFamilies and stay 0 until init resolves them, so
     * getFontFamilyId("") returns 0 before init.
     */
    private int defaultFontFamily = 0;
    private int fallbackFontFamily = 0;

    // screen dpi, replaced by the toolkit's resolution on init
    private float DPI = 120.0f;

    // font size multipliers for the absolute sizes, in 1/256 units
    final private int[] fontMuls =
    {
        256,
        307,
        369,
        442,
        531,
        637,
        764,
        850
    };

    /**
     * Maps a packed Integer key to FontMetrics. For example family 3, style 1 (bold) and size 12
     * give 3<<18 + 1<<16 + 12 = 851980. The size must stay below 65536 and the style below 4 for
     * keys not to collide.
     */
    private Hashtable fms = new Hashtable();

    // case-insensitive: first is generic name, name in pair is native
    private String[] genericToJava =
    {
        "monospace", "Monospaced",
                "sansserif", "SansSerif",
                "sans-serif", "SansSerif",
                "helvetica", "SansSerif",
                "arial", "SansSerif",
                "serif", "Serif",
    };

    //--------BEGIN TESTED CACHING------------------------
    private int LOCAL_FONT_CACHE_SIZE = 5;
    /**
     * Holds at most five fonts, each of a different family, that passed a canDisplay test. The
     * slots fill from index 0 upward, and nulls only follow filled slots.
     */
    private Font[] localCache = new Font[LOCAL_FONT_CACHE_SIZE];
    //--------END TESTED CACHING------------------------

    private int[] genericToFamilyId;

    // discovered once, on init
    private String[] allFamilies;
    /**
     * Lowercased family name to Integer index. When two names lowercase alike, the later index
     * overwrites the earlier one.
     */
    private Hashtable familyToId;

    /**
     * Set before the default families are resolved at the end of init. getFontFamilyId calls init
     * while this is false, so setting it later would recurse.
     */
    private boolean initialized;

    /**
     * Read once, when the cache is constructed.
     */
    private boolean traceFonts = Debug.trace && Defs.sysPropertyBoolean("ice.pilots.html4.traceFonts");

    String[] getAvailableFontFamilies()
    {
        // Returns the array itself, which is null until init has run.
        return allFamilies;
    }

    private void traceFonts(String[] fonts)
    {
        int cnt = fonts.length;

        StringBuffer sb = new StringBuffer();

        sb.append("Known families: " + cnt);
        for(int i = 0; i != cnt; i++)
        {
            sb.append("\n\t");
            sb.append(fonts[i]);
        }
        if(Debug.trace) Debug.trace(sb.toString());
    }

    private void traceFontMetrics(FontMetrics fm)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("\n\tfont: ");
        sb.append(fm.getFont().toString());

        sb.append("\n\tascent: ");
        sb.append(fm.getAscent());

        sb.append(", descent: ");
        sb.append(fm.getDescent());
        sb.append(", height: ");
        sb.append(fm.getHeight());

        sb.append(", max-ascent: ");
        sb.append(fm.getMaxAscent());
        sb.append(", max-descent: ");
        sb.append(fm.getMaxDescent());

        sb.append("\n\tmax-advance: ");
        sb.append(fm.getMaxAdvance());

        sb.append(", test-width: ");
        // Width of a fixed sample string, giving a quick comparison between fonts.
        sb.append(fm.stringWidth("Hello, world!"));
        if(Debug.trace) Debug.trace(sb.toString());
    }

    void init()
    {
        int i;

        // Repeated calls are cheap. After this point only setBaseFontFamily changes the resolved
        // families.
        if(initialized) return;

        try
        {
            DPI = Toolkit.getDefaultToolkit().getScreenResolution();
        }
        catch(Exception e)
        {
            // Used when the toolkit throws, for instance when no display is available.
            DPI = 120;
        }

        // first try java-2, 
        // than fall back to java-1
        if(!initJava2Fonts())
        {
            initJava1Fonts();
        }
        if(traceFonts) traceFonts(allFamilies);

        // create familyToId
        familyToId = new Hashtable();
        // Indices follow allFamilies order, so an addon font appended by initJava1Fonts gets an
        // index after every installed family.
        for(int j = 0; j < allFamilies.length; j++)
            familyToId.put(CharKit.toLowerCase((allFamilies[j])), new Integer(j));


        // amend with addon mappings
        String addonMap = Defs.sysProperty("ice.pilots.html4.addonFontMapping");
        // The property is a comma-separated list appended to genericToJava. For example
        // "times,Serif" adds a pair that maps names containing "times" to the Serif family. Every
        // entry is lowercased, including the family half, which is lowercased again at lookup.
        if(addonMap != null)
        {
            // count commas
            int commars = 1;
            int idx = addonMap.indexOf(',');
            // commars ends as the number of commas plus one, which is the number of entries the
            // loop below writes.
            while(idx > 0)
            {
                commars++;
                idx = addonMap.indexOf(',', idx + 1);
            }
            // grow mapping
            String[] newMapping = new String[genericToJava.length + commars];
            System.arraycopy(genericToJava, 0, newMapping, 0, genericToJava.length);

            int cur = 0;
            int ml_length = 0;
            // A comma at index 0 ends the loop, so the whole string is then taken as a single last
            // entry.
            for(idx = addonMap.indexOf(','), ml_length = genericToJava.length, cur = 0; idx > 0; idx = addonMap.indexOf(',', cur))
            {
                newMapping[ml_length++] = CharKit.toLowerCase((addonMap.substring(cur, idx).trim()));
                cur = idx + 1; // skip comma
            }
            newMapping[ml_length] = CharKit.toLowerCase((addonMap.substring(cur).trim())); //LAST
            // switch mapping
            genericToJava = newMapping;
        }

        // promote all from family names in mapping pairs to ids
        genericToFamilyId = new int[genericToJava.length / 2];

        // Reads the table in pairs, generic name then family name. A pair whose family is not
        // installed leaves its slot at 0, which is the first family in allFamilies.
        for(i = 0; i < genericToJava.length; i += 2)
        {
            Integer idx = (Integer)familyToId.get(CharKit.toLowerCase(genericToJava[i + 1]));
            if(idx != null) genericToFamilyId[i >> 1] = idx.intValue();
        }

        initialized = true;

        // Default is resolved before fallback, so a base family that matches nothing takes the
        // fallback value at that moment, which is 0.
        defaultFontFamily = getFontFamilyId(baseFontFamily);
        fallbackFontFamily = getFontFamilyId("SansSerif");
    }

    private void initJava1Fonts()
    {
        // Used when the GraphicsEnvironment lookup fails. The optional addonFonts property appends
        // trimmed, comma-separated names after the toolkit's list.
        allFamilies = Toolkit.getDefaultToolkit().getFontList();

        // amend with addon fonts
        String addonFonts = Defs.sysProperty("ice.pilots.html4.addonFonts");
        if(addonFonts == null)
        {
            return;
        }
        // count commas
        int commars = 1;
        int idx = addonFonts.indexOf(',');
        while(idx > 0)
        {
            commars++;
            idx = addonFonts.indexOf(',', idx + 1);
        }
        // grow families
        String[] newFonts = new String[allFamilies.length+commars];
        System.arraycopy(allFamilies, 0, newFonts, 0, allFamilies.length);

        int cur = 0;
        int ml_length = 0;
        for(idx = addonFonts.indexOf(','), ml_length = allFamilies.length, cur = 0; idx > 0; idx = addonFonts.indexOf(',', cur))
        {
            newFonts[ml_length++] = addonFonts.substring(cur, idx).trim();
            cur = idx + 1; // skip comma
        }
        newFonts[ml_length] = addonFonts.substring(cur).trim(); //LAST

        // switch mapping
        allFamilies = newFonts;
    }

    /**
     * st and le are passed on as the start and limit of the range to test. When ca is given, the
     * family that is found is written back into ca.font_family.
     */
    public Font getTestedFont(char[] ch, int st, int le, CSSAttribs ca)
    {
        Font f = null;
        // without attribs a plain font of the base size is looked for, and no family is recorded
        int style = Font.PLAIN, size = baseFontSize, family;
        if(ca != null)
        {
            // test the font from attribs
            f = ca.getFont();
            // The attribs' own font wins whenever it can show the range, and ca is then left
            // unchanged.
            if(canDisplay(f, ch, st, le)) return f;
            style = ca.font_style;
            size = ca.font_size;
        }
        else if(!initialized) init();
        // test if there is test/hint in cache
        for(int j = 0; j < localCache.length; j++)
        {
            f = localCache[j];
            if(f == null) continue;
            if(canDisplay(f, ch, st, le))
            {
                // success: favorize this
                family = getFontFamilyId(f.getFamily());
                if(ca != null) ca.font_family = family;
                // Returns a font in the requested style and size from the metrics cache, not the
                // cached font itself, whose style and size may differ.
                return getFontMetrics(family, style, size).getFont();
            }
        }
        // fallback: test all known font families
        for(int j = 0; j < allFamilies.length; j++)
        {
            // Tries each installed family in index order, so the first family that passes wins.
            // That family's metrics are cached and it is remembered in localCache for later calls.
            f = new Font(allFamilies[j], style, size);
            if(canDisplay(f, ch, st, le))
            {
                addFontMetrics(j, f);
                addToLocalCache(f);
                if(ca != null) ca.font_family = j;
                return f;
            }
        }
        // fall back to the default family
        f = getFontMetrics(defaultFontFamily, style, size).getFont();
        if(Debug.trace) Debug.p("FontCache could NOT find font for char[] length: " + ch.length);
        if(ca != null) ca.font_family = defaultFontFamily;
        return f;
    }
    /**
     * ca must be non-null, since every step reads or writes its font fields. The search order is
     * the same as in the char[] variant, but it starts from the font built from ca's family, style
     * and size.
     */
    public Font getTestedFont(String str, CSSAttribs ca)
    {
        Font f = getFontMetrics(ca.font_family, ca.font_style, ca.font_size).getFont();
        // first test only the set font, do not try anything others
        if(canDisplay(f, str)) return f;
        // test if there is test/hint in cache
        for(int j = 0; j < localCache.length; j++)
        {
            f = localCache[j];
            if(f == null) continue;
            if(canDisplay(f,  str))
            {
                // success: favorize this
                ca.font_family = getFontFamilyId(f.getFamily());
                return getFontMetrics(ca.font_family, ca.font_style, ca.font_size).getFont();
            }
        }
        // fallback: test all known font families
        for(int j = 0; j < allFamilies.length; j++)
        {
            f = new Font(allFamilies[j], ca.font_style, ca.font_size);
            if(canDisplay(f, str))
            {
                addFontMetrics(j, f);
                addToLocalCache(f);
                ca.font_family = j;
                return f;
            }
        }
        // fall back to the default family
        f = getFontMetrics(defaultFontFamily, ca.font_style, ca.font_size).getFont();
        if(Debug.trace) Debug.p("FontCache could NOT find font for String length: " + str.length());
        ca.font_family = defaultFontFamily;
        return f;
    }

    /**
     * Calls Font.canDisplayUpTo(char[], int, int) through reflection. That method returns -1 when
     * the whole range from s to the limit l can be shown, or else the index of the first character
     * it cannot show.
     */
    private boolean canDisplay(Font f, char[] c, int s, int l)
    {
        try
        {
            Class clazz = f.getClass();
            Method method = clazz.getMethod("canDisplayUpTo", new Class[]
            {
                c.getClass(), Integer.TYPE, Integer.TYPE
            });
            int upTo = ((Integer)method.invoke(f, new Object[]
            {
                c, new Integer(s), new Integer(l)
            })).intValue();

            // -1 means the whole range can be displayed
            if(upTo == -1) return true;
            if(upTo == l) return true;

            // only non-ASCII characters make the font unusable
            for(s = upTo; s < l; s++) if(c[s] > '\u0080') return false;
            return true;

        }
        catch(Throwable te)
        {
            if(Debug.trace) Debug.p("canDisplay Exception in char[] test");
        }
        // When the reflective call fails, every font is accepted, so the first font tried is
        // returned.
        return true;
    }

    /**
     * Same test as the char[] variant, but through Font.canDisplayUpTo(String), with the whole
     * string as the range.
     */
    private boolean canDisplay(Font f, String str)
    {
        try
        {
            Class clazz = f.getClass();
            Method method = clazz.getMethod("canDisplayUpTo", new Class[]
            {
                str.getClass(),
            });
            int upTo = ((Integer)method.invoke(f, new Object[]
            {
                str,
            })).intValue();

            // -1 means the whole string can be displayed
            if(upTo == -1) return true;
            if(upTo == str.length()) return true;

            // only non-ASCII characters make the font unusable
            for(int s = upTo; s < str.length(); s++) if(str.charAt(s) > '\u0080') return false;
            return true;

        }
        catch(Throwable te)
        {
            if(Debug.trace) Debug.p("canDisplay Exception in String test");
        }
        return true;
    }

    /**
     * Stops at the first empty slot or the first font of the same family, whichever comes first.
     * When all five slots hold other families, the whole cache is dropped and f starts a new one.
     */
    private void addToLocalCache(Font f)
    {
        // check if not already there by names
        String fname = f.getFamily();
        for(int i = 0; i < localCache.length; i++)
        {
            if(localCache[i] == null)
            {
                localCache[i] = f;
                return;
            }
            if(fname.equals(localCache[i].getFamily())) return; // already there
        }
        // remove old
        localCache = new Font[LOCAL_FONT_CACHE_SIZE];
        localCache[0] = f; // put at 0 position the last accessed font
    }

    /**
     * Looks up GraphicsEnvironment and its family names through reflection. It returns false and
     * leaves allFamilies untouched if any step throws, and init then uses the toolkit list
     * instead.
     */
    private boolean initJava2Fonts()
    {
        Class ge; // GraphicsEnvironment
        Method getLocalGraphicsEnvironment;
        Method getAvailableFontFamilyNames;

        Object local_ge_obj;
        try
        {
            ge = Class.forName("java.awt.GraphicsEnvironment");
            getLocalGraphicsEnvironment = ge.getMethod("getLocalGraphicsEnvironment", null); // no parms
            getAvailableFontFamilyNames = ge.getMethod("getAvailableFontFamilyNames", null); // no parms
            local_ge_obj = getLocalGraphicsEnvironment.invoke(null, null); // null and null for static
            allFamilies = (String[])getAvailableFontFamilyNames.invoke(local_ge_obj, null);
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Dots per inch from the toolkit, or 120 if the toolkit failed.
     */
    float getScreenResolution()
    {
        if(!initialized) init();
        return DPI;
    }

    public int getDefaultFontFamily()
    {
        return defaultFontFamily;
    }

    /**
     * Resolves a CSS family value to an index in allFamilies. The first name in a comma list found
     * in familyToId wins. Failing that, the whole lowercased value is searched for each generic
     * name in table order. Failing that, the fallback family is used. For example "Foo,
     * sans-serif" with no family called "sans-serif" installed matches the sans-serif pair before
     * serif, giving the SansSerif id.
     */
    int getFontFamilyId(String family)
    {
        // Checked before init, so before init this returns 0.
        if(family.equals("")) return fallbackFontFamily;

        if(!initialized) init();
        // support for lists of family names
        int ret = -1;

        int fc = family.indexOf(',');
        // A leading comma (fc is 0) makes the whole value be treated as one name.
        if(fc > 0)
        {
            int from = 0;
            while(fc > 0)
            {
                ret = mapSingleFontFamily(family.substring(from, fc));
                if(ret != -1) break;
                from = fc + 1; // to skip comma
                fc = family.indexOf(',', from);
            } ;
            // check last last with no comma next
            if(ret == -1 && from < family.length()) ret = mapSingleFontFamily(family.substring(from));
        }
        else // not a list, single name only
        {
            ret = mapSingleFontFamily(family);
        }

        if(ret == -1)
        {
            String lcgn = CharKit.toLowerCase((family));
            for(int g = 0; g < genericToJava.length; g += 2)
            {
                if(lcgn.indexOf(genericToJava[g]) >= 0)
                {
                    ret = genericToFamilyId[g >> 1];
                    break;
                }
            }
        }
        // fall back to system
        if(ret == -1) ret = fallbackFontFamily;
        return ret;
    }

    private int mapSingleFontFamily(String family)
    {
        // strip quotes, strip spaces
        family = family.trim();
        if(family.length() == 0) return -1;
        // Strips one pair of double quotes after trimming, so spaces inside the quotes stay and
        // make the lookup miss. Single quotes are not stripped.
        if(family.length() >= 2 && family.charAt(0) == '"' && family.charAt(family.length() - 1) == '"') family = family.substring(1, (family.length() - 1));

        String low = CharKit.toLowerCase((family));

        Integer res = (Integer)familyToId.get(low);
        if(res != null) return res.intValue();

        return -1;
    }

    /**
     * font_family must be a valid index into allFamilies. On a cache miss it builds the font from
     * that family's name and stores the toolkit's metrics under the packed key.
     */
    FontMetrics getFontMetrics(int font_family, int font_style, int font_size)
    {
        if(!initialized) init();

        Integer key = new Integer(((font_family) << 18) + ((font_style) << 16) + (font_size));
        FontMetrics fm = (FontMetrics)fms.get(key);
        if(fm != null) return fm;

        // no such metrics yet: calculate, then cache
        String familyName;
        familyName = allFamilies[font_family];
        // java's Font uses styles same as css's font-style
        Font font = new Font(familyName, font_style, font_size);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        if(traceFonts) traceFontMetrics(fm);
        fms.put(key, fm);
        return fm;
    }

    /**
     * Same computation as getFontMetrics for ca's family, style and size. It only fills the cache
     * and returns nothing.
     */
    void setFontMetrics(CSSAttribs ca)
    {
        if(!initialized) init();

        Integer key = new Integer(((ca.font_family) << 18) + ((ca.font_style) << 16) + (ca.font_size));
        FontMetrics fm = (FontMetrics)fms.get(key);
        if(fm != null) return;

        // no such metrics yet: calculate, then cache
        String familyName;
        familyName = allFamilies[ca.font_family];
        // java's Font uses styles same as css's font-style

        Font font = new Font(familyName, ca.font_style, ca.font_size);
        fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
        if(traceFonts) traceFontMetrics(fm);
        fms.put(key, fm);
    }
    /**
     * Caches metrics for an existing font under the given family index. The caller must pass the
     * index that matches f's family, as getTestedFont does.
     */
    void addFontMetrics(int fntFmly, Font f)
    {
        if(!initialized) init();

        Integer key = new Integer(((fntFmly) << 18) + ((f.getStyle()) << 16) + (f.getSize()));
        FontMetrics fm = (FontMetrics)fms.get(key);
        if(fm != null) return;

        // no such metrics yet: calculate, then cache
        fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
        fms.put(key, fm);
        if(traceFonts) traceFontMetrics(fm);
    }
    /**
     * Drops only the metrics. The family tables and localCache keep their contents.
     */
    void clear()
    {
        fms.clear();
    }
    void setBaseFontFamily(String fmly)
    {
        baseFontFamily = fmly;
        // Before init the name is only stored, and init resolves it later.
        if(initialized) defaultFontFamily = getFontFamilyId(baseFontFamily);
    }
    void setBaseFontSize(int size)
    {
        // Metrics already cached are unaffected. Only sizes computed after this call change.
        baseFontSize = size;
    }
    void setMinFontSize(int size)
    {
        minFontSize = size;
    }
    /**
     * st is clamped to 0..7 and indexes fontMuls, and fsc is a scale in 1/256 units. For example
     * base 10 at st 3 gives 10*442>>8 = 17. With fsc 128 that becomes 17*128>>8 = 8, which is
     * above minFontSize 4.
     */
    int getFontSizeAbs(int st, int fsc)
    {
        if(!initialized) init();
        if(st < 0) st = 0;
        else if(st > 7) st = 7;
        int res = (baseFontSize * fontMuls[st]) >> 8;
        if(fsc != 256)
        {
            res = (res * fsc) >> 8;
            if(res < minFontSize) res = minFontSize;
        }
        return res;
    }
    /**
     * Each step up multiplies by 307/256 (about 1.2), and each step down divides by it. For
     * example 12 up one step gives 3684>>8 = 14, and 12 down one step gives 3072/307 = 10.
     */
    int getFontSizeRel(int st, int fs)
    {
        if(!initialized) init();
        // st 0 returns fs unchanged, even if it is below minFontSize.
        if(st == 0) return fs;
        int res = fs;
        if(st < 0)
        {
            while(st < 0)
            {
                res = (res * 256) / 307;
                st++;
            }
        }
        else if(st > 0)
        {
            while(st > 0)
            {
                res = (res * 307) >> 8;
                st--;
            }
        }
        if(res < minFontSize) res = minFontSize;
        return res;
    }

}
