// Stand-in for a Paper server's player: keeps what it is told, its permissions, world and play time.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class StandInPlayer implements Player {
    private static final int TICKS_PER_MINUTE = 1200;

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final Set<Player> hidden = new HashSet<>();
    /** What this player was told; action-bar lines start with "[action bar] ". */
    public final List<String> messages = new ArrayList<>();
    private boolean online;
    private boolean op;
    private World world;
    private long ticksPlayed;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // Offline-mode UUID: the same name gives the same UUID after a restart.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void connect(boolean op, String worldName, int minutesPlayed) {
        this.online = true;
        this.op = op;
        this.world = () -> worldName;
        this.ticksPlayed = Math.max(ticksPlayed, (long) minutesPlayed * TICKS_PER_MINUTE);
    }

    void disconnect() {
        online = false;
    }

    boolean isOnline() {
        return online;
    }

    void addTick() {
        ticksPlayed++;
    }

    /** Gives this player a single permission. */
    public void give(String permission) {
        permissions.add(permission);
    }

    /** Hides {@code other} from this player. */
    public void hide(Player other) {
        hidden.add(other);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPlayedBefore() {
        // This is always true in this stub, even on a first join, whereas Paper gives false until
        // the player has been on the server before.
        return true;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        // The statistic argument is ignored, so every statistic gives the ticks played.
        return (int) ticksPlayed;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || server.permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(server.tell(name, message));
    }

    @Override
    public void sendActionBar(Component message) {
        messages.add("[action bar] " + server.tell(name + ", action bar", message));
    }
}
