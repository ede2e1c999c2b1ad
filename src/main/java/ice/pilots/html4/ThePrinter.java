package ice.pilots.html4;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

class ThePrinter extends AbstractStormPrinter 
{
	/**
	 * Corner order is top-left, top-right, bottom-left, bottom-right, in layout coordinates.
	 */
	private Vector pageLayoutCache = new Vector();		//Vector of Point[4] arrays (page corners)
	private HTMLDocument htmlDocument;
	private Vector  naturalPageBreaks = new Vector();
	private Vector  forcedPageBreaks = new Vector();
	private Vector	naturalTablePageBreaks = new Vector();
	private int originalWidth =  0;
	
	protected ThePrinter(StormData sData, DDocument doc, CSSMatcher styleMapper) {
		htmlDocument = new HTMLDocument(this, sData, doc, styleMapper);
		htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
		// Captured before any zoom is applied; scale to fit divides the imageable width by it.
		originalWidth = htmlDocument.getWidth();
		getPageCount();
	}
	
	protected ThePrinter(CSSLayout layout) {
		htmlDocument = (HTMLDocument)layout;
		htmlDocument.setPrintBack(pageFormat.isBackgroundVisible());
		htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
		originalWidth = htmlDocument.getWidth();
		getPageCount();
	}
	/**
	 * Prints the content of the Graphics object for the page number specified
	 * 
	 * @param g
	 * @param pageNumber
	 */
	public void printPage(Graphics g, int pageNumber) {
		
		// Clamps into the page range; at least one cached page is needed, otherwise elementAt
		// fails.
		if(pageNumber < 0)
			pageNumber = 0;
		else if(pageNumber > numberOfPages - 1)
			pageNumber = numberOfPages - 1;
		
		// make area based on margins
		Graphics g1 = g.create((int) pageFormat.getMargin(StormPageFormat.LEFT),
				(int) pageFormat.getMargin(StormPageFormat.TOP),
				(int) pageFormat.getImageableWidth(), (int) pageFormat
						.getImageableHeight());		
		Point[] mPage = (Point[]) pageLayoutCache.elementAt(pageNumber);
		// The clip is set before the translate, so it stays on the imageable area while the layout
		// is shifted to bring this page's top-left corner to the origin.
		g1.setClip(0,0,(mPage[1].x - mPage[0].x),(mPage[2].y - mPage[0].y));
		g1.translate(-mPage[0].x,-mPage[0].y);
		htmlDocument.paint(g1);
		g1.dispose();
		
		// make area based on whole page
		g1 = g.create(0, 0, (int)pageFormat.getPageWidth(), (int)pageFormat.getPageHeight());
		g1.translate(0,0);
		g1.setClip(0, 0, (int)pageFormat.getPageWidth(), (int)pageFormat.getPageHeight());
		Vector pageDecor = pageFormat.getDecoration();
		// Painted last to first, so the first decoration in the vector ends up on top.
		for (int j = pageDecor.size() - 1; j >= 0; j--)
		{
			PageDecoration decoration = (PageDecoration) pageDecor.elementAt(j);
			decoration.paint(g1,pageNumber, numberOfPages, pageFormat);
		}
		g1.dispose();
	}
	
	/**
	 *  Returns the dimension for the layout
	 * 
	 * @return bounds.width is layout width, bounds.height is layout height
	 */
	public Dimension getDimension()
	{
		return new Dimension(htmlDocument.getWidth(), htmlDocument.getHeight());
	}
	
	/**
	 * Used to print the entire layout in one scroll
	 * 
	 * @param g
	 */
	public void print(Graphics g) {
		// Paints the whole layout into one area of its full size, without paging.
		Graphics g1 = g.create(0, 0, htmlDocument.getWidth(), htmlDocument.getHeight());
		htmlDocument.paint(g1);
		g1.dispose();
	}
	
	/**
	 * Clears the laid-out document
	 */
	public void dispose() {
		htmlDocument.clear();
	}
	
	/**
	 * Sets the StormPageFormat for the entire layout
	 */
	public void setStormPageFormat(StormPageFormat pf) {
		htmlDocument.setPrintBack(pf.isBackgroundVisible());
		super.setStormPageFormat(pf);
	}
	
	/**
	 * Sets the scale from the zoom level and rebuilds the page list.
	 * 
	 * @param newZoom based on 256 as the normal level.
	 */
	public void setZoom(int newZoom) {
		// 256 is scale 1.0, so 128 prints at half size; the sign of newZoom is ignored.
		double scale = Math.abs(newZoom)/256.0;
		pageFormat.setScale(scale);
		getPageCount();
	}
	
	public void paintCallback(Graphics g, ObjectPainter component) {
		htmlDocument.paintCallback(g,component);
	}
	
	/**
	 * Builds the entire page list based on the available information
	 * from the PageLayout
	 * 
	 * @return The amount of pages
	 */
	public int getPageCount() {
		if(pageFormat == null) throw new NullPointerException();
		
		// Rebuilds only when the format reports a changed imageable area; otherwise the cached
		// count is returned. A document of zero height gives no pages.
		if(pageFormat.hasImageableAreaChanged()) {
			
			if(pageFormat.isScaleToFitEnabled()) {
				// Scale to fit maps the unscaled layout width onto the page: 600 wide on a 468
				// imageable area gives 0.78, zoom round(199.68) = 200.
				double s = (1.0/originalWidth)*pageFormat.getImageableWidth();
				pageFormat.setScale(s);
			}
			int zoom = (int)Math.round(256.0*pageFormat.getScale());
			
			htmlDocument.setLayoutZoom(zoom);
			htmlDocument.layout((int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
			
			pageLayoutCache = new Vector(5);
			naturalPageBreaks = new Vector(5);
			forcedPageBreaks = new Vector(5);
			naturalTablePageBreaks = new Vector(5);
			
			recordHorizontalPageBreaks(htmlDocument.topBox,0);
			
			// Sorted here because findHorizontalPageBreak compares neighbouring entries; forced
			// breaks stay in tree order.
			naturalPageBreaks = sortPageBreaks(naturalPageBreaks);
			
			int height = 0;
			Point[] mPage = new Point[]{new Point(0,0), 
					new Point((int)pageFormat.getImageableWidth(),0)};
			// Each pass appends one horizontal strip whose top corners are the previous strip's
			// bottom corners. The loop ends only because every break returned lies below the
			// current height, which needs a positive imageable height. With height 2500, page 1000
			// and no breaks the strips are 0-1000, 1000-2000 and 2000-3000; the last one runs past
			// the document and is clipped when painted.
			while(height < htmlDocument.getHeight()) {
				height = findHorizontalPageBreak(height,(int)pageFormat.getImageableHeight());
				Point[] newPage = new Point[4];
				newPage[0] = new Point(mPage[0].x,mPage[0].y);
				newPage[1] = new Point(mPage[1].x,mPage[1].y);
				newPage[2] = new Point(0,height);
				newPage[3] = new Point((int)pageFormat.getImageableWidth(),height);
				pageLayoutCache.addElement(newPage);
				mPage[0] = new Point(newPage[2].x,newPage[2].y);
				mPage[1] = new Point(newPage[3].x,newPage[3].y);
			}
			// Only the table breaks are still needed, for the vertical slicing below.
			naturalPageBreaks = null;
			forcedPageBreaks = null;
			
			// Vector.clone is shallow, so vTemp shares the Point arrays with pageLayoutCache.
			// Narrowing page[1] and page[3] below edits the first slice in both, while further
			// slices are inserted only into vTemp.
			Vector vTemp = (Vector)pageLayoutCache.clone();
			if(vTemp.size() > 0) {
				
				// Adds in the vertical slices to the vTemp vector
				int addPosition = 0;
				for(int i = 0; i < pageLayoutCache.size(); i++) {
					Point[] page = (Point[])pageLayoutCache.elementAt(i);
					
					Vector vComposite = new Vector(10);
					VerticalTablePageBreaks clsWidest = new VerticalTablePageBreaks(0,0,0,0,null);
					for(int x = 0; x < naturalTablePageBreaks.size(); x++) {
						VerticalTablePageBreaks posPage = (VerticalTablePageBreaks)naturalTablePageBreaks.elementAt(x);
						// Column breaks are appended each time a wider containing table is found,
						// so vComposite can mix breaks from several tables until sorted.
						if(posPage.contains(page)) {
							if(posPage.getTotalWidth() > clsWidest.getTotalWidth()) {
								clsWidest = posPage;
								Enumeration e = clsWidest.getColumnBreaks().elements();
								while(e.hasMoreElements())
									vComposite.addElement(e.nextElement());
							}
						}						
					}
					
					vComposite = sortPageBreaks(vComposite);
					// getTotalWidth is the table's right edge, so a table offset to the right can
					// trigger slicing even when narrower than the page.
					if(clsWidest.getTotalWidth() > pageFormat.getImageableWidth()) {
						if(clsWidest.getColumnBreaks() != null) {
							int xpos = 0;
							int cntr = 0;
							// For the first slice mPage aliases the page's own corner Points, so
							// the writes to page[1].x and page[3].x narrow that page in place.
							mPage[0] = page[1];
							mPage[1] = page[3];
							// With total width 1500, imageable width 600 and no usable column
							// breaks, xpos runs 600, 1200, 1800: the page is cut to 0-600 and two
							// slices are inserted after it.
							while(xpos <= clsWidest.getTotalWidth()) {
								xpos = findVerticalPageBreak(xpos,(int)pageFormat.getImageableWidth(),vComposite);
								if(cntr == 0) {
									page[1].x = xpos;
									page[3].x = xpos;
									mPage[0] = page[1];
									mPage[1] = page[3];
								} else {
									Point[] newPage = new Point[4];
									newPage[0] = new Point(mPage[0].x,mPage[0].y);
									newPage[1] = new Point(xpos,mPage[0].y);
									newPage[2] = new Point(mPage[1].x,mPage[1].y);
									newPage[3] = new Point(xpos,mPage[1].y);
									vTemp.insertElementAt(newPage,addPosition+1);
									addPosition++;
									mPage[0] = new Point(newPage[1].x,newPage[1].y);
									mPage[1] = new Point(newPage[3].x,newPage[3].y);
								}
								cntr++;
							}
						}
					}
					addPosition++;
				}
			}
			// make sure pageLayoutCache is updated
			pageLayoutCache = vTemp;
			numberOfPages = pageLayoutCache.size();
			currentPageIndex = -1;
			
			// update the pageFormat so that it doesn't need to be recalculated
			pageFormat.setImageableAreaChangedFlag(false);
		}
		return numberOfPages;
	}
	
	/**
	 *  Returns the current zoom level
	 * @return The current zoom level
	 */
	public int getZoom()
	{
		if(pageFormat.isScaleToFitEnabled()) {
			double s = (1.0/originalWidth)*pageFormat.getImageableWidth();
			pageFormat.setScale(s);
		}
		return (int)Math.round(pageFormat.getScale()*256.0);
	}
	
	protected CSSLayout getCSSLayout() {
		return htmlDocument.getCSSLayout();
	}
	
	
	/**
	 * Finds where the page starting at yStart should end.
	 * 
	 * @param yStart		where this page starts
	 * @param pageHeight 	height of the imageable area of a page
	 * @return				the corrected page location
	 */
	private int findHorizontalPageBreak(int yStart, int pageHeight) {
		// Forced breaks win: the first one in recording order inside (yStart, yStart + pageHeight]
		// ends the page. While any forced break exists anywhere, natural breaks are never
		// consulted, only the smart box search.
		if(forcedPageBreaks.size() > 0) {
			for(int i = 0; i < forcedPageBreaks.size(); i++) {
				int pBreak = ((Integer)forcedPageBreaks.elementAt(i)).intValue();
				if(pBreak > yStart && pBreak <= (yStart + pageHeight)) {
					return pBreak;
				}
			}
			if(pageFormat.isHtmlSmartPagingEnabled() && yStart + pageHeight < htmlDocument.getHeight()) {
				int sBreak = findSmartBoxBreak(htmlDocument.topBox,yStart,pageHeight);
				if(sBreak > yStart)
					return sBreak; 
			}
			return (yStart + pageHeight);
		}

		if(pageFormat.isHtmlSmartPagingEnabled()) {
			for(int i = 0; i < naturalPageBreaks.size() - 1; i++) {
				// Performs a check by finding two page breaks
				// where one is closer to the page height than the other
				int test1 = ((Integer)naturalPageBreaks.elementAt(i)).intValue();
				int test2 = ((Integer)naturalPageBreaks.elementAt(i + 1)).intValue();
				
				// Ends the page at the last break before the page end, provided the next break
				// lies within the following page. With yStart 0, page 1000 and breaks 400, 950,
				// 1200 this returns 950. Relies on naturalPageBreaks being sorted ascending.
				if(test1 > yStart && test1 < (yStart+pageHeight) && test2 > (yStart + pageHeight) && test2 < (yStart + pageHeight + pageHeight)) {
					return test1;
				}
			}
		}
		return(yStart + pageHeight);
	}
	
	/**
	 * Finds where the vertical slice starting at xStart should end.
	 * 
	 * @param xStart		Starting position for this x point
	 * @param pageWidth     Width of the imageable area
	 * @param vPosition		The column positions
	 * @return	The x position
	 */
	
	private int findVerticalPageBreak(int xStart, int pageWidth, Vector vPosition) {
		if(vPosition.size() > 0 && pageFormat.isHtmlSmartPagingEnabled()) {
			for(int i = 0; i < vPosition.size() - 1; i++) {
				// Performs a check by finding two vertical page breaks
				// where one is closer to the page width than the other
				int test1 = ((Integer)vPosition.elementAt(i)).intValue();
				int test2 = ((Integer)vPosition.elementAt(i + 1)).intValue();
				if(test1 > xStart && test1 < (xStart+pageWidth) && test2 > (xStart + pageWidth) && test2 < (xStart + pageWidth + pageWidth)) {
					// A break is taken only if the slice would fill more than half the width: with
					// width 600, a column edge at 250 is skipped and one at 450 is used.
					if(((double)(test1-xStart))/pageWidth > .5)
						return(test1);
				}
			}
		}		
		return (xStart + pageWidth);	// acceptable default
	}
	
	/**
	 * This method parses the layout tree recording all page breaks:
	 * natural page breaks, user forced page breaks and tables wider
	 * than the imageable area.
	 * 
	 * @param itm	The item to examine for possible page breaks
	 * @param level	The nesting level
	 */
	private void recordHorizontalPageBreaks(CSSBox itm, int level) {
		if(itm instanceof TableBox) {
			TableBox table = (TableBox)itm;
			if(table.width > pageFormat.getImageableWidth())
				naturalTablePageBreaks.addElement(new VerticalTablePageBreaks(table));
			
			CSSBox groupPtr = table.getfirstRowGroup();
			while(groupPtr != null && groupPtr instanceof TableRowGroupBox) {
			    TableRowGroupBox prg = (TableRowGroupBox) groupPtr;
				CSSBox rowPtr = prg.firstRow;
				CSSBox lastrowPtr = prg.lastRow;
				while(rowPtr != null)
				{
				    // get this row position
					Point p = new Point();
					rowPtr.findAbsolutePosition(p);
				    
					// The row's break moves up by the table border (CSS width, else the border
					// attribute) plus cellspacing, so the spacing above the row goes with it to
					// the next page.
					int offset = table.css.border_top_width;
					if(offset == 0)
						offset = table.element.getAttributeAsInt("border");
					offset += table.element.getAttributeAsInt("cellspacing");
					naturalPageBreaks.addElement(new Integer(p.y-offset));
					
					if(rowPtr.equals(lastrowPtr)) {
						offset = table.css.border_bottom_width;
						if(offset == 0)
							offset = table.element.getAttributeAsInt("border");
						offset += table.element.getAttributeAsInt("cellspacing");
						naturalPageBreaks.addElement(new Integer(p.y+rowPtr.height+offset));
					} else {
						naturalPageBreaks.addElement(new Integer(p.y+rowPtr.height));
					}
					
					// Each child of a row is cast to BlockBox to find tables nested in its cells;
					// any other child type throws ClassCastException.
					CSSBox bx = rowPtr.getFirstChild();
					while(bx != null) {
						CSSBox b = ((BlockBox)bx).first;
						while(b != null) {
							if(b != null && b instanceof TableBox) {
								recordHorizontalPageBreaks(b,level++);
							}
							b = b.next;
						}
						bx = bx.next;
					}
					rowPtr = rowPtr.next;
				}
				groupPtr = groupPtr.next;
			}
		} else if(itm instanceof BlockBox) {
			BlockBox block = (BlockBox)itm;
			// Only a value of 1 records a forced break before or after the block.
			int before = block.css.getPageBreak(0);
			int after  = block.css.getPageBreak(1);
			
			if(before != 0 || after != 0) {
				// get this position
				Point p = new Point();
				block.findAbsolutePosition(p);
				// Breaks are measured from the outer top of the border.
				p.y -= block.css.border_top_width;
				
				if(before == 1) {
					forcedPageBreaks.addElement(new Integer(p.y));
				}
				if(after == 1) {
					forcedPageBreaks.addElement(new Integer(p.y+block.height));
				}
			}
			
			Point p = new Point();
			block.findAbsolutePosition(p);
			p.y -= block.css.border_top_width;
			// Every block adds its top and bottom as natural breaks, unsorted and possibly
			// duplicated.
			naturalPageBreaks.addElement(new Integer(p.y));
			naturalPageBreaks.addElement(new Integer(p.y+block.height));
			
			// Only pure blocks are descended; blocks holding lines are leaves here.
			if(block.isPureBlock) {
				CSSBox child = block.first;
				while(child != null) {
					recordHorizontalPageBreaks(child,level++);
					child = child.next;
				}
			}
		}
	}
	
	/**
	 * findSmartBoxBreak
	 *
	 * This method locates and determines smart block breaks
	 * @param itm		The item to search for block breaks
	 * @param yStart	The start position to search for
	 * @param height	The height of the area to search in
	 * @return			The smart position to place on the
	 *  				next page
	 */
	private int findSmartBoxBreak(CSSBox itm, int yStart, int height) {
		// Returns yStart when nothing fits; callers treat that as no smart break.
		int goodPos = yStart;
		if(itm instanceof BlockBox) {
			BlockBox block = (BlockBox)itm;
			if(block.isPureBlock) {
				CSSBox child = block.first;
				while(child != null) {
					if((child.oy + child.height) > goodPos) {  // this is within our search area
						// A child crossing the window end is searched in its own coordinates; if
						// it starts below goodPos its window shrinks by that gap. Only the first
						// straddling child is examined.
						if((child.oy + child.height) >= (goodPos + height)) { //  this overlaps our search area
							int childStart = goodPos - child.oy;
							int childHeight = height;
							if(childStart < 0) {
								childHeight += childStart;
								childStart = 0;
							}
							int newStart = findSmartBoxBreak(child,childStart,childHeight);
							if(newStart > childStart)
								goodPos = child.oy + newStart;
							break;
							
						} else {  // this child is within this search area
							// A child that fits is kept whole and the remaining height shrinks
							// accordingly.
							int n = child.oy + child.height;
							height -= (n - goodPos);
							goodPos = (n);
						}
					}
					child = child.next;
				}
			} else {
				int[] lines = block.lines;
				int size = block.sizeLines;
				// lines is read in triples and the third value is added as the line's height,
				// stopping before a line that would cross yStart + height. With yStart 0, height
				// 100 and lines of 40 each the result is 80.
				for(int i = 0; i < size; i = i + 3) {
					int tp = goodPos + lines[i+2];
					if(tp >= (yStart + height))
						break;
					goodPos = tp;
				}
			}
		}
		return goodPos;
	}
	
	/**
	 * Sorts ascending in place, stopping early once a pass swaps nothing; duplicates are kept and
	 * the same Vector is returned.
	 */
	private Vector sortPageBreaks(Vector vTemp) {
		// Bubble Sort it
		for(int i = vTemp.size()-1; i >= 0; i--) {
			boolean flipped = false;
			for (int j=0; j<i; j++) {
				Integer left   = (Integer)vTemp.elementAt(j);
				Integer right  = (Integer)vTemp.elementAt(j+1);
				if (left.intValue()>right.intValue()) {
					vTemp.removeElementAt(j);
					vTemp.insertElementAt(new Integer(right.intValue()), j);
					vTemp.removeElementAt(j+1);
					vTemp.insertElementAt(new Integer(left.intValue()), j+1);
					flipped= true;
				}
			}
			if (!flipped)
				break;
		}
		return vTemp;
	}
	
	class VerticalTablePageBreaks
	{
		private int x;
		private int y;
		private int width;
		private int height;
		private Vector columnBreaks;
		
		VerticalTablePageBreaks(int x,int y,int width,int height, Vector columnBreaks) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.columnBreaks = columnBreaks;
		}
		
		VerticalTablePageBreaks(TableBox box) {
			// ox and oy are relative to the parent box; the pages are cut in layout coordinates.
			Point p = new Point();
			box.findAbsolutePosition(p);
			this.x = p.x;
			this.y = p.y;
			this.width = box.width;
			this.height = box.height;
			
			int[] _colw = box.colWidth;
			this.columnBreaks = new Vector(_colw.length);
			
			// since the array starts out x location is the table's absolute x
			int currentXPos = x;
			int cellspacing = box.element.getAttributeAsInt("cellspacing");			
			int border_left = box.css.border_left_width;
			if(border_left == 0)
				border_left = box.element.getAttributeAsInt("border");
			int border_right = box.css.border_right_width;
			if(border_right == 0)
				border_right = box.element.getAttributeAsInt("border");
			
			// Breaks are absolute x positions starting at the table's x. With x 10, border 1,
			// cellspacing 2 and widths 100, 200, 150 they are 113, 315 and 468.
			for(int i = 0; i < _colw.length; i++) {
				if(i == 0) {
					currentXPos += (border_left + cellspacing + _colw[i]);
					if(_colw.length == 1) {
						currentXPos += (cellspacing + border_right);
					}
					columnBreaks.addElement(new Integer(currentXPos));
				} else if(i == _colw.length-1) {
					currentXPos += (_colw[i] + cellspacing + border_right);
					columnBreaks.addElement(new Integer(currentXPos));
				} else {
					currentXPos += (_colw[i] + cellspacing);
					columnBreaks.addElement(new Integer(currentXPos));
				}
			}
		}
		
		/**
		 * Determines if a page rectangle line is contained within this table
		 * @param mPage
		 * @return
		 */
		public boolean contains(Point[] mPage)	{
			if(mPage == null) throw new NullPointerException();
			int yStart = mPage[0].y;
			int yEnd = mPage[2].y;
			int xStart = mPage[0].x;
			int xEnd = mPage[1].x;
			
			// True when the table's top lies in [yStart, yEnd), or it starts above yStart and its
			// bottom reaches at least yStart.
			boolean yStartCheck = (this.y >= yStart) & (this.y < yEnd);
			boolean yEndCheck = ((this.y < yStart) & ((this.y + height >= yEnd) | ((this.y + height < yEnd) & (this.y + height >= yStart))));
			boolean YCheck = (yStartCheck == true || yEndCheck == true);
			
			boolean xStartCheck = ((this.x >= xStart) & (this.x < xEnd));
			boolean xEndCheck = ((this.x < xStart) & ((this.x + width >= xStart) | ((this.x + width < xEnd) & (this.x + height >= xStart))));
			boolean XCheck = (xStartCheck == true || xEndCheck == true);
			
			return (YCheck == true && XCheck == true);
		}
		
		public String toString() {
			String temp = "";
			temp += "Table x=" + x + " y=" + y + " w=" + width + " h=" + height + " ";
			temp += "Colum Breaks: ";
			Enumeration e = columnBreaks.elements();
			while(e.hasMoreElements()) {
				Integer ints = (Integer)e.nextElement();
				temp += (ints + " ");
			}
			return temp;
		}
		
		public void setX(int x) {
			this.x = x;
		}
		
		public int getTableArea() {
			return (int)pageFormat.getPageWidth()*height;
		}
		
		public int getTotalWidth() {
			return x+width;
		}
		
		public void setColumnBreaks(Vector columnBreaks) {
			this.columnBreaks = columnBreaks;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public void setY(int y) {
			this.y = y;
		}
		public int getX() {
			return x;
		}
		public int getY() {
			return y;
		}
		public int getWidth() {
			return width;
		}
		public int getHeight() {
			return height;
		}
		public Vector getColumnBreaks() {
			return columnBreaks;
		}
	}
	
	static class HTMLDocument extends CSSLayout 
	{
		private final ThePrinter printer;
		
		HTMLDocument(ThePrinter printer, StormData sData, DDocument doc, CSSMatcher styleMapper) 
		{
			super(sData,doc,styleMapper);
			this.printer = printer;
			this.inPrintMode = true;
			this.doc = doc;
		}
		
		void paintCallback(Graphics g, ObjectPainter component) {
			
			// AWT components and embedded objects with a pilot component are printed with
			// printAll; anything else falls back to the layout's own painting.
			if(component instanceof Component) {
				((Component)component).printAll(g);
			} else if(component instanceof EmbeddedObject) {
				Component cmp = ((EmbeddedObject)component).getPilotComponent();
				if(cmp != null ) {
					cmp.printAll(g);
				} else {
					super.paintCallback(g, component);
				}
			} else {
				super.paintCallback(g, component);
			}
		}
		
		CSSLayout getCSSLayout() {
			return this;
		}
		
	}
	
}
