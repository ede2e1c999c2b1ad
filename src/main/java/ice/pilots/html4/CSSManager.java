package ice.pilots.html4;

import ice.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Keeps the style sheets that do not belong to a document: the default (user agent) sheet for
 * HTML and the user sheet of each StormData; reads sheet text into sheets.
 */
class CSSManager {
    private static DStyleSheet defaultStyle;

    /**
     * The user style sheet of sd, created empty on first use.
     */
    static DStyleSheet getUserStyle(StormData sd) {
        // Locking on sd keeps two threads from each creating a user sheet for the same StormData,
        // where one sheet and its rules would be lost.
        synchronized (sd) {
            if (sd.userStyle == null) {
                DStyleSheet s = new DStyleSheet("", 0, null, null, null);
                s.getDCssRules().dom = DOM.getInstance(sd);
                sd.userStyle = s;
            }
            return sd.userStyle;
        }
    }

    /**
     * The default HTML style sheet (resource default.css next to this class).
     */
    static synchronized DStyleSheet getDefaultStyle(StormData sd) {
        // The default sheet is shared by every StormData and built once under the class lock. Its
        // rule list keeps the DOM of whichever StormData asked first.
        if (defaultStyle == null) {
            DStyleSheet s = new DStyleSheet("", 0, null, null, null);
            s.getDCssRules().dom = DOM.getInstance(sd);
            parseStyleSheet(s, readResource("default.css"));
            defaultStyle = s;
        }
        return defaultStyle;
    }

    private static String readResource(String name) {
        InputStream in = CSSManager.class.getResourceAsStream(name);
        // When the resource is missing, the default sheet stays empty instead of failing the
        // layout.
        if (in == null) {
            return "";
        }
        try {
            return readAll(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            if (Debug.trace) Debug.trace("default style sheet: " + e);
            return "";
        }
    }

    static String readAll(Reader r) throws IOException {
        // The reader is closed here even when reading fails, so callers hand over ownership of it.
        try {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            r.close();
        }
    }

    /**
     * Appends the rules of text (a whole style sheet, e.g. the content of a style element) to
     * sheet.
     */
    static void parseStyleSheet(DStyleSheet sheet, String text) {
        sheet.getDCssRules().parse(text);
    }

    /**
     * Makes the url() values of the rules absolute against the sheet's own URL.
     */
    private static void resolveUrls(DRuleList rules, String base) {
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule rule = rules.ruleAt(i);
            if (rule.rules != null) {
                resolveUrls(rule.rules, base);
            }
            for (CSSDecl d = rule.getFirstDecl(); d != null; d = d.next) {
                if (d.type == CSSDecl.T_URL) {
                    try {
                        d.value = new URL(new URL(base), (String)d.value).toExternalForm();
                    } catch (MalformedURLException e) {
                        // kept as written; the document resolves it
                    }
                }
            }
        }
    }

    /**
     * Reads a linked or imported style sheet through the document and appends its rules to
     * sheet. Returns false when it could not be read.
     */
    static boolean loadStyleSheet(DStyleSheet sheet, DDocument doc, String url) {
        try {
            String text = readAll(doc.openUrlReader(url));
            // The href is set before parsing, because CSSMatcher.loadImport resolves this sheet's
            // @import rules against getHref().
            sheet.setHref(url);
            parseStyleSheet(sheet, text);
            resolveUrls(sheet.getDCssRules(), url);
            return true;
        } catch (IOException e) {
            if (Debug.trace) Debug.trace("style sheet " + url + ": " + e);
            return false;
        } catch (RuntimeException e) {
            if (Debug.trace) Debug.trace("style sheet " + url + ": " + e);
            return false;
        }
    }
}
