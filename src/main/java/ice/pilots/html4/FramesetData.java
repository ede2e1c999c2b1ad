package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Container;
import java.awt.event.ComponentListener;
import java.util.Vector;

/**
 * Holds Frameset tree related data and methods.
 */
class FramesetData
{
    private ThePilot pilot;
    private final Vector allFramsetInfos = new Vector();
    private final Vector onresizeListeners = new Vector();
    FramesetInfo frameset = null;
    FramesetInfo curFrameset = null;
    
    FramesetData(ThePilot pilot)
    {
        this.pilot = pilot;
    }
    
    /**
     * Calls dispose() for the root frameset element and removes the onresize listeners from the
     * container.
     */
    void dispose()
    {
        if(frameset != null)
        {
            FramesetInfo root = frameset;
            frameset = null;
            root.dispose();
        }
        Container container = pilot.getViewportContainer();
        for(int i = 0; container != null && i < onresizeListeners.size(); i++)
            container.removeComponentListener((ComponentListener)onresizeListeners.elementAt(i));
        onresizeListeners.removeAllElements();
    }

    /**
     * Adds a frameset's onresize listener to the container the frames share, until dispose.
     */
    void addOnresizeListener(ComponentListener listener)
    {
        onresizeListeners.addElement(listener);
        pilot.getViewportContainer().addComponentListener(listener);
    }
    
    /**
     * Sends the onload event to every frameset element.
     */
    void sendFramesetOnload()
    {
        
        DDocument dd = pilot.getDDocument();
        if(dd == null) return;
        
        int size = allFramsetInfos.size();
        for(int i = 0; i != size; i++)
        {
            FramesetInfo framesetInfo = (FramesetInfo)allFramsetInfos.elementAt(i);
            DElement fe = framesetInfo.framesetElem;
            // 13 is the onload event
            dd.processEvent(13, fe);
        }
    }
        
    void layout(int x, int y, int width, int height)
    {
        if(frameset != null)
            frameset.layout(x, y, width, height);
    }

    /**
     * Called when the parser encounters a frameset element.
     *
     * @param elem   DElement
     * @param colValues int[]
     * @param colTypes int[]
     * @param rowValues int[]
     * @param rowTypes int[]
     * @param divider FramesDivider
     */
    void beginFrameset(DElement elem, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes, FramesDivider divider)
    {
        // orientation is 1 when there is more than one row, otherwise 2
        int pos = rowValues.length > 1 ? 1 : 2;
        
        FramesetInfo framesetInfo = new FramesetInfo(elem, colValues, colTypes, rowValues, rowTypes, pos);
        
        //------save all of them for later notification on event----//
        allFramsetInfos.addElement(framesetInfo);
        
        if(frameset == null)
        {
            frameset = framesetInfo;
            curFrameset = framesetInfo;
        }
        else
        {
            // A nested frameset that does not fit leaves curFrameset unchanged, so its own frames
            // are then added to the parent frameset. After the root has ended there is no parent,
            // and the frameset is skipped.
            if(curFrameset != null && curFrameset.canAddChild())
            {
                divider.setFramesetInfo(curFrameset);
                addDividerComponent(divider);
                // Only after this call does the new frameset become the current one; endFrameset
                // later moves back to its parent.
                curFrameset.addChild(framesetInfo, divider);
                curFrameset = framesetInfo;
            }
        }
    }

    /**
     * Updates the sizes of the frameset infos of the given element.
     *
     * @param elem   DElement
     * @param colValues int[]
     * @param colTypes int[]
     * @param rowValues int[]
     * @param rowTypes int[]
     */
    void updateFramesetInfo(DElement elem, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes)
    {
        // All entries for the element are updated, not just the first one.
        if(allFramsetInfos != null)
        {
            int size = allFramsetInfos.size();
            
            for(int i = 0; i != size; i++)
            {
                FramesetInfo framesetInfo = (FramesetInfo)allFramsetInfos.elementAt(i);
                if(framesetInfo.framesetElem == elem)
                {
                    // update the sizes of the frame
                    framesetInfo.updateSizes(colValues, colTypes, rowValues, rowTypes);
                }
            }
        }
    }

    /**
     * Updates the current frameset struct.
     */
    void endFrameset()
    {
        if(curFrameset != null)
            curFrameset = curFrameset.getParent();
    }

    /**
     * Checks if <i>curframeset</i> can add a child, if <i>Yes</i> add it as
     * a child and return true else, return false.
     *
     * @param viewport the new frame viewport
     * @param divider the divider that will be associated with the viewport
     * @return true if the viewport frame was added sucessfully
     */
    boolean addFramesetChild(Viewport viewport, FramesDivider divider)
    {
        // Returns false before any frameset has begun or after the root has ended.
        if(curFrameset == null) return false;
        if(curFrameset.canAddChild())
        {
            curFrameset.addChild(viewport, divider);
            divider.setFramesetInfo(curFrameset);
            addDividerComponent(divider);
            return true;
        }
        return false;
    }

    /**
     * Puts the component of an accepted divider into the container the frames share.
     */
    private void addDividerComponent(FramesDivider divider)
    {
        Container container = pilot.getViewportContainer();
        if(container != null && divider.component != null)
            container.add(divider.component);
    }
    
}
