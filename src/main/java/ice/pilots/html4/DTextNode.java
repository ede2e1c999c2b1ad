package ice.pilots.html4;

import java.text.BreakIterator;

import org.w3c.dom.Text;

/**
 * Text data is stored in one array; breakOffset holds the offsets
 * at which a new row may begin.
 */
public class DTextNode extends DNode implements Text, org.w3c.dom.CharacterData {
    /**
     * Break offsets are built from text.
     */
    boolean isPre=false;
    /**
     * Once set it stays set; every later initializeText stores the supplied characters in reverse.
     */
    private boolean isReversed;
    char[] text;
    /**
     * Holds numBreaks entries: positive values are soft break points, negative ones -(index after
     * a '\n') mark forced breaks.
     */
    int[] breakOffset;
    int numBreaks=0;

    DTextNode(DDocument owner, char[] text, int offset, int length, boolean isPre) {
        super(owner, DOM.TAG_TEXT);
        this.isPre = isPre;
        initializeText(text, offset, length);
    }

    DTextNode(DDocument owner, String data, boolean isPre ) {
        super(owner, DOM.TAG_TEXT);
        this.isPre = isPre;
        initializeText(data);
    }

    public void init () {
        if (isPre) {
            numBreaks=calculatePreNumbreaks(text);
            breakOffset=calculatePreLinebreaks(text, numBreaks);
        } else {
            numBreaks=calculateNonPreNumbreaks(text);
            breakOffset =calculateNonPreLinebreaks(text, numBreaks);
        }
    }

    void reverseText() {
        if (!isReversed) {
            isReversed = true;
            // Re-reads the node's own array through the reversing path, so the stored characters
            // end up in reverse order.
            initializeText(text, 0, text.length);
        }
    }

    private void initializeText(String data) {
        initializeText(data.toCharArray(), 0, data.length());
    }

    private void initializeText(char[] text, int offset, int length) {
        this.text=new char[length];
        if (isReversed) {
            for (int c=0; c<length; c++) {
                this.text[c] = text[offset + length - 1 - c];
            }
        } else {
            System.arraycopy(text, offset, this.text, 0, length);
        }

        // Break data is rebuilt on every text change so it always matches text.
        init();
    }

    private int calculateNonPreNumbreaks(char[] ch) {
        int nWords=0;
        {
            // use the document's BreakIterator to get word bounds
            BreakIterator wBounds = doc.getWordIterator();
            if (wBounds!=null) {
                wBounds.setText(new String(ch));
                wBounds.first();
                while ((wBounds.next())!=BreakIterator.DONE) {
                    nWords++;
                }
                //not more then number of words
                if (nWords>0) nWords--;
            } else {
                //simplest way to find words
                for (int i=0; i<ch.length; i++) {
                    // Without an iterator each space, newline or U+200B counts as one break.
                    if (ch[i]==' ' || ch[i]=='\n' || ch[i]=='\u200b') {
                        nWords++;
                    }
                }
            }

            return nWords;
        }
    }

    private int calculatePreNumbreaks(char[] ch ) {
        int nBreaks=0;
        for (int i=0; i<ch.length; i++) {
            if (ch[i]=='\n') nBreaks++;
        }
        return nBreaks;
    }

    private int[] calculateNonPreLinebreaks(char[] ch, int nWords ) {
        if (nWords==0) return new int[0] ;
        int pos=0;
        int nW=0;
        // Slot linebreaks.length-(nWords-nW) equals nW, so entries fill in order from 0.
        int linebreaks[] = new int[nWords];
        int cO=0;

        BreakIterator wBounds = doc.getWordIterator();
        if (wBounds!=null) {
            wBounds.setText(new String(ch));
        }

        while(pos<ch.length) {
            //find word limits
            if (wBounds!=null) {
                cO=wBounds.next();
                // Running out of iterator boundaries ends early; unfilled slots stay 0.
                if (cO==BreakIterator.DONE) return linebreaks;
                pos=cO;
            } else {
                for (; pos<ch.length && ch[pos]!=' ' && ch[pos]!='\n' && ch[pos]!='\u200b' ; pos++ ) ;
            }

            //not more than number of words
            if (pos>=ch.length) break;

            //second segment is a '\n', add this
            if (ch[pos]=='\n') {
                pos++;
                // Forced break after a newline, stored negated: a '\n' at index 4 gives -5.
                linebreaks[linebreaks.length-(nWords-nW)]=-pos ;
                nW++;
                continue;
            }

            //second segment is a '\u200b', add this
            if (ch[pos]=='\u200b') {
                pos++;
                // A zero-width space gives an optional break just after it, stored positive.
                linebreaks[linebreaks.length-(nWords-nW)]=pos ;
                nW++;
                continue;
            }

            //already found word, looking for a space, as a separator
            for (; pos<ch.length && ch[pos]==' '; pos++) {
                //skipping spaces
            }
            linebreaks[linebreaks.length-(nWords-nW)]=pos;
            nW++;
        }

        return linebreaks;
    }

    private int[] calculatePreLinebreaks(char[] ch, int nBreaks) {
        int linebreaks[] = new int[nBreaks];
        int nB=0;
        for (int i=0; i<ch.length; i++) {
            if (ch[i]=='\n') {
                // Same negative coding as non-pre text: '\n' at index 0 gives -1.
                linebreaks[nB++] = -i - 1;
            }
        }

        return linebreaks;
    }

    boolean isEmpty() {
        // Only a node holding exactly one space counts as empty.
        return text.length==1 && text[0]==' ';
    }

    /**
     * Puts all text nodes which are next to this one in this one
     * and remove them from the owner
     */
    public void normalize () {
        // Merges only following siblings with the same pre mode; a differing mode stops the merge.
        if (next!=null && next.tagId==DOM.TAG_TEXT) {
            DTextNode tn=(DTextNode)next;
            if (isPre==tn.isPre) {
                StringBuffer sb=new StringBuffer();
                synchronized(sb) {
                    sb.append(getData());
                    while (true) {
                        sb.append(tn.getData());
                        // Removing tn moves the following sibling into next, which the loop then
                        // tests.
                        parent.removeDChild(tn);

                        if (next==null || next.tagId!=DOM.TAG_TEXT) break;
                        tn=(DTextNode)next;
                        if (isPre!=tn.isPre) break;
                    }

                    // One setData for the joined text, so layout change and mutation events fire
                    // once.
                    setData(sb.toString());
                }

            }
        }
    }

    /**
     * The type of this node
     */
    public short getNodeType() {
            return TEXT_NODE;
    }

    /**
     * The name of this node
     */
    public String getNodeName() {
            return "#text";
    }

    /**
     * The value of this node
     */
    public String getNodeValue() {
            return getData();
    }


    /**
     * Modify the value of this node
     */
    public void setNodeValue( String nodeValue ) {
        setData(nodeValue);
    }

    /* *
         * Unsupported Method
         */
    protected DNode appendDChild( DNode child ) {
            return null;
    }

    /* *
         * Unsupported Method
         */
    protected DNode removeDChild( DNode child ) {
            return null;
    }

    /* *
         * Unsupported Method
         */
    protected DNode getFirstDChild() {
            return null;
    }

    /* *
         * Unsupported Method
         */
    protected DNode getLastDChild() {
            return null;
    }

    /**
     * The character data of the node that implements this interface, in the order setData takes
     * it even when the stored characters are reversed
     */
    public String getData() {
            if (isReversed) {
                return new StringBuffer(text.length).append(text).reverse().toString();
            }
            return new String(text);
    }

    /**
     * Modify the character data of the node that implements this interface
     */
    public void setData(String data) {
        // Old break data is copied before initializeText replaces the arrays, for comparison
        // afterwards.
        int oldNBreaks = numBreaks;
        int oldTextLength = text.length;
        int[] oldLineBreaks = new int[numBreaks];
        System.arraycopy(breakOffset, 0, oldLineBreaks, 0, breakOffset.length);

        initializeText(data);

        // detect change in internal structure

        if ((oldNBreaks != numBreaks) || (oldTextLength != text.length)) {
            // Layout is invalidated only when length or break positions change; same-length text
            // with identical breaks still sends the mutation event below.
            doc.mutate();
        } else {
            for (int c = 0; c < oldNBreaks; c++) {
                if (oldLineBreaks[c] != breakOffset[c]) {
                    doc.mutate();
                    break;
                }
            }
        }

        // character data modified event
        DMutationEvent evt = (DMutationEvent)doc.createDOMEvent(28);
        evt.target = this;
        doc.processEvent(evt);
    }

    /**
     * The number of characters that are available through data and the substringData method below
     */
    public int getLength() {
        return text.length;
    }

    /**
     * Extracts a range of data from the node
     */
    public String substringData(int offset, int count) {
        // A count past the end takes the rest of the text; a bad offset or a negative count fails
        // in substring.
        return getData().substring(offset, offset + Math.min(count, text.length - offset));
    }

    /**
     * Add string data to the end of the character data of the node
     */
    public void appendData(String arg) {
        setData(getData() + arg);
    }

    /**
     * Insert sring data into the character data of the node at the given offset
     */
    public void insertData(int offset, String arg) {
        String cur = getData();
        setData(cur.substring(0, offset) + arg + cur.substring(offset));
    }

    /* *
     * Unsupported Method
     */
    public void deleteData (int offset, int count ) {
    }

    /* *
     * Unsupported Method
     */
    public void replaceData( int offset, int count, String arg ) {
    }

    /* *
     * Unsupported Method
     */
    public org.w3c.dom.Text splitText(int offset) {
        return null;
    }

    public org.w3c.dom.Node cloneNode(boolean deep) {
        // Copies the characters and pre mode; deep has no effect since text nodes have no
        // children.
        return new DTextNode(doc, getData(), isPre);
    }

    public String toString() {
        return getData();
    }

    //-- ice.storm 

    // setDynamicValue results: 1 = value stored, 2 = not stored

    private static final int Field_data = 1;
    private static final int Field_length = 2;

    private static final int Method_appendData = -1;
    private static final int Method_deleteData = -2;
    private static final int Method_insertData = -3;
    private static final int Method_replaceData = -4;
    private static final int Method_splitText = -5;
    private static final int Method_substringData = -6;

    public Object getDynamicValue(String name, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) return env.wrapMethod(this, name);
        else if (dynId>0) return getDynamicValue(dynId, env);
        else return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object val, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) return 2;
        else if (dynId>0) return setDynamicValue(dynId, val, env);
        else return super.setDynamicValue(name, val, env);
    }

    public Object execDynamicMethod(String name, Object[] args, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) return execDynamicMethod(dynId, args, env);
        else return super.execDynamicMethod(name, args, env);
    }

    private Object getDynamicValue(int id, ice.storm.DynEnv env) {
        switch (id) {
            case Field_data: return this.getData();
            case Field_length: return env.wrapInt(this.getLength());
            default: return null;
        }
    }

    private int setDynamicValue(int id, Object val, ice.storm.DynEnv env) {
        if (id == Field_data) { this.setData(env.toStr(val)); return 1; }
        else if (id == Field_length) { return 1; }
        else return 2;
    }

    private Object execDynamicMethod(int id, Object[] args, ice.storm.DynEnv env) {
        switch (id) {
            case Method_appendData: this.appendData(env.toStr(args, 0)); break;
            case Method_deleteData: this.deleteData(env.toInt(args, 0), env.toInt(args, 1)); break;
            case Method_insertData: this.insertData(env.toInt(args, 0), env.toStr(args, 1)); break;
            case Method_replaceData: this.replaceData(env.toInt(args, 0), env.toInt(args, 1), env.toStr(args, 2)); break;
            // splitText returns null, which is passed back to the script unwrapped.
            case Method_splitText: return splitText(env.toInt(args, 0));
            case Method_substringData: return this.substringData(env.toInt(args, 0), env.toInt(args, 1));
        }

        return env.wrapVoid();
    }

    private static int toDynamicId(String symbol) {
        int id = 0;
        String symbolString = null;

        switch (symbol.length()) {
            case 4 :
                // data is the only length-4 name, confirmed by the equality check below.
                symbolString = "data"; id = Field_data; break;
            case 6 :
                symbolString = "length"; id = Field_length; break;
            case 10 :
                switch (symbol.charAt(0)) {
                    case 'a' : symbolString = "appendData"; id = Method_appendData; break;
                    case 'd' : symbolString = "deleteData"; id = Method_deleteData; break;
                    case 'i' : symbolString = "insertData"; id = Method_insertData; break;
                }
                break;
            case 11 :
                symbolString = "replaceData"; id = Method_replaceData; break;
            case 13 :
                symbolString = "substringData"; id = Method_substringData; break;
            case 9 :
                symbolString = "splitText"; id = Method_splitText; break;
        }

        // Test
        if ((symbolString != null) && ((symbolString == symbol) || symbolString.equals(symbol))) return id; // Matches
        else return 0; // Not matched
    }
}
