package beldetia.marvin.io.formats.name.nameexport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class TimeLimitedTaskTest {

    @Test
    void resultIsGivenAgainAndATaskOutOfTimeEnds() throws Exception {
        TimeLimitedTask<String> task = new TimeLimitedTask<>(10000, () -> "done");
        assertEquals("done", task.getResult());
        assertEquals("done", task.getResult());

        TimeLimitedTask<String> slow = new TimeLimitedTask<>(100, () -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return "interrupted";
            }
            return "late";
        });
        assertEquals("Timeout after 100ms", assertThrows(InterruptedException.class, slow::getResult).getMessage());
        slow.join(10000);
        assertFalse(slow.isAlive());
    }
}
