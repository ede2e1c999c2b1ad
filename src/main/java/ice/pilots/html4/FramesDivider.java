/*
 * Mouse handler attached to the divider component between two frames. It sets a resize cursor on
 * entry and a move cursor on press, and records where the press happened. On a release that
 * follows a drag, it reports the offset along the frameset's orientation to its FramesetInfo.
 * setFramesetInfo must be called before mouse events arrive, because the enter and release
 * handlers read framesetInfo. dispose detaches the handler, after which every handler does
 * nothing.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * MouseListener for dividing windows (between frames)
 *
 */
class FramesDivider implements MouseListener, MouseMotionListener
{
    private FramesetInfo framesetInfo;

    /**
     * Set by any drag event and cleared on release. A press and release with no drag reports
     * nothing.
     */
    private boolean isdraged = false;

    private Point pressedPoint;

    /**
     * Border thickness, 4 by default. setProperty changes it.
     */
    int x_width = 4;
    int y_width = 4;
    int moved_X = 0;
    int moved_Y = 0;

    Component component = null;

    FramesDivider(Component comp)
    {
        component = comp;
    }

    /**
     * Removes both listeners and takes the component out of its parent. Nulling component then
     * turns the mouse handlers into no-ops.
     */
    void dispose()
    {
        if(component != null)
        {
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
            // remove the component from the parent
            Container par = component.getParent();
            if(par != null)
            {
                par.remove(component);
            }
        }
        framesetInfo = null;
        pressedPoint = null;
        component = null;
    }

    public void mouseEntered(MouseEvent e)
    {
        if(component != null)
        {
            // Orientation 1 is set for framesets with more than one row, so the divider moves
            // vertically and gets the north-resize cursor. Otherwise it moves horizontally and
            // gets the east-resize cursor.
            if(framesetInfo.getOrientation() == 1)
            {
                Cursor crs = new Cursor(Cursor.N_RESIZE_CURSOR);
                component.setCursor(crs);
            }
            else
            {
                Cursor crs = new Cursor(Cursor.E_RESIZE_CURSOR);
                component.setCursor(crs);
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
        if(component != null)
        {
            Cursor crs = new Cursor(Cursor.MOVE_CURSOR);
            component.setCursor(crs);

            // Kept as the origin for the offset computed on release.
            pressedPoint = e.getPoint();
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if(component != null)
        {
            if(isdraged)
            {
                if(framesetInfo.getOrientation() == 1)
                {
                    // The offset is release minus press along one axis. For example a press at y
                    // 100 and a release at y 130 report 30.
                    framesetInfo.dividerMoved(e.getPoint().y - pressedPoint.y, this);
                }
                else
                {
                    framesetInfo.dividerMoved(e.getPoint().x - pressedPoint.x, this);
                }
            }
            Cursor crs = new Cursor(Cursor.DEFAULT_CURSOR);
            component.setCursor(crs);
            isdraged = false;
        }
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    Component getComponent()
    {
        return component;
    }

    void setProperty(String prop, String val)
    {
        // Property names are compared ignoring case. A frameborder other than "no" or "0" leaves
        // the widths unchanged.
        if(prop.equalsIgnoreCase("frameborder"))
        {
            if(val.equalsIgnoreCase("no") || val.equalsIgnoreCase("0"))
            {
                x_width = 0;
                y_width = 0;
            }
        }
        else if(prop.equalsIgnoreCase("border"))
        {
            String s = val.trim();
            int length = s.length();
            // Keeps only the leading digits, so "5px" becomes "5".
            for(int i = 0; i != length; i++)
            {
                char c = s.charAt(i);
                if('0' <= c && c <= '9')
                {
                    continue;
                }
                s = s.substring(0, i);
                break;
            }
            try
            {
                // An empty string after trimming, as with "px", makes parseInt throw. The widths
                // then stay unchanged.
                int borderWidth = Integer.parseInt(s);
                x_width = borderWidth;
                y_width = borderWidth;
            }
            catch(Exception ex)
            {
                if(Debug.trace)
                {
                    Debug.trace("Bad frame border value: " + s);
                }
            }
        }
    }

    public void mouseDragged(MouseEvent e)
    {
        isdraged = true;
    }

    public void mouseMoved(MouseEvent e)
    {
        // do nothing
    }

    void setFramesetInfo(FramesetInfo p)
    {
        framesetInfo = p;
    }

}
