import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas of the MIDlet. It loads the art and the sounds, runs the frame loop
 * thread, turns key presses into the flags that GameState reads and clears, and shows the title,
 * the menus and the game.
 */
public class GameView extends Canvas implements Runnable {
  public static GameView instance;
  
  public static BlockManiac midlet;
  
  public static SoundManager soundPlayer;
  
  // Board size: 16x24 cells of 8 pixels, the top 4 rows hidden.
  public static final int panelWidth = 128;
  
  public static final int panelHeight = 160;
  
  public static final int halfPanelWidth = panelWidth >> 1;
  
  public static final int halfPanelHeight = panelHeight >> 1;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  public static int panelX;
  
  public static int panelY;
  
  public static int centerY;
  
  public static int panelCenterY;
  
  // Settings kept in the record store by GameData.
  public static boolean soundEnabled;
  
  public static boolean musicEnabled;
  
  public static boolean vibrationEnabled;
  
  public static boolean hintsOn;
  
  public static byte difficulty;
  
  // Key flags, set here and read and cleared by the screens and GameState.
  public static boolean leftKey;
  
  public static boolean rightKey;
  
  public static boolean upKey;
  
  public static boolean numUpKey;
  
  public static boolean downKey;
  
  public static boolean numDownKey;
  
  public static boolean fireKey;
  
  public static boolean pauseKey;
  
  public static boolean leftSoftKey;
  
  public static boolean rightSoftKey;
  
  public static boolean skipRequested;
  
  // Frame loop: the last frame's length in ms, and the frames of the running game.
  public static int gameTime;
  
  public static int frameCount;
  
  public static boolean loading;
  
  private static int loadingSteps;
  
  // The tutorial's state; false and empty in a normal game.
  public static boolean demoMode;
  
  public static boolean bannerShown;
  
  public static int sectionIndex;
  
  public static String[] bannerLines;
  
  public static byte bannerLineCount;
  
  private static final int TITLE = 0;
  
  private static final int MENU = 1;
  
  private static final int DIFFICULTY = 2;
  
  private static final int GAME = 3;
  
  private static final int OPTIONS = 4;
  
  private static final int SCORES = 5;
  
  private static final int CREDITS = 6;
  
  private static final int HELP = 7;
  
  private static final int QUIT = 8;
  
  private static final int TUTORIAL = 9;
  
  private static final String[][] menuLabels = new String[][] {
      GameData.playLabels, GameData.tutorialTitle, GameData.optionsLabels, GameData.highScoresLabels,
      GameData.creditsLabels, GameData.helpLabels, GameData.quitLabels };
  
  // The screen that each entry of the main menu opens.
  private static final int[] menuScreens = new int[] { DIFFICULTY, TUTORIAL, OPTIONS, SCORES, CREDITS, HELP, QUIT };
  
  // The tutorial's texts, in the order it shows them, 200 frames each.
  private static final String[][] tutorialTexts = new String[][] {
      GameData.tutorialAim, GameData.tutorialMoves, GameData.tutorialSpin, GameData.tipOneTexts,
      GameData.tipTwoTexts, GameData.tipThreeTexts, GameData.tutorialEnd };
  
  private static final String[][] difficultyLabels = new String[][] {
      GameData.easyLabels, GameData.mediumLabels, GameData.hardLabels, GameData.extraLabels };
  
  // Starting level of each difficulty, 1 to 4.
  private static final byte[] startLevels = new byte[] { 0, 1, 5, 10 };
  
  private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  private static final int lineHeight = font.getHeight() + 2;
  
  private int screen;
  
  // The main menu entry that the current screen was opened from.
  private int menuEntry;
  
  private int creditsScroll;
  
  public GameState game;
  
  private Thread thread;
  
  private Image titleImage;
  
  private Image highscoreImage;
  
  public GameView(BlockManiac midlet) {
    instance = this;
    GameView.midlet = midlet;
    setFullScreenMode(true);
    GameData.random = new Random(System.currentTimeMillis());
    GameData.loadScores();
    soundPlayer = new SoundManager();
    soundPlayer.load(GameData.themeMusic[0], GameData.themeMusic[1]);
    soundPlayer.load(GameData.creditsMusic[0], GameData.creditsMusic[1]);
    soundPlayer.load(GameData.looseMusic[0], GameData.looseMusic[1]);
    soundPlayer.load(GameData.fillSound[0], GameData.fillSound[1]);
    soundPlayer.load(GameData.completeSound[0], GameData.completeSound[1]);
    titleImage = loadPngImage("title");
    highscoreImage = loadPngImage("highscore");
    GameState.leftPanel = new PixelBuffer(loadPngImage("frise_menu_gauche"), false);
    GameState.rightPanel = new PixelBuffer(loadPngImage("frise_menu_droite"), false);
    GameState.sidePanel = new PixelBuffer(loadPngImage("frise_cote"), false);
    GameState.panelImage = new PixelBuffer(loadPngImage("frise_bas"), false);
    GameState.bottomPanel = new PixelBuffer(loadPngImage("frise_haut"), false);
    GameState.bottomRightPanel = GameState.bottomPanel;
    GameState.timerBar = new PixelBuffer(loadPngImage("bande"), false);
    GameState.timerBarMiddle = new PixelBuffer(loadPngImage("bande2"), false);
    GameState.bonusImage = new PixelBuffer(loadPngImage("super_bonus"), false);
    GameState.comboImage = new PixelBuffer(loadPngImage("combo"), false);
    GameState.digitsImage = new PixelBuffer(loadPngImage("digits"), false);
    GameState.tileImage = loadPngImage("fond");
    GameState.cursorImage = loadPngImage("pointeur_jauge");
    GameState.blockImage = loadPngImage("shapes");
  }
  
  /**
   * Reads the image of that name in GameData.imageNames from /name.png, whose size in bytes is
   * the entry of GameData.imageSizes at the same index.
   */
  public static Image loadPngImage(String name) {
    int index = 0;
    while (!GameData.imageNames[index].equals(name))
      index++; 
    return loadImage(name + ".png", GameData.imageSizes[index]);
  }
  
  /**
   * Reads the whole resource /file and makes an image of it.
   */
  public static Image loadBinImage(String file) {
    return loadImage(file, -1);
  }
  
  private static Image loadImage(String file, int size) {
    try {
      DataInputStream input = new DataInputStream(GameView.class.getResourceAsStream("/" + file));
      byte[] data;
      if (size < 0) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) != -1)
          output.write(b); 
        data = output.toByteArray();
      } else {
        data = new byte[size];
        input.readFully(data);
      } 
      input.close();
      return Image.createImage(data, 0, data.length);
    } catch (Exception exception) {
      return null;
    } 
  }
  
  /**
   * The entry of a localized array for the chosen language, GameData.language.
   */
  public static String getSelectedLabel(String[] labels) {
    return labels[GameData.language];
  }
  
  /**
   * The tutorial's text of that index in the chosen language.
   */
  public static String getTitle(int index) {
    return getSelectedLabel(tutorialTexts[index]);
  }
  
  /**
   * Splits the text into lines at each '=', an empty part giving an empty line, and wraps the
   * words of each part to the width in pixels in that font.
   */
  public static String[] wrapText(String text, int width, Font font) {
    Vector lines = new Vector();
    int start = 0;
    do {
      int end = text.indexOf('=', start);
      if (end < 0)
        end = text.length(); 
      String line = "";
      for (int word = start; word < end; ) {
        int space = text.indexOf(' ', word);
        if (space < 0 || space > end)
          space = end; 
        String next = text.substring(word, space);
        if (line.length() == 0) {
          line = next;
        } else if (font.stringWidth(line + " " + next) > width) {
          lines.addElement(line);
          line = next;
        } else {
          line = line + " " + next;
        } 
        word = space + 1;
      } 
      lines.addElement(line);
      start = end + 1;
    } while (start <= text.length());
    String[] wrapped = new String[lines.size()];
    lines.copyInto(wrapped);
    return wrapped;
  }
  
  /**
   * Advances the loading bar by one of the seven steps of GameState.init and shows it at once.
   */
  public static void loadingStep() {
    loadingSteps++;
    instance.repaint();
    instance.serviceRepaints();
  }
  
  public void startThread() {
    if (this.thread == null) {
      this.thread = new Thread(this);
      this.thread.start();
    } 
  }
  
  /**
   * Ends the frame loop, then the MIDlet; destroyApp calls this again, and its guard lets it run
   * once.
   */
  public void stopThread() {
    this.thread = null;
    midlet.destroyApp(true);
  }
  
  public void run() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    panelX = (screenWidth - panelWidth >> 1) - (GameState.rightPanel.width - GameState.leftPanel.width >> 1);
    panelY = ((screenHeight - 220 >> 1 > 0) ? (screenHeight - 220 >> 1) : 0) + GameState.panelImage.height;
    centerY = screenHeight >> 1;
    panelCenterY = panelY + halfPanelHeight;
    showTitle();
    long last = System.currentTimeMillis();
    while (this.thread == Thread.currentThread()) {
      long start = System.currentTimeMillis();
      gameTime = (int)(start - last);
      last = start;
      step();
      // Once stopThread has run, no frame is painted onto the released screen.
      if (this.thread != Thread.currentThread())
        return; 
      repaint();
      serviceRepaints();
      long wait = 40L - System.currentTimeMillis() + start;
      if (wait > 0L)
        try {
          Thread.sleep(wait);
        } catch (InterruptedException interruptedException) {} 
    } 
  }
  
  private void showTitle() {
    this.screen = TITLE;
    if (musicEnabled)
      soundPlayer.play(GameData.themeMusic[0], -1); 
  }
  
  private void step() {
    int chosen;
    switch (this.screen) {
      case TITLE:
        if (fireKey)
          showMenu(MENU, 0); 
        clearKeys();
        break;
      case MENU:
        chosen = choose(menuLabels.length);
        if (chosen >= 0) {
          this.menuEntry = chosen;
          open(menuScreens[chosen]);
        } 
        break;
      case OPTIONS:
        chosen = choose(4);
        if (chosen == 0) {
          GameData.language = (byte)((GameData.language + 1) % GameData.languageNames.length);
        } else if (chosen == 1) {
          soundEnabled = !soundEnabled;
        } else if (chosen == 2) {
          musicEnabled = !musicEnabled;
          if (musicEnabled) {
            soundPlayer.play(GameData.themeMusic[0], -1);
          } else {
            soundPlayer.stop(GameData.themeMusic[0]);
          } 
        } else if (chosen == 3) {
          vibrationEnabled = !vibrationEnabled;
        } 
        if (chosen >= 0)
          GameData.saveScores(); 
        back(chosen);
        break;
      case CREDITS:
        if (--this.creditsScroll + lineHeight * screenLines().length < 0)
          this.creditsScroll = screenHeight; 
        chosen = choose(1);
        if (chosen == -2) {
          soundPlayer.stop(GameData.creditsMusic[0]);
          if (musicEnabled)
            soundPlayer.play(GameData.themeMusic[0], -1); 
        } 
        back(chosen);
        break;
      case SCORES:
      case HELP:
        back(choose(1));
        break;
      case DIFFICULTY:
        chosen = choose(difficultyLabels.length);
        back(chosen);
        if (chosen >= 0) {
          difficulty = (byte)(chosen + 1);
          GameData.saveScores();
          startGame(startLevels[chosen]);
        } 
        break;
      case GAME:
        frameCount++;
        // In the tutorial each text shows for 200 frames, and it ends after the last.
        boolean going = !demoMode || frameCount < 200 * tutorialTexts.length;
        if (demoMode && going)
          sectionIndex = frameCount / 200; 
        try {
          if (going)
            going = this.game.update(); 
        } catch (IllegalArgumentException exception) {
          // MicroEmulator's pixel-level collision reads a frame of a sprite whose frame grid is
          // not square outside its image (the player's three stacked frames while it fires); that
          // frame's update is dropped.
        } 
        if (!going) {
          soundPlayer.stop(GameData.looseMusic[0]);
          showTitle();
          if (demoMode) {
            // The tutorial goes back to the menu, and its difficulty 0 back to the saved one.
            demoMode = bannerShown = false;
            GameData.loadScores();
            showMenu(MENU, this.menuEntry);
          } 
          this.game.release();
          this.game = null;
        } 
        break;
    } 
  }
  
  private void showMenu(int screen, int index) {
    this.screen = screen;
    GameData.menuIndex = index;
  }
  
  private void open(int screen) {
    switch (screen) {
      case QUIT:
        stopThread();
        return;
      case TUTORIAL:
        difficulty = 0;
        demoMode = bannerShown = true;
        sectionIndex = 0;
        startGame((byte)0);
        return;
      case DIFFICULTY:
        showMenu(screen, (difficulty > 0) ? (difficulty - 1) : 0);
        return;
      case CREDITS:
        GameData.buildCredits();
        this.creditsScroll = screenHeight;
        if (musicEnabled) {
          soundPlayer.stop(GameData.themeMusic[0]);
          soundPlayer.play(GameData.creditsMusic[0], -1);
        } 
        break;
    } 
    showMenu(screen, 0);
  }
  
  /**
   * A soft key, -2 from choose, goes back to the main menu at the entry the screen came from.
   */
  private void back(int chosen) {
    if (chosen == -2)
      showMenu(MENU, this.menuEntry); 
  }
  
  /**
   * Moves the cursor of a list with 2/8 or UP/DOWN; returns the entry chosen with 5 or FIRE, -2
   * when a soft key goes back, else -1.
   */
  private static int choose(int count) {
    if (upKey || numUpKey)
      GameData.menuIndex = (GameData.menuIndex + count - 1) % count; 
    if (downKey || numDownKey)
      GameData.menuIndex = (GameData.menuIndex + 1) % count; 
    int chosen = fireKey ? GameData.menuIndex : ((leftSoftKey || rightSoftKey) ? -2 : -1);
    clearKeys();
    return chosen;
  }
  
  private static void clearKeys() {
    upKey = numUpKey = downKey = numDownKey = fireKey = pauseKey = leftSoftKey = rightSoftKey = false;
  }
  
  private void startGame(byte level) {
    soundPlayer.stop(GameData.themeMusic[0]);
    loadingSteps = 0;
    loading = true;
    this.screen = GAME;
    this.game = new GameState();
    this.game.init(level);
    frameCount = 0;
    skipRequested = false;
    clearKeys();
    loading = false;
  }
  
  protected void paint(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (this.screen == GAME && !loading) {
      this.game.paint(g);
      return;
    } 
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(-1);
    g.setFont(font);
    switch (this.screen) {
      case TITLE:
        g.drawImage(this.titleImage, screenWidth >> 1, centerY, Graphics.HCENTER | Graphics.VCENTER);
        g.drawString(getSelectedLabel(GameData.pressFireLabels), screenWidth >> 1, screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        return;
      case GAME:
        g.drawRect(20, centerY - 5, screenWidth - 41, 10);
        g.fillRect(22, centerY - 3, (screenWidth - 44) * loadingSteps / 7, 7);
        return;
      case SCORES:
        g.drawImage(this.highscoreImage, screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString(getSelectedLabel(GameData.highScoresLabels), screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        break;
      case OPTIONS:
        g.drawString(getSelectedLabel(GameData.optionsLabels), screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        break;
      case HELP:
        g.drawString(getSelectedLabel(GameData.helpLabels), screenWidth >> 1, 6, Graphics.TOP | Graphics.HCENTER);
        break;
    } 
    // Lists show their cursor; the credits scroll, the first string of each row set apart.
    String[] lines = screenLines();
    boolean list = this.screen == MENU || this.screen == DIFFICULTY || this.screen == OPTIONS;
    int top = (this.screen == CREDITS) ? this.creditsScroll : (centerY - lineHeight * lines.length / 2);
    for (int i = 0; i < lines.length; i++) {
      if (list) {
        g.setColor((i == GameData.menuIndex) ? -1 : 11184810);
      } else {
        g.setColor((this.screen == CREDITS && (i == 0 || lines[i - 1].length() == 0)) ? 16773184 : -1);
      } 
      g.drawString(lines[i], screenWidth >> 1, top + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
    } 
  }
  
  /**
   * The lines that a menu or an information screen shows, in the chosen language; the credits
   * give each non-empty string of a row its own line and end each row with an empty one.
   */
  String[] screenLines() {
    switch (this.screen) {
      case MENU:
        return labels(menuLabels);
      case DIFFICULTY:
        return labels(difficultyLabels);
      case OPTIONS:
        return new String[] {
            getSelectedLabel(GameData.languageLabel) + " : " + GameData.languageNames[GameData.language],
            getSelectedLabel(GameData.soundLabels) + onOff(soundEnabled),
            getSelectedLabel(GameData.musicLabels) + onOff(musicEnabled),
            getSelectedLabel(GameData.vibratorLabels) + onOff(vibrationEnabled) };
      case SCORES:
        return new String[] {
            getSelectedLabel(GameData.firstPlaceLabels) + "  " + GameData.highScore,
            getSelectedLabel(GameData.secondPlaceLabels) + "  " + GameData.secondScore,
            getSelectedLabel(GameData.thirdPlaceLabels) + "  " + GameData.thirdScore };
      case HELP:
        return GameData.controlsHelp[GameData.language];
      case CREDITS:
        Vector lines = new Vector();
        for (int row = 0; row < GameData.credits.length; row++) {
          for (int i = 0; i < GameData.credits[row].length; i++) {
            if (GameData.credits[row][i].length() > 0)
              lines.addElement(GameData.credits[row][i]); 
          } 
          lines.addElement("");
        } 
        String[] credits = new String[lines.size()];
        lines.copyInto(credits);
        return credits;
    } 
    return new String[0];
  }
  
  private static String[] labels(String[][] labels) {
    String[] lines = new String[labels.length];
    for (int i = 0; i < labels.length; i++)
      lines[i] = getSelectedLabel(labels[i]); 
    return lines;
  }
  
  private static String onOff(boolean on) {
    return getSelectedLabel(on ? GameData.onLabels : GameData.offLabels);
  }
  
  protected void keyPressed(int keyCode) {
    if (this.screen == GAME && GameState.gameOver)
      skipRequested = true; 
    switch (keyCode) {
      case KEY_NUM2:
        numUpKey = true;
        return;
      case KEY_NUM8:
        numDownKey = true;
        return;
      case KEY_NUM4:
        leftKey = true;
        return;
      case KEY_NUM6:
        rightKey = true;
        return;
      case KEY_NUM5:
        fireKey = true;
        return;
      case KEY_POUND:
        pauseKey = true;
        return;
      case KEY_STAR:
      case -6:
        leftSoftKey = true;
        return;
      case -7:
        rightSoftKey = true;
        return;
    } 
    switch (getGameAction(keyCode)) {
      case UP:
        upKey = true;
        break;
      case DOWN:
        downKey = true;
        break;
      case LEFT:
        leftKey = true;
        break;
      case RIGHT:
        rightKey = true;
        break;
      case FIRE:
        fireKey = true;
        break;
    } 
  }
  
  protected void keyReleased(int keyCode) {
    if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT)
      leftKey = false; 
    if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT)
      rightKey = false; 
  }
}
