/*
 * Runnable that BrowserContainer passes to syncExec; it closes the container's shell and ignores
 * any exception.
 */
package Chatting.modal;

final class ShellCloser implements Runnable
{

    public final void run()
    {
        try
        {
            this.owner.shell.close();
        }
        catch(Exception exception) { }
    }

    ShellCloser(BrowserContainer container)
    {
        this.owner = container;
    }

    private BrowserContainer owner;
}
