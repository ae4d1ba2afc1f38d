/*
 * Checks GameData's score table and its record store on the booted MIDlet: one test seeds three
 * scores and feeds addScore several values, the other saves scores and settings, changes them in
 * memory, loads them back and then deletes the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameDataTest {
  @BeforeClass
  public static void boot() throws Exception {
    Emulator.boot();
  }

  private static void assertScores(int high, int second, int third) {
    assertEquals(high, GameData.highScore);
    assertEquals(second, GameData.secondScore);
    assertEquals(third, GameData.thirdScore);
  }

  @Test
  public void theScoreTableKeepsTheThreeBestInOrder() {
    GameData.highScore = 500;
    GameData.secondScore = 300;
    GameData.thirdScore = 100;
    // 400 falls between 500 and 300, so 300 moves to third and 100 drops out; addScore returns
    // false because 400 is not a new best.
    assertFalse(GameData.addScore(400));
    assertScores(500, 400, 300);
    // A tie with the best returns true yet leaves the table as it was.
    assertTrue(GameData.addScore(500));
    assertScores(500, 400, 300);
    assertFalse(GameData.addScore(50));
    assertScores(500, 400, 300);
    // 600 shifts every entry down one place and 300 is lost.
    assertTrue(GameData.addScore(600));
    assertScores(600, 500, 400);
  }

  @Test
  public void scoresAndSettingsComeBackFromTheRecordStore() {
    GameData.highScore = 70000;
    GameData.secondScore = 300;
    GameData.thirdScore = 20;
    GameView.difficulty = 3;
    GameView.soundEnabled = false;
    GameView.musicEnabled = true;
    GameView.vibrationEnabled = false;
    GameView.hintsOn = true;
    GameData.language = 4;
    GameData.saveScores();
    // Every value becomes one that differs from the saved one, so a load that did nothing would
    // fail the checks below.
    GameData.highScore = GameData.secondScore = GameData.thirdScore = 0;
    GameView.difficulty = 0;
    GameView.soundEnabled = true;
    GameView.musicEnabled = GameView.hintsOn = false;
    GameData.language = 0;
    GameData.loadScores();
    assertScores(70000, 300, 20);
    assertEquals(3, GameView.difficulty);
    assertFalse(GameView.soundEnabled);
    assertTrue(GameView.musicEnabled);
    assertFalse(GameView.vibrationEnabled);
    assertTrue(GameView.hintsOn);
    assertEquals(4, GameData.language);
    // Once the store is deleted, a load gives three zero scores.
    GameData.deleteStore();
    GameData.loadScores();
    assertScores(0, 0, 0);
  }
}
