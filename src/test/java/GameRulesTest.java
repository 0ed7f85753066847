/*
 * Checks the rules the game plays by, calling Minigolf2D, TextBox, Resources, HighScores and
 * Settings directly on state built by hand instead of through keys. setUp makes sure the program
 * exists, rebuilds the tables and clears the swing fields before each case. course() writes
 * blocks, walls and objects as raw byte rows and calls buildMap, and ball() then places the ball
 * at ground height on that map. Positions are in units of 1/1024 tile, so tile t starts at t *
 * 1024 and its centre is 512 further on. The game's fields are static, so each case sets every
 * field it reads; the save, high score and menu cases also write to the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the ball's physics, the map, the scores, the save, the message
 * box, the texts, the high scores and the menu. The game's static state is set up for each case;
 * it runs after GameJobsTest, when the program has ended.
 */
public class GameRulesTest
{
    /**
     * One tile in ball units; a position >> 10 divides by 1024 and gives the tile index used in
     * tiles[y][x].
     */
    static final int TILE = 1024;
    static final int HALF = 512;

    @Before
    public void setUp()
    {
        // Phone.start launches only when no program exists yet, otherwise it returns the one left
        // by GameJobsTest.
        Phone.start();
        Minigolf2D.initTables();
        // Timer, power and swing delay start at 0 so that each case begins with no swing under
        // way.
        Minigolf2D.timerStart = 0;
        Minigolf2D.power = 0;
        Minigolf2D.swingDelay = 0;
    }

    /**
     * A map of the given blocks, walls {x1, y1, x2, y2} and objects {type, x, y}.
     */
    static void course(int[][] blocks, int[][] walls, int[][] objects)
    {
        // Block rows keep their six values as given; buildMap puts the type in a tile's high byte
        // and the last value in its low byte.
        Minigolf2D.blocks = new byte[blocks.length][];
        for(int index = 0; index < blocks.length; index++)
        {
            Minigolf2D.blocks[index] = bytes(blocks[index]);
        }
        Minigolf2D.walls = new byte[walls.length][];
        for(int index = 0; index < walls.length; index++)
        {
            // Wall rows get a leading 0 before the two end points, object rows three trailing
            // zeros after type, x and y.
            Minigolf2D.walls[index] = bytes(new int[]{0, walls[index][0], walls[index][1], walls[index][2], walls[index][3]});
        }
        Minigolf2D.objects = new byte[objects.length][];
        for(int index = 0; index < objects.length; index++)
        {
            Minigolf2D.objects[index] = bytes(new int[]{objects[index][0], objects[index][1], objects[index][2], 0, 0, 0});
        }
        // holed is cleared so that a cup from an earlier case does not count.
        Minigolf2D.buildMap();
        Minigolf2D.holed = false;
    }

    static byte[] bytes(int[] values)
    {
        byte[] result = new byte[values.length];
        for(int index = 0; index < values.length; index++)
        {
            // The cast keeps the low eight bits, so values above 127 become negative.
            result[index] = (byte) values[index];
        }
        return result;
    }

    static void flat(int[]... objects)
    {
        // One ground block of type 1 over tiles 2 to 40 with no walls; the cases put the ball near
        // tile 20.
        course(new int[][]{{1, 2, 2, 40, 40, 0}}, new int[0][], objects);
    }

    static void ball(int x, int y, int vx, int vy)
    {
        Minigolf2D.ballPos[0] = x;
        Minigolf2D.ballPos[1] = y;
        // The height comes from the map so the ball starts on the ground, with no vertical speed.
        Minigolf2D.ballPos[2] = Minigolf2D.heightAt(x, y);
        Minigolf2D.ballVel[0] = vx;
        Minigolf2D.ballVel[1] = vy;
        Minigolf2D.ballVel[2] = 0;
    }

    @Test
    public void frictionSlowsTheBallAndSandSlowsItMoreAndStopsTheBounce()
    {
        // One step slows 400 to 396 on type 1 and to 390 on type 6; a ball falling at -2000 from
        // height 100 bounces up at 1000 on type 1 but not at all on type 6.
        int[] types = {1, 6};
        int[] speeds = {396, 390};
        int[] bounces = {1000, 0};
        for(int index = 0; index < 2; index++)
        {
            course(new int[][]{{types[index], 2, 2, 40, 40, 0}}, new int[0][], new int[0][]);
            ball(20 * TILE, 20 * TILE, 400, 0);
            Minigolf2D.stepBall();
            assertEquals(speeds[index], Minigolf2D.ballVel[0]);
            ball(20 * TILE, 20 * TILE, 0, 0);
            Minigolf2D.ballPos[2] = 100;
            Minigolf2D.ballVel[2] = -2000;
            Minigolf2D.stepBall();
            assertEquals(bounces[index], Minigolf2D.ballVel[2]);
        }
    }

    @Test
    public void slopesPullDownhillAndConveyorsPushAlong()
    {
        // Each row is {type, vx, vy} after one step from rest on a patch of that type over tiles
        // 19 to 22: types 2 to 5 pull by 8 along one axis, types 13 to 16 push by 400.
        int[][] cases = {{2, -8, 0}, {3, 0, -8}, {4, 0, 8}, {5, 8, 0}, {13, 400, 0}, {14, 0, 400}, {15, 0, -400}, {16, -400, 0}};
        for(int[] expected : cases)
        {
            course(new int[][]{{1, 2, 2, 40, 40, 0}, {expected[0], 19, 19, 22, 22, 0}}, new int[0][], new int[0][]);
            ball(20 * TILE + HALF, 20 * TILE + HALF, 0, 0);
            Minigolf2D.stepBall();
            assertEquals("type " + expected[0], expected[1], Minigolf2D.ballVel[0]);
            assertEquals("type " + expected[0], expected[2], Minigolf2D.ballVel[1]);
        }
    }

    @Test
    public void wallsBounceAnIncomingBallAndTheirEndsActAsPosts()
    {
        // A wall on x = 10 tiles from y = 10 to 30. A ball 450 units to its right moving left at
        // 300 comes back at 200 to 300 and does not move this step; moving right it goes on. Balls
        // 450 units beyond either end heading at it are turned back as from a post.
        course(new int[][]{{1, 2, 2, 40, 40, 0}}, new int[][]{{10, 10, 10, 30}}, new int[0][]);
        ball(10 * TILE + 450, 20 * TILE, -300, 0);
        Minigolf2D.stepBall();
        assertTrue(Minigolf2D.ballVel[0] > 200 && Minigolf2D.ballVel[0] < 300);
        assertEquals(10 * TILE + 450, Minigolf2D.ballPos[0]);
        ball(10 * TILE + 450, 20 * TILE, 300, 0);
        Minigolf2D.stepBall();
        assertTrue("a ball moving away is left alone", Minigolf2D.ballPos[0] > 10 * TILE + 450);
        ball(10 * TILE, 10 * TILE - 450, 0, 300);
        Minigolf2D.stepBall();
        assertTrue(Minigolf2D.ballVel[1] < -200);
        assertEquals(10 * TILE - 450, Minigolf2D.ballPos[1]);
        ball(10 * TILE, 30 * TILE + 450, 0, -300);
        Minigolf2D.stepBall();
        assertTrue(Minigolf2D.ballVel[1] > 200);
    }

    @Test
    public void waterPutsTheBallBackWhereItLastRested()
    {
        // The ground covers tiles 10 to 20 only; moving 2000 right from 100 units short of tile
        // 20's edge takes the ball off it, and it comes back at rest at lastX and lastY.
        course(new int[][]{{1, 10, 10, 20, 20, 0}}, new int[0][], new int[0][]);
        Minigolf2D.lastX = 15 * TILE;
        Minigolf2D.lastY = 15 * TILE;
        ball(20 * TILE - 100, 15 * TILE, 2000, 0);
        Minigolf2D.stepBall();
        assertArrayEquals(new int[]{15 * TILE, 15 * TILE, 0, 0}, new int[]{Minigolf2D.ballPos[0], Minigolf2D.ballPos[1], Minigolf2D.ballVel[0], Minigolf2D.ballVel[1]});
    }

    @Test
    public void theCupCatchesOnlyASlowBall()
    {
        // Object 27 at tile 20: a ball crossing it at 600 passes in two steps, while one at 100
        // from 200 units off the centre drops in and is hidden.
        flat(new int[]{27, 20, 20});
        ball(20 * TILE + HALF + 600, 20 * TILE + HALF, -600, 0);
        Minigolf2D.stepBall();
        Minigolf2D.stepBall();
        assertFalse(Minigolf2D.holed);
        ball(20 * TILE + HALF + 200, 20 * TILE + HALF, -100, 0);
        Minigolf2D.stepBall();
        assertTrue(Minigolf2D.holed);
        assertTrue(Minigolf2D.ballHidden);
    }

    @Test
    public void thePipeAndTheOpenWindmillCarryTheBallToTheirNextExit()
    {
        // A slow ball into object 38 comes out of the type 39 exit listed after it, at tile (30,
        // 30), not the one at (5, 5) before it, centred in that tile with vertical speed 10000.
        flat(new int[]{39, 5, 5}, new int[]{38, 20, 20}, new int[]{39, 30, 30});
        ball(20 * TILE + HALF + 200, 20 * TILE + HALF, -100, 0);
        Minigolf2D.stepBall();
        assertArrayEquals(new int[]{30 * TILE + HALF, 30 * TILE + HALF, 10000}, new int[]{Minigolf2D.ballPos[0], Minigolf2D.ballPos[1], Minigolf2D.ballVel[2]});
        flat(new int[]{39, 5, 5}, new int[]{37, 10, 20}, new int[]{39, 30, 30});
        // Each row is {windmillAngle, tile row} for object 37 at (10, 20): only angle 100 on row
        // 20 lets the ball through to x = 30 tiles; angle 0, or row 21, sends it back to the right
        // from where it started.
        int[][] tries = {{0, 20}, {100, 21}, {100, 20}};
        for(int[] attempt : tries)
        {
            Minigolf2D.windmillAngle = attempt[0];
            ball(12 * TILE + 50, attempt[1] * TILE + HALF, -400, 0);
            Minigolf2D.stepBall();
            if(attempt[0] == 100 && attempt[1] == 20)
            {
                assertEquals(30 * TILE + HALF, Minigolf2D.ballPos[0]);
            } else
            {
                assertEquals("the gate turns the ball back", 12 * TILE + 50, Minigolf2D.ballPos[0]);
                assertTrue(Minigolf2D.ballVel[0] > 0);
            }
        }
    }

    /**
     * Each hole of the three courses loads with its par, its tee and cup on the ground inside the
     * world bitmap, a flag, and a later exit for each windmill and pipe.
     */
    @Test
    public void everyCourseFileLoadsAPlayableHole()
    {
        // Resources 70 to 96 are 27 holes; par is reset so that a hole which sets none fails the
        // range check.
        for(int resource = 70; resource <= 96; resource++)
        {
            Minigolf2D.par = 0;
            Phone.game.loadCourse(resource);
            Minigolf2D.buildMap();
            String hole = "resource " + resource;
            assertTrue(hole, Minigolf2D.par >= 2 && Minigolf2D.par <= 5);
            // tiles[y][x] >> 8 is the block type; nonzero means there is ground under the tee.
            assertTrue(hole, Minigolf2D.tiles[Minigolf2D.startY >> 10][Minigolf2D.startX >> 10] >> 8 != 0);
            int found = 0;
            for(int index = 0; index < Minigolf2D.objects.length; index++)
            {
                byte[] object = Minigolf2D.objects[index];
                // relX and relY count from the map's origin; (relX + relY) * 8 and (relX - relY) *
                // 4 give the place in the world bitmap that must lie inside worldWidth and
                // worldHeight.
                int relX = object[1] - Minigolf2D.originX;
                int relY = object[2] - Minigolf2D.originY;
                if(object[0] == 26 || object[0] == 27)
                {
                    // Types 26 and 27 set bits 1 and 2, so found reaches 3 only when both are
                    // present.
                    found |= object[0] - 25;
                    assertTrue(hole, Minigolf2D.tiles[object[2]][object[1]] >> 8 != 0);
                    assertTrue(hole, (relX + relY) * 8 >= 0 && (relX + relY) * 8 < Minigolf2D.worldWidth);
                    assertTrue(hole, (relX - relY) * 4 >= 0 && (relX - relY) * 4 < Minigolf2D.worldHeight);
                }
                if(object[0] == 37 || object[0] == 38)
                {
                    boolean exit = false;
                    // A windmill or pipe needs a type 39 exit later in the list.
                    for(int other = index + 1; other < Minigolf2D.objects.length; other++)
                    {
                        exit |= Minigolf2D.objects[other][0] == 39;
                    }
                    assertTrue(hole, exit);
                }
            }
            assertEquals(hole, 3, found);
        }
    }

    @Test
    public void sqrtIsTheFloorOfTheSquareRoot()
    {
        // Negative input gives 0. The first loop checks each value below 70000, then steps by 9973
        // up to 46340 squared, the largest square an int holds; the second loop checks each exact
        // square and the value one below it.
        assertEquals(0, Minigolf2D.sqrt(-5));
        for(long value = 0; value <= 46340L * 46340L; value += value < 70000 ? 1 : 9973)
        {
            assertEquals("value " + value, (long) Math.sqrt((double) value), (long) Minigolf2D.sqrt((int) value));
        }
        for(int root = 1; root <= 46340; root++)
        {
            assertEquals(root, Minigolf2D.sqrt(root * root));
            assertEquals(root - 1, Minigolf2D.sqrt(root * root - 1));
        }
    }

    @Test
    public void buildMapRaisesRampsCutsDiagonalsAndKeepsTheEdges()
    {
        // Type 1 with height 3 over tiles 0 to 6, type 6 then type 8 over 10 to 14, and type 2
        // with height 1 over 20 to 24 by 20 to 22. Tile (3, 3) reads 1 << 8 | 3 = 259 and the type
        // 2 tile at row 21, column 22 reads height 9. Type 8 holds the diagonal, the earlier type
        // 6 stays above it, and below it the tile reads type 1.
        course(new int[][]{{1, 0, 0, 6, 6, 3}, {6, 10, 10, 14, 14, 0}, {8, 10, 10, 14, 14, 0}, {2, 20, 20, 24, 22, 1}}, new int[0][], new int[0][]);
        assertEquals("row 0 is never written", 0, Minigolf2D.tiles[0][3]);
        assertEquals("column 0 is never written", 0, Minigolf2D.tiles[3][0]);
        assertEquals(1 << 8 | 3, Minigolf2D.tiles[3][3]);
        assertEquals(2 << 8 | 9, Minigolf2D.tiles[21][22]);
        assertEquals(8 << 8, Minigolf2D.tiles[11][11]);
        assertEquals("below the diagonal", 1 << 8, Minigolf2D.tiles[12][11]);
        assertEquals("above the diagonal the earlier block stays", 6 << 8, Minigolf2D.tiles[11][12]);
    }

    @Test
    public void recordScoreGivesPointsByParAndFillsTheOpponents()
    {
        // Golfers 0 and 2 in gameMode 1 at hole 1, par 3: 4 strokes give 100 points and 2 give
        // 150. Column 0 holds the hole and column 1 the par, added to row 0 once.
        Minigolf2D game = Phone.game;
        Minigolf2D.scores = new int[10][10];
        Minigolf2D.players = new byte[]{0, 2};
        Minigolf2D.gameMode = 1;
        Minigolf2D.hole = 1;
        Minigolf2D.par = 3;
        game.holeScored = false;
        int[] strokes = {4, 2};
        for(int player = 0; player < 2; player++)
        {
            Minigolf2D.currentPlayer = player;
            Minigolf2D.strokes = strokes[player];
            game.recordScore();
        }
        assertArrayEquals(new int[]{1, 3, 4, 2}, new int[]{Minigolf2D.scores[1][0], Minigolf2D.scores[1][1], Minigolf2D.scores[1][2], Minigolf2D.scores[1][3]});
        assertEquals(100, Minigolf2D.scores[1][6]);
        assertEquals(150, Minigolf2D.scores[1][7]);
        assertEquals("par counts once a hole", 3, Minigolf2D.scores[0][1]);
        for(int opponent = 2; opponent < 4; opponent++)
        {
            // The opponents' columns get 2 to 5 strokes, their bonusPoints, and the same points in
            // the totals row.
            int result = Minigolf2D.scores[1][2 + opponent];
            assertTrue(result >= 2 && result <= 5);
            assertEquals(Minigolf2D.bonusPoints[4 + result - 3], Minigolf2D.scores[1][6 + opponent]);
            assertEquals(Minigolf2D.scores[1][6 + opponent], Minigolf2D.scores[0][6 + opponent]);
        }
        // At hole 2, eight strokes earn 0 points; with holeScored set a second call adds nothing,
        // so row 0 column 2 stays at 4 + 8 = 12.
        Minigolf2D.hole = 2;
        Minigolf2D.currentPlayer = 0;
        Minigolf2D.strokes = 8;
        game.recordScore();
        assertEquals("eight strokes earn nothing", 0, Minigolf2D.scores[2][6]);
        game.holeScored = true;
        game.recordScore();
        assertEquals("a hole already scored is not added twice", 12, Minigolf2D.scores[0][2]);
        game.holeScored = false;
        // In gameMode 2 hole 4 already holds par 4 and 6 strokes; par 3 and 3 strokes at hole 5
        // make the totals 7 and 9.
        Minigolf2D.gameMode = 2;
        Minigolf2D.scores = new int[10][10];
        Minigolf2D.scores[4][2] = 6;
        Minigolf2D.scores[4][1] = 4;
        Minigolf2D.hole = 5;
        Minigolf2D.strokes = 3;
        game.recordScore();
        assertArrayEquals("practice sums the card", new int[]{7, 9}, new int[]{Minigolf2D.scores[0][1], Minigolf2D.scores[0][2]});
    }

    @Test
    public void opponentsTakeTheGolfersNobodyPicked()
    {
        // Picked golfers come first, then the rest in rising order: {2} gives 2, 0, 1, 3 and {3,
        // 0} gives 3, 0, 1, 2.
        Minigolf2D.players = new byte[]{2};
        assertArrayEquals(new int[]{2, 0, 1, 3}, new int[]{Phone.game.characterAt(0), Phone.game.characterAt(1), Phone.game.characterAt(2), Phone.game.characterAt(3)});
        Minigolf2D.players = new byte[]{3, 0};
        assertArrayEquals(new int[]{3, 0, 1, 2}, new int[]{Phone.game.characterAt(0), Phone.game.characterAt(1), Phone.game.characterAt(2), Phone.game.characterAt(3)});
    }

    @Test
    public void aSavedGameComesBackWholeAndIsNotSavedWhenFinishedOrCheated() throws Exception
    {
        Minigolf2D game = Phone.game;
        // The first save, at hole 5 with cheats off, is the one expected back; the saves with hole
        // 9 holed and with cheats on must leave it as it is.
        game.cheatsEnabled = false;
        Minigolf2D.course = 2;
        Minigolf2D.hole = 5;
        Minigolf2D.par = 3;
        Minigolf2D.strokes = 3;
        Minigolf2D.ballMoving = 40;
        Minigolf2D.lastX = 12345;
        Minigolf2D.lastY = 23456;
        Minigolf2D.aimAngle = 700;
        Minigolf2D.currentPlayer = 1;
        Minigolf2D.gameMode = 1;
        Minigolf2D.players = new byte[]{3, 1};
        Minigolf2D.holed = false;
        Minigolf2D.scores = new int[10][10];
        Minigolf2D.scores[3][4] = 321;
        Minigolf2D.scores[0][9] = 40000;
        game.saveGame();
        Minigolf2D.hole = 9;
        Minigolf2D.holed = true;
        game.saveGame();
        game.cheatsEnabled = true;
        Minigolf2D.hole = 1;
        Minigolf2D.holed = false;
        game.saveGame();
        game.cheatsEnabled = false;
        Minigolf2D.course = 1;
        // These fields are overwritten before loading, so matching values can only come from the
        // record.
        Minigolf2D.players = null;
        Minigolf2D.scores = null;
        game.loadSavedGame();
        // The loaded values show only after update has run in state 10, stepped 20 ms at a time
        // for up to one second.
        Minigolf2D.state = 10;
        for(int time = 0; time < 1000 && Minigolf2D.state == 10; time += 20)
        {
            game.update(20, time);
        }
        // Strokes come back as 2 though 3 were saved, and the state as 3; 40000 is above the
        // signed 16-bit range and still comes back whole.
        assertArrayEquals(new int[]{2, 5, 3, 2, 12345, 23456, 700, 1, 1, 3},
                new int[]{Minigolf2D.course, Minigolf2D.hole, Minigolf2D.par, Minigolf2D.strokes, Minigolf2D.ballPos[0], Minigolf2D.ballPos[1], Minigolf2D.aimAngle, Minigolf2D.currentPlayer, Minigolf2D.gameMode, Minigolf2D.state});
        assertArrayEquals(new byte[]{3, 1}, Minigolf2D.players);
        assertEquals(321, Minigolf2D.scores[3][4]);
        assertEquals(40000, Minigolf2D.scores[0][9]);
        assertNull("the save is used once", game.savedGame);
    }

    @Test
    public void textBoxWrapsIntoPagesAndScrollsWithinThem()
    {
        javax.microedition.lcdui.Font font = Minigolf2D.font;
        // wrapText takes the lines per page and a width, pads the last page with null, and leaves
        // a word wider than the width whole on its own line.
        String[][] pages = TextBox.wrapText("aaa bbb ccc ddd eee", 2, font.stringWidth("aaa bbb"), font);
        assertArrayEquals(new String[][]{{"aaa bbb", "ccc ddd"}, {"eee", null}}, pages);
        assertArrayEquals(new String[][]{{"a"}, {"abcdefghijklmnop"}, {"b"}}, TextBox.wrapText("a abcdefghijklmnop b", 1, font.stringWidth("abc"), font));
        // The bounds fit two lines of "aaa bbb" inside the margins, so the text takes two pages;
        // two scrolls down reach page 1 and the end, two up return to page 0.
        TextBox.setBounds(0, 0, font.stringWidth("aaa bbb") + TextBox.margin * 2, font.getHeight() * 2 + TextBox.margin * 2, 0, 1, 0);
        TextBox.setText("aaa bbb ccc ddd eee");
        assertEquals(2, TextBox.content.length);
        assertFalse(TextBox.isAtEnd());
        TextBox.scroll(1);
        TextBox.scroll(1);
        assertEquals(1, TextBox.page);
        assertTrue(TextBox.isAtEnd());
        TextBox.scroll(-1);
        TextBox.scroll(-1);
        assertEquals(0, TextBox.page);
    }

    @Test
    public void formatFillsTheArgumentsAndKeepsTheText()
    {
        // Text 128 takes three arguments; with none the placeholder is kept, and text 117 keeps
        // {1} when only one is given.
        assertEquals("50 points, place 2 in the high scores. x", Resources.format(128, new String[]{"50", "2", "x"}));
        assertEquals("{0}: ", Resources.format(123, null));
        assertEquals("Anna: ", Resources.format(123, new String[]{"Anna"}));
        assertEquals("7 under par: {1} points", Resources.format(117, new String[]{"7"}));
    }

    @Test
    public void highScoresKeepTheFiveBestOfEachCourse()
    {
        // The store is emptied first. getRank enters each score as it ranks it: a tie ranks below
        // the earlier equal score, so the second 500 is 2, and 10 ranks 6, outside the five kept.
        // Once 400 pushes 50 out, a new 100 ranks 6, behind the kept 100.
        Minigolf2D.saveRecord(HighScores.storeName, null);
        int[] scores = {500, 300, 500, 100, 50, 10, 400};
        int[] places = {1, 2, 2, 4, 5, 6, 3};
        for(int index = 0; index < scores.length; index++)
        {
            assertEquals("score " + scores[index], places[index], HighScores.getRank(0, scores[index]));
        }
        assertEquals("each course has its own table", 1, HighScores.getRank(2, 10));
        assertEquals("the fifth place was pushed out", 6, HighScores.getRank(0, 100));
    }

    @Test
    public void theMenuLocksCoursesPerListAndOffersContinueOnlyWithAGame() throws Exception
    {
        // State 26 at 0 puts Continue first and at 1 Tournament. With 34 = 2, 35 = 0, 37 = 0 and
        // 38 = 2, only course 2 is locked in the tournament list and only course 3 in the practice
        // list.
        Settings.setState(26, 0);
        Settings.show(Settings.MAIN);
        assertEquals(Settings.CONTINUE, ((int[]) Phone.get(Settings.class, "entries"))[0]);
        Settings.setState(26, 1);
        Settings.show(Settings.MAIN);
        assertEquals(Settings.TOURNAMENT, ((int[]) Phone.get(Settings.class, "entries"))[0]);
        Settings.setState(34, 2);
        Settings.setState(35, 0);
        Settings.setState(37, 0);
        Settings.setState(38, 2);
        Settings.show(Settings.TOURNAMENT_COURSE);
        assertArrayEquals(new boolean[]{false, true, false}, new boolean[]{Settings.isLocked(1), Settings.isLocked(2), Settings.isLocked(3)});
        Settings.show(Settings.PRACTICE_COURSE);
        assertArrayEquals(new boolean[]{false, false, true}, new boolean[]{Settings.isLocked(1), Settings.isLocked(2), Settings.isLocked(3)});
    }
}
