/*
 * Plays the booted MIDlet through its key handlers while the MIDlet's own frame loop runs, and
 * each press waits for that loop to take the flag. One test starts, moves, fires, pauses and quits
 * a game; the other forces a game over and checks which score is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Plays the real MIDlet, booted headless, through GameView's key handlers.
 */
public class GameViewTest {
  private GameView view;

  @Before
  public void boot() throws Exception {
    view = Emulator.boot();
  }

  private GameState startEasyGame() throws Exception {
    // Code 53 is the 5 key, which acts as fire: the title opens the menu, and menu entry 0 opens
    // the difficulty list, whose cursor starts at the saved difficulty minus one.
    Emulator.press(53);
    Emulator.press(53);
    assertEquals(GameView.difficulty > 0 ? GameView.difficulty - 1 : 0, GameData.menuIndex);
    Emulator.press(53);
    Emulator.waitFor(() -> view.game != null && !GameView.loading);
    assertEquals(1, GameView.difficulty);
    return view.game;
  }

  @Test
  public void aGameIsPlayedPausedAndQuitFromItsMenu() throws Exception {
    GameState game = startEasyGame();
    // Code 54 is the 6 key, held down until the player reaches column 9.
    view.keyPressed(54);
    Emulator.waitFor(() -> game.playColumn == 9);
    view.keyReleased(54);
    Emulator.press(53);
    assertFalse(game.getBullets().isEmpty());
    // Code 35 (#) toggles pause, code 42 (*) opens the game menu, and code 56 (8) moves its cursor
    // down.
    Emulator.press(35);
    assertTrue(GameState.paused);
    Emulator.press(35);
    assertFalse(GameState.paused);
    Emulator.press(42);
    assertTrue(GameState.menuOpen);
    Emulator.press(56);
    assertEquals(1, GameState.menuIndex);
    Emulator.press(53);
    Emulator.waitFor(() -> view.game == null);
  }

  @Test
  public void aLostGameWipesTheBoardAndKeepsItsFinalScoreOnce() throws Exception {
    GameData.highScore = 1000;
    GameData.secondScore = GameData.thirdScore = 0;
    GameData.saveScores();
    GameState game = startEasyGame();
    game.score = 2;
    // A combo of 4 points that pays out during the wipe.
    Emulator.set(game, "linesCleared", 4);
    Emulator.set(game, "comboTimer", 500L);
    GameState.gameOver = true;
    Emulator.waitFor(() -> view.game == null);
    // The first pass checks the table in memory; the second checks it after a reload from the
    // record store, with -1 in every score so that a load that did nothing would show. The 6 is
    // the final score of 2 plus the combo's 4.
    for (int i = 0; i < 2; i++) {
      assertEquals(1000, GameData.highScore);
      assertEquals(6, GameData.secondScore);
      assertEquals(0, GameData.thirdScore);
      GameData.highScore = GameData.secondScore = GameData.thirdScore = -1;
      GameData.loadScores();
    }
  }
}
