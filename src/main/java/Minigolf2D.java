/*
 * Runs a mini-golf game mode on an isometric tile course: update advances a state machine held in
 * the static field state, paint draws whichever screen that state names, and the key and command
 * handlers mostly set flags that update reads on the next frame. A hole is loaded in stages by
 * loadHole: loadCourse reads the course bytes into blocks, walls and objects, buildMap fills the
 * tiles grid, and renderTerrain pre-draws the static scenery into one image. During play, stepBall
 * then runs fixed-point ball physics in 50 ms steps. Positions use 1024 units per tile, and each
 * tile packs a height in its low byte and a type in its high byte. The scores grid keeps totals in
 * row 0 and holes 1 to 9 in the rows below it. Progress between visits is kept in record stores
 * through saveGame, loadRecord and saveRecord.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Minigolf2D extends GameMIDlet
    implements GameMode
{
    /**
     * Set when a resumed save says the current player had already holed out, so that recordScore
     * does not add that hole again. The first stage of loadHole clears it.
     */
    boolean holeScored = false;
    /**
     * Next stage loadHole will run; 8 means the hole is ready. update in state 10 calls loadHole
     * once per frame until this reads 8. loadProgress is set to loadStep * 13 after every stage,
     * so stage 8 gives 104, which is above the 100 that paint draws a bar for.
     */
    private int loadStep = 0;
    /**
     * A proportional, plain, small font.
     */
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The layout fields below all come from the screen size in layout. On a 176 by 208 screen,
     * centerX is 88, centerY 104, clubTextTop 63 and clubTextBottom 145. Those last two frame the
     * 50-pixel portrait drawn at the centre during character selection, with 16 pixels to spare on
     * each side.
     */
    static int centerX;
    static int centerY;
    static int clubTextTop;
    static int clubTextBottom;
    static int panelWidth;
    static int panelHeight;
    static int panelMargin = 5;
    static int introBoxWidth;
    static int introBoxHeight;
    static int introBoxY;
    static int messageWidth;
    static int messageHeight;
    static int messageCenterX;
    static int bubbleWidth;
    static int bubbleHeight;
    static int bubbleX;
    static int bubbleY;
    static int messageBoxWidth;
    static int messageBoxHeight;
    static int messageBoxX;
    static int messageBoxY;
    /**
     * Pixel height left for score rows: the screen minus 72 pixels of header, arrows and gaps. On
     * a 208-pixel screen that is 136, which recordScore divides by rowHeight to get the rows per
     * page.
     */
    static int scoreTableHeight;
    static final int rowHeight = font.getHeight();
    static int columnWidth;
    /**
     * Rows and pages of the current paged list. recordScore sets both for the ten-row score card,
     * and layoutBonus later overwrites pageCount for the four-row bonus list, so each paged screen
     * must set them on entry.
     */
    private int rowsPerPage;
    private int pageCount;
    static int scoreArrowX;
    static int scoreArrowY;
    /**
     * One-line pages of text 127 wrapped to the screen width. paintHeader shows page (elapsed /
     * 3000) mod length, so a long title rotates every three seconds.
     */
    private String[][] bonusTitle;
    static final int fontHeight = font.getHeight();
    static final int lineSpacing = fontHeight / 4;
    static int titleX;
    static final int titleY = lineSpacing;
    boolean showClub = true;
    boolean showWinner = false;
    static int portraitX;
    /**
     * Vertical centre of the header portrait: below the title band (lineSpacing, font height,
     * lineSpacing) plus 8 pixels, and 25 more because paintPortrait centres a 50-pixel image on
     * this point.
     */
    static final int portraitY = lineSpacing * 2 + fontHeight + 8 + 25;
    /**
     * Top of the result text box under the header: the title band, the 50-pixel portrait, 16
     * pixels of margin and a 2-pixel border.
     */
    static final int bonusBoxY = fontHeight + lineSpacing * 2 + 50 + 16 + 2;
    static int bonusBoxHeight;
    static int bonusBoxWidth;
    static int bonusListHeight;
    static int bonusArrowX;
    static final int bonusListTop = fontHeight + lineSpacing * 2;
    static int bonusArrowY;
    static int bonusColumnWidth;
    /**
     * The first bonus row sits below the list top by the 12-pixel arrow cell drawn there plus 6
     * pixels of gap.
     */
    static final int bonusRowsTop = bonusListTop + 12 + 6;
    private int bonusRowPadding;
    private int portraitSize;
    private int bonusRowsPerPage;
    static int winnerX;
    static int winnerY;
    private int winnerPlayer;
    private boolean isDraw = false;
    /**
     * x offset of each title letter from the first. Letter i starts after letters 0 to i-1, each
     * of which advances its character width plus 2, matching the +2 width of the letter images.
     */
    private int[] letterOffsets;
    private int titleWidth;
    private Image[] letterImages;
    static final int[] resourceIds = {62, 63, 64};
    private static SoundPlayer soundPlayer;
    /**
     * -1 before and after the splash, 0 while the first image shows, 1 while the logo shows.
     * keyPressed passes keys to setKey only at -1; otherwise a key only sets skipSplash.
     */
    private int splashStep = -1;
    private int splashEndTime = -1;
    private boolean skipSplash;
    private Image splashImage;
    private Image logoImage;
    /**
     * Exit request that checkExit carries out: 0 none, 1 leave without saving, 2 save and then
     * leave. onPause, the back command and the end-of-game states set it.
     */
    private int pendingExit = 0;
    private Command backCommand;
    private Command okCommand;
    private Image backIcon;
    private boolean soundEnabled = true;
    /**
     * Raw bytes of the save record while a resume is pending. loadHole copies them into the game
     * fields and clears this at its last stage; the byte layout is the one saveGame writes.
     */
    byte[] savedGame;
    String saveStoreName = "savedGameData";
    String save3dStoreName = "savedGameData3d";
    /**
     * 1 for the game with character selection, bonus points and a winner screen; 2 for a
     * single-player game that leaves after its score card. activate sets it from Settings option
     * 30.
     */
    static int gameMode;
    static int course;
    private int leaderIndex;
    private int leaderScore;
    private boolean resultsDone = false;
    private boolean showingAward = false;
    /**
     * State that state 17 returns to after it has re-rendered the terrain.
     */
    private int resumeState;
    /**
     * Makes paint add the OK command only on the first score-card frame; state 5 sets it again
     * before it switches to state 6.
     */
    private boolean addOkCommand = true;
    boolean selectionMade = false;
    /**
     * Character shown during selection. It stays between firstFree and lastFree and never lands on
     * a taken one; taken[c] becomes 1 once a player has picked character c.
     */
    int selectedCharacter = 0;
    String characterName;
    int pickingPlayer = 0;
    int firstFree;
    int lastFree;
    int[] taken;
    /**
     * Colour of the rings paintPortrait draws. update switches it for the 300 ms confirmation
     * flash and back again, and prepareWinner sets another value.
     */
    int frameColor = 26175;
    /**
     * Shared page index: the rows of the score card, the rows of the bonus list and, during
     * character selection, the prompt page that paint picks from the clock.
     */
    static int page;
    /**
     * Number of lines the selection prompt may use, 1 or 2; state 12 chooses it from the space
     * above the portrait.
     */
    private int promptLines;
    String[][] promptText;
    /**
     * Character whose portrait frames messages of styles 1 and 2; showMessage picks it.
     */
    private int speakerPortrait;
    /**
     * While above 0, the next paint draws only a loading screen (with a bar if the value is at
     * most 100) and then zeroes it, so each value set during loading shows one frame.
     */
    static int loadProgress;
    /**
     * Time of the last manual camera move; updateCamera waits 500 ms after it before following the
     * ball again. activate sets -500 so that following starts at once.
     */
    static int lastScrollTime;
    // bonus points indexed by 4 + strokes - par
    static final short[] bonusPoints = {500, 300, 200, 150, 120, 100, 80, 30, 20, 10, 5};
    /**
     * True while any visible row of the bonus list is still counting up. paintBonus sets it every
     * frame; state 15 uses it to fast-forward instead of turning the page, and paintHeader uses it
     * to hold back the leader portrait.
     */
    static boolean countingBonus;
    /**
     * 10 by 10 score grid. Row 0 holds the totals and rows 1 to 9 holes 1 to 9. Column 0 is the
     * hole number, column 1 par, 2 to 5 strokes and 6 to 9 bonus points for player slots 0 to 3;
     * slots from players.length upward are the simulated opponents.
     */
    static int[][] scores;
    /**
     * Key flags that setKey sets on presses and releases. The handlers read them on the next
     * update, and clearKeys resets all of them so that each press acts only once.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upLeftPressed;
    private boolean upRightPressed;
    private boolean downLeftPressed;
    private boolean downRightPressed;
    private boolean aimLeft;
    private boolean aimRight;
    /**
     * True while fire is held after a swing has started. The power meter moves only while it is
     * set, and the shot is struck after it clears.
     */
    private static boolean charging;
    private boolean firePressed;
    private boolean anyKey;
    /**
     * The last eight key codes, keeping the low four bits of each, shifted in by keyPressed and
     * compared with a fixed value.
     */
    int cheatCode;
    boolean cheatsEnabled = false;
    private static int now;
    /**
     * Start time reused by several screens. During play a non-zero value means a swing is in
     * progress: the fire press sets it, it drives the power meter, and stepBall zeroes it once the
     * ball is struck.
     */
    static int timerStart;
    final int cellSize;
    /**
     * Set by stepBall when the ball drops into a hole or pipe. It ends the remaining sub-steps of
     * that frame, and paintBall draws nothing while it is set.
     */
    static boolean ballHidden;
    static int strokes;
    static int par;
    /**
     * Seed of a pseudo-random sequence stepped as seed * k + k with a fixed k. It drives the
     * random character in mode 2 and the speaker choice and name prefix in showMessage.
     */
    static int randomSeed = (int) System.currentTimeMillis();
    static int currentPlayer;
    /**
     * Character index from 0 to 3 chosen for each human player; its length is the number of human
     * players.
     */
    static byte[] players;
    /**
     * Windmill blade angle. paintObjects stores it while drawing the windmill, and stepBall reads
     * it to decide whether the gate lets the ball through.
     */
    static int windmillAngle;
    /**
     * Tee position in ball units (tile << 10), read from the course.
     */
    static int startX;
    static int startY;
    /**
     * Course records, all in tile units. A block is type, x1, y1, x2, y2 and base height; a wall
     * is a cached length followed by x1, y1, x2, y2; an object is type, x, y and two more bytes.
     */
    static byte[][] blocks;
    static byte[][] objects;
    static byte[][] walls;
    /**
     * Backswing distance in ball units. paintGolfer sets it to power * 16 while charging; after
     * release stepBall subtracts power * 2 each sub-step and strikes when it reaches 0. Every
     * swing therefore takes 8 sub-steps (four physics steps, 200 ms) whatever the power.
     */
    static int swingDelay;
    /**
     * Pre-rendered static scenery: a 1 by 1 grid holding one image the size of the world. It is
     * set to null when a hole ends, so renderTerrain makes a fresh one.
     */
    static Image[][] backgroundTiles;
    /**
     * Tile offset subtracted before the isometric projection, read from the course as signed
     * bytes.
     */
    static int originX;
    static int originY;
    /**
     * Course grid indexed [row][column]. buildMap writes each cell with its height in the low byte
     * and its tile type in the high byte.
     */
    static short[][] tiles;
    static int mapWidth = 48;
    static int mapHeight = 48;
    /**
     * Pixel size of the pre-rendered image, which also bounds the camera. buildMap sets 320 by 200
     * and raises the height to the screen height when the screen is taller.
     */
    static int worldWidth;
    static int worldHeight;
    /**
     * Aim direction, where 1024 units make a full turn. Every reader masks it with 0x3ff, so it
     * may grow past that range or go negative.
     */
    static int aimAngle;
    /**
     * Shot strength, 0 to 99 while charging, taken from the triangle wave in update.
     */
    static int power;
    static int stepCount;
    /**
     * Spot the ball returns to after it lands on an out-of-play tile. paintGolfer copies the ball
     * position into it whenever the ball rests.
     */
    static int lastX;
    static int lastY;
    static int hole;
    /**
     * Screen position of the ball from the last paintBall, used by updateCamera, so camera moves
     * use the position painted on the previous frame.
     */
    static int ballScreenX;
    static int ballScreenY;
    /**
     * Ball speed from the last step, or 0 below 30. stepBall ORs in 1 while the ball is high in
     * the air, on a slope or pulled by a hole, so a slow ball there still counts as moving.
     */
    static int ballMoving;
    /**
     * Camera scroll in world pixels, x then y. renderTerrain and the last stage of loadHole both
     * reset it.
     */
    static int[] camera = new int[3];
    static int aimSpeed;
    /**
     * Time up to which physics has run. update advances it in 50 ms steps and jumps it to the
     * present when it falls more than 400 ms behind. stepBall adds 500 when the ball drops in,
     * which pauses physics for half a second.
     */
    static int lastStep;
    /**
     * Resource ids looked up by getImage, which indexes this table with the low 16 bits of an
     * image number. Tile types, object types and sprite numbers all index it directly.
     */
    static final int[] imageIds = {-2147483633, -2147483643, -2147483642, -2147483641, -2147483640, -2147483639, -2147483638,
            0, -2147483637, -2147483636, -2147483635, -2147483634, -2147483633, -2147483632, -2147483631, -2147483630,
            -2147483629, 1, 1, 0, 0, -2147483628, -2147483627, -2147483626, 0, -2147483619, -2147483607, 0, -2147483624,
            -2147483623, -2147483622, -2147483621, -2147483618, -2147483619, -2147483619, -2147483620, -2147483619,
            -2147483617, 0, 0, 0, 0, -2147483616, -2147483615, -2147483614, -2147483613, -2147483612, -2147483611,
            -2147483610, -2147483609, -2147483608, -2147483625, -2147483606, -2147483605, -2147483604, -2147483603, 1,
            2, 3, 4, 46, 0, 0, 52, 53, 54, 55, 56, 57, 63, 48, 47, 49, 50, 51};
    /**
     * Decoded images, one slot per entry of imageIds, filled lazily by getImage; setting it to
     * null drops them all.
     */
    static Image[] images;
    /**
     * Current screen: 3 play, 5 hole-end message, 6 score card, 7 character selection, 9 hole
     * intro, 10 loading, 11 player announcement, 12 new-game setup, 13 notice after the key
     * sequence, 14 hole result, 15 bonus tally, 16 winner, 17 terrain redraw, 18 waiting to leave.
     */
    static int state;
    /**
     * Ball position and velocity in ball units, 1024 per tile. Index 2 is height, where 1024 units
     * lift the ball one pixel on screen.
     */
    static int[] ballPos = new int[3];
    static int[] ballVel = new int[3];
    static short[] sine;
    /**
     * Course byte that seeds the noise used to colour off-course cells in drawTiles.
     */
    static int terrainSeed = 1;
    static boolean holed;
    /**
     * sqrtTable[i] holds floor(sqrt(256 * i)), which is 16 times the root of i; sqrt builds on it.
     */
    static short[] sqrtTable;

    /**
     * Stops whatever sound is playing and starts the course music: one resource for course 2,
     * another for every other course.
     */
    private void playGameMusic()
    {
        sound.stop();
        int music;
        if(course == 2)
        {
            music = 67;
        } else
        {
            music = 66;
        }
        sound.playMusic(music, -1);
    }

    private void playMenuMusic()
    {
        sound.playMusic(65, -1);
    }

    /**
     * Drops every cached image. getImage and prepareWinner rebuild images on demand, so after each
     * screen change only the images the new screen asks for are loaded again.
     */
    void releaseImages()
    {
        images = null;
        letterImages = null;
        Resources.release();
    }

    /**
     * Derives every screen-relative position from the screen size; it is called from the
     * constructor.
     */
    private void layout()
    {
        centerX = GameMIDlet.screenWidth / 2;
        centerY = GameMIDlet.screenHeight / 2;
        clubTextTop = centerY - 25 - 16;
        clubTextBottom = centerY + 25 + 16;
        panelWidth = GameMIDlet.screenWidth - 40;
        panelHeight = GameMIDlet.screenHeight - 40;
        introBoxWidth = panelWidth - 1;
        introBoxHeight = panelHeight - 50 - panelMargin * 2;
        introBoxY = 20 + panelHeight - introBoxHeight - 1;
        // Message boxes use most of the screen, 30 pixels narrower and 10 shorter. The bubble
        // loses a further 81 pixels of height: 50 for the portrait, 10 and 5 for margins, and 16
        // for the pointer.
        messageWidth = GameMIDlet.screenWidth - 30;
        messageHeight = GameMIDlet.screenHeight - 10;
        messageCenterX = GameMIDlet.screenWidth / 2;
        bubbleWidth = messageWidth - 10;
        bubbleHeight = messageHeight - 50 - 10 - 5 - 16;
        bubbleX = 20;
        // Puts the bubble's bottom 5 pixels above the bottom of the message area. On a 208-pixel
        // screen messageHeight is 198, bubbleHeight 117 and bubbleY 81.
        bubbleY = 5 + messageHeight - 5 - bubbleHeight;
        messageBoxWidth = bubbleWidth;
        messageBoxHeight = bubbleHeight;
        messageBoxX = bubbleX;
        messageBoxY = bubbleY;
        // Score-card rows start at y 54, and the down arrow sits 6 pixels below the last row.
        scoreTableHeight = GameMIDlet.screenHeight - 36 - 6 - 6 - 12 - 12;
        columnWidth = GameMIDlet.screenWidth / 6;
        scoreArrowX = GameMIDlet.screenWidth / 2;
        scoreArrowY = 54 + scoreTableHeight + 6;
        titleX = GameMIDlet.screenWidth / 2;
        portraitX = GameMIDlet.screenWidth / 2;
        bonusBoxHeight = GameMIDlet.screenHeight - bonusBoxY - 4;
        bonusBoxWidth = GameMIDlet.screenWidth;
        // The bonus list gets the screen height minus the title band, two 12-pixel arrow cells and
        // two 6-pixel gaps.
        bonusListHeight = GameMIDlet.screenHeight - fontHeight - lineSpacing * 2 - 6 - 6 - 12 - 12;
        bonusArrowX = GameMIDlet.screenWidth / 2;
        bonusArrowY = bonusListTop + 12 + 6 + bonusListHeight + 6;
        bonusColumnWidth = GameMIDlet.screenWidth / 3;
        winnerX = GameMIDlet.screenWidth / 2;
        winnerY = GameMIDlet.screenHeight * 3 / 4;
    }

    /**
     * Builds the winner screen's title as one image per character, so that paintWinner can move
     * the letters independently.
     */
    private void prepareWinner(String title, int player)
    {
        resultsDone = false;
        showingAward = false;
        frameColor = 8060872;
        winnerPlayer = player;
        char[] chars = title.toCharArray();
        letterImages = new Image[chars.length];
        for(int index = 0; index < chars.length; index++)
        {
            String letter = String.valueOf(chars[index]);
            // Each letter image is the glyph width plus 2 wide and one font line high. It is
            // pre-filled with the same value paintBackground fills the screen with, so the boxes
            // do not stand out against it.
            letterImages[index] = Image.createImage(font.charWidth(chars[index]) + 2, font.getHeight());
            Graphics graphics = letterImages[index].getGraphics();
            graphics.setColor(52350);
            graphics.fillRect(0, 0, letterImages[index].getWidth(), letterImages[index].getHeight());
            // Four copies, offset diagonally from (3,3) to (0,0) and drawn back to front, give the
            // glyph a stepped shadow with the last colour on top.
            graphics.setColor(16532505);
            graphics.drawString(letter, 3, 3, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16543769);
            graphics.drawString(letter, 2, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16563973);
            graphics.drawString(letter, 1, 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(14875653);
            graphics.drawString(letter, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // paintWinner reads sine, so the tables are filled here.
        initTables();
        titleWidth = font.stringWidth(title);
        letterOffsets = new int[chars.length];
        // Offsets accumulate: for a title whose first two glyphs are 6 and 7 wide, letter 1 sits
        // at 8 and letter 2 at 17.
        for(int index = 1; index < chars.length; index++)
        {
            letterOffsets[index] = letterOffsets[index - 1] + font.charWidth(chars[index - 1]) + 2;
        }
        // Restarts the animation clock that paintWinner reads.
        timerStart = now;
    }

    /**
     * Sweeps the title back and forth and bobs each letter on a sine wave, with the winner's
     * portrait below it unless the result is a draw.
     */
    private void paintWinner(Graphics graphics)
    {
        int elapsed = now - timerStart;
        paintBackground(graphics);
        // elapsed / 16 folded into a triangle wave 0..1023..0, so one full back-and-forth sweep
        // takes 32768 ms.
        int phase = elapsed >> 4 & 0x7ff;
        if(phase > 1023)
        {
            phase = 2048 - phase;
        }
        // left centres the title at phase 512 and moves it either way by the title width minus the
        // screen width. With a 176-pixel screen and a last offset of 300, it runs from -186 at
        // phase 0 through -62 at the centre to 62 at phase 1024.
        int left = ((phase - 512) * (letterOffsets[letterOffsets.length - 1] - GameMIDlet.screenWidth) >> 9) + (GameMIDlet.screenWidth - letterOffsets[letterOffsets.length - 1] >> 1);
        for(int index = 0; index < letterImages.length && letterImages[index] != null; index++)
        {
            int x = left + letterOffsets[index];
            // Each letter's wave phase lags the previous one by 50 table steps. The sine term
            // swings about one font height around a point a quarter of the screen width down.
            int y = GameMIDlet.screenWidth / 4 + (sine[(elapsed >> 1) + index * 50 & 0x3ff] * font.getHeight() >> 10);
            graphics.drawImage(letterImages[index], x, y, 0);
        }
        if(!isDraw)
        {
            paintPortrait(graphics, winnerX, winnerY, winnerPlayer, 2);
        }
    }

    /**
     * Fills the math tables, creates the Back and OK commands from texts 25 and 6, reads the
     * stored flags and lays out the screen.
     */
    public Minigolf2D()
    {
        cellSize = 8;
        soundPlayer = sound;
        initTables();
        backCommand = new Command(Resources.getText(25), Command.BACK, 1);
        backIcon = null;
        okCommand = new Command(Resources.getText(6), Command.OK, 1);
        loadUnlocks();
        layout();
    }

    /**
     * Maps record "l" onto four Settings states in two pairs, 34 with 37 and 35 with 38. A byte
     * equal to 2 sets its pair to 2, any other byte sets it to 0, and a missing record sets all
     * four to 2.
     */
    private void loadUnlocks()
    {
        byte[] data = loadRecord("l");
        if(data == null)
        {
            Settings.setState(34, 2);
            Settings.setState(35, 2);
            Settings.setState(37, 2);
            Settings.setState(38, 2);
        } else
        {
            if(data[0] == 2)
            {
                Settings.setState(34, 2);
                Settings.setState(37, 2);
            } else
            {
                Settings.setState(34, 0);
                Settings.setState(37, 0);
            }
            if(data[1] == 2)
            {
                Settings.setState(35, 2);
                Settings.setState(38, 2);
            } else
            {
                Settings.setState(35, 0);
                Settings.setState(38, 0);
            }
        }
    }

    /**
     * Stores only states 34 and 35, since loadUnlocks derives 37 and 38 from them.
     */
    private void saveUnlocks()
    {
        byte[] data = new byte[2];
        data[0] = (byte) Settings.getState(34);
        data[1] = (byte) Settings.getState(35);
        saveRecord("l", data);
    }

    protected void onStart()
    {
    }

    /**
     * Reads any saved game and sets Settings state 26 to 1 when there is none or to 0 when there
     * is one. It then prefetches the music and effect resources played during a game.
     */
    protected void onLoad()
    {
        loadSavedGame();
        if(savedGame == null)
        {
            Settings.setState(26, 1);
        } else
        {
            Settings.setState(26, 0);
        }
        sound.prefetch(66);
        sound.prefetch(67);
        sound.prefetch(68);
        sound.prefetch(69);
    }

    /**
     * Settings.screen 0 gets the menu music; any other screen gets the course music.
     */
    protected void resumeMusic()
    {
        if(Settings.screen == 0)
        {
            playMenuMusic();
        } else
        {
            playGameMusic();
        }
    }

    /**
     * Requests a saving exit, which checkExit carries out.
     */
    protected void onPause()
    {
        pendingExit = 2;
    }

    protected void onResume()
    {
    }

    protected void loadSavedGame()
    {
        savedGame = loadRecord(saveStoreName);
    }

    /**
     * Writes the game to the save record, except when cheats are enabled or hole 9 has been holed.
     * Layout: 0 course, 1 hole, 2 par, 3 strokes, 4-6 lastX, 7-9 lastY, 10-12 aimAngle (each low
     * byte first), 13 current player, 14 mode, 15 player count, 17 holed flag, then player
     * characters from byte 20 and the 100 scores from byte 30.
     */
    protected void saveGame()
    {
        // Images are released first, even when nothing is saved.
        releaseImages();
        if(cheatsEnabled)
        {
            return;
        }
        if(hole != 9 || !holed)
        {
            byte[] data = new byte[300];
            data[0] = (byte) course;
            data[1] = (byte) hole;
            data[2] = (byte) par;
            // With the ball in flight the stroke is not counted. The position stored is
            // lastX/lastY, the spot the ball was struck from, so a resumed game replays that shot.
            if(ballMoving == 0)
            {
                data[3] = (byte) strokes;
            } else
            {
                data[3] = (byte) (strokes - 1);
            }
            // Example: lastX 0x01A2B3 is stored as 0xB3, 0xA2, 0x01. A 48-tile map in 1024-unit
            // steps stays below 2^24, so three bytes hold it.
            data[4] = (byte) lastX;
            data[5] = (byte) (lastX >> 8);
            data[6] = (byte) (lastX >> 16);
            data[7] = (byte) lastY;
            data[8] = (byte) (lastY >> 8);
            data[9] = (byte) (lastY >> 16);
            data[10] = (byte) aimAngle;
            data[11] = (byte) (aimAngle >> 8);
            data[12] = (byte) (aimAngle >> 16);
            data[13] = (byte) currentPlayer;
            data[14] = (byte) gameMode;
            data[15] = (byte) players.length;
            if(holed)
            {
                data[17] = 1;
            } else
            {
                data[17] = 0;
            }
            for(int index = 0; index < players.length; index++)
            {
                data[index + 20] = players[index];
            }
            for(int row = 0; row < 10; row++)
            {
                for(int column = 0; column < 10; column++)
                {
                    // Score (row, column) goes to bytes 30 + 2 * (row * 10 + column) and the byte
                    // after it, low byte first; scores[0][6] lands at 42 and 43.
                    data[30 + (column + row * 10) * 2] = (byte) scores[row][column];
                    data[31 + (column + row * 10) * 2] = (byte) (scores[row][column] >> 8);
                }
            }
            saveRecord(saveStoreName, data);
        }
    }

    /**
     * Returns record 1 of the named store, or null if the store does not exist or cannot be read.
     * openRecordStore with false does not create a missing store.
     */
    public static byte[] loadRecord(String name)
    {
        byte[] data = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        }
        catch(Exception exception) { }
        return data;
    }

    /**
     * Replaces the named store with a single record holding data; null only deletes the store.
     * Deleting first makes the new record the first one in a fresh store, which RMS numbers 1, the
     * id loadRecord reads. Failures are ignored.
     */
    public static void saveRecord(String name, byte[] data)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch(Exception exception) { }
        if(data != null)
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            }
            catch(Exception exception) { }
        }
    }

    protected void loadSplash()
    {
        splashImage = Resources.loadImage(59, "r");
        logoImage = Resources.loadImage(61, "r");
        sound.prefetch(64);
    }

    protected void releaseSplash()
    {
        splashImage = null;
        logoImage = null;
    }

    /**
     * Steps the two-phase splash and returns false once it has finished. The first image shows for
     * 2 s and the logo for 5 s, and the splash music starts with the logo when Settings option 20
     * is 0. Example: a first call at 1000 ms shows the image until just past 3000 and the logo
     * until just past 8000.
     */
    protected boolean updateSplash(int delta, int time)
    {
        boolean running = true;
        if(splashStep == -1)
        {
            splashEndTime = time + 2000;
            splashStep = 0;
        }
        // A key press sets skipSplash, which ends the current phase on the next call; it is
        // cleared again so the next phase still runs its full time.
        if(splashStep == 0 && (splashEndTime < time || skipSplash))
        {
            splashEndTime = time + 5000;
            splashStep = 1;
            skipSplash = false;
            if(Settings.getOption(20) == 0)
            {
                sound.playMusic(64, -1);
            }
        }
        if(splashStep == 1 && (splashEndTime < time || skipSplash))
        {
            // Resetting to -1 lets keyPressed pass keys to the game again.
            splashStep = -1;
            running = false;
            skipSplash = false;
        }
        return running;
    }

    protected void paintSplash(Graphics graphics)
    {
        if(splashStep == 0)
        {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if(splashImage != null)
            {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else
        if(splashStep == 1)
        {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if(logoImage != null)
            {
                // Centres the logo by hand because it is drawn with a TOP | LEFT anchor.
                int logoX = GameMIDlet.screenWidth - logoImage.getWidth() >> 1;
                graphics.drawImage(logoImage, logoX, GameMIDlet.screenHeight - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Loads a hole in stages, one per call, so that paint can show a progress bar in between.
     * Stage 4 is skipped. A pending savedGame overrides the fresh course values in stages 1 and 3
     * and is used up in stage 7.
     */
    void loadHole()
    {
        switch(loadStep)
        {
        case 0:
            loadStep = 1;
            holeScored = false;
            break;

        case 1:
            releaseImages();
            tiles = null;
            // Takes the saved course and hole early, because stage 2 needs them to pick the course
            // resource.
            if(savedGame != null)
            {
                course = savedGame[0];
                hole = savedGame[1];
                par = savedGame[2];
                currentPlayer = savedGame[8];
                gameMode = savedGame[9];
            }
            swingDelay = 0;
            timerStart = 0;
            holed = false;
            loadStep = 2;
            break;

        case 2:
            releaseImages();
            // Course resource for course c, hole h is 70 + 9c + h - 10: course 1 hole 1 reads 70,
            // and course 2 hole 3 reads 81.
            loadCourse(70 + (hole + course * 9) - 10);
            loadStep = 3;
            break;

        case 3:
            // Runs after loadCourse, which puts the ball on the tee and resets strokes, so the
            // saved position and strokes replace those values.
            if(savedGame != null)
            {
                strokes = savedGame[3];
                // saveGame writes strokes - 1 for a ball in flight, so this keeps the restored
                // count from going below 0.
                if(strokes < 0)
                {
                    strokes = 0;
                }
                lastX = savedGame[4] & 0xff | (savedGame[5] & 0xff) << 8 | savedGame[6] << 16 & 0xff;
                lastY = savedGame[7] & 0xff | (savedGame[8] & 0xff) << 8 | savedGame[9] << 16 & 0xff;
                aimAngle = savedGame[10] & 0xff | (savedGame[11] & 0xff) << 8 | savedGame[12] << 16 & 0xff;
                ballPos[0] = lastX;
                ballPos[1] = lastY;
                currentPlayer = savedGame[13];
                gameMode = savedGame[14];
                players = new byte[savedGame[15]];
                for(int index = 0; index < savedGame[15]; index++)
                {
                    players[index] = savedGame[index + 20];
                }
                // A saved hole that was already holed sets holeScored, so recordScore does not add
                // its strokes and points a second time.
                if(savedGame[17] == 1)
                {
                    holed = true;
                    holeScored = true;
                }
                scores = new int[10][10];
                for(int row = 0; row < 10; row++)
                {
                    for(int column = 0; column < 10; column++)
                    {
                        // Two bytes per score, low byte first, the reverse of saveGame; scores
                        // read back as values from 0 to 65535.
                        scores[row][column] = savedGame[30 + (column + row * 10) * 2] & 0xff
                                | (savedGame[31 + (column + row * 10) * 2] & 0xff) << 8;
                    }
                }
            }
            loadStep = 5;
            break;

        case 5:
            buildMap();
            loadStep = 6;
            break;

        case 6:
            renderTerrain();
            loadStep = 7;
            break;

        case 7:
            // Moves the camera to the map corner and the physics clock to 0, which update then
            // jumps to the present. ballMoving 1 keeps the aim line and rest tracking off until
            // the first physics step measures the real speed.
            camera[0] = 0;
            camera[1] = 0;
            lastStep = 0;
            stepCount = 0;
            ballMoving = 1;
            commands.add(backCommand, backIcon);
            // A resumed game goes straight to play. Otherwise a game with several players first
            // names the current player (state 11, then the hole intro), and a single player goes
            // straight to the hole intro, text 89 + 9c + h - 10 (state 9).
            if(savedGame != null)
            {
                savedGame = null;
                timerStart = 0;
                state = 3;
            } else
            if(players.length > 1)
            {
                showMessage(0, Resources.format(116, new String[]{String.valueOf(currentPlayer + 1)}));
                state = 11;
            } else
            {
                showMessage(2, Resources.getText(89 + course * 9 + hole - 10));
                state = 9;
            }
            releaseImages();
            loadStep = 8;
            break;

        default:
            break;
        }
        // Stage 8 gives 104, which paint draws as a plain loading screen without a bar.
        loadProgress = loadStep * 13;
    }

    /**
     * Handles the message box keys: up scrolls back, down or fire scrolls forward, and at the end
     * down or fire closes the box and returns true. Keys are cleared after each action, so one
     * press moves one step.
     */
    boolean scrollMessage()
    {
        if(upPressed)
        {
            TextBox.scroll(-1);
            clearKeys();
        }
        if(downPressed)
        {
            if(TextBox.isAtEnd())
            {
                TextBox.close();
                clearKeys();
                return true;
            }
            TextBox.scroll(1);
            clearKeys();
        }
        if(firePressed)
        {
            if(TextBox.isAtEnd())
            {
                TextBox.close();
                clearKeys();
                return true;
            }
            TextBox.scroll(1);
            clearKeys();
        }
        return false;
    }

    /**
     * Advances the current state by one frame. Play (state 3) runs physics in fixed 50 ms steps.
     * The other states mostly wait for keys, then set up the next screen, switch to it and release
     * the cached images.
     */
    public void update(int delta, int time)
    {
        now = time;
        // A gap of more than 400 ms, such as a pause or a load, is dropped rather than replayed:
        // lastStep jumps to now. At most eight catch-up steps therefore run in one frame.
        if(time - lastStep > 400)
        {
            lastStep = time;
        }
        switch(state)
        {
        case 3:
            // physics runs in fixed 50 ms steps
            while(lastStep < time)
            {
                lastStep += 50;
                updateCamera();
                if(aimLeft)
                {
                    aimAngle += aimSpeed;
                    if(aimSpeed < 30)
                    {
                        aimSpeed++;
                    }
                } else
                if(aimRight)
                {
                    aimAngle -= aimSpeed;
                    if(aimSpeed < 30)
                    {
                        aimSpeed++;
                    }
                } else
                {
                    aimSpeed = 0;
                }
                if(charging)
                {
                    // Power follows a triangle wave on the time since the press: elapsed / 3 is
                    // folded into 0..1023..0 over 6144 ms and scaled to 0..99. After 1536 ms the
                    // phase is 512 and power is 50.
                    int phase = (now - timerStart) / 3 & 0x7ff;
                    if(phase > 1023)
                    {
                        phase = 2047 - phase;
                    }
                    power = 100 * phase >> 10;
                }
                // Two ball sub-steps run per 50 ms step, cut short when the ball drops into a hole
                // or pipe.
                int steps = 2;
                ballHidden = false;
                int step = 0;
                while(step < steps && !ballHidden)
                {
                    // The hole ends when the ball is holed or, in mode 1, once more than 7 strokes
                    // have been taken and the ball has stopped; otherwise the ball steps.
                    if(!holed && (gameMode != 1 || strokes <= 7 || ballMoving != 0))
                    {
                        stepBall();
                        step++;
                        continue;
                    }
                    ballMoving = 0;
                    recordScore();
                    if(Settings.getOption(20) == 0)
                    {
                        sound.stop();
                        if(strokes <= par)
                        {
                            sound.playEffect(68, 1);
                        } else
                        {
                            sound.playEffect(69, 1);
                        }
                    }
                    // Characters 1 and 2 read message texts 7 ids later than the other characters
                    // do.
                    int offset = 0;
                    String message = null;
                    if(players[currentPlayer] == 1 || players[currentPlayer] == 2)
                    {
                        offset = 7;
                    }
                    int diff = strokes - par;
                    int textId;
                    // Text by result: 70 for a hole in one, 71 with the count for two or three
                    // under par, 72 one under, 73 par, 74 one over, 75 two over, and 76 for
                    // anything else, including four or more under without a hole in one.
                    if(strokes == 1)
                    {
                        textId = 70;
                    } else
                    if(diff != -3 && diff != -2)
                    {
                        if(diff == -1)
                        {
                            textId = 72;
                        } else
                        if(diff == 0)
                        {
                            textId = 73;
                        } else
                        if(diff == 1)
                        {
                            textId = 74;
                        } else
                        if(diff == 2)
                        {
                            textId = 75;
                        } else
                        {
                            textId = 76;
                        }
                    } else
                    {
                        textId = 71;
                        message = Resources.format(textId + offset, new String[]{String.valueOf(-diff)});
                    }
                    // Running out of strokes replaces the result with text 121 naming 8 strokes.
                    if(!holed && strokes > 7)
                    {
                        message = Resources.format(121, new String[]{"8"});
                    }
                    if(message == null)
                    {
                        message = Resources.getText(textId + offset);
                    }
                    showMessage(2, message);
                    state = 5;
                    releaseImages();
                    // Returning drops the remaining steps of this frame; physics resumes with the
                    // next hole.
                    return;
                }
            }
            break;

        case 5:
            if(scrollMessage())
            {
                commands.remove(backCommand);
                state = 6;
                releaseImages();
                clearKeys();
                addOkCommand = true;
            }
            break;

        // The OK command is added again every frame. Up and down turn the pages of the card. Going
        // past the last page does what the OK command does in commandAction: mode 1 moves to the
        // hole result, and mode 2 marks that no game is saved and leaves.
        case 6:
            commands.remove(backCommand);
            commands.add(okCommand, null);
            if(upPressed)
            {
                if(page > 0)
                {
                    page--;
                }
                clearKeys();
            }
            if(downPressed || firePressed)
            {
                if(page + 1 < pageCount)
                {
                    page++;
                    clearKeys();
                } else
                {
                    playGameMusic();
                    backgroundTiles = null;
                    commands.remove(okCommand);
                    tiles = null;
                    switch(gameMode)
                    {
                    case 1:
                        prepareHoleResult();
                        prepareBonusTitle();
                        state = 14;
                        releaseImages();
                        clearKeys();
                        break;

                    case 2:
                        Settings.setState(26, 1);
                        state = 18;
                        pendingExit = 1;
                        releaseImages();
                        clearKeys();
                        break;

                    default:
                        break;
                    }
                }
            }
            return;

        // After a pick, the portrait frame flashes for 300 ms. Then either the next player picks
        // from the characters still free or, once every player has picked, loading starts.
        case 7:
            if(selectionMade)
            {
                if(time - timerStart > 300)
                {
                    selectionMade = false;
                    frameColor = 26175;
                    if(pickingPlayer < players.length)
                    {
                        firstFree = 0;
                        lastFree = 0;
                        boolean found = false;
                        // firstFree and lastFree bound the free characters: with characters 0 and
                        // 2 taken, they are 1 and 3.
                        for(int index = 0; index < 4; index++)
                        {
                            if(taken[index] == 0)
                            {
                                lastFree = index;
                                if(!found)
                                {
                                    firstFree = index;
                                    found = true;
                                }
                            }
                        }
                        selectedCharacter = firstFree;
                        promptText = TextBox.wrapText(Resources.format(84, new String[]{String.valueOf(pickingPlayer + 1)}),
                                promptLines, GameMIDlet.screenWidth, font);
                        page = 0;
                        timerStart = time;
                    } else
                    {
                        commands.remove(okCommand);
                        clearKeys();
                        playGameMusic();
                        state = 10;
                        releaseImages();
                    }
                }
                clearKeys();
            }
            if(!selectionMade)
            {
                // The scan skips taken characters and always stops, because firstFree and lastFree
                // are themselves free. With character 1 taken, moving left from 2 lands on 0.
                if(leftPressed)
                {
                    if(selectedCharacter > firstFree)
                    {
                        while(taken[--selectedCharacter] != 0) { }
                        characterName = null;
                    }
                    clearKeys();
                }
                if(rightPressed)
                {
                    if(selectedCharacter < lastFree)
                    {
                        while(taken[++selectedCharacter] != 0) { }
                        characterName = null;
                    }
                    clearKeys();
                }
                // Fire gives the character to the player who is picking and starts the flash.
                if(firePressed)
                {
                    players[pickingPlayer] = (byte) selectedCharacter;
                    taken[selectedCharacter] = 1;
                    pickingPlayer++;
                    frameColor = 16777215;
                    selectionMade = true;
                    timerStart = time;
                    characterName = null;
                    clearKeys();
                }
            }
            break;

        // Closing the hole intro starts play. lastStep 0 lets the next update jump the physics
        // clock to the present, and timerStart 0 means no swing is pending.
        case 9:
            if(scrollMessage())
            {
                lastStep = 0;
                state = 3;
                timerStart = 0;
                releaseImages();
                clearKeys();
            }
            break;

        // If loadStep is still 8 from the previous hole, the first frame only rewinds it to 0 and
        // loading starts on the next frame. The last stage of loadHole sets the next state itself.
        case 10:
            if(loadStep != 8)
            {
                loadHole();
                break;
            }
            clearKeys();
            loadStep = 0;
            break;

        case 11:
            if(scrollMessage())
            {
                lastStep = time;
                timerStart = 0;
                showMessage(2, Resources.getText(89 + course * 9 + hole - 10));
                state = 9;
                releaseImages();
                clearKeys();
            }
            break;

        // Starts a new game. Mode 1 takes the player count from Settings option 68, preloads the
        // four portraits while updating the bar, and opens character selection. Mode 2 gives a
        // single player a random character. In both modes the score grid starts empty.
        case 12:
            commands.remove(backCommand);
            backgroundTiles = null;
            images = null;
            savedGame = null;
            switch(gameMode)
            {
            case 1:
                {
                    hole = 1;
                    players = new byte[Settings.getOption(68)];
                    currentPlayer = 0;
                    getImage(56);
                    loadProgress = 20;
                    flushScreen();
                    getImage(57);
                    loadProgress = 60;
                    flushScreen();
                    getImage(58);
                    getImage(59);
                    loadProgress = 80;
                    flushScreen();
                    getImage(56);
                    loadProgress = 100;
                    flushScreen();
                    selectedCharacter = 0;
                    firstFree = 0;
                    lastFree = 3;
                    pickingPlayer = 0;
                    selectionMade = false;
                    taken = new int[4];
                    // The prompt gets two lines only if the space above the portrait, less a
                    // 16-pixel margin, holds more than one font line.
                    if((clubTextTop - 16) / font.getHeight() > 1)
                    {
                        promptLines = 2;
                    } else
                    {
                        promptLines = 1;
                    }
                    promptText = TextBox.wrapText(Resources.format(84, new String[]{String.valueOf(pickingPlayer + 1)}),
                            promptLines, GameMIDlet.screenWidth, font);
                    page = 0;
                    timerStart = now;
                    state = 7;
                    commands.add(okCommand, null);
                    break;
                }

            case 2:
                players = new byte[1];
                // One step of the pseudo-random sequence; bits 10 and 11 of the new seed pick a
                // character from 0 to 3.
                players[0] = (byte) ((randomSeed = -1644122275 * randomSeed - 1644122275) >> 10 & 3);
                currentPlayer = 0;
                state = 10;
                playGameMusic();
                break;

            default:
                break;
            }
            scores = new int[10][10];
            releaseImages();
            clearKeys();
            break;

        // Shown after the key sequence. With cheats enabled the four Settings states are cleared
        // to 0; otherwise they are restored from the record.
        case 13:
            {
                String message;
                if(cheatsEnabled)
                {
                    message = Resources.getText(125);
                    Settings.setState(34, 0);
                    Settings.setState(37, 0);
                    Settings.setState(35, 0);
                    Settings.setState(38, 0);
                } else
                {
                    message = Resources.getText(126);
                    loadUnlocks();
                }
                showMessage(2, message);
                state = 9;
                releaseImages();
                break;
            }

        // After the hole result, the next human player plays the same hole, which state 10
        // reloads. After the last player the bonus tally for all four slots starts.
        case 14:
            if(scrollMessage())
            {
                if(currentPlayer + 1 < players.length)
                {
                    currentPlayer++;
                    state = 10;
                    releaseImages();
                    clearKeys();
                    break;
                }
                currentPlayer = 0;
                layoutBonus();
                prepareBonusTitle();
                state = 15;
                releaseImages();
                clearKeys();
            }
            break;

        case 15:
            {
                if(upPressed)
                {
                    if(page > 0)
                    {
                        page--;
                    }
                    clearKeys();
                }
                // Down or fire while points are still counting fast-forwards. Moving timerStart
                // back 10 s adds 625 to the count, more than the 500 maximum, so every row
                // finishes at once.
                if(!downPressed && !firePressed)
                {
                    break;
                }
                if(countingBonus)
                {
                    timerStart -= 10000;
                    clearKeys();
                    break;
                }
                if(page + 1 < pageCount)
                {
                    page++;
                    clearKeys();
                    break;
                }
                // Later pages come first, then the next hole, and after hole 9 the winner screen.
                if(hole < 9)
                {
                    hole++;
                    state = 10;
                    releaseImages();
                    clearKeys();
                    break;
                }
                // Finds the highest bonus total over all four slots. >= lets a later equal total
                // take the lead, and previousBest keeps the old best, so a tie at the top leaves
                // previousBest equal to best. Totals 300, 500, 500, 200 give a draw; 600, 500, 500
                // do not.
                int best = 0;
                int previousBest = 0;
                int bestIndex = 0;
                for(int index = 0; index < 4; index++)
                {
                    if(scores[0][6 + index] >= best)
                    {
                        previousBest = best;
                        best = scores[0][6 + index];
                        bestIndex = index;
                    }
                }
                String scoreText = String.valueOf(best);
                String title;
                if(previousBest == best)
                {
                    isDraw = true;
                    title = Resources.format(129, new String[]{scoreText});
                } else
                {
                    isDraw = false;
                    String name = Resources.getText(85 + characterAt(bestIndex));
                    title = Resources.format(122, new String[]{name, scoreText});
                }
                releaseImages();
                prepareWinner(title, characterAt(bestIndex));
                state = 16;
                commands.add(okCommand, null);
                clearKeys();
                break;
            }

        // The first fire on the winner screen checks for rewards. If there are any, a message box
        // opens and closing it ends the game; otherwise the game ends at once. Ending deletes the
        // save record, sets Settings state 26 to 1 and leaves through checkExit.
        case 16:
            if(firePressed || upPressed || downPressed)
            {
                if(showingAward && scrollMessage())
                {
                    resultsDone = true;
                }
                if(!resultsDone && !showingAward && firePressed)
                {
                    String text = "";
                    boolean unlocked = false;
                    boolean ranked = false;
                    if(!cheatsEnabled)
                    {
                        boolean beatPar = false;
                        // beatPar is true if any human player's total strokes are at or under the
                        // total par.
                        for(int index = 0; index < players.length; index++)
                        {
                            if(scores[0][1] >= scores[0][2 + index])
                            {
                                beatPar = true;
                            }
                        }
                        // Only courses below 3 qualify, reading state 34 + course - 1 (34 for
                        // course 1, 35 for course 2). The change happens once, while that state
                        // still reads 2, and saveUnlocks writes it to the record.
                        if(course < 3 && beatPar && Settings.getState(34 + course - 1) == 2)
                        {
                            Settings.setState(34 + course - 1, 0);
                            Settings.setState(37 + course - 1, 0);
                            text = Resources.format(124, new String[]{Resources.getText(63 + course - 1)});
                            unlocked = true;
                            saveUnlocks();
                        }
                        int bestScore = 0;
                        for(int index = 0; index < players.length; index++)
                        {
                            if(scores[0][6 + index] > bestScore)
                            {
                                bestScore = scores[0][6 + index];
                            }
                        }
                        // HighScores.getRank receives course - 1 and the best bonus total among
                        // the human players. A rank below 6 makes the message text 128, with the
                        // score, the rank and any unlock text.
                        int rank = HighScores.getRank(course - 1, bestScore);
                        if(rank < 6)
                        {
                            ranked = true;
                            text = Resources.format(128, new String[]{String.valueOf(bestScore), String.valueOf(rank), text});
                        }
                        if(!unlocked && !ranked)
                        {
                            resultsDone = true;
                        } else
                        {
                            TextBox.setBounds(15, 5, messageWidth, messageHeight, 255, Graphics.HCENTER, 2513222);
                            TextBox.setText(text);
                            showingAward = true;
                        }
                    } else
                    {
                        resultsDone = true;
                    }
                    commands.remove(okCommand);
                }
                clearKeys();
            }
            if(resultsDone)
            {
                pendingExit = 1;
                state = 18;
                saveRecord(saveStoreName, null);
                Settings.setState(26, 1);
                releaseImages();
            }
            break;

        // Re-renders the terrain between two progress frames, then returns to the state saved in
        // resumeState.
        case 17:
            loadProgress = 50;
            flushScreen();
            renderTerrain();
            loadProgress = 110;
            flushScreen();
            state = resumeState;
            break;

        default:
            break;
        }
    }

    /**
     * Enters the finished hole in the score grid and picks the score-card page that shows it.
     * Strokes and par are entered in every mode. Mode 2 then recomputes its totals from the hole
     * rows; mode 1 adds bonus points and, after the last human player, makes up results for the
     * remaining slots.
     */
    void recordScore()
    {
        int player = currentPlayer;
        // Rows per page are as many as fit scoreTableHeight, at most 10, and the page count rounds
        // up: 4 rows per page give 3 pages.
        rowsPerPage = scoreTableHeight / rowHeight;
        if(rowsPerPage > 10)
        {
            rowsPerPage = 10;
        }
        pageCount = 10 / rowsPerPage;
        if(10 % rowsPerPage != 0)
        {
            pageCount++;
        }
        // Hole h is row h - 1, so it is on page (h - 1) / rowsPerPage. With 4 rows per page, hole
        // 4 stays on page 0 and hole 5 goes to page 1.
        page = hole / rowsPerPage;
        if(hole % rowsPerPage == 0 && page > 0)
        {
            page--;
        }
        if(!holeScored)
        {
            int[] holeRow = scores[hole];
            int[] totals = scores[0];
            // The opponents' seed comes from the physics clock in 1024 ms units, so their results
            // vary from hole to hole.
            int seed = -1644122275 * (lastStep >> 10) - 1644122275;
            for(int row = 1; row < scores.length; row++)
            {
                scores[row][0] = row;
            }
            holeRow[1] = par;
            holeRow[2 + player] = strokes;
            totals[2 + player] += strokes;
            // Par is added to the total only once per hole, on the first player's turn.
            if(currentPlayer == 0)
            {
                totals[1] += par;
            }
            int strokeTotal = 0;
            int parTotal = 0;
            if(gameMode == 2)
            {
                for(int row = 1; row <= 9; row++)
                {
                    strokeTotal += scores[row][2 + player];
                    parTotal += scores[row][1];
                }
                totals[2 + player] = strokeTotal;
                totals[1] = parTotal;
            } else
            {
                short points = 0;
                // A hole abandoned at 8 strokes scores no points.
                if(strokes < 8)
                {
                    points = bonusPoints[4 + strokes - par];
                }
                holeRow[6 + player] = points;
                totals[6 + player] += points;
                // Each opponent scores par plus (r mod (par + 1)) - par / 2, where r is made
                // non-negative by the unsigned shift. On par 3 that is 2 to 5 strokes, worth 150
                // down to 80 points; on par 4 it is 2 to 6 strokes.
                if(player == players.length - 1)
                {
                    // the remaining opponents get pseudo-random results
                    for(int other = player + 1; other < 4; other++)
                    {
                        seed = -1644122275 * seed - 1644122275 + strokes;
                        int result = par + ((seed >>> 10) % (par + 1) - (par >> 1));
                        short otherPoints = bonusPoints[4 + result - par];
                        holeRow[2 + other] = result;
                        holeRow[6 + other] = otherPoints;
                        totals[2 + other] += result;
                        totals[6 + other] += otherPoints;
                    }
                }
            }
        }
        clearKeys();
    }

    /**
     * Scrolls the view so the ball stays in the middle half of the screen. A moving ball pushes
     * the camera exactly as far as it has left that area. A resting ball lets the diagonal keys
     * scroll 10 pixels per step and, 500 ms after the last such key, eases back 10 pixels per
     * step. The result is clamped to the world image.
     */
    void updateCamera()
    {
        int left = GameMIDlet.screenWidth >> 2;
        int right = GameMIDlet.screenWidth * 3 >> 2;
        int top = GameMIDlet.screenHeight >> 2;
        int bottom = GameMIDlet.screenHeight * 3 >> 2;
        int cameraX = camera[0];
        int cameraY = camera[1];
        if(ballMoving == 0)
        {
            if(upLeftPressed)
            {
                cameraX -= 10;
                cameraY -= 10;
                lastScrollTime = now;
            } else
            if(upRightPressed)
            {
                cameraX += 10;
                cameraY -= 10;
                lastScrollTime = now;
            } else
            if(downLeftPressed)
            {
                cameraX -= 10;
                cameraY += 10;
                lastScrollTime = now;
            } else
            if(downRightPressed)
            {
                cameraX += 10;
                cameraY += 10;
                lastScrollTime = now;
            } else
            if(lastScrollTime + 500 < now)
            {
                if(ballScreenX > right)
                {
                    cameraX += 10;
                }
                if(ballScreenY > bottom)
                {
                    cameraY += 10;
                }
                if(ballScreenX < left)
                {
                    cameraX -= 10;
                }
                if(ballScreenY < top)
                {
                    cameraY -= 10;
                }
            }
        } else
        {
            // Example on a 176-pixel screen: the middle area spans 44 to 132, so a moving ball
            // drawn at 150 moves the camera 18 pixels right.
            if(ballScreenX > right)
            {
                cameraX += ballScreenX - right;
            }
            if(ballScreenY > bottom)
            {
                cameraY += ballScreenY - bottom;
            }
            if(ballScreenX < left)
            {
                cameraX -= left - ballScreenX;
            }
            if(ballScreenY < top)
            {
                cameraY -= top - ballScreenY;
            }
        }
        if(cameraX < 0)
        {
            cameraX = 0;
        }
        if(cameraY < 0)
        {
            cameraY = 0;
        }
        if(cameraX > worldWidth - GameMIDlet.screenWidth)
        {
            cameraX = worldWidth - GameMIDlet.screenWidth;
        }
        if(cameraY > worldHeight - GameMIDlet.screenHeight)
        {
            cameraY = worldHeight - GameMIDlet.screenHeight;
        }
        camera[0] = cameraX;
        camera[1] = cameraY;
    }

    /**
     * Applies Settings option 20 (0 means sound on) to the player, and restarts the menu music
     * when sound has just been turned on.
     */
    protected void updateSound()
    {
        boolean wasEnabled = soundEnabled;
        soundEnabled = Settings.getOption(20) == 0;
        sound.setEnabled(soundEnabled);
        if(!wasEnabled && soundEnabled)
        {
            playMenuMusic();
        }
    }

    /**
     * Entering the mode either continues a game (Settings option 27 equal to 1) or starts a new
     * one. Continuing restarts the course music, gives TextBox its current bounds and text again,
     * and reloads the hole when a save was read. A new game takes mode, course and hole from
     * options 30, 33 and 40 and opens setup. In both cases the save record is then deleted, so the
     * save lives only in savedGame until saveGame writes it again.
     */
    public void activate()
    {
        System.out.println("modeactivated");
        lastScrollTime = -500;
        clearKeys();
        pendingExit = 0;
        TextBox.content = null;
        lastStep = 0;
        if(Settings.getOption(27) == 1)
        {
            playGameMusic();
            if(TextBox.visible)
            {
                TextBox.setBounds(TextBox.x, TextBox.y, TextBox.width, TextBox.height, TextBox.alpha, TextBox.style, TextBox.color);
                TextBox.setText(TextBox.text);
            }
            releaseImages();
            if(savedGame != null)
            {
                state = 10;
            }
        } else
        {
            savedGame = null;
            gameMode = Settings.getOption(30);
            course = Settings.getOption(33);
            hole = Settings.getOption(40);
            state = 12;
            releaseImages();
            Settings.setState(26, 0);
            saveRecord(save3dStoreName, null);
        }
        commands.add(backCommand, null);
        Settings.setState(26, 0);
        saveRecord(saveStoreName, null);
    }

    /**
     * Carries out the exit in pendingExit and then clears the request. 1 switches to the menu
     * music and leaves with exitMode(1). 2 does the same with exitMode(2), but first saves the
     * game unless character selection is still open.
     */
    public void checkExit()
    {
        switch(pendingExit)
        {
        case 1:
            sound.stop();
            playMenuMusic();
            releaseImages();
            commands.remove(backCommand);
            modes.exitMode(1);
            updateSound();
            break;

        case 2:
            sound.stop();
            playMenuMusic();
            releaseImages();
            commands.remove(backCommand);
            if(state != 7)
            {
                saveGame();
            }
            modes.exitMode(2);
            updateSound();
            break;

        default:
            break;
        }
        pendingExit = 0;
    }

    /**
     * Draws the play screen in depth order: pre-rendered terrain, ramp stripes, animated objects,
     * then the ball and the golfer. Nothing is drawn until renderTerrain has made the background
     * image.
     */
    void paintCourse(Graphics graphics)
    {
        if(sqrtTable == null)
        {
            initTables();
        }
        if(backgroundTiles != null)
        {
            paintTerrain(graphics);
            paintRamps(graphics);
            paintObjects(0, graphics);
            if(ballMoving == 0)
            {
                // Angles run 1024 per turn, so 128 to 640 is a half-turn; within it the ball is
                // drawn first and the golfer over it.
                int angle = aimAngle & 0x3ff;
                // draw order depends on which way the golfer faces
                if(angle > 128 && angle < 640)
                {
                    paintBall(graphics);
                    paintGolfer(graphics);
                } else
                {
                    paintGolfer(graphics);
                    paintBall(graphics);
                }
            } else
            {
                paintBall(graphics);
                paintGolfer(graphics);
            }
        }
    }

    /**
     * Draws the screen for the current state, or a single loading frame when loadProgress is set.
     */
    public void paint(Graphics graphics, boolean full)
    {
        int time = now;
        if(loadProgress > 0)
        {
            int barHeight = 10;
            if(barHeight > GameMIDlet.screenHeight >> 3)
            {
                barHeight = GameMIDlet.screenHeight >> 3;
            }
            int barY = GameMIDlet.screenHeight - barHeight >> 1;
            graphics.setColor(52350);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            // Example on a 176-pixel screen: the bar starts at x 22 and is 132 wide, so progress
            // 39 fills 51 pixels.
            if(loadProgress <= 100)
            {
                int barX = GameMIDlet.screenWidth >> 3;
                int barWidth = GameMIDlet.screenWidth * 6 >> 3;
                graphics.setColor(15925094);
                graphics.drawRect(barX, barY, barWidth, barHeight);
                graphics.fillRect(barX, barY, barWidth * loadProgress / 100, barHeight);
            }
            // Clearing the request means only one loading frame is drawn, and setting lastStep
            // keeps physics from counting the loading time.
            loadProgress = 0;
            lastStep = now;
            return;
        }
        switch(state)
        {
        case 3:
            paintCourse(graphics);
            paintHud(graphics);
            break;

        case 5:
            paintCourse(graphics);
            paintMessageFrame(graphics, 1, speakerPortrait);
            TextBox.scroll(0);
            Settings.repaintAll = true;
            TextBox.paint(graphics);
            break;

        case 6:
            paintScoreCard(graphics);
            if(addOkCommand)
            {
                commands.add(okCommand, null);
                addOkCommand = false;
            }
            break;

        case 7:
            paintBackground(graphics);
            paintPortrait(graphics, centerX, centerY, selectedCharacter, 2);
            if(!selectionMade)
            {
                // The arrow offset swings from 0 to 9 pixels every 1024 ms. Image 60 holds two
                // 11-pixel arrows side by side; the right arrow is drawn 11 pixels left of its
                // clip so that the second one shows.
                int bounce = (time & 0x3ff) * 10 >> 10;
                if(selectedCharacter > firstFree)
                {
                    graphics.setClip(centerX - 25 - 11 - 11 - bounce, centerY - 10, 11, 20);
                    graphics.drawImage(getImage(60), centerX - 25 - 11 - 11 - bounce, centerY - 10, Graphics.TOP | Graphics.LEFT);
                }
                if(selectedCharacter < lastFree)
                {
                    graphics.setClip(centerX + 25 + 11 + bounce, centerY - 10, 11, 20);
                    graphics.drawImage(getImage(60), centerX + 25 + 11 - 11 + bounce, centerY - 10, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(2513222);
                graphics.setFont(font);
                // The prompt page changes every 3000 ms; with 2 pages, 4500 ms after the start
                // shows page 1.
                page = (time - timerStart) % (3000 * promptText.length) / 3000;
                int firstLineY = clubTextTop - (font.getHeight() << 1);
                int secondLineY = clubTextTop - font.getHeight();
                int nameY = clubTextBottom;
                String secondLine;
                if(promptLines > 1)
                {
                    String firstLine = promptText[page][0];
                    if(promptText[page].length > 1 && promptText[page][1] != null)
                    {
                        secondLine = promptText[page][1];
                    } else
                    {
                        secondLine = "";
                    }
                    graphics.drawString(firstLine, centerX, firstLineY, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    secondLine = promptText[page][0];
                }
                graphics.drawString(secondLine, centerX, secondLineY, Graphics.TOP | Graphics.HCENTER);
                // The name is formatted once per selection change; the update handlers set it to
                // null whenever the choice moves.
                if(characterName == null)
                {
                    characterName = Resources.format(85 + selectedCharacter, null);
                }
                graphics.drawString(characterName, centerX, nameY, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 9:
            paintCourse(graphics);
            paintMessageFrame(graphics, 2, speakerPortrait);
            TextBox.scroll(0);
            Settings.repaintAll = true;
            TextBox.paint(graphics);
            break;

        case 11:
            paintCourse(graphics);
            paintMessageFrame(graphics, 0, players[currentPlayer]);
            TextBox.scroll(0);
            Settings.repaintAll = true;
            TextBox.paint(graphics);
            break;

        case 14:
            commands.remove(okCommand);
            graphics.setFont(font);
            paintHeader(graphics, time);
            TextBox.scroll(0);
            Settings.repaintAll = true;
            TextBox.paint(graphics);
            break;

        case 15:
            paintBonus(graphics, time);
            break;

        case 16:
            paintWinner(graphics);
            if(showingAward)
            {
                TextBox.scroll(0);
                Settings.repaintAll = true;
                TextBox.paint(graphics);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Style 0 draws a framed panel with a portrait at its top. Other styles draw the portrait near
     * the top edge and a rounded speech bubble below it, with a pointer reaching up toward the
     * portrait.
     */
    private void paintMessageFrame(Graphics graphics, int style, int portrait)
    {
        int top;
        if(style == 0)
        {
            int left = 20;
            top = 20;
            int width = panelWidth;
            int height = panelHeight;
            graphics.setColor(52350);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0, 69, 42);
            graphics.drawRect(left, top, width - 1, height - 1);
        } else
        {
            top = 5;
        }
        paintPortrait(graphics, messageCenterX, top + 5 + 25, portrait, 2);
        if(style != 0)
        {
            graphics.setColor(16711422);
            graphics.fillRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 10, 10);
            int pointerX = bubbleX + bubbleWidth / 2 + 12;
            int pointerY = bubbleY;
            // speech bubble pointer
            for(int line = 0; line < 16; line++)
            {
                // Line i is i pixels above the bubble and 8 - i/2 pixels long, so the pointer
                // tapers from 8 pixels to 1 over 16 lines.
                graphics.drawLine(pointerX, pointerY - line, pointerX + 8 - line / 2, pointerY - line);
            }
        }
    }

    /**
     * Draws image 56 + character clipped to a 50 by 50 square centred on (x, y), then border rings
     * in frameColor, each one pixel further out. The clip is left at the full screen.
     */
    private void paintPortrait(Graphics graphics, int x, int y, int character, int border)
    {
        graphics.setClip(x - 25, y - 25, 50, 50);
        graphics.drawImage(getImage(character + 56), x - 25, y - 25, Graphics.TOP | Graphics.LEFT);
        for(int ring = 0; ring < border; ring++)
        {
            graphics.setColor(frameColor);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.drawRect(x - 25 - 1 - ring, y - 25 - 1 - ring, 51 + (ring << 1), 51 + (ring << 1));
        }
    }

    /**
     * Draws the page of the score grid chosen by page: header icons and player faces, then one row
     * per hole, with the current player's column and the current hole's row shaded. The tenth row
     * shows the totals from row 0, marked = in the hole column, and zeros print as -.
     */
    private void paintScoreCard(Graphics graphics)
    {
        paintBackground(graphics);
        graphics.setFont(font);
        int highlightRow = hole - 1;
        int rows = rowsPerPage;
        // The last page may be short: with 4 rows per page, page 2 shows 2 rows.
        if(rowsPerPage * (page + 1) > 10)
        {
            rows = 10 - rowsPerPage * page;
        }
        int tableHeight = rowHeight * rows - 1;
        graphics.setColor(5950624);
        graphics.fillRect(columnWidth * 2 + columnWidth * currentPlayer, 54, columnWidth, tableHeight + 1);
        for(int row = 0; row < rowsPerPage; row++)
        {
            boolean totalRow = false;
            int y = 54 + row * rowHeight;
            if(row + rowsPerPage * page == highlightRow)
            {
                graphics.setColor(5950624);
                graphics.fillRect(0, y, GameMIDlet.screenWidth, rowHeight);
            }
            if(row + rowsPerPage * page == 9)
            {
                graphics.setColor(16777215);
                graphics.drawLine(0, y - 1, GameMIDlet.screenWidth, y - 1);
                totalRow = true;
            }
            for(int column = 0; column < 6; column++)
            {
                if(row + rowsPerPage * page < 10)
                {
                    // Row index 9 maps to hole index 10, which wraps to row 0, the totals.
                    int holeIndex = row + rowsPerPage * page + 1;
                    if(holeIndex > 9)
                    {
                        holeIndex = 0;
                    }
                    int value = scores[holeIndex][column];
                    String text;
                    if(value == 0)
                    {
                        text = "-";
                    } else
                    {
                        text = String.valueOf(value);
                    }
                    if(holeIndex == 0 && column == 0)
                    {
                        text = "=";
                    }
                    int x = columnWidth / 2 + column * columnWidth;
                    graphics.setColor(0);
                    if(totalRow || column == 0 || column == 1)
                    {
                        graphics.setColor(16777215);
                    }
                    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        graphics.setColor(16777215);
        graphics.drawLine(columnWidth, 54, columnWidth, 54 + tableHeight);
        graphics.drawLine(columnWidth * 2, 54, columnWidth * 2, 54 + tableHeight);
        graphics.drawLine(0, 53, GameMIDlet.screenWidth, 53);
        // Image 61 is a column of 12-pixel arrow frames. The clip shows frame 0 for up, frame 1
        // for down when more pages follow, and frame 2 on the last page.
        Image arrow = getImage(61);
        if(page > 0)
        {
            graphics.setClip(scoreArrowX - 6, 36, 12, 12);
            graphics.drawImage(arrow, scoreArrowX - 6, 36, Graphics.TOP | Graphics.LEFT);
        }
        if(page + 1 < pageCount)
        {
            graphics.setClip(scoreArrowX - 6, scoreArrowY, 12, 12);
            graphics.drawImage(arrow, scoreArrowX - 6, scoreArrowY - 12, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.setClip(scoreArrowX - 6, scoreArrowY, 12, 12);
            graphics.drawImage(arrow, scoreArrowX - 6, scoreArrowY - 24, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        Image holeIcon = getImage(47);
        graphics.drawImage(holeIcon, columnWidth / 2 - (holeIcon.getWidth() >> 1), 18 - (holeIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        Image parIcon = getImage(49);
        graphics.drawImage(parIcon, columnWidth / 2 + columnWidth - (parIcon.getWidth() >> 1), 18 - (parIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        int width = getImage(30).getWidth();
        int playerCount;
        if(gameMode == 2)
        {
            playerCount = 1;
        } else
        {
            playerCount = 4;
        }
        // Mode 2 shows one face; otherwise all four slots are shown, opponents included through
        // characterAt. Each face sits in a two-ring frame sized to the width of image 30.
        for(int index = 0; index < playerCount; index++)
        {
            Image face = getImage(28 + characterAt(index));
            int x = columnWidth / 2 + columnWidth * 2 + columnWidth * index - (width >> 1);
            int y = 18 - (width >> 1);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(x - 2, y - 2, width + 4, width + 4);
            graphics.setColor(16777215);
            graphics.fillRect(x - 1, y - 1, width + 2, width + 2);
            graphics.setColor(0);
            graphics.fillRect(x, y, width, width);
            graphics.setClip(x, y, width, width);
            graphics.drawImage(face, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Restarts the header clock and wraps text 127 into one-line pages for paintHeader.
     */
    private void prepareBonusTitle()
    {
        timerStart = now;
        bonusTitle = TextBox.wrapText(Resources.getText(127), 1, GameMIDlet.screenWidth, font);
    }

    /**
     * Sets the result box text for the current player's hole: text 120 when out of strokes,
     * otherwise an under-par, par or over-par text with the points from bonusPoints. Example: 3
     * strokes on par 4 gives text 117 with 1 and 200.
     */
    private void prepareHoleResult()
    {
        TextBox.setBounds(0, bonusBoxY, bonusBoxWidth, bonusBoxHeight, 0, Graphics.HCENTER, 2513222);
        int diff = strokes - par;
        if(!holed && strokes > 7)
        {
            TextBox.setText(Resources.getText(120));
        } else
        if(diff < 0)
        {
            TextBox.setText(Resources.format(117, new String[]{String.valueOf(-diff), String.valueOf(bonusPoints[4 + diff])}));
        } else
        if(diff == 0)
        {
            TextBox.setText(Resources.format(119, new String[]{String.valueOf(bonusPoints[4 + diff])}));
        } else
        if(diff > 0)
        {
            TextBox.setText(Resources.format(118, new String[]{String.valueOf(diff), String.valueOf(bonusPoints[4 + diff])}));
        }
    }

    /**
     * Sizes the bonus list: four rows, each a portrait plus padding, share bonusListHeight, and
     * the page count rounds up. Example: a 120-pixel list with 24-pixel portraits gives padding 3,
     * four rows per page and one page.
     */
    private void layoutBonus()
    {
        portraitSize = getImage(30).getWidth();
        bonusRowPadding = (bonusListHeight / 4 - portraitSize) / 2;
        if(bonusRowPadding < 2)
        {
            bonusRowPadding = 2;
        }
        bonusRowsPerPage = bonusListHeight / (portraitSize + bonusRowPadding * 2);
        pageCount = 4 / bonusRowsPerPage;
        if(4 % bonusRowsPerPage != 0)
        {
            pageCount++;
        }
        page = 0;
        timerStart = now;
    }

    /**
     * Draws the bonus tally for the visible page. Each row shows a face, the points still to add
     * and the running total, counting up at one point per 16 ms. It also records the leading row
     * and whether any row is still counting.
     */
    private void paintBonus(Graphics graphics, int time)
    {
        graphics.setFont(font);
        leaderIndex = 0;
        leaderScore = 0;
        paintHeader(graphics, time);
        Image arrow = getImage(61);
        if(page > 0)
        {
            graphics.setClip(bonusArrowX - 6, bonusListTop, 12, 12);
            graphics.drawImage(arrow, bonusArrowX - 6, bonusListTop, Graphics.TOP | Graphics.LEFT);
        }
        if(page + 1 < pageCount)
        {
            graphics.setClip(bonusArrowX - 6, bonusArrowY, 12, 12);
            graphics.drawImage(arrow, bonusArrowX - 6, bonusArrowY - 12, Graphics.TOP | Graphics.LEFT);
        } else
        {
            graphics.setClip(bonusArrowX - 6, bonusArrowY, 12, 12);
            graphics.drawImage(arrow, bonusArrowX - 6, bonusArrowY - 24, Graphics.TOP | Graphics.LEFT);
        }
        // points are counted up over time
        int counted = now - timerStart >>> 4;
        // Example: a row worth 150 shows + 100 and its earlier total plus 50 at 800 ms; from 2400
        // ms it shows + 0 and the full total.
        countingBonus = false;
        for(int row = 0; row < bonusRowsPerPage; row++)
        {
            if(row + page * bonusRowsPerPage < 4)
            {
                int index = row + page * bonusRowsPerPage;
                int x = bonusColumnWidth / 2 - (portraitSize >> 1);
                int y = bonusRowsTop + row * (portraitSize + bonusRowPadding * 2);
                Image face = getImage(28 + characterAt(index));
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(x - 2, y - 2, portraitSize + 4, portraitSize + 4);
                graphics.setColor(16777215);
                graphics.fillRect(x - 1, y - 1, portraitSize + 2, portraitSize + 2);
                graphics.setColor(0);
                graphics.fillRect(x, y, portraitSize, portraitSize);
                graphics.setClip(x, y, portraitSize, portraitSize);
                graphics.drawImage(face, x + (portraitSize >> 1), y, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(16777215);
                int pointsX = x + bonusColumnWidth;
                int holePoints = scores[hole][6 + index];
                int earlier = scores[0][6 + index] - holePoints;
                int pending;
                int shown;
                if(counted < holePoints)
                {
                    pending = holePoints - counted;
                    shown = earlier + counted;
                    countingBonus = true;
                } else
                {
                    shown = earlier + holePoints;
                    pending = 0;
                }
                // The leader is chosen from the final totals of the visible rows only.
                if(shown + pending > leaderScore)
                {
                    leaderIndex = index;
                    leaderScore = shown + pending;
                }
                graphics.drawString("+ " + pending, pointsX, y, Graphics.TOP | Graphics.HCENTER);
                int totalX = pointsX + bonusColumnWidth;
                graphics.drawString(String.valueOf(shown), totalX, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the background, the current title page and a portrait: in the bonus tally the leader's
     * once counting has ended (if showWinner is set), on other screens the current player's (if
     * showClub is set).
     */
    private void paintHeader(Graphics graphics, int time)
    {
        paintBackground(graphics);
        graphics.setColor(2513222);
        graphics.drawString(bonusTitle[(time - timerStart) / 3000 % bonusTitle.length][0], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
        if(state == 15)
        {
            if(showWinner && !countingBonus)
            {
                paintPortrait(graphics, portraitX, portraitY, characterAt(leaderIndex), 2);
            }
        } else
        if(showClub)
        {
            paintPortrait(graphics, portraitX, portraitY, players[currentPlayer], 2);
        }
    }

    /**
     * Returns the character in player slot index. A human slot returns its pick. Opponent slot k,
     * counting from the first slot after the humans, gets the k-th character no human chose.
     * Example: with one human on character 2, slots 1, 2 and 3 get 0, 1 and 3. If no free
     * character matches, 0 is returned.
     */
    int characterAt(int index)
    {
        int result = 0;
        if(index >= players.length)
        {
            // opponents take the characters no player picked
            int freeCount = 0;
            int wanted = index - players.length;
            for(int character = 0; character < 4; character++)
            {
                boolean free = true;
                for(int player = 0; player < players.length; player++)
                {
                    if(players[player] == character)
                    {
                        free = false;
                        break;
                    }
                }
                if(free)
                {
                    if(freeCount == wanted)
                    {
                        return character;
                    }
                    freeCount++;
                }
            }
            return result;
        }
        result = players[index];
        return result;
    }

    /**
     * Places the text box for a message and sets its text. Style 0 uses the intro panel. Other
     * styles use the speech bubble and pick the speaking portrait at random from a pair that
     * depends on the current player's character: 1 or 2 for characters 0 and 3, 0 or 3 for
     * characters 1 and 2.
     */
    private void showMessage(int style, String text)
    {
        String prefix = "";
        int x;
        int y;
        int width;
        int height;
        if(style == 0)
        {
            x = 20;
            y = introBoxY;
            width = introBoxWidth;
            height = introBoxHeight;
        } else
        {
            x = messageBoxX;
            y = messageBoxY;
            width = messageBoxWidth;
            height = messageBoxHeight;
            randomSeed = -1644122275 * randomSeed - 1644122275;
            int coin = randomSeed >> 10 & 1;
            switch(players[currentPlayer])
            {
            case 0:
            case 3:
                speakerPortrait = 1 + coin;
                break;

            case 1:
            case 2:
                speakerPortrait = 3 * coin;
                break;

            default:
                break;
            }
            // Bits 0 and 2 of the shifted seed must both be 0, one case in four; the message is
            // then prefixed with text 123 naming the current character.
            if((randomSeed >> 10 & 5) == 0)
            {
                String name = Resources.getText(85 + players[currentPlayer]);
                prefix = Resources.format(123, new String[]{name});
            }
        }
        TextBox.setBounds(x, y, width, height, 0, Graphics.HCENTER, 2513222);
        TextBox.setText(prefix + text);
    }

    /**
     * Draws a number from 0 to 99 using image 48, a strip of ten digit frames. Each digit is shown
     * through a one-digit clip with the strip shifted left by digit * width. Example: 42 draws
     * frame 4, then frame 2 one digit width plus 1 pixel to the right.
     */
    void paintNumber(int value, int x, int y, Graphics graphics)
    {
        if(value > 99)
        {
            value = 99;
        }
        if(value < 0)
        {
            value = 0;
        }
        Image image = getImage(48);
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        int top = y - (height >> 1);
        int tens = value / 10;
        int ones = value - tens * 10;
        if(tens != 0)
        {
            graphics.setClip(x, top, digitWidth, height);
            graphics.drawImage(image, x - tens * digitWidth, top, 0);
            x += digitWidth + 1;
        }
        graphics.setClip(x, top, digitWidth, height);
        graphics.drawImage(image, x - digitWidth * ones, top, 0);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    /**
     * Draws the hole, par and stroke counters in the top band at fixed quarters of the screen, and
     * the power bar while a swing charges.
     */
    void paintHud(Graphics graphics)
    {
        Image digits = getImage(48);
        int halfHeight = digits.getHeight() >> 1;
        int digitWidth = digits.getWidth() / 10;
        int quarter = GameMIDlet.screenWidth >> 2;
        Image holeIcon = getImage(47);
        graphics.drawImage(holeIcon, quarter >> 1, 5 + halfHeight - (holeIcon.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
        paintNumber(hole, quarter + 5 >> 1, 5 + halfHeight, graphics);
        Image parIcon = getImage(49);
        graphics.drawImage(parIcon, quarter << 1, 5 + halfHeight - (parIcon.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
        paintNumber(par, (quarter << 1) + 2, 5 + halfHeight, graphics);
        Image strokeIcon = getImage(46);
        int iconHalf = strokeIcon.getHeight() >> 1;
        // Two-digit strokes shift the counter one digit width left so it stays on screen.
        int shift = 0;
        if(strokes > 9)
        {
            shift = digitWidth;
        }
        graphics.drawImage(strokeIcon, quarter * 3 + (quarter >> 1) - shift, 5 + halfHeight - iconHalf, Graphics.TOP | Graphics.RIGHT);
        paintNumber(strokes, quarter * 3 + (quarter + 5 >> 1) - shift, 5 + halfHeight, graphics);
        // Example on a 176-pixel screen: the bar is 88 wide from x 44, power 50 fills 44 pixels,
        // and the three ticks fall at 66, 88 and 110.
        if(timerStart != 0 && charging)
        {
            int barWidth = GameMIDlet.screenWidth >> 1;
            int barHeight = 2 + (GameMIDlet.screenHeight >> 6);
            int barX = GameMIDlet.screenWidth - barWidth >> 1;
            int tick = barHeight >> 2;
            int barY = GameMIDlet.screenHeight - 10;
            graphics.setColor(5223308);
            graphics.fillRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            graphics.setColor(16711680);
            graphics.fillRect(barX, barY, barWidth * power / 100, barHeight);
            graphics.setColor(0);
            graphics.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
            graphics.setColor(16711422);
            graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
            for(int mark = 0; mark < 3; mark++)
            {
                barX += barWidth >> 2;
                graphics.drawLine(barX, barY, barX, barY + tick);
            }
        }
    }

    /**
     * Records the key for the key sequence and applies the play shortcuts while it is active. The
     * key then goes to setKey, except during the splash, where any key only skips.
     */
    public void keyPressed(int key, int action)
    {
        // Each key adds its low four bits, so the register holds the last eight keys.
        cheatCode = cheatCode << 4 | key & 0xf;
        if(cheatCode == 2019763782)
        {
            cheatsEnabled = true;
            state = 13;
        }
        // With cheats on during play, '#' ends the hole, setting strokes to par - 4 when par is
        // above 4. '*' puts the ball back on the tee and clears strokes.
        if(cheatsEnabled && state == 3)
        {
            switch(key)
            {
            case Canvas.KEY_POUND:
                holed = true;
                if(par > 4)
                {
                    strokes = par - 4;
                }
                break;

            case Canvas.KEY_STAR:
                ballPos[0] = startX;
                ballPos[1] = startY;
                strokes = 0;
                break;

            default:
                break;
            }
        }
        anyKey = true;
        if(splashStep == -1)
        {
            setKey(key, action, true);
        } else
        {
            skipSplash = true;
        }
    }

    public void keyRepeated(int key, int action)
    {
    }

    /**
     * Only the key's flag is cleared. For fire this clears charging but leaves firePressed set
     * until clearKeys.
     */
    public void keyReleased(int key, int action)
    {
        setKey(key, action, false);
    }

    /**
     * Keypad digits are checked first: 2 and 8 up/down, 4 and 6 aim and move left/right, 1/3/7/9
     * camera diagonals, 5 fire. Other keys fall back to the MIDP game actions.
     */
    private void setKey(int key, int action, boolean down)
    {
        if(key == Canvas.KEY_NUM2)
        {
            upPressed = down;
        } else
        if(key == Canvas.KEY_NUM8)
        {
            downPressed = down;
        } else
        if(key == Canvas.KEY_NUM4)
        {
            aimLeft = down;
            leftPressed = down;
        } else
        if(key == Canvas.KEY_NUM6)
        {
            aimRight = down;
            rightPressed = down;
        } else
        if(key == Canvas.KEY_NUM1)
        {
            upLeftPressed = down;
        } else
        if(key == Canvas.KEY_NUM3)
        {
            upRightPressed = down;
        } else
        if(key == Canvas.KEY_NUM7)
        {
            downLeftPressed = down;
        } else
        if(key == Canvas.KEY_NUM9)
        {
            downRightPressed = down;
        } else
        if(key == Canvas.KEY_NUM5)
        {
            // Fire starts a swing only during play with the ball at rest and no swing pending;
            // timerStart = now starts the power meter. Releasing clears charging, which starts the
            // strike countdown in stepBall.
            if(down)
            {
                if(state == 3 && ballMoving == 0 && timerStart == 0)
                {
                    timerStart = now;
                    charging = down;
                }
                firePressed = down;
            } else
            {
                charging = false;
            }
        } else
        if(action == Canvas.UP)
        {
            upPressed = down;
        } else
        if(action == Canvas.DOWN)
        {
            downPressed = down;
        } else
        if(action == Canvas.LEFT)
        {
            leftPressed = down;
            aimLeft = down;
        } else
        if(action == Canvas.RIGHT)
        {
            rightPressed = down;
            aimRight = down;
        } else
        if(action == Canvas.FIRE)
        {
            // Same swing rule as key 5.
            if(down)
            {
                if(state == 3 && ballMoving == 0 && timerStart == 0)
                {
                    timerStart = now;
                    charging = true;
                }
                firePressed = true;
            } else
            {
                charging = false;
            }
        }
    }

    /**
     * Back requests a saving exit. OK acts as fire during selection and on the winner screen. On
     * the score card it ends the card directly, as going past its last page does in update.
     */
    public void commandAction(Command command)
    {
        if(command == backCommand)
        {
            pendingExit = 2;
        }
        if(state == 7 && command == okCommand)
        {
            firePressed = true;
        }
        if(state == 16 && command == okCommand)
        {
            firePressed = true;
        }
        if(state == 6 && command == okCommand)
        {
            commands.remove(okCommand);
            backgroundTiles = null;
            tiles = null;
            switch(gameMode)
            {
            case 1:
                prepareHoleResult();
                prepareBonusTitle();
                state = 14;
                releaseImages();
                clearKeys();
                break;

            case 2:
                Settings.setState(26, 1);
                state = 18;
                pendingExit = 1;
                releaseImages();
                clearKeys();
                break;

            default:
                break;
            }
        }
    }

    public int[] getResources()
    {
        return resourceIds;
    }

    /**
     * Resets every key flag, charging included, so keys pressed before a screen change do not act
     * on the new screen.
     */
    private void clearKeys()
    {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        upLeftPressed = false;
        upRightPressed = false;
        downLeftPressed = false;
        downRightPressed = false;
        aimLeft = false;
        aimRight = false;
        charging = false;
        firePressed = false;
        anyKey = false;
    }

    protected void pointerEvent(int x, int y)
    {
    }

    /**
     * Draws only the background while paused and sets the two Settings repaint flags.
     */
    protected void paintPause(Graphics graphics)
    {
        paintBackground(graphics);
        Settings.clearScreen = false;
        Settings.repaintAll = true;
    }

    /**
     * Fills the screen and, except on the selection, score, result, bonus and winner screens,
     * draws image 69 in the bottom-right corner.
     */
    private void paintBackground(Graphics graphics)
    {
        graphics.setColor(52350);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if(state != 7 && state != 6 && state != 14 && state != 15 && state != 16)
        {
            graphics.drawImage(getImage(69), GameMIDlet.screenWidth, GameMIDlet.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws the pre-rendered scenery offset by the camera. The grid has a single tile, so the
     * loops run once, and the tile is skipped when it is wholly off screen.
     */
    void paintTerrain(Graphics graphics)
    {
        int tileWidth = worldWidth / 1;
        int tileHeight = worldHeight / 1;
        int cameraX = camera[0];
        int cameraY = camera[1];
        for(int row = 0; row < 1; row++)
        {
            for(int column = 0; column < 1; column++)
            {
                int x = column * tileWidth - cameraX;
                int y = row * tileHeight - cameraY;
                if(0 < x + tileWidth && 0 < y + tileHeight && GameMIDlet.screenWidth > x && GameMIDlet.screenHeight > y)
                {
                    graphics.drawImage(backgroundTiles[row][column], x, y, 0);
                }
            }
        }
    }

    /**
     * Paints the static course into the background image: the tile pass first, then the layer-1
     * objects and the walls on top. The camera is set to the tile origin for each pass so the
     * drawing lands in image coordinates, which leaves the camera at 0, 0. Images are dropped
     * after each pass.
     */
    void renderTerrain()
    {
        int tileWidth = worldWidth / 1;
        int tileHeight = worldHeight / 1;
        if(backgroundTiles == null)
        {
            backgroundTiles = new Image[1][1];
            for(int row = 0; row < 1; row++)
            {
                for(int column = 0; column < 1; column++)
                {
                    backgroundTiles[row][column] = Image.createImage(worldWidth / 1, worldHeight / 1);
                }
            }
        }
        for(int row = 0; row < 1; row++)
        {
            for(int column = 0; column < 1; column++)
            {
                Graphics graphics = backgroundTiles[row][column].getGraphics();
                camera[0] = tileWidth * column;
                camera[1] = tileHeight * row;
                drawTiles(graphics);
            }
        }
        images = null;
        for(int row = 0; row < 1; row++)
        {
            for(int column = 0; column < 1; column++)
            {
                Graphics graphics = backgroundTiles[row][column].getGraphics();
                camera[0] = tileWidth * column;
                camera[1] = tileHeight * row;
                paintObjects(1, graphics);
                paintWalls(graphics);
            }
        }
        images = null;
    }

    /**
     * Reads a course resource: a count and 6-byte blocks, a count and 4-byte walls, a count and
     * 5-byte objects, then terrain seed, tee x, tee y, aim, one ignored byte, origin x, origin y
     * and par. It also puts the ball on the tee at rest and resets strokes. Any exception is
     * swallowed, leaving whatever had been read.
     */
    void loadCourse(int resource)
    {
        try
        {
            DataInputStream stream = Resources.openStream(resource, "r");
            int blockCount = stream.read();
            blocks = new byte[blockCount][6];
            for(int index = 0; index < blockCount; index++)
            {
                byte[] block = new byte[6];
                block[0] = (byte) stream.read();
                block[1] = (byte) stream.read();
                block[2] = (byte) stream.read();
                block[3] = (byte) stream.read();
                block[4] = (byte) stream.read();
                block[5] = (byte) stream.read();
                blocks[index] = block;
            }
            int wallCount = stream.read();
            walls = new byte[wallCount][5];
            for(int index = 0; index < wallCount; index++)
            {
                // Byte 0 of the wall is left at 0; stepBall later fills it with the cached length.
                byte[] wall = new byte[5];
                wall[1] = (byte) stream.read();
                wall[2] = (byte) stream.read();
                wall[3] = (byte) stream.read();
                wall[4] = (byte) stream.read();
                walls[index] = wall;
            }
            int objectCount = stream.read();
            objects = new byte[objectCount][6];
            for(int index = 0; index < objectCount; index++)
            {
                byte[] object = new byte[6];
                object[1] = (byte) stream.read();
                object[2] = (byte) stream.read();
                object[3] = (byte) stream.read();
                object[4] = (byte) stream.read();
                // The type comes last in the stream, and types below 24 are raised by 6.
                object[0] = (byte) stream.read();
                if(object[0] < 24)
                {
                    object[0] += 6;
                }
                objects[index] = object;
            }
            terrainSeed = stream.read();
            // Tile coordinates become ball units through << 10.
            startX = stream.read() << 10;
            startY = stream.read() << 10;
            ballPos[0] = startX;
            ballPos[1] = startY;
            ballPos[2] = 0;
            ballVel[0] = 0;
            ballVel[1] = 0;
            ballVel[2] = 0;
            lastX = startX;
            lastY = startY;
            // Each aim byte step is 8 of the 1024 angle units, so a byte of 32 is a quarter turn.
            aimAngle = stream.read() << 3;
            stream.read();
            originX = (byte) stream.read();
            originY = (byte) stream.read();
            strokes = 0;
            par = (byte) stream.read();
            // A missing or non-positive par becomes 2.
            if(par <= 0)
            {
                par = 2;
            }
            Resources.release();
        }
        catch(Exception exception) { }
    }

    /**
     * Returns the image for an id. On first use it decodes the resource imageIds[id & 0xffff] and
     * caches the result in images; the cache array is recreated after a release.
     */
    static Image getImage(int id)
    {
        int index = id & 0xffff;
        if(images == null)
        {
            images = new Image[imageIds.length];
        }
        Image[] cache = images;
        if(cache[index] == null)
        {
            byte[] data = Resources.loadBytes(imageIds[index], "r");
            cache[index] = Image.createImage(data, 0, data.length);
            Resources.release();
        }
        return cache[index];
    }

    // fractal value noise in 12-bit fixed point
    static int noise(int x, int y, int seed)
    {
        // Five octaves of bilinear value noise over 4096-unit cells. Each octave hashes the four
        // cell corners with the seed to values from 0 to 4095 and interpolates between them. The
        // result is scaled by an amplitude that starts at 4095 and halves each octave, while the
        // coordinates double. The first octave adds at most 2047, so the sum stays below 4096.
        int sum = 0;
        int amplitude = 4095;
        int octaves = 5;
        int hashX = 0;
        int hashY = 0;
        int hashY2 = 1;
        while(true)
        {
            int remaining = octaves;
            octaves = remaining - 1;
            if(remaining <= 0)
            {
                // After the last octave, the low four bits of the sum are cleared and a hashed
                // value from 0 to 31 is added as dither.
                return (sum & 0xffff0) + (-1644122275 * (hashX + hashY + hashY2 + seed) - 1644122275 >> 10 & 0x1f);
            }
            int fracX = x & 0xfff;
            int fracY = y & 0xfff;
            int cellX = x >> 12;
            int cellY = y >> 12;
            int cellX2 = cellX + 1;
            int cellY2 = cellY + 1;
            hashX = -1644122275 * cellX - 1644122275;
            int hashX2 = -1644122275 * cellX2 - 1644122275;
            hashY = 69069 * cellY + 69069;
            hashY2 = 69069 * cellY2 + 69069;
            int seedHash = -1644122275 * seed;
            int corner00 = -1644122275 * (hashX ^ hashY ^ seedHash) - 1644122275 >> 10 & 0xfff;
            int corner10 = -1644122275 * (hashX2 ^ hashY ^ seedHash) - 1644122275 >> 10 & 0xfff;
            int corner01 = -1644122275 * (hashX ^ hashY2 ^ seedHash) - 1644122275 >> 10 & 0xfff;
            int corner11 = -1644122275 * (hashX2 ^ hashY2 ^ seedHash) - 1644122275 >> 10 & 0xfff;
            int top = corner00 + (fracX * (corner10 - corner00) >> 12);
            sum += (top + (fracY * (corner01 + (fracX * (corner11 - corner01) >> 12) - top) >> 12)) * amplitude >> 13;
            x <<= 1;
            y <<= 1;
            amplitude >>= 1;
        }
    }

    /**
     * Builds the square-root table and the 1024-entry sine table.
     */
    static void initTables()
    {
        sqrtTable = new short[256];
        for(int index = 0; index < 256; index++)
        {
            // A bitwise search from 256 down to 1 keeps each bit whose square stays within i << 8.
            // For i = 2 the target is 512 and the root is 22, since 22 * 22 = 484 and 23 * 23 =
            // 529.
            int target = index << 8;
            int root = 0;
            for(int bit = 256; bit != 0; bit >>= 1)
            {
                root ^= bit;
                if(root * root > target)
                {
                    root ^= bit;
                }
            }
            sqrtTable[index] = (short) root;
        }
        sine = new short[1024];
        int sin = 0;
        int cos = 32768;
        // Rotating by 201/32768 radians, about a 1024th of a turn, 256 times traces a quarter
        // wave. Values are scaled from 32768 down to 1024 and capped at 1023.
        int step = 201;
        // sine generated by rotating a vector in small steps
        for(int angle = 1; angle <= 256; angle++)
        {
            sin += step * cos >> 15;
            cos -= step * sin >> 15;
            short value = (short) (sin >> 5);
            if(value > 1023)
            {
                value = 1023;
            }
            // The quarter wave is mirrored so that entry a holds about 1023 * cos(a * 2pi / 1024):
            // sine[0] is the peak and sine[512] the trough. Code that reads sine[256 - a & 0x3ff]
            // therefore gets the sine of a.
            sine[256 - angle] = value;
            sine[767 + angle] = value;
            sine[255 + angle] = (short) -value;
            sine[768 - angle] = (short) -value;
        }
        sine[0] = 1023;
        sine[256] = 0;
        sine[512] = -1023;
        sine[768] = 0;
    }

    /**
     * Advances the ball one sub-step. It finds the ground under the ball and applies friction,
     * slope push and the swing impulse to the velocity. The ball moves by a quarter of the
     * velocity, is blocked by tiles more than 5 height units above it, lands or bounces on the new
     * tile, and reflects off the nearest wall segment. Holes, pipes and the windmill gate are
     * handled last, and a wall or gate bounce keeps the old position and vertical speed.
     */
    static void stepBall()
    {
        if(sqrtTable == null)
        {
            initTables();
        }
        ballHidden = false;
        short[][] map = tiles;
        int width = mapWidth;
        int height = mapHeight;
        int x = ballPos[0];
        int y = ballPos[1];
        int z = ballPos[2];
        int tileX = x >> 10;
        int tileY = y >> 10;
        int tileType = 0;
        int groundZ = 0;
        if(tileX >= 0 && tileY >= 0 && tileX < width && tileY < height)
        {
            short cell = map[tileY][tileX];
            // Ground height is the tile height << 10 plus, on slope types, the position within the
            // tile times 4. A slope therefore climbs 4 height units across one tile, the same step
            // buildMap uses for slope heights.
            int base = (cell & 0xff) << 10;
            tileType = cell >> 8 & 0xff;
            int slope = 0;
            switch(tileType)
            {
            case 2:
            case 13:
                slope = x & 0x3ff;
                break;

            case 3:
            case 14:
                slope = y & 0x3ff;
                break;

            case 4:
            case 15:
                slope = 1023 - (y & 0x3ff);
                break;

            case 5:
            case 16:
                slope = 1023 - (x & 0x3ff);
                break;

            default:
                break;
            }
            groundZ = base + (slope << 2);
        }
        int vx = ballVel[0];
        int vy = ballVel[1];
        int vz = ballVel[2];
        int heightAbove = z - groundZ;
        int speed = sqrt(vx * vx + vy * vy);
        ballMoving = speed;
        // Below 30 the ball counts as stopped, though physics keeps integrating it.
        if(speed < 30)
        {
            ballMoving = 0;
        }
        int accelX = 0;
        int accelY = 0;
        if(speed > 0)
        {
            // Friction acts against the motion along its unit direction: 10 on type 6, 4
            // elsewhere. It is clamped so that it stops the ball rather than reversing it.
            // Example: vx 20, vy 0 gives accelX -4.
            int friction;
            if(tileType == 6)
            {
                friction = 10;
            } else
            {
                friction = 4;
            }
            accelX = -((vx << 10) / speed) * friction >> 10;
            if(accelX > 0 && accelX > -vx || accelX < 0 && accelX < -vx)
            {
                accelX = -vx;
            }
            accelY = -((vy << 10) / speed) * friction >> 10;
            if(accelY > 0 && accelY > -vy || accelY < 0 && accelY < -vy)
            {
                accelY = -vy;
            }
        }
        // Near the ground, types 2 to 5 push 8 units per sub-step down their slope, while types 13
        // to 16 keep the speed along their direction at 400 or more.
        if(heightAbove < 256)
        {
            switch(tileType)
            {
            case 2:
                accelX -= 8;
                break;

            case 3:
                accelY -= 8;
                break;

            case 4:
                accelY += 8;
                break;

            case 5:
                accelX += 8;
                break;

            case 13:
                if(vx < 400)
                {
                    vx = 400;
                }
                break;

            case 14:
                if(vy < 400)
                {
                    vy = 400;
                }
                break;

            case 15:
                if(vy > -400)
                {
                    vy = -400;
                }
                break;

            case 16:
                if(vx > -400)
                {
                    vx = -400;
                }
                break;

            default:
                break;
            }
        }
        // Swing countdown (see swingDelay): once it reaches 0, the impulse in each axis is power
        // times the table entry / 64, up to about 1582 at power 99. The stroke counts, capped at
        // 99. Power 0 strikes at once with no impulse but still counts a stroke.
        if(!charging && timerStart != 0)
        {
            swingDelay -= power << 1;
            if(swingDelay <= 0)
            {
                accelX += power * sine[aimAngle & 0x3ff] >> 6;
                accelY += power * sine[256 - aimAngle & 0x3ff] >> 6;
                ballMoving |= 1;
                strokes++;
                if(strokes > 99)
                {
                    strokes = 99;
                }
                power = 0;
                swingDelay = 0;
                timerStart = 0;
            }
        }
        int newVx = vx + accelX;
        int newVy = vy + accelY;
        // Position advances by a quarter of the velocity per sub-step.
        int nextX = x + (newVx >> 2);
        int nextY = y + (newVy >> 2);
        int nextZ = z + (vz >> 2);
        int nextTileX = nextX >> 10;
        int nextTileY = nextY >> 10;
        int nextGround = 0;
        int nextType = 0;
        if(nextTileX >= 0 && nextTileY >= 0 && nextTileX < mapWidth && nextTileY < mapHeight)
        {
            // x and y moves are tested separately: first the tile in the new column and old row,
            // then the new tile, each against the ball's height in tile units plus 5. A higher
            // tile reverses that velocity component at three quarters speed and keeps the old
            // coordinate. Example: a ball at height 0 cannot enter a tile of height 6 but can
            // climb onto one of height 5.
            int wallHeight = map[tileY][nextTileX] & 0xff;
            int reach = (nextZ >> 10) + 5;
            if(wallHeight > reach)
            {
                newVx = -newVx * 3 >> 2;
                nextX = x;
                nextTileX = nextX >> 10;
                nextTileY = nextY >> 10;
            }
            nextGround = map[nextTileY][nextTileX] & 0xff;
            if(nextGround > reach)
            {
                newVy = -newVy * 3 >> 2;
                nextY = y;
                nextTileX = nextX >> 10;
                nextTileY = nextY >> 10;
            }
        }
        if(nextTileX >= 0 && nextTileY >= 0 && nextTileX < width && nextTileY < height)
        {
            short cell = map[nextTileY][nextTileX];
            int base = (cell & 0xff) << 10;
            nextType = cell >> 8 & 0xff;
            int slope = 0;
            switch(nextType)
            {
            case 2:
            case 13:
                slope = nextX & 0x3ff;
                // Being on a slope keeps ballMoving non-zero.
                ballMoving |= 1;
                break;

            case 3:
            case 14:
                slope = nextY & 0x3ff;
                ballMoving |= 1;
                break;

            case 4:
            case 15:
                slope = 1023 - (nextY & 0x3ff);
                ballMoving |= 1;
                break;

            case 5:
            case 16:
                slope = 1023 - (nextX & 0x3ff);
                ballMoving |= 1;
                break;

            default:
                break;
            }
            nextGround = base + (slope << 2);
        }
        int clearance = nextZ - nextGround;
        landing:
        {
            // In the air, gravity takes 500 from the vertical speed each sub-step.
            if(clearance > 0)
            {
                vz -= 500;
                if(clearance > 512)
                {
                    ballMoving |= 1;
                }
            } else
            {
                switch(nextType)
                {
                // Types 0 and 7 send the ball back to its last rest spot and end the step.
                case 0:
                case 7:
                    resetBall();
                    return;

                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 13:
                case 14:
                case 15:
                case 16:
                    // On slopes the ball is pushed up by four times its depth below the ground,
                    // capped at 12384 (the push for a depth of 3096), and set on the ground
                    // without the bounce below.
                    if(clearance > -3096)
                    {
                        vz -= clearance << 2;
                    } else
                    {
                        vz += 12384;
                    }
                    nextZ = nextGround;
                    break landing;

                case 6:
                    vz = 0;
                    break;

                default:
                    break landing;
                }
                // On flat play tiles a falling ball bounces back with half its speed; type 6 stops
                // vertical motion instead.
                if(vz < 0)
                {
                    vz = -vz >> 1;
                }
                nextZ = nextGround;
            }
        }
        int nearest = Integer.MAX_VALUE;
        boolean bounced = false;
        int wallCount = walls.length;
        // Wall segments are tested only for a moving ball close to the ground. Each wall whose
        // bounding box, grown by 600 units, contains the new position is measured. The closest one
        // within 400 units (160000 squared) decides the bounce.
        if(speed > 0 && heightAbove < 8192 && clearance < 8192)
        {
            for(int index = 0; index < wallCount; index++)
            {
                byte[] wall = walls[index];
                int wallX1 = wall[1] << 10;
                int wallY1 = wall[2] << 10;
                int wallX2 = wall[3] << 10;
                int wallY2 = wall[4] << 10;
                int wallLength = (wall[0] & 0xff) << 8;
                int minX;
                int maxX;
                if(wallX1 < wallX2)
                {
                    minX = wallX1;
                    maxX = wallX2;
                } else
                {
                    minX = wallX2;
                    maxX = wallX1;
                }
                int minY;
                int maxY;
                if(wallY1 < wallY2)
                {
                    minY = wallY1;
                    maxY = wallY2;
                } else
                {
                    minY = wallY2;
                    maxY = wallY1;
                }
                if(nextX >= minX - 600 && nextX <= maxX + 600 && nextY >= minY - 600 && nextY <= maxY + 600)
                {
                    int wallDx = wallX2 - wallX1;
                    int wallDy = wallY2 - wallY1;
                    // The length is stored as length >> 8, so later steps read it back rounded
                    // down to a multiple of 256; | 1 keeps the divisor above zero.
                    if(wallLength == 0)
                    {
                        // wall length is computed once and cached in the wall record
                        wallLength = sqrt(wallDx * wallDx + wallDy * wallDy) | 1;
                        wall[0] = (byte) (wallLength >> 8);
                    }
                    // This is the wall's unit direction scaled to 1024. nextSide is the signed
                    // distance of the next position from the wall's line and nextAlong its
                    // distance from the first end, both in position units.
                    int dirX = (wallDx << 10) / wallLength;
                    int dirY = (wallDy << 10) / wallLength;
                    int nextRelX = nextX - wallX1;
                    int nextRelY = nextY - wallY1;
                    int nextSide = nextRelY * dirX - nextRelX * dirY >> 10;
                    int nextAlong = nextRelX * dirX + nextRelY * dirY >> 10;
                    // Before the first end, the wall acts as a round cap. The normal points from
                    // the end to the ball's old position, and the ball bounces only if it moves
                    // toward the end.
                    if(nextAlong < 0)
                    {
                        int endDx = nextX - wallX1;
                        int endDy = nextY - wallY1;
                        int distanceSq = endDx * endDx + endDy * endDy;
                        if(distanceSq <= 160000 && distanceSq < nearest)
                        {
                            nearest = distanceSq;
                            int pointDx = x - wallX1;
                            int pointDy = y - wallY1;
                            int distance = sqrt(pointDx * pointDx + pointDy * pointDy) | 1;
                            int normalX = (pointDx << 10) / distance;
                            int normalY = (pointDy << 10) / distance;
                            int normalSpeed = ballVel[0] * normalX + ballVel[1] * normalY >> 10;
                            int tangentSpeed = ballVel[1] * normalX - ballVel[0] * normalY >> 10;
                            if(normalSpeed < 0)
                            {
                                // The new velocity adds 7/4 of the inward normal speed and takes
                                // away 1/8 of the tangential speed, so the normal component leaves
                                // at 3/4 of its size: -400 becomes +300.
                                int bounceNormal = -normalSpeed * 7 >> 2;
                                int bounceTangent = -tangentSpeed >> 3;
                                newVx = ballVel[0] + (bounceNormal * normalX - bounceTangent * normalY >> 10);
                                newVy = ballVel[1] + (bounceNormal * normalY + bounceTangent * normalX >> 10);
                                bounced = true;
                            }
                        }
                    } else
                    if(nextAlong <= wallLength)
                    {
                        int distanceSq = nextSide * nextSide;
                        if(distanceSq <= 160000 && distanceSq < nearest)
                        {
                            nearest = distanceSq;
                            int normalSpeed = ballVel[1] * dirX - ballVel[0] * dirY >> 10;
                            int tangentSpeed = ballVel[0] * dirX + ballVel[1] * dirY >> 10;
                            // Along the wall, a bounce needs the normal speed and the side offset
                            // to have opposite signs, meaning the ball is moving toward the line.
                            if(normalSpeed * nextSide < 0)
                            {
                                int bounceNormal = -normalSpeed * 7 >> 2;
                                int bounceTangent = -tangentSpeed >> 3;
                                newVx = ballVel[0] + (bounceTangent * dirX - bounceNormal * dirY >> 10);
                                newVy = ballVel[1] + (bounceTangent * dirY + bounceNormal * dirX >> 10);
                                bounced = true;
                            }
                        }
                    } else
                    {
                        // Past the second end, the same round-cap rule applies at that end.
                        int endDx = nextX - wallX2;
                        int endDy = nextY - wallY2;
                        int distanceSq = endDx * endDx + endDy * endDy;
                        if(distanceSq <= 160000 && distanceSq < nearest)
                        {
                            nearest = distanceSq;
                            int pointDx = x - wallX2;
                            int pointDy = y - wallY2;
                            int distance = sqrt(pointDx * pointDx + pointDy * pointDy) | 1;
                            int normalX = (pointDx << 10) / distance;
                            int normalY = (pointDy << 10) / distance;
                            int normalSpeed = ballVel[0] * normalX + ballVel[1] * normalY >> 10;
                            int tangentSpeed = ballVel[1] * normalX - ballVel[0] * normalY >> 10;
                            if(normalSpeed < 0)
                            {
                                int bounceNormal = -normalSpeed * 7 >> 2;
                                int bounceTangent = -tangentSpeed >> 3;
                                newVx = ballVel[0] + (bounceNormal * normalX - bounceTangent * normalY >> 10);
                                newVy = ballVel[1] + (bounceNormal * normalY + bounceTangent * normalX >> 10);
                                bounced = true;
                            }
                        }
                    }
                }
            }
        }
        int objectCount = objects.length;
        // Objects act only while the ball is within 4096 units of the ground.
        if(heightAbove < 4096 || clearance < 4096)
        {
            for(int index = 0; index < objectCount; index++)
            {
                byte[] object = objects[index];
                byte type = object[0];
                switch(type)
                {
                case 27:
                case 38:
                    {
                        // Holes (27) and pipe entrances (38): within 800 units of the tile centre
                        // the ball is pulled 30 units toward it. Within about 346 units it also
                        // loses 1/32 of its speed each sub-step, and it drops in once slower than
                        // 500.
                        int holeX = (object[1] << 10) + 512;
                        int holeY = (object[2] << 10) + 512;
                        int dx = holeX - nextX;
                        int dy = holeY - nextY;
                        int distanceSq = dx * dx + dy * dy;
                        if(distanceSq < 640000)
                        {
                            if(distanceSq < 120000)
                            {
                                newVx = newVx * 31 >> 5;
                                newVy = newVy * 31 >> 5;
                                if(speed < 500)
                                {
                                    ballHidden = true;
                                    // lastStep + 500 pauses physics for half a second after the
                                    // drop.
                                    lastStep += 500;
                                    if(type == 27)
                                    {
                                        holed = true;
                                        newVx = 0;
                                        newVy = 0;
                                        nextZ = 0;
                                        break;
                                    }
                                    // a pipe entrance moves the ball to the next exit
                                    for(int other = index + 1; other < objectCount; other++)
                                    {
                                        // Only objects after this one in the list are searched, so
                                        // each entrance must come before its exit. The ball
                                        // reappears 256 units above the exit's ground with an
                                        // upward speed of 10000.
                                        byte[] target = objects[other];
                                        if(target[0] == 39)
                                        {
                                            nextX = (target[1] << 10) + 512;
                                            nextY = (target[2] << 10) + 512;
                                            nextZ = heightAt(nextX, nextY) + 256;
                                            newVx = 0;
                                            newVy = 0;
                                            vz = 10000;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            ballMoving |= 1;
                            int pull = 30;
                            int distance = sqrt(dx * dx + dy * dy) | 1;
                            int normalX = (dx << 10) / distance;
                            int normalY = (dy << 10) / distance;
                            newVx += normalX * pull >> 10;
                            newVy += normalY * pull >> 10;
                        }
                        break;
                    }

                case 37:
                    {
                        // Windmill gate: the opening is 3 tiles right of the object. It applies
                        // when the ball moves from column gateX - 1 or beyond to column gateX - 2
                        // or less, within one row of the gate.
                        int gateX = object[1];
                        byte gateY = object[2];
                        gateX += 3;
                        int dx = gateX - (nextX >> 10);
                        int dy = gateY - (nextY >> 10);
                        if(gateX - (x >> 10) < 2 && dx >= 2 && dy < 2 && dy >= -1)
                        {
                            // The ball passes only in the gate's own row while windmillAngle &
                            // 0xff is 80 or more, which is 176 of every 256 angle units, and then
                            // goes to the next exit object. Otherwise it bounces back at three
                            // quarters speed.
                            if((windmillAngle & 0xff) >= 80 && dy == 0)
                            {
                                for(int other = index + 1; other < objectCount; other++)
                                {
                                    byte[] target = objects[other];
                                    if(target[0] == 39)
                                    {
                                        nextX = (target[1] << 10) + 512;
                                        nextY = (target[2] << 10) + 512;
                                        nextZ = heightAt(nextX, nextY) + 256;
                                        newVx = 0;
                                        newVy = 0;
                                        vz = 10000;
                                        lastStep += 500;
                                        ballHidden = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            newVx = -newVx * 3 >> 2;
                            nextX = ballPos[0];
                            bounced = true;
                        }
                        break;
                    }

                default:
                    break;
                }
            }
        }
        // Velocity is always stored; after a bounce the position and vertical speed stay as they
        // were.
        ballVel[0] = newVx;
        ballVel[1] = newVy;
        if(!bounced)
        {
            ballVel[2] = vz;
            ballPos[0] = nextX;
            ballPos[1] = nextY;
            ballPos[2] = nextZ;
        }
    }

    /**
     * Returns the ball to the last rest spot with no velocity; the height is left for the next
     * step to settle.
     */
    static void resetBall()
    {
        ballPos[0] = lastX;
        ballPos[1] = lastY;
        ballVel[0] = 0;
        ballVel[1] = 0;
        ballVel[2] = 0;
    }

    /**
     * Integer square root, rounded down; negative input gives 0. Small values read the table
     * directly. Larger ones scale the value into the table for an estimate, refine it with one or
     * two Newton steps and correct down by one. sqrtTable must be filled first. Example: 1000000
     * uses table[244] = 249 for a guess of 996, and one step gives 1000.
     */
    public static int sqrt(int value)
    {
        if(value < 0)
        {
            return 0;
        }
        short[] table = sqrtTable;
        if(value >= 65536)
        {
            if(value >= 16777216)
            {
                int guess;
                if(value >= 268435456)
                {
                    if(value >= 1073741824)
                    {
                        guess = table[value >> 24] << 8;
                    } else
                    {
                        guess = table[value >> 22] << 7;
                    }
                } else
                if(value >= 67108864)
                {
                    guess = table[value >> 20] << 6;
                } else
                {
                    guess = table[value >> 18] << 5;
                }
                int refined = guess + 1 + value / guess >> 1;
                int root = refined + 1 + value / refined >> 1;
                if(root * root > value)
                {
                    root--;
                }
                return root;
            }
            int guess;
            if(value >= 1048576)
            {
                if(value >= 4194304)
                {
                    guess = table[value >> 16] << 4;
                } else
                {
                    guess = table[value >> 14] << 3;
                }
            } else
            if(value >= 262144)
            {
                guess = table[value >> 12] << 2;
            } else
            {
                guess = table[value >> 10] << 1;
            }
            int root = guess + 1 + value / guess >> 1;
            if(root * root > value)
            {
                root--;
            }
            return root;
        }
        if(value >= 256)
        {
            int root;
            if(value >= 4096)
            {
                if(value >= 16384)
                {
                    root = table[value >> 8] + 1;
                } else
                {
                    // Example: 10000 reads table[156] = 199, giving 100, and since 100 * 100 is
                    // not above 10000 the result is 100.
                    root = (table[value >> 6] >> 1) + 1;
                }
            } else
            if(value >= 1024)
            {
                root = (table[value >> 4] >> 2) + 1;
            } else
            {
                root = (table[value >> 2] >> 3) + 1;
            }
            if(root * root > value)
            {
                root--;
            }
            return root;
        }
        // Below 256 the table holds 16 times the root, so >> 4 gives the root: 200 reads 226 and
        // returns 14.
        return table[value] >> 4;
    }

    /**
     * Fills a fresh tiles grid from the blocks in list order, so later blocks overwrite earlier
     * ones. After its corners are sorted, each block fills columns x1 to x2 - 1 and rows y1 to y2
     * - 1, skipping cells in row or column 0. Slopes rise 4 units per tile from the base height.
     * Example: a type 2 block from column 10 to 14 with base 8 gives heights 8, 12, 16 and 20.
     */
    static void buildMap()
    {
        worldWidth = 320;
        worldHeight = 200;
        tiles = new short[mapHeight][mapWidth];
        if(worldHeight < GameMIDlet.screenHeight)
        {
            worldHeight = GameMIDlet.screenHeight;
        }
        int blockCount = blocks.length;
        for(int index = 0; index < blockCount; index++)
        {
            byte[] block = blocks[index];
            byte x1 = block[1];
            byte y1 = block[2];
            byte x2 = block[3];
            byte y2 = block[4];
            byte baseHeight = block[5];
            byte type = block[0];
            if(x1 > x2)
            {
                byte swap = x1;
                x1 = x2;
                x2 = swap;
            }
            if(y1 > y2)
            {
                byte swap = y1;
                y1 = y2;
                y2 = swap;
            }
            for(int row = y1; row < y2; row++)
            {
                for(int column = x1; column < x2; column++)
                {
                    int rise = 0;
                    if(column > 0 && column < mapWidth && row > 0 && row < mapHeight)
                    {
                        byte cellType = type;
                        switch(type)
                        {
                        case 2:
                        case 13:
                            rise = column - x1 << 2;
                            break;

                        case 3:
                        case 14:
                            rise = row - y1 << 2;
                            break;

                        case 4:
                        case 15:
                            rise = y2 - row - 1 << 2;
                            break;

                        case 5:
                        case 16:
                            rise = x2 - column - 1 << 2;
                            break;

                        // Types 8 and 9 split the block along dx = dy. Cells on the diagonal keep
                        // the block type, cells on the kept side become type 1, and cells on the
                        // other side keep what earlier blocks wrote. Types 10 and 11 do the same
                        // along dx + dy = x2 - x1 - 1.
                        case 8:
                            {
                                int dx = column - x1;
                                int dy = row - y1;
                                if(dx - dy < 0)
                                {
                                    cellType = 1;
                                    break;
                                }
                                if(dx - dy == 0)
                                {
                                    cellType = 8;
                                    break;
                                }
                                continue;
                            }

                        case 9:
                            {
                                int dx = column - x1;
                                int dy = row - y1;
                                if(dx - dy > 0)
                                {
                                    cellType = 1;
                                    break;
                                }
                                if(dx - dy == 0)
                                {
                                    cellType = 9;
                                    break;
                                }
                                continue;
                            }

                        case 10:
                            {
                                int dx = column - x1;
                                int dy = row - y1;
                                int diagonal = x2 - x1 - 1;
                                if(dx + dy > diagonal)
                                {
                                    cellType = 1;
                                    break;
                                }
                                if(dx + dy == diagonal)
                                {
                                    cellType = 10;
                                    break;
                                }
                                continue;
                            }

                        case 11:
                            {
                                int dx = column - x1;
                                int dy = row - y1;
                                int diagonal = x2 - x1 - 1;
                                if(dx + dy < diagonal)
                                {
                                    cellType = 1;
                                    break;
                                }
                                if(dx + dy == diagonal)
                                {
                                    cellType = 11;
                                    break;
                                }
                                continue;
                            }

                        default:
                            break;
                        }
                        // low byte holds the height, high byte the tile type
                        tiles[row][column] = (short) (rise + baseHeight & 0xff | cellType << 8);
                        int shadow = rise + baseHeight >> 3;
                        for(int step = 1; step < shadow; step++)
                        {
                            int shadowX = column - step;
                            int shadowY = row + step;
                            if(shadowX < mapWidth && shadowY < mapHeight && shadowX >= 0 && shadowY >= 0)
                            {
                                short cell = tiles[shadowY][shadowX];
                                tiles[shadowY][shadowX] = cell;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the course tiles with the camera offset. Tile (tx, ty) projects to x = (tx + ty - ox -
     * oy) * 8 and y = (tx - ty - ox + oy) * 4, minus its height in pixels, so each tile is a 16 by
     * 8 diamond. Course cells get side strips down to their neighbours' heights and a top image
     * chosen by tile type; empty cells (type 0) get a small rounded patch coloured from the noise.
     */
    static void drawTiles(Graphics graphics)
    {
        if(tiles == null)
        {
            return;
        }
        int offsetX = -camera[0];
        int offsetY = -camera[1];
        int areaWidth = worldWidth / 1;
        int areaHeight = worldHeight / 1;
        int startTile = -offsetX / 16;
        int ox = originX;
        int oy = originY;
        int columns = areaWidth / 16 + 2;
        int rows = areaHeight / 4 + 7;
        int rowStartX = ox - 2 + startTile;
        int rowStartY = oy - 1 + startTile;
        short[][] map = tiles;
        int width = mapWidth;
        int height = mapHeight;
        int seed = terrainSeed;
        // isometric rows alternate between stepping x and y
        for(int row = 0; row < rows; row++)
        {
            // Each row starts one step further along x or y in turn, and each column steps both,
            // moving 16 pixels right. rows = height / 4 + 7 and columns = width / 16 + 2 cover the
            // area with a margin.
            int tileY = rowStartY;
            int tileX = rowStartX;
            if((row & 1) == 1)
            {
                rowStartY--;
            } else
            {
                rowStartX++;
            }
            for(int column = 0; column < columns; column++)
            {
                tileY++;
                tileX++;
                short cell = 0;
                int type = 0;
                int screenX = (tileX + tileY - ox - oy) * 8 + offsetX;
                int screenY = (tileX - tileY - ox + oy) * 4 + offsetY;
                // Cells too close to the map edge are treated as empty, which keeps the tileY - 1
                // and tileX + 1 reads inside the grid.
                if(tileX > 1 && tileX < width - 1 && tileY > 1 && tileY < height - 1)
                {
                    cell = map[tileY][tileX];
                    type = cell >> 8 & 0xff;
                    if(type != 0 && type != 255)
                    {
                        int cellHeight = (cell & 0xff) * 4 >> 2;
                        int northHeight = (map[tileY - 1][tileX] & 0xff) * 4 >> 2;
                        int eastHeight = (map[tileY][tileX + 1] & 0xff) * 4 >> 2;
                        screenY -= cellHeight;
                        int relX = tileX - ox;
                        int relY = tileY - oy;
                        int sideX = (relX + relY - 1) * 8 + offsetX;
                        int leftBottom = (relX - relY + 1) * 4 - northHeight + offsetY;
                        int rightBottom = (relX + 1 - relY) * 4 - eastHeight + offsetY;
                        int leftY = screenY + 4;
                        int step = 8;
                        Image top = getImage(6);
                        graphics.drawImage(top, screenX, screenY + cellHeight + 4 + 4 - top.getHeight(), 0);
                        // The triangle types leave out a side: type 10 has no left strip, types 8
                        // and 11 have no right strip, and type 8 uses its own left-strip image.
                        if(type != 10)
                        {
                            Image side;
                            if(type == 8)
                            {
                                side = getImage(23);
                            } else
                            {
                                side = getImage(21);
                            }
                            for(; leftY < leftBottom; leftY += step)
                            {
                                graphics.drawImage(side, sideX, leftY, 0);
                            }
                        }
                        int rightY = screenY + 4;
                        if(type != 11 && type != 8)
                        {
                            Image side = getImage(22);
                            for(; rightY < rightBottom; rightY += step)
                            {
                                graphics.drawImage(side, sideX + 8, rightY, 0);
                            }
                        }
                        Image surface = getImage(type);
                        graphics.drawImage(surface, sideX, screenY + 4 + 4 - surface.getHeight(), 0);
                    }
                }
                if(type == 0)
                {
                    // level runs from -512 up to a little under 500 (noise / 4 - 512). Cells at or
                    // below 0 take a colour from the depth, clamped to 127; the others take one
                    // from the elevation, with red and green clamped to 0..255 and blue to at most
                    // 255.
                    int level = (noise(tileX << 5, tileY << 5, seed) >> 2) - 512;
                    if(level <= 0)
                    {
                        int depth = -level;
                        if(depth < 0)
                        {
                            depth = 0;
                        }
                        if(depth > 127)
                        {
                            depth = 127;
                        }
                        int shade = 127 - depth;
                        int red;
                        int green;
                        int blue;
                        if(shade < 96)
                        {
                            shade -= 32;
                            if(shade < 0)
                            {
                                shade = 0;
                            }
                            red = 15 + (shade << 1);
                            green = 100 + (shade * 3 >> 1);
                            blue = 230 + (shade >> 2);
                        } else
                        {
                            shade -= 96;
                            red = 143 + (shade * 3 >> 1);
                            green = 196 + (shade >> 1);
                            blue = 246 - (shade << 1);
                        }
                        graphics.setColor(red, green, blue);
                    } else
                    {
                        int elevation = level >> 1;
                        int tint = elevation >> 6;
                        int red;
                        int green;
                        int blue;
                        if(elevation < 32)
                        {
                            red = 219 + elevation + tint;
                            green = 212 - (elevation >> 2) + tint;
                            blue = 182 - (elevation << 1) + tint;
                        } else
                        {
                            elevation -= 32;
                            red = 241 + (elevation >> 2) + tint;
                            green = 204 + elevation + tint;
                            blue = 118 + tint;
                        }
                        if(red > 255)
                        {
                            red = 255;
                        }
                        if(red < 0)
                        {
                            red = 0;
                        }
                        if(green > 255)
                        {
                            green = 255;
                        }
                        if(green < 0)
                        {
                            green = 0;
                        }
                        if(blue > 255)
                        {
                            blue = 255;
                        }
                        graphics.setColor(red, green, blue);
                    }
                    graphics.fillRoundRect(screenX - 8, screenY - cell - 2, 16, 8, 2, 2);
                }
            }
        }
    }

    /**
     * Ground height in ball units at a point, using the same slope rule as stepBall; it is 0
     * outside the map and on type 0 tiles.
     */
    static int heightAt(int x, int y)
    {
        int tileX = x >> 10;
        int tileY = y >> 10;
        int type = 0;
        int height = 0;
        if(tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
        {
            short cell = tiles[tileY][tileX];
            type = cell >> 8 & 0xff;
            height = (cell & 0xff) << 10;
            if(type != 0)
            {
                int slope = 0;
                switch(type)
                {
                case 2:
                case 13:
                    slope = x & 0x3ff;
                    break;

                case 3:
                case 14:
                    slope = y & 0x3ff;
                    break;

                case 4:
                case 15:
                    slope = 1023 - (y & 0x3ff);
                    break;

                case 5:
                case 16:
                    slope = 1023 - (x & 0x3ff);
                    break;

                default:
                    break;
                }
                height += slope << 2;
            }
        }
        if(type == 0)
        {
            height = 0;
        }
        return height;
    }

    /**
     * Projects the ball to the screen, remembers that position for updateCamera, and draws the aim
     * line while the ball rests. It then draws the shadow at ground height and the ball lifted by
     * its height. Nothing is drawn once the ball is holed or while it is hidden in a hole or pipe.
     */
    void paintBall(Graphics graphics)
    {
        if(!holed && !ballHidden)
        {
            int x = ballPos[0];
            int y = ballPos[1];
            int offsetX = -camera[0];
            int offsetY = -camera[1];
            int originXFixed = originX << 10;
            int originYFixed = originY << 10;
            int relX = x - originXFixed;
            int relY = y - originYFixed;
            // Ball units project at 8 pixels per tile across and 4 down, like the tiles. Height
            // divides by 1024 to give pixels, so z 5120 lifts the ball 5 pixels.
            int screenX = ((relX + relY) * 8 >> 10) - 8 + offsetX;
            int screenY = ((relX - relY) * 4 >> 10) + 4 + offsetY;
            int ground = 0;
            int groundHeight = heightAt(x, y);
            int shadowY = screenY - (groundHeight * 4 >> 12);
            int ballY = screenY - (ballPos[2] * 4 >> 12);
            ballScreenX = screenX;
            ballScreenY = ballY;
            int radius = 3;
            int width = mapWidth;
            if(ballMoving == 0)
            {
                int angle = aimAngle & 0x3ff;
                short sin = sine[angle];
                short cos = sine[256 - angle & 0x3ff];
                // Dashes start every 1024 units (one tile) from an offset that creeps forward with
                // the clock and wraps every 512 ms, so the line appears to flow. Each dash is a
                // quarter tile long, and the line reaches about 7.8 tiles, stopping at the first
                // tile of type 0 or 7.
                int start = (now << 1 & 0x3ff) + 512;
                graphics.setColor(16711422);
                // dotted aiming line until it reaches water or out of bounds
                for(int distance = start; distance < 8000; distance += 1024)
                {
                    int pointX = x + (distance * sin >> 10);
                    int pointY = y + (distance * cos >> 10);
                    int pointZ = heightAt(pointX, pointY) * 4 >> 12;
                    int pointTileX = pointX >> 10;
                    int pointTileY = pointY >> 10;
                    int type = 0;
                    // Both axes are bounded by mapWidth; the map is 48 by 48.
                    if(pointTileY >= 0 && pointTileX >= 0 && pointTileY < width && pointTileX < width)
                    {
                        type = tiles[pointTileY][pointTileX] >>> 8;
                    }
                    if(type == 7 || type == 0)
                    {
                        break;
                    }
                    int endX = pointX + (sin >> 2);
                    int endY = pointY + (cos >> 2);
                    int endTileX = endX >> 10;
                    int endTileY = endY >> 10;
                    int endZ = heightAt(endX, endY) * 4 >> 12;
                    if(endTileY > 0 && endTileX > 0 && endTileY < width && endTileX < width)
                    {
                        type = tiles[endTileY][endTileX] >>> 8;
                    }
                    if(type == 7 || type == 0)
                    {
                        break;
                    }
                    int startRelX = pointX - originXFixed;
                    int startRelY = pointY - originYFixed;
                    int endRelX = endX - originXFixed;
                    int endRelY = endY - originYFixed;
                    graphics.drawLine(((startRelX + startRelY) * 8 >> 10) - 8 + offsetX, ((startRelX - startRelY) * 4 >> 10) + 4 - pointZ + offsetY,
                            ((endRelX + endRelY) * 8 >> 10) - 8 + offsetX, ((endRelX - endRelY) * 4 >> 10) + 4 - endZ + offsetY);
                }
            }
            // ground is 0, so these tests pass for any non-negative height.
            if(ground <= groundHeight)
            {
                graphics.setColor(0);
                graphics.fillRoundRect(screenX - (radius >> 1) - 1, shadowY - radius, radius << 1, radius << 1, radius << 1, radius << 1);
            }
            if(ground <= ballPos[2])
            {
                graphics.setColor(16777215);
                graphics.fillRoundRect(screenX - (radius >> 1), ballY - radius - 1, radius << 1, radius << 1, radius << 1, radius << 1);
            }
        }
    }

    /**
     * Draws the golfer beside the ball's rest spot, facing the aim, and then the club. While the
     * ball rests it also copies the ball position into lastX/lastY, and while charging it sets
     * swingDelay from power; stepBall relies on both.
     */
    void paintGolfer(Graphics graphics)
    {
        if(ballMoving == 0 && !holed)
        {
            lastX = ballPos[0];
            lastY = ballPos[1];
        }
        int restX = lastX;
        int restY = lastY;
        int offsetX = -camera[0];
        int offsetY = -camera[1];
        int angle = aimAngle & 0x3ff;
        short sin = sine[angle];
        short cos = sine[256 - angle & 0x3ff];
        int ground = heightAt(restX, restY) * 4 >> 12;
        int standX;
        int standY;
        // The golfer stands up to one tile to the side of the ball, on the side chosen by the sign
        // of sin + cos.
        if(sin + cos > 0)
        {
            standX = restX - cos;
            standY = restY + sin;
        } else
        {
            standX = restX + cos;
            standY = restY - sin;
        }
        int relX = standX - (originX << 10);
        int relY = standY - (originY << 10);
        int screenX = ((relX + relY) * 8 >> 10) - 8 + offsetX;
        int screenY = ((relX - relY) * 4 >> 10) + 4 - ground + offsetY;
        int sprite = 28 + players[currentPlayer];
        // The aim folded into a half-turn picks one of three sprites per character: 0 to 170 gives
        // the base sprite 28 + character, 171 to 339 the second and 340 upward the third.
        int facing = angle + 128 & 0x3ff;
        if(facing >= 512)
        {
            facing -= 512;
        }
        switch(sprite)
        {
        case 28:
            if(facing > 170)
            {
                if(facing < 340)
                {
                    sprite = 52;
                    break;
                }
                sprite = 53;
            }
            break;

        case 29:
            if(facing > 170)
            {
                if(facing < 340)
                {
                    sprite = 42;
                    break;
                }
                sprite = 43;
            }
            break;

        case 30:
            if(facing > 170)
            {
                if(facing < 340)
                {
                    sprite = 44;
                    break;
                }
                sprite = 45;
            }
            break;

        case 31:
            if(facing > 170)
            {
                if(facing < 340)
                {
                    sprite = 54;
                    break;
                }
                sprite = 55;
            }
            break;

        default:
            break;
        }
        Image image = getImage(sprite);
        int height = image.getHeight();
        graphics.drawImage(image, screenX - (image.getWidth() >> 1), screenY - height, 0);
        if(charging && timerStart != 0)
        {
            swingDelay = power << 4;
        }
        int clubRelX;
        int clubRelY;
        if(sin + cos > 0)
        {
            clubRelX = relX + cos;
            clubRelY = relY - sin;
        } else
        {
            clubRelX = relX - cos;
            clubRelY = relY + sin;
        }
        // The club head is drawn back along the aim by swingDelay and raised by up to 15 pixels.
        // Power 50 puts it 800 units, about three quarters of a tile, behind the stance.
        int headX = clubRelX - (swingDelay * sin >> 10);
        int headY = clubRelY - (swingDelay * cos >> 10);
        int handX = screenX;
        int handY = screenY - (height * 3 >> 3);
        int clubX = ((headX + headY) * 8 >> 10) - 8 + offsetX;
        int clubY = ((headX - headY) * 4 >> 10) + 4 - 4 - ground + offsetY - ((1023 - sine[swingDelay >> 3 & 0x3ff]) * 4 >> 9);
        graphics.setColor(2236962);
        graphics.drawLine(handX, handY, clubX, clubY);
        graphics.fillRoundRect(clubX - 4, clubY - 1, 8, 2, 4, 1);
    }

    /**
     * Draws frame number frame of a horizontal strip of frames equal-width frames, bottom-centred
     * on (x, y). The clip is trimmed where the frame would start left of or above the screen,
     * nothing is drawn if the frame lies wholly there, and the clip is then reset to the full
     * screen.
     */
    void drawFrame(int imageId, int x, int y, int frame, int frames, Graphics graphics)
    {
        Image image = getImage(imageId);
        int frameWidth = image.getWidth() / frames;
        int height = image.getHeight();
        int top = y - height;
        int left = x - (frameWidth >> 1);
        int step = frameWidth;
        if(left + frameWidth > 0 && top + height > 0)
        {
            int clipX = left;
            int clipY = top;
            if(left < 0)
            {
                frameWidth += left;
                clipX = 0;
            }
            if(top < 0)
            {
                height += top;
                clipY = 0;
            }
            graphics.setClip(clipX, clipY, frameWidth, height);
            graphics.drawImage(image, left - frame * step, top, 0);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    /**
     * Draws course objects at their tiles. Layer 0 draws the animated objects every frame: the
     * flag, the windmill blades and three sprite animations. Layer 1 draws static images and the
     * hole and exit marks into the pre-rendered background.
     */
    void paintObjects(int layer, Graphics graphics)
    {
        int clock = now * 7 >> 2;
        int offsetX = -camera[0];
        int offsetY = -camera[1];
        short[] table = sine;
        int count = objects.length;
        for(int index = 0; index < count; index++)
        {
            byte[] object = objects[index];
            byte tileX = object[1];
            byte tileY = object[2];
            byte type = object[0];
            int height = 0;
            int kind = 0;
            if(tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight)
            {
                short cell = tiles[tileY][tileX];
                kind = cell >> 8 & 0xff;
                height = (cell & 0xff) * 4 >> 2;
            }
            if(kind == 0)
            {
                height = 0;
            }
            int relX = tileX - originX;
            int relY = tileY - originY;
            int x = (relX + relY - 1) * 8 + offsetX;
            int y = (relX - relY + 2) * 4 - height + offsetY;
            // The clock shifts by a fixed constant for each object in the list, giving every
            // object a different phase.
            clock -= 1644122275;
            if(layer == 0)
            {
                switch(type)
                {
                case 26:
                    {
                        getImage(51);
                        getImage(50);
                        Image flag;
                        // The flag swaps frames every 1024 clock units, about 585 ms, since the
                        // clock runs at 7/4 speed.
                        if((clock & 0x400) == 0)
                        {
                            flag = getImage(51);
                            x -= 11;
                        } else
                        {
                            flag = getImage(50);
                            x -= 11;
                        }
                        int flagHeight = flag.getHeight();
                        int flagWidth = flag.getWidth();
                        int top = y - (flagHeight + getImage(26).getHeight());
                        if(x + flagWidth > 0 && top + flagHeight > 0 && x < GameMIDlet.screenWidth && top < GameMIDlet.screenHeight)
                        {
                            graphics.drawImage(flag, x, top, 0);
                        }
                        break;
                    }

                case 37:
                    {
                        y += 8;
                        int left = x - ((getImage(37).getWidth() >> 1) + 8 >> 1);
                        Image image = getImage(37);
                        // The blade angle is clock / 16. Storing it in windmillAngle is what opens
                        // and closes the gate in stepBall, so the gate only changes while this
                        // layer is painted.
                        int angle = clock >> 4;
                        int imageHeight = image.getHeight();
                        int imageWidth = image.getWidth();
                        int top = y - imageHeight;
                        windmillAngle = angle & 0x3ff;
                        graphics.setColor(8930304);
                        int hubY = y - (imageHeight * 3 >> 2);
                        int hubX = left + (imageWidth * 3 >> 2);
                        // four windmill blades
                        for(int blade = 0; blade < 4; blade++)
                        {
                            // Four blades a quarter turn (256 units) apart. Each offset is
                            // projected with x * 8 >> 10 across and (2y - x) * 4 >> 10 down.
                            int bladeAngle = angle - 16 + (blade << 8) & 0x3ff;
                            short cos = table[256 - bladeAngle & 0x3ff];
                            short sin = table[bladeAngle];
                            int innerX = sin * 2;
                            int innerY = cos * 2;
                            int outerX = sin * 7;
                            int outerY = cos * 7;
                            int tipX = outerX * 8 >> 10;
                            int tipY = (-outerX + outerY + outerY) * 4 >> 10;
                            graphics.drawLine(hubX, hubY, hubX + tipX, hubY + tipY);
                            graphics.drawLine(hubX + 1, hubY, hubX + tipX + 1, hubY + tipY);
                            graphics.drawLine(hubX, hubY + 1, hubX + tipX, hubY + tipY + 1);
                            for(int step = 2; step <= 7; step++)
                            {
                                outerX = sin * step;
                                outerY = cos * step;
                                int edgeX = outerX + cos * 2;
                                int edgeY = outerY - sin * 2;
                                int spokeX = outerX * 8 >> 10;
                                int spokeY = (-outerX + outerY + outerY) * 4 >> 10;
                                int rimX = edgeX * 8 >> 10;
                                int rimY = (-edgeX + edgeY + edgeY) * 4 >> 10;
                                graphics.drawLine(hubX + rimX, hubY + rimY, hubX + spokeX, hubY + spokeY);
                                graphics.drawLine(hubX + rimX + 1, hubY + rimY, hubX + spokeX + 1, hubY + spokeY);
                                graphics.drawLine(hubX + rimX, hubY + rimY + 1, hubX + spokeX, hubY + spokeY + 1);
                            }
                            for(int step = 0; step <= 2; step++)
                            {
                                int fromX = innerX + cos * step;
                                int fromY = innerY - sin * step;
                                int toX = outerX + cos * step;
                                int toY = outerY - sin * step;
                                int fromScreenX = fromX * 8 >> 10;
                                int fromScreenY = (-fromX + fromY + fromY) * 4 >> 10;
                                int toScreenX = toX * 8 >> 10;
                                int toScreenY = (-toX + toY + toY) * 4 >> 10;
                                graphics.drawLine(hubX + toScreenX, hubY + toScreenY, hubX + fromScreenX, hubY + fromScreenY);
                                graphics.drawLine(hubX + toScreenX + 1, hubY + toScreenY, hubX + fromScreenX + 1, hubY + fromScreenY);
                                graphics.drawLine(hubX + toScreenX, hubY + toScreenY + 1, hubX + fromScreenX, hubY + fromScreenY + 1);
                            }
                        }
                        break;
                    }

                case 71:
                    {
                        // A 64-step cycle of clock / 256. Steps 0 to 7 and 10 to 17 play image
                        // 70's four frames, and steps 2 to 9 lift image 71 up and back down while
                        // cycling its two frames; steps 18 to 63 draw nothing.
                        int tick = clock >> 8 & 0x3f;
                        getImage(70);
                        getImage(71);
                        if(tick < 18)
                        {
                            if(tick < 8)
                            {
                                drawFrame(70, x, y, tick >> 1, 4, graphics);
                            }
                            if(tick >= 10)
                            {
                                drawFrame(70, x, y, tick - 10 >> 1, 4, graphics);
                            }
                            if(tick >= 2 && tick < 10)
                            {
                                int lift = tick - 2;
                                if(lift > 3)
                                {
                                    lift = 8 - lift;
                                }
                                drawFrame(71, x, y - ((lift + 1) * 16 >> 2), tick - 2 >> 2, 2, graphics);
                            }
                        }
                        break;
                    }

                case 72:
                    // Types 72 and 74 ignore their tile column. They drift leftward across one and
                    // a half world widths and wrap, with 5 and 2 frames; 74 moves at half the
                    // speed of 72.
                    drawFrame(72, worldWidth - (((clock & 0xffffff) * 16 >> 10) - offsetX & 0xffffff) % (worldWidth * 3 >> 1),
                            y, (clock >>> 9) % 5, 5, graphics);
                    break;

                case 73:
                    {
                        int offset = clock >> 1;
                        // Type 73 slides from its tile along the grid's x axis, wrapping every
                        // 65536 units, with 2 frames.
                        drawFrame(73, ((((relX << 10) + offset & 0xffff) - 10000 + (relY << 10) - 1024) * 8 >> 10) + offsetX,
                                ((((relX << 10) + offset & 0xffff) - 10000 - (relY << 10) + 2048) * 4 >> 10) - height + offsetY,
                                (clock >>> 9) % 2, 2, graphics);
                        break;
                    }

                case 74:
                    drawFrame(74, worldWidth - (((clock & 0xffffff) * 16 >> 11) - offsetX & 0xffffff) % (worldWidth * 3 >> 1),
                            y, (clock >>> 9) % 2, 2, graphics);
                    break;

                default:
                    break;
                }
            } else
            {
                switch(type)
                {
                // These types and the shifted windmill base fall through to a plain image anchored
                // at its bottom. Holes, pipe entrances and exits are drawn as marks, and any other
                // type is skipped.
                case 25:
                case 26:
                case 32:
                case 33:
                case 34:
                case 35:
                    break;

                case 27:
                    graphics.setColor(0);
                    graphics.fillRoundRect(x + 8 - 4, y - 4 - 2, 10, 5, 6, 4);
                    continue;

                case 37:
                    y += 8;
                    x -= (getImage(37).getWidth() >> 1) + 8 >> 1;
                    break;

                case 38:
                    graphics.setColor(0);
                    graphics.fillRoundRect(x + 8 - 4, y - 4 - 2, 10, 5, 6, 4);
                    continue;

                case 39:
                    // ballHidden is read when renderTerrain runs, since this layer is drawn into
                    // the background image.
                    if(ballHidden)
                    {
                        graphics.setColor(0);
                    } else
                    {
                        graphics.setColor(5592405);
                    }
                    graphics.fillRoundRect(x + 8 - 4, y - 4 - 2, 10, 5, 6, 4);
                    continue;

                default:
                    continue;
                }
                Image image = getImage(type);
                graphics.drawImage(image, x, y - image.getHeight(), 0);
            }
        }
    }

    /**
     * Draws moving stripes over the ramp blocks of types 13 to 16. Stripes are 2 tiles apart and
     * shift forward with now * 4, wrapping at 2048 units. They rise with the ramp, 8 height units
     * per 2 tiles plus shift * 4 for the offset, so they appear to travel along the slope. Types
     * 15 and 16 start at the top and move the other way.
     */
    void paintRamps(Graphics graphics)
    {
        int offsetX = -camera[0];
        int offsetY = -camera[1];
        int count = blocks.length;
        for(int index = 0; index < count; index++)
        {
            byte[] block = blocks[index];
            byte type = block[0];
            if(type == 13 || type == 15 || type == 14 || type == 16)
            {
                int left = block[1] - originX;
                int top = block[2] - originY;
                int right = block[3] - originX;
                int bottom = block[4] - originY;
                byte base = block[5];
                int shift = now << 2 & 0x7ff;
                int lift = shift << 2;
                // moving stripes on conveyor ramps
                switch(type)
                {
                case 13:
                    {
                        int rise = 0;
                        int sideA = top << 10;
                        int sideB = bottom << 10;
                        for(int step = left; step < right; step += 2)
                        {
                            int along = (step << 10) + shift;
                            int elevation = (rise + base << 10) + lift;
                            rise += 8;
                            // dz is the elevation in pixels; three lines a pixel apart draw each
                            // stripe.
                            int dz = elevation * 4 >> 2 >> 10;
                            int ax = (along + sideA) * 8 >> 10;
                            int bx = (along + sideB) * 8 >> 10;
                            int ay = (along - sideA) * 4 >> 10;
                            int by = (along - sideB) * 4 >> 10;
                            ay += 4;
                            by += 4;
                            int startX = ax + offsetX;
                            int startY = ay + offsetY;
                            int endX = bx + offsetX;
                            int endY = by + offsetY;
                            graphics.setColor(8947848);
                            graphics.drawLine(startX - 8, startY - dz - 2, endX - 8, endY - dz - 2);
                            graphics.setColor(6710886);
                            graphics.drawLine(startX - 8, startY - dz - 1, endX - 8, endY - dz - 1);
                            graphics.setColor(4473924);
                            graphics.drawLine(startX - 8, startY - dz, endX - 8, endY - dz);
                        }
                        break;
                    }

                case 14:
                    {
                        int rise = 0;
                        int sideA = left << 10;
                        int sideB = right << 10;
                        for(int step = top; step < bottom; step += 2)
                        {
                            int along = (step << 10) + shift;
                            int elevation = (rise + base << 10) + lift;
                            rise += 8;
                            int dz = elevation * 4 >> 2 >> 10;
                            int ax = (sideA + along) * 8 >> 10;
                            int bx = (sideB + along) * 8 >> 10;
                            int ay = (sideA - along) * 4 >> 10;
                            int by = (sideB - along) * 4 >> 10;
                            ay += 4;
                            by += 4;
                            int startX = ax + offsetX;
                            int startY = ay + offsetY;
                            int endX = bx + offsetX;
                            int endY = by + offsetY;
                            graphics.setColor(8947848);
                            graphics.drawLine(startX - 8, startY - dz - 2, endX - 8, endY - dz - 2);
                            graphics.setColor(6710886);
                            graphics.drawLine(startX - 8, startY - dz - 1, endX - 8, endY - dz - 1);
                            graphics.setColor(4473924);
                            graphics.drawLine(startX - 8, startY - dz, endX - 8, endY - dz);
                        }
                        break;
                    }

                case 15:
                    {
                        int rise = 0;
                        int sideA = left << 10;
                        int sideB = right << 10;
                        int peak = base + (bottom - top - 2 << 2);
                        for(int step = top + 2; step < bottom + 2; step += 2)
                        {
                            int along = (step << 10) - shift;
                            int elevation = (rise + peak << 10) + lift;
                            rise -= 8;
                            int dz = elevation * 4 >> 2 >> 10;
                            int ax = (sideA + along) * 8 >> 10;
                            int bx = (sideB + along) * 8 >> 10;
                            int ay = (sideA - along) * 4 >> 10;
                            int by = (sideB - along) * 4 >> 10;
                            ay += 4;
                            by += 4;
                            int startX = ax + offsetX;
                            int startY = ay + offsetY;
                            int endX = bx + offsetX;
                            int endY = by + offsetY;
                            graphics.setColor(8947848);
                            graphics.drawLine(startX - 8, startY - dz - 2, endX - 8, endY - dz - 2);
                            graphics.setColor(6710886);
                            graphics.drawLine(startX - 8, startY - dz - 1, endX - 8, endY - dz - 1);
                            graphics.setColor(4473924);
                            graphics.drawLine(startX - 8, startY - dz, endX - 8, endY - dz);
                        }
                        break;
                    }

                case 16:
                    {
                        int rise = 0;
                        int sideA = top << 10;
                        int sideB = bottom << 10;
                        int peak = base + (right - left - 2 << 2);
                        for(int step = left + 2; step < right + 2; step += 2)
                        {
                            int along = (step << 10) - shift;
                            int elevation = (rise + peak << 10) + lift;
                            rise -= 8;
                            int dz = elevation * 4 >> 2 >> 10;
                            int ax = (along + sideA) * 8 >> 10;
                            int bx = (along + sideB) * 8 >> 10;
                            int ay = (along - sideA) * 4 >> 10;
                            int by = (along - sideB) * 4 >> 10;
                            ay += 4;
                            by += 4;
                            int startX = ax + offsetX;
                            int startY = ay + offsetY;
                            int endX = bx + offsetX;
                            int endY = by + offsetY;
                            graphics.setColor(8947848);
                            graphics.drawLine(startX - 8, startY - dz - 2, endX - 8, endY - dz - 2);
                            graphics.setColor(6710886);
                            graphics.drawLine(startX - 8, startY - dz - 1, endX - 8, endY - dz - 1);
                            graphics.setColor(4473924);
                            graphics.drawLine(startX - 8, startY - dz, endX - 8, endY - dz);
                        }
                        break;
                    }

                default:
                    break;
                }
            }
        }
    }

    /**
     * Draws each wall as a 3-pixel-wide line four times, each pass one pixel higher and a step
     * lighter, so walls look 4 pixels tall. Walls with an end outside the map or in column or row
     * 0 or 1 are skipped.
     */
    void paintWalls(Graphics graphics)
    {
        int offsetX = -camera[0];
        int offsetY = -camera[1];
        for(int layer = 0; layer < 4; layer++)
        {
            int shade = 112 * layer / 4;
            graphics.setColor(shade * 2, shade, 0);
            int count = walls.length;
            for(int index = 0; index < count; index++)
            {
                byte[] wall = walls[index];
                byte x1 = wall[1];
                byte y1 = wall[2];
                byte x2 = wall[3];
                byte y2 = wall[4];
                if(x1 > 1 && x1 < mapWidth && x2 > 1 && x2 < mapWidth && y1 > 1 && y1 < mapHeight && y2 > 1 && y2 < mapHeight)
                {
                    // wall ends sit on the highest of the four surrounding tile corners
                    short cell = tiles[y1][x1];
                    int cellType = cell >> 8 & 0xff;
                    int startLevel = cell & 0xff;
                    // A slope tile counts as raised by 4 only at the corners on its high side.
                    // That means the cell at the point for types 4, 5, 15 and 16, the cell above
                    // it for 3, 5, 14 and 16, the cell to its left for 2, 4, 13 and 15, and the
                    // diagonal cell for 2, 3, 13 and 14.
                    if(cellType == 5 || cellType == 4 || cellType == 16 || cellType == 15)
                    {
                        startLevel += 4;
                    }
                    short northCell = tiles[y1 - 1][x1];
                    int northType = northCell >> 8 & 0xff;
                    int northLevel = northCell & 0xff;
                    if(northType == 5 || northType == 3 || northType == 16 || northType == 14)
                    {
                        northLevel += 4;
                    }
                    short westCell = tiles[y1][x1 - 1];
                    int westType = westCell >> 8 & 0xff;
                    int westLevel = westCell & 0xff;
                    if(westType == 4 || westType == 2 || westType == 15 || westType == 13)
                    {
                        westLevel += 4;
                    }
                    short cornerCell = tiles[y1 - 1][x1 - 1];
                    int cornerType = cornerCell >> 8 & 0xff;
                    int cornerLevel = cornerCell & 0xff;
                    if(cornerType == 2 || cornerType == 3 || cornerType == 13 || cornerType == 14)
                    {
                        cornerLevel += 4;
                    }
                    if(startLevel < northLevel)
                    {
                        startLevel = northLevel;
                    }
                    if(startLevel < westLevel)
                    {
                        startLevel = westLevel;
                    }
                    if(startLevel < cornerLevel)
                    {
                        startLevel = cornerLevel;
                    }
                    int startZ = startLevel * 4 >> 2;
                    int startRelX = wall[1] - originX;
                    int startRelY = wall[2] - originY;
                    int startX = (startRelX + startRelY - 1) * 8 + offsetX;
                    int startY = (startRelX - startRelY + 1) * 4 - startZ + offsetY;
                    short endCell = tiles[y2][x2];
                    int endType = endCell >> 8 & 0xff;
                    int endLevel = endCell & 0xff;
                    if(endType == 5 || endType == 4 || endType == 16 || endType == 15)
                    {
                        endLevel += 4;
                    }
                    short endNorthCell = tiles[y2 - 1][x2];
                    int endNorthType = endNorthCell >> 8 & 0xff;
                    int endNorthLevel = endNorthCell & 0xff;
                    if(endNorthType == 5 || endNorthType == 3 || endNorthType == 16 || endNorthType == 14)
                    {
                        endNorthLevel += 4;
                    }
                    short endWestCell = tiles[y2][x2 - 1];
                    int endWestType = endWestCell >> 8 & 0xff;
                    int endWestLevel = endWestCell & 0xff;
                    if(endWestType == 4 || endWestType == 2 || endWestType == 15 || endWestType == 13)
                    {
                        endWestLevel += 4;
                    }
                    short endCornerCell = tiles[y2 - 1][x2 - 1];
                    int endCornerType = endCornerCell >> 8 & 0xff;
                    int endCornerLevel = endCornerCell & 0xff;
                    if(endCornerType == 2 || endCornerType == 3 || endCornerType == 13 || endCornerType == 14)
                    {
                        endCornerLevel += 4;
                    }
                    if(endLevel < endNorthLevel)
                    {
                        endLevel = endNorthLevel;
                    }
                    if(endLevel < endWestLevel)
                    {
                        endLevel = endWestLevel;
                    }
                    if(endLevel < endCornerLevel)
                    {
                        endLevel = endCornerLevel;
                    }
                    int endZ = endLevel * 4 >> 2;
                    int endRelX = wall[3] - originX;
                    int endRelY = wall[4] - originY;
                    int endX = (endRelX + endRelY - 1) * 8 + offsetX;
                    int endY = (endRelX - endRelY + 1) * 4 - endZ + offsetY;
                    // A zero-length wall is drawn as a short diagonal.
                    if(endX == startX && endY == startY)
                    {
                        endX++;
                        endY++;
                        startX--;
                        startY--;
                    }
                    graphics.drawLine(startX - 1, startY - layer, endX - 1, endY - layer);
                    graphics.drawLine(startX, startY - layer, endX, endY - layer);
                    graphics.drawLine(startX + 1, startY - layer, endX + 1, endY - layer);
                }
            }
        }
    }
}
