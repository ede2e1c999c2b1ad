package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Component;
import java.util.Vector;

/**
 * The layout node of one FRAMESET: its column and row lengths (values with CoordsList types),
 * and its cells in row-major order, each a frame viewport or a nested FramesetInfo with the
 * divider that follows it.
 */
class FramesetInfo
{
    DElement framesetElem;

    private int[] colValues, colTypes, rowValues, rowTypes;

    /** 1: the dividers lie between rows (vertical dragging); 2: between columns. */
    private int orientation;

    private FramesetInfo parent;

    /** Viewport or FramesetInfo per cell. */
    private final Vector children = new Vector();

    /** FramesDivider (or null) per cell. */
    private final Vector dividers = new Vector();

    /** Track sizes in pixels from the last layout. */
    private int[] colSizes, rowSizes;

    private int lastX, lastY, lastW, lastH;
    private boolean laidOut;

    FramesetInfo(DElement elem, int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes,
                 int orientation)
    {
        this.framesetElem = elem;
        this.orientation = orientation;
        setSizes(colValues, colTypes, rowValues, rowTypes);
    }

    private void setSizes(int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes)
    {
        // an empty list is one track that takes the whole space
        if(colValues == null || colValues.length == 0)
        {
            colValues = new int[] {100};
            colTypes = new int[] {CoordsList.PERCENT};
        }
        if(rowValues == null || rowValues.length == 0)
        {
            rowValues = new int[] {100};
            rowTypes = new int[] {CoordsList.PERCENT};
        }
        // Copies keep later changes to the caller's arrays out of the layout.
        this.colValues = colValues.clone();
        this.colTypes = colTypes.clone();
        this.rowValues = rowValues.clone();
        this.rowTypes = rowTypes.clone();
    }

    boolean canAddChild()
    {
        // Capacity is one child per cell, cols × rows.
        return children.size() < colValues.length * rowValues.length;
    }

    void addChild(FramesetInfo child, FramesDivider divider)
    {
        child.parent = this;
        children.addElement(child);
        dividers.addElement(divider);
    }

    void addChild(Viewport child, FramesDivider divider)
    {
        children.addElement(child);
        dividers.addElement(divider);
    }

    FramesetInfo getParent()
    {
        return parent;
    }

    int getOrientation()
    {
        return orientation;
    }

    void updateSizes(int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes)
    {
        setSizes(colValues, colTypes, rowValues, rowTypes);
        // Before the first layout there are no bounds to lay out again.
        if(laidOut) layout(lastX, lastY, lastW, lastH);
    }

    /**
     * Computes the track sizes and places every cell and its divider.
     */
    void layout(int x, int y, int w, int h)
    {
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;
        laidOut = true;

        colSizes = computeSizes(colValues, colTypes, w);
        rowSizes = computeSizes(rowValues, rowTypes, h);
        int cols = colSizes.length;
        int rows = rowSizes.length;

        int n = children.size();
        int cy = y;
        for(int r = 0; r < rows; r++)
        {
            int cx = x;
            for(int c = 0; c < cols; c++)
            {
                int i = r * cols + c;
                // Cells beyond the children stay empty, and the layout stops there.
                if(i >= n) return;
                int cw = colSizes[c];
                int ch = rowSizes[r];
                FramesDivider divider = (FramesDivider)dividers.elementAt(i);
                Component comp = divider != null ? divider.getComponent() : null;
                if(comp != null)
                {
                    // the divider lies at the trailing edge of its cell, unless the cell is the
                    // last one in that direction
                    if(orientation == 1 && r < rows - 1)
                    {
                        // The divider can be no thicker than the cell; the cell shrinks by the
                        // divider's thickness.
                        int dh = Math.min(divider.y_width, ch);
                        ch -= dh;
                        comp.setBounds(cx, cy + ch, cw, dh);
                        // A zero-thickness divider is hidden.
                        comp.setVisible(dh > 0);
                    }
                    else if(orientation != 1 && c < cols - 1)
                    {
                        int dw = Math.min(divider.x_width, cw);
                        cw -= dw;
                        comp.setBounds(cx + cw, cy, dw, ch);
                        comp.setVisible(dw > 0);
                    }
                    else
                    {
                        // The divider of the last row or column has no boundary to sit on.
                        comp.setVisible(false);
                    }
                }
                Object child = children.elementAt(i);
                if(child instanceof FramesetInfo)
                    ((FramesetInfo)child).layout(cx, cy, cw, ch);
                else
                    ((Viewport)child).viewportLayout(cx, cy, cw, ch);
                // The next cell starts after the whole track, divider included.
                cx += colSizes[c];
            }
            cy += rowSizes[r];
        }
    }

    /**
     * Pixels first, then percentages of the total, then the rest by weight to relative tracks.
     * Without relative tracks the sizes are scaled to fill the total exactly.
     */
    static int[] computeSizes(int[] values, int[] types, int total)
    {
        int n = values.length;
        int[] sizes = new int[n];
        // A negative total is treated as 0, so no size comes out negative.
        if(total < 0) total = 0;
        int fixed = 0;
        int weights = 0;
        for(int i = 0; i < n; i++)
        {
            int v = Math.max(0, values[i]);
            if(types[i] == CoordsList.PERCENT)
            {
                // long keeps v × total from overflowing; 25% of 800 is 200.
                sizes[i] = (int)((long)v * total / 100);
                fixed += sizes[i];
            }
            else if(types[i] == CoordsList.RELATIVE)
            {
                // Every relative track weighs at least 1, so a value of 0 counts as 1.
                weights += Math.max(1, v);
            }
            else
            {
                sizes[i] = v;
                fixed += v;
            }
        }
        if(weights > 0)
        {
            // Pixel and percent tracks that overflow are shrunk to fit, leaving nothing for
            // relative tracks.
            if(fixed > total)
            {
                scale(sizes, types, fixed, total, false);
                fixed = total;
            }
            int rest = total - fixed;
            int given = 0;
            int lastRelative = -1;
            for(int i = 0; i < n; i++)
            {
                if(types[i] == CoordsList.RELATIVE)
                {
                    sizes[i] = (int)((long)rest * Math.max(1, values[i]) / weights);
                    given += sizes[i];
                    lastRelative = i;
                }
            }
            // The rounding rest goes to the last relative track: rest 100 split 1:2 gives 33 and
            // 66, then 67.
            sizes[lastRelative] += rest - given;
        }
        else if(fixed != total)
        {
            if(fixed > 0)
            {
                // Example: 100 and 300 pixels in 800 become 200 and 600.
                scale(sizes, types, fixed, total, true);
            }
            else
            {
                // all tracks are zero: share equally
                for(int i = 0; i < n; i++) sizes[i] = total / n;
                // Example: 10 over 3 tracks gives 3, 3, 4.
                sizes[n - 1] += total - (total / n) * n;
            }
        }
        return sizes;
    }

    private static void scale(int[] sizes, int[] types, int from, int to, boolean all)
    {
        int given = 0;
        int last = -1;
        for(int i = 0; i < sizes.length; i++)
        {
            if(all || types[i] != CoordsList.RELATIVE)
            {
                // from is positive at both call sites; long keeps the product from overflowing.
                sizes[i] = (int)((long)sizes[i] * to / from);
                given += sizes[i];
                last = i;
            }
        }
        // The rounding rest goes to the last scaled track, so the sizes sum to exactly to.
        if(last >= 0) sizes[last] += to - given;
    }

    /**
     * Moves the boundary after the divider's cell by delta pixels and lays out again. The tracks
     * of that direction become pixel lengths, which later resizes scale proportionally.
     */
    void dividerMoved(int delta, FramesDivider divider)
    {
        int i = dividers.indexOf(divider);
        // Unknown dividers, zero moves and moves before any layout are ignored.
        if(i < 0 || !laidOut || delta == 0) return;
        int cols = colValues.length;
        if(orientation == 1)
        {
            // Cells are row-major, so cell i lies in row i / cols and column i % cols.
            int r = i / cols;
            // The last track has no boundary after it.
            if(r + 1 >= rowSizes.length) return;
            moveBoundary(rowSizes, r, delta);
            rowValues = rowSizes.clone();
            rowTypes = new int[rowValues.length];
        }
        else
        {
            int c = i % cols;
            if(c + 1 >= colSizes.length) return;
            moveBoundary(colSizes, c, delta);
            colValues = colSizes.clone();
            colTypes = new int[colValues.length];
        }
        layout(lastX, lastY, lastW, lastH);
    }

    private static void moveBoundary(int[] sizes, int i, int delta)
    {
        // neither track may get smaller than zero
        if(delta < 0) delta = Math.max(delta, -sizes[i]);
        else delta = Math.min(delta, sizes[i + 1]);
        sizes[i] += delta;
        sizes[i + 1] -= delta;
    }

    /**
     * Disposes the nested framesets and all dividers.
     */
    void dispose()
    {
        int n = children.size();
        for(int i = 0; i < n; i++)
        {
            Object child = children.elementAt(i);
            if(child instanceof FramesetInfo) ((FramesetInfo)child).dispose();
            FramesDivider divider = (FramesDivider)dividers.elementAt(i);
            // Child viewports are not disposed here, only nested framesets and dividers.
            if(divider != null) divider.dispose();
        }
        children.removeAllElements();
        dividers.removeAllElements();
        parent = null;
    }
}
