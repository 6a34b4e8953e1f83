/*
 * Plays a live game on the JavaFX application thread: each test builds a fresh game on a new
 * stage, reads the scene's children by index and sends key events straight to the scene's key
 * handler. Every touch of game state goes through fx, which runs a callable via Platform.runLater
 * and waits up to ten seconds for its result, rethrowing what it threw. await polls a condition
 * that way every 20 ms, so timeline ticks can run between polls. Tests that must not be disturbed
 * by a tick keep all their steps inside one fx call.
 */
package pelnelin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// plays the game as it runs: the real window, timeline and key handler
class PelneLinTest {

    private PelneLin game;
    private Stage stage;

    @BeforeAll
    static void startFx() {
        // Starts the toolkit once for the class; turning off implicit exit keeps it alive when
        // each test closes its only stage, so later runLater calls still run.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startGame() throws Exception {
        // A Stage may only be built and shown on the FX thread, so start runs inside fx.
        fx(() -> {
            game = new PelneLin();
            stage = new Stage();
            game.start(stage);
        });
    }

    @AfterEach
    void stopGame() throws Exception {
        fx(() -> {
            // Stopping the timeline keeps it from ticking against a game whose stage is closed.
            game.gameTimeline.stop();
            stage.close();
        });
    }

    // scene root children, in the order start adds them
    private Node child(int i) {
        // The tests read index 4 as the group holding the piece in play, 5 as the info label, 6 as
        // the preview group, 9 and 11 as nodes shown while paused, and 10 as the game-over group.
        return stage.getScene().getRoot().getChildrenUnmodifiable().get(i);
    }

    private Tetromino inPlay() {
        return (Tetromino) ((Group) child(4)).getChildren().get(0);
    }

    private Tetromino preview() {
        return (Tetromino) ((Group) child(6)).getChildren().get(0);
    }

    private String info() {
        return ((Label) child(5)).getText();
    }

    private void press(KeyCode code) {
        // Calling the handler directly needs no focus and runs it at once on the calling thread,
        // which must be the FX thread.
        stage.getScene().getOnKeyPressed().handle(
                new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    private static int minCol(Tetromino t) {
        // A cell's board column is the piece's x plus the cell's x offset; minCol, maxCol and
        // bottomRow take the extreme over all four cells.
        return Arrays.stream(t.coords).mapToInt(p -> t.position.x + p[0]).min().getAsInt();
    }

    private static int maxCol(Tetromino t) {
        return Arrays.stream(t.coords).mapToInt(p -> t.position.x + p[0]).max().getAsInt();
    }

    private static int bottomRow(Tetromino t) {
        return Arrays.stream(t.coords).mapToInt(p -> t.position.y + p[1]).max().getAsInt();
    }

    /**
     * Grid row r is screen row 19 - r, so fillRows(2) fills screen rows 19 and 18, the bottom two.
     */
    private void fillRows(int rows) {
        for(int r = 0; r < rows; r++)
            for(int c = 0; c < PelneLin.GRID_WIDTH; c++)
                game.setSquare(new Tetromino.Square(), r, c);
    }

    private int filledCells() {
        int n = 0;
        for(Tetromino.Square[] row : game.grid)
            for(Tetromino.Square s : row) if(s != null) n++;
        return n;
    }

    private void endGame() throws Exception {
        // drop the piece, and block the cell (4, 0) that every new piece takes
        fx(() -> {
            press(KeyCode.ENTER);
            // Grid row 19 is screen row 0. Both steps share one fx call, so no tick can spawn a
            // piece between them.
            game.setSquare(new Tetromino.Square(), 19, 4);
        });
        await(() -> child(10).isVisible());
    }

    /**
     * Errors, such as a failed assertion, are rethrown as they are, so a test fails with its own
     * message. Other causes are rethrown as Exception, and a run past ten seconds throws
     * TimeoutException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch(Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch(ExecutionException e) {
            if(e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    private static void fx(Runnable run) throws Exception {
        // Block lambdas with no result resolve here and are wrapped to return null.
        fx(() -> { run.run(); return null; });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from the first poll; each poll is a separate fx call.
        long end = System.currentTimeMillis() + 10000;
        while(!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void startShowsWindowBoardAndPieces() throws Exception {
        fx(() -> {
            assertTrue(stage.isShowing());
            assertEquals("PelneLin", stage.getTitle());
            assertEquals(678, stage.getScene().getWidth());
            assertEquals(644, stage.getScene().getHeight());
            // The starting state: nothing scored, level 1.
            assertEquals("Score: 0\nLines: 0\nLevel: 1\n\nNext stone:", info());
            assertNotNull(inPlay());
            assertNotNull(preview());
        });
    }

    @Test
    void piecesFallLandLockAndThePreviewComesNext() throws Exception {
        Tetromino first = fx(this::inPlay);
        int y = fx(() -> first.position.y);
        // Waiting for a one-row fall shows the timeline is moving the piece.
        await(() -> first.position.y == y + 1);
        Tetromino next = fx(this::preview);
        fx(() -> press(KeyCode.ENTER));
        // After ENTER locks the piece, the former preview becomes the piece in play.
        await(() -> inPlay() == next);
        fx(() -> {
            // Only the locked piece's four squares are in the grid, each stored at grid row 19
            // minus its screen row.
            assertEquals(4, filledCells());
            for(int[] p : first.coords)
                assertNotNull(game.grid.get(19 - (first.position.y + p[1]))[first.position.x + p[0]]);
            assertNotSame(next, preview());
        });
    }

    @Test
    void leftAndRightMoveOneColumnUpToTheWalls() throws Exception {
        fx(() -> {
            Tetromino t = inPlay();
            int x = t.position.x;
            press(KeyCode.LEFT);
            assertEquals(x - 1, t.position.x);
            press(KeyCode.RIGHT);
            press(KeyCode.RIGHT);
            assertEquals(x + 1, t.position.x);
            // Ten presses are more than the ten columns allow, so the piece must stop at the wall.
            for(int i = 0; i < 10; i++) press(KeyCode.LEFT);
            assertEquals(0, minCol(t));
            for(int i = 0; i < 10; i++) press(KeyCode.RIGHT);
            assertEquals(9, maxCol(t));
        });
    }

    @Test
    void upAndSpaceRotateAQuarterTurn() throws Exception {
        fx(() -> {
            Tetromino t = inPlay();
            for(KeyCode key : new KeyCode[] {KeyCode.UP, KeyCode.SPACE}) {
                int[][] before = new int[4][];
                for(int i = 0; i < 4; i++) before[i] = t.coords[i].clone();
                press(key);
                for(int i = 0; i < 4; i++) {
                    // A quarter turn maps (x, y) to (-y, x); for example (1, 0) becomes (0, 1). O
                    // keeps its cells. The second key turns the result of the first.
                    int[] turned = t.shape == Tetromino.Shape.O ? before[i] : new int[] {-before[i][1], before[i][0]};
                    assertArrayEquals(turned, t.coords[i]);
                }
            }
        });
    }

    @Test
    void downMovesOneRow() throws Exception {
        fx(() -> {
            Tetromino t = inPlay();
            int y = t.position.y;
            press(KeyCode.DOWN);
            assertEquals(y + 1, t.position.y);
        });
    }

    @Test
    void enterDropsOntoTheStack() throws Exception {
        fx(() -> {
            // a stack on screen row 16, columns 1 to 9
            for(int c = 1; c < PelneLin.GRID_WIDTH; c++) game.setSquare(new Tetromino.Square(), 3, c);
            press(KeyCode.ENTER);
            // The stack's top is screen row 16, so the dropped piece's lowest cell rests on row
            // 15.
            assertEquals(15, bottomRow(inPlay()));
        });
    }

    @Test
    void fullRowClearsAndRowsAboveMoveDown() throws Exception {
        Tetromino.Square above = new Tetromino.Square();
        fx(() -> {
            // The bottom row is full and one square sits on screen row 0. No clear is called here,
            // so the test waits for the running game to clear it.
            fillRows(1);
            game.setSquare(above, 19, 0);
        });
        await(() -> info().startsWith("Score: 40\nLines: 1\nLevel: 1"));
        fx(() -> {
            // The square moved down one row, from grid row 19 to 18, that is from screen row 0 to
            // 1, where its translateY is 30.
            assertSame(above, game.grid.get(18)[0]);
            assertEquals(1, filledCells());
            assertEquals(30, above.getTranslateY());
        });
    }

    @Test
    void escapePausesAndResumes() throws Exception {
        Tetromino t = fx(this::inPlay);
        fx(() -> press(KeyCode.ESCAPE));
        // With the game paused, the LEFT press and the timeline must both leave the piece where it
        // is.
        int x = fx(() -> t.position.x), y = fx(() -> t.position.y);
        fx(() -> press(KeyCode.LEFT));
        Thread.sleep(1500); // longer than a row takes at level 1
        fx(() -> {
            assertTrue(child(11).isVisible());
            assertTrue(child(9).isVisible());
            assertEquals(x, t.position.x);
            assertEquals(y, t.position.y);
            press(KeyCode.ESCAPE);
            assertFalse(child(11).isVisible());
        });
        // Once resumed, the timeline moves the piece down again.
        await(() -> t.position.y > y);
    }

    @Test
    void gameOverWhenANewPieceMeetsTheStack() throws Exception {
        endGame();
        fx(() -> {
            assertTrue(child(9).isVisible());
            Label results = (Label) ((Group) child(10)).getChildren().get(0);
            assertTrue(results.getText().contains("Score: 0\n\tLines: 0\n\tLevel: 1"));
        });
    }

    @Test
    void nRestartsAfterGameOver() throws Exception {
        // A cleared line first gives the game a score and line count, so the checks after restart
        // show that both are reset.
        fx(() -> {
            fillRows(1);
            game.removeFullLines();
        });
        endGame();
        fx(() -> press(KeyCode.N));
        Tetromino t = fx(this::inPlay);
        int y = fx(() -> {
            assertFalse(child(10).isVisible());
            // The board is back to 20 empty rows, and DOWN moving the piece shows keys are handled
            // again.
            assertEquals(20, game.grid.size());
            assertEquals(0, filledCells());
            assertTrue(info().startsWith("Score: 0\nLines: 0\n"));
            int before = t.position.y;
            press(KeyCode.DOWN);
            assertEquals(before + 1, t.position.y);
            return t.position.y;
        });
        await(() -> t.position.y > y);
    }

    @Test
    void scoreTableTimesTheLevelAndLevelTwoAfterTenLines() throws Exception {
        fx(() -> {
            // 1, 2, 3 and 4 rows at once; the fourth reaches 10 lines, so level 2 counts for it
            int[] scores = {40, 140, 440, 440 + 1200 * 2};
            // Each pass fills rows from the bottom and clears them with removeFullLines directly,
            // without the timeline.
            for(int rows = 1; rows <= 4; rows++) {
                fillRows(rows);
                game.removeFullLines();
                assertTrue(info().startsWith("Score: " + scores[rows - 1] + "\n"), info());
            }
            assertTrue(info().startsWith("Score: 2840\nLines: 10\nLevel: 2"));
        });
    }

    @Test
    void rotationIsKickedInsideTheWallsAndRefusedByTheGridOrTheBottom() throws Exception {
        fx(() -> {
            // an upright I at column 0 or 9 turns flat inside the grid
            Tetromino left = new Tetromino(game, Tetromino.Shape.I);
            left.rotate();
            left.translate(-4, 5);
            left.rotate();
            assertEquals(0, minCol(left));
            assertEquals(3, maxCol(left));
            Tetromino right = new Tetromino(game, Tetromino.Shape.I);
            right.rotate();
            // The same at the right wall, which kicks it back to columns 6 to 9.
            right.translate(5, 5);
            right.rotate();
            assertEquals(6, minCol(right));
            assertEquals(9, maxCol(right));

            // a flat T on the bottom row would turn below it
            Tetromino bottom = new Tetromino(game, Tetromino.Shape.T);
            // On an empty grid the drop ends with position.y at 19, the bottom row, and the
            // refused turn leaves the coordinates as the shape defines them.
            bottom.dropDown();
            assertEquals(19, bottom.position.y);
            bottom.rotate();
            assertArrayEquals(Tetromino.Shape.T.coords, bottom.coords);

            // a T at (4, 5) would turn into the cell (4, 6)
            Tetromino blocked = new Tetromino(game, Tetromino.Shape.T);
            blocked.translate(0, 5);
            // Grid row 19 - 6 is screen row 6, the cell that the turned T would need.
            game.setSquare(new Tetromino.Square(), 19 - 6, 4);
            blocked.rotate();
            assertArrayEquals(Tetromino.Shape.T.coords, blocked.coords);
            // the kicked cells are checked too: a block at (3, 10) keeps an upright I at column 0
            Tetromino kicked = new Tetromino(game, Tetromino.Shape.I);
            kicked.rotate();
            kicked.translate(-4, 10);
            game.setSquare(new Tetromino.Square(), 19 - 10, 3);
            kicked.rotate();
            assertEquals(0, maxCol(kicked));

            Tetromino o = new Tetromino(game, Tetromino.Shape.O);
            o.rotate();
            assertArrayEquals(Tetromino.Shape.O.coords, o.coords);
        });
    }

    @Test
    void moveIsBlockedByAGridCell() throws Exception {
        fx(() -> {
            Tetromino o = new Tetromino(game, Tetromino.Shape.O);
            o.translate(0, 10);
            // The O sits at x 4, and moving it one column right would put a cell on (6, 11), so
            // translate returns false and x stays 4.
            game.setSquare(new Tetromino.Square(), 19 - 11, 6);
            assertFalse(o.translate(1, 0));
            assertEquals(4, o.position.x);
        });
    }
}
