package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenSoundQuestionStoresTheAnswer() {
        Device.clearRecords();
        GameScreen screen = Device.screen();
        long start = System.currentTimeMillis();
        while (screen.screen == 0 && System.currentTimeMillis() - start < 10000) {
            Device.paint(screen, 1);
            Device.sleep(20);
        }
        assertEquals(7, screen.screen);
        Device.press(screen, -7);
        assertEquals(14, screen.screen);
        assertEquals(0, GameMIDlet.getRecord(1));
    }
}
