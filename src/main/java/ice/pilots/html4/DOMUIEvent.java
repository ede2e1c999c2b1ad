/*
 * Adds mouse and key data to a DOM event. setSystemEvent reads modifiers, key code, button and
 * screen position from an AWT input event, while the client position and scroll are set on their
 * own through setPosX, setPosY and setScroll. copyUIDataFrom carries that data over to another
 * event built from the same input. The MouseEvent getters and initMouseEvent read and write the
 * same fields, and getDynamicValue exposes them to scripts as window.event properties, passing any
 * other name on to DOMEvent.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Mouse, key and focus events (types 1-10, 21, 22 and 23). Positions are viewport coordinates
 * when the event is made; the layout replaces them with box-relative ones before dispatch.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent
{
    /** Click count. */
    int detail;

    /** The node left or entered by a mouseover or mouseout. */
    DNode relatedNode;

    /** For image maps: the IMG node when the target is an AREA. */
    DNode nodeAfterMap;

    /**
     * posX and posY are what getClientX and getClientY return, and scripts see them as clientX/x
     * and clientY/y; initMouseEvent overwrites them.
     */
    private int posX, posY;
    private int scrollX, scrollY;
    private int screenX, screenY;
    private int keyCode;
    private boolean ctrlKey, shiftKey, altKey, metaKey;
    private short button;

    public DOMUIEvent(int typeId)
    {
        super(typeId);
    }

    /**
     * Takes the system event together with its modifiers, key data and button.
     */
    public void setSystemEvent(Object e)
    {
        // The base class stores any object first, so getSystemEvent returns it even when it is not
        // an input event; such an object leaves every field below unchanged.
        super.setSystemEvent(e);
        if(e instanceof InputEvent)
        {
            InputEvent ie = (InputEvent)e;
            ctrlKey = ie.isControlDown();
            shiftKey = ie.isShiftDown();
            altKey = ie.isAltDown();
            metaKey = ie.isMetaDown();
        }
        if(e instanceof KeyEvent)
        {
            KeyEvent ke = (KeyEvent)e;
            keyCode = ke.getKeyCode();
            // Key typed events report VK_UNDEFINED as the key code, so the character stands in: a
            // typed 'a' gives keyCode 97.
            char keyChar = ke.getKeyChar();
            // key typed events carry only the character
            if(keyCode == KeyEvent.VK_UNDEFINED && keyChar != KeyEvent.CHAR_UNDEFINED)
                keyCode = keyChar;
        }
        if(e instanceof java.awt.event.MouseEvent)
        {
            java.awt.event.MouseEvent me = (java.awt.event.MouseEvent)e;
            // Maps AWT buttons to DOM numbers: BUTTON2 gives 1 and BUTTON3 gives 2, while BUTTON1
            // and NOBUTTON both give 0. A right click (BUTTON3) therefore yields button 2.
            int b = me.getButton();
            // DOM buttons: 0 left, 1 middle, 2 right
            button = (short)(b == java.awt.event.MouseEvent.BUTTON2 ? 1 : b == java.awt.event.MouseEvent.BUTTON3 ? 2 : 0);
            screenX = me.getXOnScreen();
            screenY = me.getYOnScreen();
        }
    }

    /**
     * Copies position, scroll, key, modifier and system-event data into a synthesized event.
     */
    void copyUIDataFrom(DOMUIEvent e)
    {
        // Copies every UI field except relatedNode and nodeAfterMap; the type, target and phase of
        // this event stay as they are.
        posX = e.posX;
        posY = e.posY;
        scrollX = e.scrollX;
        scrollY = e.scrollY;
        screenX = e.screenX;
        screenY = e.screenY;
        keyCode = e.keyCode;
        ctrlKey = e.ctrlKey;
        shiftKey = e.shiftKey;
        altKey = e.altKey;
        metaKey = e.metaKey;
        button = e.button;
        detail = e.detail;
        // Assigned directly, not through setSystemEvent, because the values that method would
        // derive from it were already copied above.
        systemEvent = e.systemEvent;
        defaultActor = e.defaultActor;
    }

    public int getPosX()
    {
        return posX;
    }

    public int getPosY()
    {
        return posY;
    }

    public void setPosX(int x)
    {
        posX = x;
    }

    public void setPosY(int y)
    {
        posY = y;
    }

    public int getScrollX()
    {
        return scrollX;
    }

    public int getScrollY()
    {
        return scrollY;
    }

    public void setScroll(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    //-- org.w3c.dom.events.UIEvent

    public AbstractView getView()
    {
        // Returns null before dispatch has set a target, or when the target has no document.
        if(target == null || target.doc == null) return null;
        return target.doc.getDefaultView();
    }

    public int getDetail()
    {
        return detail;
    }

    public void initUIEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                            AbstractView viewArg, int detailArg)
    {
        // initEvent resets the type, bubbles and cancelable; viewArg is not stored, because
        // getView always derives the view from the target.
        initEvent(typeArg, canBubbleArg, cancelableArg);
        detail = detailArg;
    }

    //-- org.w3c.dom.events.MouseEvent

    public int getScreenX()
    {
        return screenX;
    }

    public int getScreenY()
    {
        return screenY;
    }

    public int getClientX()
    {
        return posX;
    }

    public int getClientY()
    {
        return posY;
    }

    public boolean getCtrlKey()
    {
        return ctrlKey;
    }

    public boolean getShiftKey()
    {
        return shiftKey;
    }

    public boolean getAltKey()
    {
        return altKey;
    }

    public boolean getMetaKey()
    {
        return metaKey;
    }

    public short getButton()
    {
        return button;
    }

    public EventTarget getRelatedTarget()
    {
        return relatedNode;
    }

    public void initMouseEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
                               AbstractView viewArg, int detailArg, int screenXArg, int screenYArg,
                               int clientXArg, int clientYArg, boolean ctrlKeyArg, boolean altKeyArg,
                               boolean shiftKeyArg, boolean metaKeyArg, short buttonArg,
                               EventTarget relatedTargetArg)
    {
        initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
        screenX = screenXArg;
        screenY = screenYArg;
        posX = clientXArg;
        posY = clientYArg;
        ctrlKey = ctrlKeyArg;
        altKey = altKeyArg;
        shiftKey = shiftKeyArg;
        metaKey = metaKeyArg;
        button = buttonArg;
        // Only a DNode can be kept as the related node; any other target becomes null.
        relatedNode = relatedTargetArg instanceof DNode ? (DNode)relatedTargetArg : null;
    }

    //-- ice.storm (window.event)

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("detail")) return env.wrapInt(detail);
        if(name.equals("keyCode")) return env.wrapInt(keyCode);
        if(name.equals("clientX") || name.equals("x")) return env.wrapInt(posX);
        if(name.equals("clientY") || name.equals("y")) return env.wrapInt(posY);
        if(name.equals("screenX")) return env.wrapInt(screenX);
        if(name.equals("screenY")) return env.wrapInt(screenY);
        if(name.equals("ctrlKey")) return env.wrapBoolean(ctrlKey);
        if(name.equals("shiftKey")) return env.wrapBoolean(shiftKey);
        if(name.equals("altKey")) return env.wrapBoolean(altKey);
        if(name.equals("metaKey")) return env.wrapBoolean(metaKey);
        if(name.equals("button")) return env.wrapInt(button);
        if(name.equals("relatedTarget")) return relatedNode;
        // For type 5 (mouseover) the related node is where the pointer came from; for every other
        // type fromElement falls back to the target.
        if(name.equals("fromElement")) return typeId == 5 ? relatedNode : target;
        // For type 7 (mouseout) the related node is where the pointer went; for every other type
        // toElement falls back to the target.
        if(name.equals("toElement")) return typeId == 7 ? relatedNode : target;
        return super.getDynamicValue(name, env);
    }
}
