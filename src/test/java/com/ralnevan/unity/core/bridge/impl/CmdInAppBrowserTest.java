/*
 * Tests what CmdInAppBrowser answers for each name it can be given. The status query gets a
 * one-key JSON answer, and other names get a result object that is reused from call to call.
 */
package com.ralnevan.unity.core.bridge.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralnevan.unity.core.bridge.CommandResult;
import com.ralnevan.unity.core.constants.Keys;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CmdInAppBrowserTest
{
    @Test
    public void statusQueryAnswersFalseAsText() throws Exception
    {
        CmdInAppBrowser command = new CmdInAppBrowser();
        command.setName(Keys.BROWSER_STATUS_QUERY);

        // retValue is parsed as JSON, so an answer that is not JSON fails the test here.
        JSONObject answer = new JSONObject(command.execute().retValue);

        // The status is the string "false", not a JSON boolean, and it is the only key.
        assertEquals("false", answer.get(Keys.BROWSER_STATUS_KEY));
        assertEquals(1, answer.length());
    }

    @Test
    public void browserActionAndUnknownCommandAnswerTheInheritedResult() throws Exception
    {
        CmdInAppBrowser action = new CmdInAppBrowser();
        action.setName(Keys.BROWSER_ACTION);
        CommandResult first = action.execute();
        // assertSame shows that repeated calls hand back the very same CommandResult object, not a
        // new one for each call.
        assertSame(first, action.execute());

        CmdInAppBrowser unknown = new CmdInAppBrowser();
        unknown.setName("somethingElse");
        CommandResult result = unknown.execute();
        assertSame(result, unknown.execute());
        // A name the command does not know leaves retValue null.
        assertNull(result.retValue);
    }
}
