/*
 * Drives a fixed-size game screen as a state machine. The state field picks what paint draws and
 * how keyPressed reacts, nextState maps each state to its successor, and setState does the set-up
 * a new state needs before storing it. A TimedWorker ticker scrolls and types out the help text.
 * Subclasses supply board drawing, game start, option handling and name entry through abstract
 * hooks. Text is drawn either with the system font or with drawText, which cuts fixed-size cells
 * out of a glyph sheet. High scores live in a record store opened by openStore, kept sorted by
 * compare, and read or written by getHighScores and saveHighScore.
 */
package game.gems;

import com.nokia.mid.ui.FullCanvas;

import app.util.ResourceLoader;
import app.worker.TimedWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Reusable FullCanvas base for board games with columns of items.
 */
public abstract class GemBoardCanvas extends FullCanvas implements RecordComparator {

    // Game states

    /** Splash logo followed by the legal text */
    protected final static int STATE_SPLASH = 0;
    /** Title screen, waiting for any key */
    protected final static int STATE_INTRO = 1;
    /** Title screen menu */
    protected final static int STATE_MENU = 2;
    /** Help screen */
    protected final static int STATE_HELP = 3;
    /** Loading screen with progress bar */
    protected final static int STATE_LOADING = 4;

    /**
     * Board in play; it is reached from name entry through setState, which runs prepareGame before
     * storing this state.
     */
    protected final static int STATE_PLAY = 5;

    /**
     * Game over screen, drawn by drawGameOver; any key press leaves it through nextState.
     */
    protected final static int STATE_GAME_OVER = 6;

    /**
     * Asks whether to save the score: select saves through saveEntry and back skips it, and both
     * lead to the high-score table.
     */
    protected final static int STATE_SAVE_QUESTION = 7;

    /**
     * High-score table; setState loads it through loadHighScores, and back closes the store and
     * returns to the menu.
     */
    protected final static int STATE_HIGH_SCORES = 8;
    /** Alternate text shown with the help layout */
    protected final static int STATE_ALT_TEXT = 10;
    /** Text entry screen */
    protected final static int STATE_NAME_ENTRY = 11;

    /**
     * Options screen reached after loading; arrow keys move the selection and call onOptionChange,
     * and back calls onSelect.
     */
    protected final static int STATE_OPTIONS = 12;
    /** Choice menu visible */
    protected final static int STATE_CHOICE_MENU = 13;

    /** Constant representing no state change */
    protected final static int NO_STATE = -1;

    public final static int ACTION_NONE = -1;

    public final static int ACTION_BACK = -2;

    private static final int TICK_DELAY = 25;

    /** Duration of the splash screen */
    private final static int SPLASH_DURATION = 25;

        /**
         * Counts down once per paint in the splash state. The logo shows while the value is 25 or
         * more, the legal text from 24 down, and at 0 the state advances. STATE_INTRO reuses it,
         * starting from introDelay.
         */
        protected int splashCountdown = SPLASH_DURATION * 2;

    /** Width of panel */
    public final static int PANEL_WIDTH = 176;
    
    /** Height of panel */
    public final static int PANEL_HEIGHT = 208;
    
    /** Width of screen */
    public final static int SCREEN_WIDTH = 128;
    
    /** Height of screen */
    public final static int SCREEN_HEIGHT = 128;

    /**
     * Top-left corner and size of the loading gauge that paint draws in STATE_LOADING.
     */
    int gaugeX;

    int gaugeY;

    int gaugeWidth;

    int gaugeHeight;
    
    /**
     * Number of high-score slots; saveHighScore trims the store to this count and getHighScores
     * pads its table up to it.
     */
    int highScoreCount;
    
    /**
     * Owning MIDlet, used to end the application when the quit menu item is chosen.
     */
    protected MIDlet midlet;

    /**
     * Animates the scrolling of the help text
     */
    protected TimedWorker ticker = new TimedWorker(this, 100) {

        // Runs on every tick of the worker. In the alt text state it sets keyHeld from how far the
        // typed line lies below scrollY. In the help state it adds keyHeld to scrollY, clamps the
        // result at -listTop and advances the typewriter.
        public void onTick() {
                if (state == STATE_ALT_TEXT) {
                    // Example: with typedLine 8 and scrollY 40, 80 > 70, so keyHeld becomes 1.
                    if (typedLine * 10 > scrollY + 30) {
                        keyHeld = 1;
                    } else {
                        keyHeld = 0;
                    }
                }

                if (state == STATE_HELP) {
                    scrollY += keyHeld;

                    // Stop scrolling above the top of the list
                    if (scrollY < -listTop) {
                        scrollY = -listTop;
                        keyHeld = 0;
                    }

                    // The typewriter only runs while lines remain, and it stops on the last line
                    // because typedLine never passes lineCount - 1.
                    if (typedLine < lineCount) {

                        // Example: for a 20-character line after the first, typedChars steps 1, 3,
                        // ..., 19; since 19 >= 19, the next line starts.
                        if (typedChars >= lineLengths[typedLine] - 1) {
                            if (typedLine + 1 < lineCount) {
                                typedChars = 1;
                                typedLine++;
                            }
                        } else {
                            typedChars += 2;
                        }
                    }
                }
            }

        public void onFinished() {
        }
    };

    /**
     * Help text, one entry per screen line; drawHelp shows visibleLines of them starting at
     * scrollOffset.
     */
    String[] helpLines = { 
        "Slide the columns of", 
        "gems up and down,", 
        "and line up a group", 
        "of 3, 4 or 5 gems", 
        "of the same type in", 
        "the centre row.", 
        "", 
        "Each group of gems", 
        "will score points,", 
        "and will reduce", 
        "your target for the", 
        "level by at least 1.", 
        "",
        "Get the target down", 
        "to zero, within the", 
        "time limit, to", 
        "advance to the next", 
        "level.", 
        "", 
        "Build up the", 
        "multiplier, and", 
        "when you next get a", 
        "group of 5 you'll", 
        "score a bonus and", 
        "reduce your target", 
        "faster.", 
        "", 
        "If you get two or", 
        "more groups out in", 
        "a 'chain reaction',", 
        "you'll score a", 
        "chain bonus and", 
        "reduce your target", 
        "faster.", 
        "", 
        "Controls:", 
        "", 
        "4/6 keys:", 
        "Move the cursor", 
        "left and right", 
        "along the centre", 
        "row", 
        "", 
        "2/8 keys or", 
        "UP/DOWN:", 
        "Slide the current", 
        "column up and down", 
        "", 
        "Left Softkey/Call/5:", 
        "Shuffle the gems in", 
        "the centre row one", 
        "to the right", 
        "", 
        "Right Softkey:", 
        "Access Menu", 
        "", 
        "©2002", 
        "Example Soft Co.", 
        "All rights reserved."
    };

    /**
     * Index of the first help line shown; keyPressed keeps it between 0 and helpLines.length -
     * visibleLines.
     */
    int scrollOffset = 0;
    
    /**
     * Number of help lines drawn per frame.
     */
    int visibleLines = 6;
    
    /**
     * The open high-score store and its sorted enumeration; both are null until openStore succeeds
     * and again after closeStore.
     */
    RecordStore recordStore;

    RecordEnumeration recordEnum;

    /** Current game state */
    protected int state = STATE_SPLASH;

    /** Frames until the intro is complete */
    int introDelay;

    /** Bitmap to show when splash */
    Image loadingImage;

    /** Tile drawn as the board background */
    public Image tileImage;

    /**
     * Highlight drawn under the selected title-menu entry, shifted by selectorOffsetX and
     * selectorOffsetY.
     */
    public Image selectorImage;

        /**
         * Button backdrop that createButtonImage copies into every image it returns.
         */
        Image backgroundImage;

    /**
     * Title menu picture, drawn at menuImageX, menuImageY.
     */
    public Image menuImage;

    int menuImageX;
    int menuImageY;

    // Modes
    protected final static int MODE_ONE = 0;

    protected final static int MODE_TWO = 1;

    protected final static int MODE_THREE = 2;

    /**
     * One row per title-menu entry holding x, y and an ITEM_* code; nextState reads the code to
     * choose the next state.
     */
    protected int[][] menuLayout;

    /** Legal message lines */
    String[] legalLines;

    /** Y position for legal lines */
    int legalY;

    /**
     * Loading gauge fill in percent, set through setProgress; values from 0 to 100 give a bar from
     * 0 to gaugeWidth - 3 pixels wide.
     */
    int progress = 0;

    /**
     * Item codes stored in column 2 of the menuLayout rows; nextState maps START, HELP, SCORES and
     * QUIT to their next step.
     */
    public final static int ITEM_START = -1;

    public final static int ITEM_HELP = -2;

    public final static int ITEM_MENU = -3;

    public final static int ITEM_QUIT = -4;

    public final static int ITEM_SCORES = -5;

    public final static int ITEM_FIRST = 0;

    /**
     * Labels that drawMenu draws with drawText, indexed like menuLayout.
     */
    String[] menuItems;

    /* Pixel offset for the selector */
    int selectorOffsetX;

    /**
     * Vertical pixel offset of the selector image, paired with selectorOffsetX.
     */
    int selectorOffsetY;

    /**
     * Highlighted row, shared by the title menu, the options list and the choice menu; each screen
     * wraps it within its own count.
     */
    protected int selectedIndex = 0;

    /**
     * Raw key codes this class reads for select, back, and a second back key that only the choice
     * menu accepts.
     */
    public static final int KEY_SELECT = -6;

    public static final int KEY_BACK = -7;

    public static final int KEY_ALT_BACK = -10;

    /** Key offset for zero */
    public static final int KEY_0 = 48;

    /** Key offset for one */
    public static final int KEY_1 = 49;

    /** Key offset for two */
    public static final int KEY_2 = 50;

    /** Key offset for three */
    public static final int KEY_3 = 51;

    /** Key offset for four */
    public static final int KEY_4 = 52;

    /** Key offset for five */
    public static final int KEY_5 = 53;

    /** Key offset for six */
    public static final int KEY_6 = 54;

    /** Key offset for seven */
    public static final int KEY_7 = 55;

    /** Key offset for eight */
    public static final int KEY_8 = 56;

    /** Key offset for nine */
    public static final int KEY_9 = 57;

    /** Key offset for star */
    public static final int KEY_STAR = 42;

    /** Key offset for hash */
    public static final int KEY_HASH = 35;

    /**
     * Vertical scroll of the help text in pixels; setState starts it at -listTop and the ticker
     * moves it by keyHeld.
     */
    int scrollY;

    /**
     * Number of characters of typedLine shown so far by the typewriter effect.
     */
    int typedChars;

    /**
     * Wrapped line being typed out, used as an index into lineLengths.
     */
    int typedLine;

    /**
     * Scroll step applied per tick; keyReleased and the alt-text toggle reset it to 0, and the
     * ticker sets it in the alt text state.
     */
    int keyHeld = 0;

    protected boolean gameAbandoned = false;

    protected static final int MODE_NORMAL = 0;

    protected static final int MODE_SPECIAL = 1;

    /** Options to be shown */
    protected int optionCount = 1;

    /** X position of list */
    protected int listLeft;

    /** Y position of list */
    protected int listTop;

    /** Maximum width of a wrapped line */
    protected int textWidth;

    /** Height of the option list */
    protected int listHeight;

    /**
     * Colours stored by showMessage and used for the gauge, the legal screen, the message box and
     * the help text.
     */
    protected int frameColor;
    
    protected int textColor;
    
    /** Size of each edit cell in pixels */
    static final int CELL_SIZE = 8;

    /** Size of gap inbetween edit cell in pixels */
    static final int CELL_GAP = 1;

    /** Padding around the message box in pixels */
    static final int PADDING = 4;

    /** Font to draw text in */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Font height */
    public static final int lineHeight = font.getHeight();

    /** X position of entry text */
    static final int LIST_X = 40;

    protected static final int TEXT_SPACING = 8;

    protected static final int TEXT_PAD = 8;

    static final int MENU_X = 72;

    static final int LEFT_MARGIN = 40;

    /** Height of a glyph row plus gap in pixels */
    static final int LINE_STEP = CELL_SIZE + 1;

    /** Glyphs bitmap for text **/
    Image glyphsImage;

    public static final int ENTRY_FIRST = 0;

    public final static int ENTRY_SECOND = 1;

    /** Initial capacity of the line length array */
    static final int MAX_TEXT = 50;

    /** Length of each wrapped line */
    int[] lineLengths = new int[MAX_TEXT];

    /** Number of wrapped lines */
    int lineCount = 0;

    /** Wrapped text */
    String messageText = null;

    /** Text swapped in when toggling the help text */
    String swappedText = "";

    /** Row we are editing in entry screen */
    int editCursor = 0;

    /**
     * Limit passed to wrapText, kept so the help toggle can rewrap with the same value; the
     * wrapping itself measures against textWidth.
     */
    int lineLimit;

    /**
     * Marks that no space or newline has been seen yet in the current line.
     */
    static final int NO_INDEX = -1;

    /** Options of the current message box */
    String[] menuLabels = null;

    /** Title of the current message box */
    String messageTitle = null;

    /**
     * Width of the widest message-box line in pixels, at CELL_SIZE per character.
     */
    int messageWidth;

    /**
     * Top of the message box, centred for a 16-pixel header plus 12 pixels per option.
     */
    int messageY;

    /*
     * Creates a new canvas instance.
     */
    public GemBoardCanvas(MIDlet midlet, int introDelay, Image tileImage,
            Image backgroundImage, int listLeft, int listTop, int textWidth,
            int listHeight, Image menuImage, int menuImageX, int menuImageY,
            String[] menuItems, int[][] menuLayout, Image selectorImage,
            int selectorOffsetX, int selectorOffsetY, int gaugeX, int gaugeY,
            int gaugeWidth, int gaugeHeight, int highScoreCount, Image glyphsImage) {
        // Copies the layout and image settings first; the splash logo and legal text load
        // afterwards.
        this.midlet = midlet;
        this.glyphsImage = glyphsImage;
        this.gaugeX = gaugeX;
        this.gaugeY = gaugeY;
        this.gaugeWidth = gaugeWidth;
        this.gaugeHeight = gaugeHeight;
        this.tileImage = tileImage;
        this.backgroundImage = backgroundImage;
        this.menuImage = menuImage;
        this.menuImageX = menuImageX;
        this.menuImageY = menuImageY;
        this.highScoreCount = highScoreCount;

        this.listLeft = listLeft;
        this.listTop = listTop;
        this.textWidth = textWidth;
        this.listHeight = listHeight;
        this.menuItems = menuItems;
        this.selectorImage = selectorImage;
        this.selectorOffsetX = selectorOffsetX;
        this.selectorOffsetY = selectorOffsetY;

        this.introDelay = introDelay;
        this.menuLayout = menuLayout;
        try {
            loadingImage = Image.createImage("/ngame-logo.png");
            legalLines = ResourceLoader.readLines("/legal.txt");
            // Centres the legal block vertically; for example, 4 lines with a 13-pixel font give
            // legalY = (128 - 52) / 2 = 38.
            legalY = (SCREEN_HEIGHT - lineHeight * legalLines.length) / 2;
        } catch (Exception ex) {
            System.err.println("Failed to load");
            // On failure legalLines still gets a two-entry array, so drawLegal has lines to
            // iterate.
            legalLines = new String[] { "/ngame-logo.png", "/legal.txt" };
        }

    }

    /**
     * Opens or creates the named store only once. The enumeration is sorted by comp and not kept
     * updated, so writers call rebuild after each change. Errors are swallowed and leave
     * recordStore or recordEnum null; saveHighScore checks recordEnum.
     */
    public void openStore(String storeName, RecordComparator comp) {
        if (recordStore == null) {
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordEnum = recordStore.enumerateRecords(null, comp, false);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Closes the store if it is open and clears both references, so a later openStore opens it
     * again; the fields are cleared even when closing fails.
     */
    public void closeStore() {
        if (recordStore != null) {
            try {
                 recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            recordStore = null;
            recordEnum = null;
        }
    }
    
    /**
     * Enable the ticker.
     */
    public void showNotify() {
        // In the choice menu the box is painted at once and the ticker is left as it is; in every
        // other state the ticker is switched on.
        if (state == STATE_CHOICE_MENU) {
            repaintNow();
        } else {
            ticker.setActive(true);    
        }
    }

    /**
     * Returns the state that should follow the current one without switching to it; setState does
     * the switch. The splash case drops the logo and legal text, the quit item ends the MIDlet and
     * returns NO_STATE, and any state without a case also gives NO_STATE.
     */
    public int nextState() {
        switch (state) {
        case STATE_SPLASH:
            // Clear image
            loadingImage = null;
            legalLines = null;
            return STATE_MENU;
        case STATE_INTRO:
            return STATE_MENU;
            
        case STATE_NAME_ENTRY:
            return STATE_PLAY;
            
        case STATE_MENU:
            // The third column of the selected menuLayout row says which item was picked.
            switch (menuLayout[selectedIndex][2]) {
            case ITEM_HELP:
                return STATE_HELP;
            case ITEM_SCORES:
                return STATE_HIGH_SCORES;
            case ITEM_QUIT:
                midlet.notifyDestroyed();
                return NO_STATE;
            case ITEM_START:
                return STATE_LOADING;
            }
            break;
        case STATE_HELP:
            return STATE_MENU;
        case STATE_OPTIONS:
            return STATE_NAME_ENTRY;
        case STATE_HIGH_SCORES:
            // Leaving the score table closes the store and resets the menu selection to the first
            // entry.
            closeStore();
            selectedIndex = 0;
            return STATE_MENU;

        case STATE_SAVE_QUESTION:
            return STATE_HIGH_SCORES;

        case STATE_LOADING:
            return STATE_OPTIONS;
        }
        return NO_STATE;
    }

    /**
     * Perform any neccesary set up for the new state.
     * 
     * param state new state
     */
    public void setState(int state) {
        // Some states run their set-up, store the state themselves and return early; the rest fall
        // through to the single assignment at the end.
        switch (state) {
        case STATE_LOADING:
            // STATE_LOADING is stored first so paint draws the gauge while startGame runs with the
            // ticker paused; it then chains straight into nextState, which gives STATE_OPTIONS.
            this.state = state;
            progress = 0;
            ticker.setActive(false);
            startGame();
            ticker.setActive(true);
            setState(nextState());
            return;

        case STATE_PLAY:
            // The ticker stops and prepareGame runs before the state changes; showNotify then
            // restarts the ticker, because the state is no longer the choice menu.
            ticker.setActive(false);
            prepareGame();
            this.state = state;
            showNotify();
            return;

        case STATE_CHOICE_MENU:
            // Here showNotify paints the box at once and leaves the ticker as it is.
            this.state = state;
            showNotify();
            return;

        case STATE_HELP:
        case STATE_ALT_TEXT:
            // Help text starts scrolled to -listTop with nothing typed yet.
            scrollY = -listTop;
            typedChars = 0;
            typedLine = 0;
            break;
            
        case STATE_INTRO:
            // The intro reuses splashCountdown as its delay counter.
            splashCountdown = introDelay;
            break;
        case STATE_HIGH_SCORES:
            // Scores are loaded before the state changes, so the first paint of the table already
            // has data.
            loadHighScores();
            break;
        }

        this.state = state;

    }

    /**
     * Draws the screen for the current state, mostly by calling a draw method. The splash case
     * also runs the countdown, so the splash timing depends on how often paint is called.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
        case STATE_SPLASH:
            if (splashCountdown < SPLASH_DURATION) {
                drawLegal(g);
                // At 0 the state moves on inside paint, after this frame's legal text has been
                // drawn.
                if (splashCountdown == 0) {
                    setState(nextState());
                }
            } else {
                g.drawImage(loadingImage, 0, 0, Graphics.TOP
                        | Graphics.LEFT);
            }
            splashCountdown--;
            return;

        case STATE_INTRO:
            drawIntro(g);
            return;

        case STATE_OPTIONS:
            drawOptions(g);
            return;

        case STATE_SAVE_QUESTION:
            drawSaveQuestion(g);
            return;

        case STATE_MENU:
            drawMenu(g);
            return;

        case STATE_CHOICE_MENU:
            drawMessageBox(g);
            return;

        case STATE_LOADING:
            g.setColor(textColor);
            // The gauge is a textColor background, a frameColor outline and a bar inset by 2
            // pixels; for example, gaugeWidth 100 and progress 50 give a bar (100 - 3) * 50 / 100
            // = 48 pixels wide.
            g.fillRect(gaugeX, gaugeY, gaugeWidth + 1, gaugeHeight + 1);

            g.setColor(frameColor);
            g.drawRect(gaugeX, gaugeY, gaugeWidth, gaugeHeight);
            g.fillRect(gaugeX + 2, gaugeY + 2, (gaugeWidth - 3)
                    * progress / 100, gaugeHeight - 3);

            return;
        case STATE_HELP:
        case STATE_ALT_TEXT:
            drawHelp(g);
            return;

        case STATE_GAME_OVER:
            drawGameOver(g);
            return;

        case STATE_HIGH_SCORES:
            drawHighScores(g);
            return;

        case STATE_NAME_ENTRY:
            drawNameEntry(g);
            break;
        }
    }

    /**
     * Stores a message box's title, option lines and colours for drawMessageBox; calls made while
     * a box is already shown are ignored, so an open box keeps its contents.
     */
    public void showMessage(String title, String[] lines, int frameColor,
            int textColor) {
        // Save message to draw
        if (state != STATE_CHOICE_MENU) {
            this.menuLabels = lines;
            this.messageTitle = title;

            // Example: 3 options give a box 16 + 36 = 52 pixels high, so messageY = (128 - 52) / 2
            // = 38.
            messageY = (SCREEN_HEIGHT - (16 + 12 * lines.length)) / 2;
            messageWidth = title.length();
            // messageWidth ends as the length of the longest of the title and the lines, then
            // becomes pixels; a widest line of 10 characters gives 80.
            for (int i = lines.length - 1; i >= 0; i--) {
                if (lines[i].length() > messageWidth) {
                    messageWidth = lines[i].length();
                }
            }
            messageWidth *= CELL_SIZE;

            this.frameColor = frameColor;
            this.textColor = textColor;
        }
    }

    /**
     * Draw a message box with vertically stacked options
     */
    protected void drawMessageBox(Graphics g) {

        // Clears the screen, draws the centred title, rules a line under it, then centres each
        // option on its own 12-pixel row and frames the one at selectedIndex.
        int lineY = messageY;
        int lineX = (SCREEN_WIDTH - messageWidth) / 2;

        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // The title is drawn inside a clip covering the box plus its padding.
        g.setClip(lineX - PADDING, lineY - PADDING, messageWidth
                + 2 * PADDING, 16 + 12 * menuLabels.length + PADDING);

        lineX = (SCREEN_WIDTH - messageTitle.length() * CELL_SIZE) / 2;
        drawText(g, messageTitle, lineX, lineY);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        lineY += LINE_STEP;

        g.setColor(textColor);
        // The underline spans the title's width less 2 * CELL_GAP and sits one glyph row below the
        // title's top.
        g.drawLine(lineX, lineY, lineX + messageTitle.length() * CELL_SIZE
                - 2 * CELL_GAP, lineY);

        lineY += CELL_SIZE;

        for (int i = 0; i < menuLabels.length; i++) {
            lineX = (SCREEN_WIDTH - menuLabels[i].length() * CELL_SIZE) / 2;
            drawText(g, menuLabels[i], lineX, lineY);
            // The clip is reset so the selection frame, which extends 2 pixels past the text, is
            // drawn in full.
            if (i == selectedIndex) {
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                g.drawRect(lineX - 2 * CELL_GAP, lineY - 2 * CELL_GAP, menuLabels[i]
                        .length()
                        * CELL_SIZE + 2 * CELL_GAP, CELL_SIZE + 2 * CELL_GAP);

            }
            lineY += 12;
        }
    }

    /**
     * Draws the board backdrop, then visibleLines help lines starting at scrollOffset, one font
     * height apart and starting 15 pixels down.
     */
    protected void drawHelp(Graphics g) {
        drawBoardBackground(g);
        
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(textColor);
            for (int pos = 0; pos < visibleLines; pos++) {
                int lineY = pos * lineHeight;
                // Example: scrollOffset 3 with 6 visible lines shows helpLines[3] to helpLines[8];
                // the clamp in keyPressed keeps pos + scrollOffset inside the array.
                g.drawString(helpLines[pos + scrollOffset], 0, 15 + lineY, Graphics.TOP
                        | Graphics.LEFT);
            }
    }

    /**
     * Tiles tileImage in a 4 by 4 grid at 32-pixel steps, covering 128 by 128, then lets the
     * subclass draw its gems on top.
     */
    protected void drawBoardBackground(Graphics g) {
        for (int i = 0; i != 4; i++) {
            for (int j = 0; j != 4; j++) {
                g.drawImage( tileImage, j * 32, i * 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawGems(g);
    }

    /**
     * Fills the screen with frameColor and centres each legal line horizontally, moving down one
     * font height per line from legalY.
     */
    protected void drawLegal(Graphics g) {
        int lineY;
        g.setColor(frameColor);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(textColor);
        lineY = legalY;
        for (int i = 0; i < legalLines.length; i++) {
            g.drawString(legalLines[i], (SCREEN_WIDTH - font
                    .stringWidth(legalLines[i])) / 2, lineY, Graphics.TOP
                    | Graphics.LEFT);
            lineY += lineHeight;
        }
    }

    /**
     * Draws the menu picture, then entries 3 down to 0 at their menuLayout positions; the selector
     * image goes under the selected entry before its label.
     */
    protected void drawMenu(Graphics g) {
        g.drawImage(menuImage, menuImageX, menuImageY, Graphics.TOP
                | Graphics.LEFT);

        for (int i = 3; i >= 0; i--) {
            if (i == selectedIndex) {
                g.drawImage(selectorImage, menuLayout[i][0] + selectorOffsetX,
                        menuLayout[i][1] + selectorOffsetY, Graphics.TOP
                                | Graphics.LEFT);
            }
            drawText(g, menuItems[i], menuLayout[i][0], menuLayout[i][1]);
        }
    }

    protected void drawIntro(Graphics g) {
    }

    protected abstract void drawGems(Graphics g);

    protected abstract void drawGameOver(Graphics g);

    protected abstract void drawOptions(Graphics g);

    protected abstract void drawHighScores(Graphics g);

    protected abstract void drawSaveQuestion(Graphics g);

    /**
     * With one option it centres the entry name at y 54 and its text at y 66, framing the last
     * character. With several options it spreads the rows over listHeight.
     */
    protected void drawNameEntry(Graphics g) {
        drawBoardBackground(g);
        // Draw settings
        if (optionCount == 1) {
            String title = getEntryName(0);
            drawText(g, title, (SCREEN_WIDTH - CELL_SIZE * title.length()) / 2,
                    54);
            String text = getEntryText(0);
            int lineX = (SCREEN_WIDTH - CELL_SIZE * text.length()) / 2;
            int lineY = 66;
            drawText(g, text, lineX, lineY);
            g
                    .drawRect(lineX + (text.length() - 1) * CELL_SIZE - 1,
                            lineY - 1, CELL_SIZE + 2, CELL_SIZE + 2);
        } else {
            // Calculate y position of the first edit line
            int editStep = listHeight / optionCount;
            // Each row gets listHeight / optionCount pixels with the glyph row centred in it;
            // listHeight 60 and 3 options give editStep 20 and a first editY of listTop + 6.
            int editY = listTop + (editStep - CELL_SIZE) / 2;

            g.setColor(textColor);

            for (int i = 0; i < optionCount; i++) {
                String text = getEntryText(i);
                drawText(g, text, LIST_X, editY);

                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Name label at x 15, 2 pixels above the entry text.
                drawText(g, getEntryName(i), 15, editY - PADDING / 2);
                // Draw the cell around the last character
                if (i == editCursor) {
                    g.drawRect(LIST_X - 1 + (text.length() - 1) * CELL_SIZE,
                            editY - PADDING / 2, CELL_SIZE, CELL_SIZE
                                    + PADDING / 2);
                }
                editY += editStep;
            }
        }

    }

    /**
     * Draws text from the glyph sheet, one CELL_SIZE square per character, working from the last
     * character back to the first. Each glyph is clipped to its cell, and the sheet is shifted so
     * that the wanted glyph lands in that cell.
     */
    protected void drawText(Graphics g, String text, int lineX, int lineY) {
        int last = lineX + (text.length() - 1) * CELL_SIZE;
        for (int i = text.length() - 1; i >= 0; i--, last -= CELL_SIZE) {
            char c = text.charAt(i);
            // Glyph index used for unsupported characters
            int j = 0x2C;
            g.setClip(last , lineY, CELL_SIZE, CELL_SIZE);

            // Digits map to indices 0 to 9, letters of either case to 10 to 35, and '-' and '+' to
            // their own indices.
            if (c >= '0' && c <= '9') {
                j = c - 0x30;
            } else if (c >= 'a' && c <= 'z') {
                j = c - 97 + 10;
            } else if (c >= 'A' && c <= 'Z') {
                j = c - 65 + 10;
            } else {
                switch (c) {
                case '-':
                    j = 0x24;
                    break;
                case '+':
                    j = 0x25;
                    break;
                }
            }
            // The sheet holds 9 glyphs per row, so index j sits at column j % 9 and row j / 9; 'C'
            // gives j = 12, so the sheet is drawn 3 cells left and 1 cell up from the target cell.
            g.drawImage(glyphsImage, last - (j % 9) * CELL_SIZE, lineY
                    - (j / 9) * CELL_SIZE, Graphics.TOP | Graphics.LEFT);
        }

        // The clip is reset so later drawing is not confined to the last glyph cell.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    
    /**
     * Returns a new image just wide enough for s in glyph cells, with the text drawn at its
     * top-left corner.
     */
    public Image createTextImage(String s) {
        Image image = Image.createImage(s.length() * CELL_SIZE, CELL_SIZE);
        drawText(image.getGraphics(), s, 0, 0);
        return image;
    }

    /**
     * Copies backgroundImage into a new image of the same size and centres s on it in glyph cells.
     */
    public Image createButtonImage(String s) {
        Image image = Image.createImage(backgroundImage.getWidth(),backgroundImage.getHeight());
        image.getGraphics().drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
        
        // Example: a 64-pixel-wide background and a 4-character label give x = (64 - 32) / 2 = 16.
        drawText(image.getGraphics(), s, (image.getWidth() - s.length() * CELL_SIZE)/2, (image.getHeight() - CELL_SIZE)/2);
        return image;
    }
    
    /**
     * Places image 5 pixels above the bottom edge; position 0 puts it 5 pixels from the left edge
     * and position 1 puts it 5 pixels from the right edge.
     */
    public void drawImageAt(Graphics g, Image image, int position) {
        g.drawImage(image, 5 + (SCREEN_WIDTH - image.getWidth() - 10)
         * position, SCREEN_HEIGHT - 5
         - image.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Break up the text of a string into a number of lines that fit on the mobile phone screen.
     */
    public void wrapText(String text, int lineLimit) {
        // Stores the text and limit, fills lineLengths with the length of each wrapped line and
        // lineCount with how many there are, then keeps the text with newlines turned into spaces,
        // so character indices still line up.
        messageText = text;
        this.lineLimit = lineLimit;

        // Break up the lines of text
        int length = text.length();
        int splitIndex = NO_INDEX;
        int lineStart = 0;
        lineCount = 0;

        for (int i = 0; i < length; i++) {
            // Keep track of last space
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                // splitIndex points just past the space or newline, so a broken line keeps its
                // trailing separator.
                splitIndex = i + 1;
            }
            // End the line when it gets too wide or at a newline
            if ((font.substringWidth(text, lineStart, i - lineStart + 1) > textWidth || text
                    .charAt(i) == '\n')) {
                // Back up to previous space
                if (splitIndex != NO_INDEX) {
                    // When a separator has been seen, the line ends just after it; otherwise the
                    // line is cut before the character that overflowed.
                    i = splitIndex;
                }
                splitIndex = NO_INDEX;
                // Record position and length of current line
                int oldLineStart = lineStart;
                lineStart = i;
                // Example: in "ab cd", if width overflows at 'd' (i = 4), splitIndex is 3, so the
                // first line is the 3 characters "ab " and the next starts at index 3.
                lineLengths[lineCount++] = lineStart - oldLineStart;
                // If we have run out of room in the line array, then create a new one
                if (lineCount == lineLengths.length) {
                    // The array doubles when it fills, so lineCount always indexes a free slot; 50
                    // entries become 100.
                    int[] newLineLengths = new int[lineLengths.length * 2];
                    System
                            .arraycopy(lineLengths, 0, newLineLengths, 0,
                                    lineCount);
                    lineLengths = newLineLengths;
                }
            }
        }

        // Record the remaining text as the last line
        if (lineStart != length) {
            // Text after the last break becomes the final line; nothing is added when the text
            // ends exactly at a break, and empty text leaves lineCount at 0.
            lineLengths[lineCount++] = length - lineStart;
        }

        // Replace newlines with spaces
        messageText = text.replace('\n', ' ');
    }

    /**
     * Queues a repaint and waits until it has been painted, so the screen is up to date when this
     * returns.
     */
    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Number of entries in the options list; keyPressed wraps selectedIndex within it.
     */
    protected abstract int getMenuCount();

    protected abstract int markStart();

    protected abstract void onCursorMove(int pos, int offset);

    /**
     * Called from the options screen with the selected row and -1 for LEFT, or +1 for RIGHT or
     * FIRE.
     */
    protected abstract void onOptionChange(int pos, int offset);

    protected abstract void onCursorSelect(int pos);

    /**
     * Called with the selected row when back is pressed on the options screen.
     */
    protected abstract void onSelect(int pos);

    /**
     * Sets the gauge percentage and repaints at once, so progress shows while startGame is still
     * running.
     */
    public void setProgress(int state) {
        progress = state;
        repaintNow();
    }

    /**
     * Any key release stops held scrolling by setting the ticker's step to zero.
     */
    public void keyReleased(int keyCode) {
        keyHeld = 0;
    }

    /**
     * Dispatches each key according to the current state; some cases return straight after
     * changing state, and others break. Screens that read getGameAction also check the raw
     * soft-key codes separately.
     */
    public void keyPressed(int keyCode) {
        String text;
        int gameAction = getGameAction(keyCode);
        
        switch (state) {
            case STATE_INTRO:
                // selectedIndex is reset after the change so the menu opens on its first entry.
                setState(nextState());
                selectedIndex = 0;
                return;
                
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_BACK: 
                        setState(nextState());
                        break;
                    case KEY_SELECT:
                        // Swap the wrapped text with the stored one
                        state = NO_STATE;
                        text = swappedText;
                        swappedText = this.messageText;
                        wrapText(text, lineLimit);
                        setState(STATE_ALT_TEXT);
                        break;
                }
                
                // Arrow keys move the help view one line at a time; the clamp below keeps it
                // inside helpLines.
                switch (gameAction) {
                    case UP:
                        scrollOffset--;
                        break;
                    case DOWN:
                        scrollOffset++;
                        break;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                // With the 59 help lines and 6 visible, the offset stops at 53.
                if (scrollOffset > helpLines.length - visibleLines) {
                    scrollOffset = helpLines.length - visibleLines;
                }
                break;
                
            case STATE_GAME_OVER:
                setState(nextState());
                return;

            case STATE_SAVE_QUESTION:
                switch (keyCode) {
                    case KEY_BACK:
                        setState(nextState());
                        break;
                    case KEY_SELECT:
                        // The score table is only reached when saveEntry reports success;
                        // otherwise the question stays on screen.
                        if (saveEntry()) {
                            setState(nextState());
                        }
                        break;
                }
                break;
                
            case STATE_ALT_TEXT:
                // Any key leaves the alternate text: the texts are swapped back and keyHeld is
                // zeroed so the help view does not keep scrolling.
                state = NO_STATE;
                text = swappedText;
                swappedText = messageText;
                keyHeld = 0;
                wrapText(text, lineLimit);
                setState(STATE_HELP);
                return;
                
            case STATE_NAME_ENTRY:
                // Select is ignored on this screen; back moves on to the next field.
                if (keyCode == KEY_SELECT) {
                    return;
                }
                // If enter is pressed, advance to next state
                if (keyCode == KEY_BACK) {
                    editCursor++;
                    // After the last field, or when checkEntry returns 1 for the next one, the
                    // cursor resets and the game moves on.
                    if (editCursor == optionCount
                     || checkEntry(editCursor) == 1) {
                        editCursor = 0;
                        setState(nextState());
                    }
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        // UP cycles the last character forward through space, 0-9, A-Z and back to
                        // space, upper-casing it first; '9' becomes 'A' and 'Z' becomes a space.
                        text = getEntryText(editCursor);

                        // Change the last letter
                        char last = Character.toUpperCase(text.charAt(text.length() - 1));
                        switch (last) {
                            case ' ':
                                last = '0';
                                break;
                            case '9':
                                last = 'A';
                                break;
                            case 'Z':
                            case 'z':
                                last = ' ';
                                break;
                            default:
                                last++;
                                break;
                        }

                        // Update the entry text
                        setEntryText(editCursor, text.substring(0, text.length() - 1)
                         + last);
                        break;

                    case DOWN:
                        // DOWN walks the same cycle backwards: space becomes 'Z', 'A' becomes '9',
                        // and '0' becomes a space.
                        text = getEntryText(editCursor);
                        last = Character.toUpperCase(text.charAt(text.length() - 1));
                        switch (last) {
                            case ' ':
                                last = 'Z';
                                break;
                            case 'A':
                            case 'a':
                                last = '9';
                                break;
                            case '0':
                                last = ' ';
                                break;
                            default:
                                last--;
                                break;
                        }

                        // Update the entry text
                        setEntryText(editCursor, text.substring(0, text.length() - 1)
                        + last);
                        break;

                    case RIGHT:
                        // RIGHT appends a copy of the last character, up to getMaxLength
                        // characters.
                        text = getEntryText(editCursor);
                        if (text.length() < getMaxLength()) {
                            setEntryText(editCursor, text + text.charAt(text.length() - 1));
                        }
                        break;

                    case LEFT:
                        // LEFT drops the last character but keeps at least one, because UP and
                        // DOWN read text.charAt(length - 1).
                        text = getEntryText(editCursor);
                        if (text.length() > 1) {
                            setEntryText(editCursor, text.substring(0, text.length() - 1));
                        }
                        break;
                }
                break;
            case STATE_MENU:
                 switch (gameAction) {
                    case UP:
                       // The selection wraps at both ends of menuLayout; with 4 rows, UP from 0
                       // goes to 3 and DOWN from 3 goes to 0.
                       selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex += menuLayout.length;
                        }
                        break;
                    case DOWN:
                        selectedIndex = (selectedIndex + 1) % menuLayout.length;
                        break;
                    case FIRE:
                        setState(nextState());
                        break;
                }
                 
                // Back on the menu acts like FIRE and follows the selected item.
                switch (keyCode) {
                    case KEY_BACK: 
                        setState(nextState());
                        break;
            }
                 break;
            case STATE_HIGH_SCORES:
                if (keyCode == KEY_BACK) {
                   setState(nextState());
                }
                break; 
            case STATE_CHOICE_MENU:
                switch (gameAction) {
                case UP:
                    // The choice menu wraps within menuLabels and repaints at once after each
                    // move.
                    if (selectedIndex == 0) {
                        selectedIndex = menuLabels.length - 1;
                    } else {
                        selectedIndex--;
                    }
                    repaintNow();
                    break;
                case DOWN:
                    if (selectedIndex == menuLabels.length - 1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                    repaintNow();
                    break;
                case FIRE:
                    // FIRE and both back keys confirm the highlighted option through onConfirm.
                    onConfirm(selectedIndex);
                    break;
                }
                switch (keyCode) {
                case KEY_BACK:
                case KEY_ALT_BACK:
                    onConfirm(selectedIndex);
                    break;
                }
                break;
            case STATE_OPTIONS:
                // Back hands the selected row to onSelect and skips the arrow handling below.
                if (keyCode == KEY_BACK) {
                    onSelect(selectedIndex);
                    break;
                }
                switch (getGameAction(keyCode)) {
                case UP:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex += getMenuCount();
                    }
                    break;
                case DOWN:
                    selectedIndex = (selectedIndex + 1) % getMenuCount();
                    break;
                case LEFT:
                    onOptionChange(selectedIndex, -1);
                    break;
                case RIGHT:
                case FIRE:
                    onOptionChange(selectedIndex, 1);
                    break;
                }
                break;
        }
    }
    
    /**
     * Receives the index of the option chosen in the choice menu.
     */
    public abstract void onConfirm(int state);

    /**
     * Called while STATE_LOADING is showing the gauge and the ticker is stopped.
     */
    abstract public void startGame();

    /**
     * Called before the state becomes STATE_PLAY, with the ticker stopped.
     */
    abstract public void prepareGame();

    /**
     * Called by setState before the high-score table is shown.
     */
    abstract public boolean loadHighScores();

    /**
     * Called on select in the save question; a true result moves on to the score table.
     */
    abstract public boolean saveEntry();

    abstract public void saveScore(boolean isNew, String name, int index);

    abstract public void setEntryText(int index, String text);

    /**
     * Entry text must hold at least one character, because keyPressed and drawNameEntry read its
     * last one.
     */
    abstract public String getEntryText(int index);

    abstract public String getEntryName(int index);

    /**
     * Checked for the next field when back is pressed; a result of 1 ends name entry early.
     */
    abstract public int checkEntry(int index);

    /**
     * Longest entry text that RIGHT can build.
     */
    public int getMaxLength() {
        return 5;
    }
 
    /**
     * Inserts score and prefix into the sorted store and returns their 1-based rank, or -1 when
     * there is no enumeration or the score does not make a full table. The walk reads records in
     * descending order until it finds the first lower score. When the table is full, the last
     * record is deleted to make room.
     */
    public int saveHighScore(String prefix, int score) {
        if (recordEnum != null) {
            int remaining = recordEnum.numRecords();
            boolean full = (remaining == highScoreCount);
            // -1 means the table is full and no place is found yet, 0 means there is room but no
            // place is found yet, and a value above 0 is the rank found.
            int position = full ? -1 : 0;

            int index = 0;
            recordEnum.reset();

            try {
                while (recordEnum.hasNextElement()) {
                    index++;
                    if (position <= 0) {
                        DataInputStream dis = new DataInputStream(
                                new ByteArrayInputStream(recordEnum
                                        .nextRecord()));
                        // The first stored score lower than the new one gives the rank; with
                        // stored scores 500, 300 and 100, a new 400 gets position 2.
                        if (dis.readInt() < score) {
                            position = index;
                        }
                        dis.close();
                    } else {
                        // advance to next slot
                        recordEnum.nextRecordId();
                    }
                    // Only a full table reaches index == highScoreCount; there the lowest record
                    // is removed so the table stays at highScoreCount after the add.
                    if (position > 0 && index == highScoreCount) {
                        // Step to the last record again, the lowest score
                        recordEnum.reset();
                        // index counts down to step past highScoreCount - 1 records, so the next
                        // id is the last one.
                        while (--index > 0) {
                            recordEnum.nextRecordId();
                        }
                        recordStore.deleteRecord(recordEnum.nextRecordId());
                        recordEnum.rebuild();
                        break;
                    }
                }
                // Example: 3 records in a 5-slot table, all higher than the new score, give
                // position 4.
                if (position >= 0) {
                    // No lower score found, so the new one goes at the end
                    if (position == 0) {
                        position = remaining + 1;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeInt(score);
                    dos.writeUTF(prefix);
                    dos.flush();
                    byte[] data = baos.toByteArray();
                    dos.close();
                    // The record is appended to the store; the sorted enumeration, rebuilt next,
                    // puts it in rank order.
                    recordStore.addRecord(data, 0, data.length
                            );
                    recordEnum.rebuild();
                }
            } catch (Exception ex) {
            }
            // An exception during the walk or the write is swallowed, and position is returned as
            // it stood.
            return position;
        }
        return -1;
    }

    /**
     * Builds a two-row table in the enumeration's descending order: row 0 holds names and row 1
     * holds scores as text. Unused slots are filled with a fixed placeholder name and "0". It
     * expects recordEnum to be open and to hold at most highScoreCount records.
     */
    public String[][] getHighScores() {
        String[][] results = new String[2][highScoreCount];
        int index = 0;
        recordEnum.reset();
        while (recordEnum.hasNextElement()) {
            try {
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(recordEnum.nextRecord()));
                // A record that fails to read leaves its slot null but still uses up an index.
                results[1][index] = Integer.toString(dis.readInt());
                results[0][index] = dis.readUTF();
                dis.close();

            } catch (Exception ex) {
            }
            index++;
        }
        while (index < highScoreCount) {
            results[1][index] = "0";
            results[0][index] = "J/D";
            index++;
        }

        return results;
    }

    /**
     * Orders records by their leading int score with higher scores first, so the enumeration runs
     * from best to worst; data that cannot be read leaves the unread scores at 0.
     */
    public int compare(byte[] rec1, byte[] rec2) {
        int score1 = 0;
        int score2 = 0;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    rec1));
            score1 = dis.readInt();
            dis.close();
            dis = new DataInputStream(new ByteArrayInputStream(rec2));
            score2 = dis.readInt();
            dis.close();
        } catch (Exception ee) {
        }
        if (score1 > score2) {
            return RecordComparator.PRECEDES;
        }
        if (score1 < score2) {
            return RecordComparator.FOLLOWS;
        }
        return RecordComparator.EQUIVALENT;
    }

}
