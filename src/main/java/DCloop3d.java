/*
 * Runs the game's top-level control: key and lifecycle events become requests, and a state machine
 * advances once per tick. Handlers call setPendingState and setScreen, and tick applies both
 * through switchState and then applyScreenChange, so a state and its screen change together. Menu
 * pages sit in screens by number, with parentScreens as the back target, and their items feed
 * handleCommand or handleResult. Round runs each ride, and the outcome feeds finishRound, unlocks
 * and result screens. saveProgress and loadProgress persist progress for three worlds of ten
 * levels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCloop3d extends AppHolder {

    /**
     * Codes for state, pendingState and previousState. tick, onKey and drawScreen each switch on
     * them, and stepFlags[4] and stepFlags[5] store them as the state to enter after a transition
     * or after the menu panel.
     */
    private static final int STATE_MENU = 0;
    private static final int STATE_INTRO = 1;
    private static final int STATE_GAME = 2;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_DIALOG = 5;
    private static final int STATE_TRANSITION = 6;
    private static final int STATE_LOADING = 7;
    private static final int STATE_DEMO_LOADING = 8;
    private static final int STATE_DEMO = 9;
    private static final int STATE_MENU_PANEL = 10;

    /**
     * Requested next state, or -1 for none. switchState runs the target's entry actions, copies it
     * into state and sets this back to -1. It starts at 0, STATE_MENU, so the first tick enters
     * the menu.
     */
    private static int pendingState;
    private static int state;
    /**
     * State that was current when lifecycle event 0 arrived. Event 1 restores the message panel
     * only if this was STATE_MENU.
     */
    private static int previousState;

    /**
     * The 29 menu pages, indexed by screen number. buildPageSet fills slots 0 and 1 and buildMenus
     * fills the others. buildPauseMenu refills the contents of slot 12 each time it runs.
     */
    private static Menu[] screens;

    /**
     * Screen that back (result 5) leads to from each screen. Slots left unset hold 0 and screen 27
     * holds -1, which setScreen treats as no request, so back does nothing there.
     */
    private static int[] parentScreens;

    /**
     * Requested screen, or -1 for none. applyScreenChange applies it only while state is
     * STATE_MENU, so a screen requested together with a state change waits until switchState has
     * made the menu current.
     */
    private static int pendingScreen;
    private static int currentScreen;

    /**
     * One-item panel that showMessage fills. While inDialog is set, drawScreen draws it over any
     * state at panelX, panelY, and onKey gives it every key that does not close it.
     */
    private static Menu messagePanel;
    private static boolean inDialog = false;
    /**
     * Keeps inDialog across a lifecycle pause. Event 1 restores it in the menu, and command 108
     * restores it in a ride.
     */
    private static boolean resumeDialog = false;
    /**
     * Set by command 108 when it restores a dialog, so that entering STATE_GAME starts transition
     * 1 instead of showing the level hint.
     */
    private static boolean showPauseMenu = false;

    /**
     * Top-left corner of messagePanel, computed by showMessage.
     */
    private static int panelX;
    private static int panelY;

    private static Image[] introImages;
    /**
     * Resource ids loaded in this order into uiImages. The rest of the code picks images by their
     * index in this list.
     */
    private static final int[] imageIds =
        {    131092, 131093, 131094, 131095, 131096, 131097, 131098,
             131099, 131100, 131101, 131102, 131103, 131104, 131105, 131106,
             131107, 131108, 131109, 131110, 131111, 131112, 131113, 131114 };
    /**
     * Three parallax layers per world, one row per world. drawTrack tiles them from layer 0
     * upward.
     */
    private static final int[][] trackImageIds = {
        { 65558, 65557, 65559 },
        { 65560, 65561, 65562 },
        { 131073, 65563, 131072 }
    };
    /**
     * For each world, the number of pixels by which layer 0 is raised. The sky fill above it is
     * shortened by the same amount.
     */
    private static final int[] trackOffsets = { 30, 0, 10 };
    /**
     * For each world, the fill colour of the area above layer 0.
     */
    private static final int[] trackColors = { 0x82B3F5, 0x333366, 0x98C5F8 };
    /**
     * drawScreen uses indexes 0 and 1 for the left key released and held, and 2 and 3 for the
     * right key.
     */
    private static final int[] keyIconIds = { 131081, 131082, 131083, 131084 };
    private static Image logoImage;
    private static Image[] uiImages;
    private static Image[] keyIcons;
    private static Image[][] trackTiles;
    private static Image switchImage;
    private static Image bannerImage;
    private static Image skyImage;
    private static Image hillImage;
    private static Image groundImage;
    private static Image starImage;
    private static Image starEmpty;
    private static Image starFull;

    /**
     * Whether the left and right key icons show in single-player rides. resetProgress sets it, the
     * second finish of a ride clears it, and saveProgress stores it.
     */
    private static boolean showKeyIcons;

    private static final int[] birdImageIds = { 131089, 131090, 131091 };
    private static Image[] birdImages;

    /**
     * Milliseconds in which Round reported a combo. saveBest turns it into a submitted distance
     * and resets it, and commands 151 and 102 also reset it.
     */
    private static int comboTime;
    /**
     * Milliseconds since the demo began. drawScreen shows the banner once this passes 5000.
     */
    private static int demoTime;

    /**
     * Set by checkCheatCode. While it is set, saveProgress and saveBest write nothing, and keys 2
     * and 8 in mode 1 raise boostFlag and maxFlag.
     */
    private static boolean cheatActive = false;
    /**
     * The last eight key presses, four bits each, with the newest in the low nibble. onKey shifts
     * it on every press.
     */
    private static int inputHistory;
    /**
     * Each flag forces the current ride to finish at once. recordResult then replaces roundScore
     * with 3/5 of, or all of, the level's speedTable value and clears the flag.
     */
    private static boolean boostFlag = false;
    private static boolean maxFlag = false;

    /**
     * Name and hint text for each world and level, filled by loadLabels from the text ids in
     * nameKeys and hintKeys.
     */
    private static String[][] levelNames;
    private static String[][] levelHints;
    private static final int[][] nameKeys = {
        { 53, 55, 57, 59, 61, 63, 65, 67, 69, 71 },
        { 73, 75, 77, 79, 81, 83, 85, 87, 89, 91 },
        { 93, 95, 97, 99, 101, 103, 105, 107, 109, 111 }
    };
    private static final int[][] hintKeys = {
        { 54, 56, 58, 60, 62, 64, 66, 68, 70, 72 },
        { 74, 76, 78, 80, 82, 84, 86, 88, 90, 92 },
        { 94, 96, 98, 100, 102, 104, 106, 108, 110, 112 }
    };

    /**
     * Held keys as bits: 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8 and 16 for key 5. In
     * the intro and the demo, any set bit only means that a key was pressed. Entering STATE_INTRO,
     * STATE_GAME or STATE_DEMO clears it.
     */
    private static int keyMask;

    /**
     * Font passed to TextRenderer. textRenderer, built by loadFonts, draws all in-game text in
     * this class.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static TextRenderer textRenderer = null;

    /**
     * Created by Platform in buildMenus. pauseMenu also holds the score tables that saveBest
     * submits to.
     */
    private static PauseMenu pauseMenu;

    private static MenuPanel menuPanel;

    public final Menu createPage() {
        return new Menu();
    }

    /**
     * Builds the shared message panel with wrapping off. updateIntro calls it during setup, before
     * any showMessage can run.
     */
    private static void initMessagePanel() {
        messagePanel = new Menu();
        messagePanel.init(2, 1, 1);
        messagePanel.wrapAround = false;
        messagePanel.backColor = 0x060606;
    }

    /**
     * Fills messagePanel with msg, sizes it, sets inDialog and starts transition 1. Both layouts
     * read the height of screen 27, so buildMenus must have run first. On a 240×320 screen the
     * full layout has an inset of 30, so panelX is 30, the width 180 and the height 192. The other
     * layout has a width of 192, panelX 24 and height 160.
     */
    private static void showMessage(String msg, boolean full) {
        int w, h;
        int width;
        inDialog = true;
        Platform.clearScreen();
        messagePanel.setItem(0, 1, msg, null, -1);
        w = Platform.getScreenWidth();
        h = Platform.getScreenHeight();
        width = 0;
        if (full) {
            width = w >> 3;
            panelY = screens[27].getHeight() + 5 + 4;
            panelX = width;
            w -= width << 1;
            h = h * 3 / 5;
        } else {
            width = w * 4 / 5;
            h = h / 2;
            // Subtraction binds tighter than the shift, so this is (w - width) / 2, which centres
            // the panel.
            panelX = w - width >> 1;
            w = width;
            panelY = screens[27].getHeight() + 5;
        }
        messagePanel.setSize(w, h);
        messagePanel.layout();
        Platform.startTransition(1, 0);
    }


    /**
     * Ten one-shot hints. hintShown records which ones were shown and is stored by saveProgress,
     * and hintTextIds gives the text of each.
     */
    private static int hintCount = 10;
    private static boolean[] hintShown = new boolean[hintCount];
    private static int[] hintTextIds = { 147, 148, 149, 150, 151, 152, 153, 154, 155, 156 };

    /**
     * Shows hint number hint (0 to 9) at most once, and only in mode 1. checkHints calls this on
     * every game tick, so the flag is what stops repeats.
     */
    private static void showHint(int hint) {
        if (!hintShown[hint] && mode == 1) {
            showMessage(Platform.getText(hintTextIds[hint]), false);
            hintShown[hint] = true;
        }
    }

    /**
     * Event type 0 sets keyMask bits and adds to inputHistory, so it acts as a press. Type 1
     * clears those bits, acting as a release. Type 3 carries an id that is compared with 1, 9 and
     * 14. The dialog check comes first, so an open message panel takes all input away from the
     * state underneath.
     */
    public final void onKey(int key, int type) {
        if (inDialog) {
            // Dropping the held bits stops a key that was held when the message opened from
            // steering once it closes.
            keyMask = 0;
            // A dialog is closed by softkey event 1 or by key 5. Every other input
            // goes to the dialog panel.
            if (type == 3 && key == 1 || type == 0 && Platform.getKeyCode(key) == Canvas.KEY_NUM5) {
                inDialog = false;
                // Outside a ride, closing a message in the menu also sends a confirm to the
                // current screen. The return also skips the inputHistory update at the end of this
                // method.
                if (state != STATE_GAME) {
                    if (state == STATE_MENU) {
                        screens[currentScreen].onKey(1, 3);
                    }
                    return;
                }
                // In a ride, closing the message restarts the ride's entry transition: 14 during
                // the bonus phase and 9 otherwise, the same choice switchState makes.
                Platform.clearScreen();
                if (inReplay) {
                    Platform.startTransition(14, 0);
                } else {
                    Platform.startTransition(9, 0);
                }
            } else {
                messagePanel.onKey(key, type);
            }
        } else {
            switch (state) {
                case STATE_MENU:
                    // stepFlags[0] tracks the menu sound. The first key in the menu after a
                    // lifecycle pause arms it to 1, and applyScreenChange then starts the sound
                    // and moves it to 2.
                    if (stepFlags[0] == 0) {
                        stepFlags[0] = 1;
                    }
                    // The scope of keyCode is the whole switch block, so the STATE_GAME case below
                    // assigns to this same variable.
                    int keyCode = 0;
                    if (type == 0) {
                        keyCode = Platform.getKeyCode(key);
                        if (keyCode == Canvas.KEY_NUM5) {
                            // On these result screens, key 5 also acts as confirm
                            // (1, 3) before the key itself is passed on.
                            switch (currentScreen) {
                                case 11:
                                case 16:
                                case 22:
                                case 23:
                                case 25:
                                case 28:
                                    screens[currentScreen].onKey(1, 3);
                                    break;
                            }
                        }
                        screens[currentScreen].onKey(key, type);
                    } else {
                        screens[currentScreen].onKey(key, type);
                    }
                    break;
                // Any press in the intro sets bit 16, which lets updateIntro leave its wait once
                // setup is done. updateIntro also runs from tick.
                case STATE_INTRO:
                    if (type == 0) {
                        keyMask |= 16;
                    }
                    updateIntro();
                    break;
                case STATE_GAME:
                    // Presses and releases keep keyMask matched to the held keys. updateRound
                    // reads bits 1 and 2 as left and right, and reads bits 4 and 8 only while
                    // cheatActive is set.
                    if (type == 0) {
                        switch (keyCode = Platform.getKeyCode(key)) {
                            case Canvas.KEY_NUM2:
                                keyMask |= 4;
                                break;
                            case Canvas.KEY_NUM4:
                                keyMask |= 1;
                                break;
                            case Canvas.KEY_NUM5:
                                keyMask |= 16;
                                break;
                            case Canvas.KEY_NUM6:
                                keyMask |= 2;
                                break;
                            case Canvas.KEY_NUM8:
                                keyMask |= 8;
                                break;
                        }
                    }
                    if (type == 1) {
                        switch (keyCode = Platform.getKeyCode(key)) {
                            case Canvas.KEY_NUM2:
                                keyMask &= ~4;
                                break;
                            case Canvas.KEY_NUM4:
                                keyMask &= ~1;
                                break;
                            case Canvas.KEY_NUM5:
                                keyMask &= ~16;
                                break;
                            case Canvas.KEY_NUM6:
                                keyMask &= ~2;
                                break;
                            case Canvas.KEY_NUM8:
                                keyMask &= ~8;
                                break;
                        }
                    }
                    // Id 9 leaves the ride for screen 4. Id 14 during the bonus phase sets
                    // skipReplay, which updateRound turns into an immediate finish.
                    if (type == 3) {
                        if (key == 9) {
                            setPendingState(STATE_MENU);
                            setScreen(4);
                        }
                        if (key == 14 && inReplay) {
                            skipReplay = true;
                        }
                    }
                    break;
                case STATE_PAUSE:
                    pauseMenu.onKey(key, type);
                    break;
                case STATE_DIALOG:
                    Dialog.onKey(key, type);
                    break;
                case STATE_DEMO:
                    // Key 5 or id 14 sets bit 16, and tickDemo ends the demo when any bit is set.
                    if (type == 0 && Platform.getKeyCode(key) == Canvas.KEY_NUM5
                            || type == 3 && key == 14) {
                        keyMask |= 16;
                    }
                    break;
                case STATE_MENU_PANEL:
                    menuPanel.onKey(key, type);
                    break;
            }
            
        }
        // Worked example: with inputHistory at 0x00000127, pressing key 0x39 gives 0x00001279.
        // After eight more presses that oldest nibble has shifted past bit 31 and is gone.
        if (type == 0) {
            inputHistory <<= 4;
            inputHistory |= key & 0xf;
        }
    }

    /**
     * Lifecycle event 2 loads settings and builds the first pages. Event 0 sends a running ride to
     * screen 4 and parks the dialog, and event 1 restores it. Event 5 hands control to the menu
     * panel, with menu screen 2 as the place it returns to.
     */
    public final void onLifecycle(int type) {
        if (type == 2) {
            loadResume();
            // stepFlags[2] is 1 when loadResume read a settings record. It is also set when unlock
            // 7 is present and the option table has more than one row. While it is still 0, screen
            // 0 comes first; its items send commands 200 and up, which set the language. Otherwise
            // screen 1 comes first.
            if (stepFlags[2] == 0
                    && Platform.hasUnlock(7) != null
                    && Platform.getOptionTable().length > 1) {
                stepFlags[2] = 1;
            }
            loadSplashImages();
            loadFonts();
            registerSoftkeys();
            // Allocated before buildPageSet, because that method writes into screens. buildMenus
            // later reuses this same array.
            screens = new Menu[29];
            parentScreens = new int[29];
            if (stepFlags[2] == 0) {
                buildPageSet(0);
                setScreen(0);
                setPendingState(STATE_MENU);
            } else {
                buildPageSet(1);
                setScreen(1);
                setPendingState(STATE_MENU);
            }
        }
        // Event 0: clearing stepFlags[0] makes the menu sound restart on the next menu key. A ride
        // in progress is sent to screen 4, and a menu screen loses its focus.
        if (type == 0) {
            Menu.clearFocus();
            stepFlags[0] = 0;
            if (state == STATE_GAME) {
                setPendingState(STATE_MENU);
                setScreen(4);
            } else if (state == STATE_MENU) {
                screens[currentScreen].focus = 0;
            }
            // The dialog flag is stored and then cleared, so the panel is neither drawn nor fed
            // keys until it is restored.
            resumeDialog = inDialog;
            previousState = state;
            inDialog = false;
        }
        if (type == 1) {
            Menu.clearFocus();
            // Only a dialog from the menu comes back here. One from a ride waits for command 108,
            // which reads resumeDialog itself.
            if (resumeDialog && previousState == STATE_MENU) {
                inDialog = true;
                resumeDialog = false;
            }
        }
        // Event 5: stepFlags[5] and [6] make the menu panel return to STATE_MENU on screen 2 when
        // it finishes.
        if (type == 5) {
            inDialog = false;
            setPendingState(STATE_MENU_PANEL);
            stepFlags[5] = STATE_MENU;
            stepFlags[6] = 2;
        }
    }

    public final String[][] getMenuLabels() {
        return new String[][] { { Platform.getText(48), Platform.getText(49) } };
    }

    public final String describeInt(int key) {
        return key + "";
    }

    /**
     * Rebuilds screen 12 from scratch: a title that depends on crashed, a spacer, item 1 (command
     * 140), an optional item 2 (command 141) and a last item (command 144). count ends at 2, or at
     * 3 with withRetry, so the command 144 item lands at index 3 when the retry item is present
     * and at index 2 when it is not.
     */
    private static void buildPauseMenu(boolean withRetry) {
        int count = 0;
        screens[12].init(0, 4, 0);
        if (crashed) {
            screens[12].setTitle(Platform.getText(32), null, 0);
        } else {
            screens[12].setTitle(Platform.getText(31), null, 0);
        }
        count++;
        screens[12].setItem(0, 6, null, null, -1);
        count++;
        screens[12].setItem(1, 0, Platform.getText(34), new Image[] { uiImages[4], uiImages[4], uiImages[9] }, 140);
        if (withRetry) {
            count++;
            screens[12].setItem(2, 0, Platform.getText(24), new Image[] { uiImages[13], uiImages[13], uiImages[9] },
                141);
        }
        screens[12].setItem(count, 0, Platform.getText(36), new Image[] { uiImages[22], uiImages[22], uiImages[9] },
            144);
        screens[12].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[12].setAnchor(0, 0);
    }

    /**
     * Blanks items 0 to 4 of screen 16, so lines from an earlier summary do not remain when the
     * next summary writes fewer rows.
     */
    private static final void fillEntries() {
        int item = 0;
        for (int i = 0; i < 5; i++) {
            screens[16].setItem(item++, 1, null, null, -1);
        }
    }

    /**
     * Milliseconds the intro has run. updateIntro adds to it, and entering STATE_INTRO resets it.
     */
    public static int elapsedTicks;
    /**
     * Shared step and flag slots. [0] is the menu sound stage and [1] the intro or transition
     * step. [2] is set when a settings record or language choice exists, and [3] marks a sound
     * change not yet saved. [4] and [7] hold the state and screen to enter after a transition. [5]
     * and [6] hold the state and screen to enter after the menu panel.
     */
    private static int[] stepFlags = new int[8];
    /**
     * In modes 2 and up, players take turns. recordSession stores turn n's total at bestScores[n -
     * 1], and showRoundResult lists these totals.
     */
    private static int maxPlayers = 4;
    private static int[] bestScores = new int[maxPlayers];
    /**
     * For each world and level: best score, rides started, unlock flag and five star flags.
     * saveProgress stores all of them.
     */
    private static int[][] scores = new int[3][10];
    private static int[][] attempts = new int[3][10];
    private static boolean[][] unlocked = new boolean[3][10];
    private static boolean[][][] starsEarned = new boolean[3][10][5];
    /**
     * Total riders over all recorded rides. It is shown in the stats and stored with the progress.
     */
    private static int ridersThrown = 0;
    /**
     * Levels opened by the last finishRound, in order, for the unlock summary on screen 16.
     */
    private static int[] newLevels = new int[2];
    private static int newLevelCount;
    /**
     * Round.totalScore taken at a ride's first finish. recordResult may replace it when boostFlag
     * or maxFlag is set.
     */
    private static int roundScore;
    /** Riders thrown in the ride, taken at its first finish: the bonus replay throws them again. */
    private static int roundThrown;
    /**
     * Stars earned by the last ride's score, drawn on screen 11 at bestY.
     */
    private static int roundStars = 0;
    /**
     * The stored best from before the last ride, kept so that screen 11 can tell a new best from
     * an old one.
     */
    private static int bestRound;
    /**
     * Set by unlockNextLevel. newUnlock is set when anything opened, and newWorld when that was
     * the first level of a world.
     */
    private static boolean newUnlock;
    private static boolean newWorld;
    /**
     * Set by finishRound when the star count passes 6, 18 or 30 (milestoneThird) or 12 or 24
     * (milestoneHalf). They choose the closing line of screen 16, and milestoneThird also triggers
     * hint 9.
     */
    private static boolean milestoneHalf;
    private static boolean milestoneThird;
    /**
     * allStars means every level has 3 or more stars, and celebrated means its celebration on
     * screen 22 has run. perfectCelebrated and allFiveStars do the same for 5 stars on every
     * level.
     */
    private static boolean allStars = false;
    private static boolean celebrated = false;
    private static boolean perfectCelebrated = false;
    private static boolean allFiveStars = false;
    /**
     * lastLevelOpen mirrors whether the last level of world 2 is open. lastLevelNoticeShown makes
     * command 140 show its notice only once.
     */
    private static boolean lastLevelOpen = false;
    private static boolean lastLevelNoticeShown = false;
    /**
     * Set between a ride's first finish and its second. This is the bonus phase, in which
     * bonusTime grows and drawBonusBar may run.
     */
    private static boolean inReplay = false;
    /**
     * One-shot request, made by id 14, to end the bonus phase. updateRound consumes it.
     */
    private static boolean skipReplay = false;
    /**
     * Persisted. Command 150 shows screen 25 before the world list only while this is set.
     */
    private static boolean firstRun = true;
    /**
     * Set on retries and resumes so that entering STATE_GAME skips the level hint message.
     */
    private static boolean retryFlag = false;
    /**
     * Set by a ride result of 2 and cleared by commands 140 and 141. It chooses the title of
     * screen 12.
     */
    private static boolean crashed = false;
    /**
     * Set by command 144. It hides the bonus bar while that phase runs.
     */
    private static boolean watchingReplay = false;
    /**
     * Set by command 144. A phase started that way skips finishRound.
     */
    private static boolean unscoredReplay = false;
    /**
     * Loading progress from 0 to 6. Each loading tick passes it to Round.handleEvent, and
     * drawTimerBar shows it.
     */
    private static int loadStep = 0;
    /**
     * Track number of the chosen level, 10 × world + level. For world 1, level 4, it is 14.
     */
    private static int trackIndex = 0;
    public static int selectedLevel;
    public static int selectedWorld;
    public static int mode;
    /**
     * Turn number in the current session, counting from 1.
     */
    private static int attemptCount;
    /**
     * World last opened by a new-world unlock, or 0 when set from screen 25. Screens 22 and 27
     * draw its track.
     */
    private static int worldIndex;
    /**
     * Level last opened by unlockNextLevel within selectedWorld.
     */
    private static int newLevel;

    /**
     * Records the ride, then counts the star thresholds crossed in this world. The star total
     * before the ride is read first, because recordResult raises the best score. Example: with 7
     * stars before and 10 after, the loop runs i = 8, 9 and 10, so i = 9 opens one level and
     * newLevelCount ends at 1.
     */
    private static final void finishRound() {
        int starsBefore = countStars(selectedWorld);
        recordResult();
        getStars(selectedWorld, selectedLevel);
        int starsAfter;
        // The count stops at 30, so thresholds and milestones fire only for a world's first 30
        // stars, although countStars can reach 50.
        if ((starsAfter = countStars(selectedWorld)) > 30) {
            starsAfter = 30;
        }
        // Reset every round, so the summary lists only this round's unlocks.
        newLevelCount = 0;
        for (int i = starsBefore + 1; i <= starsAfter; i++) {
            // every third star opens the next level
            if (i % 3 == 0) {
                unlockNextLevel();
                // newLevels holds two entries, so at most two unlocks may fire per round. That
                // means at most six stars can be gained in one round before this index overflows.
                newLevels[newLevelCount++] = newLevel;
            }
            if (i == 6) {
                milestoneThird = true;
            }
            if (i == 12) {
                milestoneHalf = true;
            }
            if (i == 18) {
                milestoneThird = true;
            }
            if (i == 24) {
                milestoneHalf = true;
            }
            if (i == 30) {
                milestoneThird = true;
            }
        }
        // Once celebrated is set, allStars is forced false so the all-stars celebration is shown
        // only once.
        if (!celebrated) {
            allStars = true;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    if (getStars(i, j) < 3) {
                        allStars = false;
                    }
                }
            }
        } else {
            allStars = false;
        }
        // While neither allStars nor an already shown notice stops it, lastLevelOpen is refreshed
        // from the last level of world 2.
        if (!allStars && !lastLevelNoticeShown) {
            if (unlocked[2][9]) {
                lastLevelOpen = true;
            } else {
                lastLevelOpen = false;
            }
        }
        // allFiveStars starts true and drops at the first level under 5 stars, where the loop
        // returns. A round that opened something never counts as all five stars.
        allFiveStars = true;
        if (!newUnlock) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    if (getStars(i, j) < 5) {
                        allFiveStars = false;
                        return;
                    }
                }
            }
        } else {
            allFiveStars = false;
        }
    }

    /**
     * Runs the demo with a clamped step. A nonzero Round result or any key bit ends it and returns
     * to screen 2, with item 1 preselected on screen 8.
     */
    private static void tickDemo(int delta) {
        int clamped = clampDelay(delta);
        demoTime += clamped;
        if (Round.update(clamped) != 0 || keyMask != 0) {
            setPendingState(STATE_MENU);
            setScreen(2);
            screens[8].setSelected(1);
        }
    }

    /**
     * Bounds a frame step to 20 to 120 ms: 5 becomes 20, 200 becomes 120, and 60 stays 60.
     */
    private static int clampDelay(int delta) {
        return Math.min(Math.max(delta, 20), 120);
    }

    /**
     * Called in modes 2 and up when a turn ends. Each turn before the last stores its score,
     * advances attemptCount and shows screen 13 for the next player, and the last turn shows
     * screen 14. Example, mode 3: turns 1 and 2 lead to screen 13 showing 2 and then 3, and turn 3
     * leads to screen 14 with three rows.
     */
    private static final void showRoundResult() {
        if (attemptCount == mode) {
            recordSession();
            // Rows 1 to 4 are blanked first, so a session with fewer players does not show rows
            // left from a larger one.
            for (int i = 0; i < 4; i++) {
                screens[14].setItem(i + 1, 1, "", null, -1);
            }
            for (int i = 0; i < mode; i++) {
                String text = Platform.format(Platform.getText(137), new String[] {
                    (i + 1) + "",
                    bestScores[i] + ""
                });
                screens[14].setItem(i + 1, 1, text, null, -1);
            }
            screens[14].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            setPendingState(STATE_MENU);
            setScreen(14);
            return;
        }
        recordSession();
        attemptCount++;
        String text = Platform.format(Platform.getText(138), new String[] { attemptCount + "" });
        screens[13].setItem(1, 1, text, null, -1);
        screens[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        setPendingState(STATE_MENU);
        setScreen(13);
    }

    /**
     * Runs one ride tick. It copies the left and right bits for Round and drawScreen, applies the
     * cheat keys and updates Round. Result 1 is a finish and 2 a failure; any other value lets the
     * ride continue.
     */
    private static void updateRound(int delta) {
        int clampedDelta = clampDelay(delta);
        rightKeyHeld = (keyMask & 2) != 0;
        leftKeyHeld = (keyMask & 1) != 0;
        if (cheatActive) {
            if (mode == 1 && (keyMask & 4) != 0) {
                boostFlag = true;
            }
            if (mode == 1 && (keyMask & 8) != 0) {
                maxFlag = true;
            }
        }
        int result = Round.update(clampedDelta);
        // Any of these forces a finish on this tick. skipReplay is cleared so that it acts only
        // once.
        if (boostFlag || maxFlag || skipReplay) {
            skipReplay = false;
            result = 1;
        }
        if (result == 2) {
            crashed = true;
        }
        // After a result of 2 has set crashed, a later finish is also treated as result 2 until
        // command 140 or 141 clears it.
        if (result == 1 && crashed) {
            result = 2;
        }
        switch (result) {
            // A failure in mode 1 shows screen 12 with the retry item selected and submits the
            // totals with a star count of 0. In other modes it ends the turn.
            case 2:
                if (mode == 1) {
                    setPendingState(STATE_MENU);
                    setScreen(12);
                    buildPauseMenu(true);
                    screens[12].setSelected(2);
                    saveBest(0);
                    break;
                }
                showRoundResult();
                break;
            case 1:
                if (mode == 1) {
                    // The first finish in mode 1 starts the timed bonus phase. The second finish,
                    // when inReplay is already set, ends the level and shows the result.
                    if (!inReplay) {
                        inReplay = true;
                        unscoredReplay = false;
                        roundScore = Round.totalScore();
                        roundThrown = Round.getParticleCount();
                        Round.startPlaying();
                        watchingReplay = false;
                        Platform.clearScreen();
                        Platform.startTransition(14, 0);
                        showHint(8);
                        bonusTime = 0;
                        break;
                    }
                    watchingReplay = false;
                    inReplay = false;
                    retryFlag = false;
                    showKeyIcons = false;
                    // Cleared before finishRound, so only the thresholds crossed in this round can
                    // set it again.
                    milestoneThird = false;
                    // A phase started from command 144 sets unscoredReplay and skips result
                    // recording, so that run leaves no score; a real ride's first finish clears it.
                    if (!unscoredReplay) {
                        finishRound();
                    }
                    setPendingState(STATE_MENU);
                    setScreen(11);
                    screens[16].setTitle(Platform.getText(31), null, 0);
                    screens[16].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    // Confirming screen 11 leads to screen 12, so screen 12 is built now without
                    // the retry item and with item 1 (command 140) selected.
                    buildPauseMenu(false);
                    screens[12].setSelected(1);
                    screens[11].setItem(1, 1, (Platform.getText(127) + " " + roundScore), null, -1);
                    // bestRound holds the best from before recordResult, so a higher roundScore
                    // means a new best. Otherwise the stored best is shown.
                    if (roundScore > bestRound) {
                        screens[11].setItem(2, 1, Platform.getText(129), null, -1);
                    } else {
                        screens[11].setItem(2, 1, (Platform.getText(128) + " " + scores[selectedWorld][selectedLevel]),
                            null, -1);
                    }
                    screens[11].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    // Stars for this ride's score, drawn on screen 11 one star height below item
                    // 3.
                    roundStars = computeStars(selectedWorld, selectedLevel, roundScore);
                    bestY = screens[11].getItemY(3) + starImage.getHeight();
                    break;
                }
                showRoundResult();
        }
    }

    // the last eight key presses, one key per nibble, form the cheat code
    private static void checkCheatCode() {
        if (inputHistory == 0x56677874) {
            inputHistory = 0;
            cheatActive = true;
        }
    }

    /**
     * Four bursts of 40 particles each. For particle n of burst b, index 2n holds the position in
     * 1/256 pixel and index 2n + 1 its velocity. burstTimer counts down the milliseconds to the
     * next respawn, and burstColor holds each burst's colour.
     */
    private static int[][] burstX;
    private static int[][] burstY;
    private static boolean[] burstActive;
    private static int[] burstTimer;
    private static int[] burstColor;

    /**
     * Marks all four bursts inactive and gives each its own delay, 300 plus a noise term, before
     * updateBursts first spawns it.
     */
    private static void resetBursts() {
        int i = 0;
        while (i < 4) {
            burstActive[i] = false;
            burstTimer[i] = 300 + (FixedMath.nextNoise() % 300);
            i++;
        }
    }

    /**
     * Restarts burst idx at (x, y): it sets the next respawn delay, picks one of three patterns
     * and a colour, and activates the burst. Patterns 0 and 1 use 40 angles 9 degrees apart (n =
     * 10 gives 90). Pattern 0 varies each particle's speed widely, pattern 1 keeps the speeds
     * close to one base value so the particles spread as a ring, and pattern 2 uses random angles.
     */
    private static void spawnBurst(int idx, int x, int y) {
        int n;
        burstTimer[idx] = 1400 + Math.abs((FixedMath.nextNoise() % 900));
        int style = Math.abs((FixedMath.nextNoise() % 3));
        if (style == 0) {
            for (n = 0; n < 40; n++) {
                int idx2 = n << 1;
                int deg = (360 * n / 40);
                int mag = (1024 + (FixedMath.nextNoise() % 700));
                int dx = FixedMath.sinScaled(deg, 16) * mag;
                int dy = FixedMath.sinScaled(deg + 90, 16) * mag;
                // Positions start at the spawn point, shifted left 8 bits into the same
                // 1/256-pixel scale that drawBursts shifts back.
                burstX[idx][idx2] = x << 8;
                burstY[idx][idx2] = y << 8;
                burstX[idx][idx2 + 1] = dx;
                burstY[idx][idx2 + 1] = dy;
            }
        }
        if (style == 1) {
            int speed = 1500 + (FixedMath.nextNoise() % 200);
            for (n = 0; n < 40; n++) {
                int idx2 = n << 1;
                int deg = (360 * n / 40);
                int mag = (speed + (FixedMath.nextNoise() % 100));
                int dx = FixedMath.sinScaled(deg, 16) * mag;
                int dy = FixedMath.sinScaled(deg + 90, 16) * mag;
                burstX[idx][idx2] = x << 8;
                burstY[idx][idx2] = y << 8;
                burstX[idx][idx2 + 1] = dx;
                burstY[idx][idx2 + 1] = dy;
            }
        }
        if (style == 2) {
            for (n = 0; n < 40; n++) {
                int idx2 = n << 1;
                int deg = (FixedMath.nextNoise() % 360);
                int mag = (1024 + (FixedMath.nextNoise() % 700));
                int dx = FixedMath.sinScaled(deg, 16) * mag;
                int dy = FixedMath.sinScaled(deg + 90, 16) * mag;
                burstX[idx][idx2] = x << 8;
                burstY[idx][idx2] = y << 8;
                burstX[idx][idx2 + 1] = dx;
                burstY[idx][idx2 + 1] = dy;
            }
        }
        switch (n = Math.abs((FixedMath.nextNoise() % 4))) {
            case 0:
                burstColor[idx] = 0xFF4433;
                break;
            case 1:
                burstColor[idx] = 0xFFEE22;
                break;
            case 2:
                burstColor[idx] = 0x44DDFF;
                break;
            case 3:
                burstColor[idx] = 0x88FF88;
                break;
        }
        burstActive[idx] = true;
    }

    /**
     * Counts each burst's timer down by step and respawns the burst at zero or below. Spawn x is
     * half the width plus a noise term. Spawn y is half the height minus a non-negative term
     * smaller than that, so a burst starts in the upper half. Each particle moves by its velocity
     * times step, shifted right 16 and then left 4. It also falls 150 (about 0.6 pixel) per call,
     * an amount not scaled by step.
     */
    private static void updateBursts(int step) {
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        for (int b = 0; b < 4; b++) {
            burstTimer[b] -= step;
            if (burstTimer[b] <= 0) {
                spawnBurst(b, (sw >> 1) + (FixedMath.nextNoise() % (sw >> 2)), (sh >> 1) - Math.abs((FixedMath.nextNoise() % (sh >> 1))));
            }
            if (burstActive[b]) {
                for (int n = 0; n < 40; n++) {
                    int idx2 = n << 1;
                    burstX[b][idx2] += (burstX[b][idx2 + 1] * step >> 16) << 4;
                    burstY[b][idx2] += ((burstY[b][idx2 + 1] * step >> 16) << 4) + (150);
                }
            }
        }
    }

    /**
     * Draws each active burst's particles in its colour and shrinks them as the timer runs down:
     * 2×2, then 1 wide below 700 ms, then 1×1 below 350 ms. x is shifted by offset and wrapped at
     * the screen width, so the bursts drift sideways as offset grows.
     */
    private static void drawBursts(Graphics g, int offset) {
        int sw = Platform.getScreenWidth();
        for (int b = 0; b < 4; b++) {
            if (burstActive[b]) {
                g.setColor(burstColor[b]);
                int h = 2;
                int w = 2;
                if (burstTimer[b] < 700) {
                    w = 1;
                }
                if (burstTimer[b] < 350) {
                    h = 1;
                }
                for (int n = 0; n < 40; n++) {
                    int idx2 = n << 1;
                    int px = burstX[b][idx2] >> 8;
                    int py = burstY[b][idx2] >> 8;
                    g.fillRect((px + offset) % sw, py, w, h);
                }
            }
        }
    }

    /**
     * Maps Round conditions to hint numbers on each ride tick. showHint limits each hint to one
     * showing, in mode 1 only.
     */
    private static void checkHints() {
        if (Round.gameState == 1) {
            showHint(0);
        }
        if (Round.gameState == 1 && milestoneThird) {
            showHint(9);
        }
        if (Round.alertKind == 1) {
            showHint(4);
        }
        if (Round.alertKind == 2) {
            showHint(5);
        }
        if (Round.alertKind == 3) {
            showHint(6);
        }
        if (Round.isWallHit()) {
            showHint(2);
        }
        if (Round.isCrashed()) {
            showHint(3);
        }
        if (Round.isComboActive()) {
            showHint(7);
        }
        if (Round.isFading()) {
            showHint(1);
        }
    }

    /**
     * One frame. Counters are updated first, then switchState and applyScreenChange run in that
     * order, so a state and the screen requested with it take effect together before this frame's
     * per-state update. Exceptions are printed and the rest of the frame is dropped.
     */
    public final void tick(int delta) {
        try {
            animTick += delta;
            // spinTimer drives the bird along the track preview on screen 23, so it advances only
            // there.
            if (state == STATE_MENU && currentScreen == 23) {
                spinTimer += delta;
            }
            // bonusTime grows during the bonus phase, and drawBonusBar caps it at 5000.
            if (inReplay) {
                bonusTime += delta;
            }
            if (state == STATE_MENU && currentScreen == 22 && celebrated) {
                updateBursts(delta);
            }
            switchState();
            applyScreenChange();
            if (inDialog) {
                messagePanel.update(delta);
            }
            switch (state) {
                case STATE_MENU:
                    if (currentScreen == 2) {
                        menuTopPanel.update(delta);
                    }
                    updateMenu();
                    break;
                case STATE_INTRO:
                    updateIntro();
                    break;
                case STATE_GAME:
                    // While a message is open the ride is frozen: no cheat check, no play time and
                    // no Round update. Hints are still checked.
                    if (!inDialog) {
                        checkCheatCode();
                        playTime += delta;
                        updateRound(delta);
                        if (Round.isComboActive()) {
                            comboTime += delta;
                        }
                    }
                    checkHints();
                    break;
                case STATE_PAUSE:
                    if (pauseMenu.update(delta) == 1) {
                        Platform.clearKeys();
                        setPendingState(STATE_MENU);
                        setScreen(2);
                    }
                    break;
                case STATE_DIALOG:
                    if (Dialog.update(delta) != 0) {
                        Platform.clearKeys();
                        setPendingState(STATE_MENU);
                        setScreen(2);
                    }
                    break;
                case STATE_TRANSITION:
                    updateTransition();
                    break;
                case STATE_LOADING:
                    Round.handleEvent(trackIndex, loadStep, selectedWorld, segmentsForStars(selectedWorld), lanesForStars(selectedWorld));
                    // Six animate calls spread the level build over six frames. drawTimerBar shows
                    // the progress as loadStep/6.
                    if (++loadStep >= 6) {
                        // Screen 23 was requested together with loading, and applyScreenChange
                        // applies it only once the state is STATE_MENU again, so the level preview
                        // follows the loading bar.
                        setPendingState(STATE_MENU);
                    }
                    break;
                // The demo loads with fixed arguments rather than the player's chosen level and
                // progress, then starts the replay and resets demoTime.
                case STATE_DEMO_LOADING:
                    Round.handleEvent(30, loadStep, 0, 4, 6);
                    if (++loadStep >= 6) {
                        Round.startReplay();
                        setPendingState(STATE_DEMO);
                        demoTime = 0;
                    }
                    break;
                case STATE_DEMO:
                    tickDemo(delta);
                    break;
                // stepFlags[5] says where the menu panel returns. Result 3 with a STATE_GAME
                // target goes to screen 2. A STATE_TRANSITION target goes through a transition to
                // screen 2. A STATE_MENU target goes to screen stepFlags[6]. Any other state is
                // entered directly.
                case STATE_MENU_PANEL:
                    int result;
                    if ((result = menuPanel.update(delta)) != 0) {
                        if (result == 3 && stepFlags[5] == STATE_GAME) {
                            setPendingState(STATE_MENU);
                            setScreen(2);
                        } else if (stepFlags[5] == STATE_TRANSITION) {
                            setPendingTransition(STATE_MENU, 2);
                        } else if (stepFlags[5] == STATE_MENU) {
                            setPendingState(STATE_MENU);
                            setScreen(stepFlags[6]);
                        } else {
                            setPendingState(stepFlags[5]);
                        }
                        Platform.clearKeys();
                    }
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Only records the request. The last call before the next tick wins.
     */
    private static final void setPendingState(int state) {
        pendingState = state;
    }

    private static final void setScreen(int scr) {
        pendingScreen = scr;
    }

    /**
     * Applies a pending screen while in STATE_MENU: it prepares screens 9, 23 and 12, lays out the
     * screen and handles the menu sound. Screens 4 and 5 stop the sound and arm stepFlags[0], so
     * the sound starts again on the next other screen. Screens 0 and 1 leave the sound alone.
     */
    private static final void applyScreenChange() {
        if (pendingScreen != -1 && state == STATE_MENU) {
            currentScreen = pendingScreen;
            switch (currentScreen) {
                case 9:
                    boolean defaultSelect = true;
                    int found = 0;
                    // Levels sit at items 1 to 10. Screen 9 highlights the first open level that
                    // has no score yet: with levels 0 to 3 open and 0 to 2 scored, item 4 is
                    // selected. When no open level is unplayed, item selectedLevel + 1 is
                    // selected.
                    for (int i = 0; i < 10; i++) {
                        if (unlocked[selectedWorld][i] && scores[selectedWorld][i] == 0) {
                            screens[9].setSelected(i + 1);
                            defaultSelect = false;
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        if (defaultSelect) {
                            screens[9].setSelected(selectedLevel + 1);
                        } else {
                            screens[9].setSelected(1);
                        }
                    }
                    break;
                case 23:
                    screens[23].setTitle(levelNames[selectedWorld][selectedLevel], null, 0);
                    screens[23].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    // Resetting spinTimer puts the preview's bird back on the first track point.
                    spinTimer = 0;
                    break;
                // Screen 12's selection follows crashed: item 2 (retry) after a failure, item 1
                // otherwise.
                case 12:
                    if (crashed) {
                        screens[16].setTitle(Platform.getText(32), null, 0);
                        screens[16].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                        screens[12].setSelected(2);
                    } else {
                        screens[16].setTitle(Platform.getText(31), null, 0);
                        screens[16].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                        screens[12].setSelected(1);
                    }
                    break;
            }
            screens[currentScreen].layout();
            pendingScreen = -1;
            if (currentScreen != 1 && currentScreen != 0) {
                if (currentScreen == 4 || currentScreen == 5) {
                    Platform.stopMusic();
                    stepFlags[0] = 1;
                } else if (stepFlags[0] == 1) {
                    Platform.playSound(65543, -1);
                    stepFlags[0] = 2;
                }
            }
        }
    }

    private static final void playMenuMusic() {
        if (state != STATE_INTRO) {
            Platform.playSound(65543, -1);
        }
    }

    private static final void playMenuMusicOnce() {
        if (state != STATE_INTRO) {
            Platform.playSound(65543, 1);
        }
    }

    /**
     * One sound per world. A world value outside 0 to 2 starts none.
     */
    private static final void playWorldMusic(int world) {
        switch (world) {
            case 0:
                Platform.playSound(65540, -1);
                break;
            case 1:
                Platform.playSound(65541, -1);
                break;
            case 2:
                Platform.playSound(65542, -1);
                break;
        }
    }

    /**
     * Runs the entry actions of pendingState, then makes it current. pendingScreen is still
     * unapplied here because tick calls applyScreenChange afterwards, which is why the menu case
     * can test it.
     */
    private static final void switchState() {
        if (pendingState == -1) {
            return;
        }
        switch (pendingState) {
            case STATE_MENU:
                if (state == STATE_DEMO) {
                    Round.world.initialize();
                }
                // Leaving the demo, a ride or loading restarts the menu sound, except when going
                // to screen 4, where applyScreenChange stops it.
                if (pendingScreen != 4 && (state == STATE_DEMO || state == STATE_GAME || state == STATE_LOADING)) {
                    playMenuMusic();
                }
                break;
            case STATE_INTRO:
                stepFlags[1] = 0;
                elapsedTicks = 0;
                keyMask = 0;
                AppHolder.getInstance().restart();
                Platform.clearScreen();
                break;
            // Entering a ride starts the world's sound, then picks one opening. Without retryFlag
            // and with Round.gameState not 2, it shows the level hint. Otherwise it uses the
            // restored dialog, the bonus transition 14, or transition 9.
            case STATE_GAME:
                playWorldMusic(selectedWorld);
                keyMask = 0;
                if (!retryFlag && Round.gameState != 2) {
                    showMessage(levelHints[selectedWorld][selectedLevel], false);
                } else if (showPauseMenu) {
                    showPauseMenu = false;
                    Platform.clearScreen();
                    Platform.startTransition(1, 0);
                } else if (inReplay) {
                    Platform.clearScreen();
                    Platform.startTransition(14, 0);
                } else {
                    Platform.clearScreen();
                    Platform.startTransition(9, 0);
                }
                break;
            case STATE_PAUSE:
                Platform.pauseAudio();
                Platform.clearScreen();
                pauseMenu.open(0);
                break;
            case STATE_DIALOG:
                Platform.pauseAudio();
                Platform.clearScreen();
                break;
            case STATE_MENU_PANEL:
                Platform.pauseAudio();
                Platform.clearScreen();
                break;
            case STATE_LOADING:
                Platform.clearScreen();
                Platform.stopMusic();
                loadStep = 0;
                trackIndex = 10 * selectedWorld + selectedLevel;
                break;
            case STATE_DEMO_LOADING:
                Platform.clearScreen();
                loadStep = 0;
                break;
            case STATE_DEMO:
                keyMask = 0;
                Platform.clearScreen();
                Platform.startTransition(14, 0);
                playMenuMusicOnce();
                break;
        }
        // state changes only after the entry actions, so those actions still see the previous
        // state.
        state = pendingState;
        pendingState = -1;
    }

    /**
     * Fills screen idx with star progress for selectedWorld. nextBonus is the number of stars to
     * the next unlock and nextMilestone the number to the next multiple of 30. With 7 stars they
     * are 2 and 23; with 9 stars they are 3 and 21. A value of 1 uses the fixed texts 140 and 142
     * instead of a formatted count. World 2 gets no milestone line.
     */
    private static final void showStatus(int idx) {
        int bonus = countStars(selectedWorld);
        int nextBonus = 3 - (bonus % 3);
        int nextMilestone = 30 - (bonus % 30);
        screens[idx].setTitle(Platform.getText(47), null, 0);
        if (nextBonus == 1) {
            screens[idx].setItem(0, 1, Platform.getText(140), null, -1);
        } else {
            String bonusText = Platform.format(Platform.getText(139), new String[] { nextBonus + "" });
            screens[idx].setItem(0, 1, bonusText, null, -1);
        }
        if (selectedWorld != 2) {
            if (nextMilestone == 1) {
                screens[idx].setItem(1, 1, Platform.getText(142), null, -1);
            } else {
                screens[idx].setItem(1, 1, Platform.format(Platform.getText(141), new String[] { nextMilestone + "" }),
                    null, -1);
            }
        } else {
            screens[idx].setItem(1, 1, null, null, -1);
        }
        screens[idx].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /**
     * Updates the current screen and routes what it returns: kind 1 goes to handleCommand and kind
     * 0 to handleResult. On screen 0, the softkey text follows the highlighted option. Any
     * exception drops the frame's result.
     */
    private static final void updateMenu() {
        try {
            int[] command = screens[currentScreen].update(AppHolder.getInstance().getDelta());
            int selected;
            if (currentScreen == 0 && (selected = screens[currentScreen].selected) != highlightedOption) {
                highlightedOption = selected;
                Platform.setSoftkeyText(0, optionLabels[highlightedOption][1]);
            }
            if (command != null) {
                if (command[0] == 1) {
                    handleCommand(command[1]);
                }
                if (command[0] == 0) {
                    handleResult(command[1]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts on a menu item's command. Values 1 to 28 open that screen. The other ranges do not
     * overlap, so a command runs at most one block even though the tests are separate ifs.
     */
    private static final void handleCommand(int cmd) {
        int idx;
        // Commands 8 and 10 rebuild the world and level lists, and command 24 rebuilds the stats,
        // before the screen opens.
        if (cmd > 0 && cmd < 29) {
            setScreen(cmd);
            if (cmd == 8) {
                buildLevelMenu();
            }
            if (cmd == 10) {
                buildLevelMenu();
                screens[8].setSelected(1);
            }
            if (cmd == 24) {
                buildStats();
            }
        }
        if (cmd == 103) {
            setPendingState(STATE_PAUSE);
        }
        if (cmd == 104) {
            setPendingState(STATE_DIALOG);
        }
        if (cmd == 152) {
            stepFlags[5] = STATE_MENU;
            stepFlags[6] = 2;
            menuPanel.open(4);
            setPendingState(STATE_MENU_PANEL);
        }
        if (cmd == 109) {
            setPendingState(STATE_INTRO);
        }
        // The sound toggle applies at once but is saved only by a later transition. stepFlags[3]
        // marks it as unsaved.
        if (cmd == 106) {
            Platform.setSoundState(screens[currentScreen].getOption(5));
            stepFlags[3] = 1;
            updateCheckboxes();
        }
        // Language chosen on screen 0, where each item sends 200 plus its index. Labels and images
        // are loaded before buildMenus, which uses level names and uiImages. The transition then
        // saves the choice through saveResume and opens screen 1.
        if (cmd >= 200 && cmd <= 210) {
            Platform.setLanguage(cmd - 200);
            buildPageSet(1);
            registerSoftkeys();
            loadLabels();
            loadImages();
            buildMenus();
            setPendingTransition(STATE_MENU, 1);
        }
        // Language chosen on screen 6, where every item sends 101 and the highlighted index is the
        // language. Images are kept as loaded, and the transition returns to screen 5.
        if (cmd == 101) {
            Platform.setLanguage(screens[6].selected);
            registerSoftkeys();
            loadLabels();
            buildPageSet(1);
            buildMenus();
            setPendingTransition(STATE_MENU, 5);
        }
        // Starts single-player with mode 1 and turn 1. While firstRun is set, screen 25 comes
        // before the world list.
        if (cmd == 150) {
            buildLevelMenu();
            if (firstRun) {
                firstRun = false;
                setScreen(25);
            } else {
                setScreen(8);
            }
            mode = 1;
            attemptCount = 1;
        }
        if (cmd == 151) {
            comboTime = 0;
            retryFlag = true;
            Round.resetRound();
            setPendingState(STATE_GAME);
            inReplay = false;
        }
        // The first turn uses the Round that loading just built; later turns reset it first.
        if (cmd == 102) {
            comboTime = 0;
            if (attemptCount == 1) {
                setPendingState(STATE_GAME);
            } else {
                Round.resetRound();
                setPendingState(STATE_GAME);
            }
            inReplay = false;
        }
        // Resume from screen 4. With an unsaved sound change it goes through a transition so that
        // saveResume runs. Otherwise it enters the ride directly and brings back a dialog parked
        // by a lifecycle pause.
        if (cmd == 108) {
            Menu.clearFocus();
            if (stepFlags[3] == 1) {
                setPendingTransition(STATE_GAME, -1);
            } else {
                retryFlag = true;
                if (resumeDialog) {
                    inDialog = true;
                    resumeDialog = false;
                    showPauseMenu = true;
                }
                setPendingState(STATE_GAME);
            }
        }
        // Commands 130 to 133 give modes 2 to 5; for example, 131 gives mode 3.
        if (cmd >= 130 && cmd < 134) {
            mode = (cmd - 130) + 2;
            attemptCount = 1;
            setScreen(8);
        }
        // Commands 111 to 113 choose worlds 0 to 2. A world whose first level is locked is
        // ignored.
        if (cmd >= 111 && cmd < 114) {
            idx = cmd - 111;
            if (unlocked[idx][0]) {
                selectedWorld = idx;
                buildLevelMenu();
                setScreen(9);
            }
        }
        // Commands 120 to 129 choose levels 0 to 9 of selectedWorld, and locked levels are
        // ignored. Both branches load the level and then show screen 23. In turn modes, screen
        // 13's turn text is also prepared.
        if (cmd >= 120 && cmd < 130) {
            selectedLevel = cmd - 120;
            if (unlocked[selectedWorld][selectedLevel]) {
                if (mode == 1) {
                    setScreen(23);
                    setPendingState(STATE_LOADING);
                } else {
                    setScreen(23);
                    setPendingState(STATE_LOADING);
                    String text = Platform.format(Platform.getText(138), new String[] { attemptCount + "" });
                    screens[13].setItem(1, 1, text, null, -1);
                    screens[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                }
            }
        }
        if (cmd == 142) {
            setScreen(10);
        }
        // Starts a new session of turns at turn 1, on screen 13.
        if (cmd == 143) {
            attemptCount = 1;
            inReplay = false;
            Round.resetRound();
            setScreen(13);
            String text = Platform.format(Platform.getText(138), new String[] { attemptCount + "" });
            screens[13].setItem(1, 1, text, null, -1);
            screens[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        // Continues after screen 12. The checks run in order: the all-three-star celebration, then
        // the all-five-star celebration once. While the last level of world 2 is locked, it shows
        // the unlock summary, the status screen or the level list. Once that level is open, it
        // shows the level's notice once, and after that the level list.
        if (cmd == 140) {
            unscoredReplay = false;
            crashed = false;
            Round.world.initialize();
            buildLevelMenu();
            inReplay = false;
            // An all-three-star result shows text 114 on screen 22 with fresh bursts and saves the
            // celebrated flag at once.
            if (allStars && !allFiveStars) {
                celebrated = true;
                screens[22].setItem(0, 1, Platform.getText(114), null, -1);
                screens[22].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                setScreen(22);
                saveProgress();
                resetBursts();
                allStars = false;
            } else if (allFiveStars) {
                celebrated = true;
                if (!perfectCelebrated) {
                    perfectCelebrated = true;
                    screens[22].setItem(0, 1, Platform.getText(116), null, -1);
                    screens[22].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    setScreen(22);
                    resetBursts();
                    saveProgress();
                } else {
                    setScreen(9);
                }
            } else if (!unlocked[2][9]) {
                // Builds screen 16: a header at item 1, then one row per opened level or the
                // new-world line, then a milestone line. With two levels opened, the header is
                // text 124, the names fill items 2 and 3, and the milestone line goes to item 4.
                // Screen 28 is prepared as well, since confirming screen 16 can lead there.
                if (newUnlock) {
                    int item = 1;
                    setScreen(16);
                    fillEntries();
                    screens[16].setTitle(Platform.getText(46), null, 0);
                    if (newWorld) {
                        screens[16].setItem(item++, 1, Platform.getText(122), null, -1);
                    } else {
                        String title;
                        if (newLevelCount == 1) {
                            title = Platform.getText(123);
                        } else {
                            title = Platform.getText(124);
                        }
                        screens[16].setItem(item++, 1, title, null, -1);
                        // Lists the level names that this round unlocked. newLevelCount was filled
                        // in finishRound.
                        for (int j = 0; j < newLevelCount; j++) {
                            screens[16].setItem(item++, 1, levelNames[selectedWorld][newLevels[j]], null, -1);
                        }
                    }
                    if (milestoneThird) {
                        screens[16].setItem(item, 1, Platform.getText(125), null, -1);
                    } else if (milestoneHalf) {
                        screens[16].setItem(item, 1, Platform.getText(126), null, -1);
                        // milestoneHalf is cleared once shown. milestoneThird is cleared at the
                        // next ride's second finish.
                        milestoneHalf = false;
                    } else {
                        screens[16].setItem(item, 1, null, null, -1);
                    }
                    screens[16].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    showStatus(28);
                } else if (!unlocked[selectedWorld][9]) {
                    showStatus(28);
                    setScreen(28);
                } else {
                    setScreen(9);
                }
            } else if (lastLevelOpen && !lastLevelNoticeShown && !celebrated) {
                lastLevelNoticeShown = true;
                setScreen(22);
                screens[22].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                showMessage(Platform.getText(115), false);
            } else {
                setScreen(9);
            }
        }
        // Retry after a failure. Clearing crashed means the next finish counts as a finish.
        if (cmd == 141) {
            crashed = false;
            retryFlag = true;
            Round.resetRound();
            setPendingState(STATE_GAME);
            inReplay = false;
        }
        // Replays the ride through the bonus phase. unscoredReplay stops finishRound from
        // recording it, and watchingReplay hides the bonus bar.
        if (cmd == 144) {
            Round.startPlaying();
            setPendingState(STATE_GAME);
            watchingReplay = true;
            unscoredReplay = true;
            inReplay = true;
        }
    }

    /**
     * Acts on a screen result. Result 5 goes back and result 13 returns to screen 2 from any
     * screen, through a transition when a sound change is unsaved. Other results depend on the
     * screen: 1 acts as confirm and 2 as yes on several screens.
     */
    private static final void handleResult(int type) {
        // Result 5 means back: go to the parent recorded in parentScreens. On screens 4 and 5, the
        // route goes through a transition when a sound change is still unsaved.
        if (type == 5) {
            if (currentScreen == 4 || currentScreen == 5) {
                if (stepFlags[3] == 1) {
                    setPendingTransition(STATE_MENU, parentScreens[currentScreen]);
                } else {
                    setScreen(parentScreens[currentScreen]);
                    if (parentScreens[currentScreen] == 2) {
                        Round.world.initialize();
                    }
                }
            } else {
                setScreen(parentScreens[currentScreen]);
                // Going back to screen 2 resets Round.world, as result 13 and command 140 also do.
                if (parentScreens[currentScreen] == 2) {
                    Round.world.initialize();
                }
            }
        }
        if (type == 13) {
            Round.world.initialize();
            watchingReplay = false;
            inReplay = false;
            if (stepFlags[3] == 1) {
                setPendingTransition(STATE_MENU, 2);
            } else {
                setPendingState(STATE_MENU);
                setScreen(2);
            }
        }
        switch (currentScreen) {
            case 1:
                // On screen 1, result 2 turns sound on if it is off, and any other result turns
                // sound and vibration off. A transition, which saves the settings, is used only
                // when a value actually changed.
                if (type == 2) {
                    if (Platform.getSoundState() == 0) {
                        Platform.setSoundState(3);
                        setPendingTransition(STATE_INTRO, 2);
                    } else {
                        setPendingState(STATE_INTRO);
                    }
                } else if (Platform.getSoundState() == 0 && Platform.getVibeState() == 0) {
                    setPendingState(STATE_INTRO);
                } else {
                    Platform.setSoundState(0);
                    Platform.setVibeState(0);
                    setPendingTransition(STATE_INTRO, 2);
                }
                break;
            case 7:
                if (type == 1) {
                    setScreen(5);
                }
                break;
            case 11:
                if (type == 1) {
                    setScreen(12);
                }
                break;
            // Confirming the level preview starts the ride in mode 1 or shows the turn screen in
            // other modes. The attempt is counted either way.
            case 23:
                if (type == 1) {
                    if (mode == 1) {
                        setPendingState(STATE_GAME);
                    } else {
                        setScreen(13);
                        String text = Platform.format(Platform.getText(138), new String[] { attemptCount + "" });
                        screens[13].setItem(1, 1, text, null, -1);
                        screens[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                    }
                    attempts[selectedWorld][selectedLevel]++;
                }
                break;
            case 28:
                if (type == 1) {
                    setScreen(9);
                }
                break;
            case 2:
                if (type == 6) {
                    setScreen(3);
                }
                break;
            case 14:
                if (type == 1) {
                    setScreen(15);
                }
                break;
            // On screen 3, result 2 sets exitRequested and any other result returns to screen 2.
            case 3:
                if (type == 2) {
                    AppHolder.getInstance().exitRequested = true;
                } else {
                    setScreen(2);
                }
                break;
            // Confirming screen 16 after a new world leads to screen 27 with its message and
            // highlights that world on screen 8 at item 2 × world + 1 (world 2 gives item 5).
            // After a new level, it highlights the level on screen 9 and shows screen 28.
            case 16:
                if (type == 1) {
                    if (newUnlock) {
                        newUnlock = false;
                        if (newWorld) {
                            if (worldIndex == 1) {
                                screens[27].setItem(1, 1, Platform.getText(145), null, -1);
                                showMessage(Platform.getText(145), true);
                            } else {
                                screens[27].setItem(1, 1, Platform.getText(146), null, -1);
                                showMessage(Platform.getText(146), true);
                            }
                            screens[27].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                            setScreen(27);
                            animTick = 0;
                            screens[8].setSelected(worldIndex * 2 + 1);
                            screens[9].setSelected(1);
                            break;
                        }
                        screens[9].setSelected(newLevel + 1);
                        setScreen(28);
                        break;
                    }
                    setScreen(9);
                }
                break;
            // Confirming the first-run screen sets worldIndex to 0 and shows screen 27 with
            // message 144.
            case 25:
                if (type == 1) {
                    worldIndex = 0;
                    screens[8].setSelected(1);
                    setScreen(27);
                    showMessage(Platform.getText(144), true);
                    break;
                }
                break;
            case 22:
                if (type == 1) {
                    setScreen(8);
                }
                break;
            // Result 2 on screen 26 resets progress, saves the cleared record and goes to screen
            // 5. Result 7, checked at the end of this method, returns to screen 5 without
            // resetting.
            case 26:
                if (type == 2) {
                    pauseMenu.reset();
                    resetProgress();
                    saveProgress();
                    setScreen(5);
                }
                break;
            case 27:
                if (type == 1) {
                    setScreen(8);
                }
                break;
        }
        if (type == 7 && currentScreen == 26) {
            setScreen(5);
        }
    }

    /**
     * Builds textRenderer from font. An IOException during the first setup leaves it null.
     */
    private static final void loadFonts() {
        try {
            Platform.setFontStyle(-1);
            Platform.loadImage(-1);
            textRenderer = new TextRenderer(font);
            Platform.setFontStyle(-1);
            Platform.loadImage(-1);
            new TextRenderer(font);
        } catch (IOException e) {
        }
    }

    /**
     * Three steps on stepFlags[1]: 0 moves to 25, 25 runs all setup and moves to 50, and 50 waits
     * for 3000 ms or a key. Setup therefore runs on a later call than the first one.
     */
    private static final void updateIntro() {
        elapsedTicks += AppHolder.getInstance().getDelta();
        if (stepFlags[1] == 0) {
            stepFlags[1] = 25;
        } else if (stepFlags[1] == 25) {
            FixedMath.init();
            TrackData.allocate();
            Round.init();
            loadLabels();
            loadImages();
            buildMenus();
            initMessagePanel();
            // Defaults are set first and the stored record is read over them, so fields that a
            // short record lacks keep their defaults.
            resetProgress();
            loadProgress();
            // Each burst holds 80 ints: a position and a velocity for each of its 40 particles.
            burstX = new int[4][80];
            burstY = new int[4][80];
            burstActive = new boolean[4];
            burstTimer = new int[4];
            burstColor = new int[4];
            // Arms the menu sound for the first menu screen.
            stepFlags[0] = 1;
            stepFlags[1] = 50;
        } else if (stepFlags[1] == 50 && (elapsedTicks >= 3000 || keyMask != 0)) {
            if (menuPanel.open(2)) {
                setPendingState(STATE_MENU_PANEL);
                stepFlags[5] = STATE_DEMO_LOADING;
            } else {
                setPendingState(STATE_MENU);
                keyMask = 0;
            }
        }
    }

    /**
     * Requests STATE_TRANSITION and stores its target. updateTransition applies the target on its
     * second tick and saves settings, so routing through here is how sound and language changes
     * get stored.
     */
    private static final void setPendingTransition(int state, int screen) {
        stepFlags[4] = state;
        stepFlags[7] = screen;
        stepFlags[1] = 0;
        setPendingState(STATE_TRANSITION);
    }

    /**
     * The first tick sets the step to 50, which drawScreen passes to drawPanel. The next tick
     * applies the stored state and screen and calls saveResume.
     */
    private static final void updateTransition() {
        if (stepFlags[1] == 0) {
            stepFlags[1] = 50;
        } else {
            setPendingState(stepFlags[4]);
            setScreen(stepFlags[7]);
            saveResume();
        }
    }

    /**
     * Keeps the sound toggle on screens 4 and 5 equal to the current sound state.
     */
    private static final void updateCheckboxes() {
        screens[5].setOption(5, Platform.getSoundState() == 0 ? 0 : 1);
        screens[4].setOption(5, Platform.getSoundState() == 0 ? 0 : 1);
    }

    // per level: best score, attempts, unlock flag and five star flags, then global progress
    private static final void saveProgress() {
        // While cheatActive is set, nothing is written, so progress gained with it never reaches
        // storage.
        if (cheatActive) {
            return;
        }
        // The record is 30 levels of 14 bytes plus 23 bytes of global fields, 443 bytes in all.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 10; j++) {
                    dos.writeInt(scores[i][j]);
                    dos.writeInt(attempts[i][j]);
                    dos.writeByte(unlocked[i][j] ? 1 : 0);
                    for (int k = 0; k < 5; k++) {
                        dos.writeByte(starsEarned[i][j][k] ? 1 : 0);
                    }
                }
            }
            dos.writeInt(playTime);
            dos.writeByte(celebrated ? 1 : 0);
            dos.writeByte(firstRun ? 1 : 0);
            dos.writeByte(showKeyIcons ? 1 : 0);
            dos.writeByte(perfectCelebrated ? 1 : 0);
            dos.writeByte(lastLevelNoticeShown ? 1 : 0);
            dos.writeInt(ridersThrown);
            for (int i = 0; i < hintCount; i++) {
                dos.writeByte(hintShown[i] ? 1 : 0);
            }
        } catch (IOException e) {
        }
        // The record layout must stay byte-for-byte in step with loadProgress: for each of the 30
        // levels, int, int, byte, then 5 bytes; then int, five bytes, int, and hintCount bytes.
        Platform.saveData("c", baos.toByteArray());
    }

    /**
     * Reads the "c" record in the same order saveProgress writes it. A short or damaged record
     * stops at the failed read and leaves the later fields as they were. The first level is opened
     * in every case.
     */
    private static final void loadProgress() {
        byte[] data;
        if ((data = Platform.loadData("c")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 10; j++) {
                        scores[i][j] = dis.readInt();
                        attempts[i][j] = dis.readInt();
                        unlocked[i][j] = dis.readByte() == 1;
                        for (int k = 0; k < 5; k++) {
                            starsEarned[i][j][k] = dis.readByte() == 1;
                        }
                    }
                }
                playTime = dis.readInt();
                celebrated = dis.readByte() == 1;
                firstRun = dis.readByte() == 1;
                showKeyIcons = dis.readByte() == 1;
                perfectCelebrated = dis.readByte() == 1;
                lastLevelNoticeShown = dis.readByte() == 1;
                ridersThrown = dis.readInt();
                for (int i = 0; i < hintCount; i++) {
                    hintShown[i] = dis.readByte() == 1;
                }
            } catch (IOException e) {
            }
        }
        unlocked[0][0] = true;
    }

    /**
     * Returns every progress field to its starting value: nothing scored, only the first level of
     * world 0 open, firstRun and showKeyIcons set, and all hints unshown.
     */
    private static final void resetProgress() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                scores[i][j] = 0;
                attempts[i][j] = 0;
                unlocked[i][j] = false;
                for (int k = 0; k < 5; k++) {
                    starsEarned[i][j][k] = false;
                }
            }
        }
        unlocked[0][0] = true;
        playTime = 0;
        celebrated = false;
        firstRun = true;
        showKeyIcons = true;
        perfectCelebrated = false;
        allFiveStars = false;
        lastLevelNoticeShown = false;
        lastLevelOpen = false;
        milestoneThird = false;
        ridersThrown = 0;
        unlocked[0][0] = true;
        for (int i = 0; i < hintCount; i++) {
            hintShown[i] = false;
        }
    }

    /**
     * Writes sound state and language to record "s". When unlock 10 is present, the save icon is
     * shown around the write. Clearing stepFlags[3] marks the sound change as saved.
     */
    private static final void saveResume() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The record holds sound state and language, in that order, as loadResume reads them.
            dos.writeInt(Platform.getSoundState());
            dos.writeInt(Platform.getLanguage());
        } catch (Exception e) {
        }
        if (Platform.hasUnlock(10) != null) {
            Platform.setSaveIcon(true);
        }
        Platform.saveData("s", baos.toByteArray());
        if (Platform.hasUnlock(10) != null) {
            Platform.setSaveIcon(false);
        }
        stepFlags[3] = 0;
    }

    /**
     * Sets sound and vibration to 3 before reading, so those values stay when record "s" is
     * missing. stepFlags[2] is set only when a record existed.
     */
    private static final void loadResume() {
        byte[] data = Platform.loadData("s");
        Platform.setSoundState(3);
        Platform.setVibeState(3);
        Platform.setEnabled(true);
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Platform.setSoundState(dis.readInt());
            Platform.setLanguage(dis.readInt());
        } catch (Exception e) {
        }
        stepFlags[2] = 1;
    }

    /**
     * Black screen with a bar at three quarters of the height, inset one eighth on each side;
     * progress is a percentage. On a 240-wide screen the bar is 180 pixels, so loadStep 3 (50
     * percent) fills 90 of them.
     */
    private static void drawTimerBar(Graphics g, int progress) {
        int h = Platform.getScreenHeight();
        int w = Platform.getScreenWidth();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        int y = (h * 3) >> 2;
        int x = w >> 3;
        int barW = w - (x << 1);
        g.setColor(0xffffff);
        g.drawRect(x - 2, y - 2, barW + 3, 6);
        g.fillRect(x, y, barW * progress / 100, 3);
    }

    /**
     * Tiles the three track layers of world level across the screen, bottom-aligned, then fills
     * the area above layer 0 with the world's colour. The scroll shift binds as animTick >> (7 -
     * layer), so with animTick at 1280, layer 0 has moved 10 pixels and layer 2 has moved 40.
     */
    private static final void drawTrack(Graphics g, int level) {
        int x;
        int layerH;
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        int layerW = trackTiles[level][0].getWidth();
        for (int layer = 0; layer < 3; layer++) {
            layerH = trackTiles[level][layer].getHeight();
            int yOff = 0;
            if (layer == 0) {
                yOff = -trackOffsets[level];
            }
            // deeper layers scroll more slowly
            x = -((animTick >> 7 - layer) % sw);
            g.setClip(0, 0, sw, sh);
            while (x < sw) {
                g.drawImage(trackTiles[level][layer], x, (sh - layerH) + yOff, Graphics.TOP | Graphics.LEFT);
                x += layerW;
            }
        }
        g.setColor(trackColors[level]);
        g.fillRect(0, 0, sw, ((sh - trackTiles[level][0].getHeight()) - trackOffsets[level]));
    }

    /**
     * Level preview for screen 23. It tiles the sky, draws the screen, the stored best score and
     * its stars, then a map of the track with the bird moving along it. The bird advances one
     * track point every 30 ms of spinTimer, so 900 ms puts it on point 30.
     */
    private static void drawGameScene(Graphics g) {
        int sh = Platform.getScreenHeight();
        int sw = Platform.getScreenWidth();
        int skyW = skyImage.getWidth();
        int skyH = skyImage.getHeight();
        int cols = sw / skyW + 1;
        int rows = sh / skyH + 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                g.drawImage(skyImage, c * skyW, r * skyH, Graphics.TOP | Graphics.LEFT);
            }
        }
        screens[currentScreen].draw(g, 0, 0);
        int scorePanelY = sh / 4;
        g.setColor(0xffffff);
        int lineH = textRenderer.getLineHeight();
        int textY = scorePanelY + (lineH >> 1);
        textRenderer.drawString(g, Platform.getText(127) + " " + scores[selectedWorld][selectedLevel],
            sw >> 1, textY, Graphics.HCENTER | Graphics.TOP);
        int starY = textY + lineH * 5 / 4;
        drawStars(g, getStars(selectedWorld, selectedLevel), starY);
        g.setClip(0, scorePanelY, sw, rows * skyH);
        int pathLeft = scorePanelY + ((rows / 2) * skyH);
        int totalPoints = TrackData.pointCount * 30;
        int animStep = spinTimer * TrackData.pointCount / totalPoints;
        animStep %= TrackData.pointCount;
        spinTimer %= totalPoints;
        int focusIdx = animStep;
        // Points within 45 of the bird are drawn, widened by 15 more on each side further down,
        // and clamped to the ends of the track.
        int min = focusIdx - 45;
        int max = focusIdx + 45;
        if (max >= TrackData.pointCount) {
            max = TrackData.pointCount - 1;
        }
        if (min < 0) {
            min = 0;
        }
        // The camera averages x over up to 160 points starting 80 before min, and y over the 30
        // points from min. Track coordinates become pixels by a right shift of 12 and a division
        // by 9.
        int spinStart = min - 80;
        int spinEnd = min + 80;
        int centerStart = min;
        int centerEnd = min + 30;
        int offset = 0;
        // When the x window starts before the track, offset holds that negative start and adds 132
        // × offset, a negative amount, to the sum, while spinSpan counts only real points.
        if (spinStart < 0) {
            offset = spinStart;
            spinStart = 0;
        }
        if (centerStart < 0) {
            centerStart = 0;
        }
        if (spinEnd > TrackData.pointCount - 1) {
            spinEnd = TrackData.pointCount - 1;
        }
        if (centerEnd > TrackData.pointCount - 1) {
            centerEnd = TrackData.pointCount - 1;
        }
        int spinSpan = spinEnd - spinStart;
        int centerSpan = centerEnd - centerStart;
        int sumX = 132 * offset;
        int sumY = 0;
        for (int i = spinStart; i < spinEnd; i++) {
            sumX += (TrackData.trackX[i] >> 12) / 9;
        }
        for (int i = centerStart; i < centerEnd; i++) {
            sumY += (TrackData.trackY[i] >> 12) / 9;
        }
        int avgX = sumX / spinSpan;
        int avgY = sumY / centerSpan;
        // The averaged point is placed one eighth of the screen width from the left edge.
        int scrollX = avgX - (sw / 8);
        int scrollY = avgY + (sh / 8);
        int hillH = hillImage.getHeight();
        int hillW = hillImage.getWidth();
        int hillTiles = sh / hillH + 1;
        int groundH = groundImage.getHeight();
        int groundTiles = sw / groundH + 2;
        int skyOffset = sw / 9;
        int groundY = sh * 6 / 7;
        for (int i = 0; i < hillTiles; i++) {
            g.drawImage(hillImage, skyOffset, i * hillH - (scrollY % hillH), Graphics.TOP | Graphics.RIGHT);
        }
        for (int i = 0; i < groundTiles; i++) {
            g.drawImage(groundImage, i * groundH - (scrollX % groundH), groundY, Graphics.TOP | Graphics.LEFT);
        }
        int pathY = pathLeft - scrollY;
        g.setColor(0xffffff);
        // The start and end markers are short vertical bars, drawn only when they fall on screen.
        int lastX = (TrackData.trackX[TrackData.pointCount - 1] >> 12) / 9 - scrollX;
        int firstX = (TrackData.trackX[0] >> 12) / 9 - scrollX;
        if (firstX > skyOffset) {
            g.fillRect(firstX - 1, (TrackData.trackY[0] >> 12) / 9 + pathY - 4, 2, 8);
        }
        if (lastX < sw) {
            g.fillRect(lastX, (TrackData.trackY[TrackData.pointCount - 1] >> 12) / 9 + pathY - 4, 2, 8);
        }
        int scanStart = min - 15;
        int scanEnd = max + 15;
        if (scanStart < 0) {
            scanStart = 0;
        }
        if (scanEnd > TrackData.pointCount - 1) {
            scanEnd = TrackData.pointCount - 1;
        }
        // Flagged points are skipped, except the bird's. Every other point is joined to the next
        // one by a 2-pixel line when the next point lies right of the hill strip and above the
        // bottom of the ground. scanEnd stops one short of the last point, so i + 1 stays in
        // range.
        for (int i = scanStart; i < scanEnd; i++) {
            if (!TrackData.hasFlag(i) || i == focusIdx) {
                int px = (TrackData.trackX[i] >> 12) / 9 - scrollX;
                int py = (TrackData.trackY[i] >> 12) / 9;
                if (i == focusIdx) {
                    int birdY = py + pathY - 4;
                    int frame;
                    // The bird frame changes every 100 ms of animTick; at 250 it is frame 2.
                    int anim = animTick % 300;
                    if (anim < 100) {
                        frame = 0;
                    } else if (anim < 200) {
                        frame = 1;
                    } else {
                        frame = 2;
                    }
                    g.drawImage(birdImages[frame], px, birdY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    int nx;
                    int ny;
                    if ((nx = (TrackData.trackX[i + 1] >> 12) / 9) - scrollX > skyOffset
                            && (ny = (TrackData.trackY[i + 1] >> 12) / 9 + pathY) < groundY + groundH) {
                        g.drawLine(px, py + pathY, nx - scrollX, ny);
                        g.drawLine(px, py + pathY + 1, nx - scrollX, ny + 1);
                    }
                }
            }
        }
        g.setClip(0, 0, sw, sh);
    }

    /**
     * Centres a star icon and the text "N / 50" for the world's star count. The icon is raised by
     * half the height difference so that icon and text line up.
     */
    private static void drawScore(Graphics g, int baseY, int world) {
        String starText = "" + countStars(world) + " / 50";
        int starW = starImage.getWidth();
        int starH = starImage.getHeight();
        int gap = starW >> 1;
        int textW = textRenderer.stringWidth(starText);
        int vOffset = (starH - textRenderer.getLineHeight()) >> 1;
        int totalW = starW + gap + textW;
        int startX = (Platform.getScreenWidth() - totalW) >> 1;
        g.drawImage(starImage, startX, baseY - vOffset, Graphics.TOP | Graphics.LEFT);
        startX += starW + gap;
        g.setColor(0xffffff);
        textRenderer.drawString(g, starText, startX, baseY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Overlay for the bonus phase. The counted bonus rises linearly from 0 to roundScore over 5000
     * ms: with roundScore 800 and bonusTime 2500 it shows 400. Below it, five empty stars are
     * covered by full ones in proportion to bonus over the level's speedTable value, and the stars
     * earned so far are drawn on top.
     */
    private static void drawBonusBar(Graphics g) {
        int sw = Platform.getScreenWidth();
        int sh = Platform.getScreenHeight();
        int bonus = bonusTime * roundScore / 5000;
        if (bonus > roundScore) {
            bonus = roundScore;
        }
        // bonusTime is clamped only after the bonus is computed. The cap on the bonus above keeps
        // this frame within range.
        if (bonusTime > 5000) {
            bonusTime = 5000;
        }
        String bonusText = "" + bonus;
        int panelY = sh / 4;
        int panelW = Round.spriteSheet.getWidth() / 3;
        int panelH = Round.spriteSheet.getHeight();
        int bonusX = panelW * 3 / 2;
        int textW = textRenderer.stringWidth(bonusText);
        int startX = (sw - bonusX - textW) >> 1;
        // spriteSheet is read as a strip of three frames. The clip keeps only the first third.
        g.setClip(startX, panelY, panelW, panelH);
        g.drawImage(Round.spriteSheet, startX, panelY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, sw, sh);
        textRenderer.drawString(g, bonusText, startX + bonusX, panelY, Graphics.TOP | Graphics.LEFT);
        int starW = starImage.getWidth();
        int starH = starImage.getHeight();
        int space = 0;
        int width = 0;
        int startStarX = (sw - (starW + space) * 5) >> 1;
        // With 16-pixel stars, a bonus of 600 and a table value of 1000, width is 16 × 600 × 5 /
        // 1000 = 48, the width of three stars.
        width = (starW + space) * bonus * 5 / SpeedTable.speedTable[selectedWorld][selectedLevel];
        int achieved = computeStars(selectedWorld, selectedLevel, bonus);
        int y = panelY + starH * 2;
        int x = startStarX;
        for (int i = 0; i < 5; i++) {
            g.drawImage(starEmpty, x, y, Graphics.TOP | Graphics.LEFT);
            x += starW + space;
        }
        g.setClip(startStarX, 0, width, sh);
        x = startStarX;
        for (int i = 0; i < 5; i++) {
            g.drawImage(starFull, x, y, Graphics.TOP | Graphics.LEFT);
            x += starW + space;
        }
        g.setClip(0, 0, sw, sh);
        x = startStarX;
        for (int i = 0; i < achieved; i++) {
            g.drawImage(starImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += starW + space;
        }
    }

    /**
     * Draws the menu-state screen: a background chosen by screen number, the screen itself, then
     * per-screen overlays.
     */
    private static final void drawCurrentScreen(Graphics g) {
        int width = Platform.getScreenWidth();
        int height = Platform.getScreenHeight();
        if (currentScreen == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            Font face = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(face);
            g.setColor(0);
            if (logoImage != null) {
                int cx = width >> 1;
                int cy = height >> 1;
                g.drawImage(logoImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                cy += ((logoImage.getHeight() >> 1) + 3);
                String tag = Platform.getText(167);
                g.drawString(tag, cx - (face.stringWidth(tag) >> 1), cy, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(Platform.getText(167), 10, 10, Graphics.TOP | Graphics.LEFT);
            }
        } else if (currentScreen == 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
        } else if (currentScreen == 22) {
            drawTrack(g, worldIndex);
            if (celebrated) {
                drawBursts(g, (animTick >> 6) % width);
            }
        } else if (currentScreen == 8) {
            // World items sit at 1, 3 and 5 with spacers between them, so (selected - 1) / 2 gives
            // the world; item 5 gives world 2.
            int world = (screens[currentScreen].selected - 1) >> 1;
            if (unlocked[world][0]) {
                drawTrack(g, world);
            } else {
                Menu.drawBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 0x5D96, 0x6CBED8, 4);
            }
            if (unlocked[world][0]) {
                drawScore(g, statsY, world);
            }
        } else if (currentScreen == 9) {
            drawTrack(g, selectedWorld);
            drawScore(g, statsY, selectedWorld);
        } else {
            Menu.drawBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 0x5D96, 0x6CBED8, 4);
            Round.world.renderPreview(g);
        }
        // Screens 9 and 2 are drawn below their header panels, at offsets. Screen 23 skips the
        // plain draw because drawGameScene draws that screen itself.
        if (currentScreen == 9) {
            headerPanel.draw(g, 0, 0);
            screens[9].draw(g, 0, lowerY);
        } else if (currentScreen == 2) {
            menuTopPanel.draw(g, 0, 0);
            screens[2].draw(g, 0, headerHeight - 1);
        } else if (currentScreen != 23) {
            screens[currentScreen].draw(g, 0, 0);
        }
        if (currentScreen == 11) {
            drawStars(g, roundStars, bestY);
        }
        if (currentScreen == 27) {
            drawTrack(g, worldIndex);
        }
        if (currentScreen == 23) {
            drawGameScene(g);
        }
        if (currentScreen == 9) {
            int level = screens[9].selected - 1;
            drawStars(g, getStars(selectedWorld, level), titleY);
        }
    }

    /**
     * Draws the current state, then the message panel on top when inDialog is set. An exception
     * drops the rest of the frame.
     */
    public final void drawScreen(Graphics g) {
        try {
            int width = Platform.getScreenWidth();
            int height = Platform.getScreenHeight();
            switch (state) {
                case STATE_MENU:
                    drawCurrentScreen(g);
                    break;
                case STATE_INTRO:
                    drawSplash(g);
                    break;
                case STATE_GAME:
                    Round.render(g);
                    // The bonus bar shows during the bonus phase, except in a phase started by
                    // command 144.
                    if (inReplay && !watchingReplay) {
                        drawBonusBar(g);
                    }
                    // Key icons show only in mode 1 before the bonus phase, and switch to the held
                    // image while leftKeyHeld or rightKeyHeld is set.
                    if (showKeyIcons) {
                        if (!inReplay && mode == 1) {
                            int iconH = keyIcons[1].getHeight();
                            int iconW = keyIcons[1].getWidth();
                            int leftMargin = iconW >> 2;
                            if (leftKeyHeld) {
                                // Addition binds tighter than the shift, so y is (height + iconH)
                                // / 2; anchored at its bottom, the icon is centred vertically. A
                                // height of 320 and an icon of 40 put the bottom edge at 180.
                                g.drawImage(keyIcons[1], leftMargin, height + iconH >> 1,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            } else {
                                g.drawImage(keyIcons[0], leftMargin, height + iconH >> 1,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            }
                            if (rightKeyHeld) {
                                g.drawImage(keyIcons[3], width - iconW - leftMargin, height + iconH >> 1,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            } else {
                                g.drawImage(keyIcons[2], width - iconW - leftMargin, height + iconH >> 1,
                                    Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                    }
                    break;
                case STATE_PAUSE:
                    Menu.drawBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 0x5D96, 0x6CBED8, 4);
                    pauseMenu.draw(g);
                    break;
                case STATE_DIALOG:
                    Menu.drawBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 0x5D96, 0x6CBED8, 4);
                    Dialog.draw(g);
                    break;
                case STATE_TRANSITION:
                    new Menu().drawPanel(g, null, stepFlags[1]);
                    break;
                case STATE_LOADING:
                case STATE_DEMO_LOADING:
                    drawTimerBar(g, 100 * loadStep / 6);
                    break;
                case STATE_DEMO:
                    Round.render(g);
                    if (bannerImage != null && demoTime > 5000) {
                        g.drawImage(bannerImage, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() * 3 / 10,
                            Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case STATE_MENU_PANEL:
                    Menu.drawBackground(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 0x5D96, 0x6CBED8, 4);
                    menuPanel.draw(g);
                    break;
            }
            if (inDialog) {
                messagePanel.draw(g, panelX, panelY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Five star slots, filled up to achieved, 1.5 star widths apart and centred. With 16-pixel
     * stars on a 240-wide screen they start at x = 60.
     */
    private static final void drawStars(Graphics g, int achieved, int y) {
        int width = starImage.getWidth();
        int gap = width >> 1;
        int startX = (Platform.getScreenWidth() - (gap + width) * 5) >> 1;
        for (int i = 0; i < 5; i++) {
            if (i < achieved) {
                g.drawImage(starImage, startX, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(starEmpty, startX, y, Graphics.TOP | Graphics.LEFT);
            }
            startX += width + gap;
        }
    }

    private static final void drawSplash(Graphics g) {
        int width = Platform.getScreenWidth();
        int height = Platform.getScreenHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.drawImage(introImages[0], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Reads the 30 level names and hints in the current language. It must run before buildMenus,
     * which titles screen 23 with a level name.
     */
    private static final void loadLabels() {
        levelNames = new String[3][10];
        levelHints = new String[3][10];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                levelNames[i][j] = Platform.getText(nameKeys[i][j]);
                levelHints[i][j] = Platform.getText(hintKeys[i][j]);
            }
        }
    }

    /**
     * Loads all images by resource id. buildMenus and the draw methods index into these arrays, so
     * this must run before them.
     */
    private static final void loadImages() {
        uiImages = new Image[imageIds.length];
        for (int i = 0; i < imageIds.length; i++) {
            uiImages[i] = Platform.loadImage(imageIds[i]);
        }
        bannerImage = Platform.loadImage(65556);
        switchImage = Platform.loadImage(65546);
        trackTiles = new Image[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                trackTiles[i][j] = Platform.loadImage(trackImageIds[i][j]);
            }
        }
        skyImage = Platform.loadImage(131074);
        hillImage = Platform.loadImage(131075);
        groundImage = Platform.loadImage(131076);
        birdImages = new Image[birdImageIds.length];
        for (int i = 0; i < birdImageIds.length; i++) {
            birdImages[i] = Platform.loadImage(birdImageIds[i]);
        }
        starImage = Platform.loadImage(131078);
        starEmpty = Platform.loadImage(131079);
        starFull = Platform.loadImage(131080);
        keyIcons = new Image[keyIconIds.length];
        for (int i = 0; i < keyIconIds.length; i++) {
            keyIcons[i] = Platform.loadImage(keyIconIds[i]);
        }
        Platform.loadImage(131086);
    }

    /**
     * Registers the fifteen menu entries with their text ids. It runs again after each language
     * change.
     */
    private static final void registerSoftkeys() {
        Platform.setMenuItem(0, 171, null, 0);
        Platform.setMenuItem(1, 170, null, 0);
        Platform.setMenuItem(2, 172, null, 0);
        Platform.setMenuItem(3, 173, null, 1);
        Platform.setMenuItem(4, 174, null, 1);
        Platform.setMenuItem(5, 175, null, 2);
        Platform.setMenuItem(6, 176, null, 3);
        Platform.setMenuItem(7, 177, null, 2);
        Platform.setMenuItem(8, 178, null, 4);
        Platform.setMenuItem(9, 179, Platform.loadImage(131117), 2);
        Platform.setMenuItem(10, 180, null, 2);
        Platform.setMenuItem(11, 181, null, 2);
        Platform.setMenuItem(12, 183, null, 0);
        Platform.setMenuItem(13, 161, null, 2);
        Platform.setMenuItem(14, 169, null, 0);
    }

    /**
     * Loads only what screen 1 and the splash need, ahead of the full image load in updateIntro.
     */
    private static final void loadSplashImages() {
        introImages = new Image[2];
        introImages[0] = Platform.loadImage(65545);
        logoImage = Platform.loadImage(131115);
    }

    /**
     * Builds every menu page except screens 0 and 1 and the contents of screen 12. It reads
     * uiImages, bannerImage, starImage and levelNames, so loadImages and loadLabels must run
     * first.
     */
    private static final void buildMenus() {
        pauseMenu = Platform.createPauseMenu();
        menuPanel = Platform.createMenuPanel();
        if (screens == null) {
            screens = new Menu[29];
        }
        menuTopPanel = new Menu();
        menuTopPanel.init(1, 1, 1);
        menuTopPanel.setTitle(null, bannerImage, 1);
        menuTopPanel.scrollable = false;
        menuTopPanel.wrapAround = false;
        menuTopPanel.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        // Screen 2 is drawn below the banner panel, so its height is reduced by the banner's
        // height.
        headerHeight = bannerImage.getHeight();
        screens[2] = new Menu();
        screens[2].init(0, 10, 0);
        screens[2].wrapAround = false;
        screens[2].setAnchor(0, 0);
        screens[2].setAnchor(6, 1);
        String continueLabel;
        // The first main menu item appears only when the menu panel offers a continue label, and
        // it opens the panel through command 152.
        if ((continueLabel = menuPanel.getContinueLabel()) != null) {
            screens[2].setItem(0, 0, continueLabel, new Image[] { uiImages[5], uiImages[5],
                uiImages[5] }, 152);
        }
        screens[2].setItem(1, 0, Platform.getText(3), new Image[] { uiImages[15], uiImages[15], uiImages[15]
        }, 150);
        screens[2].setItem(2, 0, Platform.getText(4), new Image[] { uiImages[11], uiImages[11], uiImages[11]
        }, 10);
        screens[2].setItem(3, 0, Platform.getText(5), new Image[] { uiImages[6], uiImages[6], uiImages[6]
        }, 24);
        if (Platform.hasUnlock(3) != null) {
            screens[2].setItem(4, 0, Platform.getText(195), new Image[] { uiImages[6], uiImages[6], uiImages[6]
            }, 103);
        } else {
            screens[2].setItem(4, 0, Platform.getText(6), new Image[] { uiImages[6], uiImages[6], uiImages[6]
            }, 103);
        }
        screens[2].setItem(5, 0, Platform.getText(7), new Image[] { uiImages[14], uiImages[14], uiImages[14]
        }, 5);
        if (Platform.hasUnlock(5) != null) {
            screens[2].setItem(6, 0, Platform.getText(186), new Image[] { uiImages[5], uiImages[5], uiImages[5] },
                104);
        }
        screens[2].setItem(8, 0, Platform.getText(9), new Image[] { uiImages[7], uiImages[7], uiImages[7]
        }, 17);
        screens[2].setItem(9, 0, Platform.getText(17), new Image[] { uiImages[0], uiImages[0], uiImages[0]
        }, 21);
        screens[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight() + 1 - headerHeight - 20);
        screens[3] = new Menu();
        screens[3].init(1, 1, 0);
        screens[3].setAnchor(2, 0);
        screens[3].setAnchor(7, 1);
        screens[3].setItem(0, 1, Platform.getText(23), null, -1);
        screens[3].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        // Screen 4 is reached from a ride by id 9. Item 1 resumes with command 108, the sound
        // toggle sits at option 5, and item 10 retries with command 151.
        screens[4] = new Menu();
        parentScreens[4] = 2;
        screens[4].init(0, 13, 0);
        screens[4].setTitle(Platform.getText(13), null, 0);
        screens[4].setAnchor(0, 0);
        screens[4].setAnchor(13, 1);
        screens[4].setItem(0, 6, null, null, -1);
        screens[4].setItem(1, 0, Platform.getText(27), new Image[] { uiImages[4], uiImages[4], uiImages[4] },
            108);
        addSoundToggle(screens[4]);
        screens[4].setItem(10, 0, Platform.getText(24), new Image[] { uiImages[13], uiImages[13], uiImages[13]
        }, 151);
        screens[4].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        // Options screen: the sound toggle, item 8 opening the reset question (screen 26) and item
        // 9 opening the language list (screen 6).
        screens[5] = new Menu();
        parentScreens[5] = 2;
        screens[5].init(0, 10, 0);
        screens[5].setItem(0, 6, null, null, -1);
        screens[5].setTitle(Platform.getText(7), null, 0);
        screens[5].setAnchor(0, 0);
        screens[5].setAnchor(5, 1);
        addSoundToggle(screens[5]);
        screens[5].setItem(8, 0, Platform.getText(37), new Image[] { uiImages[12], uiImages[12], uiImages[12]
        }, 26);
        screens[5].setItem(9, 0, Platform.getText(8), new Image[] { uiImages[8], uiImages[8], uiImages[8]
        }, 6);
        screens[5].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        // One language item per option row. All of them send 101, and handleCommand reads the
        // highlighted index.
        String[][] langOptions = Platform.getOptionTable();
        screens[6] = new Menu();
        parentScreens[6] = 5;
        screens[6].init(0, langOptions.length, 0);
        screens[6].setTitle(Platform.getText(8), null, 0);
        screens[6].setAnchor(0, 0);
        screens[6].setAnchor(5, 1);
        for (int i = 0; i < langOptions.length; i++) {
            screens[6].setItem(i, 0, langOptions[i][0], new Image[] { uiImages[8], uiImages[8], uiImages[8]
            }, 101);
        }
        screens[6].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[7] = new Menu();
        screens[7].init(1, langOptions.length, 0);
        screens[7].setAnchor(1, 0);
        screens[7].setItem(0, 1, Platform.getText(22), new Image[] { uiImages[13], uiImages[13], uiImages[13]
        }, -1);
        screens[7].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[17] = new Menu();
        parentScreens[17] = 2;
        screens[17].init(0, 4, 0);
        screens[17].setTitle(Platform.getText(9), null, 0);
        screens[17].setItem(0, 6, null, null, -1);
        screens[17].setItem(1, 0, Platform.getText(10), new Image[] { uiImages[7], uiImages[7], uiImages[7]
        }, 18);
        screens[17].setItem(2, 0, Platform.getText(15), new Image[] { uiImages[7], uiImages[7], uiImages[7]
        }, 19);
        screens[17].setItem(3, 0, Platform.getText(12), new Image[] { uiImages[7], uiImages[7], uiImages[7]
        }, 20);
        screens[17].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[17].setAnchor(0, 0);
        screens[17].setAnchor(5, 1);
        screens[18] = new Menu();
        parentScreens[18] = 17;
        screens[18].init(1, 1, 0);
        screens[18].setTitle(Platform.getText(10), null, 0);
        screens[18].setItem(0, 1, Platform.getText(11), null, 146);
        screens[18].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[18].setAnchor(5, 1);
        screens[19] = new Menu();
        parentScreens[19] = 17;
        screens[19].init(1, 2, 0);
        screens[19].setTitle(Platform.getText(15), null, 0);
        screens[19].setItem(1, 1, Platform.getText(16), null, 147);
        screens[19].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[19].setAnchor(5, 1);
        screens[20] = new Menu();
        parentScreens[20] = 17;
        screens[20].init(1, 2, 0);
        screens[20].setTitle(Platform.getText(12), null, 0);
        screens[20].setItem(1, 1, Platform.getText(14), null, 148);
        screens[20].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[20].setAnchor(5, 1);
        screens[21] = new Menu();
        parentScreens[21] = 2;
        screens[21].init(1, 4, 0);
        screens[21].setTitle(Platform.getText(17), null, 0);
        screens[21].setItem(0, 6, null, null, -1);
        if (Platform.hasUnlock(10) != null) {
            screens[21].setItem(1, 1, Platform.getText(19), null, -1);
        } else {
            screens[21].setItem(1, 1, Platform.getText(18), null, -1);
        }
        screens[21].setItem(2, 1, null, new Image[] { switchImage, switchImage, switchImage }, -1);
        screens[21].setItem(3, 1, Platform.getText(20), null, -1);
        screens[21].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[21].setAnchor(5, 1);
        screens[22] = new Menu();
        parentScreens[22] = 2;
        screens[22].init(1, 1, 0);
        screens[22].setTitle(Platform.getText(38), null, 0);
        screens[22].wrapAround = false;
        screens[22].setAnchor(1, 0);
        // Player-count list for the turn modes; its items send 130 to 132.
        screens[10] = new Menu();
        parentScreens[10] = 2;
        screens[10].init(0, 4, 0);
        screens[10].setTitle(Platform.getText(39), null, 0);
        screens[10].setItem(0, 6, null, null, -1);
        screens[10].setItem(1, 0, Platform.getText(40), new Image[] { uiImages[11], uiImages[11], uiImages[11]
        }, 130);
        screens[10].setItem(2, 0, Platform.getText(41), new Image[] { uiImages[11], uiImages[11], uiImages[11]
        }, 131);
        screens[10].setItem(3, 0, Platform.getText(42), new Image[] { uiImages[11], uiImages[11], uiImages[11]
        }, 132);
        screens[10].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[10].setAnchor(0, 0);
        screens[10].setAnchor(5, 1);
        // Turn screen: item 1 shows whose turn it is, and item 2 starts that turn with command
        // 102.
        screens[13] = new Menu();
        parentScreens[13] = 2;
        screens[13].init(0, 3, 1);
        screens[13].setTitle(Platform.getText(43), null, 0);
        screens[13].setItem(0, 6, null, null, -1);
        screens[13].setItem(1, 1, Platform.getText(44) + attemptCount, null, -1);
        screens[13].setItem(2, 0, Platform.getText(45), null, 102);
        screens[13].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[13].setAnchor(1, 0);
        screens[13].setAnchor(13, 1);
        screens[14] = new Menu();
        parentScreens[14] = 2;
        screens[14].init(1, 6, 1);
        screens[14].setTitle(Platform.getText(21), null, 0);
        screens[14].setItem(0, 6, null, null, -1);
        screens[14].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[14].setAnchor(1, 0);
        screens[15] = new Menu();
        parentScreens[15] = 11;
        screens[15].init(0, 3, 1);
        screens[15].setTitle(Platform.getText(33), null, 0);
        screens[15].setItem(0, 6, null, null, -1);
        screens[15].setItem(1, 0, Platform.getText(34), null, 142);
        screens[15].setItem(2, 0, Platform.getText(35), null, 143);
        screens[15].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[15].setAnchor(0, 0);
        screens[16] = new Menu();
        parentScreens[16] = 2;
        screens[16].init(1, 5, 1);
        screens[16].setTitle(Platform.getText(46), null, 0);
        screens[16].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[16].setAnchor(1, 0);
        screens[28] = new Menu();
        parentScreens[28] = 2;
        screens[28].init(1, 2, 0);
        screens[28].setTitle(Platform.getText(46), null, 0);
        screens[28].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[28].setAnchor(1, 0);
        // World list, with worlds at items 1, 3 and 5 and spacers at 0, 2 and 4. buildLevelMenu
        // rewrites the world items.
        screens[8] = new Menu();
        parentScreens[8] = 2;
        screens[8].init(0, 6, 0);
        screens[8].centered = true;
        screens[8].setTitle(Platform.getText(28), null, 0);
        screens[8].setItem(0, 6, null, null, -1);
        screens[8].setItem(4, 6, null, null, -1);
        screens[8].setItem(5, 0, Platform.getText(52), new Image[] { uiImages[4], uiImages[4], uiImages[9]
        }, 113);
        screens[8].setSize(Platform.getScreenWidth(), Platform.getScreenHeight() * 2 / 3);
        screens[8].setAnchor(0, 0);
        screens[8].setAnchor(5, 1);
        // Only allocated here. buildPauseMenu fills it when needed.
        screens[12] = new Menu();
        parentScreens[12] = 11;
        screens[11] = new Menu();
        parentScreens[11] = 2;
        screens[11].init(1, 5, 1);
        screens[11].setTitle(Platform.getText(21), null, 0);
        screens[11].setItem(0, 6, null, null, -1);
        screens[11].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[11].setAnchor(1, 0);
        screens[24] = new Menu();
        parentScreens[24] = 2;
        screens[24].init(1, 8, 0);
        screens[24].setTitle(Platform.getText(5), null, 0);
        screens[24].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[24].wrapAround = false;
        screens[24].setAnchor(5, 1);
        // Level preview; going back returns to the level list.
        screens[23] = new Menu();
        parentScreens[23] = 9;
        screens[23].init(1, 3, 1);
        screens[23].setTitle(levelNames[selectedWorld][selectedLevel], null, 0);
        screens[23].setItem(0, 6, null, null, -1);
        screens[23].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[23].setAnchor(1, 0);
        screens[23].setAnchor(5, 1);
        screens[25] = new Menu();
        parentScreens[25] = 2;
        screens[25].init(1, 1, 1);
        screens[25].setTitle(Platform.getText(30), null, 0);
        screens[25].setItem(0, 1, Platform.getText(113), null, -1);
        screens[25].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[25].setAnchor(1, 0);
        screens[26] = new Menu();
        parentScreens[26] = 5;
        screens[26].init(1, 2, 1);
        screens[26].setTitle(Platform.getText(25), null, 0);
        screens[26].setItem(0, 6, null, null, -1);
        screens[26].setItem(1, 1, Platform.getText(26), null, -1);
        screens[26].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[26].setAnchor(2, 0);
        screens[26].setAnchor(7, 1);
        // A parent of -1 makes back do nothing on this screen, since setScreen(-1) counts as no
        // request.
        screens[27] = new Menu();
        parentScreens[27] = -1;
        screens[27].init(1, 2, 1);
        screens[27].setTitle(Platform.getText(143), null, 0);
        screens[27].setItem(0, 6, null, null, -1);
        screens[27].setItem(1, 1, Platform.getText(144), null, -1);
        screens[27].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        screens[27].setAnchor(1, 0);
        Platform.clearScreen();
        // Header over the level list. The highlighted level's stars go at titleY, a quarter star
        // height below the header, and the list starts at lowerY, 1.25 star heights further down.
        // With a 30-pixel header and 16-pixel stars, titleY is 34 and lowerY is 54.
        headerPanel = new Menu();
        headerPanel.init(1, 1, 1);
        headerPanel.wrapAround = false;
        headerPanel.setTitle(Platform.getText(29), null, 0);
        headerPanel.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        int starH = starImage.getHeight();
        titleY = headerPanel.getHeight() + (starH >> 2);
        int starY = titleY + starH * 5 / 4;
        lowerY = starY;
        screens[9] = new Menu();
        parentScreens[9] = 8;
        screens[9].init(0, 11, 0);
        screens[9].wrapAround = false;
        screens[9].setSize(Platform.getScreenWidth(), Platform.getScreenHeight() - lowerY);
        screens[9].setAnchor(0, 0);
        screens[9].setAnchor(5, 1);
    }

    /**
     * Fills screen 24 with totals: summed best scores, play time, stars, completion percent, the
     * most attempted level, riders and earned star flags. When attempts tie, the first level found
     * wins.
     */
    private static final void buildStats() {
        int highestAttempts = 0;
        int world = 0;
        int level = 0;
        boolean foundLevel = false;
        int totalScore = 0;
        int earnedStars = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                if (attempts[i][j] > highestAttempts) {
                    highestAttempts = attempts[i][j];
                    world = i;
                    level = j;
                    foundLevel = true;
                }
                totalScore += scores[i][j];
                for (int k = 0; k < 5; k++) {
                    if (starsEarned[i][j][k]) {
                        earnedStars++;
                    }
                }
            }
        }
        int seconds;
        // Worked example: playTime 3725000 ms is 3725 s, which splits into 1 h, 2 min and 5 s.
        int hours = (seconds = playTime / 1000) / 3600;
        int minutes = (seconds -= hours * 3600) / 60;
        seconds -= minutes * 60;
        int achieved = 0;
        for (int i = 0; i < 3; i++) {
            achieved += countStars(i);
        }
        String timeText = Platform.format(Platform.getText(130), new String[] { hours + "", minutes + "", seconds + "" });
        // 150 is three worlds of 50 stars each; 45 stars give 30 percent.
        int percent = 100 * achieved / 150;
        screens[24].setItem(0, 1, Platform.format(Platform.getText(131), new String[] { totalScore + "" }), null, -1);
        screens[24].setItem(1, 1, timeText, null, -1);
        screens[24].setItem(2, 1, Platform.format(Platform.getText(132), new String[] { achieved + "" }), null, -1);
        screens[24].setItem(3, 1, Platform.format(Platform.getText(133), new String[] { percent + "" }), null, -1);
        if (foundLevel) {
            screens[24].setItem(4, 1, Platform.format(Platform.getText(134), new String[] { levelNames[world][level] }),
                null, -1);
        } else {
            screens[24].setItem(4, 1, null, null, -1);
        }
        screens[24].setItem(5, 1, Platform.format(Platform.getText(135), new String[] { ridersThrown + "" }), null, -1);
        screens[24].setItem(6, 1, Platform.format(Platform.getText(136), new String[] { earnedStars + "" }), null, -1);
        screens[24].setItem(7, 1, "", null, -1);
        screens[24].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /**
     * Rewrites the level list for selectedWorld and the world list, then enables the open entries.
     * A locked level shows text 158 with 3 × its index, the star count at which finishRound's
     * every-third-star rule opens it; level 4 shows 12.
     */
    private static final void buildLevelMenu() {
        for (int i = 0; i < 10; i++) {
            screens[9].setItem(i + 1, 0, unlocked[selectedWorld][i] ? levelNames[selectedWorld][i]
                : Platform.format(Platform.getText(158), new String[] { i * 3 + "" }), new Image[] {
                uiImages[4], uiImages[4], uiImages[9]
            }, 120 + i);
        }
        // The selection is saved first and restored after the items are rewritten.
        int saved = screens[8].selected;
        screens[8].setItem(1, 0, Platform.getText(50),
            new Image[] { uiImages[4], uiImages[4], uiImages[9] }, 111);
        screens[8].setItem(2, 6, null, null, -1);
        screens[8].setItem(3, 0, unlocked[1][0] ? Platform.getText(51) : Platform.getText(159),
            new Image[] { uiImages[4], uiImages[4], uiImages[9] }, 112);
        screens[8].setItem(4, 6, null, null, -1);
        screens[8].setItem(5, 0, unlocked[2][0] ? Platform.getText(52) : Platform.getText(160),
            new Image[] { uiImages[4], uiImages[4], uiImages[9] }, 113);
        screens[8].wrapAround = false;
        screens[8].setSize(Platform.getScreenWidth(), Platform.getScreenHeight() * 2 / 3);
        screens[8].setAnchor(0, 0);
        screens[8].setAnchor(5, 1);
        screens[8].setSelected(saved);
        for (int i = 0; i < 3; i++) {
            if (unlocked[i][0]) {
                screens[8].setEnabled(i * 2 + 1, 0);
            } else {
                screens[8].setEnabled(i * 2 + 1, 1);
            }
        }
        for (int i = 0; i < 10; i++) {
            if (unlocked[selectedWorld][i]) {
                screens[9].setEnabled(i + 1, 0);
            } else {
                screens[9].setEnabled(i + 1, 1);
            }
        }
        screens[9].wrapAround = false;
        screens[9].setSize(Platform.getScreenWidth(), Platform.getScreenHeight() * 7 / 10 - lowerY);
        // statsY places drawScore's star total below the level list.
        statsY = lowerY + (Platform.getScreenHeight() * 6 / 10);
    }

    /**
     * Adds the sound toggle as option 5, sending command 106, and sets it from the current sound
     * state.
     */
    private static final void addSoundToggle(Menu dest) {
        dest.addOption(5, Platform.getText(165),
            new Image[] { uiImages[16], uiImages[16], uiImages[16]
            }, new String[] { Platform.getText(163), Platform.getText(162) }, null, 106);
        dest.setOption(5, Platform.getSoundState() == 0 ? 0 : 1);
    }

    /**
     * Rows from Platform.getOptionTable: [0] is an item's label and [1] the softkey text shown
     * while that item is highlighted.
     */
    private static String[][] optionLabels;
    /**
     * -1 matches no index, so the first menu update on screen 0 sets the softkey text.
     */
    private static int highlightedOption = -1;
    /**
     * titleY, bestY, statsY and lowerY are y positions computed when pages are built or results
     * are shown, and drawCurrentScreen uses them.
     */
    private static int titleY;
    private static int bestY;
    private static int statsY;
    private static int lowerY;
    private static int animTick;
    /**
     * Total milliseconds of ride time, stored by saveProgress and shown in the stats.
     */
    private static int playTime;
    private static Menu headerPanel;
    private static Menu menuTopPanel;
    private static int headerHeight;
    /**
     * Preview clock for screen 23. It is reset on entering that screen and wrapped in
     * drawGameScene.
     */
    private static int spinTimer;
    private static int bonusTime;
    /**
     * Held left and right keys, copied from keyMask on each ride tick.
     */
    public static boolean rightKeyHeld;

    public static boolean leftKeyHeld;

    /**
     * Set 0 is the language list on screen 0, with one item per option row sending 200 plus the
     * row index. Set 1 prepares an empty screen 1.
     */
    private static final void buildPageSet(int which) {
        if (which == 0) {
            optionLabels = Platform.getOptionTable();
            screens[0] = new Menu();
            screens[0].init(0, optionLabels.length, 3);
            screens[0].setAnchor(0, 0);
            screens[0].wrapAround = false;
            screens[0].listMode = true;
            screens[0].backColor = 0;
            for (int i = 0; i < optionLabels.length; i++) {
                screens[0].setItem(i, 0, optionLabels[i][0], null, 200 + i);
            }
            screens[0].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            return;
        } else if (which == 1) {
            screens[1] = new Menu();
            screens[1].init(1, 2, 0);
            screens[1].setAnchor(2, 0);
            screens[1].setAnchor(7, 1);
            screens[1].wrapAround = false;
            screens[1].backColor = 0;
            screens[1].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            return;
        }
    }

    private static int getStars(int i, int j) {
        return computeStars(i, j, scores[i][j]);
    }

    /**
     * Stars are the score's share of the level's speedTable value in fifths, capped at 5. With a
     * table value of 1000, a score of 600 gives 600 × 2500 / 1000 / 500 = 3, and 1000 or more
     * gives 5.
     */
    private static int computeStars(int world, int level, int score) {
        return Math.min(5, score * 2500 / SpeedTable.speedTable[world][level] / 500);
    }

    /**
     * Passed to Round.handleEvent during loading. 15 stars give 3 here and 4 from lanesForStars.
     */
    private static int segmentsForStars(int world) {
        int stars = countStars(world);
        // The car's segment count goes up at 12 and 24 stars.
        if (stars < 12) {
            return 2;
        } else if (stars < 24) {
            return 3;
        } else {
            return 4;
        }
    }

    private static int lanesForStars(int world) {
        int stars = countStars(world);
        // The car's lane count goes up at 6, 18 and 30 stars.
        if (stars < 6) {
            return 2;
        } else if (stars < 18) {
            return 4;
        } else if (stars < 30) {
            return 6;
        } else {
            return 8;
        }
    }

    /**
     * Sum of stars over the world's ten levels, from 0 to 50.
     */
    private static int countStars(int world) {
        int result = 0;
        for (int i = 0; i < 10; i++) {
            result += getStars(world, i);
        }
        return result;
    }

    /**
     * Opens the first locked level of selectedWorld. If all of them are open and a next world
     * exists whose first level is locked, it opens that level instead and records the world in
     * worldIndex; for example, with all of world 0 open, it opens world 1, level 0. It then
     * rebuilds the lists and saves.
     */
    private static void unlockNextLevel() {
        newUnlock = false;
        for (int i = 0; i < 10; i++) {
            if (!unlocked[selectedWorld][i]) {
                unlocked[selectedWorld][i] = true;
                newLevel = i;
                newUnlock = true;
                newWorld = false;
                break;
            }
        }
        if (!newUnlock && selectedWorld < 2
                && !unlocked[selectedWorld + 1][0]) {
            unlocked[selectedWorld + 1][0] = true;
            worldIndex = selectedWorld + 1;
            newUnlock = true;
            newWorld = true;
        }
        buildLevelMenu();
        saveProgress();
    }

    /**
     * Adds this ride's riders, applies the cheat scores, keeps the old best in bestRound, raises
     * the best if it was beaten, and sets the star flags Round reports; this method never clears a
     * flag. saveBest receives the stars for Round's current total.
     */
    private static void recordResult() {
        int score = Round.totalScore();
        ridersThrown += roundThrown;
        if (boostFlag) {
            roundScore =
                SpeedTable.speedTable[selectedWorld][selectedLevel] * 3 / 5;
            boostFlag = false;
        }
        if (maxFlag) {
            roundScore = SpeedTable.speedTable[selectedWorld][selectedLevel];
            maxFlag = false;
        }
        bestRound = scores[selectedWorld][selectedLevel];
        if (roundScore > scores[selectedWorld][selectedLevel]) {
            scores[selectedWorld][selectedLevel] = roundScore;
        }
        for (int i = 0; i < 5; i++) {
            if (!starsEarned[selectedWorld][selectedLevel][i]
                    && Round.unlocked[i]) {
                starsEarned[selectedWorld][selectedLevel][i] = true;
            }
        }
        saveProgress();
        saveBest(computeStars(selectedWorld, selectedLevel, score));
    }

    /**
     * Stores this turn's total at index attemptCount - 1.
     */
    private static void recordSession() {
        int result = Round.totalScore();
        bestScores[attemptCount - 1] = result;
    }

    /**
     * Submits the sum of all best scores when it beats the first entry of table 0. With unlock 3,
     * it also submits a distance from comboTime: 3 stars and 4500 ms give 3 × 9000 / 1000 = 27,
     * and 0 stars count as 1. Nothing is submitted while cheatActive is set.
     */
    private static void saveBest(int result) {
        if (cheatActive) {
            return;
        }
        int total = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                total += scores[i][j];
            }
        }
        if (total > pauseMenu.getScores(0, 1)[0]) {
            pauseMenu.submit(0, new int[] { total }, null);
        }
        if (Platform.hasUnlock(3) != null) {
            int no = result == 0 ? 1 : result;
            int distance = no * (comboTime << 1) / 1000;
            comboTime = 0;
            pauseMenu.submit(-1, new int[] { distance }, null);
        }
    }
}
