import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator without a window, once per test JVM, and reaches the
 * private state that the tests set up and check.
 */
final class Emulator {
  private static boolean booted;

  static GameView boot() throws Exception {
    if (!booted) {
      booted = true;
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BlockManiac" });
    }
    waitFor(() -> GameView.screenWidth > 0);
    return GameView.instance;
  }

  /** Ends the frame loop, so that a test alone drives a GameState and the key flags. */
  static void stopLoop() throws Exception {
    Thread loop = (Thread) get(GameView.instance, "thread");
    set(GameView.instance, "thread", null);
    if (loop != null) loop.join();
  }

  /** Presses and releases a key, then waits until the frame loop has taken its flag. */
  static void press(int keyCode) throws Exception {
    GameView.instance.keyPressed(keyCode);
    GameView.instance.keyReleased(keyCode);
    waitFor(() -> !(GameView.fireKey || GameView.numUpKey || GameView.numDownKey || GameView.pauseKey
        || GameView.leftSoftKey || GameView.rightSoftKey));
  }

  /** Moves the cursor of the list on screen to the entry of these labels and chooses it. */
  static void choose(String[] labels) throws Exception {
    int index = Arrays.asList(GameView.instance.screenLines()).indexOf(GameView.getSelectedLabel(labels));
    if (index < 0) fail("no such entry");
    while (GameData.menuIndex != index) press(56);
    press(53);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(5L);
    }
  }

  static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Object target, String name) throws Exception {
    Class<?> type = target.getClass();
    while (true) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        type = type.getSuperclass();
        if (type == null) throw e;
      }
    }
  }
}
