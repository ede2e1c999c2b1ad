package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.Bidi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.text.BreakIterator;
import java.util.StringTokenizer;

/**
 * Box for one run of text from a DTextNode. Break offsets are kept twice: textNode.breakOffset in
 * characters and breakOffsetInPixels in pixels, with the same sign, so a negative entry marks the
 * same kind of break in both arrays.
 */
class TextBox extends CSSBox {
    private Font renderingFont = null;
    private static final boolean checkGlyph;
    private DTextNode textNode;
    private int[] breakOffsetInPixels;
    private int spaceWidthInPixels = 0;
    private int textDescent;
    private int textAscent;
    private int lineHeight;
    private boolean isJavaBidi = JavaVersion.isV12orGreater();
    private BreakIterator _sentenceInstance;
    private int _sentenceCount;
    private int _wordCount;
    
    TextBox(DTextNode textNode, CSSLayout layout) {
        super(layout);
        this.textNode = textNode;
    }

    void dispose() {
        super.dispose();
        breakOffsetInPixels = null;
    }

    boolean isEmpty() {
        return textNode.isEmpty();
    }

    DNode getDomNode() {
        return textNode;
    }

    int calcBreaks() {
        // spaceWidthInPixels is set inside initBreaks, so its staying zero means the breaks have
        // not been measured yet. With a font whose space has zero width, the breaks would be
        // measured again on every call.
        if (spaceWidthInPixels == 0) {
            initBreaks();
        }
        return numBreaks;
    }

    /**
     * calcBreaks must run first, because breakOffsetInPixels is created in initBreaks. The
     * destination needs numBreaks free slots starting at dstOffset_.
     */
    int getBreaks(int[] dst_, int dstOffset_) {
        System.arraycopy(breakOffsetInPixels, 0, dst_, dstOffset_, numBreaks);
        return numBreaks;
    }

    long getChunkDescentAscent(int offset, int len, LineBox lineBox) {
        // Empty text that is not preformatted adds no height to the line. Preformatted text keeps
        // its height even when empty.
        if (!textNode.isPre && isEmpty())
            return 0;
        return CSSBox.wrapDescentAscent(textDescent, textAscent, lineHeight);
    }

    private final void initBreaks() {
        DElement mom = parentBox.element;
        // Reverses the node's own text array in place, so every later character offset refers to
        // the reversed order.
        if (mom != null && mom.tagId == 10 && parentBox.css.directionFlag == 1)
            textNode.reverseText();
        css = parentBox.css;
        FontMetrics fm;
        renderingFont = css.getFont();
        fm = css.getFontMetrics();
        if (checkGlyph) {
            // regenerate font so it change font to something that will include character 
            renderingFont = css.getTestedFont(textNode.text, 0, textNode.text.length);
            fm = css.getFontMetrics();
        }

        // With this flag set, the text is treated as having no break points, so it is laid out as
        // a single chunk.
        if ((css.misc & 4) != 0) {
            numBreaks = 0;
        } else {
            numBreaks = textNode.numBreaks;
        }
        breakOffsetInPixels = new int[numBreaks];
        char[] ch = textNode.text;
        int[] br = textNode.breakOffset;
        int startIndex, endIndex;
        textDescent = fm.getDescent();
        textAscent = fm.getAscent();
        // The raw ascent and descent are replaced by the compressed pair that sums to the font
        // size. The line height and the paint height both use these compressed values.
        long da = calculateCompressedFontSize(textAscent, textDescent, css.font_size);
        textDescent = CSSBox.unwrapDescent(da);
        textAscent = CSSBox.unwrapAscent(da);
        // The +1 adds one pixel to the compressed font height before the line-height rule is
        // applied.
        lineHeight = calculateLineHeight(css, textAscent + textDescent + 1);
        spaceWidthInPixels = fm.charWidth(' ');
        int startCharOffset = 0, pixOffset = 0;
        if (textNode.isPre) {
            int[] charWidth = css.getFontCharWidths();
            int w;
            for (int i = 0; i < numBreaks; i++) {
                int end = br[i];
                // A negative break offset carries a flag in its sign. The magnitude is the
                // character position, and the sign is copied onto the pixel offset.
                if (end < 0)
                    end = -end;
                for (int j = startCharOffset; j < end; j++) {
                    // Characters beyond the cached width table are measured one at a time through
                    // the FontMetrics.
                    if (ch[j] >= charWidth.length) {
                        w = fm.charWidth(ch[j]);
                    } else if (ch[j] == '\n') {
                        // A line feed advances by one pixel instead of its glyph width.
                        w = 1;  //lazy fix for posn advance of LF char
                    } else {
                        w = charWidth[ch[j]];
                    }
                    // For preformatted text, the widths are summed one character at a time and run
                    // on from the previous break, so each pixel offset is cumulative from the
                    // start of the text.
                    pixOffset += w;					
                }
                startCharOffset = end;
                if (br[i] < 0) {
                    breakOffsetInPixels[i] = -pixOffset;
                } else {
                    breakOffsetInPixels[i] = pixOffset;
                }
            }
            for (int i = startCharOffset; i < ch.length; i++) {
                if (ch[i] >= charWidth.length) {
                    pixOffset += fm.charWidth(ch[i]);
                } else {
                    pixOffset += charWidth[ch[i]];
                }
            }
            totalWidth = pixOffset;
        } else {
            for (int i = 0; i < numBreaks; i++) {
                startIndex = 0;
                endIndex = br[i];
                if (endIndex < 0) {
                    endIndex = -endIndex;
                }
                // Each break is measured from character 0, so the pixel offset is cumulative from
                // the start, just as in the preformatted branch.
                startCharOffset = fm.charsWidth(ch, startIndex, endIndex - startIndex);
                if (br[i] < 0)
                    breakOffsetInPixels[i] = -startCharOffset;
                else
                    breakOffsetInPixels[i] = startCharOffset;
            }
            totalWidth = fm.charsWidth(ch, 0, ch.length);
        }
    }

    static long calculateCompressedFontSize(int asc, int desc, int fontSize) {
        //compress the ascent and descent so that together they add up to the
        //font size, keeping their ratio
        int adjDesc = Math.round(fontSize / (1.0f + (float) asc / (float) desc));
        return CSSBox.wrapDescentAscent(adjDesc, fontSize - adjDesc, 0);
    }

    static int calculateLineHeight(CSSAttribs css, int fontHeight) {
        int lh = 0;
        if ((css.percentage_flag & 0x200000) > 0) {
            // The 0x200000 flag means line_height is a percentage of the font height. For example,
            // 150 with a fontHeight of 17 gives 25.
            lh = css.line_height * fontHeight / 100;
        } else if (css.line_height != 0) {
            lh = css.line_height;
        } else {
            lh = fontHeight;
        }
        return lh;
    }
    
    /**
     * Specifies _startingCharOffset,_startingWordOffset and _startingSentenceOffset
     * and returns the char, word or sentence count in this TextBox
     * @param countType - 1 for char, 2 for word, 3 for sentence
     * @param offsets - a Point whose x holds the running global offset for the count type
     * @return - (int) child count (i.e. number of words/sentences in text). 
     */
    public int getCount(int countType, Point offsets) {
        switch (countType) {
            case 1:
                _startingCharOffset = offsets.x;
                // Advances the running offset so that the next box's range starts right after this
                // one.
                offsets.x += textNode.text.length;                
                return textNode.text.length ;
            case 2:
                _startingWordOffset = offsets.x;
                // The word count is computed once and cached. Whitespace-only text returns 0
                // without advancing offsets.x. Only spaces separate words, so tabs and newlines
                // stay inside a word.
                if (_wordCount == 0) {
                    String textBoxText = new String(textNode.text);
                    //just return if it's only whitespace.
                    if (textBoxText.trim().length() == 0)
                        return 0;
                    
                    StringTokenizer st = new StringTokenizer(textBoxText, " "); 
                    while (st.hasMoreElements()) {
                        st.nextElement();
                        _wordCount++;
                    }
                }
                offsets.x += _wordCount;
                return _wordCount;
            case 3:
                _startingSentenceOffset = offsets.x;
                // The sentence count is also cached. It relies on _wordCount, so the word count
                // must be taken first, or the sentence count is forced to 0.
                if (_sentenceInstance == null) {
                    String textBoxText = new String(textNode.text);
                    _sentenceInstance = BreakIterator.getSentenceInstance();
                    _sentenceInstance.setText(textBoxText);
                    _sentenceInstance.first();
                    while (_sentenceInstance.next() != BreakIterator.DONE) {
                        _sentenceCount++;
                    }
                    //if there are no words inside this TextBox then there can be no sentences
                    if (_wordCount == 0) {
                        _sentenceCount = 0;
                    }
                }
                offsets.x += _sentenceCount;
                return _sentenceCount;
            default:
                throw new UnsupportedOperationException("Unsupported Access type: " + countType);
        }
    }
    
    /**
     * Checks if the child referenced by the childIndex is in this TextBox.  If so then
     * this is returned.  This does not recurse into the leaf
     * @param countType 1 for char, 2 for word, 3 for sentence
     * @param childIndex the char, word or sentence offset (for which to find a TextBox whose child is at that offset)
     * @param offsets a Point whose x holds the running global offset for the count type
     * @return if childIndex is a child of <b>this</b> TextBox, then this is returned, else null.
     */
    CSSBox findChildByIndex_r(int countType, int childIndex,Point offsets) {
        switch (countType) {
            case 1:
                _startingCharOffset = offsets.x;
                offsets.x += textNode.text.length;
                    
                if (_startingCharOffset <= childIndex  && childIndex < offsets.x){
                     return this;
                }
                
                break;
            case 2:
                _startingWordOffset = offsets.x;
                offsets.x += _wordCount;
                    
                if (_startingWordOffset <= childIndex  && childIndex < offsets.x){
                     return this;
                }
                break;
            case 3:
                _startingSentenceOffset = offsets.x;
                offsets.x += _sentenceCount;   
                if (_startingSentenceOffset <= childIndex  && childIndex < offsets.x){               
                    return this;
                }  
                break;
            }
        return null;
    }    
    
    /**
     * Returns the char, word or sentence text associated with the specified index
     * in the document, and records the position of that unit in the document
     * in characters, words and sentences.
     * 
     * @param unitType 1 for char, 2 for word, 3 for sentence
     * @param childIndexInDoc the index of the unit in the document
     * @param currentPosition receives the char, word and sentence index in the document
     * @return the text of the unit
     */
    String getText(int unitType, int childIndexInDoc, AccessPosition currentPosition) {
        int startCharIdx = 0,indexInParent = 0 ;
        int endCharIdx = textNode.text.length;

        switch(unitType) {             
            case 1:
                currentPosition._characterInDoc = childIndexInDoc;
                // Converts the document index into an index within this box. This works only after
                // getCount or findChildByIndex_r has set the starting offset.
                indexInParent =  childIndexInDoc - _startingCharOffset ;
                //the word index in root is the start index shown (startWordAccess) + the indexInParent word(this.indexOfChild...)
                currentPosition._wordInDoc = getWordFromCharIdx(indexInParent) + _startingWordOffset;
                //sentence index in root is the start index shown (startSentenceAccess) + the indexInParent sentence(this.indexOfChild...)
                currentPosition._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(indexInParent);                
                
                return String.valueOf(textNode.text[indexInParent]);
            case 2:
                indexInParent = childIndexInDoc - _startingWordOffset ;
                int start = 0;
                // a negative break offset flags a forced break; its magnitude is the position
                if(childIndexInDoc > _startingWordOffset)
                    start = Math.abs(textNode.breakOffset[indexInParent - 1]);
                if(indexInParent < textNode.breakOffset.length)
                    endCharIdx = Math.abs(textNode.breakOffset[indexInParent]);
                
                currentPosition._wordInDoc = childIndexInDoc;
                currentPosition._characterInDoc = start + _startingCharOffset;
                currentPosition._sentenceInDoc = _startingSentenceOffset+ getSentenceFromCharIdx(start);
                
                return String.valueOf(textNode.text,start , endCharIdx - start);
            case 3:
                 if (_sentenceInstance == null) {
                    String textBoxText = new String(textNode.text);
                    _sentenceInstance = BreakIterator.getSentenceInstance();
                    _sentenceInstance.setText(textBoxText);
                }
                //returns the index start and end chars within this TextBox
                indexInParent = childIndexInDoc - _startingSentenceOffset ;
                _sentenceInstance.first();
                // next(n) from first() moves n boundaries, so sentence n runs from boundary n to
                // boundary n+1.
                startCharIdx = _sentenceInstance.next(indexInParent);                
                _sentenceInstance.first();
                endCharIdx = _sentenceInstance.next(indexInParent+1);

                currentPosition._characterInDoc = startCharIdx + _startingCharOffset;
                currentPosition._sentenceInDoc = childIndexInDoc;
                currentPosition._wordInDoc = getWordFromCharIdx(startCharIdx) + _startingWordOffset;
                
                return String.valueOf(textNode.text , startCharIdx , endCharIdx - startCharIdx);          
        } 
        throw new UnsupportedOperationException("Unsupported Access type: " + unitType);        
    }
        
    
    int getStartingCharacterOffset(){
        return _startingCharOffset;
    }
    
    /**
     * Returns the word index in this TextBox for a char offset
     * relative to the text of this TextBox.
     * @param charIndex the char offset
     * @return the word index
     */
    int getWordFromCharIdx(int charIndex) {
        if (numBreaks == 0)
           return 0; 
        int start = 0;
        int end = 0;
        for (int i = 0; i < numBreaks; i++) {
            if (i > 0) {
                start=Math.abs(textNode.breakOffset[i - 1]);
            }
            end = Math.abs(textNode.breakOffset[i]);
            if (charIndex >= start && charIndex < end) {
                return i;
            }
        }
        //is the word the last word?
        if (charIndex >=Math.abs(textNode.breakOffset[numBreaks - 1]) && charIndex < textNode.text.length) {
            return _wordCount - 1;
        }
        
        //hmmm, not in range
        Debug.trace("Char index out of range searching for word? " + charIndex);
        return 0;
    }

    int getSentenceFromCharIdx(int charIndex) {
        if (_sentenceInstance == null) {
            // A throwaway Point is passed in only to build the sentence iterator; it starts at
            // _startingSentenceOffset, which this call sets again.
            Point offsets = new Point(_startingSentenceOffset, 0);
            getCount(3,offsets);
        }
        
        if (_sentenceCount == 1)
            return 0;
        
        int stCharIdx = 0;
        int endCharIdx = textNode.text.length;
        
        for (int i = 0; i < _sentenceCount; i++){
            _sentenceInstance.first();
            stCharIdx = _sentenceInstance.next(i);
            if (i < _sentenceCount -1){
                endCharIdx = _sentenceInstance.next();
            }
            else{
                endCharIdx = textNode.text.length;
            }
            if (charIndex >= stCharIdx && charIndex < endCharIdx) {
                return i;
            }                
        }
        //hmmm, not in range
        Debug.trace("Char index out of range searching for sentence? " + charIndex);
        return 0;
    }  
    
        
    void paintChunk(Graphics g, int offx, int chunkWidth,
        LineBox lineBox, int id) {
        css = parentBox.css;
        // The text height is the compressed ascent plus descent, without the line height.
        int height = textDescent + textAscent;

        if (!isEmpty() && parentBox.getType() != BOX_BLOCK) {
            int cw = chunkWidth;
            int ox = offx;
            int ow = css.padding_top + css.padding_bottom;
            // The first chunk extends left over the padding, and the last chunk extends right over
            // it, so the background covers the whole inline box.
            if (offx == 0) {
                ox -= css.padding_left;
                cw -= ox;
            }
            if (offx + chunkWidth == totalWidth) {
                cw += css.padding_right;
            }
            paintBackground(g, g.getClipBounds(), ox, 0 - css.padding_top, cw, height + ow, 0);

            if (offx == 0) {
                ox -= css.border_left_width;
                cw += css.border_left_width;

            }
            if (offx + chunkWidth == totalWidth) {
                cw += css.border_right_width;
            }
            
            // borders are only painted here when the inline parent has a single child
            if (!((InlineBox)parentBox).hasMoreThanOneChild())
            paintBorders(g, g.getClipBounds(), ox, 
                0 - css.padding_top - css.border_top_width,
                cw, height + ow + css.border_top_width + css.border_bottom_width, 
                css.border_top_width > 0 && css.border_top_style != CSSLookup.KW_NONE,
                css.border_bottom_width > 0 && css.border_bottom_style != CSSLookup.KW_NONE,
                css.border_left_width > 0 && css.border_left_style != CSSLookup.KW_NONE && offx == 0,
                css.border_right_width > 0 && css.border_right_style != CSSLookup.KW_NONE && offx + chunkWidth == totalWidth);
        }
        
        // When this flag is clear, only the background and borders are painted, not the glyphs.
        if ((css.misc & 1) == 0)
            return;
            
        // find the character range of this chunk from its pixel offsets
        int start = 0;
        int later = textNode.text.length;

        int start_chunk = 0;

        // Matches the chunk's pixel start against the cumulative break offsets to find its first
        // character. A chunk starting at 0 begins at character 0.
        if (offx != 0)
            for (int i = 0; i < numBreaks; i++)
                if (breakOffsetInPixels[i] < 0 && breakOffsetInPixels[i] == -offx
                ||  breakOffsetInPixels[i] >= 0 && breakOffsetInPixels[i] == offx) {
                    start = textNode.breakOffset[i];
                    if (start < 0) start = -start;
                    start_chunk = i;
                    break;
                }
        if (start_chunk == numBreaks) start_chunk = 0;
        if (offx + chunkWidth != totalWidth) {
            for (int i = start_chunk; i < numBreaks; i++)
                if (breakOffsetInPixels[i] < 0
                && breakOffsetInPixels[i] == -(offx + chunkWidth)
                ||  breakOffsetInPixels[i] >= 0
                && breakOffsetInPixels[i] == offx + chunkWidth) {
                    later = textNode.breakOffset[i];
                    if (later < 0) later = -later;
                    // A trailing space or line feed at a break is not drawn.
                    char c = textNode.text[later - 1];
                    if (c == ' ' 
                        || c == '\n') {
                        later--;
                    }
                    break;
                }
        } else if (numBreaks > 0 && breakOffsetInPixels[numBreaks - 1] == -totalWidth)
            later--;

        if (start >= later) {
            return;
        }

        if (g.getFont() != renderingFont) {
            g.setFont(renderingFont);
        }

        boolean inSelection = false;
        char[] tx = textNode.text;

        if (cssLayout.somethingSelected
        && cssLayout.selection.isInside(textNode)) {
            if ((cssLayout.selection.startContainer == textNode)
                || cssLayout.selection.endContainer == textNode) {
                inSelection = true;
                g.setColor(css.color);
            } else {
                g.setColor(SystemColor.textHighlight);
                g.fillRect(offx,0,chunkWidth,height);
                g.setColor(SystemColor.textHighlightText);
            }
        } else {
            g.setColor(css.color);
        }
        
        // paint solid characters
        if(!isJavaBidi && textNode.doc.charsetId != 0)
            renderWithLocalBidi(g, start, later, offx, textAscent);
        else
            g.drawChars(tx, start, later - start, offx, textAscent);

        // draw decorations
        if ((css.text_decoration & 1) != 0) {
            // underline
            g.drawLine(offx, height - 1, offx + chunkWidth, height - 1);
        }
        if ((css.text_decoration & 4) != 0) {
            // overline
            g.drawLine(offx, 1, offx + chunkWidth, 1);
        }
        if ((css.text_decoration & 2) != 0) {
            // line-through
            int lh = lineHeight - 2;
            // Works out to about the middle of the line height minus 2. For example, a lineHeight
            // of 20 gives lh 18 and half 18 + (-17/2) = 10.
            int half = lh + (1 - lh) / 2;
            g.drawLine(offx, half, offx + chunkWidth, half);
        }
        if ((css.misc & 2) != 0){
            cssLayout.outlinePainter.addRectangle(this, offx, -1,chunkWidth, height);
        }
        if (inSelection) {
            int selStartIdx = start;
            int selEndIdx = later;
            int selectStartX=offx;
            int selectEndX=offx+chunkWidth;
            int selStartIdxStartX = selectStartX;
            FontMetrics fm = css.getFontMetrics();

            if (cssLayout.selection.startContainer == textNode){
                selStartIdx = cssLayout.selection.startOffset;
                if(selStartIdx >= later)
                    return;
                
                if(selStartIdx > start){
                    // These widths are measured from character 0, the same origin as the
                    // cumulative break pixels.
                    selStartIdxStartX = fm.charsWidth(tx, 0, selStartIdx);
                }
                else{
                    selStartIdx=start;
                }
            }
            if (cssLayout.selection.endContainer == textNode){
                selEndIdx = cssLayout.selection.endOffset;
                if(selEndIdx <= start)
                    return;
                
                if(selEndIdx < later){
                    selectEndX = fm.charsWidth(tx, 0, selEndIdx);
                }
                else{
                    selEndIdx = later;
                }
            }
            if(selStartIdx < selEndIdx){
                int w = selectEndX - selStartIdxStartX;
                Graphics cg = g.create();
                // The whole chunk text is drawn again in highlight colours, and the clip limits
                // the repaint to the selected span.
                cg.setClip(selStartIdxStartX, 0, w, height);
                cg.setColor(SystemColor.textHighlight);
                cg.fillRect(selStartIdxStartX,0,w,height);
                cg.setColor(SystemColor.textHighlightText);                
                if(!isJavaBidi && textNode.doc.charsetId != 0)
                    renderWithLocalBidi(cg, start, later, offx, textAscent);
                else
                    cg.drawChars(tx, start, later - start, offx, textAscent);

                cg.dispose();            
            }            
        }
    }

    /**
     * get the consumed-lines number
     * @param y Mouse coordinate
     * @return line number 
     */
    public int getRenderedLineNumber(int y) {
        int sum=0;
        int lineNum=0;
        if(textDescent > 0 && textAscent > 0){
            // Every line is given the same ascent plus descent height, with one line for each
            // break. A y beyond all lines returns the number of breaks.
            for(int i=0;i<breakOffsetInPixels.length;i++){
                sum+=textAscent;
                sum+=textDescent;                
                if(y < sum){
                    return lineNum;
                }
                else{
                    lineNum++;
                }
            }
        }
        return lineNum;
    }
    /**
     * Based on the x_mouse coordinate, calculate the character offset. 
     * @param x coord of mouse click
     * @param adjustLeft whether to return the index of the character left of the position
     * @return the character offset
     */
    int getCharacterIndex(int x, boolean adjustLeft)  {
        FontMetrics fm = css.getFontMetrics();
        char [] tx = textNode.text;
        int width;
        // start from a guess proportional to the total width
        int guess = x * tx.length / totalWidth;
        width = fm.charsWidth(tx,0,guess);
        if(width==x){
            if(adjustLeft)
                return guess-1;
            else
                return guess;
        }
        if (width > x) {
            // Steps left until the prefix width fits within x.
            while (--guess >= 0) {
                width = fm.charsWidth(tx,0,guess);
                if (width <= x) {
                    if(adjustLeft)
                        return guess;
                    else
                        return guess+1;
                }
            }
            return 0;
        } else 
        {
            do {
                guess++;
                if (guess >= tx.length) return tx.length;
                width = fm.charsWidth(tx,0,guess);
            } while (width < x);
            //if we've gone over the 'true' guess value, knock it back one
            if(adjustLeft)
                return guess-1;
            else
                return guess;
        }
    }

    /**
     * finds the bounding box of this text box, using the containing block box.
     */
    void findBoundingBox(Rectangle rectangle) {
        BlockBox containing_box = null;
        int ofset_x = this.ox;
        Point p = new Point();
        CSSBox currBox = this.parentBox;
        while (currBox.parentBox != null) {
            // Type 0 boxes add their left margin, border, padding and ox. Other types add only
            // text_indent. The walk stops at the first type 1 box.
            if (currBox.getType() == BOX_INLINE) {
                //increase the ox by the box's left margin, border and padding
                ofset_x += (currBox.css.margin_left+currBox.css.border_left_width+currBox.css.padding_left) + currBox.ox;
            } else {
                ofset_x += currBox.css.text_indent;
            }
            if (currBox.getType() == BOX_BLOCK) {
                //if we're currently in a block, append the text x and y to the
                //current caret rect 
                containing_box = (BlockBox)currBox;
                containing_box.recordBoundingBoxForInline(rectangle, ofset_x, totalWidth);
                
                // A width of zero means the block recorded nothing for this inline, so the block's
                // own bounding box is used.
                if (rectangle.width == 0) {
                    rectangle.height = 0;
                    rectangle.width = 0;
                    rectangle.y = 0; 
                    rectangle.x = 0;
                    
                    containing_box.findBoundingBox(rectangle);
                }
                else{
                    // adjust the top and left of the caret for the containing box
                    if(currBox.css.position != 126 && currBox.css.position != 6) {
                        p.setLocation(0,0);
                        if (currBox.parentBox != null)
                            currBox.parentBox.findAbsolutePosition(p);
                        rectangle.x+= (p.x);
                        rectangle.y+= (p.y);
                    }
                }
                break;
            }
            
            currBox = currBox.parentBox;
        }
    }
    
    /*
     * Draw each char instead of using g.drawChars since the Bidi object
     * has already resolved the bidi text.
     */
     private void renderWithLocalBidi(Graphics g,int startIdx,int endIdx,int xStartPos,int yPos){
        Math.min(startIdx,endIdx);
        Math.max(startIdx,endIdx);
        Bidi bidi = Bidi.createBidi(textNode.doc.charsetId,textNode.text,startIdx,endIdx);

        char [] renderChar = bidi.getChars();
        if(renderChar == null)
            return;
            
        int charLength = 1;
        FontMetrics fm = g.getFontMetrics();
        int xPos = xStartPos;

        // Advances by each glyph's width, because the Bidi reordering already fixed the visual
        // order.
        for(int i=0;i<renderChar.length ;i++){
            //so draw each one (which will just be one char in length)
            g.drawChars(renderChar,i,charLength,xPos,yPos);
            xPos+=fm.charWidth(renderChar[i]);
        }

     }    
    /**
     * Gets the chars in the text TextBox
     * @return the chars
     */     
    char[] getText(){
        return textNode.text;
    }   

    static {
        boolean doTest = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs",true);
        // Glyph testing is on by default but is disabled on runtimes older than 1.2.
        if (!JavaVersion.isV12orGreater()) doTest = false;
        checkGlyph = doTest;
    }
}
