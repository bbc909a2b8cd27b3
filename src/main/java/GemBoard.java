import app.worker.TimedWorker;
import app.util.SafeRandom;

/**
 
 * 该类是GEM游戏的主要游戏逻辑
 *  */
public class GemBoard extends TimedWorker {
	/**
	 * Type of gems. Integer numbers in each cell of this two dimensional array
	 * represents their type. Types of gems can be images (but not necessarily).
	 */
	public int gems[][] = null;

	/** Row index of the front gem in each column. */
	public int rowIndex[] = null;

	/** Number of types of gems. */
	int numColors;

	/** Minimum number of gems of the same type to clear those gems. */
	int minMatch;

	/** Position in a column where the first gem will be placed. */
	int startRow;

	/** position of cursor */
	public int cursor;

	/** Player's score. Number of matches. */
	public int score = 0;

	/** Player's points. */
	public int points = 0;

	/** Score target of the current level. */
	public int target = 10;

	/** Current level. First level is 1. */
	public int level = 0;

	/** Number of match-3, 4 and 5 bonuses. */
	public int bonuses[] = { 0, 0, 0 };

	/**
	 * Frames left before the game stops after game over. Used to momentarily
	 * freeze the board before the game ends.
	 */
	public int restartDelay = -1;

	/** Thread tick interval in milliseconds. */
	public static final int TICK_INTERVAL = 80;

	/** Capacity of the queue of user arrow-key events. */
	public static final int QUEUE_CAPACITY = 5;

	/**
	 * Queue of user arrow-key events. Elements of the queue represent arrow
	 * keys.
	 */
	public int queue[] = new int[QUEUE_CAPACITY];

	/** Index of the head of the queue. Element will be added at queueHead. */
	public int queueHead = 0;

	/** Size of the queue. */
	public int queueSize = 0;

	/** Blink state of the time display. */
	boolean blinkFlag = true;

	/** Time left before next level in seconds. */
	public int timeLeft = 0;

	public static final int INITIAL_TIME = 10;

	/**
	 * The last recent matched gems. At the beginning of the game set to -1,
	 * which means we don't have any last recent matched gems.
	 */
	public int lastGem = -1;

	/**
	 * Counter of the number of consecutive gems of the same type (represented
	 * with "lastGem").
	 */
	private int chain = 1;

	/** Not read anywhere. */
	private int pendingCombo = -1;

	/** Pause flag. */
	public boolean paused = false;

	/** Real time timer. */
	public GameTimer timer = new GameTimer(1000L); // 计时器每秒增长

	/** View that draws the board. */
	BoardCanvas view = null;

	/** Current state of the automaton. */
	public int state = STATE_WAIT; // 设置状态为等待状态

	/** State timer. */
	public int stateTimer;

	/** States constants. */
	public static final int STATE_WAIT = -2,// 等待状态
			STATE_IDLE = -1,// 闲置状态
			STATE_READY = 0,// 准备状态
			STATE_MATCH = 1,// 匹配状态
			STATE_ROTATE = 2,// 旋转状态
			STATE_SLIDE = 3,// 滑动状态
			STATE_CLEAR = 4,// 清除状态
			STATE_DROP = 5, STATE_GAME_OVER = 6;// 游戏结束状态

	/**
	 * Scheduled event: a chain length, next level or game over. -1 means that
	 * there's no pending event.
	 */
	public int pendingEvent = -1;

	/** Timer for the event above. */
	public int pendingTimer = 0;

	/** Possible values of the variable pendingEvent. */
	public static final int EVENT_NONE = -1, EVENT_IDLE = 0, EVENT_ONE = 1,
			EVENT_TWO = 2, EVENT_THREE = 3, EVENT_FOUR = 4,
			EVENT_NEXT_LEVEL = 5, EVENT_GAME_OVER = 6;

	/** Size of the grid. */
	public static final int GRID_SIZE = 5;

	/** Width of the grid. */
	public static final int GRID_WIDTH = GRID_SIZE;

	/** Height of the grid. */
	public static final int GRID_HEIGHT = GRID_SIZE;

	public static final int STEP_LIMIT = 80;

	/** Size of the cell in pixels. */
	public static final int CELL_SIZE = 12;

	/** Number of frames for the slide animation. */
	public static final int SLIDE_FRAMES = 4;

	/** 起始位置. */
	public static final int START_ROW_DEFAULT = 2;

	/** Pitch of one cell on the board. */
	public static final int CELL_PITCH = CELL_SIZE;

	/** Number of frames for the clear animation. */
	public static final int CLEAR_FRAMES = 4;

	/** Values of possible keyboard events. */
	public static final int KEY_NONE = 0, // None key
			KEY_UP = 1, // 上
			KEY_DOWN = 2, // 下
			KEY_LEFT = 4, // 左
			KEY_RIGHT = 8, // 右
			KEY_FIRE = 16; // 开火 

	/** Score multiplier for matches in a chain. */
	int multiplier = 1;

	/** Number of matches in the current chain. */
	int matchCount = 1;

	/** Start of the run of matched gems, index of the first gem. */
	public int runStart = 0;

	/** End of the run of the matched gems, index of last gem. */
	public int runEnd = 0;

	/**
	 * For each cleared column: the side new gems come from, and the new gem.
	 */
	public int clearFlags[][] = new int[GRID_HEIGHT][2];

	/*
	 * Variables used in the animations.
	 */

	/** Index of the selected column. */
	public int selectedColumn = -1;

	/** Direction of current shift animation. +1 for up key, -1 for down key. */
	public int direction = 0;

	/** Variable used in the animations. */
	public int animStep = 0;

	/**
	 * Adds an arrow key value to the end of the buffer. If the queue is full,
	 * the new value is lost.
	 * 
	 * @param value
	 *            key value to add
	 */
	public void enqueue(int value) {
		if (queueSize < QUEUE_CAPACITY) {
			queue[queueHead] = value;
			// The head wraps from 4 back to 0.
			queueHead = (queueHead + 1) % QUEUE_CAPACITY;
			++queueSize;
		}
	}

	/**
	 * Reads an arrow key value from the queue of user events. If the queue is
	 * empty, the zero value (KEY_NONE) is returned.
	 * 
	 * @return the oldest key value, or KEY_NONE
	 */
	public int dequeue() {
		if (queueSize > 0) {
			// The oldest key sits queueSize slots behind the head, wrapped by adding the capacity
			// when negative. For example, head 1 and size 3 reads slot 3. The size is decremented
			// only after the index is computed.
			return queue[queueHead
					- queueSize < 0 ? (queueHead + QUEUE_CAPACITY - queueSize--)
					: (queueHead - queueSize--)];
		}
		return KEY_NONE;
	}

	public GemBoard(BoardCanvas view) {
		// The default board uses five gem types and runs of three.
		this(GRID_SIZE, GRID_SIZE, GRID_SIZE, 3, view);
	}

	/**
	 * Creates level and sets terms of the game: board size, number of gem
	 * colors and "minMatch" constraint value.
	 * 
	 * @param width
	 *            Board width.
	 * @param height
	 *            Board height.
	 * @param numColors
	 *            Number of gem colors.
	 * @param minMatch
	 *            Minimum match length.
	 */
	public GemBoard(int width, int height, int numColors, int minMatch,
			BoardCanvas view) {
		super(view, TICK_INTERVAL);

		this.view = view;
		gems = new int[GRID_WIDTH][GRID_HEIGHT];
		rowIndex = new int[GRID_WIDTH];

		// Fewer than two types falls back to GRID_SIZE types. A minimum run outside 2..GRID_SIZE
		// falls back to 3.
		if (numColors < 2)
			numColors = GRID_SIZE;
		this.numColors = numColors;
		if (minMatch < 2 || minMatch > GRID_SIZE)
			minMatch = 3;
		this.minMatch = minMatch;

		startRow = START_ROW_DEFAULT;
	}

	/**
	 * Assigns the specified view to this level.
	 */
	public void setView(BoardCanvas view) {
		this.view = view;
	}

	/**
	 * 游戏升级
	 */
	public void nextLevel() {
		level++;
		initGrid();

		// Calculate randomly the level target and time value
		if (level > 3 && SafeRandom.INSTANCE.nextInt(3) == 0) {
			target = level * (10 + 5 * SafeRandom.INSTANCE.nextInt(2));
			timeLeft = 90 - (level + 10 * SafeRandom.INSTANCE.nextInt(3));
		} else {
			target = level * (20 + 5 * SafeRandom.INSTANCE.nextInt(5));
			timeLeft = 270 - (level + 10 * SafeRandom.INSTANCE.nextInt(5));
		}

		// Reset state
		state = STATE_WAIT;
		// stateTimer is post-decremented in STATE_WAIT, so 47 gives 48 ticks before input is
		// taken.
		stateTimer = 47;
	}

	/**
	 * Reassigns gems to cells of the board randomly.
	 */// 随机分配gems
	private void initGrid() {
		// Reassign gems.
		for (int i = 0; i < GRID_WIDTH; ++i) // 列方向
			for (int j = 0; j < GRID_HEIGHT; ++j) // 行方向
				gems[i][j] = SafeRandom.INSTANCE.nextInt(numColors);
		// Every column starts with its front gem at the middle row.
		for (int i = 0; i < GRID_WIDTH; ++i)
			rowIndex[i] = startRow;

		// Reset counters and flags
		score = 0;
		// The first chain counts a random gem type. Points are not reset here, so they carry
		// across levels.
		lastGem = SafeRandom.INSTANCE.nextInt(numColors);
		chain = 1;
		multiplier = 1;
		matchCount = 1;
	}

	/** Resets level data and timer. */
	public void restart() {
		nextLevel();

		timer.reset();
		timer.setRunning(true);
		setActive(true);
	}

	/**
	 * Controls throttling of the level logic's main loop. Stops game timer if
	 * level is throttled.
	 * 
	 * @param throttled
	 */
	@Override
	public void setThrottled(boolean throttled) {
		super.setThrottled(throttled);
		// The game clock stops while the loop is throttled, so time left does not drain.
		timer.setRunning(!throttled);
	}

	/**
	 * Called when level logic's main loop is about to finish. Passes the final
	 * points to the view.
	 */
	public void onFinished() {
		// Each match-3, 4 and 5 bonus adds 250, 500 or 750. For example, 1200 points with one
		// match-3 and one match-5 bonus gives 2200.
		view.saveScore(false, CrazyGems.texts[14], points
				+ bonuses[0] * 250 + bonuses[1] * 500 + bonuses[2] * 750);
	}

	/**
	 * Scans the front gems of all columns for a run of at least "minMatch"
	 * gems of the same type and scores it. If no run is found, the chain ends
	 * and the board waits for input again.
	 */
	public void matchGems() {
		int best = 0; // 最大匹配数目
		int bestColumn = 0; // 匹配起始列
		int last = -1; // 上一歌匹配到的gems
		int column = 0;

		for (; column < GRID_WIDTH; ++column) {
			// last starts at -1, which no gem type equals, so the first column always opens a run.
			if (gems[column][rowIndex[column]] != last) {
				// A run that is already long enough is kept, and the scan stops at the first
				// different gem.
				if (best >= minMatch) {
					break;
				}
				last = gems[column][rowIndex[column]];
				bestColumn = column;
				best = 1;
			} else {
				++best;
			}

			// 如果剩余的gem数量少于最少匹配数目，下面的脚本停止
			if (bestColumn + minMatch > GRID_WIDTH) {

				// Reset multiplier.
				multiplier = 1;

				// Allocate level bonus if the matchCount is big enough.
				if (matchCount > 2) {
					// matchCount is one more than the matches made in this chain. Two, three, or
					// four or more matches count into bonuses[0], [1] or [2]. Five or more matches
					// also start the next chain with multiplier 4.
					if (matchCount > 5)
						multiplier = 4;
					++bonuses[(matchCount > 5 ? 5 : matchCount) - 3];
				}
				matchCount = 1;

				// READY is handled like IDLE, so the board takes input again.
				state = STATE_READY;// 状态设置为准备状态
				return;
			}
		}

		// Assign bonus points
		if (best == GRID_SIZE) {
			// A full row of five scores 3 per chain link and restarts the chain at 1.
			score += 3 * chain;// 最大得分，将组合数目计算到总分

			// 组合数不超过4时安排显示组合
			if ((pendingEvent != EVENT_NEXT_LEVEL) && (chain <= 4)) {
				// Chain values 1 to 4 double as EVENT_ONE to EVENT_FOUR. A pending level change is
				// not replaced.
				pendingEvent = chain; // 表示组合的方式
				// This timer counts down by 3 per tick from the bar position until it drops below
				// -20.
				pendingTimer = view.barY; // 处理时间
			}
			lastGem = last; // 当前被消除的gem

			chain = 1;// 下一个组合序号

			view.drawCountLabel(lastGem, chain);
		}
		// Increase chain
		else if (last == lastGem) { // 当前消除的gem是上一个被消除的，那么值增加
			// The chain grows only for runs of the type last cleared as a full row. A run of 4
			// with minMatch 3 adds 2.
			chain += best - minMatch + 1;
			view.drawCountLabel(lastGem, chain);
		}

		// 这里有几个变量需要记录：
		// 1.匹配块在列中的起始位置：runStart,作用：对此位置进行处理
		// 2.匹配块在列中截至的位置
		runStart = bestColumn;
		// runEnd is inclusive. Every run reaching this point has at least minMatch gems, since a
		// shorter one would have returned above.
		runEnd = bestColumn + best - 1;

		state = STATE_CLEAR;// 状态设置为清除子状态

		// 增加得分,match-3最少匹配3个，分数叠加
		score += (best - minMatch + 1) * multiplier;
		// Each gem beyond minMatch adds one unit. Two runs of 3 in one chain score 1 then 11, and
		// give 100 then 200 points.
		points += (best - minMatch + 1) * 100 * matchCount;

		// 根据目标匹配数目来判断本关是否胜利，设置相应的标志
		if (score >= target) {
			// Each second left is worth 30 points.
			points += 30 * timeLeft;// 剩余的时间也要加上分数
			view.drawLevelLabel(0);
			pendingEvent = EVENT_NEXT_LEVEL; // 下一个关卡
			// GAME_OVER also freezes the board between levels. nextLevel sets STATE_WAIT when the
			// event fires.
			state = STATE_GAME_OVER; // 游戏结束标志，虽然还没结束，但是需要提前填上这个标志
			pendingTimer = view.barY;
		} else {
			// Update level achievement indicator.
			view.drawLevelLabel(target - score);
		}

		// Increase level multiplier and match sequence level.
		multiplier += 10;
		++matchCount;
	}

	/**
	 * One step of the level logic's main loop: advances the game timer,
	 * handles scheduled events and keys, and runs the state machine.
	 */
	public void onTick() {
		// Advance time.
		if (timer.update() && (state != STATE_GAME_OVER)) {
			// 剩余时间少于10秒时闪烁
			view.drawStatus(blinkFlag ^= --timeLeft < 10,
					Integer.toString(timeLeft));

			// Time is up.
			if ((timeLeft <= 0) && (state != STATE_GAME_OVER)) {
				// Switch to game over state and schedule the game over event.
				state = STATE_GAME_OVER;
				pendingEvent = EVENT_GAME_OVER;
				pendingTimer = view.barY;
			}
		}

		// 直接读取，因为消息队列里面已经保存了输入信息
		int key = dequeue();

		// Process scheduled effects.
		if (pendingEvent != EVENT_NONE) {// 有待处理事件
			// Both the level change and game over wait out this countdown, about (barY + 21) / 3
			// ticks.
			pendingTimer -= 3;// 设置时间
			if (pendingTimer < -20) {// 时间截至
				// Next level or game over.
				if (pendingEvent == EVENT_NEXT_LEVEL) {// 下一关
					nextLevel();
				} else if (pendingEvent == EVENT_GAME_OVER) {// 游戏结束
					// After 80 more ticks the loop is deactivated.
					restartDelay = 80;
				}
				// Reset for subsequent effects on the board.
				pendingEvent = EVENT_NONE;
			}
		}

		// 接收到游戏重启信息
		if (state == STATE_GAME_OVER) {
			
			// restartDelay stays -1 until the game over event fires, so the board just stays
			// frozen until then.
			if (restartDelay > 0)
				if (--restartDelay == 0)
					setActive(false);
			// The key read on this tick is dropped, not queued again.
			return;
		}

		// 左右按键不进入状态机处理 允许在任何状态下处理 不成组进入
		switch (key) {
		// Store left arrow key.
		case KEY_LEFT:
			// The cursor moves in every state but game over, even during an animation. It is kept
			// within 0..GRID_SIZE-1, and the key is consumed.
			key = KEY_NONE;
			if (cursor > 0) {
				--cursor;
			}

			break;

		// Store right arrow key.
		case KEY_RIGHT:
			key = KEY_NONE;
			if (cursor < GRID_SIZE - 1) {
				++cursor;
			}
			break;
		}

		// Execute states of the finite state machine.
		switch (state) {

		// Wait for the game to start.
		case STATE_WAIT:
			if ((stateTimer--) == 0) { // 倒计时结束后进入空闲状态
				state = STATE_IDLE; // 空闲状态
			}
			break;

		// No active drawing operation, waiting for user events.
		case STATE_IDLE:
		case STATE_READY:
			

			// Process key.
			if (key == KEY_UP) {
				// Up and down start a slide only while the front row stays within
				// 0..GRID_HEIGHT-1. Otherwise the key is consumed with no effect.
				key = KEY_NONE;
				if (rowIndex[cursor] < GRID_HEIGHT - 1) {
					// 需要上移的处理 设置
					direction = 1;
					// 设置当前所处的状态为正在移动状态，因为这个信息需要定义到外层
					selectedColumn = cursor;
					animStep = 0;
					state = STATE_SLIDE;
				}
			} else if (key == KEY_DOWN) {
				key = KEY_NONE;
				if (rowIndex[cursor] > 0) {
					// Shift column down.
					direction = -1;
					selectedColumn = cursor;
					animStep = 0;
					state = STATE_SLIDE;
				}
			} else if (key == KEY_FIRE) {
				key = KEY_NONE;
				state = STATE_ROTATE;
				animStep = 0;
			}
			break;

		// Find, highlight and act on matches on the board.
		case STATE_MATCH:
			matchGems();// gem的全盘匹配
			break;

		// Rotate the front gems by one column.
		case STATE_ROTATE:
			
			++animStep;
			// After SLIDE_FRAMES ticks the front gems rotate one column right, and the last
			// column's gem wraps to column 0. Index 4 is GRID_WIDTH - 1.
			if (animStep == SLIDE_FRAMES) {
				// Keep the front gem of the last column
				int east = gems[4][rowIndex[4]];

				// Shift front gems one column to the right
				for (int i = 4; i > 0; --i) {
					gems[i][rowIndex[i]] = gems[i - 1][rowIndex[i - 1]];
				}

				// Put the kept gem into the first column
				gems[0][rowIndex[0]] = east;

				// Reset variables and select new state.
				animStep = 0;
				view.scrollBarBuffer();
				view.drawAllColumns();
				state = STATE_MATCH;
			}

			// Draw slices of the bars.
			view.drawBarAt(BoardCanvas.BOARD_LEFT + ((animStep * CELL_PITCH) / SLIDE_FRAMES));
			break;

		// A column of gems is moved one step up or down.
		case STATE_SLIDE:

			// Proceed animation.
			++animStep;
			// A slide takes SLIDE_FRAMES / 2 = 2 ticks, and the draw offset below moves 6 pixels
			// per tick.
			if (animStep == SLIDE_FRAMES / 2) {
				// Update column index in the level.
				rowIndex[selectedColumn] += direction;

				// To continue the action with the next state, reset variables.
				animStep = 0;

				// Repaint the column.
				view.drawColumnCell(selectedColumn);
				state = STATE_MATCH;
			}

			// Draw the column at its current slide offset.
			view.drawGemAt(selectedColumn, 10 + CELL_PITCH
					* (GRID_SIZE - 1 - rowIndex[selectedColumn]) - CELL_PITCH
					* animStep * direction / (SLIDE_FRAMES / 2));
			break;

		// Animated clear of matched gems.
		case STATE_CLEAR:

			// Proceed animation.
			++animStep;
			// The clear blinks for 12 ticks. The break at 12 leaves only this inner switch, so the
			// bar is drawn once more with animStep 0.
			switch (animStep) {
			// Last frame of the blinking
			case 12:
				// Move into the next state.
				state = STATE_DROP;

				// Reset animation.
				animStep = 0;

				// Choose for each matched column the side new gems come from,
				// and a random new gem.
				for (int i = runStart; i <= runEnd; ++i) {
					// A front gem at or below startRow refills from row 4. One above it refills
					// from row 0.
					if (rowIndex[i] <= startRow) {
						clearFlags[i][0] = -1;
					} else {
						clearFlags[i][0] = 1;
					}

					// The new gem type is in 0..GRID_SIZE-1.
					clearFlags[i][1] = SafeRandom.INSTANCE.nextInt(GRID_SIZE); // 新gem的类型
				}

				break;
			} // end inner switch.

			// Blink the area of the matched columns.
			view.drawBar(animStep % 2 == 0, BoardCanvas.BOARD_LEFT + CELL_PITCH * runStart,
					CELL_PITCH * (runEnd - runStart + 1)); // 脉冲处理
			break;

		// Let the column drop one position.
		case STATE_DROP:
			
			// The drop takes CLEAR_FRAMES = 4 ticks: ticks 1 to 3 animate and tick 4 commits the
			// cells.
			++animStep;
			// the last animation frame
			if (animStep == CLEAR_FRAMES) {
				// Clear cells and propagate.
				// Loop between runStart and runEnd column indices
				// and drop them one position.
				for (int i = runStart; i <= runEnd; ++i) {
					// Shift the cells of the column towards the matched gem
					// and put the new gem at the end it came from (row 0 or 4).
					int side = clearFlags[i][0];
					// side -1 gives limit 4 and side 1 gives limit 0, the refill row. The loop
					// shifts cells toward the front row, overwriting the matched gem, and the new
					// gem goes in at the limit.
					int limit = ((side - 1) / -2) * 4;
					for (int j = rowIndex[i]; j != limit; j -= side) {
						gems[i][j] = gems[i][j - side];
					}
					gems[i][limit] = clearFlags[i][1];

					view.drawColumnImage(i);

					// Draw the column at its resting position.
					view.drawGemAt(i, 10 + CELL_PITCH
							* (GRID_SIZE - rowIndex[i] - 1));

					// Repaint the column.
					view.drawColumnCell(i);
				}

				// Reset animation step.
				animStep = 0;

				// Move into the next state. State is MATCH. pick again.
				state = STATE_MATCH;
			}

			// Animate the matched columns sliding in from the refill side.
			else {

				int c;
				for (int i = runStart; i <= runEnd; ++i) {
					// The offset grows by 3 pixels per tick: 3, 6, 9.
					c = ((animStep * CELL_PITCH) / CLEAR_FRAMES);
					if (clearFlags[i][0] == -1) {
						view.drawColumnSlice(i,
										10 + CELL_PITCH * GRID_SIZE - c,
										CELL_PITCH*(GRID_SIZE-rowIndex[i]-1) + c,
										10 + CELL_PITCH*(GRID_SIZE-rowIndex[i]-1)-c);
					} else {
						view.drawColumnSlice(i,
										10 + CELL_PITCH*(GRID_SIZE-1-rowIndex[i]),
										CELL_PITCH * rowIndex[i] + c,
										10 + CELL_PITCH*(GRID_SIZE-rowIndex[i]-1)+c);
					}
				}
			}
			break;

		}

		// Schedule processing of the key for the next level cycle.
		if (key != KEY_NONE) {
			// Up, down and fire keys this state did not consume go back on the tail of the queue
			// and run once the board is idle. If the queue is full they are lost.
			enqueue(key);
		}
	}
}
