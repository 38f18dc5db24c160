import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** One test a job, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

    @Test
    public void startShowsTheMainMenuOfSevenEntries() {
        Phone.start();
        List menu = (List) Phone.current();
        assertEquals("New game", menu.getString(0));
        assertEquals("Quit", menu.getString(6));
    }
}
