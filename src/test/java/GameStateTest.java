/*
 * Drives GameState's board rules frame by frame with a fixed random seed, reaching its private
 * methods and fields through Emulator's reflection. Setup stops the frame loop, so only the test
 * calls update. Each test fills or empties cells, fires or launches a monster, and then checks the
 * board, the score, the stack height or the game-over flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a game, on a GameState that the test drives alone: the player stands in column 8
 * under the block at cells (8, 4), and no monster is launched unless a test launches it.
 */
public class GameStateTest {
  private GameState game;
  private TiledLayer board;

  @Before
  public void startGame() throws Exception {
    Emulator.boot();
    Emulator.stopLoop();
    // The fixed seed deals the same blocks on every run, and gameTime is set to the 40 ms that the
    // frame loop aims for.
    GameData.random = new Random(7L);
    GameView.gameTime = 40;
    game = new GameState();
    game.init((byte) 0);
    board = (TiledLayer) Emulator.get(game, "depthLayer");
    // With both moments pushed to their maximum, no monster or boss is ever launched unless a test
    // launches it.
    Emulator.set(game, "nextLaunchAt", Long.MAX_VALUE);
    Emulator.set(game, "bossAt", Integer.MAX_VALUE);
  }

  private void setCell(int column, int row, int tile) throws Exception {
    Emulator.call(game, "setBoardCell", column, row, tile);
  }

  private int tileOf(int column, int row) throws Exception {
    return ((int[]) Emulator.call(game, "getBlockAt", column, row))[0];
  }

  /** Gives every cell of a block its tile but the bottom-left one, which a shot then fills. */
  private void fillAllButCorner(int x, int y) throws Exception {
    int tile = tileOf(x, y);
    // Cell 0 to 15 maps to column x + cell % 4 and row y + cell / 4; for example, cell 13 is
    // column x + 1, row y + 3.
    for (int cell = 0; cell < 16; cell++) setCell(x + cell % 4, y + cell / 4, tile);
    setCell(x, y + 3, 0);
  }

  private void shoot() throws Exception {
    // After the fire call, frames run until every shot has left, so the hit has been applied.
    Emulator.call(game, "fire");
    while (!game.getBullets().isEmpty()) game.update();
  }

  private void endCombo() {
    // Frames run until comboTimer reaches zero, capped at 100 so that a timer that never runs out
    // cannot loop forever.
    for (int i = 0; i < 100 && (Long) timer() > 0L; i++) game.update();
  }

  private Object timer() {
    try {
      return Emulator.get(game, "comboTimer");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private void assertBlockEmpty(int x, int y) {
    for (int cell = 0; cell < 16; cell++) assertEquals(0, board.getCell(x + cell % 4, y + cell / 4));
  }

  @Test
  public void aFilledBlockClearsAndPaysWhenTheComboEnds() throws Exception {
    fillAllButCorner(8, 4);
    shoot();
    assertBlockEmpty(8, 4);
    // The cleared block pays nothing at once; its point arrives only when the combo ends.
    assertEquals(0, game.score);
    endCombo();
    assertEquals(1, game.score);
  }

  @Test
  public void aSecondClearWithinTheComboDoublesThePayout() throws Exception {
    fillAllButCorner(8, 4);
    fillAllButCorner(8, 0);
    shoot();
    shoot();
    assertBlockEmpty(8, 0);
    endCombo();
    // Two clears within one combo pay 4 points, not 1 + 1.
    assertEquals(4, game.score);
  }

  @Test
  public void clearingTheLastBlockOfTheStackPaysTheBonus() throws Exception {
    // Empties every block of rows 4 to 7 except the one in columns 8 to 11, so the shot clears the
    // whole stack.
    for (int column = 0; column < 16; column++) {
      if (column / 4 != 2) for (int row = 4; row < 8; row++) setCell(column, row, 0);
    }
    fillAllButCorner(8, 4);
    shoot();
    assertEquals(10, game.score);
    assertEquals(0, game.stackHeight);
  }

  @Test
  public void aBlockWithAnEmptyLeftColumnIsStillFound() throws Exception {
    int tile = tileOf(8, 4);
    // With its left column emptied, getBlockAt at (8, 4) still reports the block's tile.
    for (int row = 4; row < 8; row++) setCell(8, row, 0);
    assertEquals(tile, tileOf(8, 4));
  }

  @Test
  public void aShotPastAFullColumnResetsTheBlockToItsShape() throws Exception {
    int tile = tileOf(8, 4);
    // Filling the whole column leaves the shot no empty cell to fill, and the block is then
    // expected to match GameData.shapeMasks for its tile, which counts from 1.
    for (int row = 4; row < 8; row++) setCell(8, row, tile);
    shoot();
    byte[] shape = GameData.shapeMasks[tile - 1];
    for (int cell = 0; cell < 16; cell++) assertEquals(shape[cell], board.getCell(8 + cell % 4, 4 + cell / 4));
  }

  private Projectile launch(int index) throws Exception {
    Projectile monster = game.enemies[index];
    // spawn repeats until the monster is live on the board.
    do monster.spawn(); while (monster.isRemoved());
    Emulator.set(monster, "timer", 20);
    return monster;
  }

  @Test
  public void aMonsterDiesOnAShotAndTheBossTakesTheLowestRowWithIt() throws Exception {
    Projectile monster = launch(0);
    Emulator.call(game, "addBullet", 2);
    Sprite shot = (Sprite) game.getBullets().elementAt(0);
    // The offset from the shot's corner makes the monster overlap the shot.
    monster.setRefPixelPosition(shot.getX() + 4, shot.getY() + 3);
    monster.update();
    assertTrue(monster.isRemoved());
    assertTrue(game.getBullets().isEmpty());
    assertEquals(1, game.hitCount);
    // An ordinary monster's death leaves row 4 alone, while the boss below clears all four blocks
    // of that row.
    assertTrue(tileOf(0, 4) != 0);

    Projectile boss = launch(5);
    Emulator.call(game, "addBullet", 2);
    boss.setRefPixelPosition(shot.getX() + 4, shot.getY() + 3);
    boss.update();
    assertTrue(boss.isRemoved());
    for (int column = 0; column < 16; column += 4) assertBlockEmpty(column, 4);
    assertFalse(GameState.gameOver);
  }

  @Test
  public void aMonsterTouchingThePlayerEndsTheGameAndTheBoardIsWiped() throws Exception {
    Projectile monster = launch(0);
    Sprite player = game.getPlayerSprite();
    // The offset places the monster inside the player's sprite.
    monster.setRefPixelPosition(player.getX() + 8, player.getY() + 8);
    monster.update();
    assertTrue(GameState.gameOver);
    int frames = 0;
    while (game.update()) frames++;
    assertTrue(frames > 50);
    for (int row = 4; row < 26; row++) {
      for (int column = 0; column < 16; column++) assertEquals(12, board.getCell(column, row));
    }
  }

  @Test
  public void theBoardScrollsANewBlockRowInEveryFourCellsAndEndsFullAtRow22() throws Exception {
    // Four scrolls bring one new row of blocks in at the top, and the stack height becomes 64.
    for (int i = 0; i < 4; i++) Emulator.call(game, "scrollDown");
    for (int column = 0; column < 16; column += 4) assertTrue(tileOf(column, 0) != 0);
    assertEquals(64, game.stackHeight);
    assertFalse(GameState.gameOver);
    // A single tile in row 22 is enough for the next scroll to end the game.
    setCell(3, 22, 1);
    Emulator.call(game, "scrollDown");
    assertTrue(GameState.gameOver);
  }
}
