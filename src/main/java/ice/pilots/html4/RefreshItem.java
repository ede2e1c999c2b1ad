package ice.pilots.html4;

import ice.storm.ContentLoader;

/**
 * The meta refresh: loads its URL into the pilot's own viewport once its delay has passed.
 */
class RefreshItem extends DocAction
{
    private final String url;

    /**
     * The delay (ms) is the caller's: it passes it to postToEventThread.
     */
    RefreshItem(DDocument doc, String absoluteUrl, int delayMs)
    {
        super(doc);
        // delayMs is not kept; when doit runs, only the URL is needed.
        this.url = absoluteUrl;
    }

    protected void doit(DDocument d)
    {
        ThePilot pilot = d.pilot;
        ContentLoader cl = pilot.getUrlMaster().createLoader(url);
        // The document that held the refresh is sent as the referer of the new load.
        cl.setReferer(d.getBaseUrl());
        pilot.getStorm().renderViewportContent(cl, pilot.getPilotViewport());
    }
}
