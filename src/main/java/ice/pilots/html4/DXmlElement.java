/*
 * Wraps an element that carries a separately built document, set through setGeneratedDocument or
 * by script, and forwards both transformation calls to that document with the caller's source and
 * result. Script access uses the same name-to-id dispatch as other elements, with one property and
 * two methods.
 */
package ice.pilots.html4;

import java.io.IOException;

import org.w3c.dom.Document;

public class DXmlElement extends DElement{

    /**
     * Null until it is set; while it is null, getGeneratedDocument returns null and both transform
     * calls throw NullPointerException.
     */
    private DDocument genDoc;

    protected DXmlElement (DDocument owner, int tagId) {
        super(owner, tagId);
    }

    void setGeneratedDocument(DDocument genDoc) {
        this.genDoc=genDoc;
    }

    public Document getGeneratedDocument () {
        return genDoc;
    }

    protected String transformNode (Document doc) throws IOException {
        return genDoc.transformNode(doc);
    }

    protected void transformNodeToObject (Document source, Document result) throws IOException {
        genDoc.transformNodeToObject(source, result);
    }

    // ice.storm 

    // setDynamicValue results: 1 = value stored, 2 = not stored

    public Object getDynamicValue(String name, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) return env.wrapMethod(this, name);
        else if (dynId>0) return this.getDynamicValue(dynId, env);
        else return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object val, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) return 2;
        else if (dynId>0) return this.setDynamicValue(dynId, val, env);
        else return super.setDynamicValue(name, val, env);
    }

    public Object execDynamicMethod(String name, Object[] args, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        if (dynId<0) {
            // The checked IOException from a transform cannot leave through this signature, so it
            // is converted by the script environment and thrown.
            try { return this.execDynamicMethod(dynId, args, env); }
            catch (IOException e) { throw env.wrapException(e); }
        } else return super.execDynamicMethod(name, args, env);
    }

    /**
     * Protected, so a subclass can override which ids are readable; unknown ids read as null.
     */
    protected Object getDynamicValue(int id, ice.storm.DynEnv env) {
        switch (id) {
            case Field_XMLDocument: return this.getGeneratedDocument();
            default: return null;
        }
    }

    private int setDynamicValue(int id, Object val, ice.storm.DynEnv env) {
        // The script value is unwrapped and cast, so anything that is not a DDocument fails with
        // ClassCastException before the field changes.
        if (id == Field_XMLDocument) { this.setGeneratedDocument((DDocument)env.toNative(val)); return 1; }
        else return 2;
    }

    protected Object execDynamicMethod(int id, Object[] args, ice.storm.DynEnv env) throws IOException {
        switch (id) {
            // Only transformNode returns a result to script; transformNodeToObject writes into its
            // second argument and yields the wrapped void.
            case Method_transformNode: return this.transformNode((Document)env.toNative(args, 0));
            case Method_transformNodeToObject: this.transformNodeToObject((Document)env.toNative(args, 0), (Document)env.toNative(args, 1)); break;
        }

        return env.wrapVoid();
    }

    private static final int Field_XMLDocument = 1;

    private static final int Method_transformNode = -1;
    private static final int Method_transformNodeToObject = -2;

    private static int toDynamicId(String symbol) {
        int id = 0;
        String symbolString = null;

        // Each accepted name has a distinct length, so length alone picks the candidate, which
        // must then equal the name exactly, case included.
        switch (symbol.length()) {
            case 11 :
                symbolString = "XMLDocument"; id = Field_XMLDocument; break;
            case 13 :
                symbolString = "transformNode"; id = Method_transformNode; break;
            case 21 :
                symbolString = "transformNodeToObject"; id = Method_transformNodeToObject; break;
        }

        // Test
        if ((symbolString != null) && ((symbolString == symbol) || symbolString.equals(symbol))) return id; // Matches
        else return 0; // Not matched
    }
}
