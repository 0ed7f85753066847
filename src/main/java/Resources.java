import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's texts and resources. Texts come from /texts.txt, one "id=text" a line in UTF-8.
 * Images, sounds and courses share one id space; resource id is the file /pack/id, where the
 * bits above the low 16 of an id are flags of the packing and name no other file.
 */
public class Resources
{
    private static Hashtable texts;
    private static InputStream opened;

    static String getText(int id)
    {
        if(texts == null)
        {
            loadTexts();
        }
        String text = (String) texts.get(new Integer(id));
        if(text == null)
        {
            return "";
        }
        return text;
    }

    private static void loadTexts()
    {
        texts = new Hashtable();
        try
        {
            InputStream stream = Resources.class.getResourceAsStream("/texts.txt");
            String all = new String(readAll(stream), "UTF-8");
            stream.close();
            int start = 0;
            while(start < all.length())
            {
                int end = all.indexOf('\n', start);
                if(end < 0)
                {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if(line.endsWith("\r"))
                {
                    line = line.substring(0, line.length() - 1);
                }
                int split = line.indexOf('=');
                if(split > 0)
                {
                    texts.put(Integer.valueOf(line.substring(0, split).trim()), line.substring(split + 1));
                }
                start = end + 1;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * The text with {0}, {1} ... replaced by the arguments; null arguments give the text as it
     * is.
     */
    static String format(int id, String[] args)
    {
        String text = getText(id);
        if(args == null)
        {
            return text;
        }
        StringBuffer result = new StringBuffer();
        for(int index = 0; index < text.length(); index++)
        {
            char c = text.charAt(index);
            if(c == '{' && index + 2 < text.length() && text.charAt(index + 2) == '}')
            {
                int argument = text.charAt(index + 1) - '0';
                if(argument >= 0 && argument < args.length)
                {
                    result.append(args[argument]);
                    index += 2;
                    continue;
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Opens a resource; release closes it again. A missing resource gives a stream that fails on
     * its first read.
     */
    static DataInputStream openStream(int id, String pack)
    {
        release();
        opened = Resources.class.getResourceAsStream("/" + pack + "/" + (id & 0xffff));
        return new DataInputStream(opened);
    }

    /**
     * The whole resource, or null when it cannot be read.
     */
    static byte[] loadBytes(int id, String pack)
    {
        try
        {
            return readAll(openStream(id, pack));
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    static Image loadImage(int id, String pack)
    {
        byte[] data = loadBytes(id, pack);
        release();
        if(data == null)
        {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Closes and drops what the last load opened.
     */
    static void release()
    {
        if(opened != null)
        {
            try
            {
                opened.close();
            }
            catch(Exception exception) { }
            opened = null;
        }
    }

    private static byte[] readAll(InputStream stream) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while((count = stream.read(buffer)) > 0)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
