/*
 * Runs the IntervalTimer program end to end with TestFX. Before each test, startProgram registers
 * the primary stage and launches a fresh IntervalTimer on it, and closeWindow fires a window close
 * request after each test. Tests act through clicks and slider changes made inside interact, then
 * check the private Swing Timer and AudioClip through read. Tests that add a file copy a bundled
 * sound into a JUnit temp directory and drive the native file dialog with the external xdotool
 * tool.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.media.AudioClip;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

/**
 * Starts the program through its own start(Stage) and drives it as a user does, one test a job.
 * The timer and the clip are private, so they are only read, by reflection.
 */
public class IntervalTimerTest extends FxRobot {

    /**
     * Both fields are replaced before each test, so no test sees another's window or program.
     */
    private Stage stage;
    private IntervalTimer app;

    /**
     * JUnit gives each test a new empty directory, so addFile can reuse a name across tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    public void startProgram() throws Exception {
        stage = FxToolkit.registerPrimaryStage();
        // setupApplication builds the program and calls its start on the registered stage; keeping
        // the instance lets read reach its private fields.
        app = (IntervalTimer) FxToolkit.setupApplication(IntervalTimer.class);
    }

    @AfterEach
    public void closeWindow() {
        // The close request stops the timer, so no test's sound carries over to the next.
        interact(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    @Test
    public void opensTheWindow() {
        assertEquals("Interval Timer", stage.getTitle());
        assertFalse(stage.isResizable());
        assertTrue(stage.getIcons().get(0).getUrl().endsWith("/music.png"));
        assertEquals("Wood", label());
        assertEquals(List.of("Wood", "Bell"), lookup(".list-view").queryListView().getItems());
        // The slider whose maximum is 1 sets the clip volume, from 0 to 1 and starting at 0.5.
        assertEquals(List.of(0.0, 1.0, 0.5), List.of(slider(1).getMin(), slider(1).getMax(), slider(1).getValue()));
        // The slider whose maximum is 10 holds the interval in seconds; its start value of 5
        // matches the 5000 ms delay checked below.
        assertEquals(List.of(1.0, 10.0, 5.0), List.of(slider(10).getMin(), slider(10).getMax(), slider(10).getValue()));
        assertTrue(lookup("Start").tryQuery().isPresent() && lookup("Add File").tryQuery().isPresent());
    }

    @Test
    public void startsAndStopsTheTimer() throws Exception {
        clickOn("Start");
        assertEquals("Stop", startButtonText());
        assertTrue(timer().isRunning());
        clickOn("Stop");
        assertEquals("Start", startButtonText());
        assertFalse(timer().isRunning());
    }

    @Test
    public void picksABuiltInSound() throws Exception {
        clickOn("Start");
        pick("Bell");
        // Choosing a sound stops a running timer and puts the button back to Start.
        assertFalse(timer().isRunning());
        assertEquals("Start", startButtonText());
        assertEquals("Bell", label());
        assertTrue(clip().getSource().endsWith("/Bell.mp3"));
        pick("Wood");
        assertEquals("Wood", label());
        assertTrue(clip().getSource().endsWith("/WoodWack.mp3"));
    }

    @Test
    public void volumeSetsTheClipAndTheNextOne() throws Exception {
        interact(() -> slider(1).setValue(0.2));
        assertEquals(0.2, clip().getVolume());
        pick("Bell");
        // The volume carries over to the clip built for the newly picked sound.
        assertEquals(0.2, clip().getVolume());
    }

    @Test
    public void intervalSetsTheDelayAndKeepsTheTimerRunning() throws Exception {
        assertEquals(5000, timer().getDelay());
        clickOn("Start");
        interact(() -> slider(10).setValue(7.5));
        // 7.5 seconds becomes 7500 ms, that is, seconds times 1000, and the timer is not stopped.
        assertEquals(7500, timer().getDelay());
        assertTrue(timer().isRunning());
    }

    @Test
    public void addsAFileWithASpaceInItsName() throws Exception {
        Path file = addFile("Low Beep.mp3");
        // The two built-in sounds come first, so the added file is at index 2; it is listed
        // without its .mp3 extension.
        assertEquals("Low Beep", lookup(".list-view").queryListView().getItems().get(2));
        pick("Low Beep");
        assertEquals("Low Beep", label());
        // Comparing URIs avoids the space being written as %20 in the source string but not in the
        // plain path.
        assertEquals(file.toUri(), URI.create(clip().getSource()));
    }

    @Test
    public void alertsWhenAnAddedFileIsGone() throws Exception {
        Path file = addFile("Gone.mp3");
        Files.delete(file);
        // The entry stays in the list after its file is deleted, so picking it brings up the
        // alert.
        pick("Gone");
        DialogPane alert = lookup(".dialog-pane").queryAs(DialogPane.class);
        assertEquals("Open File Failed", alert.getHeaderText());
        assertTrue(alert.getContentText().contains(file.toString()));
        // Closes the alert before the after-each close request runs.
        clickOn("OK");
    }

    @Test
    public void closingStopsTheTimer() throws Exception {
        clickOn("Start");
        closeWindow();
        assertFalse(timer().isRunning());
    }

    /**
     * Copies the built-in wood sound under the given name, then chooses it in the native file dialog,
     * whose path field Ctrl+L opens.
     */
    private Path addFile(String name) throws Exception {
        Path file = dir.resolve(name);
        try (InputStream in = IntervalTimer.class.getResourceAsStream("WoodWack.mp3")) {
            // Files.copy fails if the target exists; the fresh temp directory keeps each name new.
            Files.copy(in, file);
        }
        clickOn("Add File");
        // Fixed pause so the native dialog is open before keys are sent.
        sleep(2000);
        // xdotool types all the words after "type", so Enter takes a call of its own, once the dialog
        // has taken the path.
        run("xdotool", "key", "ctrl+l", "sleep", "0.5", "type", "--delay", "20", file.toString());
        run("xdotool", "sleep", "1", "key", "Return");
        // Gives the dialog time to close and the list time to take the new entry.
        sleep(1000);
        return file;
    }

    private void run(String... command) throws Exception {
        // waitFor blocks until xdotool exits, so keys are sent one call after another.
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /**
     * Clicks the list entry; after the file dialog the first click may only focus the window.
     */
    private void pick(String name) {
        ListView<String> list = lookup(".list-view").queryListView();
        // At most two clicks; the loop stops once the name is selected, and makes no click if it
        // already is.
        for (int i = 0; i < 2 && !name.equals(list.getSelectionModel().getSelectedItem()); i++) {
            clickOn(lookup(".list-cell").match(hasText(name)).<ListCell<String>>query());
        }
    }

    private String label() {
        // query takes the first node with the label style class, which the tests read as the
        // chosen sound's name.
        return lookup(".label").queryLabeled().getText();
    }

    private String startButtonText() {
        return lookup(".button").queryButton().getText();
    }

    private Slider slider(double max) {
        // The two sliders are told apart by their maximum, 1 or 10; get throws if none matches.
        return lookup(".slider").<Slider>queryAll().stream().filter(s -> s.getMax() == max).findFirst().get();
    }

    private Timer timer() throws Exception {
        return (Timer) read("timer");
    }

    private AudioClip clip() throws Exception {
        return (AudioClip) read("audioClip");
    }

    private Object read(String name) throws Exception {
        Field field = IntervalTimer.class.getDeclaredField(name);
        // Lifts Java's private access check so the field can be read.
        field.setAccessible(true);
        return field.get(app);
    }
}
