package com.ralnevan.unity.core.bridge;

/**
 * A command that Unity's script names and runs; a subclass answers by what execute returns.
 */
public abstract class Command
{
    private String name;

    protected CommandResult result = new CommandResult();

    public Command()
    {
    }

    /**
     * Gives the command its name, as the caller (Unity's script) asks for it.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    protected boolean isCommand(String command)
    {
        return command.equals(name);
    }

    public abstract CommandResult execute()
        throws Exception;
}
