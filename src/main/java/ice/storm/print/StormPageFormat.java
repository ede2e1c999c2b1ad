package ice.storm.print;

import ice.util.unit.Unit;

import java.awt.Dimension;
import java.awt.Font;
import java.io.Serializable;
import java.util.Vector;

/**
 * Page format that works with points internally. (72 points per inch = 1 point per pixel)
 */
public class StormPageFormat implements Cloneable, Serializable {
   /**
    * These constants are indexes into PAPER_SIZES, PAPER_NAMES and PAPER_DISPLAY_NAMES. All three
    * arrays must keep the same order. An entry added to one array needs a matching entry at the
    * same index in the other two.
    */
   public static final int NA_LETTER = 0;
   public static final int TABLOID = 1;
   public static final int EXECUTIVE = 2;
   public static final int NA_LEGAL = 3;
   public static final int LEDGER = 4;
   public static final int ISO_4A = 5;
   public static final int ISO_2A = 6;
   public static final int ISO_A0 = 7;
   public static final int ISO_A1 = 8;
   public static final int ISO_A2 = 9;
   public static final int ISO_A3 = 10;
   public static final int ISO_A4 = 11;
   public static final int ISO_A5 = 12;
   public static final int ISO_A6 = 13;
   public static final int ISO_A7 = 14;
   public static final int ISO_A8 = 15;
   public static final int ISO_A9 = 16;
   public static final int ISO_A10 = 17;
   public static final int ISO_4B = 18;
   public static final int ISO_2B = 19;
   public static final int ISO_B0 = 20;
   public static final int ISO_B1 = 21;
   public static final int ISO_B2 = 22;
   public static final int ISO_B3 = 23;
   public static final int ISO_B4 = 24;
   public static final int ISO_B5 = 25;
   public static final int ISO_B6 = 26;
   public static final int ISO_B7 = 27;
   public static final int ISO_B8 = 28;
   public static final int ISO_B9 = 29;
   public static final int ISO_B10 = 30;
   public static final int ISO_C0 = 31;
   public static final int ISO_C1 = 32;
   public static final int ISO_C2 = 33;
   public static final int ISO_C3 = 34;
   public static final int ISO_C4 = 35;
   public static final int ISO_C5 = 36;
   public static final int ISO_C6 = 37;
   public static final int ISO_C7 = 38;
   public static final int ISO_C8 = 39;
   public static final int ISO_C9 = 40;
   public static final int ISO_C10 = 41;

   /**
    * The list of pre-determined paper sizes corresponding to the list of paper names, portrait, in
    * points; the ISO sizes are rounded to whole points.
    */
   public static final double[][] PAPER_SIZES = {{612, 792},   // LETTER
                                                 {792, 1224},  // TABLOID
                                                 {522, 756},   // EXECUTIVE
                                                 {612, 1008},  // LEGAL
                                                 {792, 1224},  // LEDGER
                                                 {4768, 6741}, // ISO_4A
                                                 {3370, 4768}, // ISO_2A
                                                 {2384, 3370}, // ISO_A0
                                                 {1684, 2384}, // ISO_A1
                                                 {1191, 1684}, // ISO_A2
                                                 {842, 1191},  // ISO_A3
                                                 {595, 842},   // ISO_A4
                                                 {420, 595},   // ISO_A5
                                                 {298, 420},   // ISO_A6
                                                 {210, 298},   // ISO_A7
                                                 {147, 210},   // ISO_A8
                                                 {105, 147},   // ISO_A9
                                                 {74, 105},    // ISO_A10
                                                 {5669, 8016}, // ISO_4B
                                                 {4008, 5669}, // ISO_2B
                                                 {2835, 4008}, // ISO_B0
                                                 {2004, 2835}, // ISO_B1
                                                 {1417, 2004}, // ISO_B2
                                                 {1001, 1417}, // ISO_B3
                                                 {709, 1001},  // ISO_B4
                                                 {499, 709},   // ISO_B5
                                                 {354, 499},   // ISO_B6
                                                 {249, 354},   // ISO_B7
                                                 {176, 249},   // ISO_B8
                                                 {125, 176},   // ISO_B9
                                                 {88, 125},    // ISO_B10
                                                 {2599, 3677}, // ISO_C0
                                                 {1837, 2599}, // ISO_C1
                                                 {1298, 1837}, // ISO_C2
                                                 {918, 1298},  // ISO_C3
                                                 {649, 918},   // ISO_C4
                                                 {459, 649},   // ISO_C5
                                                 {323, 459},   // ISO_C6
                                                 {230, 323},   // ISO_C7
                                                 {162, 230},   // ISO_C8
                                                 {113, 162},   // ISO_C9
                                                 {79, 113}};   // ISO_C10

   /**
    * The names paper sizes that correspond the the pre-determined paper sizes.
    */
   public static final String[][] PAPER_NAMES = {{"LETTER", "NA_LETTER"},
                                                 {"TABLOID"},
                                                 {"EXECUTIVE"},
                                                 {"LEGAL"},
                                                 {"LEDGER"},
                                                 {"IS0_4A0", "IS0_4A", "4A", "JIS_4A0"},
                                                 {"IS0_2A0", "IS0_2A", "2A", "JIS_2A0"},
                                                 {"A0", "IS0_A0", "JIS_A0"},
                                                 {"A1", "IS0_A1", "JIS_A1"},
                                                 {"A2", "IS0_A2", "JIS_A2"},
                                                 {"A3", "IS0_A3", "JIS_A3"},
                                                 {"A4", "IS0_A4", "JIS_A4"},
                                                 {"A5", "IS0_A5", "JIS_A5"},
                                                 {"A6", "IS0_A6", "JIS_A6"},
                                                 {"A7", "IS0_A7", "JIS_A7"},
                                                 {"A8", "IS0_A8", "JIS_A8"},
                                                 {"A9", "IS0_A9", "JIS_A9"},
                                                 {"A10", "IS0_A10", "JIS_A10"},
                                                 {"4B", "IS0_4B"},
                                                 {"2B", "IS0_2B"},
                                                 {"B0", "IS0_B0"},
                                                 {"B1", "IS0_B1"},
                                                 {"B2", "IS0_B2"},
                                                 {"B3", "IS0_B3"},
                                                 {"B4", "IS0_B4"},
                                                 {"B5", "IS0_B5"},
                                                 {"B6", "IS0_B6"},
                                                 {"B7", "IS0_B7"},
                                                 {"B8", "IS0_B8"},
                                                 {"B9", "IS0_B9"},
                                                 {"B10", "IS0_B10"},
                                                 {"C0", "IS0_C0"},
                                                 {"C1", "IS0_C1"},
                                                 {"C2", "IS0_C2"},
                                                 {"C3", "IS0_C3"},
                                                 {"C4", "IS0_C4"},
                                                 {"C5", "IS0_C5"},
                                                 {"C6", "IS0_C6"},
                                                 {"C7", "IS0_C7"},
                                                 {"C8", "IS0_C8"},
                                                 {"C9", "IS0_C9"},
                                                 {"C10", "IS0_C10"}};

   /**
    * This array runs parallel to PAPER_SIZES by index. getPaperDisplayNames bounds-checks against
    * this array's own length, so its length must stay equal to PAPER_SIZES.
    */
   public static final String[] PAPER_DISPLAY_NAMES = {"Letter (8 1/2 x 11 in)",
                                                       "Tabloid (11 x 17 in)",
                                                       "Executive (7 1/4 x  10 1/2 in)",
                                                       "Legal (8 1/2 x 14 in)",
                                                       "Ledger (11 x 17 in)",
                                                       "4A (1682 x 2378 mm)",
                                                       "2A (1189 x 1682 mm)",
                                                       "A0 (841 x 1189 mm)",
                                                       "A1 (594 x 841 mm)",
                                                       "A2 (420 x 594 mm)",
                                                       "A3 (297 x 420 mm)",
                                                       "A4 (210 x 297 mm)",
                                                       "A5 (148 x 210 mm)",
                                                       "A6 (105 x 148 mm)",
                                                       "A7 (74 x 105 mm)",
                                                       "A8 (52 x 74 mm)",
                                                       "A9 (37 x 52 mm)",
                                                       "A10 (26 x 37 mm)",
                                                       "4B (2000 x 2828 mm)",
                                                       "2B (1414 x 2000 mm)",
                                                       "B0 (1000 x 1414 mm)",
                                                       "B1 (707 x 1000 mm)",
                                                       "B2 (500 x 707 mm)",
                                                       "B3 (353 x 500 mm)",
                                                       "B4 (250 x 353 mm)",
                                                       "B5 (176 x 250 mm)",
                                                       "B6 (125 x 176 mm)",
                                                       "B7 (88 x 125 mm)",
                                                       "B8 (62 x 88 mm)",
                                                       "B9 (44 x 62 mm)",
                                                       "B10 (31 x 44 mm)",
                                                       "C0 (917 x 1297 mm)",
                                                       "C1 (648 x 917 mm)",
                                                       "C2 (458 x 648 mm)",
                                                       "C3 (324 x 458 mm)",
                                                       "C4 (229 x 324 mm)",
                                                       "C5 (162 x 229 mm)",
                                                       "C6 (114 x 162 mm)",
                                                       "C7 (81 x 114 mm)",
                                                       "C8 (57 x 81 mm)",
                                                       "C9 (40 x 57 mm)",
                                                       "C10 (28 x 40 mm)"};

   /**
    * findPageOrientation returns LANDSCAPE or PORTRAIT, or -1 for a size it does not know. Keep
    * these values distinct from -1.
    */
   public static final int LANDSCAPE = 0;

   public static final int PORTRAIT = 1;

   /**
    * The left margin location.
    */
   public static final int LEFT = 2;

   /**
    * The right margin location.
    */
   public static final int RIGHT = 4;

   /**
    * The top margin location.
    */
   public static final int TOP = 1;

   /**
    * The bottom margin location.
    */
   public static final int BOTTOM = 3;


   /**
    * The frame print format that prints all frames.
    */
   public static final int PRINT_ALL_FRAMES = 1;

   /**
    * The frame print format that prints only the active frame.
    */
   public static final int PRINT_ACTIVE_FRAMES = 2;

   /**
    * The display unit type for the page setup dialog.
    */
   public static final int UNIT_POINTS = 0;

   /**
    * The display unit type for the page setup dialog.
    */
   public static final int UNIT_MILLIMETERS = 1;

   /**
    * The display unit type for the page setup dialog.
    */
   public static final int UNIT_INCHES = 2;

   /**
    * The unit type that the page setup dialog will use to display the values in.
    * Values are always stored in points internaly.
    */
   private int dialogUnit = UNIT_POINTS;

   /**
    * The width for the specified paper type in points (72 points per inch).
    */
   private double pageWidth = PAPER_SIZES[NA_LETTER][0];

   /**
    * The height for the specified paper type in points (72 points per inch).
    */
   private double pageHeight = PAPER_SIZES[NA_LETTER][1];

   /**
    * The current orientation setting defined as PORTRAIT or LANDSCAPE.
    */
   private int orientation = PORTRAIT;

   /**
    * The top margin set in points.
    */
   private double topMargin = 36;

   /**
    * The left margin set in points.
    */
   private double leftMargin = 36;

   /**
    * The right margin set in points.
    */
   private double rightMargin = 36;

   /**
    * The bottom margin set in points.
    */
   private double bottomMargin = 36;

   /**
    * The imageable area width in points.
    */
   private double imageableWidth = pageWidth - leftMargin - rightMargin;

   /**
    * The imageable area height in points.
    */
   private double imageableHeight = pageHeight - topMargin - bottomMargin;

   /**
    * The definable option for the width area that seperates left and right hand pages.
    */
   private double pageGutterWidth = 0;

   /**
    * The print format for a frame within the document.
    */
   private int framePrintFormat = PRINT_ACTIVE_FRAMES;

   /**
    * The background visible flag.
    */
   private boolean isBackgroundVisible = true;

   /**
    * This is the default header and footer font. setHeaderFooterFont rejects null, so the getter
    * never returns null.
    */
   private Font headerFooterFont = new Font("Arial", Font.PLAIN, 10);

   /**
    * The viewport (contents pane) scale value
    */
   private double scale = 1.0;

   /**
    * The textWrapping enabled flag.
    */
   private boolean isTextWrappingEnabled = true;

   /**
    * The HTML smart page break flag
    */
   private boolean isHtmlSmartPaging = true;

   /**
    * The scale to fit enabled flag.
    */
   private boolean isScaleToFitEnabled = false;

   /**
    * A list of 'header' and 'footer' values to be used when printing.
    */
   protected Vector pageDecorations = new Vector(6);

   /**
    * The index of the selected viewport.
    */
   private int selectedViewportIndex = 0;

   /**
    * The flag indicating whether the imageable area has been changed since the flag was last reset.
    */
   private boolean isDirrty = true;


   /**
    * Sets the margin width defined in the unit types.
    * @param length the length amount.
    * @param location the margin location.
    * @exception IllegalArgumentException thrown if an unknown location is specified.
    * @exception NullPointerException thrown if a null margin is passed in.
    */
   public void setMargin(Unit length, int location) throws IllegalArgumentException {
      // A negative length becomes 0, written back into the passed Unit. A null length throws
      // NullPointerException here, before the location is checked.
      if (length.getPoints() < 0) length.setPoints(0);

      if (location == LEFT) {
         // The margin is clamped so that at least 1 point of width stays between the left and
         // right margins. Example: pageWidth 612 with rightMargin 36 turns a requested 600 into
         // 575. The clamp writes back into the caller's Unit, so the caller sees the adjusted
         // value.
         if (length.getPoints() >= (pageWidth - rightMargin)) length.setPoints(pageWidth - rightMargin - 1);
         leftMargin = length.getPoints();
         recalculateImageableArea();
      } else if (location == RIGHT) {
         // This mirrors the left clamp and uses the current left margin as the limit.
         if (length.getPoints() >= (pageWidth - leftMargin)) length.setPoints(pageWidth - leftMargin - 1);
         rightMargin = length.getPoints();
         recalculateImageableArea();
      } else if (location == TOP) {
         // The top margin is clamped to leave at least 1 point of height below the bottom margin.
         // Example: 792 - 36 - 1 = 755 is the largest value accepted.
         if (length.getPoints() >= (pageHeight - bottomMargin)) length.setPoints(pageHeight - bottomMargin - 1);
         topMargin = length.getPoints();
         recalculateImageableArea();
      } else if (location == BOTTOM) {
         // This mirrors the top clamp and uses the current top margin as the limit.
         if (length.getPoints() >= (pageHeight - topMargin)) length.setPoints(pageHeight - topMargin - 1);
         bottomMargin = length.getPoints();
         recalculateImageableArea();
      } else {
         // An unknown location throws only after a negative length has already been reset to 0 in
         // the caller's Unit.
         throw new IllegalArgumentException("Unrecognized location");
      }
   }

   /**
    * Sets the orientation from the set of predefined values ie: LANDSCAPE and PORTRAIT.
    * @param newOrientation the predefined orientation.
    * @exception IllegalArgumentException thrown if an unknown orientation is specified.
    */
   public void setOrientation(int newOrientation) throws IllegalArgumentException {
      if (newOrientation != PORTRAIT && newOrientation != LANDSCAPE)
         throw new IllegalArgumentException("Unknown orientation");

      if (newOrientation == PORTRAIT && orientation != PORTRAIT) {
         orientation = PORTRAIT;
         // The current width and height are swapped to turn the page. This runs only when the
         // orientation actually changes, so repeated calls with the same value never flip the page
         // back. The flag is also set directly because a square page swaps to the same size, and
         // then recalculateImageableArea sees no change and leaves the flag alone.
         setPageSize(pageHeight, pageWidth);
         isDirrty = true;
      } else if (newOrientation == LANDSCAPE && orientation != LANDSCAPE) {
         orientation = LANDSCAPE;
         // This is the same swap as the portrait branch. Example: Letter 612 x 792 becomes 792 x
         // 612.
         setPageSize(pageHeight, pageWidth);
         isDirrty = true;
      }
   }

   /**
    * Sets the orientation for the page format
    * @param dimension the Dimension of the paper size and orientation
    */
   public void setOrientation(Dimension dimension) {
      // A dimension that is not a known paper size gives -1, and the orientation is then left
      // unchanged.
      int ori = findPageOrientation(dimension);
      if (ori == LANDSCAPE) {
         setOrientation(LANDSCAPE);
      } else if (ori == PORTRAIT) {
         setOrientation(PORTRAIT);
      }
   }

   /**
    * Sets the size of the paper in units. This method overrides the paper size by a custom size.
    * @param width the width amount.
    * @param height the height amount.
    * @exception IllegalArgumentException thrown if a width and height value smaller than zero are specified.
    * @exception NullPointerException thrown if a null width or height is passed in.
    */
   public void setPageSize(Unit width, Unit height) throws IllegalArgumentException {
      // Only negative sizes are rejected; zero is accepted. A null Unit throws
      // NullPointerException from getPoints.
      if (width.getPoints() < 0 || height.getPoints() < 0)
         throw new IllegalArgumentException("Page dimesions must have width and height values greater than zero.");

      // Points are compared exactly. An unchanged size skips recalculation and leaves the dirty
      // flag as it is.
      if (pageWidth != width.getPoints() || pageHeight != height.getPoints()) {
         pageWidth = width.getPoints();
         pageHeight = height.getPoints();
         recalculateImageableArea();
      }
   }

   /**
    * Sets the page dimensions defining them as one of the pre-specified setting.
    * @param size one of the paper size constants, e.g. NA_LETTER, TABLOID, EXECUTIVE, NA_LEGAL, LEDGER or ISO_A4.
    * @exception IllegalArgumentException thrown if no size or an unknown size is specified.
    */
   public void setPageSize(int size) throws IllegalArgumentException {
      // The orientation field is not touched. A landscape format given a preset gets the preset's
      // width and height turned, as setOrientation would turn them.
      if (size < 0 || size >= PAPER_SIZES.length)
         throw new IllegalArgumentException("Unknown paper size.");

      if (orientation == LANDSCAPE) setPageSize(PAPER_SIZES[size][1], PAPER_SIZES[size][0]);
      else setPageSize(PAPER_SIZES[size][0], PAPER_SIZES[size][1]);
   }

   /**
    * Sets the page size defined by the width and height in points. This operation is internal and does not check for non-zero dimensions.
    * @param width the width amount.
    * @param height the height amount.
    */
   private void setPageSize(double width, double height) {
      // The caller is responsible for passing non-negative values, since no check is done here.
      if (pageWidth != width || pageHeight != height) {
         pageWidth = width;
         pageHeight = height;
         recalculateImageableArea();
      }
   }

   /**
    * Sets the page gutter width defined in the unit types.
    * @param length the length amount.
    */
   public void setPageGutterWidth(Unit length) {
      // The gutter is clamped into the range [0, w - 1], w being the imageable width without the
      // current gutter, and the clamped value is written back to the caller's Unit. Example: with
      // w 540, a request of 600 becomes 539. A request equal to w is kept as is, because only
      // values strictly greater are clamped.
      if (length.getPoints() < 0) length.setPoints(0);
      else if (length.getPoints() > imageableWidth + pageGutterWidth) length.setPoints(imageableWidth + pageGutterWidth - 1);

      // The gutter is subtracted from the imageable width in recalculateImageableArea, so the area
      // is recalculated only when the gutter actually changes.
      if (pageGutterWidth != length.getPoints()) {
         pageGutterWidth = length.getPoints();
         recalculateImageableArea();
      }
   }

   /**
    * Sets whether the background of the rendered pages is visible when printing.
    * @param isVisible the flag to set the background visible or not.
    */
   public void setBackgroundVisible(boolean isVisible) {
      // Unlike the text wrapping setter, the dirty flag is raised here only on an actual change.
      if (isBackgroundVisible != isVisible) {
         isBackgroundVisible = isVisible;
         isDirrty = true;
      }
   }

   /**
    * Turns on/off text wrapping for the html page view.
    * @param doWrapping flag to set the text wrapping value.
    */
   public void setTextWrapping(boolean doWrapping) {
      // The dirty flag is raised on every call, even if the value is unchanged.
      isTextWrappingEnabled = doWrapping;
      isDirrty = true;
   }

   /**
    * Turns on/off smart page breaking for the html page break printing.
    * @param isSmartPaging flag to turn on/off smart page breaking.
    */
   public void setHtmlSmartPaging(boolean isSmartPaging) {
      isHtmlSmartPaging = isSmartPaging;
      isDirrty = true;
   }


   /**
    * Sets the page setup dialog units for input and display ie: UNIT_POINTS, UNIT_MILLIMETERS, UNIT_INCHES.
    * Values are always stored and accessed internally as points. Unknown units are ignored.
    * @param newUnit the new unit for the page setup dialog.
    */
   public void setPageSetupDialogUnit(int newUnit) {
      // Any other value is silently ignored, and the previous unit is kept.
      if (newUnit == UNIT_INCHES || newUnit == UNIT_MILLIMETERS || newUnit == UNIT_POINTS) {
         dialogUnit = newUnit;
      }
   }

   /**
    * Sets the page print format as to what document printing will ocurr eg: all frames, selected frame.
    * @param format the format option: PRINT_ALL_FRAMES or PRINT_ACTIVE_FRAMES
    * @exception IllegalArgumentException thrown if an unknown format is specified.
    */
   public void setFramePrintFormat(int format) {
      if (format != PRINT_ALL_FRAMES && format != PRINT_ACTIVE_FRAMES)
         throw new IllegalArgumentException("Unrecognized format");

      framePrintFormat = format;

      // The viewport index is reset to 0 on every call, even when the format is unchanged.
      selectedViewportIndex = 0;
   }

   /**
    * Defines the viewport index for the page print setup.
    * @param index the selected viewport index.
    */
   public void setSelectedViewportIndex(int index) {
      // The index is stored without a range check.
      selectedViewportIndex = index;
   }

   /**
    * Sets the print out Header/Footer Font for printing define decorations.
    * @param font The font to use for all header and footer decorations.
    */
   public void setHeaderFooterFont(Font font) {
      // This throws explicitly so that a null font is never stored.
      if (font == null) {
         throw new NullPointerException();
      }
      headerFooterFont = font;
   }

   public void setScale(double scale) {
      if (this.scale != scale) {
         // The scale is clamped into the range [0.01, 9.0]. The change check compares against the
         // raw argument, so calling with 20 again re-stores 9.0 and raises the dirty flag again.
         if (scale < 0.01) {
            this.scale = 0.01;
         } else if (scale > 9.0) {
            this.scale = 9.0;
         } else {
            this.scale = scale;
         }

         isDirrty = true;
      }
   }

   public double getScale() {
      return scale;
   }

   public int getSelectedViewportIndex() {
      return selectedViewportIndex;
   }

   /**
    * Gets the margin defined for the requested the location.
    * @param location the specified margin location.
    * @return the margin width in points.
    * @exception IllegalArgumentException thrown if an unrecognized location is passed in.
    */
   public double getMargin(int location) {
      // All margins are returned in points, whatever unit the dialog uses.
      if (location == TOP) return topMargin;
      else if (location == BOTTOM) return bottomMargin;
      else if (location == LEFT) return leftMargin;
      else if (location == RIGHT) return rightMargin;
      else
         throw new IllegalArgumentException("Unrecognized location");
   }

   public double getPageGutter() {
      return pageGutterWidth;
   }

   /**
    * Returns the unit type that is used for the page format dialog - not stored internally as in points.
    * @return the unit type, see setPageSetupDialogUnit(int).
    * @see #setPageSetupDialogUnit(int)
    */
   public final int getPageSetupDialogUnit() {
      return dialogUnit;
   }

   /**
    * Gets the display name associated with the pre-specified paper size.
    * @return the display name, or "Paper not found" if the paper size is unknown.
    */
   public String getPaperDisplayNames(int size) {
      if (size < 0 || size >= PAPER_DISPLAY_NAMES.length) {
         return "Paper not found";
      }

      return PAPER_DISPLAY_NAMES[size];
   }

   /**
    * Gets the paper size dimensions for the specified size.
    * @param size the paper size constant.
    * @return the size dimensions or null (if not found).
    */
   public Dimension getPaperSize(int size) {
      // Out-of-range sizes return null rather than throwing, unlike setPageSize(int).
      if (size < 0 || size >= PAPER_SIZES.length) return null;
      else {
         // The sizes are cast to int, which truncates. Every table value is a whole number, so
         // nothing is lost.
         return new Dimension((int) PAPER_SIZES[size][0], (int) PAPER_SIZES[size][1]);
      }
   }

   /**
    * Gets the current orientation setting defined as one of the pre-defined constants.
    * @return PORTRAIT or LANDSCAPE.
    */
   public int getOrientation() {
      return orientation;
   }

   /**
    * Gets the page width defined in points. (72 points per inch)
    * @return the page width in points.
    */
   public double getPageWidth() {
      return pageWidth;
   }

   /**
    * Gets the page height defined in points. (72 points per inch)
    * @return the page height in points.
    */
   public double getPageHeight() {
      return pageHeight;
   }

   /**
    * Gets the imageable area width in points. (72 points per inch)
    * @return the imageable area width in points.
    */
   public double getImageableWidth() {
      return imageableWidth;
   }

   /**
    * Gets the imageable area height in points. (72 points per inch)
    * @return the imageable area height in points.
    */
   public double getImageableHeight() {
      return imageableHeight;
   }

   /**
    * Gets the print format for all the frames within the Storm document.
    * @return the Format option, one of: PRINT_ALL_FRAMES, PRINT_ACTIVE_FRAMES
    */
   public int getFramePrintFormat() {
      return framePrintFormat;
   }


   /**
    * Gets the font used to render all header and footer text.
    * @return The font for header/footer text.
    */
   public Font getHeaderFooterFont() {
      return headerFooterFont;
   }

   /**
    * Gets the background visibility state.
    * @return True for background visible, false if it isn't.
    */
   public boolean isBackgroundVisible() {
      return isBackgroundVisible;
   }

   /**
    * Returns the text wrapping state of the HTML viewer's page view.
    * @return the text wrapping flag.
    */
   public boolean isTextWrappingEnabled() {
      return isTextWrappingEnabled;
   }

   /**
    * Returns the scale to fit flag of the HTML viewer's page view.
    * @return the scale to fit flag.
    */
   public boolean isScaleToFitEnabled() {
      return isScaleToFitEnabled;
   }

   /**
    * Gets the status of the smart paging.
    * @return true if smart paging is enabled, false otherwise.
    */
   public boolean isHtmlSmartPagingEnabled() {
      return isHtmlSmartPaging;
   }

   /**
    * Performs a shallow copy of this <tt>PageFormat</tt> object and returns the copy.
    * @return the copy, or <code>null</code> if this object can not be cloned.
    * @see java.lang.Cloneable
    */
   public Object clone() {
      StormPageFormat newFormat = null;

      try {
         // The copy is shallow: the clone shares the pageDecorations Vector and the font with this
         // object. addDecoration on either object shows up in both. removeAllDecorations swaps in
         // a new Vector for that object only.
         newFormat = (StormPageFormat) super.clone();
      } catch (CloneNotSupportedException cnse) {
         // Object.clone does not throw for a Cloneable class, so null is returned only in the case
         // this catch prints.
         cnse.printStackTrace();
      }

      return newFormat;
   }

   /**
    * The flag starts true, so the first reader sees a change. Readers reset it through
    * setImageableAreaChangedFlag(false).
    */
   public boolean hasImageableAreaChanged() {
      return isDirrty;
   }

   public void setImageableAreaChangedFlag(boolean isDirrty) {
      this.isDirrty = isDirrty;
   }


   /**
    * Finds the paper orientation for this size, or -1 if the size is not a known paper size.
    */
   public static final int findPageOrientation(Dimension d) {
      int orient = -1;

      for (int i = 0; i < PAPER_SIZES.length; i++) {
         // The loop never breaks, so the last matching entry decides the result. A square size
         // matches both tests, and the first test wins, giving PORTRAIT. If no entry matches, the
         // result stays -1.
         if (d.width == PAPER_SIZES[i][0] && d.height == PAPER_SIZES[i][1])
            orient = PORTRAIT;
         else if (d.width == PAPER_SIZES[i][1] && d.height == PAPER_SIZES[i][0])
            orient = LANDSCAPE;
      }

      return orient;
   }

   /**
    * Finds the corresponding paper size for this size, or -1 if none matches.
    */
   public static final int findPageSize(Dimension d) {
      int found = -1;

      for (int i = 0; i < PAPER_SIZES.length; i++) {
         // The loop stops at the first match in either orientation. TABLOID and LEDGER are both
         // 792 x 1224, so that size, and 1224 x 792, always returns TABLOID (1) and never LEDGER.
         if ((d.width == PAPER_SIZES[i][0] && d.height == PAPER_SIZES[i][1])
                 || (d.width == PAPER_SIZES[i][1] && d.height == PAPER_SIZES[i][0])) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Adds a decoration to be printed onto the page.
    * @param decoration the decoration to be added for printing.
    */
   public void addDecoration(PageDecoration decoration) {
      // Decorations are appended in call order, and duplicates are kept.
      pageDecorations.addElement(decoration);
   }

   /**
    * Gets the print page out headers and footers.
    */
   public Vector getDecoration() {
      // This returns the live Vector, not a copy. Changes made through it affect this format and
      // any clone that shares it.
      return pageDecorations;
   }

   /**
    * Removes all headers and footers.
    */
   public void removeAllDecorations() {
      // The list is replaced rather than cleared. Clones that share the old Vector therefore keep
      // their decorations.
      pageDecorations = new Vector(6);
   }

   /**
    * This does not touch the dirty flag, unlike the other page-view flags.
    */
   public void setScaleToFitEnabled(boolean isScaleToFit) {
      isScaleToFitEnabled = isScaleToFit;
   }

   /**
    * Set the imageable area width and height in points. Note 72 points per inch.
    */
   private void recalculateImageableArea() {
      // Only the width loses the gutter; the height is page height minus the top and bottom
      // margins. Example with the defaults: 612 - 36 - 36 - 0 = 540 wide and 792 - 36 - 36 = 720
      // high.
      double newW = pageWidth - leftMargin - rightMargin - pageGutterWidth;
      double newH = pageHeight - topMargin - bottomMargin;

      // The dirty flag is raised only when either dimension really changes. Setting a size or
      // margin to its current value therefore leaves a reset flag untouched.
      if (imageableWidth != newW || imageableHeight != newH) {
         imageableWidth = newW;
         imageableHeight = newH;

         isDirrty = true;
      }
   }
}
