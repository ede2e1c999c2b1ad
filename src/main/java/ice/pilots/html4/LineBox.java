/*
 * Records the vertical metrics of each inline box on one line of text and then normalizes them so
 * the line box starts at zero. Each treatInlineBox call unpacks a box's line height, ascent and
 * descent, places the box relative to the baseline (negative values lie above it) according to its
 * vertical-align code, and may widen the shared _topOfLineBox/_bottomOfLineBox bounds. doneLine
 * must run once after the last box: it shifts every stored chunk to offsets from the line top and
 * records the baseline. getLineParameters and getNormalizedBaseline throw until doneLine has run,
 * while getYDeflectionOfChunk reads the stored chunks at any time.
 */
package ice.pilots.html4;

import ice.debug.Debug;

/**LineBox is a object to factor out the way we go about normalizing a line of text.
We have to do a lot of logic to figure out where to place the normalized lineBox 
according to the rules of the CSS specification
*/

 public class LineBox {

     public int _inheritedLineHeight;
     /**
      * Read by codes 143 and 145 to place a box against the parent's content height, so it must be
      * set before those boxes are treated.
      */
     public int _inheritedContentHeight;
     /**
      * Set by doneLine; the two getters refuse to answer until it is true.
      */
     boolean _normalized;
     private int normalizedBaseline;
     private LineMetricValue _chunks[];
     private static final int CHUNK_ALLOCATION = 3;
     /**
      * Start at opposite extremes so the first box that bounds the line sets both; if no box does,
      * doneLine sees top greater than bottom.
      */
     private int _topOfLineBox = Integer.MAX_VALUE;
     private int _bottomOfLineBox = Integer.MIN_VALUE;
     /**
      * Number of filled slots in _chunks, which is also the next free index.
      */
     private int _lmIndex;


     

     LineBox() {
      
         _chunks = new LineMetricValue[CHUNK_ALLOCATION];
     }   
     
     
     /**call treatInlineBox to record the box metrics of the currently processed inline box.
     */
     void treatInlineBox(long bm, 
                    int boxId,
                    int verticalAlign){
     
    
        // A zero metrics word records nothing, so getYDeflectionOfChunk later returns 0 for that
        // box.
        if (bm == 0) return;     
               
        LineMetricValue _lm =  new LineMetricValue();
        _lm.boxId = boxId;
        _lm.verticalAlign = verticalAlign;
        
        int lineHeight = CSSBox.unwrapLineHeight(bm);
        int ascent = CSSBox.unwrapAscent(bm);
        int descent = CSSBox.unwrapDescent(bm);
        
        // A zero line height falls back to the content height, which makes halfLeading zero.
        if (lineHeight == 0) {
            lineHeight = ascent+descent;
        }
        int halfLeading = 0;
        // Example: ascent 12, descent 4, line height 20 gives (16-20)/2 = -2, so the half leading
        // is negative when the line height exceeds the content height.
        if (lineHeight > 0)
            halfLeading = (ascent + descent - lineHeight )/2;

 
        switch(verticalAlign) {
        case 16:
            _lm.topOfContent = -halfLeading;
            _lm.topOfInline  = 0;
            _lm.bottomOfInline = lineHeight;
            _lm.bottomOfContent = _lm.bottomOfInline+halfLeading;
            break;
        // Example with ascent 12, descent 4, line height 20: content -12..4 and inline -14..6,
        // both relative to the baseline.
        case 17:
            _lm.topOfContent = -ascent;
            _lm.topOfInline  = _lm.topOfContent + halfLeading;
            _lm.bottomOfInline = _lm.topOfInline + lineHeight;
            _lm.bottomOfContent = descent;
            break;
        case 140:
            _lm.topOfContent = -ascent;
            _lm.topOfInline  = _lm.topOfContent + halfLeading;
            _lm.bottomOfInline = _lm.topOfInline + lineHeight;
            _lm.bottomOfContent = descent;
            if (_lm.topOfInline < _topOfLineBox) {
                _topOfLineBox = _lm.topOfInline;
            }
            if (_lm.bottomOfInline > _bottomOfLineBox) {
                _bottomOfLineBox = _lm.bottomOfInline;
            }
            break;
        case 141:
        case 142:
            // A shift of a quarter of the line height, subtracted from the top for 141 and added
            // for 142. Example: line height 20 gives emTop 5, so the top of content becomes
            // -ascent+5 or -ascent-5. These boxes do not update the line bounds here; doneLine
            // takes them in only on a line that no other box bounds.
            int emTop = lineHeight/4;
            if (verticalAlign == 142) {
                emTop *= -1;
            }
            _lm.topOfContent = -ascent+emTop;
            _lm.topOfInline  = _lm.topOfContent + halfLeading;
            _lm.bottomOfInline = _lm.topOfInline + lineHeight;
            _lm.bottomOfContent = descent;
            break;
        case 143:
            // Example: inherited content height 16 puts the inline top 12 above the baseline.
            _lm.topOfInline = -((_inheritedContentHeight*3)/4);
            _lm.topOfContent = _lm.topOfInline-halfLeading;
            _lm.bottomOfInline = _lm.topOfInline+lineHeight;
            _lm.bottomOfContent = _lm.bottomOfInline+halfLeading;
            if (_lm.bottomOfInline > _bottomOfLineBox) {
                _bottomOfLineBox = _lm.bottomOfInline;
            }    
            if (_lm.topOfInline < _topOfLineBox) {
                _topOfLineBox = _lm.topOfInline;
            }    
            break;
        case 144:
            {
                // Example: ascent plus descent 16 gives -(16/5) - 16/2 = -3 - 8 = -11 as the top
                // of content.
                int asDsum = ascent+descent;
                _lm.topOfContent = -((asDsum)/5)-(asDsum)/2;
                _lm.topOfInline  = _lm.topOfContent + halfLeading;
                _lm.bottomOfInline = _lm.topOfInline + lineHeight;
                if (_lm.topOfInline < _topOfLineBox) {
                    _topOfLineBox = _lm.topOfInline;
                }
                if (_lm.bottomOfInline > _bottomOfLineBox) {
                    _bottomOfLineBox = _lm.bottomOfInline;
                }
                _lm.bottomOfContent = _lm.bottomOfInline+halfLeading;
            }
            break;
        case 145:
            // Anchors by the bottom instead: inherited content height 16 and line height 20 give
            // bottom 4 and top -16.
            _lm.bottomOfInline = _inheritedContentHeight/4;
            _lm.bottomOfContent = _lm.bottomOfInline+halfLeading;
            _lm.topOfInline = _lm.bottomOfInline-lineHeight;
            _lm.topOfContent = _lm.topOfInline-halfLeading;
            if (_lm.topOfInline < _topOfLineBox) {
                _topOfLineBox = _lm.topOfInline;
            }    
            if (_lm.bottomOfInline > _bottomOfLineBox) {
                _bottomOfLineBox = _lm.bottomOfInline;
            }    

            break;
        
            
        default:
            
            // Unknown codes are only traced; the box is still recorded below.
            if (Debug.trace) Debug.trace("Unsupported Vertical-align parameter: "+verticalAlign);
            break;
        }
        
        
        // Counters shared by every LineBox: boxes recorded and array growths.
        _passes++;
        // Doubles capacity when full, so the array grows 3, 6, 12 and so on.
        if (_lmIndex == _chunks.length)  {
            LineMetricValue lsv[] = new LineMetricValue[_chunks.length*2];
            System.arraycopy(_chunks,0,lsv,0,_chunks.length);
            _chunks = lsv;
            _expansions++;
        }
        _chunks[_lmIndex++] = _lm;
    }
    
    
     static int _passes;
     static int _expansions;
    
    /**Normalize the box such that bottomOfLineBox==descent
       offset all vertical positions by lineBoxTop.*/
    public void doneLine() {
        // An empty line ends with zero height and a baseline of zero.
        if (_lmIndex == 0) {
            _bottomOfLineBox  = 0;
            _topOfLineBox  = 0;
            _normalized = true;
            return;
        }

        // A line of only code 16, 17, 141 and 142 boxes leaves the bounds at their extremes; it then
        // starts at the baseline and takes in its 141 and 142 boxes.
        if (_topOfLineBox > _bottomOfLineBox) {
            _topOfLineBox = 0;
            _bottomOfLineBox = 0;
            for (int i=0;  i<_lmIndex; i++) {
                if (_chunks[i].verticalAlign == 141 || _chunks[i].verticalAlign == 142) {
                    if (_chunks[i].topOfInline < _topOfLineBox) _topOfLineBox = _chunks[i].topOfInline;
                    if (_chunks[i].bottomOfInline > _bottomOfLineBox) _bottomOfLineBox = _chunks[i].bottomOfInline;
                }
            }
        }

        // first, find the topOfLineBox

        for (int i=0;  i<_lmIndex; i++) {
            if (_chunks[i].verticalAlign == 17) {
                int boxHeight = _chunks[i].bottomOfInline-_chunks[i].topOfInline;
                if (boxHeight > (_bottomOfLineBox - _topOfLineBox)) { 
                    // it will become the tallest box.
                    _topOfLineBox = _bottomOfLineBox - boxHeight;
                }                              
            }
        }
        
        // From here on, the bottom is the line height measured from the top: 4 - (-16) = 20 in the
        // example above.
        _bottomOfLineBox -= _topOfLineBox;

        for (int i=0;  i<_lmIndex; i++) { 
            switch (_chunks[i].verticalAlign) {
            // Code 16 boxes already start at zero, so they only extend the line's bottom.
            case 16:
                if (_chunks[i].bottomOfInline > _bottomOfLineBox) { 
                    _bottomOfLineBox = _chunks[i].bottomOfInline;
                }
                continue;
            case 17:
                // Moves a code 17 box so that its inline bottom meets the line's current bottom.
                int adjust = _bottomOfLineBox-_chunks[i].bottomOfInline;
                _chunks[i].topOfContent += adjust;
                _chunks[i].topOfInline += adjust;
                _chunks[i].bottomOfInline += adjust;
                _chunks[i].bottomOfContent += adjust;
                if (_chunks[i].bottomOfInline > _bottomOfLineBox) { 
                    _bottomOfLineBox  = _chunks[i].bottomOfInline;
                }
                continue;
                
            case 140: case 141: case 142: case 143: case 144: case 145: 
                // Baseline-relative offsets become offsets from the line top by subtracting the
                // (negative) top.
                _chunks[i].topOfContent -= _topOfLineBox;
                _chunks[i].topOfInline  -= _topOfLineBox;
                _chunks[i].bottomOfInline -= _topOfLineBox;
                _chunks[i].bottomOfContent -= _topOfLineBox;
                continue;
            }
        }

        // The baseline's distance below the top, 16 in the example above.
        normalizedBaseline = -_topOfLineBox;
        _topOfLineBox = 0;
        _normalized = true;  // done with normalizing the line.
    }


    public long getLineParameters() {
        if (!_normalized) {
            throw new UnsupportedOperationException("Programmer error: LineBox not normalized");
        }
        // Packs the normalized line height with two zeros into the metrics word that CSSBox
        // defines.
        long lbm = CSSBox.wrapDescentAscent( 0, 0, _bottomOfLineBox);
        if (_bottomOfLineBox < -300) {
            Debug.p("Warning, uninitialized bottom of lineBox");
        }
        return lbm;
    }


    /**
     * Returns the top of content of the first chunk whose id matches, or 0 when none does; after
     * doneLine it is measured from the line top, before it from the baseline.
     */
    public int getYDeflectionOfChunk(int boxId) {
        for (int i=0; i<_chunks.length; i++ ) { 
            if (_chunks[i] != null && _chunks[i].boxId == boxId) 
                return _chunks[i].topOfContent;
        }
        return 0;
    }


    public int getNormalizedBaseline() {
        if (!_normalized) {
            throw new UnsupportedOperationException("Programmer error: LineBox not normalized");
        }
        return normalizedBaseline;
    }
}
