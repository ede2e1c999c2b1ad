/*
 * Lays out and paints an HTML table box from its row groups, column boxes and optional caption.
 * addChild builds those child structures. calcMinMaxWidths must run before layout: it fills the
 * per-column arrays and the table's minWidth and maxWidth, and layout reads all of them to choose
 * column widths, column x positions and row group positions. Layout stacks the caption and then
 * each row group downward from the top border and padding. paint draws the table's own background
 * and borders, then the row groups, then the caption. Hit testing, counting and child lookup go
 * only through the row groups.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Children live in three separate places: a linked list of row groups joined through next, a
 * linked list of column boxes, and at most one caption.
 */
class TableBox extends CSSBox
{
	private BlockBox caption;
	private CSSBox firstRowGroup;
 	private CSSBox lastRowGroup;
	private CSSBox firstCol;
	private CSSBox lastCol;
	/**
	 * Row group created on demand for children that are not row groups, columns or captions; later
	 * stray children go into it until a real row group is added.
	 */
	private TableRowGroupBox anonRowGroup;

	//
	// Per-column arrays used in both width calculation and layout
	//
	int   colMinWidth[];
	int   colMaxWidth[];
	/**
	 * Final width of each column, chosen by layout from the min, max and percent values.
	 */
	int   colWidth[];
	/**
	 * Left x of each column in table coordinates, set at the end of the column-width step in
	 * layout.
	 */
	int   colCoord[];
	boolean colPreset[];	// column keeps its maximum width when table has own width
	/**
	 * Percent width per column, where 0 means none; after calcMinMaxWidths the positive entries
	 * sum to at most 100.
	 */
	int   colPercent[];

	/**
	 * Total of colPercent after clamping; any non-zero value sends layout into its percentage
	 * branches.
	 */
	int   percentTotal 	= 0;
	int   numCols 		= 0, 	// Actual number of columns for layout purposes
		realNumCols = 0; 	// Maximum of original column counts


	/**
	 * Set when the parent DOM node has name id 13; layout uses it only to let a 100 percent height
	 * force the table height.
	 */
	boolean childOfBody = false;


	TableBox(DElement element, CSSAttribs css, CSSLayout cssLayout)
	{
		super(element, css, cssLayout);
		if (element != null)
		{
			DNode parentNode = element.getParentDNode();
			if (parentNode != null && parentNode.getNameId() == 13)
				childOfBody = true;
		}
	} //TableBox()


	/**
	 * With propagate true, row groups are visited only when setVisibility returns true; with
	 * propagate false they are always visited. The caption and column boxes are not visited.
	 */
	void propagateVisibility(short visibility, boolean propagate)
	{
		if (propagate ? setVisibility(visibility) : true)
		{
			for (CSSBox rowGroup = this.firstRowGroup; rowGroup != null; rowGroup = rowGroup.next)
				rowGroup.propagateVisibility(visibility, true);
		}
	} //propagateVisibility()

	/**
	 * Each next link is read before its box is disposed, so the walk does not depend on a link of
	 * an already disposed child.
	 */
	void dispose()
	{
		if (caption != null)
			caption.dispose();
		caption = null;

		CSSBox nextElement;
		for (CSSBox element = firstRowGroup; element != null; element = nextElement)
		{
			nextElement = element.next;
			element.dispose();
		}
		firstRowGroup = null;
		lastRowGroup = null;
		anonRowGroup = null;

		for (CSSBox element = firstCol; element != null; element = nextElement)
		{
			nextElement = element.next;
			element.dispose();
		}
		firstCol = null;
		lastCol = null;

		super.dispose();
		element = null;
	} //dispose()




	int getType() { return BOX_BLOCK; }
	
	CSSBox getFirstChild() { return this.firstRowGroup; }

	/**
	 * Hit test in table-local coordinates, limited to x between the left and right border plus
	 * padding. The caption is tried first. After that, the first row group whose vertical range
	 * holds y gets the point relative to its own top, and its answer is returned even when null.
	 * Otherwise the table returns itself, with result set to the given point.
	 */
	CSSBox getBoxAt(
		int x, int y, Point result)
	{
		// Check whether it is inside padding box

		int nx = css.border_left_width + css.padding_left;
		int px = css.border_right_width + css.padding_right;
		int visibleWidth = width - nx - px;

		if (x >= nx && x < nx + visibleWidth)
		{
			if (caption != null && y >= caption.oy &&
						y < caption.oy + caption.height)
			{
				CSSBox box = caption.getBoxAt(x,y - caption.oy, result);
				if (box != null)
					return box;
			}

			
			for (CSSBox rowGroup = firstRowGroup; rowGroup != null; rowGroup = rowGroup.next)
			{
				if (y >= rowGroup.oy && y < rowGroup.oy + rowGroup.height)
				{
					return rowGroup.getBoxAt(x,y - rowGroup.oy, result);
				}
			}
		}

		result.x = x;
		result.y = y;
		return this;
	} //getBoxAt()




	DNode getDomNode() { return element; }

	//
	// Calculate total number of columns
	// Returns TRUE if fields needed reinitialization
	// else false
	//
	private boolean countCols()
	{
		// Takes the largest numUsedCols and realNumCols over all row groups. The arrays are
		// reallocated only when numCols changes; calcMinMaxWidths zeroes the min, max and percent
		// arrays itself, but not colPreset.
		int cols = 0,
			rcols = 0;

		TableRowGroupBox rowGroup = (TableRowGroupBox) firstRowGroup;
		while (rowGroup != null)
		{
			if (rowGroup.numUsedCols > cols)
				cols = rowGroup.numUsedCols;
			
			if (rowGroup.realNumCols > rcols)
				rcols = rowGroup.realNumCols;

			rowGroup = (TableRowGroupBox) rowGroup.next;
		}
		
		if (rcols != realNumCols)
			realNumCols = rcols;
	
		if (cols != numCols)
		{
			numCols = cols;
			colMinWidth = new int[cols];
			colMaxWidth = new int[cols];
			colWidth = new int[cols];
			colCoord = new int[cols];
			colPreset = new boolean[cols];		
			colPercent = new int[cols];
			return true;
		}
		return false;
	} //countCols()


	CSSBox getfirstRowGroup() { return firstRowGroup; }

	void calcMinMaxWidths()
	{
		//
		// Prepare columns
		//

		int k;

		// Makes sure the arrays match the current column count before they are zeroed and read
		// below.
		countCols();
		maxWidth = minWidth = 0;

		//
		// Calculate caption widths
		//

		if (caption != null)
			caption.calcMinMaxWidths();

		//
		// Calculate cells' min and max width
		//

		for (k = 0; k < numCols; ++ k)
			colPercent[k] = colMaxWidth[k] =
					colMinWidth[k] = 0;

		// Two full passes over every row: every calcMinMaxWidthsUnspanned call finishes before any
		// calcMinMaxWidthsSpanned call starts.
		CSSBox rowGroup = firstRowGroup;
		while (rowGroup != null)
		{
			CSSBox row = ((TableRowGroupBox) rowGroup).firstRow;
			while (row != null)
			{
				((TableRowBox) row).calcMinMaxWidthsUnspanned();
				row = row.next;
			}
			rowGroup = rowGroup.next;
		}

		rowGroup = firstRowGroup;
		while (rowGroup != null)
		{
			CSSBox row = ((TableRowGroupBox) rowGroup).firstRow;
			while (row != null)
			{
				((TableRowBox) row).calcMinMaxWidthsSpanned();
				row = row.next;
			}
			rowGroup = rowGroup.next;
		}

		//
		// Calculate sum
		//

		boolean allPercent = true;
		boolean fillZeroPercentWidths = false;
		percentTotal = 0;

		for (k = 0; k < numCols; ++ k)
		{
			minWidth += colMinWidth[k];
			maxWidth += colMaxWidth[k];
			
			// A column max of exactly 1 enables the percentage-based estimate of maxWidth below,
			// which is used only when every column has a percent.
			if (colMaxWidth[k] == 1)
				fillZeroPercentWidths = true;

			if (colPercent[k] > 0)
			{
				// Clamps so the running total never passes 100: an overflowing first percent
				// becomes 100 and a later one becomes 0. For example, 60 then 50 gives 60 and 0,
				// and the 0 also clears allPercent.
				if (colPercent[k] + percentTotal > 100)
					colPercent[k] = percentTotal == 0 ? 100 : 0;
				percentTotal += colPercent[k];
			}

			if (colPercent[k] == 0)
				allPercent = false;
		} //for(k)

		//
		// normalize column percentage widths
		//

		if (allPercent && percentTotal < 100 && numCols > 0)
		{
			// Scales each percent to percent*100/percentTotal and gives the rounding shortfall to
			// the first percent column. For example, 30, 30, 30 (total 90) gives 33 each, sum 99,
			// and the first becomes 34.
			int sum = 0;

			for (int i = 0; i < numCols; ++i)
				if (colPercent[i] > 0)
				{
					colPercent[i] = colPercent[i] * 100 / percentTotal;
					sum += colPercent[i];
				}

			if (sum != 100)
			{
				for (int i = 0; i < numCols; ++i)
					if (colPercent[i] > 0)
					{
						colPercent[i] += 100 - sum;
						sum += 100 - sum;
						break;
					}
			}

			percentTotal = sum;
		}

		// 
		// adjust max width if needed
		// 
		
		if (allPercent && fillZeroPercentWidths)
		{
			// maxWidth becomes the largest width implied by any column, since every column has a
			// percent here. For example, a max of 200 at 25 percent implies 800; columns with a
			// max of 1 or less are skipped.
			maxWidth = 0;
			
			for (k = 0; k < numCols; ++k)
			{
				if (colMaxWidth[k] > 1)
					maxWidth = Math.max(100 * colMaxWidth[k] / colPercent[k], maxWidth);
			}
		}
		
		
		//
		// Add borders & spacing
		//

		int t = (numCols + 1) * css.border_spacing_x;
		// Spacing before, between and after the columns: numCols+1 gaps, so 3 columns with spacing
		// 2 gives 8.
		maxWidth += t;
		minWidth += t;

		//
		// Recalulate column widths on explicitly defined width
		//

		int w = 0;
		// AUTO means no width was given. Percentage widths are skipped here because they depend
		// on the available width at layout time.
		if (css.width != CSSAttribs.AUTO &&
			(css.percentage_flag & 0x100000) == 0)
		{
			w = css.width;
		}

		// When the explicit width is above the minimum, the column min and max are rewritten to
		// share it and the table's min and max both become w. When it is at or below the minimum,
		// max collapses to min.
		if (w > minWidth)
		{
			if (percentTotal > 0)
			{
				//
				// There are non-zero percentage width columns
				// This is just approximation algorithm
				//
				int space = w - t;
				
				int percentSum = 0;

				int extra = 0,
					allowedTotal = 0,
					derivedTotal = 0;
					
				int[] colTempWidth = new int[numCols];

				// A percent column gets space*percent/100 if that meets its minimum; otherwise its
				// minimum goes into extra. percentSum collects the minimums of columns without a
				// percent.
				for (k = 0; k < numCols; ++ k)
				{
					colTempWidth[k] = 0;
					if (colPercent[k] > 0)
					{
						int pmax = space * colPercent[k] / 100;
						if (pmax >= colMinWidth[k])
						{
							allowedTotal += colMinWidth[k];
							derivedTotal += pmax;
							colTempWidth[k] = pmax;
						}
						else
							extra += colMinWidth[k];
					}
					else
						percentSum += colMinWidth[k];
				} //for(k)

				// How far the tentative percent widths plus all fixed minimums overshoot the
				// available space.
				int excess = derivedTotal + extra + percentSum - space;

				// Must scale-down?
				if (excess > 0)
				{
					int rest = space - allowedTotal - percentSum - extra;

					// Scaling-down is possible?
					if (rest >= excess)
					{
						int i = 0;
						while (excess > 0)
						{
							if (colPercent[i] > 0 &&
										colTempWidth[i] > 0)
							{
								-- colTempWidth[i];
								-- derivedTotal;
								-- excess;
							}
							if (++ i >= numCols)
								i = 0;
						}
					}
				} //if(excess)

				if (excess <= 0)
				{
					//
					// Set min. widths
					//
					extra = space - derivedTotal - extra;
					// Try to equally distribute space between non-percents columns
					// according to their minWidth.
					
					for (k = 0; k < numCols; ++k)
					{
						if (colPercent[k] > 0)
						{
							if (colTempWidth[k] == 0)
								colTempWidth[k] = colMinWidth[k];
						}
						else
						{
							if (percentSum == 0) 
								// only percent columns
								colTempWidth[k] = colMinWidth[k];
							else
								colTempWidth[k] = extra * colMinWidth[k] / percentSum;
						}
							
						// Min and max are made equal, so each column's range becomes a single
						// width.
						colMaxWidth[k] = colMinWidth[k] = colTempWidth[k];
					}
				}
				else
				{
					//
					// Absolutely cannot make the min. width
					// even when using minimal widths. Will
					// interpolate with min. widths.
					//

					int minTotalWidth = 0;

					// Fallback: every minimum is scaled by space/minTotalWidth. If the minimums
					// alone exceed space, only a debug trace is emitted.
					for (int i = 0; i < numCols; ++ i)
						minTotalWidth += colMinWidth[i];

					if (minTotalWidth > space)
					{
						if (Debug.trace)
							Debug.trace("WARNING: potential bug, please report this");
					}
					else
					{
						for (int i = 0; i < numCols; ++ i)
						{
							colTempWidth[i] =
								colMinWidth[i] *
								space /
								minTotalWidth;

							colMaxWidth[i] = colMinWidth[i] =
								colTempWidth[i];
						}
					}
				} //if(need to set width below minimum)
			}
			else
			{
				// Each column's max is scaled by remaining width over remaining max, with both
				// running totals reduced per column. For example, ww 600 with maxes 100 and 200
				// gives 200, then 200*400/200 = 400.
				if (w >= maxWidth)
				{
					//
					// Set max. width proportional to difference maxWidth - width
					//

					int ww = w - t;
					int mw = maxWidth - t,
						tmaxw = 0;

					for (k = 0; k < numCols; ++ k)
					{
						tmaxw = colMaxWidth[k];
						if (mw > 0)
						{
							colMaxWidth[k] =
								tmaxw * ww / mw;
							colMinWidth[k] = colMaxWidth[k];
						}
						ww -= colMaxWidth[k];
						mw -= tmaxw;
					}
				}
				else
				{
					//
					// Set min. and max. widths proportional to difference maxWidth - minWidth
					// Ensures that layout will change if table width changes
					//
					int
						tmaxw, tminw,
						mw = maxWidth - minWidth,
						ww = w - minWidth;

					// Each column grows from its min by (max-min)*ww/mw with running remainders.
					// For example, ranges 100 and 0 with ww 40 and mw 100 give the first column
					// +40 and leave the second at its min.
					for (k = 0; k < numCols; ++ k)
					{
						tminw = colMinWidth[k];
						tmaxw = colMaxWidth[k];

						if (mw > 0)
						{
							colMinWidth[k] +=
								(tmaxw - tminw) * ww / mw;
							colMaxWidth[k] = colMinWidth[k];
						}
						mw -= tmaxw - tminw;
						ww -= colMaxWidth[k] - tminw;
					}
				}
			}

			maxWidth = minWidth = w;
		} //if (w > minWidth)
		else
		if (w != 0)
		{
			// elevate minWidth if explicit table width set.
			maxWidth = minWidth;
			int c = 0;
			while (c < numCols)
			{
				// Each column's max drops to its min, matching the table-level collapse above.
				colMaxWidth[c] = colMinWidth[c];
				++c;
			}
		}

		// Border and padding are added last, so minWidth and maxWidth are outer widths, as layout
		// compares them.
		t = css.border_left_width + css.padding_left +
					css.border_right_width + css.padding_right;
		maxWidth += t;
		minWidth += t;
	} //calcMinMaxWidths()


	/**
	 * Sets width, height, ox and the column positions, then lays out the caption and row groups.
	 * Width comes from css.width (auto, percent or fixed) with minWidth as the floor (auto is also
	 * capped at maxWidth), and active floats may narrow it. Column widths then come from one of
	 * four strategies chosen by comparing width with minWidth, maxWidth and percentTotal.
	 */
	void layout(int atWidth, int availHeight, FloatManager floatManager)
	{
		//
		// Clamp to minimum width
		//
		if (atWidth < minWidth)
			atWidth = minWidth;

		//
		// Obtain minimum height
		//
		int innerHeight = availHeight;
		
		// -1 means no forced height. It is set by a fixed css height, or to availHeight for a 100
		// percent height when childOfBody is set.
		int th = -1; //actually specified by css 
		
		int nx = css.border_left_width + css.padding_left;
		int px = css.border_right_width + css.padding_right;

		// Bit 8 marks the height as a percent of availHeight: 50 with availHeight 400 gives
		// innerHeight 200.
		if ((css.percentage_flag & 8) != 0)
		{
			innerHeight = availHeight * css.height / 100;
			if (css.height == 100 && childOfBody)
				th = availHeight;
		}
		else
		if (css.height > 0)
		{
			innerHeight = css.height;
			th     = css.height;
		}


		int lm = 0;
		int rm = 0;
		//
		// Apply own width
		//
		
		if (css.width == CSSAttribs.AUTO)
		{
			if (css.margin_left != CSSAttribs.AUTO)
				lm = css.margin_left;
			if (css.margin_right != CSSAttribs.AUTO)
				rm = css.margin_right;
			
			// Fills atWidth less the non-auto margins, clamped to min and max. For example,
			// atWidth 800, margins 10 and 10 and max 500 give 500.
			width = atWidth - lm - rm;
			
			if (width < minWidth)
				width = minWidth;
			if (width > maxWidth)
				width = maxWidth;
		}
		else
		if ((css.percentage_flag & 0x100000) != 0)
		{
			// The percent applies to the content area. With border plus padding 10, atWidth 610
			// and 50 percent, width is 10+300 = 310, centred with 150 per side unless both margins
			// are set.
			width = nx + px + css.width * (atWidth - nx - px) / 100;
			if (width < minWidth)
				width = minWidth;
			
			if (css.margin_left != CSSAttribs.AUTO && 
				css.margin_right != CSSAttribs.AUTO)
			{
				lm = css.margin_left;
				rm = css.margin_right;
			}
			else
			{
				lm = rm = (atWidth - width) / 2;
			}
		}
		else
		{
			// A fixed width excludes border and padding. Unless both margins are set, lm stays 0,
			// except when the table is wider than atWidth: then the negative half-overflow shifts
			// it left.
			width = css.width + nx + px;

			if (width < minWidth)
				width = minWidth;
			
			if (css.margin_left != CSSAttribs.AUTO &&
				css.margin_right != CSSAttribs.AUTO)
			{
				lm = css.margin_left;
				rm = css.margin_right;
			}
			else
			if (width > atWidth)
				lm = rm = (atWidth - width) / 2;
		}
		
		ox += lm; 
		
		int ny = css.border_top_width + css.padding_top;
		int py = css.border_bottom_width + css.padding_bottom;
		
		innerHeight -= ny + py;

		//		
		// Apply float
		//

		int fok = floatManager.getAvailableX(),
			fw = floatManager.getAvailableWidth();

		if (fok > 0)
			ox += fok;

		// Active floats can narrow the width to the float manager's available width, but never
		// below minWidth.
		if (floatManager.hasActiveFloaters())
			if (fw > 0 && fw < width)
			{
				width = fw;
				// Fix width to yet lower value
				if (width < minWidth)
					width = minWidth;
			}
			
			
		//
		// Calculate column layout
		//

		fw = width;
		
		// fok is reused as the fixed horizontal overhead: borders, padding and numCols+1 spacings.
		fok = nx + px + css.border_spacing_x * (numCols + 1);
		
		if (fw >= maxWidth && percentTotal == 0)
		{
			//
			// Use maximum width
			//
			
			if (css.width == 0 || fw == maxWidth)
			{
				//
				// own width not set or equal to maximum
				//
				for (int i = 0; i < numCols; ++ i)
					colWidth[i] = colMaxWidth[i];
			} else
			{
				//
				// own width is set and differs: preset columns keep
				// their maximum, the rest is distributed proportionally
				//
				int rest = fw - fok;
				// Preset columns, and every column once mw is not positive, take their max first.
				// The others share what remains in proportion to their max. For example, rest 400
				// with maxes 100 and 100 gives 200, then 100*200/100 = 200.
				int mw = maxWidth - fok;

				for (int k = 0; k < numCols; ++ k)
				{
					if (mw <= 0 || colPreset[k])
					{
						colWidth[k] = colMaxWidth[k];
						rest -= colWidth[k];
						mw -= colWidth[k];
					}
				}

				for (int k = 0; k < numCols; ++ k)
				{
					if (mw > 0 && !colPreset[k])
					{
						colWidth[k] = colMaxWidth[k] * rest / mw;
						rest -= colWidth[k];
						mw -= colMaxWidth[k];
					}
				}
			}
		} //if(use maxWidth)
		else
		if (fw <= minWidth)
		{
			//
			// Set minimums
			//
			for (int k = 0; k < numCols; ++ k)
				colWidth[k] = colMinWidth[k];
		}
		else
		if (percentTotal != 0)
		{
			//
			// There are non-zero percentage width columns
			//
			fw -= fok;
			// Estimates the needed width: overhead, plus each percent column's share (at least its
			// min), plus every other column's max.
			int percentSum = fok;

			for (int k = 0; k < numCols; ++k)
				if (colPercent[k] > 0)
				{
					int cw = colPercent[k] * fw / 100;
					if (cw < colMinWidth[k])
						cw = colMinWidth[k];
					percentSum += cw;
				}
				else 
					percentSum += colMaxWidth[k];

			// If that fits, percent columns get their share and the other columns split the rest
			// in proportion to their minimums.
			if (fw + fok >= percentSum)
			{
				int rest = fw;
				int minwrest = 0;

				for (int k = 0; k < numCols; ++k)
				{
					if (colPercent[k] > 0)
					{
						// With one original column, the percent column takes the whole content
						// width.
						int cw = realNumCols == 1 ?
								fw : colPercent[k] * fw / 100;
						if (cw < colMinWidth[k])
							cw = colMinWidth[k];
						colWidth[k] = cw;
						rest -= cw;
					}
					else
						minwrest += colMinWidth[k];
				}
			
				if (minwrest > 0)
					for (int k = 0; k < numCols; ++k)
						if (colPercent[k] == 0) // re-scale only fixed width columns
							colWidth[k] = colMinWidth[k] * rest / minwrest;
			}
			else
			{
			
				// use scale-down min and max widths equaling diff.
			
				int
					tmaxw, tminw,
					mw = percentSum - minWidth,
					ww = width - minWidth;
			
				for (int k = 0; k < numCols; ++ k)
				{
					tminw = colMinWidth[k];
					tmaxw = colMaxWidth[k];
			
					if (colPercent[k] > 0)
					{
						tmaxw = colPercent[k] * fw / 100;
						if (tmaxw < tminw)
							tmaxw = tminw;
					}
			
					if (mw > 0)
						colWidth[k] = tminw + (tmaxw - tminw) * ww / mw;
					else 
						colWidth[k] = colMinWidth[k];
						
					mw -= tmaxw - tminw;
					ww -= colWidth[k] - tminw;
				}
			}
		} 
		else 
		{
			//
			// Scale proportionally with t-delta
			//
			
			int
				tmaxw, tminw,
				mw = maxWidth - minWidth,
				ww = width - minWidth;

			// Each column moves from min toward max by its share of width-minWidth. For example,
			// ww 30 with ranges 20 and 40 (mw 60) gives +10, then 40*20/40 = +20.
			for (int k = 0; k < numCols; ++ k)
			{
				tminw = colMinWidth[k];
				tmaxw = colMaxWidth[k];

				if (mw > 0)
					colWidth[k] = tminw + (tmaxw - tminw) * ww / mw;
				else 
					colWidth[k] = colMinWidth[k];
					
				mw -= tmaxw - tminw;
				ww -= colWidth[k] - tminw;
			}
		}
			
		//
		// Compute column coordinates
		//

		int xc = 0, i = 0;
		// Columns start after the left border, padding and one spacing; xc ends as the occupied
		// width, right border and padding included.
		xc = nx + css.border_spacing_x;
		for (i = 0; i < numCols; ++ i)
		{
			colCoord[i] = xc;
			xc += colWidth[i] + css.border_spacing_x;
		}

		xc += px;
		
		//
		// Base box height
		//
		height = ny + css.border_spacing_y;
		
		//
		// Layout caption
		//

		if (caption != null)
		{
			// The caption sits at the top and spans the columns. Its height is added before any
			// row group is placed, so the row groups start below it.
			caption.oy = 0;
			caption.ox = nx;
			((TableCellBox) caption).layout(xc - nx - px, -1);
			height += caption.height;
		}

		TableRowGroupBox rowGroup = (TableRowGroupBox) this.firstRowGroup;
		while (rowGroup != null)
		{
			// Each row group spans the inner width less spacing on both sides and is stacked at
			// the running height. It receives innerHeight, which is the available height less
			// vertical border and padding.
			rowGroup.ox = nx + css.border_spacing_x;
			rowGroup.width =
				width - nx - px - 2 * css.border_spacing_x;
			rowGroup.oy = height;
			rowGroup.layout(innerHeight);
			height += rowGroup.height;
			rowGroup = (TableRowGroupBox) rowGroup.next;
		}

		// A forced height larger than the content replaces it; bottom border, padding and spacing
		// are still added after it.
		if (th > height)
		{
			height = th;
			adjustHeight();
		}
		
		height += py + css.border_spacing_y;

		floatManager.advance(height);
	} //layout()

	//
	// Stretch a single row group to the overall table height.
	//
	private void adjustHeight()
	{
		// Acts only when there is exactly one row group. That group gets the current table height
		// (bottom border, padding and spacing not yet added), and then its own adjustHeight is
		// called.
		TableRowGroupBox rowGroup = (TableRowGroupBox) this.firstRowGroup;
		if (rowGroup != null)
		{
			if (rowGroup.next == null)
			{
				rowGroup.height = this.height;
				rowGroup.adjustHeight();
			}
		}
	} //adjustHeight()



	//
	// Paint
	//
	void paint(Graphics graphics)
	{
		//
		// Paint own background
		//

		if ((css.misc & 1) != 0)
		{
			// When bit 1 of css.misc is set, background and borders cover only the area below the
			// caption height. The background needs a clip rectangle; the borders are drawn without
			// one.
			Rectangle clipRect = graphics.getClipBounds();
			
			int skip = 0; // Skip height

			if (caption != null)
				skip = caption.height;
			
			if (clipRect != null)
				paintBackground(graphics, clipRect,
							0, skip,
							width,
							height - skip,
							0);

			paintBorders(graphics, clipRect, 
				0, skip,
				width, height - skip,
				css.border_top_width > 0 &&
					css.border_top_style != CSSLookup.KW_NONE,
				css.border_bottom_width > 0 &&
					css.border_bottom_style != CSSLookup.KW_NONE,
				css.border_left_width > 0 &&
					css.border_left_style != CSSLookup.KW_NONE,
				css.border_right_width > 0 &&
					css.border_right_style != CSSLookup.KW_NONE);
		} //if(background)

		//
		// Paint row groups
		//
		TableRowGroupBox rowGroup = (TableRowGroupBox) firstRowGroup;
		// Row groups are painted first and the caption last, on top.
		while (rowGroup != null)
		{
			rowGroup.paint(graphics);
			rowGroup = (TableRowGroupBox) rowGroup.next;
		}

		//
		// Paint caption
		//

		if (caption != null)
			cssLayout.outlinePainter.drawBox(graphics, caption, caption.ox, caption.oy);
	} //paint()

 

	//
	// Add child box
	//
	CSSBox addChild(CSSBox box)
	{
		// Row groups are normally appended. When the last one has display 50 and the new one does
		// not, the new one goes before the next display-50 group after the head, or becomes first
		// if it is the only group. lastRowGroup is left unchanged in that case.
		if (box instanceof TableRowGroupBox)
		{
			if (firstRowGroup == null)
			{
				firstRowGroup = box;
				lastRowGroup  = box;
				box.next = null;
			}
			else
			if (lastRowGroup.css.display == 50 &&
					box.css.display != 50)
			{
				if (firstRowGroup != lastRowGroup)
				{
					CSSBox ref = firstRowGroup;
					while (ref.next != null && 
					ref.next.css.display != 50)
						ref = ref.next;
						
					box.next = ref.next;
					ref.next = box;
				}
				else
				{
					firstRowGroup = box;
					box.next = lastRowGroup;
				}
			}
			else
			{
				lastRowGroup.next = box;
				box.next = null;
				lastRowGroup = box;
			}

			box.setParentBox(this);
			// The next stray child then opens a new anonymous group after this row group instead
			// of joining an earlier one.
			anonRowGroup = null;
		}
		else 
		if (box instanceof TableColBox)
		{
			// Column boxes are appended in order; they get no parent link here.
			if (this.firstCol == null)
			{
				this.firstCol = this.lastCol = box;
				box.next = null;
			}
			else
			{
				this.lastCol.next = box;
				box.next = null;
				this.lastCol = box;
			}
		}
		else if (box instanceof BlockBox && box.css.display == 55)
		{
			// Only one caption is held; a later display-55 block replaces the field.
			caption = (BlockBox) box;
			box.setParentBox(this);
		}
		else
		{
			//
			// Anything else must be put into the 'nowhere' row group
			//
			if (box instanceof TextBox && ((TextBox) box).isEmpty())
				return this;	// filter out empty text boxes
			
			TableRowGroupBox rowGroup = anonRowGroup;
			if (rowGroup == null)
			{
				// The anonymous group copies this table's css with display 48 and has no element.
				CSSAttribs css = new CSSAttribs(cssLayout.sdata, this.css);
				css.display = 48;
				rowGroup = new TableRowGroupBox(null, css, cssLayout);
				
				addChild(rowGroup);
				
				// Set after addChild, because adding the group as a row group clears anonRowGroup.
				anonRowGroup = rowGroup;
			}

			rowGroup.addChild(box);
		}

		return this;
	} //addChild()

	/**
	 * Walks the column boxes, subtracting each span until the index falls inside one, then
	 * descends into its nested firstCol list if it has one. For example, spans 2 and 3 with index
	 * 3: the first is skipped (index 1) and the second holds it. Returns null past the last
	 * column.
	 */
	TableColBox getCellColBox(int index)
	{
		CSSBox colBox = this.firstCol;
		while (colBox != null)
		{
			TableColBox tcb = (TableColBox) colBox;
			if (tcb.span > index)
			{
				if ((colBox = tcb.firstCol) == null)
					return tcb;
			} 
			else
			{
				index -= tcb.span;
				colBox = colBox.next;
			}
		}
		return null;
	} //getCellColBox()


	public String toString()	{ return "table" + super.toString(); }

	void findBoundingBox(Rectangle result)
	{
		// Position starts at the table's own origin and becomes absolute; the size is the table's
		// outer width and height.
		Point point = new Point();
		point.y = 0;
		point.x = 0;
		this.findAbsolutePosition(point);
		result.x = point.x;
		result.y = point.y;
		result.width = this.width;
		result.height = this.height;
	} //findBoundingBox()

	int getCount(int type, Point p)
	{
		// Only row groups are counted; the caption and columns are not.
		int count = 0;
		for (CSSBox box = this.firstRowGroup; box != null; box = box.next)
			count += box.getCount(type, p);
	
		return count;
	} //getCount()

	CSSBox findChildByIndex_r(int type, int index, Point p)
	{
		// Returns the first non-null match in row-group order.
		for (CSSBox box = this.firstRowGroup; box != null; box = box.next)
		{
			CSSBox child = box.findChildByIndex_r(type, index, p);
			if (child != null)
				return child;
		}
	
		return null;
	} //findChildByIndex_r()



} //class TableBox
