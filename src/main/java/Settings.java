import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu and the values it sets. Options are what the player chooses, states what the game
 * tells the menu: state 26 hides Continue when it is 1, states 34 and 35 lock courses 2 and 3 in
 * the tournament's course list and 37 and 38 in the practice list when they are 2. The menu is
 * painted on the game's canvas over the backdrop of paintPause and reached with the game's keys.
 */
public class Settings
{
    /**
     * The menu's pages and the text ids of their titles.
     */
    static final int MAIN = 0;
    static final int PLAYERS = 1;
    static final int TOURNAMENT_COURSE = 2;
    static final int PRACTICE_COURSE = 3;
    static final int HOLE = 4;
    static final int[] titles = {8, 9, 11, 11, 12};
    static final int[] parents = {MAIN, MAIN, PLAYERS, MAIN, PRACTICE_COURSE};
    /**
     * The entries of the main page, by the text ids of their labels; the sound entry shows text
     * 4 while sound is on and 5 while it is off.
     */
    static final int CONTINUE = 1;
    static final int TOURNAMENT = 2;
    static final int PRACTICE = 3;
    static final int SOUND = 4;
    static final int EXIT = 7;
    /**
     * 0 while the menu is up, 1 while the game mode runs.
     */
    static int screen;
    static boolean repaintAll;
    /**
     * When false the menu draws over what paintPause painted without clearing the screen.
     */
    static boolean clearScreen = true;
    static GameMIDlet midlet;
    private static int[] options = new int[70];
    private static int[] states = new int[70];
    private static int page;
    private static int selected;
    /**
     * The current page's entries: the values they choose, or on the main page their codes.
     */
    private static int[] entries;
    private static Command backCommand;

    static
    {
        options[30] = 1;
        options[33] = 1;
        options[40] = 1;
        options[68] = 1;
    }

    static int getOption(int id)
    {
        return options[id];
    }

    static int getState(int id)
    {
        return states[id];
    }

    static void setState(int id, int value)
    {
        states[id] = value;
    }

    static void show(int newPage)
    {
        page = newPage;
        selected = 0;
        if(page == MAIN)
        {
            if(states[26] == 0)
            {
                entries = new int[]{CONTINUE, TOURNAMENT, PRACTICE, SOUND, EXIT};
            } else
            {
                entries = new int[]{TOURNAMENT, PRACTICE, SOUND, EXIT};
            }
        } else
        {
            int count = 9;
            if(page == PLAYERS)
            {
                count = 4;
            } else
            if(page != HOLE)
            {
                count = 3;
            }
            entries = new int[count];
            for(int index = 0; index < count; index++)
            {
                entries[index] = index + 1;
            }
        }
        if(backCommand == null)
        {
            backCommand = new Command(Resources.getText(25), Command.BACK, 1);
        }
        if(page == MAIN)
        {
            midlet.commands.remove(backCommand);
        } else
        {
            midlet.commands.add(backCommand, null);
        }
    }

    /**
     * Courses 2 and 3 are locked while their state, 34 or 35 in the tournament list and 37 or 38
     * in the practice list, is 2.
     */
    static boolean isLocked(int course)
    {
        if(course == 1 || page != TOURNAMENT_COURSE && page != PRACTICE_COURSE)
        {
            return false;
        }
        if(page == TOURNAMENT_COURSE)
        {
            return states[32 + course] == 2;
        }
        return states[35 + course] == 2;
    }

    static void keyPressed(int key, int action)
    {
        if(key == Canvas.KEY_NUM2 || action == Canvas.UP)
        {
            selected = (selected + entries.length - 1) % entries.length;
        } else
        if(key == Canvas.KEY_NUM8 || action == Canvas.DOWN)
        {
            selected = (selected + 1) % entries.length;
        } else
        if(key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
        {
            choose(entries[selected]);
        }
    }

    static void commandAction(Command command)
    {
        if(command == backCommand && page != MAIN)
        {
            show(parents[page]);
        }
    }

    private static void choose(int value)
    {
        switch(page)
        {
        case MAIN:
            switch(value)
            {
            case CONTINUE:
                options[27] = 1;
                midlet.modes.startMode();
                break;

            case TOURNAMENT:
                options[30] = 1;
                show(PLAYERS);
                break;

            case PRACTICE:
                options[30] = 2;
                show(PRACTICE_COURSE);
                break;

            case SOUND:
                options[20] = 1 - options[20];
                midlet.updateSound();
                break;

            case EXIT:
                midlet.exit();
                break;

            default:
                break;
            }
            break;

        case PLAYERS:
            options[68] = value;
            show(TOURNAMENT_COURSE);
            break;

        case TOURNAMENT_COURSE:
        case PRACTICE_COURSE:
            if(!isLocked(value))
            {
                options[33] = value;
                if(page == PRACTICE_COURSE)
                {
                    show(HOLE);
                } else
                {
                    startGame();
                }
            }
            break;

        default:
            options[40] = value;
            startGame();
            break;
        }
    }

    private static void startGame()
    {
        options[27] = 0;
        midlet.commands.remove(backCommand);
        midlet.modes.startMode();
    }

    private static String label(int value)
    {
        switch(page)
        {
        case MAIN:
            if(value == SOUND)
            {
                return Resources.getText(SOUND + options[20]);
            }
            return Resources.getText(value);

        case PLAYERS:
            return Resources.format(10, new String[]{String.valueOf(value)});

        case HOLE:
            return Resources.format(13, new String[]{String.valueOf(value)});

        default:
            String name = Resources.getText(midlet.modes.mode.getResources()[value - 1]);
            if(isLocked(value))
            {
                return Resources.format(14, new String[]{name});
            }
            return name;
        }
    }

    static void paint(Graphics graphics)
    {
        int width = GameMIDlet.screenWidth;
        int height = GameMIDlet.screenHeight;
        int rowHeight = Minigolf2D.font.getHeight() + 4;
        graphics.setClip(0, 0, width, height);
        if(clearScreen)
        {
            graphics.setColor(52350);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setFont(Minigolf2D.font);
        graphics.setColor(16777215);
        graphics.drawString(Resources.getText(titles[page]), width / 2, rowHeight, Graphics.TOP | Graphics.HCENTER);
        int top = (height - entries.length * rowHeight) / 2 + rowHeight / 2;
        for(int index = 0; index < entries.length; index++)
        {
            int y = top + index * rowHeight;
            if(index == selected)
            {
                graphics.setColor(16777215);
                graphics.fillRect(10, y, width - 20, rowHeight);
            }
            if(isLocked(entries[index]))
            {
                graphics.setColor(5592405);
            } else
            {
                graphics.setColor(2513222);
            }
            graphics.drawString(label(entries[index]), width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
