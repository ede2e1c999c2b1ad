/*
 * Lays out and paints a CSS block box, which holds either only block-level children (a pure block)
 * or a run of inline content that it breaks into lines. addChild builds the child list, moving
 * inline runs that sit beside block children into anonymous BlockBox wrappers. calcMinMaxWidths
 * must run before layout, which uses minWidth and maxWidth, and layout must run before hit
 * testing, position lookup and paint, which read the lines table and line boxes it fills. During
 * layout a FloatManager is held in a field so that addFloater, reached while lines are measured,
 * can place floats and force a line to be measured again.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class BlockBox extends InlineBox {

	protected boolean isPureBlock = false;
	/**
	 * Non-null only while inline children are arriving after a block child; each later inline goes
	 * into this box, and a block child or float placeholder resets it so the next inline run opens
	 * a new anonymous block.
	 */
	private BlockBox lastAnon = null;  // anonymous block receiving inline children after a block child

	/**
	 * Laid out and painted beside this box, in its own FloatManager and coordinates, and given the
	 * same visibility as this box.
	 */
	BlockBox markerBefore;

	static final int CHUNK_X_OFFSET = 0;
	static final int SCREEN_X_OFFSET = 1;
	static final int LINE_HEIGHT_OFFSET = 2;

	protected static final int LINE_BLOCK_SIZE = 3;
	protected static final int LINE_ARRAY_SIZE = 10;

	/**
	 * Flat table of LINE_BLOCK_SIZE ints per line (chunk x, screen x, line height). After layout
	 * one more slot holds totalWidth, so lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE] is always
	 * the end of line ln; the growth checks use >= so that slot always exists.
	 */
	protected int[] lines = new int[24];
	/**
	 * Slot i holds the LineBox of the i-th triple in lines; blank lines hold null so the two stay
	 * in step for paint.
	 */
	protected LineBox[] _lineBoxArray = new LineBox[LINE_ARRAY_SIZE];
	/**
	 * Counts ints used in lines, not lines, so it is always a multiple of LINE_BLOCK_SIZE.
	 */
	protected int sizeLines = 0;

	protected static final int _passes = 0;
	protected static final int _expansions = 0;
	protected int totalSkipped;
	protected int _lineBoxIndex;

	private FloatManager curFloatManager;

	BlockBox(DElement elem, CSSAttribs css, CSSLayout cssLayout, byte flags) {
		super(elem, css, cssLayout, flags);
	}

	void dispose() {
		markerBefore = null;
		super.dispose();
	}

	void propagateVisibility(short visibility, boolean propagate) {
		super.propagateVisibility(visibility, propagate);
		if (markerBefore != null)
			markerBefore.propagateVisibility(visibility, propagate);
	}

	int getType() {
		return BOX_BLOCK;
	}

	/**
	 * Returns this box in every path. A block child turns this box into a pure block: existing
	 * children are moved into a new anonymous block first, so all direct children stay
	 * block-level, apart from float placeholders.
	 */
	CSSBox addChild(CSSBox newChild) {
		if (newChild.getType() == BOX_BLOCK) {
			if (!isPureBlock) {
				if (first != null) {
					// create new anon block

					CSSAttribs divCss = new CSSAttribs(cssLayout.sdata, css);
					divCss.display = 41;
					BlockBox divBox = new BlockBox(element, divCss, cssLayout, (byte) 0);
					// move children from this to divBox

					divBox.first = first;
					divBox.last = last;
					CSSBox b = first;
					while (b != null) {
						b.setParentBox(divBox);
						b = b.next;
					}
					last = null;
					first = null;

					super.addChild(divBox);

				}
				isPureBlock = true;
			}
		} else if (newChild.getType() != BOX_FLOAT_PLACEHOLDER) {

			// A lone single-space text node is dropped when this box is empty or when it would
			// start a new anonymous block after a block child, so whitespace between blocks
			// creates no empty line.
			if ((isPureBlock && lastAnon == null)
					|| first == null) {
				// special case - skip whitespace string
				DNode node = newChild.getDomNode();
				if (node != null
						&& node.getNameId() == DOM.TAG_TEXT) {
					DTextNode textNode = (DTextNode) node;
					if (textNode.text.length == 1
							&& textNode.text[0] == ' ')
						return this;
				}

			}

			// child is inline and we have a block sibling, 
			// so we need to make sure we have created an
			// anon block to eventually receive it
			if (isPureBlock) {
				if (lastAnon == null) {
					CSSAttribs divCss = new CSSAttribs(cssLayout.sdata, css);
					divCss.display = 41;
					lastAnon = new BlockBox(element, divCss, cssLayout, (byte) 0);
					super.addChild(lastAnon);
				}

				lastAnon.addChild(newChild);
				return this;
			}
		}
		// Block children and float placeholders end the current anonymous block; the next inline
		// child starts a fresh one.
		lastAnon = null;
		super.addChild(newChild);
		return this;
	}

	/**
	 * A positive minWidth is taken as already computed, so the result is cached on the box. Both
	 * widths include this box's horizontal borders and padding.
	 */
	void calcMinMaxWidths() {
		if (minWidth > 0) {
			return; // cached
		}

		if (markerBefore != null)
			markerBefore.calcMinMaxWidths();

		// first set to minimum possible widths

		maxWidth = minWidth = 1;

		int paddingWidth = css.border_left_width + css.padding_left
				+ css.border_right_width + css.padding_right;

		// Only a non-percentage explicit width counts here; a percentage width depends on the
		// containing width, which is only known in layout.
		int fixedWidth = 0;
		if (css.width != CSSAttribs.AUTO
				&& (css.percentage_flag & 0x100000) == 0) {
			fixedWidth = css.width;
		}

		// A pure block is as wide as its widest child plus that child's fixed, non-percentage
		// margins; float placeholders are measured through the block they stand for.
		if (isPureBlock) {
			CSSBox thisBox = first;
			while (thisBox != null) {
				CSSBox box = thisBox;
				if (box.getType() == BOX_FLOAT_PLACEHOLDER) {
					box = ((FloatBox) box).getBlock();
				}
				box.calcMinMaxWidths();

				int childMarginWidth = 0;
				if (box.css.margin_left != CSSAttribs.AUTO
						&& (box.css.percentage_flag & 0x80) == 0) {
					childMarginWidth += box.css.margin_left;
				}
				if (box.css.margin_right != CSSAttribs.AUTO
						&& (box.css.percentage_flag & 0x100) == 0) {
					childMarginWidth += box.css.margin_right;
				}
				if (box.minWidth + childMarginWidth > minWidth) {
					minWidth = box.minWidth + childMarginWidth;
				}
				if (box.maxWidth + childMarginWidth > maxWidth) {
					maxWidth = box.maxWidth + childMarginWidth;
				}
				thisBox = thisBox.next;
			}
			// Table cells let a fixed width raise only maxWidth. Other blocks adopt it as the
			// minimum, and when it is below the content minimum css.width itself is overwritten
			// with minWidth, so later layouts use the larger value.
			if (fixedWidth > 0) {
				if (this instanceof TableCellBox) {
					if (fixedWidth >= minWidth)
						maxWidth = fixedWidth;
					else
						maxWidth = minWidth;
				} else {
					if (fixedWidth >= minWidth) {
						minWidth = fixedWidth;
						if (fixedWidth > maxWidth)
							maxWidth = fixedWidth;
					} else {
						css.width = minWidth;
					}
				}
			}
			if (minWidth > maxWidth) {
				maxWidth = minWidth;
			}
			minWidth += paddingWidth;
			maxWidth += paddingWidth;

			// With this misc bit set the box never shrinks below its preferred width.
			if ((css.misc & 8) != 0)
				minWidth = maxWidth;

			return;
		}

		// else ...

		calcBreaks();

		// The shared cssLayout.breaks buffer is grown (doubled, at least numBreaks + 1 and at
		// least 10) and reused by every box rather than allocated per box.
		if (numBreaks >= cssLayout.breaks.length) {
			int newsize = cssLayout.breaks.length * 2;
			if (numBreaks >= newsize)
				newsize = numBreaks + 1;
			if (newsize < 10)
				newsize = 10;
			cssLayout.breaks = new int[newsize];
		}

		int pbreaks[] = cssLayout.breaks;

		getBreaks(pbreaks, 0);
		// Break positions are x offsets along the unbroken inline run; negative values mark forced
		// breaks. maxWidth is the longest stretch between forced breaks, minWidth the longest
		// stretch between any two breaks. Example: breaks 30, -50, 80 with totalWidth 100 give
		// maxWidth 50 and minWidth 30, then 29 since maxWidth differs from totalWidth.
		if (numBreaks > 0) {
			int cw = 0, lw = 0;
			int lastForce = 0;

			for (int i = 0; i < numBreaks; i++) {
				if (pbreaks[i] < 0) {
					cw = -pbreaks[i];
					lw = cw - lastForce;
					if (lw > maxWidth)
						maxWidth = lw;
					lastForce = cw;
				}
			}
			lw = totalWidth - lastForce;
			if (lw > maxWidth)
				maxWidth = lw;
			cw = pbreaks[0];
			if (cw < 0)
				cw = -cw;
			minWidth = cw;
			lw = cw;
			for (int i = 1; i < numBreaks; i++) {
				cw = pbreaks[i];
				if (cw < 0)
					cw = -cw;
				if (cw - lw > minWidth)
					minWidth = cw - lw;
				lw = cw;
			}
			cw = totalWidth - lw;
			if (cw > minWidth) {
				minWidth = cw;
			}
			if (maxWidth != totalWidth) {
				--minWidth;
			}
		} else {
			if (totalWidth > minWidth) {
				maxWidth = minWidth = totalWidth;
			}
		}

		// cases like ... <div><img border="0"><img border="0"></div>
		// width is max of floating child widths, + padding

		CSSBox thisBox = first;
		while (thisBox != null) {
			if (thisBox.getType() == BOX_FLOAT_PLACEHOLDER) {
				CSSBox box = ((FloatBox) thisBox).getBlock();
				box.calcMinMaxWidths();
				if (box.minWidth > minWidth)
					minWidth = box.minWidth;
			}
			if (thisBox instanceof InlineBox) {
				InlineBox box = (InlineBox) thisBox;
				if (box.first != null) {
					thisBox = box.first;
					continue;
				}
			}
			if (thisBox.next != null)
				thisBox = thisBox.next;
			else {
				CSSBox parentBox = thisBox.parentBox;
				// climbs past inlines that are the last child of their own parent
				while (parentBox != this && parentBox.next == null)
					parentBox = parentBox.parentBox;
				if (parentBox == this)
					break;
				thisBox = parentBox.next;
				continue;
			}
		}

		if (fixedWidth > 0) {
			if (this instanceof TableCellBox) {
				if (fixedWidth >= minWidth)
					maxWidth = fixedWidth;
				else
					maxWidth = minWidth;
			} else {
				if (fixedWidth >= minWidth) {
					minWidth = fixedWidth;
					if (fixedWidth > maxWidth)
						maxWidth = fixedWidth;
				} else {
					// Unlike the pure-block case, a too-small fixed width is dropped back to AUTO
					// unless misc bit 0x80 is set.
					if ((css.misc & 0x80) == 0)
						css.width = CSSAttribs.AUTO;
				}
			}
		}
		if (minWidth > maxWidth) {
			maxWidth = minWidth;
		}
		minWidth += paddingWidth;
		maxWidth += paddingWidth;

		if ((css.misc & 8) != 0)
			minWidth = maxWidth;
	}

	/**
	 * Sets width, height and the final ox of this box and places its children or lines, keeping
	 * curFloatManager in step with every vertical step taken. The float manager is shifted into
	 * this box's content area here and shifted back by the same amounts near the end, so callers
	 * see it in their own coordinates again.
	 */
	public void layout(int containingWidth, int containingHeight, FloatManager curFloatManager) {
		this.curFloatManager = curFloatManager;
		int leftPadding = css.border_left_width + css.padding_left;
		int rightPadding = css.border_right_width + css.padding_right;
		int leftGap = 0, rightGap = 0;

		// With this position value the box takes the whole containing width and no margins are
		// applied.
		if (css.position == 6) {
			width = containingWidth;
		} else if (css.width != CSSAttribs.AUTO && css.display != 54) {
			// Percentage width: css.width percent of the containing width plus horizontal borders
			// and padding. Example: 50 in a 400 wide container with no padding gives 200; two auto
			// margins then split the remaining 200 into gaps of 100 each.
			if ((css.percentage_flag & 0x100000) != 0) {
				// percentage width of the containing block
				width = leftPadding + rightPadding + css.width * containingWidth / 100;

				if (css.margin_left == CSSAttribs.AUTO
						&& css.margin_right == CSSAttribs.AUTO) {
					// remove both because we're centered ...
					leftGap = rightGap = (containingWidth - width) / 2;
				} else {
					if (css.margin_left != CSSAttribs.AUTO)
						leftGap = css.margin_left;

					if (css.margin_right != CSSAttribs.AUTO)
						rightGap = css.margin_right;

					// check overflow

					if (width + leftGap + rightGap < containingWidth) {
						// not enough, so grab right
						rightGap = containingWidth - width - leftGap;
					} else if (width + leftGap + rightGap > containingWidth) {
						// too large so compress gaps
						if (width >= containingWidth) {
							leftGap = rightGap = 0;
						} else {
							if (width + leftGap >= containingWidth) {
								// compress both
								rightGap = 0;
								leftGap = containingWidth - width;
							} else {
								// cut off on right
								rightGap = containingWidth - width - leftGap;
							}
						}
					}
				}

				// Growing to minWidth is paid for by the right gap, which can become negative.
				if (width < minWidth) {
					// map remaining to rightGap
					rightGap -= minWidth - width;
					width = minWidth;
				}
			} else {
				// fixed width
				width = css.width + leftPadding + rightPadding;
				if (width < minWidth)
					width = minWidth;

				if (css.margin_left == CSSAttribs.AUTO
						&& css.margin_right == CSSAttribs.AUTO) {
					// remove both because we're centered ...
					leftGap = rightGap = (containingWidth - width) / 2;
				} else {
					if (css.margin_left != CSSAttribs.AUTO)
						leftGap = css.margin_left;

					if (css.margin_right != CSSAttribs.AUTO)
						rightGap = css.margin_right;

					// check overflow

					if (width + leftGap + rightGap < containingWidth) {
						// not enough, so grab right
						rightGap = containingWidth - width - leftGap;
					} else if (width + leftGap + rightGap > containingWidth) {
						// too large so compress gaps
						if (width >= containingWidth) {
							// When the box cannot shrink (minWidth equals maxWidth) the overflow
							// shows up as a negative right gap instead of being hidden by zero
							// gaps.
							if (minWidth == maxWidth) {
								leftGap = 0;
								rightGap = containingWidth - width - leftGap;
							} else {
								leftGap = rightGap = 0;
							}
						} else {
							if (width + leftGap >= containingWidth) {
								// compress both
								rightGap = 0;
								leftGap = containingWidth - width;
							} else {
								// cut off on right
								rightGap = containingWidth - width - leftGap;
							}
						}
					}
				}
			}
		} else {
			// work out from margins
			if (css.margin_left == CSSAttribs.AUTO
					&& css.margin_right == CSSAttribs.AUTO) {
				width = containingWidth;
			} else {
				if (css.margin_left != CSSAttribs.AUTO) {
					leftGap = css.margin_left;
					if ((css.percentage_flag & 0x80) != 0)
						leftGap = leftGap * containingWidth / 100;
				}

				if (css.margin_right != CSSAttribs.AUTO) {
					rightGap = css.margin_right;
					if ((css.percentage_flag & 0x100) != 0)
						rightGap = rightGap * containingWidth / 100;
				}

				// grab remaining in centre

				width = containingWidth - leftGap - rightGap;
			}
			// shrink-wrap floats
			if ((css.do_floats & 3) != 0 && width > maxWidth) {
				rightGap += width - maxWidth;
				width = maxWidth;
			}
		}

		ox += leftGap;
		curFloatManager.translate(leftGap + leftPadding, -rightGap - rightPadding);

		int topGap = css.border_top_width + css.padding_top;
		int bottomGap = css.border_bottom_width + css.padding_bottom;

		int interiorHeight = -1;

		// interiorHeight stays -1 unless a height applies. A percentage height in a table cell
		// needs an ancestor table with an explicit height and a known containing height; elsewhere
		// it needs a positive containing height.
		if (css.height != CSSAttribs.AUTO) {
			if ((css.percentage_flag & 8) != 0) {
				if (this instanceof TableCellBox) {
					CSSBox tableBox = null;
					CSSBox b = parentBox;
					while (b != null) {
						if (b instanceof TableBox)
							tableBox = b;
						b = b.parentBox;
					}
					if (tableBox != null
							&& tableBox.css.height != CSSAttribs.AUTO
							&& containingHeight >= 0) {
						interiorHeight = css.height * containingHeight / 100;
					}
				} else {
					if (containingHeight > 0) {
						interiorHeight = css.height * containingHeight / 100;
					}
				}
			} else {
				interiorHeight = css.height;
			}
		}

		sizeLines = 0;
		_lineBoxIndex = 0;

		// Stacks children vertically. Adjacent vertical margins collapse to the larger one: a
		// previous bottom margin of 20 followed by a top margin of 10 advances by 20.
		if (isPureBlock) {
			int cw = width - leftPadding - rightPadding;
			height = topGap;
			curFloatManager.advance(height);

			int last_margin_bottom = 0;

			CSSBox thisBox = first;
			while (thisBox != null) {
				// Float placeholders take no vertical space; their block is handed to the float
				// manager at the current height.
				if (thisBox.getType() == BOX_FLOAT_PLACEHOLDER) {
					addFloater(((FloatBox) thisBox).getBlock());
					curFloatManager.advance(0);
					thisBox = thisBox.next;
					continue;
				}
				if ((thisBox.css.do_floats & 4) != 0)
					height += curFloatManager.clearLeft();
				if ((thisBox.css.do_floats & 8) != 0)
					height += curFloatManager.clearRight();

				// allowedWidth is only used to align narrower tables in the space left beside
				// active floats; children themselves are always laid out at the full content width
				// cw.
				int allowedWidth = cw;
				if (curFloatManager.hasActiveFloaters())
					allowedWidth = curFloatManager.getAvailableWidth();
				if (allowedWidth > cw)
					allowedWidth = cw;

				// vertical flow

				int margin_top = 0;
				if (last_margin_bottom < thisBox.css.margin_top)
					margin_top = thisBox.css.margin_top;
				else
					margin_top = last_margin_bottom;

				height += margin_top;

				curFloatManager.advance(margin_top);

				thisBox.oy = height;
				thisBox.ox = leftPadding;
				int container_height = interiorHeight;
				if (container_height < 0)
					container_height = containingHeight;
				thisBox.layout(cw, container_height - topGap - bottomGap, curFloatManager);

				// special handling for table width being less than
				// current avail width (horizontal centre/right align)

				if (thisBox instanceof TableBox && thisBox.width < allowedWidth) {
					if (css.text_align == 2
							|| (thisBox.css.misc & 0x40) != 0) {
						thisBox.ox += (allowedWidth - thisBox.width) / 2;
					} else if (css.text_align == 3)
						thisBox.ox += allowedWidth - thisBox.width;
				}

				// vertical spacing !!

				if (thisBox.css.margin_top < 0
						&& thisBox.css.margin_top != CSSAttribs.AUTO) {
					thisBox.oy += thisBox.css.margin_top;
					height += thisBox.height + thisBox.css.margin_top;

					curFloatManager.advance(thisBox.css.margin_top);
				} else {
					height += thisBox.height;
				}
				if (thisBox.css.margin_bottom >= 0) {
					last_margin_bottom = thisBox.css.margin_bottom;
				} else {
					last_margin_bottom = 0;
				}
				thisBox = thisBox.next;
			}
			height += last_margin_bottom;
			curFloatManager.advance(last_margin_bottom);

		} else {
			// a block with inlines as children
			int h = interiorHeight;
			if (h < 0)
				h = containingHeight;
			h -= topGap + bottomGap;
			height = h;
			width -= leftPadding + rightPadding;

			calcBreaks();
			width += leftPadding + rightPadding;
			height = topGap;

			curFloatManager.advance(height);

			int numChunks = numBreaks;
			int chunks[] = new int[numChunks + 1];

			getBreaks(chunks, 0);

			// now associate chunks with lines

			int lastChunk = 0;
			int lastChunkIndex = 0;
			int nextChunkIndex = 0;
			int chunk = -1;

			// The sentinel at index numChunks makes the final segment end at totalWidth, which is
			// why the loop runs up to numChunks inclusive.
			chunks[numChunks] = totalWidth;

			lastProcessedChild = null;
			lastPosition = 0;

			totalSkipped = 0;
			// Widens a line one break at a time until the text from lastChunk no longer fits the
			// available width, then backs up one break and records the line. When recordLineChunk
			// reports that measuring the line placed a new float, the scan restarts from the
			// line's first break.
			while (nextChunkIndex <= numChunks) {

				chunk = chunks[nextChunkIndex];

				if (chunk < 0) {
					// forced break
					chunk = -chunk;

					// Forced breaks get one pixel of slack before backing up.
					if (chunk - lastChunk > curFloatManager.getAvailableWidth() + 1) {
						// too big, so backtrack to last position
						if (nextChunkIndex > 0) {
							chunk = chunks[nextChunkIndex - 1];
							if (chunk < 0)
								chunk = -chunk;
							if (lastChunk != chunk) {
								nextChunkIndex--;
							} else
								chunk = -chunks[nextChunkIndex];
						}
					}

					if (recordLineChunk(lastChunk, chunk)) {

						// go back to last
						nextChunkIndex = lastChunkIndex;

					} else {
						lastChunk = chunk;
						nextChunkIndex++;
						lastChunkIndex = nextChunkIndex;
					}
				} else {

					if (chunk - lastChunk > curFloatManager.getAvailableWidth()) {
						// too big, so backtrack to last position
						int breakIndex = nextChunkIndex;
						if (breakIndex > 0) {
							chunk = chunks[breakIndex - 1];
							if (chunk < 0)
								chunk = -chunk;
							if (lastChunk != chunk) {
								breakIndex--;
							} else
								chunk = chunks[nextChunkIndex];
						}
						// Not even the first break fits next to the active floats, so a blank line
						// as tall as skipTill returns is recorded to move below them, and the same
						// text is tried again on the next pass.
						if (breakIndex == nextChunkIndex && curFloatManager.hasActiveFloaters()) {
							// run out of line, so skip to new line
							int length = (chunk - lastChunk);
							int skipHeight = curFloatManager.skipTill(length);
							if (sizeLines + LINE_BLOCK_SIZE >= lines.length) {
								int newlines[] = new int[lines.length * 2];
								System.arraycopy(lines, 0, newlines, 0, lines.length);
								lines = newlines;
							}
							lines[sizeLines + CHUNK_X_OFFSET] = lastChunk;
							lines[sizeLines + SCREEN_X_OFFSET] = 0;
							lines[sizeLines + LINE_HEIGHT_OFFSET] = skipHeight;
							height += skipHeight;
							sizeLines += LINE_BLOCK_SIZE;
							// the blank line has no line box, but keeps its slot so that paint finds
							// each later line's box at that line's index
							if (_lineBoxIndex == _lineBoxArray.length) {
								LineBox[] newlbs = new LineBox[_lineBoxArray.length * 2];
								System.arraycopy(_lineBoxArray, 0, newlbs, 0, _lineBoxArray.length);
								_lineBoxArray = newlbs;
							}
							_lineBoxArray[_lineBoxIndex++] = null;
						} else if (recordLineChunk(lastChunk, chunk)) {
							// go back to last
							nextChunkIndex = lastChunkIndex;
						} else {
							lastChunk = chunk;
							nextChunkIndex = breakIndex + 1;
							lastChunkIndex = nextChunkIndex;
						}
					} else {
						// perfect fit at least taking first few breaks, but 
						// maybe could fit more
						if (nextChunkIndex == numBreaks) {
							if (recordLineChunk(lastChunk, chunk)) {
								// go back to last
								nextChunkIndex = lastChunkIndex;
							} else
								nextChunkIndex++;
						} else {
							nextChunkIndex++;
						}
					}
				}
			}
			// Writes the totalWidth sentinel that ends the last line; the array is then halved
			// when it is over 24 long and more than half empty.
			lines[sizeLines] = totalWidth;
			if (sizeLines + 4 < lines.length / 2 && lines.length > 24) {
				int[] newlines = new int[lines.length / 2];
				System.arraycopy(lines, 0, newlines, 0, sizeLines + 1);
				lines = newlines;
			}
		}
		height += bottomGap;

		curFloatManager.advance(bottomGap);

		// With misc bit 0x80 the box is capped at its explicit width and height even if its
		// content needs more.
		if ((css.misc & 0x80) != 0) {
			width = (css.width != CSSAttribs.AUTO && css.width < width) ?
					css.width : width;
			height = (css.height != CSSAttribs.AUTO && css.height < height) ?
					css.height : height;
		} else if (interiorHeight >= 0) {
			// An explicit height larger than the content stretches the box, and the float manager
			// is moved on by the extra height. Table cells first keep the content height in
			// tbc_height. A percentage height is not applied when the parent is a table cell.
			if (interiorHeight > height) {
				boolean ignore = false;
				if (parentBox != null
						&& parentBox instanceof TableCellBox) {
					ignore = (css.percentage_flag & 8) != 0;
				}
				if (!ignore) {
					curFloatManager.advance(interiorHeight - height);
					if (this instanceof TableCellBox)
						((TableCellBox) this).tbc_height = height;
					height = interiorHeight;
				}
			}
		}

		curFloatManager.translate(-leftGap - leftPadding, rightGap + rightPadding);
		// Cleared so that addFloater does nothing outside layout.
		this.curFloatManager = null;
		if (markerBefore != null) {
			FloatManager fm = new FloatManager(0, markerBefore.maxWidth);
			markerBefore.layout(markerBefore.maxWidth, -1, fm);
			// The marker sits 5 pixels past the right edge when directionFlag is 1, otherwise
			// fully to the left of the box.
			if (css.directionFlag == 1) {
				markerBefore.ox = width + 5;
			} else {
				markerBefore.ox = -markerBefore.width;
			}
			markerBefore.oy = 0;
		}

		// For this tag the box itself, not only its lines, is shifted within the containing width
		// according to text_align.
		if (element != null && element.tagId == 42) {

			// align the block itself within the containing width
			int pWidth = width - leftPadding - rightPadding;

			if (css.text_align == 3 && width < containingWidth)
				ox += containingWidth - width;
			else if (css.text_align == 2 && width < containingWidth)
				ox += (containingWidth - width) / 2;

		}
	}

	/**
	 * For a pure block follows the first child down while it is a BlockBox; for inline content
	 * returns the height of the first line, or 0 when there is none.
	 */
	private final int getFirstLineHeight() {

		if (isPureBlock) {
			CSSBox c = first;
			if (c == null)
				return 0;
			if (c instanceof BlockBox) {
				return ((BlockBox) c).getFirstLineHeight();
			}
			return 0;
		} else {
			if (sizeLines == 0)
				return 0;
			else
				return lines[LINE_HEIGHT_OFFSET];
		}
	}

	/**
	 * Measures the text from lastChunk to chunk into a new LineBox. Returns true without recording
	 * anything when measuring placed a new float, after resetting the inline walk, so the caller
	 * must measure the line again with the narrower space. Otherwise appends a line triple and its
	 * LineBox and moves the float manager and height down by the line height.
	 */
	private final boolean recordLineChunk(int lastChunk, int chunk) {
		int width = chunk - lastChunk;
		LineBox box = new LineBox();
		getChunkDescentAscent(lastChunk, width, box, true);
		if (curFloatManager.containsNewFloaters()) {
			// try again ...
			curFloatManager.advance(0);
			lastProcessedChild = null;
			lastPosition = 0;
			return true; // retry
		} else {
			int base = sizeLines;
			if (base + LINE_BLOCK_SIZE >= lines.length) {
				int newlines[] = new int[lines.length * 2];
				System.arraycopy(lines, 0, newlines, 0, lines.length);
				lines = newlines;
			}
			if (_lineBoxIndex == _lineBoxArray.length) {
				LineBox[] newlbs = new LineBox[_lineBoxArray.length * 2];
				System.arraycopy(_lineBoxArray, 0, newlbs, 0, _lineBoxArray.length);
				_lineBoxArray = newlbs;
			}
			int x = curFloatManager.getAvailableX();
			int w = curFloatManager.getAvailableWidth();
			lines[sizeLines + CHUNK_X_OFFSET] = lastChunk;
			// may be shifted for centring ...
			if (css.text_align == 3 && width < w)
				lines[sizeLines + SCREEN_X_OFFSET] = x + w - width;
			else if (css.text_align == 2 && width < w)
				lines[sizeLines + SCREEN_X_OFFSET] = x + (w - width) / 2;
			else
				lines[sizeLines + SCREEN_X_OFFSET] = x;
			box.doneLine();
			int skipHeight = unwrapLineHeight(box.getLineParameters());
			lines[sizeLines + LINE_HEIGHT_OFFSET] = skipHeight;
			curFloatManager.advance(skipHeight);
			height += skipHeight;
			_lineBoxArray[_lineBoxIndex++] = box;
			sizeLines += LINE_BLOCK_SIZE;
			return false;
		}
	}

	/**
	 * Lays out a float once, at this box's content width in a fresh FloatManager, and hands it to
	 * the active manager; repeat calls for the same box and calls outside layout do nothing.
	 */
	final void addFloater(CSSBox floatBox) {
		FloatManager curFloatManager = this.curFloatManager;

		if (curFloatManager == null)
			return;

		if (curFloatManager.contains(floatBox))
			return;

		int leftPadding = css.border_left_width + css.padding_left;
		int rightPadding = css.border_right_width + css.padding_right;
		int cw = width;
		cw -= leftPadding + rightPadding;

		floatBox.ox = 0;
		floatBox.oy = 0;

		if (floatBox.css.margin_top > 0)
			floatBox.oy += floatBox.css.margin_top;

		floatBox.calcMinMaxWidths();
		floatBox.layout(cw, -1, new FloatManager(0, cw));
		curFloatManager.addFloater(floatBox);
	}

	/**
	 * Turns a point given in this box's coordinates, where for inline content x is a position
	 * along the unbroken text run, into page coordinates. The line containing x maps it to screen
	 * x and adds the heights of the lines above; then ox and oy are added and the parent continues
	 * unless a listed position value or the root stops the climb.
	 */
	void findAbsolutePosition(Point xypt) {

		if (!isPureBlock) {
			int py = 0;
			for (int ln = 0; ln < sizeLines; ln += LINE_BLOCK_SIZE) {
				int px = lines[ln + CHUNK_X_OFFSET];
				if (xypt.x >= lines[ln + CHUNK_X_OFFSET]
						&& xypt.x < lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE]) {
					xypt.x -= px;
					xypt.x += lines[ln + SCREEN_X_OFFSET];
					xypt.y += py;
					break;
				}
				py += lines[ln + LINE_HEIGHT_OFFSET];
			}
			xypt.x += css.padding_left + css.border_left_width;
			xypt.y += css.padding_top + css.border_top_width;
		}
		xypt.x += ox;
		xypt.y += oy;
		if (css.position == 125 ||
				css.position == 126 ||
				css.position == 6 ||
				parentBox == null )
			return;
		parentBox.findAbsolutePosition_int(xypt);
	}

	void findAbsolutePosition_int(Point xypt) {
		findAbsolutePosition(xypt);
	}

	void findBoundingBox(Rectangle bounds) {
		Point topLeft = new Point();
		findAbsolutePosition(topLeft);
		bounds.x = topLeft.x;
		bounds.y = topLeft.y;
		bounds.width = width;
		bounds.height = height;
		if (css.position == 126)
			bounds.width = this.maxWidth;
	}

	/**
	 * Finds the rectangle for a span of size units starting at childOffset along the text run. A
	 * span within one line gets its exact extent; a span over several lines gets the full box
	 * width from its first line to the line where it ends. Nothing is translated unless
	 * bounds.width was made positive.
	 */
	void recordBoundingBoxForInline(Rectangle bounds, int childOffset, int size) {
		int py = 0, px = 0;
		int start_y = -1;
		for (int ln = 0; ln < sizeLines; ln += LINE_BLOCK_SIZE) {
			px = lines[ln + CHUNK_X_OFFSET];
			int nextLineX = lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE];
			if (start_y >= 0) {
				// already begun, looking for end
				if (nextLineX + 1 >= childOffset + size) {
					bounds.x = 0;
					// remember to translate box offset
					bounds.width = width;
					bounds.y = start_y;
					bounds.height = py + lines[ln + LINE_HEIGHT_OFFSET] - start_y;
					break;
				}
			} else if (childOffset >= px && childOffset < nextLineX) {
				// may begin and may end here ...
				if (childOffset + size <= nextLineX + 1) {
					// all on one line, so finished
					bounds.x = lines[ln + SCREEN_X_OFFSET] + childOffset - px;
					bounds.width = size;
					bounds.y = py;
					bounds.height = lines[ln + LINE_HEIGHT_OFFSET];
					break;
				} else {
					start_y = py;
				}
			}
			py += lines[ln + LINE_HEIGHT_OFFSET];
		}
		if (bounds.width > 0) {
			bounds.x += ox + css.border_left_width + css.padding_left;
			bounds.y += oy + css.border_top_width + css.padding_top;
		}
	}

	/**
	 * Returns the deepest box under the point, or this box with xypt set to the point when no
	 * child claims it.
	 */
	CSSBox getBoxAt(int px, int py, Point xypt) {
		if (isPureBlock) {
			CSSBox thisBox = first;
			// Children are assumed ordered by oy: those wholly above the point are skipped and the
			// scan stops at the first wholly below. A point inside a child, or inside its clip,
			// that the child does not claim stops the scan with this box as the result.
			while (thisBox != null) {
				// don't let block wrappers intercept clicks in their entirety
				// or else anchors won't work properly in divs ...
				if (thisBox.css.position == 125) {
					// special case - make sure we don't intercept
					// any mouse events
				} else if (thisBox.oy + thisBox.height < py) {
				} // need boolean, not binary, search here
				else if (thisBox.oy > py) {
					break;
				} else {
					CSSBox child = thisBox.getBoxAt(px - thisBox.ox, py - thisBox.oy, xypt);
					if (child != null)
						return child;
					if (thisBox.css.clip != null) {
						if (px >= thisBox.ox + thisBox.css.clip.left && px < thisBox.ox + thisBox.css.clip.right
								&& py >= thisBox.oy + thisBox.css.clip.top && py < thisBox.oy + thisBox.css.clip.bottom)
							break;
					} else if (px >= thisBox.ox && px < thisBox.ox + thisBox.width
							&& py >= thisBox.oy && py < thisBox.oy + thisBox.height)
						break;
				}
				thisBox = thisBox.next;
			}
		} else {

			int pix = css.border_left_width + css.padding_left;
			int piy = css.border_top_width + css.padding_top;

			for (int ln = 0; ln < sizeLines; ln += LINE_BLOCK_SIZE) {
				// The point is mapped back from screen x to the text-run position before
				// delegating, the inverse of the translation used in paint.
				int px1 = css.border_left_width + css.padding_left + lines[ln + SCREEN_X_OFFSET];
				int cw = lines[ln + CHUNK_X_OFFSET];
				int ch = lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE] - cw;
				int lh = lines[ln + LINE_HEIGHT_OFFSET];
				if (px >= px1 && px < px1 + ch
						&& py >= piy && py < piy + lh) {
					// delegate to box
					return super.getBoxAt(px - px1 + cw, py - piy, xypt);
				}
				piy += lh;
			}
		}
		xypt.x = px;
		xypt.y = py;
		return this;
	}

	public void paint(Graphics g0) {
		Graphics g = g0;
		try {
			// A separate Graphics is created for clipping or for misc bit 0x80 and disposed in the
			// finally block only when it was created here, never the caller's.
			if (css.clip != null) {
				g = g0.create(0, 0, width, height);
				g.clipRect(css.clip.left, css.clip.top, css.clip.right - css.clip.left, css.clip.bottom - css.clip.top);
			} else if ((css.misc & 0x80) != 0) {
				g = g0.create(0, 0, width, height);
			}
			Rectangle clip = g.getClipBounds();
			if ((css.misc & 1) != 0) {
				// The layout's top box does not paint its own background here.
				if (cssLayout.topBox != this) {
					super.paintBackground(g, clip, 0, 0, width, height, 0);
				}
				paintBorders(g, clip, 0, 0, width, height,
						css.border_top_width > 0 && css.border_top_style != CSSLookup.KW_NONE,
						css.border_bottom_width > 0 && css.border_bottom_style != CSSLookup.KW_NONE,
						css.border_left_width > 0 && css.border_left_style != CSSLookup.KW_NONE,
						css.border_right_width > 0 && css.border_right_style != CSSLookup.KW_NONE);
			}
			OutlinePainter painter = cssLayout.outlinePainter;
			// find top-most in list that should be painted
			if (isPureBlock) {
				CSSBox thisBox = first;
				while (thisBox != null) {
					if (thisBox.css.position != 125) {
						if (thisBox.oy + thisBox.height < clip.y) // need boolean, not binary, search here
						{
						} else if (thisBox.oy > clip.y + clip.height)
							break;
						else
							painter.drawBox(g, thisBox, thisBox.ox, thisBox.oy);
					}
					thisBox = thisBox.next;
				}
			} else {
				// paint children on lines
				int pix = css.border_left_width + css.padding_left;
				int piy = css.border_top_width + css.padding_top;
				// li counts lines in step with ln; lines above the clip are passed over, painting
				// stops below it, and empty lines (end equal to start) only add their height.
				for (int ln = 0, li = 0; ln < sizeLines; ln += LINE_BLOCK_SIZE, li++) {
					int px = lines[ln + CHUNK_X_OFFSET];
					int lh = lines[ln + LINE_HEIGHT_OFFSET];
					if (piy + lh < clip.y) // need boolean, not binary, search here
					{
						piy += lh;
					} else if (piy > clip.y + clip.height)
						break;
					else if (lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE] == px)
						piy += lh;
					else {
						// The translation maps the line's text-run start px to its screen x inside
						// the padding, and the next translate reverses it exactly.
						painter.translate(g, pix - px + lines[ln + SCREEN_X_OFFSET], piy);
						super.paintChildren(g, px, lines[ln + CHUNK_X_OFFSET + LINE_BLOCK_SIZE] - px, _lineBoxArray[li]);
						painter.translate(g, -pix + px - lines[ln + SCREEN_X_OFFSET], -piy);
						piy += lh;
					}
				}
			}
			if (markerBefore != null) {
				painter.drawBox(g, markerBefore, markerBefore.ox, 0);
			}
		} finally {
			if (g != g0) {
				g.dispose();
			}
		}
	}

	/**
	 * Starts the search at the first child with a fresh point.
	 */
	CSSBox findChildByIndex(int type, int index) {
		Point xypt = new Point();
		return first.findChildByIndex_r(type, index, xypt);
	}

}
