/*
 * Plays the tutorial on the booted game. The test advances the frame count to reach later sections
 * quickly. It checks that the tutorial turns on demo mode and the banner and forces difficulty 0.
 * It also checks that the texts wrap to 108 pixels in the small system font. When the game ends,
 * the menu, difficulty and high score must be as they were.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TutorialTest {
  /** Moves the frame count of the running game on, again if the frame loop's own step undid it. */
  private static void skipTo(int frame, BooleanSupplier until) throws Exception {
    // The frame count is raised on every poll, not once, because the loop's own step can set it
    // back.
    Emulator.waitFor(() -> {
      if (GameView.frameCount < frame) GameView.frameCount = frame;
      return until.getAsBoolean();
    });
  }

  @Test
  public void theTutorialShowsItsTextsOverAPlayedGameAndKeepsNoScore() throws Exception {
    GameView view = Emulator.boot();
    GameView.difficulty = 2;
    // Difficulty 2 is saved before the tutorial lowers it to 0, so its return can be checked.
    GameData.saveScores();
    GameData.highScore = 0;
    Emulator.press(53);
    Emulator.choose(GameData.tutorialTitle);
    Emulator.waitFor(() -> view.game != null && !GameView.loading);
    GameState game = view.game;
    assertTrue(GameView.demoMode && GameView.bannerShown);
    assertEquals(0, GameView.difficulty);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    assertArrayEquals(new String[] { "Tutorial", "", "Aim :", "Fill the blocks" },
        GameView.wrapText(GameView.getTitle(GameView.sectionIndex), 108, font));
    String[] moves = GameView.wrapText(GameView.getTitle(1), 108, font);
    assertTrue(moves.length > 2);
    for (String line : moves) assertTrue(font.stringWidth(line) <= 108);
    // The spaced join matches the source text only after the break after "right" is put back as
    // "=".
    assertEquals(GameData.tutorialMoves[0], String.join(" ", moves).replace("right Press", "right=Press"));

    skipTo(1150, () -> GameView.sectionIndex == 5);
    view.keyPressed(35);
    Thread.sleep(200L);
    assertFalse(GameState.paused);
    // The score is raised so the unchanged high score afterwards shows the tutorial kept none.
    game.score = 999;
    skipTo(1390, () -> view.game == null);
    assertFalse(GameView.demoMode || GameView.bannerShown);
    assertEquals(GameView.getSelectedLabel(GameData.tutorialTitle), view.screenLines()[GameData.menuIndex]);
    assertEquals(2, GameView.difficulty);
    assertEquals(0, GameData.highScore);
  }
}
