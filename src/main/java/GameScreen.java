import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas. A full-screen canvas shows no commands of its own, so this class
 * keeps them: a command of type BACK, CANCEL, EXIT or STOP goes to the right soft key, any
 * other to the left one, and paintCommands draws their labels or icons in the bottom corners.
 * Keys, soft keys and pointer presses are handed to the game thread as events.
 */
public class GameScreen extends GameCanvas
{
    /**
     * The soft key codes of the emulated phone.
     */
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    private final GameMIDlet midlet;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;

    GameScreen(GameMIDlet midlet)
    {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**
     * Puts a command on its soft key; a command that is there already changes nothing.
     */
    public void add(Command command, Image icon)
    {
        int type = command.getCommandType();
        if(type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP)
        {
            rightCommand = command;
            rightIcon = icon;
        } else
        {
            leftCommand = command;
            leftIcon = icon;
        }
    }

    public void remove(Command command)
    {
        if(leftCommand == command)
        {
            leftCommand = null;
        }
        if(rightCommand == command)
        {
            rightCommand = null;
        }
    }

    Graphics graphics()
    {
        return getGraphics();
    }

    void paintCommands(Graphics graphics)
    {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setFont(Minigolf2D.font);
        paintCommand(graphics, leftCommand, leftIcon, 0, Graphics.LEFT);
        paintCommand(graphics, rightCommand, rightIcon, getWidth(), Graphics.RIGHT);
    }

    private void paintCommand(Graphics graphics, Command command, Image icon, int x, int anchor)
    {
        if(command == null)
        {
            return;
        }
        int y = getHeight();
        if(icon != null)
        {
            graphics.drawImage(icon, x, y, anchor | Graphics.BOTTOM);
            return;
        }
        String label = command.getLabel();
        int width = Minigolf2D.font.stringWidth(label) + 4;
        int height = Minigolf2D.font.getHeight();
        int left = anchor == Graphics.LEFT ? x : x - width;
        graphics.setColor(0);
        graphics.fillRect(left, y - height, width, height);
        graphics.setColor(16777215);
        graphics.drawString(label, left + 2, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    protected void keyPressed(int key)
    {
        if(key == LEFT_SOFT_KEY && leftCommand != null)
        {
            midlet.post(leftCommand);
        } else
        if(key == RIGHT_SOFT_KEY && rightCommand != null)
        {
            midlet.post(rightCommand);
        } else
        {
            postKey(GameMIDlet.KEY_PRESSED, key);
        }
    }

    protected void keyReleased(int key)
    {
        postKey(GameMIDlet.KEY_RELEASED, key);
    }

    protected void keyRepeated(int key)
    {
        postKey(GameMIDlet.KEY_REPEATED, key);
    }

    protected void pointerPressed(int x, int y)
    {
        midlet.post(new int[]{GameMIDlet.POINTER_PRESSED, x, y});
    }

    private void postKey(int kind, int key)
    {
        int action = 0;
        try
        {
            action = getGameAction(key);
        }
        catch(IllegalArgumentException exception) { }
        midlet.post(new int[]{kind, key, action});
    }
}
