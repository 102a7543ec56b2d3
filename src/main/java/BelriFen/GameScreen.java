/*
 * Runs the game's full-screen canvas. A worker thread started in the constructor drives a frame
 * loop that calls tick(), which advances the splash, menu, in-game, save-and-return and one-shot
 * start states held in `state`. Key presses are routed by `state` to the key-configuration editor,
 * the popup menu (handleDialogKey then handleMenuKey), or Level through the index of the matching
 * entry in keyCodes. The separate byte `gameState` gates ticking: run() only ticks while it is
 * STATE_READY, and acquire/pause/resume/release move it between values. Settings and game progress
 * are kept in two RecordStores through loadSave and writeSave, with Level reading and writing the
 * game data.
 */
package BelriFen;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable, CommandListener {

	/**
	 * The ITEM_ values are also stored in `state`. Values 1 to 5 equal selectedButton + 1 as
	 * returned by toggleDialog, so they must follow the order of menuItems. tick() treats
	 * ITEM_CONTINUE, ITEM_NEW_GAME and STATE_RETURN as one-frame states that end in STATE_GAME.
	 */
	public static final int ITEM_NEW_GAME = 2;
	public static final int ITEM_CONTINUE = 1;
	public static final int STATE_RETURN = 7;
	public static final int ITEM_CONFIG = 3;
	public static final int ITEM_HELP = 4;
	public static final int ITEM_EXIT = 5;

	/**
	 * Index i here is menu action i + 1. setMenuLabels rewrites only entries 0 and 1.
	 */
	private String[] menuItems = { "\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f",
			"\u914d\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa" };
	/**
	 * Runs parallel to actionNames: the index of a matching code is the action passed to
	 * Level.handleKey. The codes are edited in the config screen and persisted in this order as
	 * seven ints.
	 */
	private int[] keyCodes = { -3, -4, -1, -2, '1', '2', -7 };
	private String[] actionNames = { "\u5411\u5de6", "\u5411\u53f3", "\u5411\u4e0a",
			"\u5411\u4e0b", "\u9b54\u6cd5", "\u5403\u836f", "\u60c5\u62a5" };

	private String saveName = "wk";
	private String saveNameGame = "wkg";

	private Level level;
	private Image tileImage;
	private Image skyImage;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * These values sit beside ITEM_ values 1 to 7 in the same `state` field, so they must not
	 * overlap them.
	 */
	private final int STATE_MENU = 21;
	private final int STATE_GAME = 22;
	private final int STATE_SPLASH = 23;
	private int state = STATE_SPLASH;
	private int previousState;
	private short selectedIndex = 0;
	private short scrollOffset = 0;
	private boolean editing = false;
	public static boolean soundOn = true;
	private int counter;

	private String[] columnTitles = { "\u6635\u79f0", "\u79ef\u5206", "\u6392\u540d" };
	private String[] buttonLabels = { "\u597d\u5566", "\u4fee\u6539", "\u5b8c\u6210" };
	private String title = "\u952e\u76d8\u914d\u7f6e";
	private int[][] mapLayout = { { 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 25, 26, 0, 0, 0, 0, 0, 0 }, { 23, 24, 26, 0, 0, 0, 0, 0 },
			{ 14, 15, 16, 8, 31, 0, 32, 11 }, { 39, 38, 6, 17, 33, 35, 34, 14 },
			{ 28, 16, 5, 14, 29, 0, 28, 14 }, { 37, 15, 14, 14, 27, 0, 40, 39 },
			{ 40, 39, 38, 2, 3, 0, 0, 28 }, { 0, 0, 0, 0, 0, 0, 0, 40 } };
	private Thread thread = null;
	/**
	 * These values belong to `gameState`, not `state`; STATE_QUIT ends the run loop.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_READY = 1;
	public static final byte STATE_BUSY = 2;
	public static final byte STATE_SUSPENDED = 3;
	public static final byte STATE_FINISHED = 4;
	public static final byte STATE_QUIT = 5;
	/**
	 * These are only defaults, since the constructor overwrites them with the canvas size. They
	 * are static, so every instance shares them.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;

	private byte gameState = STATE_IDLE;
	private int frameDelay = 0;
	private boolean hidden = false;
	private CatMID midlet;
	private Image loadingImage;
	/**
	 * Counts splash frames down. At frameDelay 60, a count of 60 lasts about 3.6 s and the
	 * following 30 about 1.8 s. keyPressed cuts it to 1 to skip ahead.
	 */
	private int countdown;
	private boolean boxShown;
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;
	private int iconSize;
	private Image iconImage;
	private static final int LABEL_BACK = 0;
	private static final int LABEL_EDIT = 1;
	private static final int LABEL_DONE = 2;
	private int rowHeight;
	private int selectedButton;
	/**
	 * Cycled once per frame by advanceShake while the popup is open, nudging the selection arrows
	 * 0 to 4 px and back.
	 */
	private int[] shakeOffsets;
	private int shakeIndex;
	private boolean dialogOpen;
	/**
	 * Set by toggleDialog so that the next frame repaints the whole screen once; later frames
	 * repaint only the dialog rectangle.
	 */
	private boolean repaintAll;

	public GameScreen(CatMID midlet) {
		countdown = 60;
		boxShown = false;
		selectedButton = 0;
		shakeOffsets = new int[] { 0, -1, -2, -3, -4, -3, -2, -1, 0 };
		shakeIndex = 0;
		dialogOpen = false;
		repaintAll = true;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Settings are loaded with loadGame false, which never touches `level` (still null here).
		// acquire() moves gameState to READY, or run() would never tick. Any failure is swallowed,
		// leaving a blank splash.
		try {
			loadingImage = Image.createImage("/mt.png");
			loadSave(saveName, false);
			frameDelay = 60;
			state = STATE_SPLASH;
			thread = new Thread(this);
			thread.start();
			acquire();
		} catch (Exception exception) {
		}
	}

	/**
	 * Repaints the full screen and blocks until the paint has been done.
	 */
	void flush() {
		repaint(0, 0, screenWidth, screenHeight);
		serviceRepaints();
	}

	/**
	 * skyImage must exist before layoutMenu, which takes it as iconImage, and before Level is
	 * built. Clearing loadingImage makes drawLoading draw nothing after this point.
	 */
	private void loadAssets() {
		try {
			tileImage = Image.createImage("/mbk.png");
			skyImage = Image.createImage("/sky.png");
			layoutMenu();
			level = new Level(font, skyImage);
			state = STATE_MENU;
			loadingImage = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Switches the first two popup entries between the main-menu and in-game wording. The slot
	 * meanings, continue/save and new/quit, stay tied to ITEM_CONTINUE and ITEM_NEW_GAME.
	 */
	private void setMenuLabels(boolean inGame) {
		if (!inGame) {
			menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
			menuItems[1] = "\u65b0\u6e38\u620f";
		} else {
			menuItems[0] = "\u4fdd\u5b58\u6e38\u620f";
			menuItems[1] = "\u4e0d\u73a9\u4e86";
		}
	}

	/**
	 * Runs one frame for the current state. Any exception is printed, so a faulty frame does not
	 * stop the loop.
	 */
	protected void tick() {
		try {
			switch (state) {
			case STATE_MENU:
				// Key -6 toggles the popup, so the main menu reopens its popup on the next frame
				// whenever it is closed.
				if (!dialogOpen)
					handleDialogKey(-6);
				break;
			case STATE_GAME:
				// A true result from update ends the run and returns to the main menu with its
				// labels restored.
				if (level.update(this)) {
					state = STATE_MENU;
					setMenuLabels(false);
				}
				break;
			case STATE_RETURN:
				writeSave(saveNameGame, true);
				state = STATE_GAME;
				break;
			// Stage 0 is started first so that a failed or empty load still leaves a playable
			// level, and it is restarted if nothing was loaded.
			case ITEM_CONTINUE:
				level.startStage(0, true);
				if (!loadSave(saveNameGame, true))
					level.startStage(0, true);
				state = STATE_GAME;
				setMenuLabels(true);
				break;
			case ITEM_NEW_GAME:
				level.startStage(0, true);
				repaint();
				state = STATE_GAME;
				setMenuLabels(true);
				break;
			case ITEM_EXIT:
				writeSave(saveNameGame, true);
				CatMID.shutdown();
				break;
			case STATE_SPLASH:
				playIntro();
				break;
			default:
				break;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Only succeeds from STATE_IDLE, moving to STATE_READY.
	 */
	boolean acquire() {
		if (gameState != STATE_IDLE)
			return false;
		gameState = STATE_READY;
		return true;
	}

	/**
	 * Checks a move without making it. Targets not listed, such as STATE_READY or STATE_QUIT, are
	 * always allowed.
	 */
	boolean canTransition(byte target) {
		switch (target) {
		case STATE_BUSY:
			if (gameState != STATE_READY)
				return false;
			break;
		case STATE_FINISHED:
			if (gameState != STATE_BUSY)
				return false;
			break;
		case STATE_SUSPENDED:
			if (gameState != STATE_IDLE)
				return false;
			break;
		case STATE_IDLE:
			if (gameState != STATE_READY && gameState != STATE_BUSY)
				return false;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Moves STATE_BUSY back to STATE_READY so that run() starts ticking again.
	 */
	boolean resume() {
		if (gameState != STATE_BUSY)
			return false;
		gameState = STATE_READY;
		return true;
	}

	/**
	 * Returns any non-idle value to STATE_IDLE and reports false if it was already idle.
	 */
	boolean release() {
		if (gameState == STATE_IDLE)
			return false;
		gameState = STATE_IDLE;
		return true;
	}

	/**
	 * STATE_READY to STATE_BUSY. run() then sleeps instead of ticking.
	 */
	boolean pause() {
		if (gameState != STATE_READY)
			return false;
		gameState = STATE_BUSY;
		return true;
	}

	/**
	 * The loop sees STATE_QUIT at its next check and exits.
	 */
	void stop() {
		gameState = STATE_QUIT;
		thread = null;
	}

	void markHidden() {
		hidden = true;
	}

	/**
	 * `level` is only touched in STATE_GAME because it is null before loadAssets.
	 */
	protected void hideNotify() {
		hidden = true;
		if (state == STATE_GAME)
			level.onHide();
	}

	protected void showNotify() {
		hidden = false;
	}

	/**
	 * Each pass does the following. While hidden it sleeps 10 ms. Outside the splash, an open
	 * popup advances the arrow shake and repaints the dialog area; a closed popup repaints only
	 * after a toggle. tick() runs on the splash or with the popup closed, and only when gameState
	 * is READY, so an open popup freezes play.
	 */
	public void run() {
		long time = System.currentTimeMillis();
		while (gameState != STATE_QUIT)
			try {
				if (hidden) {
					Thread.sleep(10L);
					continue;
				}
				if (state != STATE_SPLASH) {
					if (dialogOpen) {
						advanceShake();
						repaintDirty();
					} else if (repaintAll)
						repaintDirty();
				}
				if (state == STATE_SPLASH || !dialogOpen) {
					if (gameState != STATE_READY) {
						if (frameDelay > 0) {
							Thread.sleep(frameDelay);
							continue;
						}
						Thread.sleep(50L);
						continue;
					}
					tick();
				}
				// Sleeps the rest of the frame. With frameDelay 60 and 25 ms already spent, it
				// sleeps 35 ms.
				if (frameDelay > 0) {
					long time1 = System.currentTimeMillis();
					if (time1 - time < frameDelay)
						Thread.sleep(frameDelay - (time1 - time));
					time = System.currentTimeMillis();
					continue;
				}
				// A frameDelay of zero or less ends the loop after one pass.
				gameState = STATE_QUIT;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		thread = null;
	}

	void showScreen(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	/**
	 * Rows 0 to 6 are bindings and row 7, equal to actionNames.length, is the sound switch. Key -6
	 * returns to the screen that opened the editor. Key -7 flips sound on row 7 and otherwise
	 * flips edit mode.
	 */
	protected void handleConfigKey(int key) {
		switch (key) {
		case -6:
			state = previousState;
			repaint();
			break;
		case -7:
			if (selectedIndex == actionNames.length) {
				soundOn = !soundOn;
				repaint();
			} else {
				editing = !editing;
				repaint();
			}
			break;
		default:
			// While editing, any other key, -1 and -2 included, becomes the binding of the
			// selected row.
			if (editing) {
				keyCodes[selectedIndex] = key;
			} else if (key == -1) {
				selectedIndex--;
				if (selectedIndex < 0) {
					// Up from row 0 wraps to row 7, the sound row; down from row 7 wraps to row 0.
					selectedIndex = (short) (keyCodes.length);

				}
			} else if (key == -2) {
				selectedIndex++;
				if (selectedIndex > keyCodes.length)
					selectedIndex = 0;
			}
			// Keeps the selected row visible; visible rows are (screen height minus two rows)
			// divided by row height, less 2 for header and buttons. With 14 px rows on 208 px, rows
			// is 12 and visible is 10.
			if (scrollOffset > selectedIndex)
				scrollOffset = selectedIndex;
			else {
				int rowSize = font.getHeight() + 1;
				int rows = (getHeight() - rowSize * 2) / rowSize;
				int visible = rows - 2;
				if (scrollOffset + visible < selectedIndex)
					scrollOffset = (short) (selectedIndex - visible);
			}
			repaint();
			break;
		}
	}

	/**
	 * Returns the text before the first space, or the whole string when it has none. It shortens
	 * key names to fit a row.
	 */
	private String firstToken(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == ' ')
				return s.substring(0, i);
		return s;
	}

	/**
	 * Draws the title and a rule, then one row per binding from scrollOffset down to the sound
	 * row, and finally a left button and a right button whose label follows edit mode.
	 */
	private void drawKeyConfig(Graphics graphics) {
		int lineHeight = font.getHeight() + 2;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int y = 2;
		graphics.setColor(0xffffaf);
		graphics.drawString(title, 4, y, Graphics.TOP | Graphics.LEFT);
		y += lineHeight;
		graphics.drawLine(0, y, screenWidth, y);
		y++;
		for (int row = scrollOffset; row <= actionNames.length; row++) {
			if (row == selectedIndex) {
				graphics.setColor(0x4f4f5f);
				graphics.fillRect(0, y, screenWidth, lineHeight);
				// The clip limits drawing to 12x11 px, so drawing skyImage at a negative offset
				// shows only one cell of it as the row marker. The clip is reset so that later
				// draws are not cut off.
				graphics.setClip(2, y + (lineHeight >> 1) - 6, 12, 11);
				graphics.drawImage(skyImage, -26, y + (lineHeight >> 1) - 126,
						Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xffbfbf);
			} else {
				graphics.setColor(0xffffff);
			}
			if (row < actionNames.length) {
				graphics.drawString(actionNames[row]
						+ "["
						+ firstToken(keyCodes[row] == -7 ? "\u53f3\u8f6f\u952e"
								: getKeyName(keyCodes[row])) + "]", 16, y + 1,
						Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString("\u97f3\u6548[" + (soundOn ? "\u5f00" : "\u5173")
						+ "]", 16, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight;
		}
		int buttonY = screenHeight - lineHeight - 4;
		drawButton(4, buttonY, font.stringWidth(buttonLabels[LABEL_BACK]) + 6,
				lineHeight + 2, graphics, buttonLabels[LABEL_BACK], 0, false);
		String label = editing ? buttonLabels[LABEL_DONE] : buttonLabels[LABEL_EDIT];
		int labelWidth = font.stringWidth(label);
		drawButton(screenWidth - labelWidth - 10, buttonY, labelWidth + 6, lineHeight + 2,
				graphics, label, 0, false);
	}

	/**
	 * States not listed here, such as the one-frame start states and STATE_RETURN, paint nothing.
	 * The main menu passes STATE_IDLE as the corner state.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(font);
		switch (state) {
		case STATE_MENU:
			level.drawMenuBackground(mapLayout, graphics);
			drawCorners(graphics, STATE_IDLE);
			break;
		case STATE_GAME:
			level.draw(graphics, this);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Corner icons and the popup are skipped while the level shows its own popup.
			if (!level.isPopupShown())
				drawCorners(graphics, gameState);
			break;
		case ITEM_CONFIG:
			drawKeyConfig(graphics);
			break;
		case STATE_SPLASH:
			drawLoading(graphics);
			break;
		}
	}

	private void showHelp() {
		// Marking the canvas hidden makes run() sleep while the form is shown. showNotify clears
		// the flag when commandAction puts the canvas back.
		markHidden();
		Form form = new Form("\u5e2e\u52a9");
		form
				.append(new StringItem(
						"",
						"\u3010\u63cf\u8ff0\u3011\n\u8bdd\u8bf4\u5927\u5510\u5e74\u95f4\uff0c\u4e00\u77f3\u7334\u8bde\u751f\u4e8e\u96c6\u5929\u5730\u4e4b\u7cbe\u534e\u3001\u5c71\u5ddd\u4e4b\u7075\u6c14\u7684\u4e1c\u6d77\u4e4b\u6ee8\u3002\u4ed6\u6709\u4e00\u53cc\u706b\u773c\u91d1\u775b\uff0c\u4f1a\u4e03\u5341\u4e8c\u53d8\u3001\u817e\u4e91\u9a7e\u96fe\u3002\u4ed6\u5360\u82b1\u679c\u5c71\u4e3a\u738b\uff0c\u6405\u4e71\u738b\u6bcd\u5a18\u5a18\u7684\u87e0\u6843\u80dc\u4f1a\uff0c\u62a2\u6765\u4e1c\u6d77\u9f99\u738b\u7684\u5982\u610f\u91d1\u7b8d\u68d2\uff0c\u6253\u8d25\u5929\u5bab\u5341\u4e07\u5929\u5175\u5929\u5c06\u2026\u2026\u77e5\u9053\u4ed6\u662f\u8c01\u4e86\u5427\u3002\u8d76\u5feb\u4e0b\u8f7d\uff0c\u770b\u770b\u4f60\u80fd\u5426\u4e00\u8def\u9664\u5996\u964d\u9b54\u91cd\u5851\u4ed6\u201c\u9f50\u5929\u5927\u5723\u201d\u7684\u4e00\u4e16\u82f1\u540d\uff01\n\u3010\u89c4\u5219\u3011\n\u6e38\u620f\u5171\u67096\u5173\uff0c\u5206\u522b\u4e3a\u82b1\u679c\u5c71\u3001\u960e\u7f57\u6bbf\u3001\u6885\u5c71\u3001\u87e0\u6843\u56ed\u3001\u4e1c\u6d77\u9f99\u5bab\u548c\u7389\u5e1d\u5929\u5ead\u3002\u6bcf\u4e00\u5173\u90fd\u6709\u82e5\u5e72\u602a\u7269\uff0c\u6253\u8d25\u672c\u5173\u6700\u5f3a\u5927\u7684\u602a\u7269\u65b9\u4e3a\u8fc7\u5173\u3002\u5f53\u4e0e\u602a\u7269\u7684\u8ddd\u79bb\u8db3\u591f\u8fd1\u65f6\uff0c\u4e3b\u4eba\u516c\u81ea\u52a8\u653b\u51fb\u602a\u7269\u3002\u9b54\u6cd5\u53ef\u4ee5\u8ba9\u602a\u7269\u6682\u65f6\u5931\u53bb\u6218\u6597\u529b\u3002\u6253\u8d25\u602a\u7269\u65f6\u4f1a\u51fa\u73b0\u88c5\u5907\u3001\u91d1\u94b1\u6216\u662f\u836f\u6c34\u3002\u88c5\u5907\u80fd\u589e\u52a0\u4e3b\u4eba\u516c\u7684\u653b\u9632\u80fd\u529b\uff0c\u836f\u6c34\u65e2\u53ef\u8865\u8840\u53c8\u80fd\u6062\u590d\u4e00\u5b9a\u7684\u9b54\u6cd5\u3002\u6bcf\u4e00\u5173\u90fd\u6709\u5546\u5e97\uff0c\u4f60\u53ef\u4ee5\u5728\u90a3\u91cc\u8fdb\u884c\u4ea4\u6613\u3002\u6e38\u620f\u8bbe\u7f6e\u4e86\u65f6\u7a7a\u96a7\u9053\uff0c\u73a9\u5bb6\u53ef\u4ee5\u501f\u6b64\u7a7f\u68ad\u4e8e\u5404\u4e2a\u5173\u5361\u4e4b\u95f4\u3002\n\u3010\u64cd\u4f5c\u3011\n\u5de6\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u53f3\u529f\u80fd\u952e\u67e5\u770b\u73a9\u5bb6\u7684\u5404\u79cd\u4fe1\u606f\u3002\u65b9\u5411\u952e\u63a7\u5236\u79fb\u52a8\u3002\u6570\u5b571\u952e\u4f7f\u7528\u9b54\u6cd5\u3002\u6570\u5b572\u952e\u559d\u836f\u8865\u8840\u3002\u201c\u914d\u7f6e\u201d\u83dc\u5355\u73a9\u5bb6\u53ef\u4ee5\u91cd\u65b0\u8bbe\u7f6e\u6309\u952e\u3002\n\u3010\u63d0\u793a\u3011\n\u5e76\u4e0d\u662f\u6240\u6709\u5173\u5361\u7684\u5546\u5e97\u91cc\u90fd\u6709\u836f\u6c34\u5356\uff0c\u6240\u4ee5\u4f60\u8981\u8282\u7701\u54e6\uff01\u5982\u679c\u89c9\u5f97\u8fd9\u4e2a\u6e38\u620f\u8fd8\u4e0d\u9519\u522b\u5fd8\u4e86\u63a8\u8350\u7ed9\u597d\u53cb,\u4f60\u4f1a\u83b7\u5f97\u989d\u5916\u7684\u5956\u52b1\uff01\n\u3010\u5ba2\u670d\u3011\n\u7535\u8bdd\uff1a000-00000000\nE-mail \uff1asupport@game.example"));
		form.setCommandListener(this);
		form.addCommand(new Command("\u4e86\u89e3", Command.CANCEL, 1));
		showScreen(form);
	}

	/**
	 * Every command, from any displayable, returns to this canvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		showScreen(this);
	}

	/**
	 * handleDialogKey returns 0 when the key was not used, -1 when the popup used it, and 1 to 5
	 * for a chosen item. The method returns true for both -1 and an item, so keyPressed stops
	 * there.
	 */
	private boolean handleMenuKey(int key) {
		int action = handleDialogKey(key);
		switch (action) {
		case ITEM_CONTINUE:
			// In play, continue means save and return (STATE_RETURN). From the main menu it loads
			// the saved game.
			if (state == STATE_GAME)
				state = STATE_RETURN;
			else
				state = ITEM_CONTINUE;
			break;
		case ITEM_NEW_GAME:
			if (state == STATE_MENU)
				state = ITEM_NEW_GAME;
			else
				level.restart();
			break;
		case ITEM_CONFIG:
			openConfig();
			break;
		case ITEM_HELP:
			showHelp();
			break;
		case ITEM_EXIT:
			// Writes the settings store, not the game store, before shutting down.
			writeSave(saveName, false);
			CatMID.shutdown();
			break;
		}
		return action != 0;
	}

	/**
	 * During the splash countdown any key drops the count to 1, so the next tick reaches 0; the
	 * key is then consumed.
	 */
	protected void keyPressed(int key) {
		if (countdown > 1) {
			countdown = 1;
			return;
		}
		switch (state) {
		case ITEM_CONFIG:
			handleConfigKey(key);
			break;
		case STATE_MENU:
			// Key -7 would close the popup, so the main menu ignores it.
			if (key == -7)
				return;
			handleMenuKey(key);
			break;
		case STATE_GAME:
			// An open level popup gets every key, with action -1.
			if (level.isPopupShown()) {
				level.handleKey(-1, key);
				return;
			}
			if (handleMenuKey(key))
				return;
			// The first matching binding wins if two actions share a code.
			for (int i = 0; i < keyCodes.length; i++)
				if (keyCodes[i] == key) {
					level.handleKey(i, key);
					return;
				}

			break;
		default:
			break;
		}
	}

	protected void keyReleased(int key) {
		if (state == STATE_GAME)
			level.releaseKey();
	}

	/**
	 * Stores the current state for key -6 to return to, and closes the popup so its arrow shake
	 * and dialog repaint stop.
	 */
	private void openConfig() {
		previousState = state;
		state = ITEM_CONFIG;
		editing = false;
		selectedIndex = 0;
		scrollOffset = 0;
		if (dialogOpen)
			toggleDialog();
		repaint();
	}

	/**
	 * Draws a white copy 1 px down and right, then the text in `color`, which gives a drop shadow.
	 */
	static void drawShadowText(String text, int x, int y, Graphics graphics, int color) {
		graphics.setColor(0xffffff);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(color);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the box, then tiles tileImage across it with a 1 px gap (step is width + 1), clipped
	 * to the box. It then draws a 1 px outline outside the box, the centred shadowed label, and
	 * unless noBevel a light top-left and dark bottom-right edge.
	 */
	void drawButton(int x, int y, int w, int h, Graphics graphics, String label,
			int color, boolean noBevel) {
		graphics.setColor(218, 172, 154);
		graphics.fillRect(x, y, w, h);
		graphics.setClip(x, y, w, h);
		int x_inc = tileImage.getWidth() + 1;
		int y_inc = tileImage.getHeight() + 1;
		for (int yy = y, x_max = x + w, y_max = y + h; yy < y_max; yy += y_inc) {
			for (int xx = x; xx < x_max; xx += x_inc) {
				graphics.drawImage(tileImage, xx, yy, Graphics.TOP
						| Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
		if (label != null && label.length() > 0) {
			int lines = font.stringWidth(label) / (w - 4) + 1;
			// lines estimates wrapped lines from text width over usable width, and the text is
			// centred vertically for that many lines; it is then clamped to a 2 px inset.
			int textY = y + (h - (font.getHeight() + 1) * lines >> 1);
			if (textY < y + 2)
				textY = y + 2;
			// Centred horizontally but clamped to a 2 px inset. With w 60 and a 40 px label, textX
			// is x + 10; a 70 px label would give x - 5, clamped to x + 2.
			int textX = x + (w - font.stringWidth(label)) / 2;
			if (textX < x + 2)
				textX = x + 2;
			drawShadowText(label, textX, textY, graphics, color);
		}
		if (noBevel)
			return;
		graphics.setColor(255, 230, 230);
		graphics.drawLine(x, y + 1, x, y + h - 2);
		graphics.drawLine(x + 1, y, x + w - 2, y);
		graphics.setColor(120, 90, 90);
		graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
		graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
	}

	/**
	 * Walks record IDs from 1 below getNextRecordID and reads only the first non-empty record.
	 * Settings come back as seven ints, a boolean and a UTF string, in writeSave's order. Read
	 * errors are swallowed, leaving any fields read before the failure. The result is true only
	 * when level.load succeeded, so a settings load always returns false.
	 */
	boolean loadSave(String storeName, boolean loadGame) {
		boolean loaded = false;
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			for (int index = 1, i = store.getNextRecordID(); index < i; ++index)
				if (store.getRecordSize(index) > 0) {
					byte data[] = store.getRecord(index);
					if (data != null) {
						DataInputStream in = new DataInputStream(
								new ByteArrayInputStream(data, 0, data.length));
						try {
							if (loadGame) {
								if (level.load(in))
									loaded = true;
							} else {
								for (int j = 0; j < keyCodes.length; j++)
									keyCodes[j] = in.readInt();

								soundOn = in.readBoolean();
								Level.playerName = in.readUTF();
							}
						} catch (Exception e) {
						}
						in.close();
						break;
					}
				}
			store.closeRecordStore();
			return loaded;
		} catch (Exception e) {
		}
		return loaded;
	}

	/**
	 * Serialises to memory first, then replaces the store with a single record, which is the one
	 * loadSave reads first. When the store does not yet exist, the delete throws and the catch
	 * skips straight to writing.
	 */
	void writeSave(String storeName, boolean saveGame) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			try {
				if (saveGame) {
					level.save(out);
					RecordStore.deleteRecordStore(storeName);
				} else {
					for (int i = 0; i < keyCodes.length; i++) {
						out.writeInt(keyCodes[i]);
					}

					out.writeBoolean(soundOn);
					out.writeUTF(Level.playerName);
				}
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
			}
			out.close();
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName,
					true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Each splash tick lowers the count. Reaching 0 the first time shows the box image and
	 * restarts the count at 30. Reaching 0 the second time shows the next image and leaves the
	 * count at 0, so the next tick takes the else branch.
	 */
	public void playIntro() {
		if (countdown > 0) {
			try {
				countdown--;
				if (countdown == 0)
					if (boxShown) {
						loadingImage = Image.createImage("/st.png");
					} else {
						loadingImage = Image.createImage("/box.png");
						boxShown = true;
						countdown = 30;
					}
				repaint();
			} catch (Exception e) {
			}
		} else {
			// When the countdown reaches zero this plays a tone sequence once if sound is on,
			// loads assets and enters the menu.
			byte tune[] = { 2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69,
					-92, 32, -125, 13, 33, 4, -107, -119, 88, -107, 105, 8, 17,
					105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119,
					88, -109, 72, 0 };
			// setGain only changes the level; play runs only when soundOn is set.
			Sound sound = new Sound(tune, 1);
			sound.setGain(240);
			if (soundOn)
				sound.play(1);
			loadAssets();
			state = STATE_MENU;
		}
	}

	/**
	 * During the countdown it shows a white background and a label with countdown / 10, so a count
	 * of 45 shows 4. At 0 it uses a tinted background and different text.
	 */
	private void drawLoading(Graphics graphics) {
		if (loadingImage != null) {
			if (countdown <= 0)
				graphics.setColor(179, 168, 202);
			else
				graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
					| Graphics.VCENTER);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if (countdown <= 0)
				drawShadowText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 4,
						screenHeight - 20, graphics, 0);
			else
				drawShadowText("\u6309\u952e\u7ee7\u7eed(" + (countdown / 10) + ")", 4,
						screenHeight - 20, graphics, 0);
		}
	}

	/**
	 * After a toggle the whole screen is repainted once; after that only the dialog rectangle is.
	 */
	private void repaintDirty() {
		if (repaintAll) {
			repaint(0, 0, screenWidth, screenHeight);
			repaintAll = false;
		} else {
			repaint(dialogX, dialogY, dialogWidth, dialogHeight);
		}
	}

	/**
	 * The popup is as wide as the widest label plus 42, and each row is font height plus 6. With a
	 * 13 px font and a 48 px widest label, that gives 90 by 5 * 19 + 4 = 99, placed at (43, 54) on
	 * 176x208. The subtraction binds before >>. The size is fixed from the labels present at this
	 * call, not those set later.
	 */
	private void layoutMenu() {
		iconImage = skyImage;
		iconSize = 9;
		int maxWidth = 0;
		for (int index = 0; index < menuItems.length; index++) {
			int itemWidth = menuItems[index].length() > 0 ? font.stringWidth(menuItems[index]) : 0;
			if (maxWidth < itemWidth)
				maxWidth = itemWidth;
		}
		dialogWidth = maxWidth + 40 + 2;
		rowHeight = font.getHeight() + 6;
		dialogHeight = rowHeight * menuItems.length + 4;
		dialogX = screenWidth - dialogWidth >> 1;
		dialogY = screenHeight - dialogHeight >> 1;
	}

	/**
	 * Closing returns selectedButton + 1, which is an ITEM_ value; opening returns -1.
	 */
	private int toggleDialog() {
		repaintAll = true;
		if (dialogOpen) {
			dialogOpen = false;
			return selectedButton + 1;
		} else {
			dialogOpen = true;
			return -1;
		}
	}

	/**
	 * Wraps from the top entry to the last one.
	 */
	private void moveUp() {
		selectedButton--;
		if (selectedButton < 0)
			selectedButton = menuItems.length - 1;
	}

	private void moveDown() {
		selectedButton++;
		if (selectedButton >= menuItems.length)
			selectedButton = 0;
	}

	/**
	 * Cycles 0 to 8 and back to 0.
	 */
	private void advanceShake() {
		if (!dialogOpen)
			return;
		if (shakeIndex + 1 < shakeOffsets.length)
			shakeIndex++;
		else
			shakeIndex = 0;
	}

	/**
	 * Key -6 always toggles and so selects on close. -1 and -2 move only while open. -7 closes
	 * without choosing. -10 selects only while open. Anything else returns -1 if the popup is
	 * open, or 0.
	 */
	private int handleDialogKey(int key) {
		switch (key) {
		case -1:
			if (dialogOpen) {
				moveUp();
				return -1;
			}
			break;
		case -2:
			if (dialogOpen) {
				moveDown();
				return -1;
			}
			break;
		case -6:
			return toggleDialog();
		case -7:
			if (dialogOpen) {
				toggleDialog();
				return -1;
			}
			break;
		case -10:
			if (dialogOpen)
				return toggleDialog();
			break;
		}
		return dialogOpen ? -1 : 0;
	}

	/**
	 * Draws a 9x9 corner icon at each bottom corner, each clipped from a different cell of
	 * iconImage. With the popup closed, the right icon appears only for STATE_IDLE or STATE_BUSY.
	 * With it open, the right icon is skipped for STATE_IDLE, and the dialog with its shadow and
	 * rows is drawn after the icons.
	 */
	private void drawCorners(Graphics graphics, int runState) {
		int rightX = screenWidth - iconSize;
		int bottomY = screenHeight - iconSize;
		if (!dialogOpen) {
			graphics.setClip(1, bottomY, iconSize, iconSize);
			graphics.drawImage(iconImage, 1 - 2 * iconSize, bottomY - 120, Graphics.TOP
					| Graphics.LEFT);
			graphics.setClip(rightX, bottomY, iconSize, iconSize);
			switch (runState) {
			case STATE_IDLE:
			case STATE_BUSY:
				graphics.drawImage(iconImage, rightX - 0 * iconSize, bottomY - 120, Graphics.TOP
						| Graphics.LEFT);
				break;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		graphics.setClip(1, bottomY, iconSize, iconSize);
		graphics.drawImage(iconImage, 1 - 0 * iconSize, bottomY - 120, Graphics.TOP
				| Graphics.LEFT);
		if (runState != STATE_IDLE) {
			graphics.setClip(rightX, bottomY, iconSize, iconSize);
			graphics.drawImage(iconImage, rightX - 1 * iconSize, bottomY - 120, Graphics.TOP
					| Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x3f3f3f);
		graphics.fillRect(dialogX + 2, dialogY + 2, dialogWidth - 2,
				dialogHeight - 2);
		graphics.setColor(0);
		graphics.drawRect(dialogX, dialogY, dialogWidth - 3, dialogHeight - 3);
		int x = dialogX + 1;
		int y = dialogY + 1;
		graphics.setFont(font);
		for (int l = 0; l < menuItems.length; l++) {
			drawMenuItem(x, y, dialogWidth - 4, rowHeight - 1, graphics,
					l == selectedButton, menuItems[l]);
			y += rowHeight;
		}

	}

	/**
	 * A selected row draws red text with no bevel, plus two 11x11 arrow cells, the right one
	 * mirrored through DirectGraphics. The arrows move in opposite directions: at offset -3, the
	 * left one sits at textX - 18 and the right at textX + textWidth + 6.
	 */
	private void drawMenuItem(int x, int y, int w, int h, Graphics graphics,
			boolean selected, String label) {
		drawButton(x, y, w, h, graphics, label, selected ? 0xff0000 : 0, selected);
		if (selected) {
			int textWidth = label.length() > 0 ? font.stringWidth(label) : 0;
			int textX = x + (w - textWidth >> 1);
			int iconX = textX - 15 + shakeOffsets[shakeIndex];
			int iconY = y + (h >> 1) - 6;
			graphics.setClip(iconX, iconY, 11, 11);
			graphics.drawImage(iconImage, iconX - 27, iconY - 120,
					Graphics.TOP | Graphics.LEFT);
			int iconRightX = textX + textWidth + 3 - shakeOffsets[shakeIndex];
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.setClip(iconRightX, iconY, 11, 11);
			directGraphics.drawImage(iconImage, iconRightX, iconY - 120, Graphics.TOP
					| Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}
}
