package ice.pilots.html4;

/**
 * A deferred layout revalidation posted by CSSLayout.refresh. It also releases the viewport's
 * onload blocker taken for the load, so that the load event can fire.
 */
class RefreshEvent extends DocAction
{
    private final CSSLayout layout;

    /** The load session returned by Viewport.addOnloadBlocker, or null. */
    Object _loadSessionTag;

    RefreshEvent(CSSLayout layout)
    {
        super(layout.doc);
        this.layout = layout;
    }

    protected void doit(DDocument d)
    {
        try
        {
            // a layout cleared since the post has nothing to revalidate
            if(!layout.hasBeenPurged)
                layout.eventThreadRevalidate();
        }
        finally
        {
            // In finally so the blocker is released even if revalidation throws; otherwise the
            // load event would never fire.
            if(_loadSessionTag != null)
            {
                Object tag = _loadSessionTag;
                // Cleared before removal so a second run cannot release the same blocker twice.
                _loadSessionTag = null;
                d.pilot.getPilotViewport().removeOnloadBlocker(tag, layout);
            }
        }
    }
}
