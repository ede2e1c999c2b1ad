/*
 * Cuts the pilot's image into page-sized tiles and prints them one tile per page. The constructor
 * wraps the image in the nested ImageComponent. getPageCount rescales that image and rebuilds the
 * tile cache only while the page format reports that its imageable area changed. printPage looks
 * up a tile, waits for the scaled image to load, draws the matching part into the margins and then
 * paints the page decorations over the whole page.
 */
package ice.pilots.image;

import ice.debug.Debug;
import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.util.Vector;

/**
 * Printer class for image files. This printer is independent on the concrete
 * image caption (ImageComponent).
 */
class ThePrinter extends AbstractStormPrinter {

	/**
	 * Each element is a Point[4] holding one tile's top-left, top-right, bottom-left and
	 * bottom-right corners in scaled-image coordinates; the vector index is the page index.
	 */
	private Vector pageLayoutCache = new Vector();

	private ImageComponent imageComponent;

	// only called from Image pilot
	ThePrinter(ThePilot thePilot) {
		super();
		pageFormat = new StormPageFormat();
		imageComponent = new ImageComponent(this, thePilot.getImage());
		// Builds the layout at once so numberOfPages and the cache are set before any page is
		// printed.
		getPageCount();
	}

	/**
	 * This method provides a PageDecoration painting based on StormPageFormat.
	 */

	public void printPage(Graphics g, int pageIndex) {
		// Out-of-range indexes are clamped, e.g. with 3 pages index 5 becomes 2 and -1 becomes 0.
		if (pageIndex < 0)
			pageIndex = 0;
		else if (pageIndex > numberOfPages - 1)
			pageIndex = numberOfPages - 1;
		Point[] pageRect = ( Point[] ) pageLayoutCache.elementAt(pageIndex);
		// Moving the origin to the top-left margin lets tile coordinates start at 0 inside the
		// imageable area.
		Graphics g2d = g.create((int) pageFormat.getMargin(StormPageFormat.LEFT),
				(int) pageFormat.getMargin(StormPageFormat.TOP), (int) pageFormat.getImageableWidth(),
				(int) pageFormat.getImageableHeight());
		g2d.setClip(0, 0, (int) pageFormat.getImageableWidth(), (int) pageFormat.getImageableHeight());

		// The scaled instance is produced asynchronously, so this blocks until it is loaded before
		// drawing; on interrupt the thread's flag is set again.
		MediaTracker tracker = new MediaTracker(imageComponent);
		tracker.addImage(imageComponent.getScaledImage(), 1);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			Debug.p(" " + e);
			Thread.currentThread().interrupt();
		}
		if (!tracker.isErrorAny()) {
			// The negative offset shifts the tile's corner to the origin and the clip drops the
			// rest, e.g. a tile starting at x=500 draws the image at x=-500.
			g2d.drawImage(imageComponent.getScaledImage(), -pageRect[0].x, -pageRect[0].y, imageComponent);
		} else {
			Debug.trace("Loading Image error");
		}
		imageComponent.paint(g2d);

		g2d.dispose();
		Graphics g2d2 = g.create(0, 0, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());

		g2d2.translate(0, 0);
		g2d2.setClip(0, 0, (int) pageFormat.getPageWidth(), (int) pageFormat.getPageHeight());

		Vector decoration = pageFormat.getDecoration();
		// Decorations get a full-page Graphics, so they may paint into the margins.
		for (int i = decoration.size() - 1; i >= 0; i--) {
			PageDecoration currentDeco = ( PageDecoration ) decoration.elementAt(i);
			currentDeco.paint(g2d2, pageIndex, numberOfPages, pageFormat);
		}
		g2d2.dispose();
	}

	/**
	 * This method calculates the number of pages regarding to the given
	 * StormPageFormat
	 */
	public int getPageCount() {

		if (pageFormat == null)
			throw new NullPointerException();

		if (pageFormat.hasImageableAreaChanged()) {
			if (pageFormat.isScaleToFitEnabled()) {
				// Fit scale is imageable width over image width, e.g. 500 / 1000 gives 0.5.
				double newScale = (1 / ( double ) imageComponent.getWidth()) * pageFormat.getImageableWidth();
				pageFormat.setScale(newScale);
			}
			imageComponent.scaleImage(pageFormat.getScale());
			pageLayoutCache = new Vector();
			currentPageIndex = 0;
			// cut layout
			int x = 0;
			int y = 0;

			Point pageRect[] = { new Point(0, 0), new Point(0, ( int ) pageFormat.getImageableHeight()) };
			// Rows step by imageable height and columns by imageable width until the scaled size
			// is covered, e.g. 1200x900 with a 500x400 area gives 3 columns by 3 rows, 9 pages;
			// the last tiles run past the image edge.
			while (y < imageComponent.getScaledHeight()) {
				while (x < imageComponent.getScaledWidth()) {
					x += pageFormat.getImageableWidth();
					Point pagePoly[] = { new Point(pageRect[0].x, pageRect[0].y), new Point(x, pageRect[0].y),
							new Point(pageRect[1].x, pageRect[1].y), new Point(x, pageRect[1].y) };
					pageLayoutCache.addElement(pagePoly);
					pageRect[0] = new Point(pagePoly[1].x, pagePoly[1].y);
					pageRect[1] = new Point(pagePoly[3].x, pagePoly[3].y);
				}
				x = 0;
				y += pageFormat.getImageableHeight();
				pageRect[0] = new Point(0, y);
				pageRect[1] = new Point(0, y + ( int ) pageFormat.getImageableHeight());
			}
			currentPageIndex = -1;
			pageFormat.setImageableAreaChangedFlag(false);
			numberOfPages = pageLayoutCache.size();
		}
		return numberOfPages;
	}

	/**
	 * Dont't use the paper format here, just paint the data!
	 */
	public void print(Graphics g) {
		// Draws the whole scaled image at the origin, with no margins or tiling.
		g.drawImage(imageComponent.getScaledImage(), 0, 0, null, null);
	}

	public Dimension getDimension() {
		return new Dimension(imageComponent.getScaledWidth(), imageComponent.getScaledHeight());
	}

	/**
	 * Sets current zoom of the printed data.
	 */
	public void setZoom(int zoom) {
		// 256 means scale 1.0, e.g. 384 gives 1.5; the sign is dropped.
		double newScale = Math.abs(zoom) / 256d;
		pageFormat.setScale(newScale);
		getPageCount();
	}

	public int getZoom() {
		// Recomputes the fit scale exactly as getPageCount does, so the value returned matches
		// what is printed, e.g. 0.5 gives 128.
		if (pageFormat.isScaleToFitEnabled()) {
			double newScale = (1 / ( double ) imageComponent.getWidth()) * pageFormat.getImageableWidth();
			pageFormat.setScale(newScale);
		}
		return ( int ) Math.round(pageFormat.getScale() * 256d);
	}

	public void dispose() {
	}

	/**
	 * Keeps the original image and its scaled copy, and serves as the observer and MediaTracker
	 * target for both.
	 */
	static class ImageComponent extends Component {

		private Image image;

		private Image scaledImage;

		private int scaledWidth;

		private int scaledHeight;

		private final ThePrinter printer;

		//only called from thePrinter
		ImageComponent(ThePrinter printer, Image image) {
			super();
			this.printer = printer;
			this.image = image;
			// Passing -1 for both sizes keeps the original size until scaleImage runs.
			this.scaledImage = image.getScaledInstance( -1, -1, Image.SCALE_REPLICATE);
			this.scaledWidth = image.getWidth(this);
			this.scaledHeight = image.getHeight(this);
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension getPreferredSize() {
			return new Dimension(image.getWidth(this), image.getHeight(this));
		}

		/**
		 * @return Returns the scaledImage.
		 */
		public Image getScaledImage() {
			return scaledImage;
		}

		/**
		 * @return Returns the image.
		 */
		public Image getImage() {
			return image;
		}

		/**
		 * @return Returns the scaledWidth.
		 */
		public int getScaledWidth() {
			return scaledWidth;
		}

		public int getWidth() {
			return image.getWidth(this);
		}

		public int getHeight() {
			return image.getHeight(this);
		}

		/**
		 * @return Returns the scaledHeight.
		 */
		public int getScaledHeight() {
			return scaledHeight;
		}

		/**
		 * Scales image;
		 * @param scaleFactor
		 */
		private void scaleImage(double scaleFactor) {
			// The casts truncate, e.g. 333 px at 0.5 gives 166.
			this.scaledWidth = ( int ) (image.getWidth(this) * scaleFactor);
			this.scaledHeight = ( int ) (image.getHeight(this) * scaleFactor);
			this.scaledImage = image.getScaledInstance(this.scaledWidth, this.scaledHeight, Image.SCALE_SMOOTH);
		}
	}
}
