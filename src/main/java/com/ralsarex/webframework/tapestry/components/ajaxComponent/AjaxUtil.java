package com.ralsarex.webframework.tapestry.components.ajaxComponent;

import java.util.Iterator;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;

public class AjaxUtil
{

    /**
     * Constructs the list of component ids, separated by commas, and enclosed in
     * quotes (single quotes). This doesn't handle quote characters in the names.
     */

    public static String constructIds(IRequestCycle cycle, Object refreshIds)
    {
        // The enclosing Part's id comes first: inside part "p" with refresh ids [a, b], the result
        // is 'p','a','b'.
        StringBuffer ids = new StringBuffer();

        // If in the context of a Part, then prepend the part's id

        String currId = Part.getCurrentId(cycle);

        if (currId != null)
            appendId(ids, currId);

        // Append each of the given refresh ids

        Iterator refreshParts = Tapestry.coerceToIterator(refreshIds);

        if (refreshParts != null)
        {

            while (refreshParts.hasNext())
            {
                // Each element is cast to String, so non-string refresh ids fail here.
                appendId(ids, (String) refreshParts.next());
            }
        }

        return ids.toString();
    }

    private static void appendId(StringBuffer sb, String id)
    {
        if (sb.length() != 0)
            sb.append(',');

        sb.append('\'').append(id).append('\'');
    }

}
