package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Copy-on-write listener lists. A list is an Object[] of triples (String type, Boolean capture,
 * EventListener listener); every change returns a new array, so readers need no lock.
 */
final class DNodeListeners
{
    private DNodeListeners()
    {
    }

    /**
     * Returns a new list with the entry added, or the same list when the entry is already there.
     */
    static Object[] addEventListener(Object[] list, String type, boolean capture, EventListener l)
    {
        // A null type or listener is ignored, and the list is returned unchanged.
        if(type == null || l == null) return list;
        // The same listener with the same type but the other capture flag counts as a separate
        // entry.
        if(indexOf(list, type, capture, l) >= 0) return list;
        int len = list == null ? 0 : list.length;
        // Triple layout: index i holds the type, i + 1 the capture Boolean, i + 2 the listener.
        Object[] result = new Object[len + 3];
        if(len > 0) System.arraycopy(list, 0, result, 0, len);
        result[len] = type;
        result[len + 1] = capture ? Boolean.TRUE : Boolean.FALSE;
        result[len + 2] = l;
        return result;
    }

    /**
     * Returns a new list without the entry; null when nothing is left.
     */
    static Object[] removeEventListener(Object[] list, String type, boolean capture, EventListener l)
    {
        int i = indexOf(list, type, capture, l);
        if(i < 0) return list;
        int len = list.length;
        // Removing the last triple gives null, so "no listeners" is always null and never an empty
        // array.
        if(len == 3) return null;
        Object[] result = new Object[len - 3];
        System.arraycopy(list, 0, result, 0, i);
        // Copies the triples after the match. With 9 entries and a match at 3, entries 6 to 8 move
        // to 3 to 5 of a 6-slot array.
        System.arraycopy(list, i + 3, result, i, len - i - 3);
        return result;
    }

    private static int indexOf(Object[] list, String type, boolean capture, EventListener l)
    {
        if(list == null) return -1;
        for(int i = 0; i + 2 < list.length; i += 3)
        {
            // Listeners are compared by identity, not by equals.
            if(list[i + 2] == l && ((Boolean)list[i + 1]).booleanValue() == capture
               && type.equals(list[i]))
                return i;
        }
        return -1;
    }

    /**
     * Calls the listeners registered for the event's type with the given capture flag.
     */
    static void fire(Object[] list, Event ev, boolean capture)
    {
        if(list == null) return;
        String type = ev.getType();
        if(type == null) return;
        // The array never changes, so listeners may add or remove listeners while this runs.
        for(int i = 0; i + 2 < list.length; i += 3)
        {
            if(((Boolean)list[i + 1]).booleanValue() == capture && type.equals(list[i]))
                ((EventListener)list[i + 2]).handleEvent(ev);
        }
    }

    /**
     * Calls every listener registered for the event's type, whatever its capture flag (used for
     * the pilot-level persistent listeners).
     */
    static void fireAll(Object[] list, Event ev)
    {
        if(list == null) return;
        String type = ev.getType();
        if(type == null) return;
        for(int i = 0; i + 2 < list.length; i += 3)
        {
            // The capture flag is ignored here.
            if(type.equals(list[i]))
                ((EventListener)list[i + 2]).handleEvent(ev);
        }
    }
}
