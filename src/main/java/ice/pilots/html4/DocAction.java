package ice.pilots.html4;

import ice.storm.Viewport;

/**
 * A job run on the event thread for one document. It is dropped when the pilot was disposed or
 * the viewport has moved on to another document. The same instance may be posted again.
 */
abstract class DocAction implements Runnable
{
    final DDocument doc;

    private final int documentId;

    DocAction(DDocument doc)
    {
        // Records which document the viewport shows now; 0 when there is no viewport.
        this(doc, currentDocumentId(doc));
    }

    DocAction(DDocument doc, int documentId)
    {
        this.doc = doc;
        this.documentId = documentId;
    }

    private static int currentDocumentId(DDocument doc)
    {
        Viewport vp = doc.pilot.getPilotViewport();
        return vp != null ? vp.getDocumentId() : 0;
    }

    /**
     * The work, run on the event thread.
     */
    protected abstract void doit(DDocument doc);

    void postToEventThread(long delayMs)
    {
        ThePilot pilot = doc.pilot;
        // Nothing is posted once the pilot is disposed.
        if(pilot == null || pilot.isDisposed()) return;
        pilot.getStorm().runOnEventThreadLater(this, delayMs);
    }

    public void run()
    {
        ThePilot pilot = doc.pilot;
        if(pilot == null || pilot.isDisposed()) return;
        Viewport vp = pilot.getPilotViewport();
        // A job whose document was replaced after it was made is dropped silently.
        if(vp == null || vp.getDocumentId() != documentId) return;
        doit(doc);
    }
}
