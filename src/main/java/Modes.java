/**
 * Switches the screen between the menu and the game mode.
 */
public class Modes
{
    final GameMode mode;
    /**
     * The mode that runs, or null while the menu is up.
     */
    GameMode running;

    Modes(GameMode mode)
    {
        this.mode = mode;
    }

    void startMode()
    {
        running = mode;
        Settings.screen = 1;
        mode.activate();
    }

    /**
     * Leaves the running mode for the menu's first page: reason 1 follows a finished game, 2 a
     * saved one. Both come back to the same page, where the Continue entry follows state 26.
     */
    public void exitMode(int reason)
    {
        running = null;
        Settings.screen = 0;
        Settings.show(0);
    }
}
