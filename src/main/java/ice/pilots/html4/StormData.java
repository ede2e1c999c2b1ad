package ice.pilots.html4;

import ice.storm.ImageCache;
import ice.storm.StormBase;

import java.net.CookieManager;
import java.net.CookieStore;
import java.util.WeakHashMap;

/**
 * Settings and caches of one StormBase, shared by all its HTML pilots: fonts, images, the user
 * style sheet and the default cookie store.
 */
class StormData {
    /**
     * StormData holds no reference to its storm, so the weak key can go once the storm is
     * unreferenced elsewhere.
     */
    private static final WeakHashMap instances = new WeakHashMap();

    final FontCache fontCache = new FontCache();
    final ImageCache imageCache;

    /** the user style sheet, made by CSSManager on first use */
    DStyleSheet userStyle;

    private CookieManager cookies;

    private StormData(StormBase storm) {
        imageCache = ImageCache.get(storm.getSession());
    }

    /**
     * The one instance of storm, created on first use.
     */
    static StormData get(StormBase storm) {
        // The get and the put happen under one lock, so each storm gets exactly one instance.
        synchronized (instances) {
            StormData sd = (StormData)instances.get(storm);
            if (sd == null) {
                sd = new StormData(storm);
                instances.put(storm, sd);
            }
            return sd;
        }
    }

    /**
     * True when framesets are not expanded; this engine always expands them.
     */
    boolean getLoadSingleOnly() {
        return false;
    }

    /**
     * The cookie store used when the loader brings none.
     */
    synchronized CookieStore getCookieSet() {
        if (cookies == null) {
            // Made on first use, under the method's lock, and kept for later calls.
            cookies = new CookieManager();
        }
        return cookies.getCookieStore();
    }
}
