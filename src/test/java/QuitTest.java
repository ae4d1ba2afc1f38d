/*
 * Checks that choosing quit from the menu stops the frame-loop thread within five seconds, clears
 * the view's thread field, and leaves the MIDlet destroyed and no longer running.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
  @Test
  public void quitEndsTheFrameLoopAndTheMidlet() throws Exception {
    GameView view = Emulator.boot();
    Thread loop = (Thread) Emulator.get(view, "thread");
    Emulator.press(53);
    Emulator.choose(GameData.quitLabels);
    loop.join(5000L);
    assertFalse(loop.isAlive());
    assertNull(Emulator.get(view, "thread"));
    assertTrue(BlockManiac.destroyed);
    assertFalse(GameView.midlet.running);
  }
}
