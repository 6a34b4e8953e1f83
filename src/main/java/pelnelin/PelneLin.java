/*
 * Runs a falling-block puzzle in a JavaFX window. A 17 ms timeline calls frameHandler, which waits
 * a level-dependent number of frames and then moves the active piece down one row; when the piece
 * cannot move, its four squares are stored in the grid and the next queued piece becomes active.
 * The grid list is shared state: Tetromino reads it for collision checks, and setSquare and
 * removeFullLines write it, the latter also updating lines and score. Key presses move, rotate or
 * drop the active piece, which is read as the first child of tetrominoGroup. The gameOver and
 * gamePaused flags gate input, stop the timeline and blur the playfield, while labels bound to
 * score, lines and level refresh on their own.
 */
package pelnelin;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class PelneLin extends Application {

    // game attributes
    public static final int GRID_WIDTH = 10;
    public static final int GRID_HEIGHT = 20;
    public static final int INITIAL_SCORE = 0;
    public static final int INITIAL_LINES = 0;
    public static final int INITIAL_LEVEL = 1;
    /**
     * Lines needed per level step; with integer division, 0 to 9 lines is level 1, 10 to 19 is
     * level 2 and 25 is level 3.
     */
    public static final int LEVEL_INCREASE = 10;
    
    // media files directory
    public static final String MEDIA_DIR = "sounds/";
    
    // window attributes
    public static final int WINDOW_HEIGHT = 644;
    public static final int WINDOW_WIDTH = 678;
    
    // main scene that contains everything
    private Scene scene;
    
    // main game timer and grid
    Timeline gameTimeline = new Timeline();
    /**
     * Holds every landed square: setSquare adds each one, removeFullLines hides or shifts them in
     * place, and gameRestart clears them all.
     */
    private Group gridGroup = new Group();
    
    // game variables
    private final IntegerProperty score = new SimpleIntegerProperty(INITIAL_SCORE);
    private final IntegerProperty lines = new SimpleIntegerProperty(INITIAL_LINES);
    /**
     * Recomputed whenever lines changes, as lines / 10 + 1, so resetting lines also resets the
     * level.
     */
    private final IntegerBinding level = lines.divide(LEVEL_INCREASE).add(1);
    private final BooleanProperty gameOver = new SimpleBooleanProperty(false);
    private final BooleanProperty gamePaused = new SimpleBooleanProperty(false);
    /**
     * Index 0 is the bottom row and index 19 the top, while piece rows count downwards, so a piece
     * row y maps to index 19 - y; a null entry is an empty cell.
     */
    public List<Tetromino.Square[]> grid = new ArrayList<>();

    // tetrominos
    private List<Tetromino> upcomingTetrominos = new ArrayList<>();
    /**
     * Holds one entry per shape; it is shuffled in place before each refill of the queue.
     */
    private List<Tetromino.Shape> tetrominos; // tetromino shape bag
    private Rectangle menuContainer;    
    private Group tetrominoGroup;
    private Group lookOutGroup;
    
    // game over and pause graphics
    private Group gameOverGroup;
    private Group pausedGroup;
    
    // sound
    private MediaPlayer backgroundSound;
    private Map<String, AudioClip> soundMap = new HashMap<>();
    
    // the timeline runs every frame and the block only moves
    // after it has waited as many frames as framesPerRow specifies
    private int framesWaited;
    /**
     * Indexed by level - 1, so the 21 entries cover levels 1 to 21; higher levels fall back to 3
     * in getFramesPerLevel.
     */
    private int[] framesPerRow =
        new int[] {53,49,45,41,37,33,28,22,17,11,10,9,8,7,6,6,5,5,4,4,3};

    // gets called by the timeline every 17 milliseconds
    private EventHandler<ActionEvent> frameHandler = new EventHandler<ActionEvent> () {
        @Override
        public void handle(ActionEvent event) {
            // only continue if we have waited enough frames
            if(framesWaited++ < getFramesPerLevel()) return;
            framesWaited = 0;
            
            // pos is the piece's own live Point, so after a failed move it still holds the landing
            // position.
            Tetromino t = (Tetromino) tetrominoGroup.getChildren().get(0);
            Point pos = t.getPosition();
            if(!t.translate(0, 1)) {
                // A JavaFX node has only one parent, so this takes the piece out of
                // tetrominoGroup; setSquare then moves each square out of the piece into
                // gridGroup.
                gridGroup.getChildren().add(t);
                
                // adding stones to the grid
                for(int i = 0; i < 4; i++) {
                    Tetromino.Square s = t.squares.get(i);
                    // The square's X and Y still hold its offset inside the piece, so giving it
                    // the piece's pixel origin as translation keeps it at the same spot on screen.
                    s.setTranslateX(pos.x * Tetromino.SQUARE_SIZE + Tetromino.OFFSET);
                    s.setTranslateY(pos.y * Tetromino.SQUARE_SIZE + Tetromino.OFFSET);
                    Point coords = t.getCoords(i);
                    // Converts the downward piece row to a bottom-up grid index: a cell on piece
                    // row 19 lands in index 0.
                    setSquare(s, 19 - (pos.y + coords.y), pos.x + coords.x);
                }
                
                tetrominoGroup.getChildren().remove(t);
                upcomingTetrominos.remove(0);
                // Refilling while one piece is left keeps index 1 available for the preview; each
                // refill appends seven pieces, one of each shape.
                if(upcomingTetrominos.size() <= 1) {
                    addRandomizedTetrominos();
                }
                
                // check for gameover
                Tetromino te = upcomingTetrominos.get(0);
                // Any occupied cell under the new piece ends the game. Cells above the grid throw
                // and are ignored: Z spawns at (4, 0) with a cell at (3, -1), giving index 20,
                // which is out of range.
                for(int[] coord : te.coords) {
                    try {
                        if(grid.get(19 - (te.position.y + coord[1]))[te.position.x + coord[0]] != null)
                            gameOver();
                    } catch(Exception ex){
                    }
                }
                
                tetrominoGroup.getChildren().add(upcomingTetrominos.get(0));

                // The new active piece was the preview, and the piece after it now becomes the
                // preview.
                lookOutGroup.getChildren().remove(upcomingTetrominos.get(0));
                lookOutGroup.getChildren().add(upcomingTetrominos.get(1));
            }                            
            // Runs on every step that passes the frame wait, not only after a landing.
            removeFullLines();
       }
    };
    
    // gets the number of frames per row corresponding to the level
    private int getFramesPerLevel() {
        // Past the end of the table the delay stays at 3 frames, the value of the last entry.
        if((level.getValue() - 1) >= framesPerRow.length) return 3;
        return framesPerRow[level.getValue() - 1]; 
    }
    
    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("PelneLin");
        primaryStage.setResizable(false);

        Group root = new Group();
        
        // outline box around the grid
        Rectangle leftBox = new Rectangle(14, 14, 316, 616);
        leftBox.setFill(Color.TRANSPARENT);
        leftBox.setStrokeWidth(4);
        leftBox.setStroke(Color.BLACK);
        
        // upper infobox
        Rectangle rightUpperBox = new Rectangle(348, 14, 316, 316);
        rightUpperBox.setFill(Color.TRANSPARENT);
        rightUpperBox.setStrokeWidth(4);
        rightUpperBox.setStroke(Color.BLACK);
        
        // lower infobox
        Rectangle rightLowerBox = new Rectangle(348, 344, 316, 286);
        rightLowerBox.setFill(Color.TRANSPARENT);
        rightLowerBox.setStrokeWidth(4);
        rightLowerBox.setStroke(Color.BLACK);
        
        // white strip covering the area above the grid
        Rectangle cover = new Rectangle(0, 0, 345, 12);
        cover.setFill(Color.WHITE);
        
        // initialize the menu texts and groups
        initializeTextAndMenus();
        
        // blur the background if gameover or gamepaused
        gridGroup.effectProperty().bind(Bindings.when(
                    gameOver.or(gamePaused)).then(new GaussianBlur()).otherwise((GaussianBlur) null));
        
        // background sound
        backgroundSound = new MediaPlayer(new Media(PelneLin.class.getResource(MEDIA_DIR + "music_a_fast.wav").toString()));
        backgroundSound.setCycleCount(MediaPlayer.INDEFINITE);
        backgroundSound.play();
        
        // misc sound effect
        soundMap.put("rotate", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "dew.wav").toString()));
        soundMap.put("dropDown", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "ph.wav").toString()));
        soundMap.put("rowExplosion", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "didididi.wav").toString()));
        soundMap.put("move", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "did.wav").toString()));
        soundMap.put("pause", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "pause.wav").toString()));
        soundMap.put("gameOver", new AudioClip(PelneLin.class.getResource(MEDIA_DIR + "applaus.wav").toString()));
        
        // moving tetromino
        tetrominoGroup = new Group();
        
        // look out for the next tetromino
        lookOutGroup = new Group();
        // Moves the preview piece from the spawn column into the upper info box.
        lookOutGroup.setTranslateX(340);
        lookOutGroup.setTranslateY(200);
        
        // blur the tetrominos if gameover or paused
        tetrominoGroup.effectProperty().bind(Bindings.when(
                    gameOver.or(gamePaused)).then(new GaussianBlur()).otherwise((GaussianBlur) null));
        
        tetrominos = new ArrayList<>(Arrays.asList(Tetromino.Shape.values()));        
        // Pieces are built before the grid rows exist. The constructor's translate(4, 0) hits an
        // index exception on the empty list, translate catches it, and the piece still spawns at
        // column 4.
        addRandomizedTetrominos();
        tetrominoGroup.getChildren().add(upcomingTetrominos.get(0));
        lookOutGroup.getChildren().add(upcomingTetrominos.get(1));
        
        // blur the next tetromino preview if gameover or paused
        lookOutGroup.effectProperty().bind(Bindings.when(
                    gameOver.or(gamePaused)).then(new GaussianBlur()).otherwise((GaussianBlur) null));
        
        // initialize the game grid
        for(int i = 0; i < GRID_HEIGHT; i++)
            grid.add(new Tetromino.Square[GRID_WIDTH]);
       
        // main information textbox
        Label information = new Label();
        information.setFont(new Font(24));
        information.setTextFill(Color.BLACK);
        // Bound, so the label follows every change to score, lines and level without an explicit
        // refresh.
        information.textProperty().bind(Bindings.format(
                "Score: %s\nLines: %s\nLevel: %s\n\nNext stone:",
                score, lines, level));
        information.setTranslateX(358);
        information.setTranslateY(24);
        
        // controls textbox
        Label controlInformation = new Label();
        controlInformation.setFont(new Font(18));
        controlInformation.setTextFill(Color.BLACK);
        controlInformation.textProperty().set(
                "Controls:\n"
                + "  Left/Right:\tmove left/right\n"  
                + "  Up/Space:\trotate\n"
                + "  Enter:\t\tdrop down\n"
                + "  Escape:\t\tpause\n");
        controlInformation.setTranslateX(358);
        controlInformation.setTranslateY(358);
        
        // add everything to the scene
        scene = new Scene(new Group(leftBox,
                    rightUpperBox, rightLowerBox, gridGroup,
                    tetrominoGroup, information, lookOutGroup,
                    controlInformation, cover, menuContainer,
                    gameOverGroup, pausedGroup),
                WINDOW_WIDTH, WINDOW_HEIGHT);

        // keyboard event handler
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // The active piece is fetched once, and each key test below is independent;
                // movement keys work only while the game is neither over nor paused.
                Tetromino t = (Tetromino) tetrominoGroup.getChildren().get(0);
                
                if(event.getCode() == KeyCode.RIGHT && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("move").play();
                    t.translate(1, 0);
                }
                if(event.getCode() == KeyCode.LEFT && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("move").play();
                    t.translate(-1, 0);
                }
                if(event.getCode() == KeyCode.SPACE && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("rotate").play();
                    t.rotate();
                }
                if(event.getCode() == KeyCode.UP && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("rotate").play();
                    t.rotate();
                }
                if(event.getCode() == KeyCode.DOWN && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("move").play();
                    t.translate(0,1);
                }
                if(event.getCode() == KeyCode.ENTER && !gameOver.getValue() && !gamePaused.getValue()) {
                    soundMap.get("dropDown").play();
                    t.dropDown();
                }
                // N only works after a game over; Escape toggles pause at any time except after a
                // game over.
                if(event.getCode() == KeyCode.N && gameOver.getValue()) {
                    gameRestart();
                }
                if(event.getCode() == KeyCode.ESCAPE && !gameOver.getValue()) {
                    soundMap.get("pause").play();
                    pauseGame();
                }
            }
        });
        
        // initialize the game and play
        gameTimeline.setCycleCount(Timeline.INDEFINITE);
        // With indefinite cycles and a single key frame at 17 ms, frameHandler runs once per
        // cycle.
        gameTimeline.getKeyFrames().add(0, new KeyFrame(Duration.millis(17),
                frameHandler));
        gameTimeline.play();
        
        primaryStage.setScene(scene);
        primaryStage.show();
    }
    
    /**
     * Must run before the scene is built in start, because it creates menuContainer, gameOverGroup
     * and pausedGroup, which the scene includes.
     */
    private void initializeTextAndMenus() {
        this.menuContainer = new Rectangle(189, 172, 300, 300);
        menuContainer.setFill(Color.WHITE);
        menuContainer.setStroke(Color.BLACK);
        menuContainer.setVisible(false);
        
        // game over menu text
        Label goInformation = new Label();
        goInformation.setFont(new Font(24));
        goInformation.setTextFill(Color.BLACK);
        goInformation.textProperty().bind(Bindings.format(
                "Game Over!\n\nResults:\n\tScore: %s\n\tLines: %s\n\tLevel: %s\n\npress \"n\" to restart!",
                score, lines, level));
        goInformation.setTranslateX(204);
        goInformation.setTranslateY(187);
        
        // paused menu title
        Label pauseTitle = new Label();
        pauseTitle.setFont(new Font(24));
        pauseTitle.setTextFill(Color.BLACK);
        pauseTitle.setText("game paused");
        pauseTitle.setTranslateX(189);
        pauseTitle.setTranslateY(272);
        pauseTitle.setMinWidth(300);
        pauseTitle.setAlignment(Pos.CENTER);
        
        // paused menu subtitle
        Label pauseSubTitle = new Label();
        pauseSubTitle.setFont(new Font(16));
        pauseSubTitle.setTextFill(Color.BLACK);
        pauseSubTitle.setText("to unpause press escape");
        pauseSubTitle.setTranslateX(189);
        pauseSubTitle.setTranslateY(337);
        pauseSubTitle.setMinWidth(300);
        pauseSubTitle.setAlignment(Pos.CENTER);
        
        // menu positioning
        pausedGroup = new Group();
        pausedGroup.getChildren().add(pauseTitle);
        pausedGroup.getChildren().add(pauseSubTitle);
        pausedGroup.setVisible(false);
        
        gameOverGroup = new Group();
        gameOverGroup.getChildren().add(goInformation);
        gameOverGroup.setVisible(false);
    }
    
    /**
     * Toggles between pause and play; stopping the timeline freezes piece movement, and the flag
     * blocks the movement keys.
     */
    private void pauseGame() {
        if(!gamePaused.getValue()) {
            gamePaused.set(true);
            gameTimeline.stop();
            pausedGroup.setVisible(true);
            menuContainer.setVisible(true);
        } else {
            gamePaused.set(false);
            gameTimeline.play();
            pausedGroup.setVisible(false);
            menuContainer.setVisible(false);
        }
    }
    
    /**
     * Only the board, flags and counters are reset. The level returns to 1 through its binding on
     * lines, and the active piece and queue are kept.
     */
    private void gameRestart() {
        grid.clear();
        for(int i = 0; i < GRID_HEIGHT; i++)
            grid.add(new Tetromino.Square[GRID_WIDTH]);
        gameTimeline.play();
        gridGroup.getChildren().clear();
        gameOver.set(false);
        menuContainer.setVisible(false);
        gameOverGroup.setVisible(false);
        score.set(INITIAL_SCORE);
        lines.set(INITIAL_LINES);
    }
    
    /**
     * The timeline stops and input is restricted to N until gameRestart runs.
     */
    private void gameOver() {
        soundMap.get("gameOver").play();
        gameOver.set(true);
        menuContainer.setVisible(true);
        gameOverGroup.setVisible(true);
        gameTimeline.stop();
    }
    
    public void setSquare(Tetromino.Square square, int r, int c) {
        // The square is added to the scene before the grid write, so it stays visible even if the
        // write fails; on failure an empty row is inserted at index r and the square is not
        // stored.
        gridGroup.getChildren().add(square);
        try {
            grid.get(r)[c] = square;
        } catch(Exception e) {
            grid.add(r, new Tetromino.Square[GRID_WIDTH]);
        }
    }

    public static void main(String[] args) {
        launch(args);
    }

    // removes the full lines
    public void removeFullLines() {
        // Counts the rows cleared in this pass and picks the score bonus below.
        int multiple = 0;
        for(int i = 0; i < grid.size(); i++) {
            Tetromino.Square[] array = grid.get(i);
            boolean full = true;
            for(int j = 0; j < GRID_WIDTH; j++) {
                // Only the first GRID_WIDTH cells are tested, and a single null marks the row as
                // not full.
                if(array[j] == null) full = false;
            }
            // Cleared squares are only made transparent; they stay in gridGroup but are no longer
            // referenced by the grid.
            if(full) {
                for(Tetromino.Square s : grid.get(i)) {
                    s.setFill(Color.TRANSPARENT);
                    s.setStroke(Color.TRANSPARENT);
                }
                // Every row above moves down one index, and its squares move down one cell (30
                // pixels) on screen, so the grid and the display stay in step.
                for(int j = i; j < grid.size() - 1; j++) {
                    grid.set(j, grid.get(j + 1));
                    for(Tetromino.Square s : grid.get(j + 1))
                        if(s != null) s.setTranslateY(s.getTranslateY() + Tetromino.SQUARE_SIZE);
                }
                // The top index gets a fresh empty row, which keeps the list at the same size.
                grid.set(grid.size() - 1, new Tetromino.Square[GRID_WIDTH]);
                multiple++;
                // A new row has just moved into index i, so it must be checked again; without
                // this, two full rows stacked together would clear only one.
                i--;
            }
        }
        if(multiple > 0) soundMap.get("rowExplosion").play();
        // Lines are updated before the bonus is computed, so the bonus uses the new level: with 9
        // lines, clearing 2 rows gives 11 lines, level 2 and a bonus of 100 * 2 = 200.
        lines.set(lines.get() + multiple);
        
        // add points for multiline clearings
        int scoreBonus = 0;
        // Counts other than 1 to 4, including 0, match no case and add nothing.
        switch(multiple) {
            case 1:
                scoreBonus = 40 * level.get();
                break;
            case 2:
               scoreBonus = 100 * level.get();
               break;
            case 3:
                scoreBonus = 300 * level.get();
                break;
            case 4:
                scoreBonus = 1200 * level.get();
                break;
        }
        score.set(score.get() + scoreBonus);
    }
    
    // shuffle the shape bag and add a tetromino of each shape to the upcoming list
    private void addRandomizedTetrominos() {
        // Because the bag holds each shape once, every group of seven queued pieces contains each
        // shape exactly once.
        Collections.shuffle(tetrominos);
        for(Tetromino.Shape s : tetrominos) {
            upcomingTetrominos.add(new Tetromino(this, s));
        }
    }
}
