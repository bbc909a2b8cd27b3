/*
 * Checks the game rules the job tests depend on, on fresh GemBoard objects built by reflection and
 * driven by direct calls to their methods, one tick at a time. One game is started for the whole
 * class and left paused in its in-game menu, so its own board stops ticking while the new boards
 * share its canvas. Later tests cover the high score store, the text resource reader, GameTimer's
 * catch-up and the board's worker thread, and the class ends by clearing the worker flags.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. The boards here are new GemBoards on the canvas of
 * a game paused in its in-game menu, driven one tick at a time.
 */
public class RulesTest {
    /**
     * Shared by every test, so the MIDlet is launched only once per class.
     */
    private static Phone phone;

    @BeforeClass
    public static void pausedGame() throws Exception {
        phone = Phone.start().startGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(Phone.IN_GAME_MENU);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clears the worker flags of the paused game so its threads end.
        phone.stop();
    }

    private static Object newBoard() throws Exception {
        return newBoard(phone.canvas);
    }

    private static Object newBoard(Object view) throws Exception {
        // newObject picks the first public one-argument constructor it finds.
        Object board = phone.newObject("GemBoard", view);
        // A known clock value; the level bonus below is 30 points per unit left.
        Phone.set(board, "timeLeft", 100);
        return board;
    }

    private static int field(Object board, String name) {
        return (Integer) Phone.get(board, name);
    }

    private static int[][] gems(Object board) {
        return (int[][]) Phone.get(board, "gems");
    }

    /** Sets the centre row (every column at row 0) and scans it for a run. */
    private static Object match(Object board, int... row) {
        for (int i = 0; i < row.length; i++)
            gems(board)[i][0] = row[i];
        // Called directly, so one scan runs without any tick or worker thread.
        Phone.call(board, "matchGems");
        return board;
    }

    private static void ticks(Object board, int count) {
        for (int i = 0; i < count; i++)
            Phone.call(board, "onTick");
    }

    @Test
    public void matchFindsRunsOfThreeToFiveAnywhereInTheRow() throws Exception {
        // The run in columns 0 to 2 sets state 4, the clearing state, and scores 1 and 100 points.
        Object board = match(newBoard(), 0, 0, 0, 1, 2);
        assertEquals(0, field(board, "runStart"));
        assertEquals(2, field(board, "runEnd"));
        assertEquals("clear", 4, field(board, "state"));
        assertEquals(1, field(board, "score"));
        assertEquals(100, field(board, "points"));

        board = match(newBoard(), 1, 2, 0, 0, 0);
        assertEquals(2, field(board, "runStart"));
        assertEquals(4, field(board, "runEnd"));

        // Four in a row, columns 1 to 4, score 2: score grows with run length.
        board = match(newBoard(), 1, 0, 0, 0, 0);
        assertEquals(1, field(board, "runStart"));
        assertEquals(2, field(board, "score"));

        // No three alike sit side by side, so the board stays ready and scores nothing.
        board = match(newBoard(), 0, 1, 0, 1, 0);
        assertEquals("ready", 0, field(board, "state"));
        assertEquals(0, field(board, "score"));
    }

    @Test
    public void fiveInARowAddsTheChainBonus() throws Exception {
        // Five alike score 3 plus a chain bonus of 3, set the chain label event and remember gem 3
        // as the last gem.
        Object board = match(newBoard(), 3, 3, 3, 3, 3);
        assertEquals(4, field(board, "runEnd"));
        assertEquals(3 + 3, field(board, "score"));
        assertEquals(300, field(board, "points"));
        assertEquals("chain label", 1, field(board, "pendingEvent"));
        assertEquals(3, field(board, "lastGem"));
    }

    @Test
    public void chainedMatchesRaiseTheMultiplierAndEndWithABonus() throws Exception {
        Object board = newBoard();
        // A high target keeps a level change from cutting the chain short.
        Phone.set(board, "target", 1000);
        match(board, 0, 0, 0, 1, 2);
        // The next run is made of gem 1, the same as the last gem, which keeps the chain going.
        Phone.set(board, "lastGem", 1);
        match(board, 1, 1, 1, 0, 2);
        // The chained second run adds 11 to the score and 200 points, and the chain count becomes
        // 2.
        assertEquals(1 + 11, field(board, "score"));
        assertEquals(100 + 200, field(board, "points"));
        assertEquals(2, field(board, "chain"));

        // A scan with no run ends the chain, records one bonus in slot 0 and resets the multiplier
        // to 1.
        match(board, 0, 1, 0, 1, 0);
        assertEquals(1, ((int[]) Phone.get(board, "bonuses"))[0]);
        assertEquals(1, field(board, "multiplier"));
        assertEquals(1, field(board, "matchCount"));

        // With six matches counted, the chain's end lands in slot 2 along with five, and the
        // multiplier becomes 4.
        Phone.set(board, "matchCount", 6);
        match(board, 0, 1, 0, 1, 0);
        assertEquals("six and more count as five", 1, ((int[]) Phone.get(board, "bonuses"))[2]);
        assertEquals(4, field(board, "multiplier"));
    }

    @Test
    public void reachingTheTargetSchedulesTheNextLevel() throws Exception {
        Object board = newBoard();
        Phone.set(board, "target", 1);
        Phone.set(board, "timeLeft", 10);
        match(board, 0, 0, 0, 1, 2);
        assertEquals("next level", 5, field(board, "pendingEvent"));
        assertEquals(6, field(board, "state"));
        // 100 for the run plus 30 times the 10 units left on the clock, 400 in all.
        assertEquals(100 + 30 * 10, field(board, "points"));
    }

    @Test
    public void rotateShiftsTheCentreRowOneStepRight() throws Exception {
        Object board = newBoard();
        for (int i = 0; i < 5; i++)
            gems(board)[i][0] = i;
        // State 2 rotates the front row; four ticks carry out one rotation, so 0 1 2 3 4 becomes 4
        // 0 1 2 3 and the board goes on to match.
        Phone.set(board, "state", 2);
        ticks(board, 4);
        int[] row = new int[5];
        for (int i = 0; i < 5; i++)
            row[i] = gems(board)[i][0];
        assertArrayEquals(new int[] { 4, 0, 1, 2, 3 }, row);
        assertEquals("match", 1, field(board, "state"));
    }

    @Test
    public void slidesStopAtTheTopAndBottomRows() throws Exception {
        Object board = newBoard();
        int[] rowIndex = (int[]) Phone.get(board, "rowIndex");
        // State -1 is idle; key code 1 raises a column's row index and code 2 lowers it, so 1 at
        // row 4 and 2 at row 0 are both ignored.
        Phone.set(board, "state", -1);
        rowIndex[0] = 4;
        Phone.call(board, "enqueue", 1);
        ticks(board, 1);
        assertEquals("idle", -1, field(board, "state"));
        rowIndex[0] = 0;
        Phone.call(board, "enqueue", 2);
        ticks(board, 1);
        assertEquals("idle", -1, field(board, "state"));

        rowIndex[0] = 2;
        // From row 2, three ticks carry out the slide to row 3, which then starts a match.
        Phone.call(board, "enqueue", 1);
        ticks(board, 3);
        assertEquals(3, rowIndex[0]);
        assertEquals("match", 1, field(board, "state"));
    }

    @Test
    public void clearedGemsDropAndRefillFromEitherSide() throws Exception {
        Object board = newBoard();
        int[][] gems = gems(board);
        gems[0] = new int[] { 0, 1, 2, 3, 4 };
        gems[1] = new int[] { 4, 3, 2, 1, 0 };
        int[] rowIndex = (int[]) Phone.get(board, "rowIndex");
        rowIndex[0] = 2;
        rowIndex[1] = 3;
        // Clears columns 0 and 1 at their row indexes, over 16 ticks of falling and refilling.
        Phone.set(board, "runEnd", 1);
        Phone.set(board, "state", 4);
        ticks(board, 12 + 4);

        int[][] refill = (int[][]) Phone.get(board, "clearFlags");
        // Column 0 loses gem 2, the gems after it move down one place and a new gem fills the last
        // cell.
        assertArrayEquals("from below", new int[] { 0, 1, 3, 4, refill[0][1] }, gems[0]);
        // Column 1 loses gem 1, the gems before it move up one place and a new gem fills cell 0.
        assertArrayEquals("from above", new int[] { refill[1][1], 4, 3, 2, 0 }, gems[1]);
        assertEquals("match", 1, field(board, "state"));
    }

    @Test
    public void keyQueueKeepsOrderWrapsAroundAndHoldsFive() throws Exception {
        Object board = newBoard();
        for (int key = 1; key <= 3; key++)
            Phone.call(board, "enqueue", key);
        for (int key = 1; key <= 3; key++)
            assertEquals(key, Phone.call(board, "dequeue"));
        // After three dequeues the head has moved on, so this batch wraps around the end of the
        // array; the queue holds five, so key 9 is dropped.
        for (int key = 4; key <= 9; key++)
            Phone.call(board, "enqueue", key);
        for (int key = 4; key <= 8; key++)
            assertEquals(key, Phone.call(board, "dequeue"));
        // An empty queue returns 0, so 0 is never a real key code.
        assertEquals("empty", 0, Phone.call(board, "dequeue"));
    }

    @Test
    public void highScoresKeepTheBestSevenHighestFirst() throws Exception {
        Object canvas = phone.canvas;
        Phone.call(canvas, "openStore", "HighScores", canvas);
        try {
            int[] scores = { 500, 700, 600, 100, 200, 300, 400 };
            // Positions count from 1. 500 goes first, 700 goes above it, 600 lands second, then
            // 100, 200, 300 and 400 each land fourth, filling all seven rows as 700 600 500 400
            // 300 200 100.
            int[] positions = { 1, 1, 2, 4, 4, 4, 4 };
            for (int i = 0; i < scores.length; i++)
                assertEquals("position of " + scores[i], positions[i], Phone.call(canvas, "saveHighScore", "P" + scores[i], scores[i]));
            assertEquals("lower than all seven", -1, Phone.call(canvas, "saveHighScore", "LOW", 50));
            // 650 lands second, and 100, now eighth, drops out of the table.
            assertEquals(2, Phone.call(canvas, "saveHighScore", "HIGH", 650));

            String[][] table = (String[][]) Phone.call(canvas, "getHighScores");
            assertArrayEquals(new String[] { "P700", "HIGH", "P600", "P500", "P400", "P300", "P200" }, table[0]);
            assertArrayEquals(new String[] { "700", "650", "600", "500", "400", "300", "200" }, table[1]);
        } finally {
            // Closed even after a failed assertion, so the store is not left open for the other
            // tests.
            Phone.call(canvas, "closeStore");
        }
    }

    @Test
    public void readLinesTakesTheCountThenHashTerminatedLines() throws Exception {
        // readLines is static, so it is called on the class loaded by the game's class loader.
        Class<?> loader = phone.gameClass("app.util.ResourceLoader");
        assertArrayEquals(new String[] { "(c)2002", "Example Soft Co.", "All rights reserved." },
                (String[]) Phone.call(loader, "readLines", "/legal.txt"));
        String[] texts = (String[]) Phone.call(loader, "readLines", "/Strings.txt");
        assertEquals(15, texts.length);
        for (String text : texts)
            assertFalse(text, text.indexOf('#') >= 0);
    }

    @Test
    public void gameTimerCatchesUpOneIntervalACall() throws Exception {
        GameTimer timer = new GameTimer(100);
        Thread.sleep(350);
        // 350 ms cover three 100 ms intervals.
        assertTrue(timer.update());
        timer.setRunning(false);
        int calls = 0;
        while (timer.update())
            calls++;
        // Even while stopped, each call still uses up one owed interval, so the two still owed
        // come back one call at a time.
        assertTrue("one interval a call", calls >= 2);
        Thread.sleep(1000);
        timer.setRunning(true);
        // Resuming starts the interval again, so the second spent paused owes nothing.
        assertFalse("restarted on resume", timer.update());
        assertFalse("no second passed since resume", timer.consumeTickPending());
    }

    @Test
    public void workerPausesResumesAndStopsItselfIntoOnFinished() throws Exception {
        // A separate view, so the board's end writes its player name here and not on the game's
        // canvas.
        Object view = phone.newObject("BoardCanvas", phone.midlet);
        Phone.call(view, "createBuffers");
        Object board = newBoard(view);
        // A large timer only counts down, so ticking shows as a falling value without any change
        // of state.
        Phone.set(board, "stateTimer", 100000);
        Phone.call(board, "setActive", true);
        Phone.waitFor("ticks", () -> field(board, "stateTimer") < 100000);

        Phone.call(board, "setThrottled", true);
        // Gives any tick already under way time to finish before the value is sampled.
        Thread.sleep(100);
        int paused = field(board, "stateTimer");
        Thread.sleep(400);
        assertEquals("paused", paused, field(board, "stateTimer"));
        Phone.call(board, "setThrottled", false);
        Phone.waitFor("ticks after resume", () -> field(board, "stateTimer") < paused);

        Phone.set(board, "restartDelay", 2);
        // State 6 with a short restart delay ends the board; its worker then stops itself and
        // calls the view's onFinished, which sets the player name.
        Phone.set(board, "state", 6);
        Phone.waitFor("onFinished", () -> Phone.get(view, "playerName") != null);
        assertFalse((Boolean) Phone.call(board, "isActive"));
    }
}
