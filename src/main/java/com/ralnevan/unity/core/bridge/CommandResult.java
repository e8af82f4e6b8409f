package com.ralnevan.unity.core.bridge;

public class CommandResult
{
    /** The text that goes back to Unity. */
    public String retValue;
}
