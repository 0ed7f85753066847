import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message box. setText wraps a text into pages of lines that fit the box in the game's font
 * and shows the first; scroll turns the pages. Style is the horizontal anchor of the lines
 * (Graphics.HCENTER or LEFT), color the text colour, and alpha 255 puts a white box behind the
 * text while 0 leaves what lies behind it.
 */
public class TextBox
{
    static final int margin = 4;
    static int x;
    static int y;
    static int width;
    static int height;
    static int alpha;
    static int style;
    static int color;
    static String text;
    static String[][] content;
    static boolean visible;
    static int page;

    static void setBounds(int x, int y, int width, int height, int alpha, int style, int color)
    {
        TextBox.x = x;
        TextBox.y = y;
        TextBox.width = width;
        TextBox.height = height;
        TextBox.alpha = alpha;
        TextBox.style = style;
        TextBox.color = color;
    }

    static void setText(String text)
    {
        TextBox.text = text;
        int lines = (height - margin * 2) / Minigolf2D.font.getHeight();
        if(lines < 1)
        {
            lines = 1;
        }
        content = wrapText(text, lines, width - margin * 2, Minigolf2D.font);
        page = 0;
        visible = true;
    }

    /**
     * -1 goes a page back, 1 a page on; the page stays within the text.
     */
    static void scroll(int step)
    {
        page += step;
        if(content == null || page >= content.length)
        {
            page = content == null ? 0 : content.length - 1;
        }
        if(page < 0)
        {
            page = 0;
        }
    }

    static boolean isAtEnd()
    {
        return content == null || page >= content.length - 1;
    }

    static void close()
    {
        visible = false;
    }

    static void paint(Graphics graphics)
    {
        if(!visible || content == null)
        {
            return;
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if(alpha == 255)
        {
            graphics.setColor(16711422);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(color);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
        graphics.setColor(color);
        graphics.setFont(Minigolf2D.font);
        int lineX = x + margin;
        if(style == Graphics.HCENTER)
        {
            lineX = x + width / 2;
        }
        String[] lines = content[page];
        for(int index = 0; index < lines.length && lines[index] != null; index++)
        {
            graphics.drawString(lines[index], lineX, y + margin + index * Minigolf2D.font.getHeight(), Graphics.TOP | style);
        }
    }

    /**
     * Breaks the text at its spaces into lines no wider than width, and the lines into pages of
     * the given number of lines; the last page's missing lines are null. A word wider than the
     * line stands on a line of its own.
     */
    static String[][] wrapText(String text, int lines, int width, Font font)
    {
        Vector rows = new Vector();
        String line = "";
        int start = 0;
        while(start < text.length())
        {
            int end = text.indexOf(' ', start);
            if(end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + ' ' + word;
            if(line.length() > 0 && font.stringWidth(longer) > width)
            {
                rows.addElement(line);
                line = word;
            } else
            {
                line = longer;
            }
            start = end + 1;
        }
        if(line.length() > 0 || rows.isEmpty())
        {
            rows.addElement(line);
        }
        String[][] pages = new String[(rows.size() + lines - 1) / lines][lines];
        for(int index = 0; index < rows.size(); index++)
        {
            pages[index / lines][index % lines] = (String) rows.elementAt(index);
        }
        return pages;
    }
}
