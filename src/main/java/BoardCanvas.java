/*
 * Draws and drives a falling-gem puzzle on a 128×128 canvas, building on GemBoardCanvas for its
 * menus, help, game-over, save and high-score screens. During play it does not draw straight to
 * the screen. It composes an offscreen image from small cached images, one double-buffered strip
 * per column and one double-buffered five-cell bar, then copies that image in paint. A GemBoard
 * model holds the game state and a key queue: keyPressed feeds the queue, while drawGameFrame
 * reads the model's state, timers and pending event. nextState sets the screen order and creates
 * or releases the offscreen buffers, so drawing through offscreenGraphics only works between
 * leaving STATE_LOADING and leaving STATE_PLAY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.ResourceLoader;
import game.gems.GemBoardCanvas;

public class BoardCanvas extends GemBoardCanvas {

    /**
     * Frame that play screens are composed into, CANVAS_SIZE pixels square; createBuffers sets it
     * and releaseBuffers clears it back to null.
     */
    Image offscreenImage = null;
    Graphics offscreenGraphics = null;

    /**
     * Two 12×60 images per column, each holding that column's five cells stacked top to bottom;
     * columnFrames picks which of the two a column draws from and into.
     */
    Image[][] columnImages = null;
    /**
     * Two 60×12 images holding one row of five cells; scrollBarBuffer builds one from the other,
     * and bufferIndex names the one currently shown.
     */
    Image[] barImages = new Image[2];
    int bufferIndex = 0; //0 or 1
    int[] columnFrames = null;
    Graphics[] barGraphics = new Graphics[2];

    public static final int PHASE_IDLE = 0;
    public static final int HALF_BOARD = 64;
    public static final int BOARD_SIZE = 128;
    public static final int HIGHLIGHT_Y = 96;
    public static final int CANVAS_SIZE = 128;
    public static final int MID_Y = 64;

    int phaseTick = 0;
    int phaseCount = 0;
    /** Whether the status image is currently drawn. */
    boolean overlayShown = false;

    /** Gem cell images. */
    Image[] gemImages = null;
    Image[] bonusImages = null;
    /** Animation frames drawn centred on a white screen. */
    Image[] countdownImages = null;
    Image blackoutImage = null;
    Image sideImage = null;
    public static final int FRAME_COUNT = 4;
    public static final int LEVEL_COUNT = 5;
    /** Pixel size of one gem cell. */
    public static final int CELL_SIZE = 12;
    public static final int CELL_PITCH = 12;

    /**
     * Indexed by model.pendingEvent and by GemBoard.EVENT_GAME_OVER, so the order must match those
     * event constants.
     */
    String[] eventLabels = {"X3", "X6", "X9", "X12", "X15", "LEVEL CLEAR", "GAME OVER"};
    public static final int BOARD_LEFT = 34;

    public static final int TICK_STEP = 10;
    /**
     * Top edge of the bar row on the canvas; drawBoardFrame places each column so that its current
     * row lands on this y.
     */
    public int barY = 58;
    
    GemBoard model = null;
    CrazyGems game;

    int unusedCount;
    int unusedIndex;
    
    /**
     * Last y each column image was drawn at, which drawGemAt erases before drawing at a new y.
     */
    int[] columnY = new int[5];
    
    /**
     * Last x the bar was drawn at, which drawBarAt erases before moving it.
     */
    int barX = BOARD_LEFT;

    private static final int HUD_LEFT = 24;
    private static final int PANEL_WIDTH = 80;
    private static final int BACKGROUND_COLOR = 0xC0C0C0;

    /**
     * Widths of the last drawn texts and the last drawn gem icon index, kept so the next draw
     * erases only the old area; drawBoardFrame resets them when it repaints everything.
     */
    int timeTextWidth = 0;
    int lastGemIndex = -1;
    int lastCountWidth = 0;
    int lastLevelWidth = 0;

    private final int titleWidth = 84;
    private final int titleHeight = 19;
    /**
     * Centres an 84-pixel-wide block inside the list's text width; field initialisers run after
     * the superclass constructor returns, so listLeft and textWidth already hold their values
     * here.
     */
    private int titleX = listLeft + (textWidth - titleWidth) / 2;
    private final int titleYStart = -titleHeight;
    /**
     * Puts the block's top edge 36 pixels plus its own height above the bottom of the list area.
     */
    private int titleY = listTop + listHeight - 36 - titleHeight;

    static final int COLUMN_COUNT = 5;
    static final int GEM_LIMIT = 10;
    static final int BUFFER_COUNT = 2;
    static final int FADE_TICKS = 15;
    String[] scoreValues;
    String[] scoreNames;
    boolean needsLoad = true;
    Image yesImage;
    Image noImage;
    Image okImage;
    Image backImage;
    Image titleImage;
    int newEntryIndex = -1;
    int blinkTick = 0;
    /**
     * Read when the class is initialised, so CrazyGems.texts must already be filled by then.
     */
    static final String saveLineOne = CrazyGems.texts[6];
    static final String saveLineTwo = CrazyGems.texts[7];
    int savedScore;
    String playerName;
    String nameLine;

    /**
     * Sets up the menu through the superclass, then loads four countdown frames (resources 7 to
     * 10) and five gem images (20 to 24) and allocates every cached drawing surface up front, so
     * play does not need to create images.
     */
    public BoardCanvas( CrazyGems game ) {
        super( game, 60, ResourceLoader.getImage( 1 ), ResourceLoader.getImage( 4 ), 4, 4, 120, 92,
               ResourceLoader.getImage( 2 ),
               0, 0, new String[] { "Start", "Help", "Scores", "Quit" }, new int[][] { { 8, 48, ITEM_START }, { 8, 68, ITEM_HELP }, { 8, 88, ITEM_SCORES }, { 8, 108, ITEM_QUIT } },
               ResourceLoader.getImage( 3 ),
               -2,
               -4,
               15, 68, 40, 9, 7,
               ResourceLoader.getImage( 6 )
               );
        this.game = game;
        wrapText( CrazyGems.texts[0], 0 );
        showMessage(
                CrazyGems.texts[1], new String[] { CrazyGems.texts[2], CrazyGems.texts[3], CrazyGems.texts[4], CrazyGems.texts[5] }, 0, 0xFFFFFF
                );

        countdownImages = new Image[4];
        for (int i = 0; i < 4; i ++){
            countdownImages[i] = ResourceLoader.getImage( 7 + i );
        }
        blackoutImage = ResourceLoader.getImage( 11 );
        sideImage = ResourceLoader.getImage( 12 );
        gemImages = new Image[5];
        for (int i = 0; i < 5; i ++){
            gemImages[i] = ResourceLoader.getImage( 20 + i );
        }


        // Each bar buffer is 60×12, one row of five 12-pixel cells, and starts filled with the
        // board background colour.
        for( int i = 0; i < 2; i++ ) {
            barImages[i] = Image.createImage( 5 * 12, 12 );
            barGraphics[i] = barImages[i].getGraphics();
            barGraphics[i].setColor( BACKGROUND_COLOR );
            barGraphics[i].fillRect( 0, 0, barImages[i].getWidth(), barImages[i].getHeight() );
        }
        columnImages = new Image[5][2];
        columnFrames = new int[5];
        // Each column gets two 12×60 buffers, five cells stacked, also pre-filled with the
        // background colour.
        for( int column = 0; column < 5; column ++ ) {
            for( int buffer = 0; buffer < 2; buffer++ ) {
                Image buffImage = Image.createImage( 12, 12 * 5 );
                Graphics buffGraphics = buffImage.getGraphics();
                buffGraphics.setColor( BACKGROUND_COLOR );
                buffGraphics.fillRect( 0, 0, buffImage.getWidth(), buffImage.getHeight() );
                columnImages[column][buffer] = buffImage;
            }
        }
        yesImage = createButtonImage( "Yes" );
        noImage = createButtonImage( "No" );
        okImage = createButtonImage( "OK" );
        backImage = createButtonImage( "Back" );
        titleImage = ResourceLoader.getImage( 5 );
    }

    
    public void createBuffers() {
        // Must run before any method that draws through offscreenGraphics; the canvas font is set
        // here so text width measurements match what is drawn.
        offscreenImage = Image.createImage( CANVAS_SIZE, CANVAS_SIZE );
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenGraphics.setFont( font );
    }

    public void releaseBuffers(){
        // Collection is requested both before and after dropping the references, so the offscreen
        // image can be freed before the next screen allocates.
        System.gc();
        offscreenGraphics = null;
        offscreenImage = null;
        System.gc();
    }
    
    /**
     * Redraws only the cell at each column's current row into that column's image, leaving its
     * other four cells as they were.
     */
    public void drawAllColumns() {
        for (int i = 0; i < COLUMN_COUNT; i ++ ){
             drawCell( columnImages[i][columnFrames[i]].getGraphics(), model.gems[i][model.rowIndex[i]], 0, model.rowIndex[i] * 12 );
        }
    }

    public void drawCell( Graphics graphics, int gemIndex, int xPosition, int yPosition) {
        // The background is filled first so that transparent parts of a gem image do not show the
        // gem drawn there before.
        graphics.setColor(BACKGROUND_COLOR);
        graphics.fillRect( xPosition, yPosition, CELL_SIZE, CELL_SIZE);
        graphics.drawImage( gemImages[gemIndex], xPosition, yPosition, 0 );
    }
    
    /** Shifts the bar contents one cell to the right and draws the new first cell. */
    public void scrollBarBuffer() {
        // Toggles between 0 and 1, then copies the previous bar shifted right by one cell, so the
        // fifth cell falls off the 60-pixel image and column 0's current gem fills x 0.
        bufferIndex ^= 1;
        barGraphics[bufferIndex].drawImage( barImages[bufferIndex ^ 1], CELL_SIZE, 0, Graphics.TOP | Graphics.LEFT );
        drawCell( barGraphics[bufferIndex], model.gems[0][model.rowIndex[0]], 0, 0 );
    }
    
    public void drawColumnCell( int column ) {
        // The expression reduces to column * 12; for example, column 3 gives 5*3*12/5 = 36.
        drawCell( barGraphics[bufferIndex], model.gems[column][model.rowIndex[column]], COLUMN_COUNT * column * 12 / COLUMN_COUNT, 0 );
    }
    
    /**
     * Repaints all five cells of the current bar buffer from each column's current row.
     */
    public void drawAllCells(){
        for( int column = 0; column < COLUMN_COUNT; column ++ ) {
            drawCell( barGraphics[bufferIndex], model.gems[column][model.rowIndex[column]], COLUMN_COUNT * column * 12 / COLUMN_COUNT, 0 );
        }
    }
    
        /**
         * Rebuilds the column's whole image from the model, row i going to y = i*12.
         */
        public void drawColumnImage( int column) {
            Graphics columnGraphics = columnImages[column][columnFrames[column]].getGraphics();
            for (int i = 0; i < 5; i ++ ){
                drawCell( columnGraphics, model.gems[column][i], 0, i * 12 );
            }
        }

    /**
     * The clip limits drawing to a strip of the column that starts at y start and is width pixels
     * tall. The column image is drawn with its top at clipStart, so only its part inside the strip
     * shows, and the full-canvas clip is restored afterwards.
     */
    public void drawColumnSlice( int column, int start, int width, int clipStart ) {
            offscreenGraphics.setClip( BOARD_LEFT + column * 12, start, 12, width );
            offscreenGraphics.setColor( BACKGROUND_COLOR );
            offscreenGraphics.fillRect( BOARD_LEFT + column * 12, start, 12, width );
            offscreenGraphics.drawImage( columnImages[column][columnFrames[column]], BOARD_LEFT + column * 12, clipStart, Graphics.TOP | Graphics.LEFT );
            offscreenGraphics.setClip( 0, 0, CANVAS_SIZE, CANVAS_SIZE );
    }
        
    public void drawGemAt( int column, int yPosition ) {
        
            // Erases the 12×60 area at the previous y unless the stored y is -1, then draws at the
            // new y and stores it. Column 4, for example, sits at x 34 + 48 = 82.
            if (columnY[column] != -1) {
                offscreenGraphics.setColor( BACKGROUND_COLOR );
                offscreenGraphics.fillRect( BOARD_LEFT + column * 12, columnY[column], 12, 12 * 5 );
            }
            offscreenGraphics.drawImage( columnImages[column][columnFrames[column]], BOARD_LEFT + column * 12, columnY[column] = yPosition, Graphics.TOP | Graphics.LEFT );
    }

    public void drawBar( boolean isDrawRequest, int clipX, int clipWidth ) {
        // When true, redraws only the horizontal slice clipX..clipX+clipWidth of the bar row from
        // the current bar buffer; when false, blanks that slice instead.
        if( isDrawRequest ) {
            offscreenGraphics.setClip( clipX, barY, clipWidth, 12 );
            offscreenGraphics.drawImage( barImages[bufferIndex], BOARD_LEFT, barY, Graphics.TOP | Graphics.LEFT );
            offscreenGraphics.setClip( 0, 0, CANVAS_SIZE, CANVAS_SIZE );
        } else {
            offscreenGraphics.setColor( BACKGROUND_COLOR );
            offscreenGraphics.fillRect( clipX, barY, clipWidth, 12 );
        }
    }
    
    public void drawBarAt( int xPosition ) {

        // Erases the full 60-pixel bar at its old x before drawing it at the new x and storing
        // that x.
        offscreenGraphics.setColor( BACKGROUND_COLOR );
        offscreenGraphics.fillRect( barX, barY, COLUMN_COUNT * 12, 12 );
        offscreenGraphics.drawImage( barImages[bufferIndex], barX = xPosition, barY, Graphics.TOP | Graphics.LEFT );
    }

    public void drawBoardFrame() {

            // Repaints the whole play screen: white field, level text at top left, grey panel from
            // x 24 to 104 with black edges, and the side image flush right at y 64.
            offscreenGraphics.setColor( 0xFFFFFF );
            offscreenGraphics.fillRect( 0, 0, CANVAS_SIZE, CANVAS_SIZE );
            offscreenGraphics.setColor( 0);
            offscreenGraphics.drawString( "L" + Integer.toString( model.level ), 0, 1, Graphics.TOP | Graphics.LEFT );

            offscreenGraphics.setColor( BACKGROUND_COLOR );
            offscreenGraphics.fillRect( HUD_LEFT, 0, PANEL_WIDTH, CANVAS_SIZE );
            offscreenGraphics.setColor( 0 );
            offscreenGraphics.drawLine( HUD_LEFT, 0, HUD_LEFT, CANVAS_SIZE );
            offscreenGraphics.drawLine( HUD_LEFT + PANEL_WIDTH, 0, HUD_LEFT + PANEL_WIDTH, CANVAS_SIZE );
            offscreenGraphics.drawImage( sideImage, CANVAS_SIZE - sideImage.getWidth(), MID_Y, 0 );

            // Resets the caches, so the labels below erase nothing stale and the gem icon is
            // always redrawn, since -1 matches no image index.
            lastGemIndex = -1;
            lastCountWidth = 0;
            timeTextWidth = 0;
            lastLevelWidth = 0;
            drawLevelLabel( model.target );
            drawCountLabel( model.lastGem, 1 );
            // Cleared so that drawStatus(true, ...) below draws the blackout image.
            overlayShown = false;

            drawStatus( true, Integer.toString(model.timeLeft) );
            for (int i = 0; i < COLUMN_COUNT; i++){
                // The image top is 10 + (4 - row)*12 and the current cell sits row*12 below it, so
                // the current cell always lands at y 58 = barY; for example, row 1 gives y 46 and
                // the cell at 58.
                drawGemAt( i, 10 + (4 - model.rowIndex[i]) * 12 );
            }
        
    }
  
    public void onConfirm( int selectedIndex ) {
      // Case 2 marks the game abandoned and ends it, then falls through to the default and goes
      // back to play, where the model's end state leads nextState to the menu. Case 1 opens help;
      // case 3 ends the MIDlet.
      switch( selectedIndex ) {
                case 1:
                    ticker.setActive( true );
                    setState( STATE_HELP );
                    break;
                case 2:
                    gameAbandoned = true;
                    model.restartDelay = 1;
                    model.state = GemBoard.STATE_GAME_OVER;
                default:
                    setState( STATE_PLAY );
                    break;
              case 3:
                  game.notifyDestroyed();
                  break;
      }
    }

    public void startGame() {
            model = new GemBoard( this );
    }

    public void prepareGame() {
    }

    public void showNotify() {
        if ( state == STATE_PLAY ){
            // On returning to play, an active model is only un-throttled, while a model that is
            // not active is restarted.
            if (model.isActive()){
                model.setThrottled( false );
            } else {
                model.restart();
            }
        } else {
            super.showNotify();        
        }
    }

    public void hideNotify() {
        if ( state == STATE_PLAY ){
            // Throttles the model while the canvas is hidden; showNotify undoes this.
            model.setThrottled( true );
        }
    }

    public void drawStatus( boolean visible, String timeText ) {
        // Draws the blackout image only when turning visible and erases its area to white only
        // when turning hidden. Then the old time text is blanked using its stored width, and the
        // new text is drawn above MID_Y.
        if( visible && !overlayShown ) {
            offscreenGraphics.drawImage( blackoutImage, 0, MID_Y, 0 );
        } else if ( overlayShown && !visible ){
            offscreenGraphics.setColor(0xFFFFFF);
            offscreenGraphics.fillRect( 0, MID_Y, blackoutImage.getWidth(), blackoutImage.getHeight() );
        }
        offscreenGraphics.setColor( 0xFFFFFF );
        offscreenGraphics.fillRect( 0, MID_Y - lineHeight, timeTextWidth, lineHeight );
        offscreenGraphics.setColor( 0 );
        offscreenGraphics.drawString( timeText, 0, MID_Y - lineHeight, Graphics.TOP | Graphics.LEFT );
        timeTextWidth = font.stringWidth( timeText );
    }
    public void drawCountLabel( int level, int count ) {
        // The first parameter is used as a gem image index; the icon at x 116 is redrawn only when
        // it changes. The count is drawn right-aligned to x 128 after blanking the previous
        // count's width.
        if (level != lastGemIndex){
            offscreenGraphics.drawImage( gemImages[level], 116, HIGHLIGHT_Y, 0 );
            lastGemIndex = level;
        }
        offscreenGraphics.setColor(0xFFFFFF);
        offscreenGraphics.fillRect( BOARD_SIZE - lastCountWidth, HIGHLIGHT_Y - lineHeight, lastCountWidth, lineHeight );
        String value = Integer.toString( count );
        offscreenGraphics.setColor(0);
        offscreenGraphics.drawString( value, CANVAS_SIZE, HIGHLIGHT_Y - lineHeight, Graphics.TOP | Graphics.RIGHT );
        lastCountWidth = font.stringWidth( value );
    }
    public void drawLevelLabel( int level ) {
        // Same erase-then-draw scheme as drawCountLabel, right-aligned to x 128 on the MID_Y line.
        offscreenGraphics.setColor(0xFFFFFF);
        offscreenGraphics.fillRect( BOARD_SIZE - lastLevelWidth, MID_Y - lineHeight, lastLevelWidth, lineHeight );
        String value = Integer.toString( level );
        offscreenGraphics.setColor(0);
        offscreenGraphics.drawString( value, CANVAS_SIZE, MID_Y - lineHeight, Graphics.TOP | Graphics.RIGHT );
        lastLevelWidth = font.stringWidth( value );
    }
        
        public void paint( Graphics graphics ) {

            graphics.translate( 0, 0 );
            // Resets the clip to the whole canvas before drawing; screens other than play are
            // drawn by the superclass.
            graphics.setClip( 0, 0, getWidth(), getHeight() );
                
            if ( state != STATE_PLAY ){
                super.paint( graphics );
            } else {
                drawGameFrame( graphics );
            }
            
        }
        
        public void drawGameFrame( Graphics graphics ){
        
            // A restartDelay other than -1 means the between-rounds summary is showing; it is
            // drawn only while the delay is above 1.
            if( model.restartDelay != -1 ) {

                if (model.restartDelay > 1){
                
                        drawBoardBackground( graphics );
                        int messageY = 32;
                        // Centring assumes 8 pixels per character; a 10-character line gives x =
                        // (128 - 80) / 2 = 24.
                        drawText( graphics, CrazyGems.texts[13], ( CANVAS_SIZE - CrazyGems.texts[13].length() * 8 ) / 2, messageY - 8 );
                        StringBuffer buffer = new StringBuffer();
                        // Bonus lines appear one by one while the delay counts down.
                        if( ( model.restartDelay < ( 80 * 9 ) / 10 ) ) {
                            buffer.append( CrazyGems.texts[10] );
                            buffer.append( model.bonuses[0] * 250 );
                            drawText( graphics, buffer.toString(), ( CANVAS_SIZE - buffer.length() * 8 ) / 2, messageY += 16 );
                            if( model.restartDelay < ( 80 * 7 ) / 10 ) {
                                buffer.setLength( 0 );
                                buffer.append( CrazyGems.texts[11] );
                                buffer.append( model.bonuses[1] * 500 );
                                drawText( graphics, buffer.toString(), ( CANVAS_SIZE - buffer.length() * 8 ) / 2, messageY += 16 );
                                if( model.restartDelay < ( 80 * 5 ) / 10 ) {
                                    buffer.setLength( 0 );
                                    buffer.append( CrazyGems.texts[12] );
                                    buffer.append( model.bonuses[2] * 750 );
                                    drawText( graphics, buffer.toString(), ( CANVAS_SIZE - buffer.length() * 8 ) / 2, messageY += 16 );
                                }
                            }
                        }
                }
                
            } else {
            
                switch( model.state ) {
                    case GemBoard.STATE_WAIT:
                        graphics.setColor(0xffFFFF);
                        graphics.fillRect( 0, 0, CANVAS_SIZE, CANVAS_SIZE );
                        // The frame index is stateTimer / 12, so with four frames stateTimer must
                        // stay within 0 to 47.
                        graphics.drawImage( countdownImages[model.stateTimer / CELL_PITCH], ( CANVAS_SIZE - countdownImages[0].getWidth() ) / 2, ( CANVAS_SIZE - countdownImages[0].getHeight() ) / 2, 0 );
                    break;
                    case GemBoard.STATE_IDLE:
                        // On STATE_IDLE every cached image and the whole offscreen frame are
                        // rebuilt, the model moves to STATE_MATCH, and the case falls through to
                        // the default so the new frame is shown in the same paint.
                        for (int i = 0; i < columnImages.length; i ++){
                            drawColumnImage( i );
                        }
                        drawAllCells();
                        drawBoardFrame();
                        model.state = GemBoard.STATE_MATCH;
                    default:
                        graphics.drawImage( offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT );
                        graphics.setColor(0x000000);
                        // Outlines the cursor's bar cell one pixel outside it; cursor 2, for
                        // example, puts the rectangle at x 34 + 24 - 1 = 57, y 57.
                        graphics.drawRect( BOARD_LEFT + model.cursor * CELL_PITCH - 1, barY  - 1, CELL_PITCH, CELL_PITCH );
                        break;
                    }
                    if( model.pendingEvent != GemBoard.EVENT_NONE ) {

                        // The event label is centred across the canvas at a y given by the model's
                        // pendingTimer.
                        graphics.drawString( eventLabels[model.pendingEvent], ( CANVAS_SIZE - graphics.getFont().stringWidth( eventLabels[model.pendingEvent] ) ) / 2, model.pendingTimer, 0 );
                    }
                
            }
        
        }
      
        public void keyPressed( int keyCode ) {
                int gameAction = getGameAction( keyCode );
                
                if ( state == STATE_PLAY ){
                    // Back opens the in-game menu only when no round summary is running. The model
                    // is throttled first, and showNotify then runs the superclass path because
                    // state is no longer STATE_PLAY.
                    if ( keyCode == KEY_BACK && model.restartDelay == -1 ){
                        model.setThrottled( true );
                        setState( STATE_CHOICE_MENU );
                        showNotify();
                    } else {
                        switch( gameAction ) {
                              case UP:
                                model.enqueue(GemBoard.KEY_UP);
                                break;
                              case DOWN:
                                model.enqueue(GemBoard.KEY_DOWN);
                                break;
                              case LEFT:
                                model.enqueue(GemBoard.KEY_LEFT);
                                break;
                              case FIRE:
                                model.enqueue(GemBoard.KEY_FIRE);
                                break;
                              case RIGHT:
                                model.enqueue(GemBoard.KEY_RIGHT);
                                break;
                        }
                        // Checked apart from the game action, so the select and alternate-back
                        // keys also queue a fire.
                        switch( keyCode ) {
                              case KEY_SELECT:
                              case KEY_ALT_BACK:
                                model.enqueue(GemBoard.KEY_FIRE);
                                break;
                        }
                    }
                    
                } else {
                    switch( state ) {
                        
                        case STATE_SAVE_QUESTION:
                          switch( keyCode ) {
                            // Back skips saving through nextState, while select goes on to name
                            // entry.
                            case KEY_BACK:
                                setState( nextState() );
                                break;
                            case KEY_SELECT:
                                setState( STATE_NAME_ENTRY );
                                break;
                          }
                          
                        break;
                        
                        default:
                          super.keyPressed( keyCode );
                      
                    }
                }
                
        }

        public void keyReleased( int keyCode ) {

            // During play only key presses matter, so releases are passed on only on other
            // screens.
            if ( state != STATE_PLAY ){
                super.keyReleased( keyCode );
            }
            
        }
     
        public void onCursorSelect( int itemIndex ) {
        }

        public void onCursorMove( int currentIndex, int nextIndex ) {
        }

        public int markStart() {
                return 0;
        }

        public void onSelect( int offset ) {
        }

        public void onOptionChange( int offset, int newIndex ) {
        }

        public int getMenuCount() {
                return 0;
        }

        public void drawBoardBackground(Graphics graphics) {
          
          // Draws nothing in STATE_MENU. Help shows the title image and a Back button; name entry
          // shows the title image and then falls through to an OK button, as game over also does;
          // high scores show only Back.
          if ( state != STATE_MENU ){
            super.drawBoardBackground(graphics);
              switch( state ) {
                    case STATE_HELP:
                        // Centres the title image within the left 64 pixels and places it 5 pixels
                        // above the bottom edge.
                        graphics.drawImage( titleImage, ( HALF_BOARD - titleImage.getWidth() ) / 2, CANVAS_SIZE - titleImage.getHeight() - 5, 0 );
                    break;
                case STATE_NAME_ENTRY:
                graphics.drawImage( titleImage, ( HALF_BOARD - titleImage.getWidth() ) / 2, CANVAS_SIZE - titleImage.getHeight() - 5, 0 );
                  case STATE_GAME_OVER:
                    drawImageAt(graphics, okImage, 1);
                  return;
                case STATE_HIGH_SCORES:
                  break;
                default:
                  return;
              }
              drawImageAt(graphics, backImage, 1);
          }
    }

    public void drawGameOver( Graphics graphics ) {

        drawBoardBackground( graphics);
        graphics.setClip( listLeft, listTop, textWidth, listHeight );
        // setState sets the countdown to 60, and each paint lowers it by one until it stops at 0.
        if ( splashCountdown>0 ) {
            splashCountdown--;
        }
        // The label slides in over the last 15 ticks. Its y moves from titleYStart at countdown 15
        // to titleY at 0; at countdown 15 it is titleY - 15*(titleY + 19)/15 = -19.
        if ( splashCountdown<FADE_TICKS ) {
            graphics.drawString( eventLabels[GemBoard.EVENT_GAME_OVER], ( CANVAS_SIZE - graphics.getFont().stringWidth( eventLabels[GemBoard.EVENT_GAME_OVER] ) ) / 2,  titleY - ( splashCountdown *  ( titleY - titleYStart) ) / FADE_TICKS , 0 );
        }
        // The gem rows appear in reverse: gemImages[2] once the countdown is below 39, then [1]
        // below 31, then [0] below 23. Each row puts two gems 10 pixels inside the 84-pixel
        // block's left and right edges.
        if ( splashCountdown < 23 ){
            graphics.drawImage( gemImages[0], titleX + 10, titleY + titleHeight, 0 );
            graphics.drawImage( gemImages[0], titleX + 84 - 10 - 12, titleY + titleHeight, 0 );
        }
        if ( splashCountdown < 31 ){
            graphics.drawImage( gemImages[1], titleX + 10, titleY + titleHeight + 12, 0 );
            graphics.drawImage( gemImages[1], titleX + 84 - 10 - 12, titleY + titleHeight + 12, 0 );
        }
        if ( splashCountdown < 39 ){
            graphics.drawImage( gemImages[2], titleX + 10, titleY + titleHeight + 24, 0 );
            graphics.drawImage( gemImages[2], titleX + 84 - 10 - 12, titleY + titleHeight + 24, 0 );
        }
    }


        public void drawExtra(Graphics graphics) {
        }


        public void drawOptions(Graphics graphics) {
        }

        public void drawGems(Graphics graphics) {
        }

        public void setState( int newState ) {
                super.setState( newState );
                switch( newState ) {
                    case STATE_GAME_OVER:
                        splashCountdown = 60;
                        break;
                }
                
        }

        public boolean saveEntry() {
                openStore( "CrazyGems", this );
                // A result other than -1 is stored one lower, so a result of 3 becomes 2, and
                // drawHighScores blinks the row with that index. needsLoad forces the table to be
                // read again.
                newEntryIndex = saveHighScore( playerName, savedScore );
                if (newEntryIndex != -1){
                    newEntryIndex = newEntryIndex-1;
                }
                
                needsLoad = true;
                return true;
        }

        public boolean loadHighScores() {
                // The table is read from the store only when marked stale; the result holds names
                // in [0] and score values in [1].
                if( needsLoad ) {
                            openStore( "CrazyGems", this );
                            String[][] scoreData = getHighScores();
                            scoreNames = scoreData[0];
                            scoreValues = scoreData[1];
                            needsLoad = false;
                }
                return true;
        }

        public void drawHighScores(Graphics graphics) {
          
            drawBoardBackground( graphics);
            graphics.setColor( textColor );
            // Cycles 0 to 7, so the newly saved row is hidden for ticks 4 to 7 and blinks with an
            // eight-paint period; other rows always draw.
            blinkTick = ( blinkTick + 1 ) % 8;
            for( int row = scoreNames.length - 1; row >= 0; row -- ) {
              
                // The selected entry blinks.
                if (newEntryIndex != row || blinkTick < 4) {
                  
                    int lineY = listTop + 3 + row * lineHeight;
                    drawText( graphics, scoreNames[row], listLeft, lineY );
                    // Scores are right-aligned to listLeft + textWidth, assuming 8 pixels per
                    // character.
                    drawText( graphics, scoreValues[row], listLeft + textWidth - scoreValues[row].length() * 8, lineY );
                    
                }
                
            }
          
        }

        public void drawSaveQuestion(Graphics graphics) {
                drawBoardBackground( graphics );
                graphics.setColor( textColor );
                // Four centred lines are spaced 12 pixels apart starting 16 below listTop, with
                // Yes and No buttons in slots 0 and 1.
                drawText( graphics, playerName, ( CANVAS_SIZE - playerName.length() * 8 ) / 2, listTop + 16 );
                drawText( graphics, nameLine, ( CANVAS_SIZE - nameLine.length() * 8 ) / 2, listTop + 16 + 12 );
                drawText( graphics, saveLineOne, ( CANVAS_SIZE - saveLineOne.length() * 8 ) / 2, listTop + 16 + 24 );
                drawText( graphics, saveLineTwo, ( CANVAS_SIZE - saveLineTwo.length() * 8 ) / 2, listTop + 16 + 36 );
                drawImageAt( graphics, yesImage, 0);
                drawImageAt( graphics, noImage, 1);
        }

        public void saveScore( boolean success, String name, int score ) {
                // The game model is dropped here; with a name, the name, score and a display line
                // are kept for the save question, and without one they are cleared.
                model = null;
                if( name != null ) {
                        playerName = name;
                        savedScore = score;
                        nameLine = CrazyGems.texts[8] + score;
                } else {
                        playerName = null;
                        nameLine = null;
                }
                setState( nextState() );
        }

        public int nextState() {
            // Name entry saves and shows scores, and leaving scores clears the blinking row. Game
            // over frees the buffers before the save question, loading creates them before play,
            // and leaving play frees them and goes to the menu if abandoned or to game over
            // otherwise.
            switch( state ) {
                  case STATE_NAME_ENTRY:
                    saveEntry();
                    return STATE_HIGH_SCORES;
                case STATE_HIGH_SCORES:
                        newEntryIndex = -1;
                      break;
                  case STATE_GAME_OVER:
                    releaseBuffers();
                    return STATE_SAVE_QUESTION;
                case STATE_LOADING:
                        System.gc();
                        System.gc();
                        createBuffers();
                    return STATE_PLAY;
                  
                  case STATE_PLAY:
                  ticker.setActive( true );
                    releaseBuffers();
                    if( gameAbandoned ) {
                                    gameAbandoned = false;
                                    selectedIndex = 0;
                            return STATE_MENU;
                    }
                    return STATE_GAME_OVER;
                  case STATE_HELP:
                    // Help opened from a running game goes back to the in-game menu with the
                    // ticker stopped; otherwise the superclass decides the next state.
                    if( model != null ) {
                        ticker.setActive( false );
                        return STATE_CHOICE_MENU;
                    }
                    break;
                  
            }
            return super.nextState();
        }

        public void setEntryText( int index, String value ) {
                // There is only one entry field, so the index is ignored and the text is the
                // player name, capped at 7 characters by getMaxLength.
                playerName = value;
        }

        public String getEntryText( int index ) {
                return playerName;
        }

        public String getEntryName( int index ) {
                return CrazyGems.texts[9];
        }

        public int checkEntry( int index ) {
                return 0;
        }

        public int getMaxLength() {
                return 7;
        }
}
