import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sound resources by file name and restarts a player on end of media while its loop count
 * allows.
 */
public class SoundManager implements PlayerListener {
    private Vector names;
    private Hashtable players = new Hashtable();
    private Hashtable loopCounts;
    private Player current;

    SoundManager() {
        this.names = new Vector();
        this.loopCounts = new Hashtable();
    }

    public void load(String fileName, String playerType) {
        String path = fileName;
        this.current = this.createPlayer(fileName, playerType);
        if (this.current == null) {
            return;
        }

        this.players.put(path, this.current);
        this.names.addElement(path);
        Integer count = new Integer(0);
        // Loop counts are keyed by the Player, not by file name.
        this.loopCounts.put(this.current, count);
    }

    public void playerUpdate(Player player, String event, Object data) {
        try {
            if (event.equals("endOfMedia")) {
                Integer loops = (Integer) this.loopCounts.get(player);
                player.stop();
                player.deallocate();
                // A count above 0 is decremented per replay, and -1 repeats forever; 0 stops
                // playback.
                if (loops.intValue() > 0 || loops.intValue() == -1) {
                    if (loops.intValue() > 0) {
                        loops = new Integer(loops.intValue() - 1);
                    }

                    this.loopCounts.put(player, loops);
                    player.start();
                }
            }
        } catch (Exception e) {
        }

    }

    public void play(String fileName, int loops) {
        String path = fileName;
        if (this.players.containsKey(path)) {
            this.current = (Player) this.players.get(path);
            if (this.current != null) {
                try {
                    // 400 is Player.STARTED, so a sound that is already playing is not restarted.
                    if (this.current.getState() == 400) {
                        return;
                    }

                    // 300 is Player.PREFETCHED; this call only releases the player and does not
                    // play, so a later call starts it.
                    if (this.current.getState() == 300) {
                        this.current.deallocate();
                        return;
                    }

                    Integer loopCount = new Integer(loops);
                    this.loopCounts.put(this.current, loopCount);
                    this.current.start();
                } catch (Exception e) {
                }

            }
        }
    }

    public void stop(String fileName) {
        String path = fileName;
        if (this.players.containsKey(path)) {
            this.current = (Player) this.players.get(path);
            if (this.current != null) {
                try {
                    this.current.stop();
                    this.current.deallocate();
                } catch (MediaException e) {
                }

            }
        }
    }

    private Player createPlayer(String fileName, String playerType) {
        Player player = null;
        try {
            // Resources are loaded relative to the JAR root.
            InputStream input = GameView.instance.getClass().getResourceAsStream("/" + fileName);
            DataInputStream dataInput = new DataInputStream(input);
            player = Manager.createPlayer(dataInput, playerType);
            if (player.getState() == 300) {
                player.deallocate();
            }

            player.addPlayerListener(this);
        } catch (Exception e) {
        }

        // Returns null if loading failed; load then stores nothing, and play and stop skip the name.
        return player;
    }
}
