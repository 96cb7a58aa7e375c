// Stand-in example: a server with one operator player whose commands are typed on standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws InterruptedException {
        Host host = Host.start(Path.of(args.length > 0 ? args[0] : "run"));
        ServerPlayer player = host.join("Player", true);
        player.setPermissionLevel(4);
        host.attachClient(player);

        // Standard input is read on its own thread so the server keeps ticking while it waits.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        List<Component> told = player.messages();
        int printed = 0;
        while (true) {
            long next = System.nanoTime() + 50_000_000;
            String line = lines.poll();
            if (line != null && line.strip().equals("stop")) {
                break;
            }
            if (line != null && line.startsWith("/")) {
                host.command(player, line);
            }
            host.tick();
            for (; printed < told.size(); printed++) {
                System.out.println(told.get(printed).getString());
            }
            // A late tick is not made up; the game's server runs behind ticks back to back,
            // without waiting, until it has caught up.
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        host.stop();
    }
}
