package ice.pilots.html4;

import ice.storm.ContentLoader;

/**
 * The meta refresh: loads its URL into the pilot's own viewport once its delay has passed.
 */
class RefreshItem extends DocAction
{
    private final String url;

    /** The delay in ms; the delay that counts is the one passed to postToEventThread. */
    final int delay;

    RefreshItem(DDocument doc, String absoluteUrl, int delayMs)
    {
        super(doc);
        this.url = absoluteUrl;
        this.delay = delayMs;
    }

    protected void doit(DDocument d)
    {
        ThePilot pilot = d.pilot;
        ContentLoader cl = pilot.getUrlMaster().createLoader(url);
        cl.setReferer(d.getBaseUrl());
        pilot.getStorm().renderViewportContent(cl, pilot.getPilotViewport());
    }
}
