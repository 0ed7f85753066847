import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The five best scores of each course, kept in the record store "highScores" as fifteen ints,
 * course by course, best first.
 */
public class HighScores
{
    static final String storeName = "highScores";

    /**
     * Enters the score of course 0..2 where it places among the kept ones, after any equal score,
     * and returns its place 1..5, or 6 when it does not place.
     */
    static int getRank(int course, int score)
    {
        int[] scores = new int[15];
        try
        {
            byte[] data = Minigolf2D.loadRecord(storeName);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for(int index = 0; index < 15; index++)
            {
                scores[index] = in.readInt();
            }
        }
        catch(Exception exception) { }
        int first = course * 5;
        int rank = 0;
        while(rank < 5 && scores[first + rank] >= score)
        {
            rank++;
        }
        if(rank < 5)
        {
            for(int index = first + 4; index > first + rank; index--)
            {
                scores[index] = scores[index - 1];
            }
            scores[first + rank] = score;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for(int index = 0; index < 15; index++)
                {
                    out.writeInt(scores[index]);
                }
                Minigolf2D.saveRecord(storeName, bytes.toByteArray());
            }
            catch(Exception exception) { }
        }
        return rank + 1;
    }
}
