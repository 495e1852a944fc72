import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * This class is used to create the required music clips, timer instances, and
 * UI instances. JavaFX is required for this class.
 *
 */
public class IntervalTimer extends Application {

    private AudioClip audioClip;
    private javax.swing.Timer timer;
    private ListView<String> fileList;
    private ObservableList<String> list;
    private Button btn;
    private Stage mainStage;

    /**
     * Keys are positions in list; only added files appear, so the first added file gets key 2.
     */
    private Map<Integer, File> openFileMap = new HashMap<>();

    /**
     * Builds the JavaFX user interface components.
     * @return The JavaFX scene.
     */
    public Scene createScene() {

        StackPane root = new StackPane();
        VBox content = new VBox();


        // Sets the layout and padding of the UI.
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(5, 5, 5, 5));
        content.setSpacing(5);
        Label fileName = new Label("Wood");
        fileName.setAlignment(Pos.CENTER);
        content.getChildren().add(fileName);

        // Hard-coded audio-clips that come with the program.
        list = FXCollections.observableArrayList("Wood", "Bell");


        fileList = new ListView<String>();
        fileList.setItems(list);
        fileList.setMaxHeight(75);
        fileList.setPrefWidth(100);
        fileList.setPrefHeight(75);

        // UI components, such as buttons, can subscribe to ActionEvent methods.
        // These kinds of methods monitor user interaction on the UI components
        // and can change certain properties based upon users action. (such as
        // clicking a button)
        Button opButton = new Button("Add File");
        opButton.setOnAction(event -> selectFile());

        // The start audio-clip is the "wood" sound, so we'll set it's default at 50%
        Slider volume = new Slider(0, 1, 0.5);

        // Sets the major tick unit, block increment and tick labels of the slider.
        volume.setMajorTickUnit(0.1);
        volume.setBlockIncrement(0.01);
        volume.setShowTickLabels(true);

        // the timer slider is between 1 and 10.
        Slider timerDelay = new Slider(1,10, 5);
        timerDelay.setMajorTickUnit(1);
        timerDelay.setBlockIncrement(0.5);
        timerDelay.setShowTickLabels(true);


        // The button starts and stops the timer.
        btn = new Button("Start");
        // Initial delay stays 0 because setDelay changes only the repeat delay, so Start plays the
        // clip at once.
        timer = new javax.swing.Timer(0, null);
        // The slider is in seconds and the timer in milliseconds, so the default 5 gives 5000 ms.
        timer.setDelay((int) (timerDelay.getValue() * 1000));
        // Sets the default sound
        audioClip = new AudioClip(this.getClass().getResource("WoodWack.mp3").toExternalForm());
        audioClip.setVolume(volume.getValue());

        // The method below is called whenever the user clicks the Start button.
        EventHandler<ActionEvent> handler = event -> {
            if (event.getSource() == btn) {
                // The clip is cut on both Start and Stop so no sound carries over.
                if (audioClip.isPlaying()) {
                    audioClip.stop();
                }
                if (timer.isRunning()) {
                    timer.stop();
                    btn.setText("Start");
                } else {
                    timer.start();
                    btn.setText("Stop");
                }
            }
        };

        // The action that's being registered here is the one mentioned above.
        btn.setOnAction(handler);

        // The Swing timer plays the clip every time it fires an action event.
        timer.addActionListener(e -> Platform.runLater(() -> {
            // The tick runs on the JavaFX thread, which alone replaces audioClip, so a tick queued
            // before the timer stopped plays nothing.
            if (!timer.isRunning()) {
                return;
            }
            // Stopping first makes a clip longer than the interval restart instead of overlapping
            // itself.
            if (audioClip.isPlaying()) {
                audioClip.stop();
            }
            audioClip.play();
        }));

        root.getChildren().addAll(content);

        // Switches the audio clip when the selection in the fileList changes.
        ChangeListener<String> cl = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // We always stop the state of the timer.
                timer.stop();
                btn.setText("Start");
                audioClip.stop();
                // Indexes 0 and 1 are the two built-in entries, in the order given to list.
                switch (fileList.getSelectionModel().getSelectedIndex()) {
                    case 0:
                        fileName.setText("Wood");
                        // Here this is the anonymous listener, whose class shares IntervalTimer's
                        // package for resource lookup.
                        audioClip = new AudioClip(this.getClass().getResource("WoodWack.mp3").toExternalForm());
                        break;
                    case 1:
                        fileName.setText("Bell");
                        audioClip = new AudioClip(this.getClass().getResource("Bell.mp3").toExternalForm());
                        break;
                    default:
                        // Indexes from 2 upward are files added through selectFile and looked up
                        // in openFileMap.
                        fileName.setText(list.get(fileList.getSelectionModel().getSelectedIndex()));
                        File f = openFileMap.get(fileList.getSelectionModel().getSelectedIndex());

                        try {
                            // We load this method as we'll be opening audio files from generic locations
                            // on our machine that aren't within the package.
                            audioClip = new AudioClip(f.toURI().toString());
                        } catch (Exception e) {
                            // something went wrong, so we show the exception + a user-friendly message.
                            e.printStackTrace();
                            Alert a = new Alert(Alert.AlertType.ERROR);
                            a.setHeaderText("Open File Failed");
                            a.setContentText(String.format("Failed to open selected file:\n  %s\n", f.getAbsoluteFile()));
                            a.showAndWait();
                        }
                        break;
                }
                // A new AudioClip has its own volume, so the slider value is applied again.
                audioClip.setVolume(volume.getValue());
                btn.requestFocus();
            }
        };

        // We add a listener to the file list property.
        fileList.getSelectionModel().selectedItemProperty().addListener(cl);


        // Listens for any changes to the volume slider - sets audioClip's volume property to this.
        volume.valueProperty().addListener((observable, oldValue, newValue) -> audioClip.setVolume(newValue.doubleValue()));
        // Changes the delay of the timer
        timerDelay.valueProperty().addListener((observable, oldValue, newValue) -> {
            // The slider is in seconds and the timer in milliseconds, so 7.5 gives 7500 ms.
            timer.setDelay((int) (newValue.doubleValue() * 1000));
            if (timer.isRunning()) {
                // Restart drops the pending tick and uses the zero initial delay, so the clip
                // plays immediately at the new pace.
                timer.restart();
            }
        });


        content.getChildren().add(fileList);

        // Creates an HBox (layout). It is a grouping that horizontally shows its children,
        // here the "Volume" slider and the "Interval" slider. (aligned on the left)
        HBox sliderBox = new HBox();
        sliderBox.setAlignment(Pos.CENTER_LEFT);
        sliderBox.getChildren().addAll(volume, timerDelay);
        sliderBox.setPadding(new Insets(5, 0, 5, 0));

        content.getChildren().add(sliderBox);

        // Like the HBox above, the method below is an horizontal-grouped layout. This groups
        // the children, the "Start" and "Add file" button horizontally, into a grouped layout.
        HBox buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(5);
        buttonBox.getChildren().addAll(btn, opButton);
        content.getChildren().add(buttonBox);

        // The scene is returned.
        return new Scene(root);
    }


    /**
     * This method opens up an Open-File dialogue system that allows the user to
     * select an audio-file (only those with ".mp3" extension.)
     */
    private void selectFile() {
        // Restricts the chooser to mp3 files.
        FileChooser fc = new FileChooser();
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Mp3 Audio File (.mp3)", "*.mp3"));

        // Specifies that the dialogue is a "File Open Dialogue".
        File f = fc.showOpenDialog(mainStage);

        if (f != null) {
            // To pretify the audio-clip name, we'll remove the file-extension part of the name
            list.add(f.getName().substring(0, f.getName().lastIndexOf('.')));
            // Adds to the openFileMap.
            openFileMap.put(list.size() - 1, f);

        }
    }



    /**
     * Sets up and shows the main window.
     *
     * @param primaryStage The "Main" window.
     * @throws Exception If the window cannot be set up.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        // Kept as the owner window of the file dialog.
        mainStage = primaryStage;
        // Loads the window/frame icon.
        primaryStage.getIcons().add(new Image("music.png"));
        primaryStage.setTitle("Interval Timer");
        primaryStage.setResizable(false);
        primaryStage.setScene(createScene());
        // Stops the timer and clip when the window closes.
        primaryStage.setOnCloseRequest(event -> {
            timer.stop();
            audioClip.stop();
        });
        primaryStage.show();
    }

}
