/*
 * Boots the game, opens its main menu and drives each menu screen by key codes, checking the lines
 * each screen draws. Each test sets the static GameData and GameView fields it depends on before
 * choosing a menu entry, so one test's state does not carry into the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's screens, on the real MIDlet booted headless.
 */
public class MenuTest {
  private GameView view;

  /**
   * Each test starts from the main menu, whichever screen the boot left showing.
   */
  @Before
  public void openMenu() throws Exception {
    view = Emulator.boot();
    // From the title 5 opens the menu; from another screen a soft key goes back to it.
    Emulator.press(view.screenLines().length == 0 ? 53 : -7);
  }

  @Test
  public void optionsAreSavedAndComeBackFromTheRecordStore() throws Exception {
    GameData.language = 0;
    GameView.soundEnabled = GameView.vibrationEnabled = true;
    // From English with sound and vibration on, these presses leave French, sound off and
    // vibration off, with music untouched.
    Emulator.choose(GameData.optionsLabels);
    Emulator.press(53);
    Emulator.press(56);
    Emulator.press(53);
    Emulator.press(56);
    Emulator.press(56);
    Emulator.press(53);
    assertEquals("LANGUE : Français", view.screenLines()[0]);
    assertEquals("Son : off", view.screenLines()[1]);
    // The soft key returns to the main menu, whose first entry is now drawn in French.
    Emulator.press(-7);
    assertEquals("JOUER", view.screenLines()[0]);
    // The in-memory values are reset first, so the assertions below pass only if loadScores reads
    // the saved options back from the record store.
    GameData.language = 0;
    GameView.soundEnabled = GameView.vibrationEnabled = true;
    GameData.loadScores();
    assertEquals(1, GameData.language);
    assertFalse(GameView.soundEnabled);
    assertFalse(GameView.vibrationEnabled);
    assertTrue(GameView.musicEnabled);
  }

  @Test
  public void theScoresScreenListsTheThreeKeptScores() throws Exception {
    GameData.language = 0;
    GameData.highScore = 500;
    GameData.secondScore = 300;
    GameData.thirdScore = 100;
    Emulator.choose(GameData.highScoresLabels);
    assertArrayEquals(new String[] { "1st  500", "2nd  300", "3rd  100" }, view.screenLines());
  }

  @Test
  public void theCreditsShowEachRowOfTheChosenLanguageAndScroll() throws Exception {
    GameData.language = 4;
    Emulator.choose(GameData.creditsLabels);
    String[] lines = view.screenLines();
    assertEquals(Arrays.asList("BLOCK MANIAC", "©Pixelforge 2k4", ""), Arrays.asList(lines).subList(0, 3));
    assertEquals(Arrays.asList("DIRECTOR DEL", "PROYECTO", "Anne Dupont", ""), Arrays.asList(lines).subList(12, 16));
    assertFalse(Arrays.asList(lines).contains("PROJECT MANAGER"));
    // The scroll offset is read reflectively, and the wait succeeds once the frame loop has
    // lowered it.
    int scroll = (Integer) Emulator.get(view, "creditsScroll");
    Emulator.waitFor(() -> {
      try {
        return (Integer) Emulator.get(view, "creditsScroll") < scroll;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }
}
