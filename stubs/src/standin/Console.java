// Stand-in for a Paper server's console: has every permission and keeps what it is told.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public final class Console implements CommandSender {
    private final StandInServer server;
    /** What the console was told. */
    public final List<String> messages = new ArrayList<>();

    Console(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(server.tell("console", message));
    }
}
