/*
 * Carries the data of a DOM mutation event: the related node, the old and new values, the
 * attribute name and the kind of change. Node code fills it through setMutationData before
 * dispatch; DNode passes only the related node and leaves the rest null or 0. initMutationEvent
 * first runs DOMEvent's initEvent and then sets the same fields. getDynamicValue exposes the five
 * values to scripts and hands any other name to DOMEvent.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Mutation events (types 25-29): subtree modified, node inserted, node removed, attribute
 * modified and CSS modified.
 */
public class DMutationEvent extends DOMEvent implements MutationEvent
{
    private Node relatedNode;
    private String prevValue;
    private String newValue;
    private String attrName;
    /**
     * One of MutationEvent's MODIFICATION, ADDITION or REMOVAL, or 0 when the caller passes none.
     */
    private short attrChange;

    public DMutationEvent(int typeId)
    {
        super(typeId);
    }

    /**
     * Sets the mutation data; attrChange is MODIFICATION, ADDITION or REMOVAL.
     */
    public void setMutationData(Node related, String prevValue, String newValue, String attrName,
                                short attrChange)
    {
        this.relatedNode = related;
        this.prevValue = prevValue;
        this.newValue = newValue;
        this.attrName = attrName;
        this.attrChange = attrChange;
    }

    public Node getRelatedNode()
    {
        return relatedNode;
    }

    public String getPrevValue()
    {
        return prevValue;
    }

    public String getNewValue()
    {
        return newValue;
    }

    public String getAttrName()
    {
        return attrName;
    }

    public short getAttrChange()
    {
        return attrChange;
    }

    public void initMutationEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                                  Node relatedNodeArg, String prevValueArg, String newValueArg,
                                  String attrNameArg, short attrChangeArg)
    {
        // The type and flags go through DOMEvent first; every mutation field is then overwritten,
        // so an argument passed as null clears an earlier value.
        initEvent(typeArg, canBubbleArg, cancelableArg);
        setMutationData(relatedNodeArg, prevValueArg, newValueArg, attrNameArg, attrChangeArg);
    }

    public String toString()
    {
        return "DMutationEvent[" + getType() + " target=" + target + " attr=" + attrName
               + " new=" + newValue + "]";
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("relatedNode")) return relatedNode;
        if(name.equals("prevValue")) return prevValue;
        if(name.equals("newValue")) return newValue;
        if(name.equals("attrName")) return attrName;
        // The short is wrapped as an int for scripts, while the other four values are returned as
        // they are.
        if(name.equals("attrChange")) return env.wrapInt(attrChange);
        return super.getDynamicValue(name, env);
    }
}
