/*
 * Runs a full-screen MIDP court adventure: run() queues itself with Display.callSerially, and each
 * pass calls repaint and serviceRepaints, so paint draws a whole frame into an off-screen image
 * and then copies it to the screen. renderFrame picks the top-level screen from gameState (logos,
 * loading, language, title, scene, ending, help and credits, exit). In a scene, runScene and
 * showMessage look up the current message in script blocks split on "&" and "\n", then dispatch on
 * the sub state nextState to the dialogue printer, the choice menu, the court record, the pause
 * and confirm dialogs, or a timed effect. keyPressed turns a key into a bit in keyMask and handles
 * transitions that must react at once; the per-frame handlers read the remaining bits and clear
 * them. Most transitions copy nextState into previousState first, so each handler can tell where
 * it came from. Progress is saved in the "SR" record store as a fixed sequence of ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run can be queued on the display thread. The key callbacks, the
 * paint pass and every helper share state through fields, many of them static.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Owner passed to the constructor; used for Display.getDisplay (vibration and callSerially)
	 * and for exitGame once the loop stops. Being static, it holds the owner of the last canvas
	 * constructed.
	 */
	private static phoenix midlet;

	/**
	 * Graphics of the back buffer, fetched again at the start of each renderFrame; fillBackground,
	 * loadGame and saveGame draw through this field rather than a parameter, so they rely on a
	 * frame having started.
	 */
	public Graphics graphics;

	/**
	 * Created by init at screenWidth by screenHeight; paint draws nothing until it exists.
	 */
	private Image backBuffer;

	/**
	 * Fixed 208 by 208 drawing area; layout formulas such as offsetX = (screenWidth - 208) / 2
	 * evaluate to 0 at this size.
	 */
	private static int screenWidth = 208;
	private static int screenHeight = 208;

	/** the game loop runs while this is set to true */
	private static boolean running = true;
	/**
	 * The 75 interface strings of the chosen language, read by loadStrings and indexed by fixed
	 * numbers throughout.
	 */
	private static String[] strings;
	/**
	 * 81 image slots filled in batches by drawLoadingScreen; a slot number is the image's position
	 * in the offset table of the "img" resource.
	 */
	private static Image[] images;
	private static Image logoImage;
	private static Image splashImage;
	/**
	 * Scratch line array shared by every caller of wrapText; wrapText replaces it, so a caller
	 * must finish with one result before it wraps the next text.
	 */
	private static String[] wrappedLines;
	private static String titleText;
	/**
	 * Soft key labels, index 0 bottom-left and index 1 bottom-right; drawStatus draws the non-null
	 * ones at the end of each frame.
	 */
	private String[] statusTexts = new String[2];
	/** index of language to use */
	private int language = 0;
	/**
	 * Names of the selectable languages, taken from the start of the "/l" resource; one entry is
	 * read.
	 */
	private String[] languageText;
	/**
	 * Name of the script resource, opened as "/" + languageCode; set to "en" for language 0.
	 */
	private static String languageCode;
	/** set when the canvas was hidden and the scene must be resumed */
	public static int pausedFlag = 0;
	/**
	 * Set after a saved game is loaded so that the next drawDialogue call draws the stage once
	 * before any text.
	 */
	public static boolean needsRepaint = false;
	/**
	 * Set on resume after hideNotify; drawDialogue then redraws the stage and, once the opening is
	 * done, restarts the current line at character 0.
	 */
	public static boolean messageDirty = false;
	/** set to true when theres no saved game found */
	public boolean noSaveData = true;
	/**
	 * Opened on the script resource during loading; one UTF string is read into scriptData per
	 * frame until eight have been read.
	 */
	public DataInputStream scriptStream;
	/**
	 * Images already loaded; compared with 81 to decide whether another batch is needed.
	 */
	public int loadedCount = 0;
	/**
	 * Images loaded per loading frame; cut down to the remainder for the final batch.
	 */
	public int loadBatchSize = 27;
	/**
	 * Next image slot to load; runs up to loadEndIndex in each batch.
	 */
	public int nextLoadIndex = loadedCount;
	/**
	 * Exclusive end of the current batch, raised by loadBatchSize each frame. With 81 images and
	 * batches of 27, three frames load slots 0-26, 27-53 and 54-80, and the fourth frame moves to
	 * gameState 9.
	 */
	public int loadEndIndex = 0;
	/** index of selected item on the title menu */
	private static int menuIndex = 0;
	public int lineCount = 0;
	public int lineOffsetX = 0;
	/**
	 * Highlighted row of the choice menu, kept across frames and reset to 0 when a choice is
	 * confirmed.
	 */
	public int choiceIndex = 0;
	/**
	 * Toggled by updateCursor when the header is focused while a press or present target is set;
	 * when set, updateCursor also paints the side strips.
	 */
	public boolean menuOpen = false;
	/**
	 * Record slot under the cursor; slots 0-4 and 5-9 form the two tabs, and -1 means the record
	 * is closed.
	 */
	public int cursorIndex = 5;
	/**
	 * altLow and altHigh bound the half-open slot range that updateMenuInput cycles through in the
	 * record view (state 80).
	 */
	public int altLow = 5;
	public int altHigh = 10;
	/**
	 * low and high are the same range for present mode (state 40), used by updateCursor.
	 */
	public int low = 5;
	public int high = 10;
	/**
	 * Copy of cursorIndex written by updateCursor; drawPresentResult compares it with presentSlot
	 * to decide whether the right entry was shown.
	 */
	public int selectedSlot = -1;
	/**
	 * Scratch indices for cutting the number out of a "(n)" script argument; several methods
	 * overwrite them.
	 */
	public int argStart;
	public int argEnd;
	public int hpValue;
	/**
	 * lineY through pageDirty hold the line and page position of drawEndingScreen between frames.
	 */
	public int lineY = 0;
	public int endingLine = -1;
	public int pageIndex = 0;
	public int textTop = 10;
	public int lineCounter = 0;
	public boolean pageDirty = false;
	public int verdictKind;
	private static boolean verdictPending = false;
	/**
	 * caption and captionImage are chosen by keyPressed when an entry is presented and are drawn
	 * by drawPresentResult.
	 */
	public String caption = null;
	public Image captionImage = null;
	private static int objectionKind = 0;
	/**
	 * Script block read for record entries, item pages and message ids of 2000 and above; set to 7
	 * in init.
	 */
	private static int dataIndex;
	/**
	 * The eight script blocks as bytes, one readUTF string each; blocks 0-6 correspond to the rows
	 * of sceneMessageIds.
	 */
	private static byte[][] scriptData = new byte[8][];
	/**
	 * Highlighted row of the pause menu.
	 */
	private static int optionIndex;
	/**
	 * Row of the save and quit dialogs: 0 for the first answer, 1 for the second.
	 */
	private static int confirmChoice;
	/**
	 * Once set, states 6 and 7 stop waiting and draw; logoTimer counts the 120 waiting frames, and
	 * the flag is never cleared in this class, so the wait happens once.
	 */
	private static boolean logoShown = false;
	private static int logoTimer = 0;
	/**
	 * Length of the verdict animation in frames; frameCounter doubles as the pixel offset of the
	 * moving images.
	 */
	private static int slideFrames = 30;
	private static int nameLabelIndex = 0;
	/**
	 * Speaker labels for the name plate, built from strings[49] to strings[56] with a fixed "???"
	 * at index 6.
	 */
	private String[] nameLabels;
	/**
	 * Name plate box size and position, set by init from the font height so the plate rests on the
	 * bottom of the 130-pixel stage.
	 */
	private int plateWidth;
	private int plateHeight;
	private int plateX;
	private int plateY;
	/**
	 * Colour for fillBackground and the opening's full-screen clears; 0 is black.
	 */
	private int fillColor = 0;
	/**
	 * Horizontal offset of the 208-wide stage; scaled stage coordinates add it after multiplying
	 * by scaleFactor.
	 */
	private int offsetX;
	/**
	 * Stage coordinates are multiplied by 1.7 before drawing; for example x 36 becomes (int) 61.2
	 * = 61.
	 */
	private double scaleFactor = 1.7;
	/**
	 * Top-level screen: 5 studio logo, 6 loading, 7 language choice, 9 jump to title, 1 title, 2
	 * scene, 3 ending, 8 ending waiting for a key, 10 notice screen, 11 exit, 12 help or credits.
	 */
	private static int gameState = 0;
	/**
	 * Guards the one-time setup at the start of drawLoadingScreen.
	 */
	private static boolean started = false;
	/**
	 * nextState is the scene sub state that showMessage dispatches on; previousState is what it
	 * held before the last transition and is read by handlers to know where they came from.
	 */
	private static int nextState = 10;
	private static int previousState = 10;
	/**
	 * pageWaitPassed, itemPagePassed and statementPassed are one-shot flags: a key that leaves a
	 * wait sets one, so that when the same command is read again the wait is not re-entered; the
	 * command clears it afterwards.
	 */
	private static boolean pageWaitPassed = false;
	/**
	 * Set when the record view is closed, so the text or choice handlers do not reopen it on their
	 * next pass; those handlers clear it.
	 */
	private static boolean recordClosed = false;
	private static boolean itemPagePassed = false;
	private static boolean statementPassed = false;
	/**
	 * False while the intro sequence (state 190) runs after a new game; many drawing branches are
	 * skipped until it turns true.
	 */
	private static boolean openingDone = false;
	/**
	 * secondBlink and blinkCount drive the two rounds of the opening's blinking shape.
	 */
	private static boolean secondBlink = false;
	private static int blinkCount = 0;
	/**
	 * Created during loading; hideNotify checks it for null because it may be called before then.
	 */
	private SoundPlayer soundPlayer;
	/**
	 * Current music id; playTrackSound maps it to a track, and saveGame stores it.
	 */
	private int lastSound = -1;
	/**
	 * Music id before the last %B change, compared to skip restarting the same track; set to -1
	 * before stopping music.
	 */
	private int previousSound = -1;
	/**
	 * Set by drawPresentResult; the next printed text line restarts the music once and clears it.
	 */
	private int pendingSound = -1;
	/**
	 * Music id kept while an objection plays, restored when it ends.
	 */
	private int savedSound = -1;
	/**
	 * vibrateOff and soundOff start true and are switched on during loading by resetOptions;
	 * loadGame can overwrite both.
	 */
	private static boolean vibrateOff = true;
	public boolean soundOff = true;
	/**
	 * portraitX centres the 56-pixel record portrait; arrowX is derived from it in init.
	 */
	private int portraitX;
	private int arrowX;
	/**
	 * Bit mask of the last pressed key from mapKeyCode; keyReleased zeroes it, and handlers clear
	 * the bits they act on so a press is handled once.
	 */
	private static int keyMask = 0;
	/**
	 * Record image shown on the stage as images[38 + itemId] when above 0.
	 */
	private int itemId = 0;
	/**
	 * Record entry drawn by drawScene; -1 means the stage is drawn instead.
	 */
	private int focusedOption = -1;
	/**
	 * Ten record entries, 1 meaning available; cursor movement skips the others and saveGame
	 * stores all ten.
	 */
	private byte[] unlockedFlags;
	/**
	 * Which tab the record shows; true goes with slots 5-9.
	 */
	private boolean evidenceShown = true;
	private int itemX;
	private static Font gameFont;
	/**
	 * Index into colorPalette set by %c(n).
	 */
	private int textColorIndex = 0;
	/**
	 * Four (dx, dy) pairs; text drawn at each offset in one colour and then at the centre in
	 * another gets an outline.
	 */
	private static int[] shadowOffsets = { 1, 0, -1, 0, 0, -1, 0, 1 };
	/**
	 * When set, text prints up to the next command in larger steps, waits are skipped and run
	 * sleeps 1 ms instead of 4 in state 10.
	 */
	private static boolean fastForward = false;
	/**
	 * Line index where the current text box began; set when printing starts at the top of the box
	 * and stored by saveGame.
	 */
	private int lineStart = 0;
	/**
	 * Stage banner: 0 none, 1 strings[40], 2 strings[41]; reset at the start of each text box.
	 */
	private int effectMode = 0;
	/**
	 * Script group whose split entries are in sceneLines; -1 forces showMessage to split again.
	 */
	private int cachedScene = -1;
	private String[] sceneLines;
	/**
	 * False while the verdict screen is pending; it disables waits and per-character delays and
	 * turns page colours red.
	 */
	private boolean normalColor = true;
	/**
	 * Vertical pixel offset of the current text line inside the text box; lineX is the horizontal
	 * one.
	 */
	private int lineOffset;
	/**
	 * RGB colours selected by %c(n) for dialogue text.
	 */
	private int[] colorPalette = { 16777215, 16711680, 255, 3190832 };
	/**
	 * wordCharCount and atWordStart track the word being printed so its width is measured at its
	 * first letter.
	 */
	private int wordCharCount = 0;
	private int lineX = 0;
	private boolean atWordStart = true;
	/**
	 * resetLine restarts printing at the left edge; breakLine clears the text box on the next
	 * print.
	 */
	private boolean resetLine = false;
	private boolean breakLine = false;
	/**
	 * wrapStart, visibleCount, savedScroll, overflowed and scrollBase page a record description
	 * that does not fit on screen.
	 */
	private int wrapStart = 0;
	private int visibleCount = 0;
	private int savedScroll = 0;
	private boolean overflowed = false;
	private int scrollBase = 0;
	/**
	 * popupWidth is scratch for the cross-examination label boxes; barHeight, set in init, is
	 * their height.
	 */
	private static int popupWidth;
	private static int barHeight;
	private Image backgroundImage;
	/**
	 * Id of the message being played: 0 ends the scene and returns to the title, 9999 plays after
	 * a wrong presentation and then returns to returnMessage, 19999 plays when all lives are gone.
	 */
	private int currentMessage = 0;
	private int returnMessage = 0;
	/**
	 * presentTarget is the message reached by presenting the right entry; pressTarget is the
	 * message reached by pressing key 1 during cross-examination.
	 */
	private int presentTarget = 0;
	private int pressTarget = 0;
	/**
	 * Stage background: 0 for none, 9999 for images[1], otherwise images[2 + n - 1], or images[77
	 * + n - 1] during the intro.
	 */
	private int backgroundIndex = 0;
	/**
	 * Character sprite id; drawCharacter reads the tens as the character and the units as the
	 * pose.
	 */
	private int speakerIndex = 0;
	/**
	 * Name plate id; drawScene maps it to a label.
	 */
	private int namePlateIndex = 0;
	/** message ids grouped by the script block that holds them */
	private final int[][] sceneMessageIds = { { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 },
			{ 110, 120, 130, 140, 150, 1070, 1080, 1260, 1090, 1100, 1110, 1120 },
			{ 960, 180, 190, 300, 320, 330, 340, 350, 360, 420, 370, 380, 390, 400, 1130, 410, 430, 440, 450, 460, 470,
					480, 490, 500, 510 },
			{ 520, 530, 600, 610, 620, 630, 640, 650, 660, 1140, 670, 680, 690, 700, 710, 720, 730 },
			{ 740, 760, 770, 780, 790, 800, 1150, 810, 820, 830, 840, 850, 860, 875, 870, 890, 880, 900, 910, 920, 930 },
			{ 940, 1160, 1170, 1180, 1190, 1200, 950, 970 }, { 1240, 1210, 1220, 1230, 1250 } };
	/**
	 * Per-character delay; each printed character sleeps textDelay * 2 / 5 ms, so the title
	 * default of 45 gives 18 ms.
	 */
	private int textDelay = 0;
	/**
	 * Set to 5 by a new game; each %Del removes one, and at 0 message 19999 plays.
	 */
	private int lifeCount;
	private boolean showLives;
	/**
	 * Shows the tab header in the record view; present mode hides it.
	 */
	private boolean showTabs = true;
	/**
	 * Set by %Ss(n); 1 shows the strings[38] label at the top-left of the stage.
	 */
	private int headerMode = 0;
	/**
	 * Set by drawScene when a description line did not fit; updateMenuInput only pages when it is
	 * set.
	 */
	private boolean descriptionOverflow = false;
	/**
	 * Flipped by inline %x and reset when waits end.
	 */
	private boolean toggleFlag = false;
	/**
	 * Whether the record's tab header, rather than the entry list, takes left and right keys;
	 * forced false in present mode.
	 */
	private boolean headerFocused = true;
	/**
	 * Selects the tab title between strings[34] and strings[35].
	 */
	private boolean profilesTab = false;
	private int charCounter = 0;
	/**
	 * Absolute start position of each image inside the "img" resource; an extra last entry marks
	 * the end.
	 */
	private int[] imageOffsets;
	/**
	 * Scale of the loading bar.
	 */
	private static int progressBarMax;
	/**
	 * Image bytes following the offset table; loadImage slices images out of it.
	 */
	private byte[] imageData;
	private int progressCounter = 0;
	/**
	 * Script group of the last message id found in sceneMessageIds.
	 */
	private static int sceneIndex = -1;
	private static String currentScript;
	/**
	 * Lines of the message being played, split on "\n".
	 */
	private static String[] messageLines = null;
	/**
	 * Line within messageLines being printed; textCharIndex is the character within that line.
	 */
	private static int textIndex = 0;
	private static int textCharIndex = 0;
	/**
	 * savedTextIndex and savedCharIndex mark where text stopped when a wait, menu or record was
	 * opened, for resuming.
	 */
	private static int savedTextIndex = 0;
	private static int savedCharIndex = 0;
	/**
	 * True while text prints one character per tick; keyPressed only turns a select press into
	 * fast-forward while it is set.
	 */
	private static boolean wordWrapMode = true;
	/**
	 * Frame counter shared by the effect screens; each one resets it when it finishes.
	 */
	private static int frameCounter = 0;
	/**
	 * slideCounter, slideInOffset and slideStep drive the three phases of drawEvidenceSlide;
	 * transitionStep is the opening's timeline.
	 */
	private static int slideCounter = 0;
	private static int slideInOffset = 0;
	private static int transitionStep = 0;
	private static int slideStep = 2;
	/**
	 * Characters printed per frame while fast-forwarding, capped at maxCharsPerTick.
	 */
	private static int charsPerTick = 1;
	private static int maxCharsPerTick = 15;
	public String currentLine;
	public String currentCommand;
	public String currentPrefix;
	public String[] choiceLines = null;
	public String dialogueText;
	/**
	 * dialogueParts and pageLines hold an item page's entries and lines while it is drawn.
	 */
	public String[] dialogueParts;
	public String[] pageLines;
	public int dialogueLength;
	/**
	 * Messages reached by the left and right keys in cross-examination, from %l(a)(b); 0 means
	 * that key does nothing.
	 */
	public int leftChoices = 0;
	public int rightChoices = 0;
	/**
	 * Record slot that must be presented to reach presentTarget; -1 when nothing is asked.
	 */
	public int presentSlot = -1;
	public int nextLineIndex = 0;
	/**
	 * When 1, drawDialogue enters the flash screen (state 180); drawFlash clears it.
	 */
	public int flashRequest = 0;
	/**
	 * Line scroll of the help and credits text.
	 */
	public int creditsScroll = 0;
	/**
	 * Set by init, which run calls on its first pass.
	 */
	public boolean initialized = false;

	/**
	 * Asks for full-screen mode and stores the owner; the rest of the setup waits for init on the
	 * first run.
	 */
	public GameCanvas(phoenix owner) {
		setFullScreenMode(true);
		midlet = owner;
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
	 */
	private static void drawImageAt(Graphics graphics, Image image, int x, int y) {
		graphics.drawImage(image, x, y, 20);
	}

	/**
	 * Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so y is the bottom of the text; callers add
	 * the font height to place a line below a top edge.
	 */
	private static void drawTextAt(Graphics graphics, String text, int x, int y) {
		graphics.drawString(text, x, y, 36);
	}

	/**
	 * Reads the first UTF string of "/l" into languageText[0]; a read failure leaves it null and
	 * is swallowed, and the stream is closed in finally.
	 */
	private final void loadLanguageText() {
		DataInputStream stream = null;
		int index;

		languageText = new String[1];
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
			index = 0;
			while (index < 1) {
				languageText[index] = stream.readUTF();
				index++;
			}
		} catch (Throwable e1) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads count offsets, then the image bytes that follow them; the data length is the end
	 * position minus offsets[0], because each offset is an absolute position in the resource.
	 */
	private void loadImageOffsets(int[] offsets, final int count) throws Exception {
		int index;

		DataInputStream stream = null;
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("img"));
			index = 0;
			while (index < count) {
				offsets[index] = stream.readInt();
				index++;
			}

			// The end marker is stored in slot 81, so only an array of at least 82 entries gets
			// past this line; on a shorter one the exception is swallowed and imageData keeps its
			// previous value.
			offsets[81] = 150540;
			int size = 150540 - offsets[0];
			imageData = new byte[size];
			for (int i = 0; i < size; i++) {
				imageData[i] = stream.readByte();
			}

		} catch (Exception e1) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Image k spans imageData from offsets[k] - offsets[0] for offsets[k + 1] - offsets[k] bytes;
	 * with offsets[0] = 328, offsets[5] = 1000 and offsets[6] = 1500, image 5 starts at 672 and is
	 * 500 bytes long. Returns null on any failure, and the finally block runs a collection after
	 * every image.
	 */
	private Image loadImage(int index) {
		try {
			return Image.createImage(imageData, imageOffsets[index] - imageOffsets[0], imageOffsets[index + 1] - imageOffsets[index]);
		} catch (Exception e1) {
		} finally {
			System.gc();
		}
		return null;
	}

	/**
	 * "/l" holds one language name, then 75 strings per language; the reader skips the name and
	 * the 75 * language strings of earlier languages. For language 1 it skips 76 entries and reads
	 * entries 76 to 150. A failed read leaves the remaining slots null.
	 */
	private final void loadStrings() {
		DataInputStream stream = null;
		int index, j;
		strings = new String[75];
		try {
			stream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
			index = 0;
			while (index < 1) {
				stream.readUTF();
				index++;
			}

			for (j = 0; j < 75 * language; j++) {
				stream.readUTF();
			}
			index = 0;
			while (index < 75) {
				strings[index] = stream.readUTF();
				index++;
			}

		} catch (Throwable e1) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void advanceProgress(int amount) {
		progressCounter += amount;
	}

	/**
	 * Index 0 is the left label and 1 the right; drawStatus skips null entries.
	 */
	private void setStatusText(int index, String text) {
		statusTexts[index] = text;
	}

	/**
	 * Keeps the mapped bit in keyMask for the per-frame handlers and handles the transitions that
	 * must happen on the press itself. The blocks are plain ifs in sequence, so a state set by one
	 * block is what the blocks after it test.
	 */
	public final void keyPressed(int keyCode) {

		// Select below means 0x200100 (key 5 or code -5); up 0x40002 (key 2 or -1); down 0x1000040
		// (key 8 or -2); left 0x100004 (key 4 or -3); right 0x400020 (key 6 or -4); 0x400 is code
		// -7 or star; 0x200 is code -6.
		keyMask = mapKeyCode(keyCode);

		// On the language screen up and down change language, but starting from 0 both leave it at
		// 0; select moves to loading, and the mask is cleared so the same press does nothing in
		// the frame.
		if (gameState == 7) {
			if ((keyMask & 0x40002) != 0)
				language = (language == 0) ? 0 : (language - 1);
			if ((keyMask & 0x1000040) != 0)
				language = (language == 0) ? 0 : (language + 1);
			if ((keyMask & 0x200100) != 0)
				gameState = 6;
			keyMask = 0;
		}
		// Choice menu: drawChoiceMenu sets previousState to 20 on its frames and has already
		// stored the chosen target in currentMessage, so select only has to restart text at the
		// top of that message.
		if (nextState == 20) {
			switch (previousState) {
			case 20:
				if ((keyMask & 0x200100) != 0) {
					previousState = nextState;
					nextState = 10;
					textIndex = 0;
					textCharIndex = 0;
					lineCount = 0;
					lineOffsetX = 0;
					choiceIndex = 0;
					resetLine = true;
				}
				break;
			default:
				break;
			}
		}

		// While dialogue prints one character per tick, select switches to fast-forward and is
		// consumed so it is not also taken as a confirmation.
		if (gameState == 2 && nextState == 10) {
			if (wordWrapMode && (keyMask & 0x200100) != 0) {
				fastForward = true;
				keyMask = 0;
			}

			// Key 0x400 skips the unfinished opening with the same reset that ends it, going
			// straight to message 10.
			if (!openingDone && (keyMask & 0x400) != 0) {
				transitionStep = 0;
				textIndex = 0;
				textCharIndex = 0;
				secondBlink = false;
				blinkCount = 0;
				backgroundIndex = 0;
				backgroundImage = null;
				openingDone = true;
				currentMessage = 10;
				cachedScene = -1;
				previousSound = -1;
				soundPlayer.stopAll();
				breakLine = true;
				previousState = nextState;
				nextState = 10;
			}
		}
		// The ending waits in gameState 8 after each page or full screen; select resumes drawing
		// in state 3.
		if (gameState == 8 && (keyMask & 0x200100) != 0) {
			gameState = 3;
			keyMask = 0;
		}

		// Page wait. The %p handler left textCharIndex on the command letter at p + 1, so backing
		// up two makes the next frame's increment land on the '%' at p again; pageWaitPassed lets
		// that pass go through without waiting, which also resets the line for the new page.
		if (nextState == 50 && (keyMask & 0x200100) != 0) {
			previousState = nextState;
			nextState = 10;
			textCharIndex = savedCharIndex - 2;
			pageWaitPassed = true;
			itemPagePassed = false;
			resetLine = true;
			fastForward = false;
			toggleFlag = false;
		}

		// 0x400 during the opening performs the same skip as in dialogue.
		if (nextState == 190 && (keyMask & 0x400) != 0) {
			transitionStep = 0;
			textIndex = 0;
			textCharIndex = 0;
			secondBlink = false;
			blinkCount = 0;
			backgroundIndex = 0;
			backgroundImage = null;
			openingDone = true;
			currentMessage = 10;
			cachedScene = -1;
			previousSound = -1;
			soundPlayer.stopAll();
			previousState = nextState;
			nextState = 10;
		}

		// Select moves from state 200 to the opening state 190; 0x400 skips the opening.
		if (nextState == 200) {
			if ((keyMask & 0x200100) != 0) {
				previousState = nextState;
				nextState = 190;
				resetLine = true;
				fastForward = false;
				toggleFlag = false;
			}
			if ((keyMask & 0x400) != 0) {
				transitionStep = 0;
				textIndex = 0;
				textCharIndex = 0;
				secondBlink = false;
				blinkCount = 0;
				backgroundIndex = 0;
				backgroundImage = null;
				openingDone = true;
				currentMessage = 10;
				cachedScene = -1;
				previousSound = -1;
				soundPlayer.stopAll();
				previousState = nextState;
				nextState = 10;
			}
		}

		// Leaves the item page two characters past the stored position; itemPagePassed keeps the
		// still-current @IT line from showing the page again.
		if (nextState == 90 && (keyMask & 0x200100) != 0) {
			previousState = nextState;
			nextState = 10;
			textCharIndex = savedCharIndex + 2;
			itemPagePassed = true;
			resetLine = true;
			toggleFlag = false;
		}
		// After the "saved" message, select returns to the pause menu.
		if (nextState == 100 && (keyMask & 0x200100) != 0) {
			previousState = nextState;
			nextState = 60;
			keyMask = 0;

			resetLine = true;
		}

		// Box full: savedCharIndex is the character that did not fit, and backing up one makes the
		// next frame's increment land on it, so it is printed at the top of the cleared box.
		if (nextState == 70 && (keyMask & 0x200100) != 0) {
			previousState = nextState;
			nextState = 10;
			textCharIndex = savedCharIndex - 1;
			resetLine = true;
			fastForward = false;
		}
		// Cross-examination statement: select continues the text; left and right jump to the
		// messages set by %l, if any, with fast-forward so the new message prints quickly up to
		// its first command.
		if (nextState == 30) {
			if ((keyMask & 0x200100) != 0) {
				previousState = nextState;
				nextState = 10;
				presentSlot = -1;
				statementPassed = false;
				resetLine = true;
				fastForward = false;
				toggleFlag = false;
			} else {
				if ((keyMask & 0x100004) != 0) {
					keyMask &= ~0x100004;
					if (leftChoices > 0) {
						currentMessage = leftChoices;
						previousState = nextState;
						nextState = 10;
						textIndex = 0;
						textCharIndex = 0;
						statementPassed = false;
						resetLine = true;
						fastForward = true;
						presentSlot = -1;
					}
				} else if ((keyMask & 0x400020) != 0) {
					keyMask &= ~0x400020;
					if (rightChoices > 0) {
						currentMessage = rightChoices;
						previousState = nextState;
						nextState = 10;
						textIndex = 0;
						textCharIndex = 0;
						statementPassed = false;
						resetLine = true;
						fastForward = true;
						presentSlot = -1;
					}
				}
			}
		}
		// Present mode. Select only acts when a press or present target exists; coming from
		// cross-examination (previousState 30) it uses strings[63] and images[56] with the
		// "objection" effect, otherwise strings[65] and images[61] with "takethat", then shows the
		// result in state 110.
		if (nextState == 40) {
			if ((keyMask & 0x200100) != 0 && (pressTarget > 0 || presentTarget > 0)) {
				caption = (previousState == 30) ? strings[63] : strings[65];
				captionImage = (previousState == 30) ? images[56] : images[61];

				resetLine = true;
				previousSound = -1;

				soundPlayer.stopAll();
				if (previousState == 30) {
					if (!soundOff) {
						soundPlayer.playEffect("objection");
					}
				} else {
					if (!soundOff) {
						soundPlayer.playEffect("takethat");
					}
				}

				previousState = nextState;
				nextState = 110;
			}
			// 0x400 leaves present mode and replays the saved line from its start with
			// fast-forward; any other key moves the cursor.
			if ((keyMask & 0x400) != 0) {
				nextState = 10;
				previousState = 40;
				keyMask = 0;
				focusedOption = -1;
				cursorIndex = -1;
				textIndex = savedTextIndex;
				textCharIndex = 0;
				fastForward = true;
				resetLine = true;
			} else {
				updateCursor();
			}
			keyMask = 0;

		}
		// Record view: 0x400 returns to the state it was opened from and sets recordClosed so the
		// text handlers do not reopen it on their next pass; all keys then go to updateMenuInput.
		if (nextState == 80) {
			if ((keyMask & 0x400) != 0) {
				nextState = previousState;
				previousState = 80;
				keyMask = 0;
				focusedOption = -1;
				cursorIndex = -1;
				textIndex = savedTextIndex;
				textCharIndex = 0;

				recordClosed = true;
				fastForward = true;
				resetLine = true;
			}
			updateMenuInput();
			keyMask = 0;
		}
	}

	/**
	 * Clears every bit, so a key held between frames is seen by each frame's handlers, while one
	 * pressed and released between frames is only seen by keyPressed.
	 */
	public final void keyReleased(int keyCode) {

		keyMask = 0;
	}

	/**
	 * Draws one frame into the back buffer: resumes after the canvas was hidden, draws the screen
	 * for gameState, then the soft key labels.
	 */
	private void renderFrame() {

		graphics = backBuffer.getGraphics();
		graphics.setFont(gameFont);

		// resume the scene after the canvas was hidden
		if (pausedFlag != 0) {
			if (!soundOff) {
				playTrackSound();
				soundPlayer.playPendingMidi();
			}

			pausedFlag = 0;
			messageDirty = true;

			// During the opening, resuming rewinds transitionStep to the start of its segment: at
			// or below 130 to the very start, 131-230 to 131, 231-430 to 231, and 431-435 to 231
			// with three lines stepped back. For example a pause at step 300 gives 299 and
			// restarts at 231. At exactly 230 and 430 the line index also steps back one.
			if (!openingDone) {
				transitionStep--;
				if (transitionStep <= 130) {
					transitionStep = 0;
					secondBlink = false;
					blinkCount = 0;
				} else {
					if (transitionStep <= 230) {
						if (transitionStep == 230)
							textIndex--;
						transitionStep = 131;
					} else if (transitionStep <= 430) {
						if (transitionStep == 430)
							textIndex--;
						transitionStep = 231;
					} else if (transitionStep <= 435) {
						textIndex -= 3;
						transitionStep = 231;
					}
				}

				messageDirty = false;
				textCharIndex = 0;
				lineX = 0;
				lineOffset = 0;
				effectMode = 0;

				previousState = nextState;

				nextState = 190;

			}

		}
		// Every branch ends with break, so a frame draws one screen.
		switch (gameState) {
		case 1:
			setStatusText(0, null);
			setStatusText(1, strings[13]);
			drawTitleMenu(graphics);

			break;
		case 2:
			setStatusText(0, null);
			setStatusText(1, null);
			runScene(graphics);
			break;
		case 3:
			drawEndingScreen(graphics);
			break;
		// The studio logo screen loads the strings and moves to 6 within one frame.
		case 5:
			setStatusText(0, null);
			setStatusText(1, null);
			drawStudioLogo(graphics);
			break;
		case 6:
			setStatusText(0, null);
			setStatusText(1, null);
			// For 120 frames nothing is drawn and keys are dropped; the back buffer is not
			// cleared, so the previous frame's picture stays on screen during the wait.
			if (!logoShown) {
				logoTimer++;
				keyMask = 0;
				if (logoTimer >= 120) {
					logoShown = true;
				}
				break;
			}
			drawLoadingScreen(graphics);
			break;
		case 7:
			setStatusText(0, null);
			setStatusText(1, null);
			if (!logoShown) {
				logoTimer++;
				keyMask = 0;
				if (logoTimer >= 120) {
					logoShown = true;
				}
				break;
			}
			drawLanguageSelect(graphics);
			break;
		// Loading used textIndex to count script blocks, so it is reset before the title screen
		// uses it.
		case 9:
			gameState = 1;
			textIndex = 0;
			break;
		// The notice screen is drawn once; state 11 then holds it and stops the loop.
		case 10:
			setStatusText(0, null);
			setStatusText(1, null);
			drawLicenseLogo(graphics);
			gameState = 11;
			break;
		case 11:
			// sleepFrames divides by 5, so this holds the last frame for 2 seconds before run sees
			// running as false and calls exitGame.
			sleepFrames(10000);
			running = false;
			break;
		case 12:
			setStatusText(0, null);
			setStatusText(1, strings[15]);
			// Menu row 5 passes true to drawAboutScreen and row 4 false.
			if (menuIndex == 5)
				drawAboutScreen(graphics, true);
			else {
				drawAboutScreen(graphics, false);
			}
			break;
		default:
			break;
		}

		// The item page (state 90) covers the full screen, so the soft key labels are left off it.
		if (nextState != 90)
			drawStatus(graphics);

	}

	/**
	 * Nothing is drawn before init has created the back buffer; afterwards the whole frame is
	 * built off-screen and copied in one call.
	 */
	public final void paint(Graphics graphics) {
		if (backBuffer != null) {
			renderFrame();

			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		}
	}

	/**
	 * splits a string on a separator: "a|b|c" -> {"a", "b", "c"}
	 */
	private String[] splitString(String input, String delimiter) {

		// The first pass counts delimiters to size the result exactly, and the second cuts the
		// pieces. Adjacent delimiters give empty strings: "a&&b" gives {"a", "", "b"}. If anything
		// throws, the one-element array holding the input is returned.
		String remaining = input;
		String[] result = new String[1];
		result[0] = input;

		try {

			// count occurrences of delimiter
			int count = 0;
			int pos;

			while ((pos = remaining.indexOf(delimiter)) >= 0) {
				remaining = remaining.substring(pos + delimiter.length());
				count++;
			}

			// we have one more element than delimiters
			count++;

			String lastPart = result[0];
			result = new String[count];

			int i = 0;
			remaining = lastPart;
			int pos2;
			while ((pos2 = remaining.indexOf(delimiter)) >= 0) {
				result[i++] = remaining.substring(0, pos2);
				remaining = remaining.substring(pos2 + delimiter.length());
			}

			result[i] = remaining; // store the last part of the string

		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Draws through the field graphics, which is the current back buffer's.
	 */
	private void fillBackground(int x, int y, int w, int h) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * loads the strings, the script blocks and the images, a part per frame
	 */
	private final void drawLoadingScreen(Graphics graphics) {

		// Keys are ignored for the whole load.
		keyMask = 0;
		// One-time setup on the first loading frame: language code, strings, name labels, script
		// stream, splash image, options, offsets and the sound player.
		if (!started) {

			started = true;
			statusTexts = new String[2];

			switch (language) {
			case 0:
				languageCode = "en";
				break;
			default:
				break;
			}

			// Reloads the strings for the chosen language; drawStudioLogo loaded them earlier for
			// the initial language value.
			loadStrings();

			nameLabels = new String[] { strings[49], strings[50], strings[51], strings[52], strings[53], strings[54], "???", strings[55], strings[56] };

			images = new Image[81];

			try {
				scriptStream = new DataInputStream(this.getClass().getResourceAsStream("/" + languageCode));

				splashImage = Image.createImage("/0.png");

				resetOptions();

				// The 81-entry array here stops at the end-marker line of loadImageOffsets, so
				// this call reads only the offsets; the later call with 82 entries also reads the
				// image bytes.
				loadImageOffsets(imageOffsets = new int[81], 81);
				soundPlayer = new SoundPlayer(this);
				soundPlayer.loadTracks();

			}

			catch (Exception e) {
			}
			titleText = strings[60];
			// textIndex is reused here as the count of script blocks read.
			textIndex = 0;
		}
		try {

			// One script block per frame, so the bar is redrawn between reads. The counter grows
			// by two per block, so after eight blocks it is 16 and the bar is (208 - 22) * 16 /
			// 107 = 27 pixels wide.
			if (textIndex < 8) {
				scriptData[textIndex] = scriptStream.readUTF().getBytes();
				textIndex++;
				progressCounter++;
				advanceProgress(1);
				drawLoadingBar(graphics, progressCounter, progressBarMax, 8);
			} else
				scriptStream.close();

		} catch (Exception e) {
		}
		System.gc();

		// Every image frame rereads the offset table and all image bytes before slicing the next
		// batch.
		if (textIndex >= 8) {

			try {

				loadImageOffsets(imageOffsets = new int[82], 81);
				loadEndIndex += loadBatchSize;
				if (loadedCount < 81) {

					while (nextLoadIndex < loadEndIndex) {
						images[nextLoadIndex] = loadImage(nextLoadIndex);
						nextLoadIndex++;
					}

					// the last batch only loads what is left
					if (81 - loadedCount <= loadBatchSize) {
						// On the final batch the counter drops by one, so the total lands at 16 +
						// 81 - 1 = 96.
						loadBatchSize = 81 - loadedCount;
						progressCounter--;
					}
					loadedCount += loadBatchSize;
					advanceProgress(loadBatchSize);
					drawLoadingBar(graphics, progressCounter, progressBarMax, 8);
				} else {
					// Loading ends on the frame after the last batch; state 9 resets textIndex and
					// shows the title.
					gameState = 9;
					System.gc();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Sound and vibration start enabled; a loaded game replaces both.
	 */
	private void resetOptions() {

		soundOff = false;
		vibrateOff = false;
	}

	/**
	 * Draws the single language entry, yellow when it is selected, with its text bottom at 10 plus
	 * one font height.
	 */
	private void drawLanguageSelect(Graphics graphics) {

		try {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int index = 0;

			while (index < 1) {
				graphics.setColor(255, 255, 255);
				if (language == 0)

					graphics.setColor(255, 255, 0);

				drawTextAt(graphics, languageText[0], (screenWidth - gameFont.stringWidth(languageText[0])) / 2, (screenHeight / 1 * index) + 10 + gameFont.getHeight());

				index++;
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Draws the title and handles its keys every frame. It checks the record store each time so
	 * the continue item can be greyed, and resets the scene fields each frame so a new game starts
	 * from defaults. Items are, in order: new game, continue, sound, vibration, and rows 4 and 5
	 * for the two about screens.
	 */
	private void drawTitleMenu(Graphics graphics) {
		int rowHeight = gameFont.getHeight() + 4;
		String items[];
		int n;
		RecordStore store = null;
		items = new String[] { strings[26], strings[27], strings[28], strings[30], strings[33], strings[32] };
		try {
			// a saved game exists when the record store has records
			try {
				store = RecordStore.openRecordStore("SR", true);
				if (store.getNumRecords() != 0) {
					noSaveData = false;
				}

			} catch (Exception e) {
			} finally {
				if (store != null)
					store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		// These defaults are reapplied every frame while the title is shown.
		backgroundIndex = 0;
		speakerIndex = 0;
		namePlateIndex = 0;
		textColorIndex = 0;
		textDelay = 45;
		lastSound = -1;
		lineStart = 0;
		itemId = 0;
		showLives = false;
		headerMode = 0;
		pressTarget = 0;
		presentTarget = 0;
		returnMessage = 0;
		currentMessage = 0;
		presentSlot = -1;
		fastForward = false;
		normalColor = true;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(images[50], (screenWidth - 184) / 2, 10, 20);
		graphics.setColor(255, 255, 255);

		// Baseline of the first text line below the logo area.
		n = 10 + (103 + gameFont.getHeight());
		String versionText = strings[59] + " 1";
		graphics.drawString(versionText, (screenWidth - gameFont.stringWidth(versionText)) / 2, n, 36);
		n += gameFont.getHeight();

		graphics.drawString(titleText, (screenWidth - gameFont.stringWidth(titleText)) / 2, n, 36);
		graphics.drawImage(images[51], (screenWidth - 174) / 2, screenHeight - 18 - gameFont.getHeight(), 20);

		// Rows 2 and 3 show the current setting rather than a fixed label.
		items[2] = soundOff ? strings[29] : strings[28];
		items[3] = vibrateOff ? strings[31] : strings[30];

		String selectedItem = items[menuIndex];

		n = n + 3;

		// The highlighted row is three horizontal stripes: darker top and bottom thirds around a
		// lighter middle, with arrows at both ends.
		graphics.setColor(17, 72, 147);
		graphics.fillRect(0, n, getWidth(), rowHeight / 3);
		graphics.fillRect(0, n + (rowHeight * 2 / 3) - 1, getWidth(), rowHeight / 3);
		graphics.setColor(22, 89, 180);
		graphics.fillRect(0, n + (rowHeight / 3), getWidth(), rowHeight / 3);

		int arrowMargin = 5;
		graphics.drawImage(images[71], arrowMargin, n + (rowHeight - 12) / 2, 20);
		graphics.drawImage(images[72], getWidth() - arrowMargin - 12, n + (rowHeight - 12) / 2, 20);
		graphics.setColor(255, 255, 255);

		n = n + gameFont.getHeight();

		// the continue item is greyed out when there is no saved game
		if (selectedItem.equals(strings[27]) && noSaveData) {
			graphics.setColor(160, 160, 160);
		}
		graphics.drawString(selectedItem, (getWidth() - gameFont.stringWidth(selectedItem)) / 2, n, 36);

		if ((keyMask & 0x200100) != 0) {
			keyMask &= ~0x200100;
			if (menuIndex == 0) {
				// new game
				currentMessage = 1250;
				// New game: empties the record, sets five lives, rewinds the opening timeline and
				// plays it as state 190 inside the scene state 2.
				cachedScene = -1;
				for (int j = 0; j < 10; ++j) {
					unlockedFlags[j] = 0;
				}
				creditsScroll = 0;
				lifeCount = 5;

				transitionStep = 0;
				secondBlink = false;
				blinkCount = 0;
				openingDone = false;

				nextState = 190;
				gameState = 2;

			} else if (menuIndex == 1) {
				// continue
				if (!noSaveData) {
					// Continue only acts when a save exists; the music of the loaded scene is
					// restarted at once.
					loadGame();

					if (!soundOff) {
						playTrackSound();
						soundPlayer.playPendingMidi();
					}

					cachedScene = -1;
					gameState = 2;
					needsRepaint = true;
					openingDone = true;

				}
			} else if (menuIndex == 2) {
				// Select and the up and down keys all flip the same option; turning vibration on
				// gives a 300 ms vibration as feedback.
				soundOff = !soundOff;

			} else if (menuIndex == 3) {
				vibrateOff = !vibrateOff;
				if (!vibrateOff) {
					try {

						Display.getDisplay(midlet).vibrate(300);

					} catch (Exception e) {
					}
				}
			}
			// Rows 4 and 5 both open gameState 12; renderFrame picks the screen from menuIndex.
			if (menuIndex == 4) {
				gameState = 12;
			}
			if (menuIndex == 5) {
				gameState = 12;
			}

		} else if ((keyMask & 0x100004) != 0) {
			// Left and right cycle the single visible row and wrap, so left from row 0 goes to row
			// 5.
			keyMask &= ~0x100004;
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = items.length - 1;
			}

		} else if ((keyMask & 0x400020) != 0) {
			keyMask &= ~0x400020;
			menuIndex++;

			if (menuIndex > items.length - 1) {
				menuIndex = 0;
			}

		} else if ((keyMask & 0x400) != 0) {
			// 0x400 on the title goes to the notice screen, which then exits.
			keyMask &= ~0x400;
			gameState = 10;

		} else if ((keyMask & 0x40002) != 0) {
			// Up and down only change a setting when the sound or vibration row is shown.
			keyMask &= ~0x40002;
			if (menuIndex == 2)

				soundOff = !soundOff;

			else if (menuIndex == 3) {
				vibrateOff = !vibrateOff;
				if (!vibrateOff) {
					try {

						Display.getDisplay(midlet).vibrate(300);

					} catch (Exception e) {
					}
				}
			}

		} else if ((keyMask & 0x1000040) != 0) {
			keyMask &= ~0x1000040;
			if (menuIndex == 2)

				soundOff = !soundOff;
			else if (menuIndex == 3) {
				vibrateOff = !vibrateOff;
				if (!vibrateOff) {
					try {

						Display.getDisplay(midlet).vibrate(300);

					} catch (Exception e) {
					}
				}

			}

		}

	}

	/**
	 * Plays the intro as a timeline: transitionStep picks what this frame draws and is incremented
	 * at the end. At steps 130, 230, 430 and 435 it hands control to dialogue (state 10) to print
	 * the next intro line; dialogue returns to state 190 when that line's page or box is done.
	 * Past 435 it runs the same reset as a skip and starts message 10.
	 */
	private void drawOpeningSequence(Graphics graphics) {
		drawTextBox(graphics);
		// Step 0 clears the screen, starts music id 0 and draws images[77] raised by 65 pixels.
		if (transitionStep == 0) {
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(255, 0, 0);
			lastSound = 0;
			if (!soundOff) {
				playTrackSound();
				soundPlayer.playPendingMidi();
				soundPlayer.setVolume(100);
			}
			drawImageAt(graphics, images[77], 0, -65);
			drawTextBox(graphics);
		} else if (transitionStep == 1) {
			// sleepFrames(3000) holds the frame for 600 ms.
			sleepFrames(3000);
		} else if (transitionStep < 65) {
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawImageAt(graphics, images[77], 0, -65);
			graphics.setColor(237, 19, 48);
			graphics.fillArc(109, 35 + transitionStep * 2, 11 - blinkCount / 4, 11 + blinkCount / 2, 0, 360);
			graphics.setColor(255, 255, 255);
			graphics.fillArc(112, 35 + transitionStep * 2, 4 - blinkCount / 4, 4 + blinkCount / 2, 0, 360);
			drawTextBox(graphics);
			blinkCount++;
			transitionStep += 3;
			// The first round restarts from step 0 with secondBlink set; the second round jumps to
			// 65.
			if (transitionStep >= 65) {
				if (secondBlink) {
					transitionStep = 65;
				} else {
					transitionStep = 0;
					blinkCount = 0;
					secondBlink = true;
					sleepFrames(3000);
				}
			}
		} else if (transitionStep == 65) {
			drawTextBox(graphics);
			sleepFrames(50);
		} else if (transitionStep < 130) {
			drawImageAt(graphics, images[77], 0, transitionStep - 130);
			sleepFrames(50);
		} else if (transitionStep == 130) {
			previousState = nextState;
			nextState = 10;
		} else if (transitionStep == 131) {
			previousSound = -1;
			soundPlayer.stopAll();
			lastSound = 11;
			if (!soundOff) {
				playTrackSound();
				soundPlayer.playPendingMidi();
				soundPlayer.setVolume(100);
			}
			textIndex++;
			textCharIndex = 0;
		} else if (transitionStep < 230) {
			drawImageAt(graphics, images[78], 0, 0);
		} else if (transitionStep == 230) {
			previousState = nextState;
			nextState = 10;
		} else if (transitionStep == 231) {
			previousSound = -1;
			soundPlayer.stopAll();
			lastSound = 22;
			if (!soundOff) {
				playTrackSound();
				soundPlayer.playPendingMidi();
				soundPlayer.setVolume(100);
			}
			textIndex++;
			textCharIndex = 0;
		} else if (transitionStep < 330) {
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawImageAt(graphics, images[79], 0, 330 - transitionStep);
			drawTextBox(graphics);
			if (transitionStep >= 231 && transitionStep <= 233 || transitionStep >= 260 && transitionStep <= 263) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, 130);
			}
		} else if (transitionStep < 430) {
			drawImageAt(graphics, images[79], 0, 0);
			if (transitionStep >= 400 && transitionStep <= 403) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, 130);
			}
		} else if (transitionStep == 430) {
			previousState = nextState;
			nextState = 10;
		} else if (transitionStep < 435) {
			drawImageAt(graphics, images[80], 0, 0);
			if (transitionStep >= 431 && transitionStep <= 433) {
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, screenWidth, 130);
			}
		} else {
			// Only at exactly 435 is the hand-over made without the reset.
			if (transitionStep != 435) {
				transitionStep = 0;
				textIndex = 0;
				textCharIndex = 0;
				secondBlink = false;
				blinkCount = 0;
				backgroundIndex = 0;
				backgroundImage = null;
				openingDone = true;
				currentMessage = 10;
				cachedScene = -1;
				previousSound = -1;
				soundPlayer.stopAll();
			}
			previousState = nextState;
			nextState = 10;
		}
		transitionStep++;
	}

	/**
	 * prints the current message line by line and runs the script commands
	 * found in it ('%' and '@' lines, '\t' text lines)
	 */
	private void drawDialogue(Graphics graphics, String[] lines) {
		// Redraws the stage once after a saved game was loaded.
		if (needsRepaint) {
			needsRepaint = false;
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
		}
		if (!openingDone) {
			fastForward = false;
		}
		// On resume after hideNotify, the stage is redrawn and the current line restarts.
		if (messageDirty) {
			messageDirty = false;
			if (openingDone) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
				textCharIndex = 0;
			}
		}
		// With no lives left, message 19999 is played by calling showMessage directly; the id
		// check stops this from firing again while 19999 or the 9999 fallback plays.
		if (lifeCount <= 0 && currentMessage != 0 && currentMessage < 9999) {
			lineStart = 0;
			currentMessage = 19999;
			textIndex = 0;
			textCharIndex = 0;
			showMessage(graphics, 19999);
		}
		// When the wrong-presentation message has run out of lines, play returns to the message it
		// interrupted.
		if (currentMessage == 9999 && textIndex >= lines.length) {
			currentMessage = returnMessage;
			textIndex = 0;
			textCharIndex = 0;
		}
		// Advances one character per frame; at the end of a line it moves to character 1 of the
		// next line, since character 0 is the line's prefix. Whole-line '%' and '@' commands
		// therefore run again on each frame until the line is used up, and commands with side
		// effects move textCharIndex or use flags so they act once.
		if (textCharIndex >= lines[textIndex].length() - 1) {
			textCharIndex = 1;
			textIndex++;
			charCounter = 0;
		} else {
			textCharIndex++;
		}
		// A new line clears the text box unless the last command was %n, %w or %B, which continue
		// in the same box.
		if (textCharIndex == 1 && (currentCommand == null || !currentCommand.equals("n") && !currentCommand.equals("w") && !currentCommand.equals("B"))) {
			drawTextBox(graphics);
			lineX = 0;
			lineOffset = 0;
			effectMode = 0;
		}
		if (breakLine) {
			drawTextBox(graphics);
			lineX = 0;
			lineOffset = 0;
			effectMode = 0;
		}
		breakLine = false;
		// Lines of one character or less are skipped.
		if (textIndex < lines.length) {
			if (lines[textIndex].length() > 1) {
				currentPrefix = lines[textIndex].substring(0, 1);
				// Whole-line '%' commands take their number from index 3: "%c(2)" gives
				// substring(3, indexOf(")")) = "2".
				if (currentPrefix.equals("%")) {
					currentCommand = lines[textIndex].substring(1, 2);
					// Covers the lowest life icon with images[49]; icons are drawn at k * 14 +
					// barHeight + 2 for k below lifeCount, so the last one is at (lifeCount - 1) *
					// 14 + barHeight + 2. Skipping two characters makes "%Del" run once.
					if (lines[textIndex].indexOf("Del") != -1) {
						drawImageAt(graphics, images[49], screenWidth - 18, lifeCount * 14 + barHeight + 2 - 14);
						lifeCount--;
						textCharIndex += 2;
					} else if (currentCommand.equals("c")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						textColorIndex = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						graphics.setColor(colorPalette[textColorIndex]);
					} else if (currentCommand.equals("s")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						textDelay = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
					} else if (currentCommand.equals("w")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						if (verdictPending) {
							verdictPending = false;
							frameCounter = 0;
							previousState = nextState;
							nextState = 150;
							normalColor = false;
						} else if (normalColor && previousState != 150) {
							int waitTime = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
							if (!fastForward) {
								sleepFrames(waitTime * 50 / 2);
							}
						}
					} else if (currentCommand.equals("f")) {
						textCharIndex++;
						previousState = nextState;
						nextState = 180;
						drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
					} else if (lines[textIndex].indexOf("IG") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						frameCounter = 0;
						savedSound = lastSound;
						previousSound = -1;
						soundPlayer.stopAll();
						previousState = nextState;
						nextState = 130;
					} else if (lines[textIndex].indexOf("Ss") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						headerMode = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						if (headerMode == 1) {
							effectMode = 1;
							drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
						}
					} else if (lines[textIndex].indexOf("Sj") != -1) {
						effectMode = 2;
						drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
					} else if (currentCommand.equals("P")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						currentMessage = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						textIndex = 0;
						textCharIndex = 0;
					} else if (currentCommand.equals("l")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						leftChoices = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						argStart = lines[textIndex].indexOf("(", argEnd);
						argEnd = lines[textIndex].indexOf(")", argStart);
						rightChoices = Integer.parseInt(lines[textIndex].substring(argStart + 1, argEnd));
					} else if (currentCommand.equals("t")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						pressTarget = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
					} else if (currentCommand.equals("i")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						presentSlot = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						argStart = lines[textIndex].indexOf("(", argEnd);
						argEnd = lines[textIndex].indexOf(")", argStart);
						presentTarget = Integer.parseInt(lines[textIndex].substring(argStart + 1, argEnd));
						textCharIndex = argEnd;
					} else if (currentCommand.equals("M")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						presentSlot = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						argStart = lines[textIndex].indexOf("(", argEnd);
						argEnd = lines[textIndex].indexOf(")", argStart);
						presentTarget = Integer.parseInt(lines[textIndex].substring(argStart + 1, argEnd));
					} else if (currentCommand.equals("B")) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						previousSound = lastSound;
						lastSound = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						if (previousSound != lastSound && !soundOff) {
							playTrackSound();
							soundPlayer.playPendingMidi();
						}
					} else if (currentCommand.equals("k")) {
						lastSound = -1;
						soundPlayer.stopAll();
					}
				} else if (currentPrefix.equals("@")) {
					// Changes the character sprite and redraws the stage.
					if (lines[textIndex].indexOf("CH") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						speakerIndex = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
					} else if (lines[textIndex].indexOf("DI") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						itemId = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
					} else if (lines[textIndex].indexOf("IT") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						int itemNumber = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						graphics.setColor(145, 50, 20);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						drawImageAt(graphics, images[38 + itemNumber], (screenWidth - 56) / 2, 11);
						dialogueLength = scriptLength(dataIndex);
						dialogueText = new String(scriptData[dataIndex], 0, dialogueLength);
						dialogueParts = splitString(dialogueText, "&");
						pageLines = splitString(dialogueParts[itemNumber], "\n");
						for (int part = 1; part < pageLines.length - 1; part++) {
							currentLine = pageLines[part];
							int top = 67 + gameFont.getHeight();
							if (part == 1) {
								graphics.setColor(255, 255, 0);
								drawTextAt(graphics, currentLine, (screenWidth - gameFont.stringWidth(currentLine)) / 2, top);
							} else {
								graphics.setColor(255, 255, 255);
								int textY = top + gameFont.getHeight();
								wrappedLines = wrapText(currentLine, screenWidth - 5);
								for (int k = 0; k < wrappedLines.length; k++) {
									drawTextAt(graphics, wrappedLines[k], (screenWidth - gameFont.stringWidth(wrappedLines[k])) / 2,
											textY + 1 + k * (gameFont.getHeight() + 1));
								}
							}
						}
						if (nextState != 90 && !itemPagePassed) {
							nextState = 90;
						}
						savedCharIndex = textCharIndex;
					} else if (lines[textIndex].indexOf("DO") != -1) {
						itemId = 0;
					} else if (lines[textIndex].indexOf("DR") != -1) {
						previousState = nextState;
						nextState = 160;
						frameCounter = 0;
					} else if (lines[textIndex].indexOf("UK") != -1) {
						if (backgroundIndex != 9999) {
							backgroundIndex = 9999;
							backgroundImage = images[1];
						}
					} else if (lines[textIndex].indexOf("HP") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						hpValue = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						if (hpValue == 0) {
							showLives = true;
						} else {
							showLives = false;
						}
					} else if (lines[textIndex].indexOf("HK") != -1) {
						argStart = 4;
						argEnd = lines[textIndex].indexOf(")", 1);
						verdictKind = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						verdictPending = true;
					} else if (lines[textIndex].indexOf("S") != -1) {
						choiceLines = new String[lines.length - textIndex - 1];
						int k = 0;
						int source = textIndex + 1;
						while (k < choiceLines.length) {
							choiceLines[k] = lines[source];
							k++;
							source++;
						}
					} else if (lines[textIndex].indexOf("T") != -1) {
						if (!vibrateOff) {
							try {
								Display.getDisplay(midlet).vibrate(300);
							} catch (Exception e) {
							}
						}
						frameCounter = 0;
						previousState = nextState;
						nextState = 170;
					} else if (lines[textIndex].indexOf("H") != -1) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						backgroundImage = null;
						backgroundIndex = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						if (backgroundIndex != 0) {
							if (nextState == 190) {
								do {
									backgroundImage = images[77 + backgroundIndex - 1];
								} while (backgroundImage == null);
							} else {
								do {
									backgroundImage = images[2 + backgroundIndex - 1];
								} while (backgroundImage == null);
							}
						}
					} else if (lines[textIndex].indexOf("N") != -1) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						namePlateIndex = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
					} else if (lines[textIndex].indexOf("K") != -1) {
						previousSound = -1;
						soundPlayer.stopAll();
						if (!vibrateOff) {
							try {
								Display.getDisplay(midlet).vibrate(300);
							} catch (Exception e) {
							}
						}
						previousState = nextState;
						nextState = 120;
						frameCounter = 0;
						if (!soundOff) {
							soundPlayer.playEffect("hammer");
						}
					} else if (lines[textIndex].indexOf("I") != -1) {
						argStart = 3;
						argEnd = lines[textIndex].indexOf(")", 1);
						itemId = Integer.parseInt(lines[textIndex].substring(argStart, argEnd));
						unlockedFlags[itemId] = 1;
						itemId = 0;
					}
				} else if (currentPrefix.equals("\t")) {
					if (lineOffset == 0) {
						lineStart = textIndex;
					}
					// Music held back by a presentation restarts once, when the next text prints.
					if (pendingSound != -1) {
						pendingSound = -1;
						if (!soundOff) {
							playTrackSound();
							soundPlayer.playPendingMidi();
						}
					}
					graphics.setColor(colorPalette[textColorIndex]);
					if (resetLine) {
						lineX = 0;
						resetLine = false;
					}
					if (textCharIndex < lines[textIndex].length() - 1) {
						currentLine = lines[textIndex].substring(textCharIndex, textCharIndex + 1);
						if (!currentLine.equals("%")) {
							if (fastForward) {
								// print everything up to the next command at once
								wordWrapMode = false;
								int percentPos = lines[textIndex].indexOf("%", textCharIndex);
								int atPos = lines[textIndex].indexOf("@", textCharIndex);
								// The count is the index of the next '%' in the line, or one less
								// than the nearer of '%' and '@', not a distance from the current
								// position, and it is capped at 15. With no '%' ahead it keeps its
								// last value; the loop below also stops at a '%'.
								if (percentPos >= 0) {
									charsPerTick = percentPos;
									if (atPos >= 0) {
										charsPerTick = (percentPos < atPos ? percentPos : atPos) - 1;
									}
								}
								if (charsPerTick > maxCharsPerTick) {
									charsPerTick = maxCharsPerTick;
								}
							} else {
								wordWrapMode = true;
								charsPerTick = 1;
							}
							// Prints charsPerTick characters this frame.
							for (int step = 0; step < charsPerTick; step++) {
								currentLine = lines[textIndex].substring(textCharIndex, textCharIndex + 1);
								if (currentLine.equals("%")) {
									break;
								}
								char[] chars = lines[textIndex].toCharArray();
								int wordWidth = 0;
								int pos = textCharIndex;
								// measure the word that starts here
								if (atWordStart) {
									// Adds up character widths until a space, or until the next
									// character is '%'; a space here gives width 0. The width is
									// measured only at a word's first letter and is 0 for the
									// rest, so the whole word's fit is decided there.
									while (true) {
										if (chars[pos] != ' ') {
											wordWidth += gameFont.stringWidth(String.valueOf(chars[pos]));
											wordCharCount++;
											if (chars[++pos] != '%') {
												continue;
											}
										}
										atWordStart = false;
										break;
									}
								}
								// Spaces are not drawn, only advance lineX.
								if (currentLine.equals(" ")) {
									atWordStart = true;
									wordCharCount = 0;
									charCounter++;
									lineX += gameFont.stringWidth(currentLine);
								} else if (lineX + wordWidth < screenWidth - 8) {
									charCounter++;
									// Text sits inside the box that starts at y = 130, one font
									// height plus one pixel below its top, 4 pixels from the left
									// edge.
									drawTextAt(graphics, currentLine, lineX + 4, lineOffset + 130 + 1 + gameFont.getHeight());
									lineX += gameFont.stringWidth(currentLine);
									wordCharCount--;
									if (!fastForward && normalColor) {
										sleepFrames(textDelay * 2);
									}
								} else {
									// The word did not fit: start a new line, or wait for a key if
									// the next line would reach the bottom row.
									lineX = 0;
									if (lineOffset + 130 + 1 + gameFont.getHeight() * 2 > screenHeight - gameFont.getHeight() + 2) {
										// the text box is full, wait for a key
										if (openingDone) {
											// The continue arrow is only drawn after the opening.
											drawImageAt(graphics, images[69], screenWidth / 2 - 6, screenHeight - 12 - 4);
										}
										if (nextState != 70) {
											nextState = 70;
										}
										savedCharIndex = textCharIndex;
										charCounter = 0;
										breakLine = true;
										lineOffset = 0;
										fastForward = false;
										resetLine = true;
										// During the opening, control goes back to state 190;
										// stepping transitionStep back one makes the opening
										// repeat its hand-over step, which returns to dialogue for
										// the rest of the line.
										if (!openingDone) {
											previousState = nextState;
											nextState = 190;
											transitionStep--;
										}
										break;
									}
									// Moves down one font height and draws the character at the
									// start of the new line.
									lineOffset += gameFont.getHeight();
									charCounter++;
									if (!breakLine) {
										drawTextAt(graphics, currentLine, lineX + 4, lineOffset + 130 + 1 + gameFont.getHeight());
									}
									lineX += gameFont.stringWidth(currentLine);
									wordCharCount--;
									if (!fastForward && normalColor) {
										sleepFrames(textDelay * 2);
									}
								}
								textCharIndex++;
							}
							// The loop leaves textCharIndex one past the last character handled;
							// stepping back lets the frame-start increment land on the next one.
							textCharIndex = textCharIndex - 1;
						} else {
							// An inline command: the letter follows '%' and the number starts two
							// characters after that letter.
							currentCommand = lines[textIndex].substring(textCharIndex + 1, textCharIndex + 2);
							// %s, %c and %w leave textCharIndex on their ')' so printing resumes
							// after it.
							if (currentCommand.equals("s")) {
								argStart = textCharIndex + 3;
								textCharIndex = lines[textIndex].indexOf(")", textCharIndex);
								textDelay = Integer.parseInt(lines[textIndex].substring(argStart, textCharIndex));
							} else if (currentCommand.equals("c")) {
								argStart = textCharIndex + 3;
								textCharIndex = lines[textIndex].indexOf(")", textCharIndex);
								textColorIndex = Integer.parseInt(lines[textIndex].substring(argStart, textCharIndex));
								graphics.setColor(colorPalette[textColorIndex]);
							} else if (currentCommand.equals("w")) {
								argStart = textCharIndex + 3;
								textCharIndex = lines[textIndex].indexOf(")", textCharIndex);
								if (verdictPending) {
									verdictPending = false;
									frameCounter = 0;
									previousState = nextState;
									nextState = 150;
									normalColor = false;
								} else if (normalColor && previousState != 150) {
									int waitTime = Integer.parseInt(lines[textIndex].substring(argStart, textCharIndex));
									if (!fastForward) {
										sleepFrames(waitTime * 50 / 2);
									}
								}
							} else if (currentCommand.equals("S")) {
								if (!fastForward) {
									sleepFrames(normalColor ? textDelay * 2 : 200);
								}
								lineOffset = -1;
								nextLineIndex = textIndex + 1;
								textCharIndex = textCharIndex + 1;
							} else if (currentCommand.equals("f")) {
								textCharIndex++;
								previousState = nextState;
								nextState = 180;
								drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
							} else if (currentCommand.equals("n")) {
								resetLine = false;
								textCharIndex = textCharIndex + 2;
							} else if (currentCommand.equals("x")) {
								toggleFlag = !toggleFlag;
								textCharIndex = textCharIndex + 1;
							} else if (currentCommand.equals("p") || currentCommand.equals("y") || currentCommand.equals("m") || currentCommand.equals("l")) {
								lineOffset = 0;
								textCharIndex++;
								if (currentCommand.equals("l")) {
									graphics.setColor(normalColor ? 0 : 255, 0, 0);
									if (leftChoices > 0) {
										drawImageAt(graphics, images[75], 2, screenHeight - 2 - 5 - gameFont.getHeight());
									}
									if (rightChoices > 0) {
										drawImageAt(graphics, images[76], screenWidth - 2 - 5, screenHeight - 2 - 5 - gameFont.getHeight());
									}
									if (nextState != 30 && !statementPassed) {
										nextState = 30;
									}
									statementPassed = false;
									savedCharIndex = textCharIndex;
									fastForward = false;
								} else {
									if (normalColor) {
										graphics.setColor(255, 255, 255);
									} else {
										graphics.setColor(255, 0, 0);
									}
									if (openingDone) {
										drawImageAt(graphics, images[69], screenWidth / 2 - 6, screenHeight - 12 - 2);
									}
									if (nextState != 50 && !pageWaitPassed) {
										nextState = 50;
									}
									pageWaitPassed = false;
									savedCharIndex = textCharIndex;
									fastForward = false;
									resetLine = true;
									if (!openingDone) {
										previousState = nextState;
										nextState = 190;
									}
								}
								// Select held at %y opens the choice menu (state 20); at %m it
								// opens present mode (state 40) on the slot 5-9 tab.
								if ((keyMask & 0x200100) != 0) {
									if (currentCommand.equals("y")) {
										if (previousState != 20) {
											previousState = nextState;
											nextState = 20;
										}
										savedCharIndex = textCharIndex;
										if (gameState == 1) {
											previousSound = -1;
											soundPlayer.stopAll();
											itemId = 0;
											gameState = 1;
											return;
										}
										drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
									} else if (currentCommand.equals("m")) {
										evidenceShown = true;
										showTabs = false;
										previousState = nextState;
										nextState = 40;
										savedCharIndex = textCharIndex;
										savedTextIndex = textIndex;
										menuOpen = false;
										cursorIndex = 5;
										low = 5;
										high = 10;
										profilesTab = false;
										focusedOption = 5;
									}
								}
							} else {
								textCharIndex = textCharIndex + 1;
							}
						}
					}
				}
			}
			charCounter = 0;
		}
		// A pending flash request enters state 180 at the end of the frame.
		if (flashRequest == 1) {
			previousState = nextState;
			nextState = 180;
		}
		// Returning from the record, present mode, an item page or a shake redraws the stage under
		// the text.
		if (previousState == 40 || previousState == 80 || previousState == 90 || previousState == 170) {
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
		}
	}

	/**
	 * draws either the court record page (when an entry is focused) or the
	 * stage with background, character, overlays and name plate
	 */
	private void drawScene(Graphics graphics, int background, int speaker, int namePlate, int shiftX, int noBorder) {
		// lineRow counts description rows drawn below the title.
		int lineRow = 0;
		int plainColor = 61695;
		int dimColor = 10526880;
		// A focused entry draws the record page: portrait, tab header, arrows, title and
		// description from entry focusedOption of the dataIndex block.
		if (focusedOption >= 0) {
			int length = scriptLength(dataIndex);
			String text = new String(scriptData[dataIndex], 0, length);
			String[] entries = splitString(text, "&");
			graphics.setColor(145, 50, 20);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			int rowY = 10 + gameFont.getHeight() + 22;
			// Present mode cannot focus the header.
			if (nextState == 40) {
				headerFocused = false;
			}
			// The highlighted bar with arrows marks whichever of the entry row and the tab header
			// has focus.
			if (headerFocused) {
				graphics.drawImage(images[73], arrowX, rowY, 20);
				graphics.drawImage(images[74], screenWidth - arrowX - 12, rowY, 20);
			} else {
				graphics.setColor(117, 44, 21);
				graphics.fillRect(0, rowY - 3, screenWidth, 18);
				graphics.setColor(255, 255, 255);
				graphics.drawLine(0, rowY - 3, screenWidth, rowY - 3);
				graphics.drawLine(0, rowY - 3 + 12 + 6, screenWidth, rowY - 3 + 12 + 6);
				graphics.drawImage(images[71], arrowX, rowY, 20);
				graphics.drawImage(images[72], screenWidth - arrowX - 12, rowY, 20);
			}
			// The tab header appears only in the record view, not in present mode.
			if (showTabs && nextState != 40) {
				if (headerFocused) {
					graphics.setColor(117, 44, 21);
					graphics.fillRect(0, 2, screenWidth, 18);
					graphics.setColor(255, 255, 255);
					graphics.drawLine(0, 1, screenWidth, 1);
					graphics.drawLine(0, 22, screenWidth, 22);
					graphics.drawImage(images[71], 5, 5, 20);
					graphics.drawImage(images[72], screenWidth - 5 - 12, 5, 20);
				} else {
					graphics.drawImage(images[73], 5, 5, 20);
					graphics.drawImage(images[74], screenWidth - 5 - 12, 5, 20);
					graphics.setColor(dimColor);
				}
				String tabTitle = !profilesTab ? strings[34] : strings[35];
				graphics.drawString(tabTitle, (screenWidth - gameFont.stringWidth(tabTitle)) / 2, gameFont.getHeight() + 1, 36);
			} else {
				graphics.setColor(plainColor);
			}
			// Portraits come from images[38 + slot], the same images used for item pages and stage
			// items.
			graphics.drawImage(images[38 + focusedOption], portraitX, 10 + gameFont.getHeight(), 20);
			String[] parts = splitString(entries[focusedOption], "\n");
			int textY = rowY + (34 + gameFont.getHeight() + 2);
			// Parts 1 to length - 2 are drawn; part 1 is the yellow title and moves the text below
			// it down by its extra wrapped lines.
			for (int part = 1; part < parts.length - 1; part++) {
				String partText = parts[part];
				if (part == 1) {
					graphics.setColor(255, 255, 0);
					wrappedLines = wrapText(partText, screenWidth - 2);
					for (int k = 0; k <= wrappedLines.length - 1; k++) {
						graphics.drawString(wrappedLines[k], (screenWidth - gameFont.stringWidth(wrappedLines[k])) / 2 + 1,
								textY + 1 + k * (gameFont.getHeight() + 1), 36);
					}
					textY += gameFont.getHeight() * (wrappedLines.length - 1);
				} else {
					graphics.setColor(255, 255, 255);
					wrappedLines = wrapText(partText, screenWidth - 1);
					// The description starts at savedScroll; lines whose baseline would reach the
					// bottom pixel are skipped and set the overflow flags used by updateMenuInput.
					// overflowed ends up telling whether the last line fit.
					wrapStart = savedScroll;
					visibleCount = 0;
					while (wrapStart <= wrappedLines.length - 1) {
						if (textY + 1 + gameFont.getHeight() + lineRow * (gameFont.getHeight() + 1) < screenHeight - 1) {
							graphics.drawString(wrappedLines[wrapStart], (screenWidth - gameFont.stringWidth(wrappedLines[wrapStart])) / 2 + 1,
									textY + 1 + gameFont.getHeight() + lineRow * (gameFont.getHeight() + 1), 36);
							visibleCount++;
							overflowed = false;
						} else {
							descriptionOverflow = true;
							overflowed = true;
						}
						lineRow++;
						wrapStart++;
					}
				}
				lineRow = 0;
			}
		} else {
			// The stage is the top 130 pixels. Background 9999 is drawn 14 pixels to the right;
			// other backgrounds appear only after the opening, and 0 gives a black stage.
			if (background > 0) {
				if (background == 9999) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, 130);
					graphics.drawImage(backgroundImage, (screenWidth - 208) / 2 + shiftX + 14, 0, 20);
				} else if (openingDone) {
					graphics.setColor(0, 0, 0);
					graphics.fillRect(0, 0, screenWidth, 130);
					graphics.drawImage(backgroundImage, (screenWidth - 208) / 2 + shiftX, 0, 20);
				}
			} else {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, screenWidth, 130);
			}
			if (openingDone) {
				drawCharacter(graphics, speaker, shiftX);
			}
			// With a press target set, the cross-examination overlay shows two labelled boxes, "1
			// ..." and "3 ...", matching keys 1 (press) and 3 (present) in handleCrossExamKeys,
			// plus an outlined hint and the life icons.
			if (pressTarget > 0) {
				String leftLabel = "1 " + strings[36];
				popupWidth = gameFont.stringWidth(leftLabel) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(0, 0, popupWidth, barHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0, 0, popupWidth, barHeight);
				graphics.drawLine(0 + gameFont.stringWidth("1") + 4, 0, 0 + gameFont.stringWidth("1") + 4, barHeight);
				graphics.drawString(leftLabel, 0 + (popupWidth - gameFont.stringWidth(leftLabel)) / 2,
						0 + (barHeight - gameFont.getHeight()) / 2 + gameFont.getHeight(), 36);
				String rightLabel = "3 " + strings[37];
				popupWidth = gameFont.stringWidth(rightLabel) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(screenWidth - popupWidth, 0, popupWidth, barHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(screenWidth - popupWidth - 1, 0, popupWidth, barHeight);
				graphics.drawLine(screenWidth - popupWidth + gameFont.stringWidth("3") + 4, 0, screenWidth - popupWidth + gameFont.stringWidth("3") + 4, barHeight);
				graphics.drawString(rightLabel, screenWidth - popupWidth + (popupWidth - gameFont.stringWidth(rightLabel)) / 2,
						(barHeight - gameFont.getHeight()) / 2 + gameFont.getHeight(), 36);
				String hint = strings[39];
				graphics.setColor(255, 0, 0);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(hint, screenWidth - gameFont.stringWidth(hint) - 2 + shadowOffsets[k], 128 + shadowOffsets[k + 1], 36);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(hint, screenWidth - gameFont.stringWidth(hint) - 2, 128, 36);
				for (int k = 0; k < lifeCount; k++) {
					graphics.drawImage(images[48], screenWidth - 18, k * 14 + barHeight + 2, 20);
				}
			}
			// Item column depends on the background: 80 for background 2, 10 for 0, 1, 4, 5 and 6,
			// 45 otherwise. Background 2 gives x = 80 * 1.7 + 0 = 136.
			if (itemId > 0) {
				double column;
				if (background == 2) {
					column = 80.0;
				} else if (background != 1 && background != 4 && background != 5 && background != 0 && background != 6) {
					column = 45.0;
				} else {
					column = 10.0;
				}
				itemX = (int) (column * scaleFactor + offsetX);
				graphics.drawImage(images[38 + itemId], itemX, 20, 20);
			}
			// Plate ids map to labels; ids not listed use label 0.
			if (namePlate != 0) {
				nameLabelIndex = 0;
				switch (namePlate) {
				case 1:
					nameLabelIndex = 0;
					break;
				case 3:
					nameLabelIndex = 1;
					break;
				case 4:
					nameLabelIndex = 2;
					break;
				case 9:
					nameLabelIndex = 3;
					break;
				case 11:
					nameLabelIndex = 4;
					break;
				case 12:
					nameLabelIndex = 5;
					break;
				case 24:
					nameLabelIndex = 6;
					break;
				case 28:
					nameLabelIndex = 7;
					break;
				case 29:
					nameLabelIndex = 8;
					break;
				default:
					break;
				}
				plateWidth = gameFont.stringWidth(nameLabels[nameLabelIndex]) + 4;
				graphics.setColor(0, 0, 128);
				graphics.fillRect(plateX, plateY, plateWidth + 1, plateHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(plateX, plateY, plateWidth + 1, plateHeight);
				graphics.drawString(nameLabels[nameLabelIndex], plateX + (plateWidth - gameFont.stringWidth(nameLabels[nameLabelIndex])) / 2 + 1,
						plateY + (plateHeight - gameFont.getHeight()) / 2 + gameFont.getHeight(), 36);
			}
			if (showLives) {
				for (int k = 0; k < lifeCount; k++) {
					graphics.drawImage(images[48], screenWidth - 18, k * 14 + barHeight + 2, 20);
				}
			}
			// Banners sit a third of the way down (208 / 3 = 69), outlined in white, with a
			// coloured rule under them.
			if (effectMode == 1) {
				graphics.setColor(255, 255, 255);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(strings[40], (screenWidth - gameFont.stringWidth(strings[40])) / 2 + shadowOffsets[k],
							screenHeight / 3 - 4 + shadowOffsets[k + 1], 36);
				}
				graphics.setColor(0, 0, 255);
				graphics.drawString(strings[40], (screenWidth - gameFont.stringWidth(strings[40])) / 2, screenHeight / 3 - 4, 36);
				graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
			} else if (effectMode == 2) {
				graphics.setColor(255, 255, 255);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(strings[41], (screenWidth - gameFont.stringWidth(strings[41])) / 2 + shadowOffsets[k],
							screenHeight / 3 - 4 + shadowOffsets[k + 1], 36);
				}
				graphics.setColor(255, 0, 0);
				graphics.drawString(strings[41], (screenWidth - gameFont.stringWidth(strings[41])) / 2, screenHeight / 3 - 4, 36);
				graphics.fillRect(0, screenHeight / 3 - 1, screenWidth, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, screenHeight / 3, screenWidth, 1);
			}
			// The top-left label is hidden while a banner is showing.
			if (headerMode == 1 && effectMode == 0) {
				String label = strings[38];
				graphics.setColor(0, 0, 255);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(label, 1 + shadowOffsets[k], 1 + shadowOffsets[k + 1] + gameFont.getHeight(), 36);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(label, 1, 1 + gameFont.getHeight(), 36);
			}
		}
		// noBorder 0 paints 3-pixel strips at x = -3 and x = screenWidth in fillColor; the shaking
		// effects pass 1 to leave them out.
		if (noBorder == 0) {
			fillBackground(-3, 0, 3, 130);
			fillBackground(screenWidth, 0, 3, 130);
		}
	}

	/**
	 * Two frames of white stage, then return to the interrupted state with the stage and text box
	 * redrawn.
	 */
	private void drawFlash(Graphics graphics) {
		if (frameCounter < 2) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, 130);
			frameCounter++;
			return;
		}
		flashRequest = 0;
		frameCounter = 0;
		nextState = previousState;
		previousState = 180;
		drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
		drawTextBox(graphics);
		resetLine = true;
	}

	/**
	 * Eight frames alternate the gavel image 2 pixels left and right, each vibrating if enabled
	 * and held 10 ms; then a steady frame held 100 ms, music restarted, stage cleared and back to
	 * dialogue.
	 */
	private void drawGavel(Graphics graphics) {
		if (frameCounter < 8) {
			if (!vibrateOff) {
				try {
					Display.getDisplay(midlet).vibrate(300);
				} catch (Exception e) {
				}
			}
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, 130);
			if (frameCounter % 2 == 0) {
				drawImageAt(graphics, images[0], (screenWidth - 190) / 2 - 2, 0);
			} else {
				drawImageAt(graphics, images[0], (screenWidth - 190) / 2 + 2, 0);
			}
			sleepFrames(50);
			frameCounter++;
			return;
		}
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, 130);
		drawImageAt(graphics, images[0], (screenWidth - 190) / 2, 0);
		sleepFrames(500);
		if (!soundOff) {
			playTrackSound();
			soundPlayer.playPendingMidi();
		}
		speakerIndex = 0;
		backgroundIndex = 0;
		namePlateIndex = 0;
		frameCounter = 0;
		previousState = nextState;
		nextState = 10;
		resetLine = true;
	}

	private void drawObjection(Graphics graphics) {
		drawTextBox(graphics);
		if (previousState != 30) {
			argStart = 4;
			argEnd = messageLines[textIndex].indexOf(")", 1);
			objectionKind = Integer.parseInt(messageLines[textIndex].substring(argStart, argEnd));
			textCharIndex = argEnd;
		}
		if (!soundOff && frameCounter == 0) {
			if (objectionKind == 1) {
				soundPlayer.playEffect("objection02");
			} else {
				soundPlayer.playEffect("holdit");
			}
		}
		if (!vibrateOff) {
			try {
				Display.getDisplay(midlet).vibrate(300);
			} catch (Exception e) {
			}
		}
		caption = objectionKind == 1 ? strings[63] : strings[64];
		graphics.setColor(255, 0, 0);
		for (int k = 0; k < 8; k += 2) {
			graphics.drawString(caption, (screenWidth - gameFont.stringWidth(caption)) / 2 + shadowOffsets[k],
					130 + (screenHeight - 130) / 2 + shadowOffsets[k + 1], 36);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString(caption, (screenWidth - gameFont.stringWidth(caption)) / 2, 130 + (screenHeight - 130) / 2, 36);
		if (frameCounter < 12) {
			if (frameCounter % 2 == 0) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, -2, 1);
			} else {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 2, 1);
			}
			if (objectionKind == 1) {
				drawImageAt(graphics, images[56], screenWidth - 4 - 125, 20);
			} else {
				drawImageAt(graphics, images[55], 4, 20);
			}
			sleepFrames(50);
			frameCounter++;
			return;
		}
		drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
		if (objectionKind == 1) {
			drawImageAt(graphics, images[56], screenWidth - 4 - 125, 20);
		} else {
			drawImageAt(graphics, images[55], 4, 20);
		}
		sleepFrames(500);
		frameCounter = 0;
		objectionKind = 0;
		// After a press, play continues at the press target message and the target is cleared.
		if (previousState == 30) {
			savedCharIndex = textCharIndex;
			textIndex = 0;
			textCharIndex = 0;
			currentMessage = pressTarget;
			pressTarget = 0;
		}
		previousState = nextState;
		nextState = 10;
		// previousState is set to 130 after the usual copy, so the end-of-frame check in
		// drawDialogue does not redraw the stage.
		previousState = 130;
		resetLine = true;
		previousSound = -1;
		soundPlayer.stopAll();
		lastSound = savedSound;
		// previousSound was set to -1 just above, so the restored track restarts whenever its id
		// is not -1.
		if (previousSound != lastSound && !soundOff) {
			playTrackSound();
			soundPlayer.playPendingMidi();
		}
	}

	/**
	 * Shows the strings[63] caption with images[56] while the stage shakes 2 pixels for eight
	 * frames without pauses, then returns to dialogue.
	 */
	private void drawObjectionShout(Graphics graphics) {
		drawTextBox(graphics);
		graphics.setColor(255, 0, 0);
		for (int k = 0; k < 8; k += 2) {
			graphics.drawString(strings[63], (screenWidth - gameFont.stringWidth(strings[63])) / 2 + shadowOffsets[k],
					130 + (screenHeight - 130) / 2 + shadowOffsets[k + 1], 36);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString(strings[63], (screenWidth - gameFont.stringWidth(strings[63])) / 2, 130 + (screenHeight - 130) / 2, 36);
		if (frameCounter < 8) {
			if (frameCounter % 2 == 0) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, -2, 1);
			} else {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 2, 1);
			}
			drawImageAt(graphics, images[56], 4, 20);
			frameCounter++;
			return;
		}
		drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
		drawImageAt(graphics, images[56], 4, 20);
		frameCounter = 0;
		previousState = nextState;
		nextState = 10;
		resetLine = true;
	}

	/**
	 * frameCounter is raised before the test, so frames 1 and 3 shift the stage 3 pixels left and
	 * frames 2 and 4 right; then the command character is skipped and dialogue resumes.
	 */
	private void drawScreenShake(Graphics graphics) {
		if (frameCounter < 4) {
			frameCounter++;
			if (frameCounter % 2 == 0) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 3, 0);
				return;
			}
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, -3, 0);
			return;
		}
		previousState = nextState;
		nextState = 10;
		textCharIndex++;
		frameCounter = 0;
		resetLine = true;
	}

	/**
	 * Runs slideFrames frames. Kind 0 lowers three images from y = 13 to 42; otherwise two images
	 * move in from both sides: with centerX = 111 the left one goes from x = 9 to 38 and the right
	 * from 140 to 111.
	 */
	private void drawVerdict(Graphics graphics) {
		int centerX = 7 + screenWidth / 2;
		if (frameCounter < slideFrames) {
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
			if (verdictKind == 0) {
				graphics.setColor(0, 0, 255);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(strings[62], (screenWidth - gameFont.stringWidth(strings[62])) / 2 + shadowOffsets[k], 130 + shadowOffsets[k + 1], 36);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(strings[62], (screenWidth - gameFont.stringWidth(strings[62])) / 2, 130, 36);
				drawImageAt(graphics, images[57], (screenWidth - 198) / 2 + 2, 13 + frameCounter);
				drawImageAt(graphics, images[58], (screenWidth - 198) / 2 + 73, 13 + frameCounter);
				drawImageAt(graphics, images[59], (screenWidth - 198) / 2 + 58 + 73 + 12, 13 + frameCounter);
			} else {
				graphics.setColor(0, 0, 255);
				for (int k = 0; k < 8; k += 2) {
					graphics.drawString(strings[61], (screenWidth - gameFont.stringWidth(strings[61])) / 2 + shadowOffsets[k], 130 + shadowOffsets[k + 1], 36);
				}
				graphics.setColor(255, 255, 255);
				graphics.drawString(strings[61], (screenWidth - gameFont.stringWidth(strings[61])) / 2, 130, 36);
				drawImageAt(graphics, images[58], centerX - 73 - 29 + frameCounter, 43);
				drawImageAt(graphics, images[59], centerX + (29 - frameCounter), 43);
			}
			frameCounter++;
			return;
		}
		// Restores normal text mode and clears the box so the following text starts fresh.
		frameCounter = 0;
		previousState = nextState;
		nextState = 10;
		wordWrapMode = true;
		fastForward = false;
		drawTextBox(graphics);
		resetLine = true;
		normalColor = true;
		breakLine = true;
	}

	/**
	 * Three phases across frames: the image slides in from the right 30 pixels per frame until
	 * slideInOffset reaches 208 (seven frames), holds for 60 frames, then drops. The drop ends
	 * once 10 * 1.7 + frameCounter reaches 130, that is frameCounter 113, and speeds from 2 to 6
	 * pixels per frame after frameCounter passes 68.
	 */
	private void drawEvidenceSlide(Graphics graphics) {
		boolean slidIn = false;
		boolean shown = false;
		if (slideInOffset < 208) {
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
			// At offset 0 the image starts at x = 61 + 208 = 269, past the right edge, and ends at
			// 61.
			drawImageAt(graphics, images[60], (int) (36.0 * scaleFactor + offsetX + 208.0 - slideInOffset), (int) (3.0 * scaleFactor));
			slideInOffset += 30;
		} else {
			slidIn = true;
		}
		if (slidIn) {
			if (slideCounter < 60) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
				drawImageAt(graphics, images[60], (int) (36.0 * scaleFactor + offsetX), (int) (3.0 * scaleFactor));
				slideCounter++;
			} else {
				shown = true;
			}
		}
		if (shown) {
			if (10.0 * scaleFactor + frameCounter < 130.0) {
				if (10.0 * scaleFactor + frameCounter > 85.0) {
					slideStep = 6;
				}
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
				drawImageAt(graphics, images[60], (int) (36.0 * scaleFactor + offsetX), (int) (3.0 * scaleFactor + frameCounter));
				frameCounter += slideStep;
				drawTextBox(graphics);
				return;
			}
			frameCounter = 0;
			slideCounter = 0;
			slideInOffset = 0;
			slideStep = 2;
			textCharIndex++;
			previousState = nextState;
			nextState = 10;
			resetLine = true;
		}
	}

	/**
	 * Draws each non-null label in a boxed strip at the bottom, the left one from x = 0 and the
	 * right one ending at the right edge.
	 */
	private void drawStatus(Graphics graphics) {
		if (statusTexts[0] != null) {
			String text = statusTexts[0];
			graphics.setColor(0, 0, 128);
			graphics.fillRect(0, screenHeight - gameFont.getHeight() + 2, gameFont.stringWidth(text) + 4, gameFont.getHeight() - 3);
			graphics.setColor(255, 255, 255);
			graphics.drawRect(0, screenHeight - gameFont.getHeight() + 2, gameFont.stringWidth(text) + 4, gameFont.getHeight() - 3);
			graphics.drawString(text, 2, screenHeight, 36);
		}
		if (statusTexts[1] != null) {
			String text = statusTexts[1];
			graphics.setColor(0, 0, 128);
			graphics.fillRect(screenWidth - gameFont.stringWidth(text) - 4, screenHeight - gameFont.getHeight() + 2, gameFont.stringWidth(text) + 3,
					gameFont.getHeight() - 3);
			graphics.setColor(255, 255, 255);
			graphics.drawRect(screenWidth - gameFont.stringWidth(text) - 4, screenHeight - gameFont.getHeight() + 2, gameFont.stringWidth(text) + 3,
					gameFont.getHeight() - 3);
			graphics.drawString(text, screenWidth - gameFont.stringWidth(text) - 2, screenHeight, 36);
		}
	}

	/**
	 * draws the sprites of a character; tens select the character, units the
	 * pose, positions are scaled to the stage
	 */
	private void drawCharacter(Graphics graphics, int character, int shift) {
		// Characters 1, 3, 4, 9, 11 and 12 are drawn; any other tens value draws nothing. Some
		// characters use scaled stage coordinates and others raw pixels, and several poses stack a
		// body and a head image; for example 120 places images[22] at x = (36 + shift) * 1.7 +
		// offsetX, which is 61 at shift 0.
		switch (character / 10) {
		case 1:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[62], 34 + shift + offsetX, (int) (1.0 * scaleFactor), 20);
				graphics.drawImage(images[63], (int) ((0 + shift) * scaleFactor + offsetX), (int) (30.0 * scaleFactor), 20);
				return;
			case 1:
				graphics.drawImage(images[64], (int) ((2 + shift) * scaleFactor + offsetX), (int) (4.0 * scaleFactor), 20);
				return;
			case 2:
				graphics.drawImage(images[63], (int) ((0 + shift) * scaleFactor + offsetX), (int) (30.0 * scaleFactor), 20);
				graphics.drawImage(images[65], 34 + shift + offsetX, (int) (1.0 * scaleFactor) + 1, 20);
				return;
			case 3:
				graphics.drawImage(images[66], (int) ((1 + shift) * scaleFactor + offsetX), (int) (7.0 * scaleFactor), 20);
				return;
			case 4:
				graphics.drawImage(images[67], (int) (shift * scaleFactor + offsetX), 0, 20);
				return;
			case 5:
				graphics.drawImage(images[68], (int) ((5 + shift) * scaleFactor + offsetX), (int) (1.0 * scaleFactor), 20);
				return;
			default:
				return;
			}
		case 3:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[31], 56 + shift, 64, 20);
				graphics.drawImage(images[32], 79 + shift, 7, 20);
				return;
			case 1:
				graphics.drawImage(images[31], 56 + shift, 64, 20);
				graphics.drawImage(images[33], 79 + shift, 8, 20);
				return;
			case 2:
				graphics.drawImage(images[34], 59 + shift, 8, 20);
				return;
			case 3:
				graphics.drawImage(images[36], 74 + shift, 5, 20);
				return;
			case 4:
				graphics.drawImage(images[37], 65 + shift, 8, 20);
				return;
			case 5:
				graphics.drawImage(images[35], 72 + shift, 6, 20);
				return;
			default:
				return;
			}
		case 4:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[14], 84 + shift, 18, 20);
				return;
			case 1:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[15], 84 + shift, 18, 20);
				return;
			case 2:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[16], 84 + shift, 18, 20);
				return;
			case 3:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[17], 84 + shift, 18, 20);
				return;
			case 4:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[18], 84 + shift, 18, 20);
				return;
			case 5:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[14], 84 + shift, 18, 20);
				graphics.drawImage(images[19], 84 + shift, 18, 20);
				return;
			case 6:
				graphics.drawImage(images[13], 53 + shift, 56, 20);
				graphics.drawImage(images[20], 84 + shift, 18, 20);
				return;
			default:
				return;
			}
		case 9:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[53], (int) ((76 + shift) * scaleFactor + offsetX), (int) (5.0 * scaleFactor), 20);
				return;
			case 1:
				graphics.drawImage(images[54], screenWidth - 90 + offsetX + shift, (int) (14.0 * scaleFactor), 20);
				return;
			default:
				return;
			}
		case 11:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[10], (int) ((18 + shift) * scaleFactor + offsetX), (int) (5.0 * scaleFactor), 20);
				return;
			case 1:
				graphics.drawImage(images[12], (int) ((27 + shift) * scaleFactor + offsetX), 0, 20);
				return;
			case 2:
				graphics.drawImage(images[9], (int) ((16 + shift) * scaleFactor + offsetX), 0, 20);
				return;
			case 3:
				graphics.drawImage(images[8], (int) ((35 + shift) * scaleFactor + offsetX), 0, 20);
				return;
			case 4:
				graphics.drawImage(images[11], (int) ((23 + shift) * scaleFactor + offsetX), 0, 20);
				return;
			default:
				return;
			}
		case 12:
			switch (character % 10) {
			case 0:
				graphics.drawImage(images[22], (int) ((36 + shift) * scaleFactor + offsetX), (int) (30.0 * scaleFactor) + 2, 20);
				graphics.drawImage(images[27], (int) ((46 + shift) * scaleFactor + offsetX), (int) (6.0 * scaleFactor) + 2, 20);
				break;
			case 1:
				graphics.drawImage(images[22], (int) ((36 + shift) * scaleFactor + offsetX), (int) (30.0 * scaleFactor) + 2, 20);
				graphics.drawImage(images[28], (int) ((36 + shift) * scaleFactor + offsetX), (int) (6.0 * scaleFactor) + 2, 20);
				break;
			case 2:
				graphics.drawImage(images[26], (int) ((33 + shift) * scaleFactor + offsetX), (int) (10.0 * scaleFactor) + 2, 20);
				break;
			case 3:
				graphics.drawImage(images[29], (int) ((16 + shift) * scaleFactor + offsetX), (int) (28.0 * scaleFactor) + 2, 20);
				break;
			case 4:
				graphics.drawImage(images[25], (int) ((34 + shift) * scaleFactor + offsetX), (int) (4.0 * scaleFactor), 20);
				break;
			case 5:
				graphics.drawImage(images[23], (int) ((43 + shift) * scaleFactor + offsetX), (int) (5.0 * scaleFactor), 20);
				break;
			case 6:
				graphics.drawImage(images[24], (int) ((43 + shift) * scaleFactor + offsetX), (int) (6.0 * scaleFactor) + 2, 20);
				break;
			case 7:
				graphics.drawImage(images[21], (int) ((36 + shift) * scaleFactor + offsetX), (int) (30.0 * scaleFactor) + 2, 20);
				graphics.drawImage(images[27], (int) ((46 + shift) * scaleFactor + offsetX) + 2, (int) (6.0 * scaleFactor) + 2, 20);
				break;
			case 8:
				graphics.drawImage(images[30], (int) ((10 + shift) * scaleFactor + offsetX), 0, 20);
				break;
			default:
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * moves the court record cursor, left and right switch between tabs when
	 * the header is focused
	 */
	private void updateCursor() {
		// The side strips are painted only while menuOpen is set.
		if (menuOpen) {
			fillBackground(-3, 0, 3, 130);
			fillBackground(screenWidth, 0, 3, 130);
		}
		if (nextState == 40) {
			headerFocused = false;
		}
		// Up and down switch focus between the entry row and the tab header, except in present
		// mode.
		if ((keyMask & 0x40002) != 0 || (keyMask & 0x1000040) != 0) {
			keyMask &= ~0x40002;
			keyMask &= ~0x1000040;
			if (nextState != 40) {
				headerFocused = !headerFocused;
			}
		}
		// Left on the header switches tab: without targets it swaps the slot range between 5-9 and
		// 0-4 and jumps to its first slot; with a target it only flips menuOpen. Otherwise the
		// cursor steps down through [low, high), wrapping and skipping locked slots, for at most
		// high - low steps. With low 5, high 10, slots 5 and 7 unlocked and the cursor on 7, it
		// tries 6 and stops on 5.
		if ((keyMask & 0x100004) != 0) {
			keyMask &= ~0x100004;
			if (headerFocused) {
				profilesTab = !profilesTab;
				if (pressTarget <= 0 && presentTarget <= 0) {
					if (evidenceShown) {
						evidenceShown = false;
						focusedOption = 0;
						cursorIndex = focusedOption;
						low = 0;
						high = 5;
					} else {
						evidenceShown = true;
						focusedOption = 5;
						cursorIndex = focusedOption;
						low = 5;
						high = 10;
					}
				} else {
					menuOpen = !menuOpen;
				}
			} else {
				if (cursorIndex <= low) {
					cursorIndex = high;
				}
				int tries = high - low;
				do {
					cursorIndex--;
					if (cursorIndex < low) {
						cursorIndex = high - 1;
					}
				} while (unlockedFlags[cursorIndex] != 1 && --tries > 0);
				focusedOption = cursorIndex;
			}
		} else if ((keyMask & 0x400020) != 0) {
			keyMask &= ~0x400020;
			if (headerFocused) {
				profilesTab = !profilesTab;
				if (pressTarget <= 0 && presentTarget <= 0) {
					if (evidenceShown) {
						evidenceShown = false;
						focusedOption = 0;
						cursorIndex = focusedOption;
						low = 0;
						high = 5;
					} else {
						evidenceShown = true;
						focusedOption = 5;
						cursorIndex = focusedOption;
						low = 5;
						high = 10;
					}
				} else {
					menuOpen = !menuOpen;
				}
			} else {
				// Right mirrors left: from slot 9 the cursor wraps to low - 1 so the first
				// increment lands on slot 5.
				if (cursorIndex >= high - 1) {
					cursorIndex = low - 1;
				}
				int tries = high - low;
				do {
					cursorIndex++;
					if (cursorIndex > high - 1) {
						cursorIndex = low;
					}
				} while (unlockedFlags[cursorIndex] != 1 && --tries > 0);
				focusedOption = cursorIndex;
			}
		}
		// The present result compares this with presentSlot.
		selectedSlot = cursorIndex;
	}

	/**
	 * Draws the choice screen over the full display every frame. Inline %c sets colour, %y moves y
	 * down a line, %j(n) records a choice's target and other commands are skipped to their ')'.
	 * Rows after the first two are indented 24 pixels, and rows 2 to 4 store where the cursor
	 * goes, so at most three choices are placed.
	 */
	private void drawChoiceMenu(Graphics graphics, String[] lines) {
		String text = "";
		int[] targets = new int[3];
		int[] rowTops = new int[3];
		int[] rowAdjust = new int[3];
		int y = 0;
		int choiceCount = 0;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(colorPalette[textColorIndex]);
		for (int row = 0; row < lines.length; row++) {
			if (lines[row].length() > 1 && lines[row].substring(0, 1).equals("\t")) {
				for (int pos = 1; pos < lines[row].length(); pos++) {
					String character = lines[row].substring(pos, pos + 1);
					if (character.equals("%")) {
						String command = lines[row].substring(pos + 1, pos + 2);
						if (command.equals("c")) {
							int start = pos + 3;
							pos = lines[row].indexOf(")", pos);
							int colorIndex = Integer.parseInt(lines[row].substring(start, pos));
							graphics.setColor(colorPalette[colorIndex]);
						} else if (command.equals("y")) {
							y = gameFont.getHeight();
							pos++;
						} else if (command.equals("j")) {
							int start = pos + 3;
							pos = lines[row].indexOf(")", pos);
							targets[choiceCount] = Integer.parseInt(lines[row].substring(start, pos));
							choiceCount++;
						} else if (lines[row].indexOf(")", pos) > 0) {
							pos = lines[row].indexOf(")", pos);
						} else {
							pos++;
						}
					} else {
						text = text.concat(character);
					}
				}
				// Rows after index 1 are the choices; lineCount counts the wrapped lines drawn.
				if (row > 1) {
					lineOffsetX = 24;
				} else {
					lineOffsetX = 0;
				}
				wrappedLines = wrapText(text, screenWidth - 10);
				for (int k = 0; k <= wrappedLines.length - 1; k++) {
					lineCount++;
					graphics.drawString(wrappedLines[k], 2 + lineOffsetX, y + 1 + k * (gameFont.getHeight() + 1), 36);
				}
				text = "";
				// The cursor offset depends on wrapping: a one-line row puts images[52] one font
				// height above the row's y, level with its text, and a two-line row puts it one
				// pixel below.
				if (row > 1 && row < 5) {
					rowTops[row - 2] = y;
					if (wrappedLines.length - 1 > 0) {
						rowAdjust[row - 2] = (wrappedLines.length - 1) * gameFont.getHeight() - gameFont.getHeight() + 1;
					} else {
						rowAdjust[row - 2] = (wrappedLines.length - 1) * gameFont.getHeight() - gameFont.getHeight();
					}
				}
				y += gameFont.getHeight();
			}
			// Each text row advances y by one font height plus one per wrapped line, so a row
			// wrapping to 2 lines moves y by 3 font heights.
			y += gameFont.getHeight() * lineCount;
			lineCount = 0;
		}
		graphics.drawImage(images[52], 2, rowTops[choiceIndex] + rowAdjust[choiceIndex], 20);
		// Setting state 20 on every frame is what makes previousState read 20 when keyPressed sees
		// select.
		previousState = nextState;
		nextState = 20;
		savedCharIndex = textCharIndex;
		// 0x400 opens the record view from the choice menu on the slot 5-9 tab.
		if ((keyMask & 0x400) != 0) {
			keyMask &= ~0x400;
			evidenceShown = true;
			if (nextState != 80 && !recordClosed) {
				previousState = nextState;
				nextState = 80;
			}
			keyMask = 0;
			savedCharIndex = textCharIndex;
			savedTextIndex = textIndex;
			menuOpen = false;
			cursorIndex = 5;
			altLow = 5;
			altHigh = 10;
			low = 5;
			high = 10;
			profilesTab = false;
			focusedOption = 5;
		} else if ((keyMask & 0x40002) != 0) {
			keyMask &= ~0x40002;
			choiceIndex--;
			if (choiceIndex < 0) {
				choiceIndex = choiceCount - 1;
			}
		} else if ((keyMask & 0x1000040) != 0) {
			keyMask &= ~0x1000040;
			choiceIndex++;
			if (choiceIndex > choiceCount - 1) {
				choiceIndex = 0;
			}
		}
		recordClosed = false;
		// The target of the highlighted choice is stored every frame, so a select press in
		// keyPressed has only to restart the text.
		currentMessage = targets[choiceIndex];
	}

	/**
	 * Handles keys in the record view (state 80).
	 */
	private void updateMenuInput() {
		if (nextState == 40) {
			headerFocused = false;
		}
		// 0x200 turns the page of a long description: after an overflow the next page starts at
		// index visibleCount, otherwise it returns to the top.
		if ((keyMask & 0x200) != 0) {
			keyMask &= ~0x200;
			// page through a long description
			if (descriptionOverflow) {
				if (overflowed) {
					wrapStart = visibleCount;
					savedScroll = visibleCount;
					scrollBase = visibleCount;
					visibleCount = 0;
				} else {
					wrapStart = 0;
					visibleCount = 0;
					savedScroll = visibleCount;
					scrollBase = visibleCount;
				}
			}
			focusedOption = cursorIndex;
			return;
		}
		// Left and right move the cursor when the entry row has focus; on the header they switch
		// tab and range. Either way the description scroll is reset.
		if ((keyMask & 0x40002) == 0 && (keyMask & 0x1000040) == 0) {
			if ((keyMask & 0x100004) != 0) {
				keyMask &= ~0x100004;
				if (!headerFocused) {
					wrapStart = 0;
					visibleCount = 0;
					savedScroll = 0;
					descriptionOverflow = false;
					scrollBase = 0;
					if (cursorIndex <= altLow) {
						cursorIndex = altHigh;
					}
					int tries = altHigh - altLow;
					do {
						cursorIndex--;
						if (cursorIndex < altLow) {
							cursorIndex = altHigh - 1;
						}
					} while (unlockedFlags[cursorIndex] != 1 && --tries > 0);
					focusedOption = cursorIndex;
					return;
				}
				profilesTab = !profilesTab;
				wrapStart = 0;
				visibleCount = 0;
				savedScroll = 0;
				descriptionOverflow = false;
				scrollBase = 0;
				if (evidenceShown) {
					evidenceShown = false;
					focusedOption = 0;
					cursorIndex = focusedOption;
					altLow = 0;
					altHigh = 5;
					return;
				}
				evidenceShown = true;
				focusedOption = 5;
				cursorIndex = focusedOption;
				altLow = 5;
				altHigh = 10;
				return;
			}
			if ((keyMask & 0x400020) != 0) {
				keyMask &= ~0x400020;
				if (!headerFocused) {
					wrapStart = 0;
					visibleCount = 0;
					savedScroll = 0;
					descriptionOverflow = false;
					scrollBase = 0;
					if (cursorIndex >= altHigh - 1) {
						cursorIndex = altLow - 1;
					}
					int tries = altHigh - altLow;
					do {
						cursorIndex++;
						if (cursorIndex > altHigh - 1) {
							cursorIndex = altLow;
						}
					} while (unlockedFlags[cursorIndex] != 1 && --tries > 0);
					focusedOption = cursorIndex;
					return;
				}
				profilesTab = !profilesTab;
				wrapStart = 0;
				visibleCount = 0;
				savedScroll = 0;
				descriptionOverflow = false;
				scrollBase = 0;
				if (evidenceShown) {
					evidenceShown = false;
					focusedOption = 0;
					cursorIndex = focusedOption;
					altLow = 0;
					altHigh = 5;
					return;
				}
				evidenceShown = true;
				focusedOption = 5;
				cursorIndex = focusedOption;
				altLow = 5;
				altHigh = 10;
				return;
			}
			// With no key, the description is drawn again from the start of its current page.
			wrapStart = scrollBase;
			visibleCount = 0;
		} else {
			// Up or down switches focus between the entry row and the header, except in present
			// mode.
			keyMask &= ~0x40002;
			keyMask &= ~0x1000040;
			if (nextState != 40) {
				headerFocused = !headerFocused;
			}
		}
	}

	/**
	 * Sleeps time / 5 ms, so callers' values are five times the real delay: 50 gives 10 ms, 500
	 * gives 100 ms, 3000 gives 600 ms. The sleep happens inside paint, so the frame is shown only
	 * after it.
	 */
	private static void sleepFrames(int time) {
		try {
			Thread.sleep(time / 5);
		} catch (Exception e) {
		}
	}

	/**
	 * finds the message with the given id in the script and runs the screen
	 * of the current sub state on it
	 */
	private void showMessage(Graphics graphics, int messageId) {
		// Ids below 1999 are looked up in sceneMessageIds; the search runs over every group, and
		// the last match sets sceneIndex.
		if (messageId < 1999) {
			for (int group = 0; group < sceneMessageIds.length; group++) {
				for (int k = 0; k < sceneMessageIds[group].length; k++) {
					if (sceneMessageIds[group][k] == messageId) {
						sceneIndex = group;
						break;
					}
				}
			}
			if (sceneIndex < 0) {
				currentMessage = 0;
				return;
			}
			// The group's text is split again only when the group changes; cachedScene -1 forces
			// it.
			if (sceneIndex != cachedScene) {
				int length = scriptLength(sceneIndex);
				if (length <= 0) {
					currentMessage = 0;
					return;
				}
				cachedScene = sceneIndex;
				currentScript = new String(scriptData[sceneIndex], 0, length);
				sceneLines = splitString(currentScript, "&");
			}
			// Entries start "mes(id)"; the id is read from index 4 up to the first ')'.
			for (int entry = 0; entry < sceneLines.length; entry++) {
				if (sceneLines[entry].substring(0, 3).equals("mes")) {
					int idEnd = sceneLines[entry].indexOf(")", 1);
					if (Integer.parseInt(sceneLines[entry].substring(4, idEnd)) == messageId) {
						try {
							messageLines = splitString(sceneLines[entry], "\n");
						} catch (Exception e) {
						}
						try {
							setStatusText(0, null);
							setStatusText(1, null);
							// Dispatch on the sub state. 30, 50 and 70 only read keys and leave
							// the last picture on screen; 40 and 80 draw the record page, opening
							// on slot 5 if no entry is focused. Any exception is swallowed, so a
							// faulty script line only ends this frame's work.
							switch (nextState) {
							case 2:
								setStatusText(0, null);
								setStatusText(1, null);
								drawSaveConfirm(graphics);
								break;
							case 3:
								setStatusText(0, null);
								setStatusText(1, null);
								drawQuitConfirm(graphics);
								break;
							case 10:
								if (openingDone) {
									setStatusText(0, strings[22]);
									setStatusText(1, strings[20]);
								} else {
									setStatusText(0, null);
									setStatusText(1, strings[19]);
								}
								drawDialogue(graphics, messageLines);
								break;
							case 20:
								setStatusText(0, null);
								setStatusText(1, strings[20]);
								drawChoiceMenu(graphics, choiceLines);
								break;
							case 30:
								setStatusText(0, strings[22]);
								setStatusText(1, strings[20]);
								handleCrossExamKeys();
								break;
							case 40:
								setStatusText(0, null);
								setStatusText(1, strings[15]);
								if (focusedOption == -1) {
									focusedOption = 5;
								}
								drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
								break;
							case 50:
								setStatusText(0, strings[22]);
								setStatusText(1, strings[20]);
								handleTextKeys();
								break;
							case 60:
								setStatusText(0, strings[15]);
								setStatusText(1, null);
								drawPauseMenu(graphics);
								break;
							case 70:
								setStatusText(0, strings[22]);
								setStatusText(1, strings[20]);
								handleTextKeys();
								break;
							case 80:
								setStatusText(0, null);
								setStatusText(1, strings[15]);
								if (focusedOption == -1) {
									focusedOption = 5;
								}
								drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
								break;
							case 110:
								setStatusText(0, strings[22]);
								setStatusText(1, strings[20]);
								drawPresentResult(graphics);
								break;
							case 120:
								drawGavel(graphics);
								break;
							case 130:
								drawObjection(graphics);
								break;
							case 140:
								drawObjectionShout(graphics);
								break;
							case 150:
								drawVerdict(graphics);
								break;
							case 160:
								drawEvidenceSlide(graphics);
								break;
							case 170:
								drawScreenShake(graphics);
								break;
							case 180:
								drawFlash(graphics);
								break;
							case 190:
								setStatusText(0, null);
								setStatusText(1, strings[19]);
								drawOpeningSequence(graphics);
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					}
				}
			}
			return;
		}
		// Id 1999 sets up the ending screen, with text starting one font height plus 103 pixels
		// from the top.
		if (messageId == 1999) {
			gameState = 3;
			lineY = 0;
			endingLine = -1;
			pageIndex = 0;
			textTop = 10;
			lineCounter = 0;
			textTop += 93 + gameFont.getHeight();
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		// All other ids, including 9999 and 19999, are read from the dataIndex block, which is
		// split again on every call.
		int length = scriptLength(dataIndex);
		currentScript = new String(scriptData[dataIndex], 0, length);
		String[] entries = splitString(currentScript, "&");
		for (int entry = 0; entry < entries.length; entry++) {
			if (entries[entry].substring(0, 3).equals("mes")) {
				int idEnd = entries[entry].indexOf(")", 1);
				if (Integer.parseInt(entries[entry].substring(4, idEnd)) == messageId) {
					try {
						messageLines = splitString(entries[entry], "\n");
					} catch (Exception e) {
					}
					try {
						setStatusText(0, null);
						setStatusText(1, null);
						// Same sub-state dispatch as for the grouped messages.
						switch (nextState) {
						case 2:
							setStatusText(0, null);
							setStatusText(1, null);
							drawSaveConfirm(graphics);
							break;
						case 3:
							setStatusText(0, null);
							setStatusText(1, null);
							drawQuitConfirm(graphics);
							break;
						case 10:
							if (openingDone) {
								setStatusText(0, strings[22]);
								setStatusText(1, strings[20]);
							} else {
								setStatusText(0, null);
								setStatusText(1, strings[19]);
							}
							drawDialogue(graphics, messageLines);
							break;
						case 20:
							setStatusText(0, null);
							setStatusText(1, strings[20]);
							drawChoiceMenu(graphics, choiceLines);
							break;
						case 30:
							setStatusText(0, strings[22]);
							setStatusText(1, strings[20]);
							handleCrossExamKeys();
							break;
						case 40:
							setStatusText(0, null);
							setStatusText(1, strings[15]);
							if (focusedOption == -1) {
								focusedOption = 5;
							}
							drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
							break;
						case 50:
							setStatusText(0, strings[22]);
							setStatusText(1, strings[20]);
							handleTextKeys();
							break;
						case 60:
							setStatusText(0, strings[15]);
							setStatusText(1, null);
							drawPauseMenu(graphics);
							break;
						case 70:
							setStatusText(0, strings[22]);
							setStatusText(1, strings[20]);
							handleTextKeys();
							break;
						case 80:
							setStatusText(0, null);
							setStatusText(1, strings[15]);
							if (focusedOption == -1) {
								focusedOption = 5;
							}
							drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
							break;
						case 110:
							setStatusText(0, strings[22]);
							setStatusText(1, strings[20]);
							drawPresentResult(graphics);
							break;
						case 120:
							drawGavel(graphics);
							break;
						case 130:
							drawObjection(graphics);
							break;
						case 140:
							drawObjectionShout(graphics);
							break;
						case 150:
							drawVerdict(graphics);
							break;
						case 160:
							drawEvidenceSlide(graphics);
							break;
						case 170:
							drawScreenShake(graphics);
							break;
						case 180:
							drawFlash(graphics);
							break;
						case 190:
							setStatusText(0, null);
							setStatusText(1, strings[19]);
							drawOpeningSequence(graphics);
							break;
						default:
							break;
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/** maps key codes to the bit mask used for input */
	private static int mapKeyCode(int keyCode) {
		// Star gives the same bit as code -7, so either acts as the 0x400 key.
		switch (keyCode) {
		case -7:
			return 1024;
		case -6:
			return 512;
		case -5:
			return 256;
		case -4:
			return 32;
		case -3:
			return 4;
		case -2:
			return 64;
		case -1:
			return 2;
		case KEY_POUND:
			return 8;
		case KEY_STAR:
			return 1024;
		case KEY_NUM0:
			return 65536;
		case KEY_NUM1:
			return 131072;
		case KEY_NUM2:
			return 262144;
		case KEY_NUM3:
			return 524288;
		case KEY_NUM4:
			return 1048576;
		case KEY_NUM5:
			return 2097152;
		case KEY_NUM6:
			return 4194304;
		case KEY_NUM7:
			return 8388608;
		case KEY_NUM8:
			return 16777216;
		case KEY_NUM9:
			return 33554432;
		default:
			return 0;
		}
	}

	/**
	 * The text box fills everything below y = 130, 78 pixels at this screen size, with a white
	 * border.
	 */
	private static void drawTextBox(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 130, screenWidth, screenHeight - 130);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 130, screenWidth - 1, screenHeight - 130 - 1);
	}

	/**
	 * Pause menu with four rows: sound, vibration, save and quit. Select toggles a setting,
	 * starting or stopping music at once, or opens the save (2) or quit (3) dialog; up and down
	 * cycle and wrap. 0x200 closes it: back to present mode if that is where it came from,
	 * otherwise the saved line replays from its start with fast-forward.
	 */
	private int drawPauseMenu(Graphics graphics) {
		String[] items = { strings[28], strings[30], strings[42], strings[43] };
		graphics.setColor(0, 0, 80);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		items[0] = soundOff ? strings[29] : strings[28];
		items[1] = !vibrateOff ? strings[30] : strings[31];
		int y = 10 + gameFont.getHeight();
		for (int k = 0; k < items.length; k++) {
			String item = items[k];
			graphics.drawString(item, (screenWidth - gameFont.stringWidth(item)) / 2, y, 36);
			y += gameFont.getHeight() + 4 + 21;
		}
		// The cursor sits left of the highlighted label, one font height above its baseline.
		graphics.drawImage(images[52], (screenWidth - gameFont.stringWidth(items[optionIndex])) / 2 - 21 - 2,
				10 + gameFont.getHeight() + optionIndex * (gameFont.getHeight() + 4 + 21) - gameFont.getHeight(), 20);
		if ((keyMask & 0x200100) != 0) {
			keyMask &= ~0x200100;
			if (optionIndex == 0) {
				if (soundOff) {
					soundOff = !soundOff;
					playTrackSound();
					soundPlayer.playPendingMidi();
				} else {
					soundOff = !soundOff;
					previousSound = -1;
					soundPlayer.stopAll();
				}
			} else if (optionIndex == 1) {
				vibrateOff = !vibrateOff;
				if (!vibrateOff) {
					Display.getDisplay(midlet).vibrate(300);
				}
			} else if (optionIndex == 2) {
				confirmChoice = 0;
				previousState = nextState;
				nextState = 2;
				savedCharIndex = textCharIndex;
			} else if (optionIndex == 3) {
				previousState = nextState;
				nextState = 3;
				savedCharIndex = textCharIndex;
			}
		} else if ((keyMask & 0x1000040) != 0) {
			keyMask &= ~0x1000040;
			if (optionIndex == items.length - 1) {
				optionIndex = 0;
			} else {
				optionIndex++;
			}
		} else if ((keyMask & 0x40002) != 0) {
			keyMask &= ~0x40002;
			if (optionIndex == 0) {
				optionIndex = items.length - 1;
			} else {
				optionIndex--;
			}
		} else if ((keyMask & 0x200) != 0) {
			keyMask &= ~0x200;
			if (previousState == 40) {
				nextState = 40;
			} else {
				optionIndex = 0;
				textIndex = savedTextIndex;
				textCharIndex = 0;
				savedCharIndex = textCharIndex;
				nextState = 10;
				fastForward = true;
			}
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 0);
		}
		return optionIndex;
	}

	/**
	 * Save dialog with the strings[44] question and two answers; up and down toggle confirmChoice.
	 * Its loops use textIndex as the counter, overwriting the dialogue position, which the pause
	 * menu restores from savedTextIndex when closed.
	 */
	private void drawSaveConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 80);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		int y = 10 + gameFont.getHeight();
		currentLine = strings[44];
		wrappedLines = wrapText(currentLine, screenWidth - 5);
		for (textIndex = 0; textIndex <= wrappedLines.length - 1; textIndex++) {
			graphics.drawString(wrappedLines[textIndex], (screenWidth - gameFont.stringWidth(wrappedLines[textIndex])) / 2 + 1,
					y + 1 + textIndex * (gameFont.getHeight() + 1), 36);
		}
		int yesY = y + (gameFont.getHeight() * textIndex + 10 + 21);
		currentLine = strings[45];
		graphics.drawString(currentLine, (screenWidth - gameFont.stringWidth(currentLine)) / 2, yesY, 36);
		int noY = yesY + (gameFont.getHeight() + 10 + 21);
		currentLine = strings[46];
		graphics.drawString(currentLine, (screenWidth - gameFont.stringWidth(currentLine)) / 2, noY, 36);
		graphics.drawImage(images[52], (screenWidth - gameFont.stringWidth("Yes")) / 2 - 21 - 3,
				gameFont.getHeight() * textIndex + gameFont.getHeight() + confirmChoice * (gameFont.getHeight() + 21 + 10) + gameFont.getHeight(), 20);
		if ((keyMask & 0x200100) != 0) {
			keyMask &= ~0x200100;
			// The first answer saves, shows strings[47] and strings[48], and waits in state 100
			// for select, which returns to the pause menu; the second answer goes straight back.
			if (confirmChoice == 0) {
				saveGame();
				graphics.setColor(0, 0, 80);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
				currentLine = strings[47];
				wrappedLines = wrapText(currentLine, screenWidth - 5);
				for (textIndex = 0; textIndex <= wrappedLines.length - 1; textIndex++) {
					graphics.drawString(wrappedLines[textIndex], (screenWidth - gameFont.stringWidth(wrappedLines[textIndex])) / 2 + 1,
							screenHeight / 2 - textIndex * gameFont.getHeight() + 1 + textIndex * (gameFont.getHeight() + 1), 36);
				}
				int offset = textIndex * (gameFont.getHeight() + 1);
				currentLine = strings[48];
				wrappedLines = wrapText(currentLine, screenWidth - 5);
				for (textIndex = 0; textIndex <= wrappedLines.length - 1; textIndex++) {
					graphics.drawString(wrappedLines[textIndex], (screenWidth - gameFont.stringWidth(wrappedLines[textIndex])) / 2 + 1,
							offset + screenHeight / 2 + textIndex * (gameFont.getHeight() + 1), 36);
				}
				previousState = nextState;
				nextState = 100;
				savedCharIndex = textCharIndex;
				return;
			}
			previousState = nextState;
			nextState = 60;
			savedCharIndex = textCharIndex;
			return;
		}
		// 0x1040042 combines the up and down bits.
		if ((keyMask & 0x1040042) != 0) {
			keyMask &= ~0x1040042;
			confirmChoice = confirmChoice == 0 ? 1 : 0;
		}
	}

	/**
	 * Quit dialog: the first answer stops the music, resets the text position and returns to the
	 * title; the second goes back to the pause menu.
	 */
	private void drawQuitConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 80);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		int y = 10 + gameFont.getHeight();
		currentLine = strings[43];
		wrappedLines = wrapText(currentLine, screenWidth - 5);
		for (textIndex = 0; textIndex <= wrappedLines.length - 1; textIndex++) {
			graphics.drawString(wrappedLines[textIndex], (screenWidth - gameFont.stringWidth(wrappedLines[textIndex])) / 2 + 1,
					y + 1 + textIndex * (gameFont.getHeight() + 1), 36);
		}
		int yesY = y + (gameFont.getHeight() * textIndex + 10 + 21);
		currentLine = strings[45];
		graphics.drawString(currentLine, (screenWidth - gameFont.stringWidth(currentLine)) / 2, yesY, 36);
		int noY = yesY + (gameFont.getHeight() + 10 + 21);
		currentLine = strings[46];
		graphics.drawString(currentLine, (screenWidth - gameFont.stringWidth(currentLine)) / 2, noY, 36);
		graphics.drawImage(images[52], (screenWidth - gameFont.stringWidth("Yes")) / 2 - 21 - 3,
				gameFont.getHeight() * textIndex + gameFont.getHeight() + confirmChoice * (gameFont.getHeight() + 10 + 21) + gameFont.getHeight(), 20);
		if ((keyMask & 0x200100) != 0) {
			keyMask &= ~0x200100;
			if (confirmChoice == 0) {
				previousSound = -1;
				soundPlayer.stopAll();
				itemId = 0;
				fastForward = true;
				previousState = nextState;
				nextState = 10;
				textIndex = 0;
				textCharIndex = 0;
				savedCharIndex = textCharIndex;
				gameState = 1;
				return;
			}
			previousState = nextState;
			nextState = 60;
			savedCharIndex = textCharIndex;
			return;
		}
		if ((keyMask & 0x1040042) != 0) {
			keyMask &= ~0x1040042;
			confirmChoice = confirmChoice == 0 ? 1 : 0;
		}
	}

	/**
	 * reads the players progress and settings from the record store
	 */
	private void loadGame() {
		// Fields are read in exactly the order saveGame writes them: 28 ints, 112 bytes. Record id
		// 1 is used because saveGame deletes the store before adding, and record ids in a new
		// store start at 1.
		RecordStore store = null;
		wordWrapMode = true;
		fastForward = false;
		try {
			try {
				store = RecordStore.openRecordStore("SR", true);
				if (store.getNumRecords() != 0) {
					byte[] record = store.getRecord(1);
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
					// Sound and vibration are stored as 1 when off.
					soundOff = stream.readInt() != 0;
					vibrateOff = stream.readInt() != 0;
					language = stream.readInt();
					headerMode = stream.readInt();
					lifeCount = stream.readInt();
					for (int k = 0; k < unlockedFlags.length; k++) {
						unlockedFlags[k] = (byte) stream.readInt();
					}
					lastSound = stream.readInt();
					currentMessage = stream.readInt();
					pressTarget = stream.readInt();
					backgroundIndex = stream.readInt();
					speakerIndex = stream.readInt();
					namePlateIndex = stream.readInt();
					// Stored minus one with character 0, so play restarts at the start of the line
					// before the saved one.
					textIndex = stream.readInt() - 1;
					lineStart = stream.readInt();
					textCharIndex = 0;
					presentSlot = stream.readInt();
					presentTarget = stream.readInt();
					returnMessage = stream.readInt();
					rightChoices = stream.readInt();
					leftChoices = stream.readInt();
					// Background 9999 maps to images[1], any other non-zero value to images[2 + n
					// - 1].
					if (backgroundIndex != 0) {
						do {
							if (backgroundIndex == 9999) {
								backgroundImage = images[1];
							} else {
								backgroundImage = images[2 + backgroundIndex - 1];
							}
						} while (backgroundImage == null);
					}
					stream.close();
				}
			} catch (Exception e) {
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
			graphics.setColor(255, 255, 255);
			drawTextAt(graphics, e.toString(), 0, screenHeight / 2);
		}
	}

	/**
	 * replaces the record store contents with the players progress and settings
	 */
	private void saveGame() {
		// Deletes any existing store first, so it always holds a single record.
		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("SR", true);
				if (store.getNumRecords() != 0) {
					store.closeRecordStore();
					RecordStore.deleteRecordStore("SR");
					store = RecordStore.openRecordStore("SR", true);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// The layout here must stay in step with loadGame.
				int soundValue = !soundOff ? 0 : 1;
				int vibrateValue = !vibrateOff ? 0 : 1;
				out.writeInt(soundValue);
				out.writeInt(vibrateValue);
				out.writeInt(language);
				out.writeInt(headerMode);
				out.writeInt(lifeCount);
				for (int k = 0; k < unlockedFlags.length; k++) {
					out.writeInt(unlockedFlags[k]);
				}
				out.writeInt(lastSound);
				out.writeInt(currentMessage);
				out.writeInt(pressTarget);
				out.writeInt(backgroundIndex);
				out.writeInt(speakerIndex);
				out.writeInt(namePlateIndex);
				// The line index is savedTextIndex, recorded when the pause menu opened, because
				// the save dialog's loop has already overwritten textIndex.
				out.writeInt(savedTextIndex);
				out.writeInt(lineStart);
				out.writeInt(presentSlot);
				out.writeInt(presentTarget);
				out.writeInt(returnMessage);
				out.writeInt(rightChoices);
				out.writeInt(leftChoices);
				noSaveData = false;
				byte[] data = bytes.toByteArray();
				store.addRecord(data, 0, data.length);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			graphics.setColor(255, 255, 255);
			drawTextAt(graphics, e.toString(), 0, screenHeight / 2);
		}
	}

	/**
	 * Script blocks are stored as raw bytes, so their length is the byte count.
	 */
	private static int scriptLength(int index) {
		return scriptData[index].length;
	}

	/**
	 * Plays the current message; a message id that ends at 0 returns to the title with keys
	 * cleared.
	 */
	private void runScene(Graphics graphics) {
		showMessage(graphics, currentMessage);
		if (currentMessage == 0) {
			gameState = 1;
			keyMask = 0;
		}
	}

	/**
	 * Shows four pages, strings[23], the title text in blue, strings[24] and strings[25], adding
	 * one wrapped line per frame below the earlier ones. After the last line of a page, and
	 * whenever a line would reach the bottom row, it waits in gameState 8 for select; in the
	 * second case the screen is cleared and the line is drawn again at the top. After the fourth
	 * page it returns to the title.
	 */
	private void drawEndingScreen(Graphics graphics) {
		String[] pages = new String[4];
		pages[0] = strings[23];
		pages[1] = titleText;
		pages[2] = strings[24];
		pages[3] = strings[25];
		wrappedLines = wrapText(pages[pageIndex], screenWidth - 5);
		if (endingLine > wrappedLines.length - 1) {
			endingLine = 0;
			pageIndex++;
		} else {
			endingLine++;
		}
		if (pageDirty) {
			pageDirty = false;
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(images[50], (screenWidth - 184) / 2, 10, 20);
		}
		graphics.drawImage(images[50], (screenWidth - 184) / 2, 10, 20);
		if (pageIndex < pages.length) {
			if (pageIndex == 1) {
				graphics.setColor(0, 0, 255);
			} else {
				graphics.setColor(255, 255, 255);
			}
			wrappedLines = wrapText(pages[pageIndex], screenWidth - 5);
			if (endingLine <= wrappedLines.length - 1) {
				lineY = textTop + lineCounter * (gameFont.getHeight() + 1) + gameFont.getHeight();
				if (lineY < screenHeight - gameFont.getHeight()) {
					graphics.drawString(wrappedLines[endingLine], (screenWidth - gameFont.stringWidth(wrappedLines[endingLine])) / 2, lineY, 36);
					lineCounter++;
					return;
				}
				endingLine--;
				lineCounter = 0;
				textTop = 5;
				textTop += 93 + gameFont.getHeight();
				pageDirty = true;
			}
			gameState = 8;
		} else {
			currentMessage = 0;
			gameState = 1;
		}
	}

	/**
	 * One-time setup on the first run: font, back buffer, layout values derived from the font
	 * height, the record flags and the first state (studio logo). With portraitX (208 - 56) / 2 =
	 * 76, arrowX = 76 - 64 / 2 - 12 = 32.
	 */
	private final void init() {
		gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		backBuffer = Image.createImage(screenWidth, screenHeight);
		images = new Image[81];
		dataIndex = 7;
		plateHeight = gameFont.getHeight() + 4;
		plateX = 0;
		plateY = 130 - plateHeight - 1;
		offsetX = (screenWidth - 208) / 2;
		portraitX = (screenWidth - 56) / 2;
		arrowX = portraitX - (portraitX - 12) / 2 - 12;
		unlockedFlags = new byte[10];
		barHeight = gameFont.getHeight() + 4;
		progressBarMax = 107;
		gameState = 5;
		initialized = true;
	}

	/**
	 * One pass of the game loop on the display thread: paint synchronously, sleep 1 ms while
	 * fast-forwarding dialogue and 4 ms otherwise, then queue itself again. Once running is false
	 * the flag is reset and the owner's exitGame is called.
	 */
	public final void run() {
		if (running) {
			if (!initialized) {
				init();
			}
			repaint();
			serviceRepaints();
			int delay;
			if (fastForward && nextState == 10) {
				delay = 1;
			} else {
				delay = 4;
			}
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
			}
			Display.getDisplay(midlet).callSerially(this);
			return;
		}
		running = true;
		System.gc();
		midlet.exitGame();
	}

	/** picks the music track that belongs to the current sound id */
	private void playTrackSound() {
		// Maps music ids 8, 24, 13, 10, 3, 0, 11 and 22 to tracks 0 to 7; any other id prepares
		// nothing.
		if (!soundOff) {
			try {
				if (lastSound == 8) {
					soundPlayer.trackIndex = 0;
					soundPlayer.prepareTrack();
				} else if (lastSound == 24) {
					soundPlayer.trackIndex = 1;
					soundPlayer.prepareTrack();
				} else if (lastSound == 13) {
					soundPlayer.trackIndex = 2;
					soundPlayer.prepareTrack();
				} else if (lastSound == 10) {
					soundPlayer.trackIndex = 3;
					soundPlayer.prepareTrack();
				} else if (lastSound == 3) {
					soundPlayer.trackIndex = 4;
					soundPlayer.prepareTrack();
				} else if (lastSound == 0) {
					soundPlayer.trackIndex = 5;
					soundPlayer.prepareTrack();
				} else if (lastSound == 11) {
					soundPlayer.trackIndex = 6;
					soundPlayer.prepareTrack();
				} else if (lastSound == 22) {
					soundPlayer.trackIndex = 7;
					soundPlayer.prepareTrack();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Marks the canvas as hidden so the next frame resumes the scene, and stops all sound.
	 */
	public final void hideNotify() {
		pausedFlag = 1;
		previousSound = -1;
		if (soundPlayer != null) {
			soundPlayer.stopAll();
		}
	}

	/**
	 * Draws "/l.png" centred 89 pixels from the top (208 / 3 + 208 / 10), loads the strings and
	 * language names, and moves to the loading state, all in one frame.
	 */
	private void drawStudioLogo(Graphics graphics) {
		try {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			logoImage = Image.createImage("/l.png");
			graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, screenHeight / 3 + screenHeight / 10, 20);
			System.gc();
			loadStrings();
			loadLanguageText();
			gameState = 6;
		} catch (Exception e) {
		}
	}

	/**
	 * White screen with the strings[66] notice wrapped from a third of the way down and "/n.png"
	 * below it.
	 */
	private void drawLicenseLogo(Graphics graphics) {
		try {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			Image logo = Image.createImage("/n.png");
			int drawn = 0;
			String notice = strings[66];
			int top = screenHeight / 3;
			wrappedLines = wrapText(notice, screenWidth - 5);
			graphics.setColor(0, 0, 0);
			for (int k = 0; k <= wrappedLines.length - 1; k++) {
				int y = top + drawn * (gameFont.getHeight() + 1) + gameFont.getHeight();
				if (y < screenHeight - gameFont.getHeight()) {
					graphics.drawString(wrappedLines[k], (screenWidth - gameFont.stringWidth(wrappedLines[k])) / 2, y, 36);
					drawn++;
				}
			}
			graphics.drawImage(logo, (screenWidth - logo.getWidth()) / 2, top + (wrappedLines.length + 1) * gameFont.getHeight(), 20);
		} catch (Exception e) {
		}
	}

	/** breaks a text into lines that fit the given width */
	private static String[] wrapText(String text, int maxWidth) {
		// Scans for spaces and newlines. At each one, if the text since the line start has reached
		// maxWidth, the line ends at the previous break; otherwise a newline ends it there. After
		// the scan the tail is checked once more. At 5 pixels per character and maxWidth 30, "aa
		// bb cc" fits "aa bb" (25) but not "aa bb c" (35), so it gives "aa bb" and "cc". At most
		// 30 lines fit in the scratch array.
		int lastBreak = 0;
		int start = 0;
		int count = 0;
		wrappedLines = new String[30];
		for (int pos = 0; pos < text.length(); pos++) {
			if (text.charAt(pos) == ' ' || text.charAt(pos) == '\n') {
				if (gameFont.stringWidth(text.substring(start, pos)) >= maxWidth) {
					wrappedLines[count++] = text.substring(start, lastBreak);
					start = lastBreak + 1;
				} else if (text.charAt(pos) == '\n') {
					wrappedLines[count++] = text.substring(start, pos);
					start = pos + 1;
				}
				lastBreak = pos;
			}
		}
		// The tail is measured without its last character.
		if (gameFont.stringWidth(text.substring(start, text.length() - 1)) >= maxWidth) {
			wrappedLines[count++] = text.substring(start, lastBreak);
			start = lastBreak + 1;
		}
		wrappedLines[count++] = text.substring(start);
		String[] result = new String[count];
		System.arraycopy(wrappedLines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Clears the screen, draws the splash image, the wrapped message stacked up from the bottom
	 * and a bar whose filled width is (screenWidth - 22) * progress / maximum.
	 */
	private static void drawLoadingBar(Graphics graphics, int progress, int maximum, int messageIndex) {
		graphics.setFont(gameFont);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, 10, 20);
		int barY = splashImage.getHeight() + screenHeight / 4;
		graphics.setColor(255, 255, 255);
		String[] lines = wrapText(strings[messageIndex], screenWidth - 10);
		for (int k = lines.length - 1; k >= 0; k--) {
			graphics.drawString(lines[k], (screenWidth - gameFont.stringWidth(lines[k])) / 2,
					screenHeight - 5 - (lines.length - 1 - k) * (gameFont.getHeight() + 2), 36);
		}
		graphics.drawRect(10, barY, screenWidth - 20, 4);
		graphics.fillRect(12, barY + 2, (screenWidth - 22) * progress / maximum, 1);
	}

	/**
	 * Keys during the page and box-full waits. 0x200 opens the pause menu with the position saved;
	 * 0x400 opens the record with previousState forced to 10, so closing it replays the saved line
	 * in dialogue instead of going back to the wait.
	 */
	private void handleTextKeys() {
		if ((keyMask & 0x200) != 0) {
			keyMask &= ~0x200;
			previousState = nextState;
			nextState = 60;
			savedTextIndex = textIndex;
			savedCharIndex = textCharIndex;
			optionIndex = 0;
		} else if ((keyMask & 0x400) != 0) {
			keyMask &= ~0x400;
			evidenceShown = true;
			showTabs = true;
			overflowed = true;
			wrapStart = 0;
			visibleCount = 0;
			if (nextState != 80 && !recordClosed) {
				previousState = 10;
				nextState = 80;
			}
			keyMask = 0;
			savedCharIndex = textCharIndex;
			savedTextIndex = textIndex;
			menuOpen = false;
			cursorIndex = 5;
			altLow = 5;
			altHigh = 10;
			low = 5;
			high = 10;
			profilesTab = false;
			focusedOption = 5;
		}
		recordClosed = false;
	}

	/**
	 * Cross-examination keys: 0x200 pauses, key 1 presses when a press target exists (objection
	 * screen, state 130), key 3 opens present mode without tabs, and 0x400 opens the record view.
	 */
	private void handleCrossExamKeys() {
		if ((keyMask & 0x200) != 0) {
			keyMask &= ~0x200;
			previousState = nextState;
			nextState = 60;
			savedTextIndex = textIndex;
			savedCharIndex = textCharIndex;
			optionIndex = 0;
		} else if ((keyMask & 0x20000) != 0 && pressTarget > 0) {
			keyMask &= ~0x20000;
			frameCounter = 0;
			savedSound = lastSound;
			previousSound = -1;
			soundPlayer.stopAll();
			previousState = nextState;
			nextState = 130;
		} else if ((keyMask & 0x80000) != 0 || (keyMask & 0x400) != 0) {
			if ((keyMask & 0x400) != 0) {
				keyMask &= ~0x400;
				evidenceShown = true;
				showTabs = true;
				overflowed = true;
				wrapStart = 0;
				visibleCount = 0;
				if (nextState != 80 && !recordClosed) {
					previousState = 10;
					nextState = 80;
				}
				keyMask = 0;
				savedCharIndex = textCharIndex;
				savedTextIndex = textIndex;
				menuOpen = false;
				cursorIndex = 5;
				altLow = 5;
				altHigh = 10;
			} else {
				keyMask &= ~0x80000;
				evidenceShown = true;
				showTabs = false;
				previousState = nextState;
				nextState = 40;
				savedCharIndex = textCharIndex;
				savedTextIndex = textIndex;
				menuOpen = false;
				cursorIndex = 5;
			}
			low = 5;
			high = 10;
			profilesTab = false;
			focusedOption = 5;
		}
		recordClosed = false;
	}

	/**
	 * State 110: vibrates if enabled, clears the press target and shows the caption, shaking the
	 * stage for twelve frames with 10 ms pauses, then holds 100 ms. The music is left to
	 * pendingSound, which restarts it when text prints again.
	 */
	private void drawPresentResult(Graphics graphics) {
		focusedOption = -1;
		pendingSound = lastSound;
		if (!vibrateOff) {
			try {
				Display.getDisplay(midlet).vibrate(300);
			} catch (Exception e) {
			}
		}
		pressTarget = 0;
		drawTextBox(graphics);
		graphics.setColor(255, 0, 0);
		for (int k = 0; k < 8; k += 2) {
			graphics.drawString(caption, (screenWidth - gameFont.stringWidth(caption)) / 2 + shadowOffsets[k],
					130 + (screenHeight - 130) / 2 + shadowOffsets[k + 1], 36);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString(caption, (screenWidth - gameFont.stringWidth(caption)) / 2, 130 + (screenHeight - 130) / 2, 36);
		if (frameCounter < 12) {
			if (frameCounter % 2 == 0) {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, -2, 1);
			} else {
				drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 2, 1);
			}
			drawImageAt(graphics, captionImage, 4, (130 - captionImage.getHeight()) / 2);
			sleepFrames(50);
		} else {
			drawScene(graphics, backgroundIndex, speakerIndex, namePlateIndex, 0, 1);
			drawImageAt(graphics, captionImage, 4, (130 - captionImage.getHeight()) / 2);
			sleepFrames(500);
			// A wrong entry plays message 9999 and then returns to the interrupted message, unless
			// the presentation came from %m.
			if (presentSlot == selectedSlot) {
				// the right item was presented
				currentMessage = presentTarget;
				presentTarget = 0;
				presentSlot = -1;
				textCharIndex = 0;
				textIndex = 0;
				savedCharIndex = textCharIndex;
			} else if (!currentCommand.equals("m")) {
				returnMessage = currentMessage;
				currentMessage = 9999;
				textCharIndex = 0;
				textIndex = 0;
				savedCharIndex = textCharIndex;
			}
			previousState = nextState;
			nextState = 10;
			focusedOption = -1;
			cursorIndex = -1;
			resetLine = true;
			pageWaitPassed = false;
			frameCounter = 0;
			selectedSlot = -1;
			toggleFlag = false;
			showTabs = true;
		}
		frameCounter++;
	}

	/**
	 * shows the credits or the help text, select scrolls, back returns to the
	 * title menu
	 */
	private void drawAboutScreen(Graphics graphics, boolean isCredits) {
		// blockCount counts text blocks and drawnLines their wrapped lines; together with startY
		// they decide how far the text can scroll.
		int blockCount = 0;
		int drawnLines = 0;
		int drawY = gameFont.getHeight() * 3;

		String lines[] = new String[4];
		int startY = 0;
		if (isCredits) {
			lines[0] = strings[67] + " 1.0.1";
			lines[1] = strings[68];
			lines[2] = strings[69];
			lines[3] = strings[70];

			startY = -3;
		} else {
			lines[0] = strings[73];
			lines[1] = strings[74];
			lines[2] = " ";
			lines[3] = " ";

			startY = 2;
		}

		int i;
		int n;

		// fill background
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.setColor(255, 255, 255);

		if (isCredits)
			wrappedLines = wrapText(strings[32], screenWidth - 5);
		else {
			wrappedLines = wrapText(strings[33], screenWidth - 5);
		}

		// The header is drawn only before the first scroll step.
		if (creditsScroll == 0) {
			int k = 0;
			while (k <= wrappedLines.length - 1) {
				graphics.drawString(wrappedLines[k], (screenWidth - gameFont.stringWidth(wrappedLines[k])) / 2, 2, Graphics.TOP | Graphics.LEFT);
				k++;
			}

		}

		i = 0;
		while (i < lines.length) {
			wrappedLines = wrapText(lines[i], screenWidth - 20);
			n = 0;
			while (n <= wrappedLines.length - 1) {
				// Each wrapped line is moved up one row per scroll step; lines whose baseline
				// would reach the bottom font row are skipped. The credits add strings[71] and
				// strings[72] below the last block when they fit.
				int m = drawY + 1 + ((n - creditsScroll) * (gameFont.getHeight() + 1)) + (i * (gameFont.getHeight() * 2));
				if (m < screenHeight - gameFont.getHeight()) {
					graphics.drawString(wrappedLines[n], 2, m, 36);
					if (isCredits) {
						if (i == lines.length - 1 && m + (gameFont.getHeight() * 2) < screenHeight - gameFont.getHeight()) {
							graphics.drawString(strings[71], 2, m + gameFont.getHeight(), 36);
							graphics.drawString(strings[72], 2, m + (gameFont.getHeight() * 2), 36);
						}
					}
				}
				drawnLines++;
				n++;
			}
			drawY += gameFont.getHeight() * (wrappedLines.length - 1);
			blockCount++;
			i++;
		}

		// The continue arrow shows while creditsScroll is below drawnLines - startY - blockCount;
		// for credits with 12 lines in 4 blocks that is 12 + 3 - 4 = 11.
		if (creditsScroll < drawnLines - startY - blockCount) {
			drawImageAt(graphics, images[69], (screenWidth - images[69].getWidth()) / 2, screenHeight - 12);
		}

		// 0x400 returns to the title; select scrolls one line, and stepping past the last position
		// starts again at 0. Leaving also resets the scroll.
		if ((keyMask & 0x400) != 0) {
			keyMask &= ~0x400;
			gameState = 1;
		} else {
			if ((keyMask & 0x200100) == 0) {
				return;
			}
			keyMask &= ~0x200100;
			creditsScroll++;

			if (creditsScroll <= drawnLines - startY - blockCount - 1) {
				return;
			}
		}
		creditsScroll = 0;
	}

}
