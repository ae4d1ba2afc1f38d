/*
 * Loads sound resources into media players keyed by file name, plays or stops them by name, and
 * restarts finished players to carry out a loop count. Shared state is the name to player table, a
 * player to remaining loop table, and current, the player last touched. load must run before play
 * or stop for a name, since both only look up loaded players, and the listener callback reads the
 * count that play stored.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener {
    /**
     * Names in load order; it is only appended to.
     */
    private Vector names;
    private Hashtable players = new Hashtable();
    /**
     * A count above 0 means that many more replays and -1 means repeat forever; load starts each
     * at 0.
     */
    private Hashtable loopCounts;
    private Player current;

    SoundManager() {
        this.names = new Vector();
        this.loopCounts = new Hashtable();
    }

    public void load(String fileName, String playerType) {
        this.current = this.createPlayer(fileName, playerType);
        if (this.current == null) {
            return;
        }

        this.players.put(fileName, this.current);
        this.names.addElement(fileName);
        this.loopCounts.put(this.current, new Integer(0));
    }

    public void playerUpdate(Player player, String event, Object data) {
        try {
            if (event.equals("endOfMedia")) {
                Integer loops = (Integer) this.loopCounts.get(player);
                player.stop();
                player.deallocate();
                // With a count of 2 the sound restarts twice, storing 1 then 0, and stops at the
                // third end, so it plays three times; -1 is kept unchanged so it never runs out.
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
        if (this.players.containsKey(fileName)) {
            this.current = (Player) this.players.get(fileName);
            if (this.current != null) {
                try {
                    // A sound that is already playing is not restarted.
                    if (this.current.getState() == Player.STARTED) {
                        return;
                    }

                    // A prefetched player is only released and not played, so a later call starts
                    // it.
                    if (this.current.getState() == Player.PREFETCHED) {
                        this.current.deallocate();
                        return;
                    }

                    this.loopCounts.put(this.current, new Integer(loops));
                    this.current.start();
                } catch (Exception e) {
                }

            }
        }
    }

    public void stop(String fileName) {
        if (this.players.containsKey(fileName)) {
            this.current = (Player) this.players.get(fileName);
            if (this.current != null) {
                try {
                    // Stopping also releases the player's resources, so the next play acquires
                    // them again before starting.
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
            // The leading slash makes the name resolve from the root of the application's
            // resources.
            InputStream input = GameView.instance.getClass().getResourceAsStream("/" + fileName);
            DataInputStream dataInput = new DataInputStream(input);
            player = Manager.createPlayer(dataInput, playerType);
            // Releasing a prefetched player lets play start it, since play releases rather than
            // starts players in that state.
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }

            player.addPlayerListener(this);
        } catch (Exception e) {
        }

        // Returns null if loading failed; load then stores nothing, and play and stop skip the name.
        return player;
    }
}
