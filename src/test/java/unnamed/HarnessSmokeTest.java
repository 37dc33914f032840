package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HarnessSmokeTest {
    @Test
    public void gameStartsOnViewZero() {
        try (GameHarness h = GameHarness.start()) {
            h.frames(10);
            assertEquals(0, h.engine().currentView);
        }
    }
}
