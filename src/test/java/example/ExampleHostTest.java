package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExampleHostTest {
    /** The start's job as the example host runs it: it gets as far as the first hidden constant and stops there. */
    @Test
    void startStopsAtTheFirstHiddenConstant() throws Exception {
        List<String> report = ExampleHost.run(Path.of("stubs/example/player.properties")).lines().toList();

        assertEquals("player Alex (1) in minecraft:overworld with 1 chunk column, tracking Steve (2) at EntityPosition[x=3.5, y=64.0, z=0.5]",
                report.get(0));
        // The fluid shapes are warmed; the session pool's initializer asks the bootstrap for its size.
        assertEquals("stopped at new ClientWorldService(16)", report.get(1));
        String root = report.stream().filter(line -> line.startsWith("  cause: ")).reduce((first, last) -> last).orElseThrow();
        assertTrue(root.startsWith("  cause: java.lang.UnsupportedOperationException: hidden constant refused: ")
                && root.contains(" for epsilon.world.client.SessionPool "), () -> String.join("\n", report));
        assertTrue(report.getLast().startsWith("  in epsilon.world.client.SessionPool.loadDefaultSize("),
                () -> String.join("\n", report));
    }
}
