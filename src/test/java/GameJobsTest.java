import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game, one test each, played in order on one running program as a player plays
 * them: each test starts where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest
{
    /**
     * Key codes pressed one after another during play in j09; after them the game leaves play for
     * state 9 with a message ending in text 125, and states 35 and 38 read 0.
     */
    static final int[] CHEAT = {'7', '8', '6', '3', '2', '6', '4', '6'};

    /**
     * Read afresh at each poll, so the lambdas below always see the game thread's latest state.
     */
    static int state() throws Exception
    {
        return Minigolf2D.state;
    }

    /**
     * Presses fire through messages, cards and tallies until the game reaches a state of play or
     * the given one.
     */
    static void fireUntil(int wanted) throws Exception
    {
        // At most sixty presses, so a state that fire never leaves ends the loop instead of
        // hanging; the method then returns without failing and the caller's next assertion reports
        // it.
        for(int count = 0; count < 60; count++)
        {
            // No press is sent while the state is 10 or 12; the wait's result is ignored, so after
            // ten seconds a stuck state still gets a press.
            Phone.waitFor(() -> state() != 10 && state() != 12);
            // Pressing fire in state 3 would start a swing, so when another state is wanted the
            // loop waits for the game to leave state 3 by itself.
            if(state() == 3 && wanted != 3)
            {
                Phone.waitFor(() -> state() != 3);
            }
            // State 3 also ends the search, reached only after that wait timed out, so fireUntil
            // never presses fire in play and callers check the state they got.
            if(state() == wanted || state() == 3)
            {
                return;
            }
            Phone.press(Phone.FIRE);
        }
    }

    /**
     * getRGB returns the alpha in the top byte; masking it off leaves 0xRRGGBB, so the result
     * compares with a plain colour such as 0xf0c828.
     */
    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void j01StartShowsSplashLogoAndMenu() throws Exception
    {
        // Phone.start launches only once and wipes the stored records first, so every later method
        // reuses this program and begins from an empty store.
        Minigolf2D game = Phone.start();
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "splashStep") == 0));
        Phone.press(Phone.FIRE);
        // The second splash step plays sound 64.
        assertTrue(Phone.waitFor(() -> Phone.getInt(game, "splashStep") == 1));
        assertTrue(Phone.playing(64));
        // The middle row of the canvas's offscreen buffer is sampled in the centre and at both
        // edges: the logo's colour in the centre, black at the edges.
        Image screen = (Image) Phone.get(game.commands, "offscreenBuffer");
        int middle = GameMIDlet.screenHeight / 2;
        assertTrue(Phone.waitFor(() -> pixel(screen, GameMIDlet.screenWidth / 2, middle) == 0xf0c828));
        assertEquals("the logo is centred on a wider screen", 0, pixel(screen, 0, middle));
        assertEquals(0, pixel(screen, GameMIDlet.screenWidth - 1, middle));
        Phone.press(Phone.FIRE);
        // A second fire ends the splash; sound 65 replaces 64 and the main menu lists four
        // entries, with Tournament first because state 26 is 1 and no game is saved.
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(game, "splashing")));
        assertTrue(Phone.waitFor(() -> Phone.playing(65)));
        assertFalse(Phone.playing(64));
        assertEquals(0, Settings.screen);
        assertEquals(1, Settings.getState(26));
        assertArrayEquals(new int[]{Settings.TOURNAMENT, Settings.PRACTICE, Settings.SOUND, Settings.EXIT}, (int[]) Phone.get(Settings.class, "entries"));
    }

    @Test
    public void j02MenuMovesChoosesGoesBackAndSwitchesSound() throws Exception
    {
        Phone.press(Phone.DOWN);
        // selected counts menu rows from 0; UP goes back to the first row before fire opens the
        // players page.
        assertEquals(1, Phone.getInt(Settings.class, "selected"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(Settings.PLAYERS, Phone.getInt(Settings.class, "page"));
        // The right soft key backs out of a page to the main one.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Phone.getInt(Settings.class, "page") == Settings.MAIN));
        // Two downs reach the sound entry: fire sets option 20 to 1 and stops sound 65, a second
        // fire sets it back to 0 and restarts it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.getOption(20) == 1));
        assertFalse(Phone.playing(65));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.playing(65)));
        assertEquals(0, Settings.getOption(20));
        // The cursor goes back to the first row, where j03 expects it.
        Phone.press(Phone.UP, Phone.UP);
    }

    @Test
    public void j03TournamentPicksGolfersSkippingTakenOnes() throws Exception
    {
        // Tournament, then the second row of the players page, which sets option 68 to 2, matching
        // the two golfers picked below.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(2, Settings.getOption(68));
        // On a fresh store the course one row down is locked, so fire leaves the page as it was;
        // one row up starts the game, state 7 on screen 1.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("a locked course cannot be chosen", Settings.TOURNAMENT_COURSE, Phone.getInt(Settings.class, "page"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 7));
        assertEquals(1, Settings.screen);
        // The first player moves right once and takes golfer 1; for the second, selection starts
        // at 0, and RIGHT passes the taken 1 to land on 2, giving players {1, 2}.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Phone.game.pickingPlayer == 1 && !Phone.game.selectionMade));
        assertEquals("the first free golfer is offered", 0, Phone.game.selectedCharacter);
        Phone.press(Phone.RIGHT);
        assertEquals("a taken golfer is skipped", 2, Phone.game.selectedCharacter);
        Phone.press(Phone.FIRE);
        // State 11 shows text 116 filled with "1", and sound 66 replaces 65.
        assertTrue(Phone.waitFor(() -> state() == 11));
        assertArrayEquals(new byte[]{1, 2}, Minigolf2D.players);
        assertEquals(Resources.format(116, new String[]{"1"}), TextBox.text);
        assertTrue(Phone.playing(66));
        assertFalse(Phone.playing(65));
    }

    @Test
    public void j04PlayingAHoleAimsSwingsAndPans() throws Exception
    {
        // Text 89 is the first hole of the first course, by the 89 + 9 * (course - 1) + (hole - 1)
        // pattern j10 also uses.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 9));
        assertTrue(TextBox.text.endsWith(Resources.getText(89)));
        assertFalse("the first hole's text runs over two pages", TextBox.isAtEnd());
        // DOWN and UP page the text box; page counts from 0, and fire from the last page starts
        // play, state 3.
        Phone.press(Phone.DOWN);
        assertTrue(TextBox.isAtEnd());
        Phone.press(Phone.UP);
        assertEquals(0, TextBox.page);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 3));
        int startX = Minigolf2D.ballPos[0];
        // A 700 ms hold swings: strokes turning 1 with ballMoving nonzero shows the shot left, and
        // the ball has rested once ballMoving is 0 and lastX matches its x. 1024 is one map tile
        // in ball units.
        Phone.hold(Phone.FIRE, 700);
        assertTrue(Phone.waitFor(() -> Minigolf2D.strokes == 1 && Minigolf2D.ballMoving != 0));
        assertTrue(Phone.waitFor(() -> Minigolf2D.ballMoving == 0 && Minigolf2D.lastX == Minigolf2D.ballPos[0]));
        assertTrue("the ball rolled along the fairway", Minigolf2D.ballPos[0] > startX + 1024);
        // LEFT turns aimAngle above 0 and key '3' moves camera[0] above 0.
        Phone.hold(Phone.LEFT, 300);
        assertTrue("aim turns", Minigolf2D.aimAngle > 0);
        Phone.hold('3', 300);
        assertTrue("the camera pans", Minigolf2D.camera[0] > 0);
    }

    @Test
    public void j05AfterTheHoleComeResultCardBonusAndTheNextPlayer() throws Exception
    {
        // Each of the two players takes strokes up to eight at hole 1, each press waiting until
        // the ball rests and timerStart is 0.
        for(int player = 0; player < 2; player++)
        {
            fireUntil(3);
            for(int stroke = Minigolf2D.strokes; stroke < 8; stroke++)
            {
                assertTrue(Phone.waitFor(() -> Minigolf2D.ballMoving == 0 && Minigolf2D.timerStart == 0));
                Phone.press(Phone.FIRE);
            }
            // After the eighth stroke state 5 shows text 121 filled with "8" and plays sound 69;
            // state 6 writes 8 strokes, and state 14 shows text 120 before the next player.
            assertTrue(Phone.waitFor(() -> state() == 5));
            assertTrue(TextBox.text.endsWith(Resources.format(121, new String[]{"8"})));
            assertTrue(Phone.playing(69));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(() -> state() == 6));
            // Row 1 of scores is hole 1; columns 2 and 3 hold the two players' strokes, 4 and 5
            // the opponents', and 6 to 9 everyone's points.
            assertEquals(8, Minigolf2D.scores[1][2 + player]);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.waitFor(() -> state() == 14));
            assertEquals(Resources.getText(120), TextBox.text);
            Phone.press(Phone.FIRE);
        }
        // In state 15 each opponent has 2 to 5 strokes and points from bonusPoints at 4 + strokes
        // - 3, so 3 strokes read index 4.
        assertTrue(Phone.waitFor(() -> state() == 15));
        for(int opponent = 2; opponent < 4; opponent++)
        {
            int strokes = Minigolf2D.scores[1][2 + opponent];
            assertTrue(strokes >= 2 && strokes <= 5);
            assertEquals(Minigolf2D.bonusPoints[4 + strokes - 3], Minigolf2D.scores[1][6 + opponent]);
        }
        // The cards lead to hole 2 with the first player to play.
        fireUntil(11);
        assertEquals(2, Minigolf2D.hole);
        assertEquals(0, Minigolf2D.currentPlayer);
    }

    @Test
    public void j06BackSavesAndContinueResumesAlsoAfterARestart() throws Exception
    {
        fireUntil(3);
        // A 400 ms swing, then the right soft key leaves to the menu, which writes savedGameData
        // and puts Continue first.
        Phone.hold(Phone.FIRE, 400);
        assertTrue(Phone.waitFor(() -> Minigolf2D.strokes == 1 && Minigolf2D.ballVel[0] == 0 && Minigolf2D.ballVel[1] == 0));
        int x = Minigolf2D.ballPos[0];
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
        assertNotNull(Minigolf2D.loadRecord("savedGameData"));
        assertEquals(Settings.CONTINUE, ((int[]) Phone.get(Settings.class, "entries"))[0]);
        // Continue returns to play with the ball where it stopped.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.screen == 1));
        assertEquals(3, state());
        assertEquals(x, Minigolf2D.ballPos[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
        // The game's fields are static and outlive a restart in this JVM, so they are cleared
        // here; otherwise the checks below would pass from memory instead of from the record.
        Minigolf2D.ballPos[0] = 0;
        Minigolf2D.hole = 0;
        Minigolf2D.state = 0;
        // Restart destroys the program and launches a new one while the record files under
        // user.home remain; two fires pass the splash and a third picks Continue.
        Phone.restart();
        Phone.waitFor(() -> Phone.getInt(Phone.game, "splashStep") == 0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0 && !(Boolean) Phone.get(Phone.game, "splashing")));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 3));
        // Hole 2, one stroke, the ball's x and both golfers all come back from the record.
        assertEquals(2, Minigolf2D.hole);
        assertEquals(1, Minigolf2D.strokes);
        assertEquals(x, Minigolf2D.ballPos[0]);
        assertArrayEquals(new byte[]{1, 2}, Minigolf2D.players);
    }

    @Test
    public void j07PauseSavesAndLeavesTheGame() throws Exception
    {
        // The save is emptied first so that the check after pauseApp shows the pause itself wrote
        // it.
        Minigolf2D.saveRecord("savedGameData", null);
        // pauseApp, called as the phone would, returns to the menu, saves the game and stops sound
        // 65; startApp starts the sound again.
        MIDletBridge.getMIDletAccess(Phone.game).pauseApp();
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
        assertNotNull(Minigolf2D.loadRecord("savedGameData"));
        assertFalse(Phone.playing(65));
        MIDletBridge.getMIDletAccess(Phone.game).startApp();
        assertTrue(Phone.waitFor(() -> Phone.playing(65)));
    }

    /**
     * Starts from a saved tournament on course 1 whose ninth hole is holed, one player at or under
     * par in total, as the phone's storage would hold it.
     */
    @Test
    public void j08TournamentEndOpensTheNextCourseAndTellsThePlace() throws Exception
    {
        // Bytes 0 and 1 hold course 1 and hole 9.
        byte[] save = new byte[300];
        save[0] = 1;
        save[1] = 9;
        save[2] = 4;
        save[3] = 3;
        save[14] = 1;
        save[15] = 1;
        save[17] = 1;
        save[5] = 26 << 2;
        save[8] = 19 << 2;
        int[] totals = {0, 30, 25, 40, 41, 42, 1500, 700, 600, 500};
        // The score row takes two bytes per column from byte 30, low byte first: 1500 is written
        // as 0xDC then 0x05. Column 1 is par 30 and column 2 the first player's 25, the only total
        // at or under it; columns 6 to 9 hold points.
        for(int column = 0; column < 10; column++)
        {
            save[30 + column * 2] = (byte) totals[column];
            save[31 + column * 2] = (byte) (totals[column] >> 8);
        }
        Minigolf2D.saveRecord("savedGameData", save);
        Phone.restart();
        Phone.waitFor(() -> Phone.getInt(Phone.game, "splashStep") == 0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0 && !(Boolean) Phone.get(Phone.game, "splashing")));
        assertEquals(2, Settings.getState(34));
        Phone.press(Phone.FIRE);
        // fireUntil(16) passes the last cards to the result; player 0 wins without a draw, having
        // the highest points, 1500.
        fireUntil(16);
        assertEquals(0, Phone.getInt(Phone.game, "winnerPlayer"));
        assertFalse((Boolean) Phone.get(Phone.game, "isDraw"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> TextBox.visible));
        // Text 128 gets the 1500 points, place 1 in the high scores and text 124 filled with text
        // 63.
        assertEquals(Resources.format(128, new String[]{"1500", "1", Resources.format(124, new String[]{Resources.getText(63)})}), TextBox.text);
        assertEquals(0, Settings.getState(34));
        assertEquals(0, Settings.getState(37));
        // After the end states 34 and 37 and the first byte of record "l" read 0; closing the
        // message deletes the save, so the menu shows Tournament first again.
        assertEquals(0, Minigolf2D.loadRecord("l")[0]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
        assertNull(Minigolf2D.loadRecord("savedGameData"));
        assertEquals(1, Settings.getState(26));
    }

    @Test
    public void j09CheatsOpenCoursesEndTheHoleAndResetTheBall() throws Exception
    {
        // Four presses from the menu start a game and fireUntil passes its cards to play.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        fireUntil(3);
        assertEquals(3, state());
        Phone.press(CHEAT);
        assertTrue(Phone.waitFor(() -> state() == 9));
        assertTrue(TextBox.text.endsWith(Resources.getText(125)));
        assertEquals(0, Settings.getState(35));
        assertEquals(0, Settings.getState(38));
        // Fire closes the message, a 600 ms swing plays one stroke, then '*' puts the ball back on
        // the tee with strokes 0 and '#' ends the hole as holed.
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.FIRE, 600);
        assertTrue(Phone.waitFor(() -> Minigolf2D.strokes == 1 && Minigolf2D.ballVel[0] == 0 && Minigolf2D.ballVel[1] == 0));
        Phone.press('*');
        assertEquals(Minigolf2D.startX, Minigolf2D.ballPos[0]);
        assertEquals(0, Minigolf2D.strokes);
        Phone.press('#');
        assertTrue(Phone.waitFor(() -> state() == 5));
        assertTrue(Minigolf2D.holed);
        // The remaining cards are passed until the menu shows.
        fireUntil(18);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
    }

    @Test
    public void j10PracticePlaysTheChosenHoleThenReturnsToTheMenu() throws Exception
    {
        // Practice on course 3, hole 3, one player: the text ends with text 89 + 18 + 2 = 109.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 9));
        assertEquals(3, Minigolf2D.course);
        assertEquals(3, Minigolf2D.hole);
        assertTrue(TextBox.text.endsWith(Resources.getText(89 + 2 * 9 + 2)));
        assertEquals(1, Minigolf2D.players.length);
        fireUntil(3);
        assertEquals(3, state());
        // '#' ends the hole; after the result card and state 6, practice goes straight back to the
        // menu with Tournament first.
        Phone.press('#');
        assertTrue(Phone.waitFor(() -> state() == 5));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> state() == 6));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> Settings.screen == 0));
        assertEquals(1, Settings.getState(26));
    }

    @Test
    public void j11ExitEndsTheProgram() throws Exception
    {
        // Three downs reach Exit; the program has ended once the emulator's current MIDlet is
        // another one and running is false.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.game));
        assertFalse((Boolean) Phone.get(Phone.game, "running"));
    }
}
