/*
 * Answers in-app browser bridge commands: a status query gets a new result holding a serialized
 * one-entry map, while other commands get the inherited result back.
 */
package com.ralnevan.unity.core.bridge.impl;

import com.ralnevan.unity.core.constants.Keys;
import com.ralnevan.unity.core.util.MapSerializer;
import com.ralnevan.unity.core.bridge.Command;
import com.ralnevan.unity.core.bridge.CommandResult;

import java.util.HashMap;

public class CmdInAppBrowser extends Command
{
    @Override
    public final CommandResult execute()
        throws Exception
    {
        CommandResult commandresult;
        if (isCommand(Keys.BROWSER_ACTION))
        {
            // Action commands do no work here and return the inherited result unchanged.
            commandresult = result;
        } else if (isCommand(Keys.BROWSER_STATUS_QUERY))
        {
            // The status query is always answered with a false flag
            commandresult = new CommandResult();
            HashMap hashmap = new HashMap();
            hashmap.put(Keys.BROWSER_STATUS_KEY, Boolean.toString(false));
            // retValue carries the string "false" inside the serialized map, not a bare boolean.
            commandresult.retValue = MapSerializer.serialize(hashmap);
        } else
        {
            // Unrecognised commands take the same fallback as the action branch.
            commandresult = result;
        }
        return commandresult;
    }
}
