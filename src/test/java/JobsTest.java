/*
 * Drives the whole CrazyGems MIDlet through MicroEmulator one player job at a time: each test
 * launches it through Phone, presses keys and polls canvas and board fields by reflection until
 * the expected screen or value turns up. Phone.start waits for the main menu and startGame for a
 * board that takes keys, so every key sequence below begins from a known selector and board state.
 * The shared phone field holds the running game, and stop after each test clears the worker flags
 * so no game keeps ticking into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** What the player does with CrazyGems in MicroEmulator, job by job. */
public class JobsTest {
    /**
     * Null until a test's launch returns, so a launch that throws leaves nothing to stop.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null)
            phone.stop();
    }

    /** The board's front row: the gem in each column's centre cell. */
    private void setCentreRow(int... row) {
        // Reflection hands back the board's live arrays, so writing into them changes the running
        // game directly; each column's front cell is the one its rowIndex points at.
        int[][] gems = (int[][]) Phone.get(phone.model(), "gems");
        int[] rowIndex = (int[]) Phone.get(phone.model(), "rowIndex");
        for (int i = 0; i < row.length; i++)
            gems[i][rowIndex[i]] = row[i];
    }

    /** Lines up 0 0 _ _ 0, which the next rotation turns into a run of three. */
    private void rotateIntoARun() {
        // Rotation shifts the front row one step right (see RulesTest), so 0 0 1 2 0 becomes 0 0 0
        // 1 2, a run of three in columns 0 to 2.
        setCentreRow(0, 0, 1, 2, 0);
        phone.press(Phone.FIRE);
    }

    private void timeUp() throws Exception {
        // With one unit left the next clock step ends the game; FIRE then leaves the game-over
        // screen for the save question.
        Phone.set(phone.model(), "timeLeft", 1);
        phone.waitForState(Phone.GAME_OVER_SCREEN);
        phone.press(Phone.FIRE);
        phone.waitForState(Phone.SAVE_QUESTION);
    }

    @Test
    public void startShowsTheLogoThenTheLegalLinesThenTheMenu() throws Exception {
        phone = Phone.launch();
        assertNotNull(Phone.get(phone.canvas, "loadingImage"));
        assertEquals(0, phone.state());
        // The splash stays in canvas state 0 while its countdown runs; a count below 25 marks the
        // second splash page.
        Phone.waitFor("the legal lines", () -> phone.state() == 0 && (Integer) Phone.get(phone.canvas, "splashCountdown") < 25);
        phone.waitForState(Phone.MENU);
        // Fifteen menu and screen texts, the same count RulesTest reads from the strings resource.
        assertEquals(15, ((String[]) Phone.get(phone.gameClass("CrazyGems"), "texts")).length);
    }

    @Test
    public void menuKeysMoveTheSelectorAndTheRightSoftKeyChooses() throws Exception {
        phone = Phone.start();
        phone.press(Phone.DOWN);
        // The selector starts on Start at index 0, so one DOWN reaches index 1.
        Phone.waitFor("Help selected", () -> (Integer) Phone.get(phone.canvas, "selectedIndex") == 1);
        phone.press(Phone.UP, Phone.UP);
        // From 1, UP goes to 0 and then wraps to the last item, index 3.
        Phone.waitFor("wrapped round to Quit", () -> (Integer) Phone.get(phone.canvas, "selectedIndex") == 3);
        // From 3, DOWN wraps to 0 and then goes to 1 and 2; the scores table is item 2, and the
        // right soft key picks it.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT_SOFT);
        phone.waitForState(Phone.TABLE);
    }

    @Test
    public void movesChangeTheBoardAndAMatchScores() throws Exception {
        phone = Phone.start().startGame();
        int time = phone.board("timeLeft");
        // The live array is read later inside the wait condition, so it always shows the board's
        // current rows.
        int[] rowIndex = (int[]) Phone.get(phone.model(), "rowIndex");
        phone.press(Phone.RIGHT);
        Phone.waitFor("the cursor on column 1", () -> phone.board("cursor") == 1);
        int row = rowIndex[1];
        // Slides stop at row 4, so from that row the test presses the other way to make sure the
        // column can still move.
        phone.press(row < 4 ? Phone.UP : Phone.DOWN);
        // Waiting for the ready state as well means the slide and any match it starts are over
        // before the test rotates.
        Phone.waitFor("column 1 slid", () -> rowIndex[1] != row && phone.board("state") == Phone.BOARD_READY);

        int score = phone.board("score");
        int points = phone.board("points");
        rotateIntoARun();
        Phone.waitFor("the match scored", () -> phone.board("score") > score);
        // A run of three is worth 100 points, so the total must rise by at least that much.
        assertTrue(phone.board("points") >= points + 100);
        // Compared with the time read just after the game started.
        Phone.waitFor("the clock", () -> phone.board("timeLeft") < time);
    }

    @Test
    public void reachingTheTargetStartsTheNextLevel() throws Exception {
        phone = Phone.start().startGame();
        // A run of three adds 1 to the score, so the target one above the current score is reached
        // by a single run.
        Phone.set(phone.model(), "target", phone.board("score") + 1);
        rotateIntoARun();
        // Event 5 is the one a reached target schedules, checked again in RulesTest.
        Phone.waitFor("LEVEL CLEAR", () -> phone.board("pendingEvent") == 5);
        Phone.waitFor("level 2", () -> phone.board("level") == 2);
        assertTrue(phone.board("target") >= 40);
        assertTrue(phone.board("timeLeft") > 200);
    }

    @Test
    public void timeUpShowsGameOverTheBonusesAndTheSaveQuestion() throws Exception {
        phone = Phone.start().startGame();
        Object board = phone.model();
        Phone.set(board, "timeLeft", 1);
        // The clock runs out on its next step; event 6 is the one raised then.
        Phone.waitFor("GAME OVER rising", () -> (Integer) Phone.get(board, "pendingEvent") == 6);
        // A positive restart delay marks the bonus summary shown before the game-over screen.
        Phone.waitFor("the bonus summary", () -> (Integer) Phone.get(board, "restartDelay") > 0);
        phone.waitForState(Phone.GAME_OVER_SCREEN);
        // The screen is polled because its gems are drawn over several frames, not in the first
        // paint.
        Phone.waitFor("the gems of the GAME OVER screen", () -> phone.pixel(35, 65) == 0xE02020);

        phone.press(Phone.FIRE);
        phone.waitForState(Phone.SAVE_QUESTION);
        assertEquals("Yes button", 0x808080, phone.pixel(6, 110));
        // The right soft key on the save question skips saving and goes straight to the table.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.TABLE);
    }

    @Test
    public void yesANameAndOkKeepTheScoreInTheTable() throws Exception {
        phone = Phone.start().startGame();
        timeUp();
        // Read before answering, so the table entry can be checked against it.
        int score = (Integer) Phone.get(phone.canvas, "savedScore");
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(Phone.NAME_ENTRY);
        assertEquals("PLAYER", Phone.get(phone.canvas, "playerName"));
        // Only the sixth letter changes, R to S, so the expected name shows that UP steps the
        // letter under the cursor, which starts on the last letter, while LEFT and RIGHT change no
        // letters.
        phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT_SOFT);
        phone.waitForState(Phone.TABLE);

        assertEquals("PLAYES", ((String[]) Phone.get(phone.canvas, "scoreNames"))[0]);
        assertEquals(String.valueOf(score), ((String[]) Phone.get(phone.canvas, "scoreValues"))[0]);
        // Index 0 is the row the table blinks for the new entry, here the top row of an empty
        // table.
        assertEquals("blinking entry", 0, Phone.get(phone.canvas, "newEntryIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.MENU);
        // Saving the score wrote exactly one record to the game's record store.
        assertEquals(1, RecordStore.openRecordStore("CrazyGems", false).getNumRecords());
    }

    @Test
    public void scoresShowsTheEmptyTableAndGoesBack() throws Exception {
        phone = Phone.start();
        // Item 2 is the scores table; FIRE chooses an item just as the right soft key does.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForState(Phone.TABLE);
        // An empty table still shows seven rows, each with the same placeholder name and a score
        // of 0.
        String[] names = new String[7], values = new String[7];
        java.util.Arrays.fill(names, "J/D");
        java.util.Arrays.fill(values, "0");
        assertArrayEquals(names, (String[]) Phone.get(phone.canvas, "scoreNames"));
        assertArrayEquals(values, (String[]) Phone.get(phone.canvas, "scoreValues"));
        assertEquals("background", 0x204060, phone.pixel(1, 1));
        assertEquals("first name", 0xFFFFFF, phone.pixel(5, 8));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.MENU);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        phone = Phone.start();
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForState(Phone.HELP);
        phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN scrolls one step, so two presses give an offset of 2.
        Phone.waitFor("scrolled down", () -> (Integer) Phone.get(phone.canvas, "scrollOffset") == 2);
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT_SOFT);
        phone.waitForState(Phone.MENU);
        // The offset is back at 0 once the menu is shown again.
        assertEquals(0, Phone.get(phone.canvas, "scrollOffset"));
    }

    @Test
    public void inGameMenuPausesAndContinueResumes() throws Exception {
        phone = Phone.start().startGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.IN_GAME_MENU);
        int time = phone.board("timeLeft");
        // Long enough for a running clock to have dropped at least once.
        Thread.sleep(1500);
        assertEquals("paused clock", time, phone.board("timeLeft"));

        // FIRE on the first item, which stays selected when the menu opens, resumes play.
        phone.press(Phone.FIRE);
        phone.waitForState(Phone.PLAY);
        Phone.waitFor("the clock again", () -> phone.board("timeLeft") < time);
        phone.press(Phone.RIGHT);
        Phone.waitFor("the cursor moved", () -> phone.board("cursor") == 1);

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.IN_GAME_MENU);
        // Item 1 of the in-game menu is help; leaving help returns to the in-game menu rather than
        // the main one.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitForState(Phone.HELP);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.IN_GAME_MENU);
        int later = phone.board("timeLeft");
        // The selector is still on help, so one UP returns to Continue.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitForState(Phone.PLAY);
        Phone.waitFor("the clock after help", () -> phone.board("timeLeft") < later);
    }

    @Test
    public void endGameReturnsToTheMenuAndANewGameStartsEachTime() throws Exception {
        phone = Phone.start();
        // Three rounds show that ending a game leaves the main menu back on Start, since startGame
        // presses FIRE without moving the selector.
        for (int i = 0; i < 3; i++) {
            phone.startGame();
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForState(Phone.IN_GAME_MENU);
            // Item 2 of the in-game menu ends the game.
            phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
            phone.waitForState(Phone.MENU);
        }
    }

    @Test
    public void quitInTheInGameMenuEndsTheMidlet() throws Exception {
        phone = Phone.start().startGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.IN_GAME_MENU);
        // UP from the first item wraps to the last, Quit.
        phone.press(Phone.UP, Phone.FIRE);
        // The MIDlet has ended once MicroEmulator no longer reports it as current.
        Phone.waitFor("the MIDlet to end", phone::ended);
    }

    @Test
    public void quitInTheMainMenuEndsTheMidlet() throws Exception {
        phone = Phone.start();
        phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", phone::ended);
    }

    @Test
    public void hidingTheGamePausesItAndShowingItResumes() throws Exception {
        phone = Phone.start().startGame();
        Object board = phone.model();
        // Showing another screen hides the canvas, which must stop the board's ticking.
        Display.getDisplay(phone.midlet).setCurrent(new Form("Call"));
        Phone.waitFor("the pause", () -> !(Boolean) Phone.get(board, "ticking"));
        int time = phone.board("timeLeft");
        Thread.sleep(1500);
        assertEquals("paused clock", time, phone.board("timeLeft"));

        // Putting the canvas back must start the clock again without any key press.
        Display.getDisplay(phone.midlet).setCurrent(phone.canvas);
        Phone.waitFor("the clock again", () -> phone.board("timeLeft") < time);
    }

    @Test
    public void exitOnTheFatalErrorScreenEndsTheMidlet() throws Exception {
        phone = Phone.start();
        // The error screen is opened straight through the MIDlet's method, since no game event
        // raises it here.
        Phone.call(phone.midlet, "showFatalError", "Out of memory");
        Phone.waitFor("the error screen", () -> phone.display.getCurrent() instanceof Form);
        Form form = (Form) phone.display.getCurrent();
        assertEquals("Out of memory", ((StringItem) form.get(0)).getText());
        // The exit command is taken from the game's own class loader and fired through
        // MicroEmulator's display, as the device would on a soft key.
        phone.display.commandAction((Command) Phone.get(phone.gameClass("app.midlet.AppMidlet"), "FATAL_EXIT_COMMAND"), form);
        Phone.waitFor("the MIDlet to end", phone::ended);
    }
}
