package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM event. The type is an int id (see toTypeName); the document's dispatch sets target,
 * currentTarget and eventPhase. It is also the script object window.event.
 */
public class DOMEvent extends DynamicObject implements Event
{
    /** Event names by type id; null for ids that have no name. */
    private static final String[] typeNames = {
        null,
        "click", "dblclick", "mousedown", "mouseup", "mouseover",
        "mousemove", "mouseout", "keydown", "keypress", "keyup",
        "resize", "scroll", "load", "unload", "abort",
        "error", "select", "change", "submit", "reset",
        "focus", "blur", "DOMActivate", null, "DOMSubtreeModified",
        "DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified", "CSSModified", "goto"
    };

    int typeId;

    /** Name given through initEvent for a type that has no id. */
    private String typeName;

    DNode target;

    DNode currentTarget;

    short eventPhase;

    boolean bubbles;

    boolean cancelable;

    long timeStamp;

    boolean propagationStopped;

    boolean defaultPrevented;

    boolean defaultDone;

    /** The AWT event that caused this event, or null. */
    Object systemEvent;

    /** The component that performs the default action itself, or null. */
    EventListener defaultActor;

    /**
     * The time stamp is taken when the event is made, not when it is dispatched.
     */
    public DOMEvent(int typeId)
    {
        setTypeId(typeId);
        timeStamp = System.currentTimeMillis();
    }

    /**
     * Clears any name kept by initEvent and sets bubbles and cancelable from the id. initEvent
     * overrides both afterwards.
     */
    private void setTypeId(int id)
    {
        typeId = id;
        typeName = null;
        // load, unload, focus and blur do not bubble (DOM level 2)
        bubbles = !(id == 13 || id == 14 || id == 21 || id == 22);
        // Going by typeNames, these are the mouse events except mousemove, the key events, select,
        // submit, reset, DOMActivate and goto. Unknown ids (0) are not cancelable.
        cancelable = (id >= 1 && id <= 5) || (id >= 7 && id <= 10) || id == 17 || id == 19
                     || id == 20 || id == 23 || id == 30;
    }

    /**
     * Returns the event name of a type id, or null.
     */
    static String toTypeName(int id)
    {
        // Id 0, ids past the table and id 24 all give null.
        if(id > 0 && id < typeNames.length) return typeNames[id];
        return null;
    }

    /**
     * Returns the type id of an event name, or 0.
     */
    static int toTypeId(String name)
    {
        if(name == null) return 0;
        // Starts at 1 because slot 0 is null. Null slots never equal a name, so an unknown name
        // gives 0.
        for(int i = 1; i < typeNames.length; i++)
        {
            if(name.equals(typeNames[i])) return i;
        }
        return 0;
    }

    public int getTypeId()
    {
        return typeId;
    }

    //-- org.w3c.dom.events.Event

    public String getType()
    {
        // typeName is set only when initEvent got a name that has no id.
        if(typeName != null) return typeName;
        return toTypeName(typeId);
    }

    public EventTarget getTarget()
    {
        return target;
    }

    public EventTarget getCurrentTarget()
    {
        return currentTarget;
    }

    public short getEventPhase()
    {
        return eventPhase;
    }

    public boolean getBubbles()
    {
        return bubbles;
    }

    public boolean getCancelable()
    {
        return cancelable;
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public void stopPropagation()
    {
        propagationStopped = true;
    }

    public void preventDefault()
    {
        // On an event that is not cancelable this call has no effect.
        if(cancelable) defaultPrevented = true;
    }

    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg)
    {
        int id = toTypeId(eventTypeArg);
        // This must run before the three lines below. It resets typeName, bubbles and cancelable,
        // which would wipe the caller's values.
        setTypeId(id);
        // a name without an id is kept as it is
        if(id == 0) typeName = eventTypeArg;
        bubbles = canBubbleArg;
        cancelable = cancelableArg;
    }

    //-- dispatch state

    boolean isDefaultPrevented()
    {
        return defaultPrevented;
    }

    /**
     * Marks the default action as already performed by the form component that got the event.
     */
    public void setDefaultDone()
    {
        defaultDone = true;
    }

    public boolean isDefaultDone()
    {
        return defaultDone;
    }

    /**
     * The AWT event that caused this event, or null.
     */
    public Object getSystemEvent()
    {
        return systemEvent;
    }

    public void setSystemEvent(Object e)
    {
        systemEvent = e;
    }

    /**
     * The control that replays the system event as the default action (its handleEvent is called
     * by the default handler), or null.
     */
    public EventListener getDefaultActor()
    {
        return defaultActor;
    }

    public void setDefaultActor(EventListener l)
    {
        defaultActor = l;
    }

    public String toString()
    {
        return "DOMEvent[" + getType() + " " + typeId + " target=" + target + "]";
    }

    //-- ice.storm (window.event)

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("type")) return getType();
        if(name.equals("target") || name.equals("srcElement")) return target;
        if(name.equals("currentTarget")) return currentTarget;
        if(name.equals("eventPhase")) return env.wrapInt(eventPhase);
        if(name.equals("bubbles")) return env.wrapBoolean(bubbles);
        if(name.equals("cancelable")) return env.wrapBoolean(cancelable);
        if(name.equals("timeStamp")) return env.wrapDoubleOrString(Long.toString(timeStamp));
        // returnValue is the inverse of defaultPrevented.
        if(name.equals("returnValue")) return env.wrapBoolean(!defaultPrevented);
        if(name.equals("cancelBubble")) return env.wrapBoolean(propagationStopped);
        if(name.equals("stopPropagation") || name.equals("preventDefault") || name.equals("initEvent"))
            return env.wrapMethod(this, name);
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("returnValue"))
        {
            // Only false has an effect. Assigning true does not undo an earlier preventDefault.
            if(!env.toBoolean(value)) preventDefault();
            return 1;
        }
        if(name.equals("cancelBubble"))
        {
            // Only true has an effect. Once propagation is stopped it cannot be restarted.
            if(env.toBoolean(value)) stopPropagation();
            return 1;
        }
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if(name.equals("stopPropagation"))
        {
            stopPropagation();
            return env.wrapVoid();
        }
        if(name.equals("preventDefault"))
        {
            preventDefault();
            return env.wrapVoid();
        }
        if(name.equals("initEvent"))
        {
            // Missing arguments reach toBoolean as null.
            initEvent(env.toStr(args, 0), env.toBoolean(args.length > 1 ? args[1] : null),
                      env.toBoolean(args.length > 2 ? args[2] : null));
            return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }
}
