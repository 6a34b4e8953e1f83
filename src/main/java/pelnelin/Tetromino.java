package pelnelin;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class Tetromino extends Group {

    public static final int SQUARE_SIZE = 30; // size of one block
    /**
     * Space left above and below the grid in the window, (644 - 20 * 30) / 2 = 22 pixels.
     */
    public static final int OFFSET = (PelneLin.WINDOW_HEIGHT - (PelneLin.GRID_HEIGHT * SQUARE_SIZE)) / 2;
    public final Shape shape;
    /**
     * A per-piece copy of the shape offsets, so rotating one piece never changes the shared enum
     * arrays.
     */
    public final int[][] coords; // coords of all 4 blocks

    // block offsets relative to the tetromino position, x to the right and y downwards
    public static enum Shape {
        Z(new int[][] 
        {{1, 0}, {0, 0}, {0, -1}, {-1, -1}}, Color.RED),
        S(new int[][] 
        {{1, 0}, {0, 0}, {0, 1}, {-1, 1}}, Color.GREEN),
        I(new int[][] 
        {{1, 0}, {0, 0}, {-1, 0}, {-2, 0}}, Color.TURQUOISE),
        T(new int[][] 
        {{1, 0}, {0, 0}, {-1, 0}, {0, -1}}, Color.PINK),
        O(new int[][] 
        {{0, 0}, {1, 0}, {0, 1}, {1, 1}}, Color.YELLOW),
        L(new int[][] 
        {{1, -1}, {1, 0}, {0, 0}, {-1, 0}}, Color.ORANGE),
        J(new int[][]
        {{-1, -1}, {-1, 0}, {0, 0}, {1, 0}}, Color.BLUE);
        
        public final int[][] coords;
        public final Color color;
        
        Shape(int[][] coords, Color color) {
            this.coords = coords;
            this.color = color;
        }
    }
    
    public static class Square extends Rectangle {        
        public Square() {
            this.setWidth(SQUARE_SIZE);
            this.setHeight(SQUARE_SIZE);
            this.setFill(Color.TRANSPARENT);
            this.setStroke(Color.TRANSPARENT);
            this.setStrokeWidth(4);
        }

        public void setShape(Shape shape) {
            if (shape == null) {
                this.setFill(Color.TRANSPARENT);
                this.setStroke(Color.TRANSPARENT);
                return;
            }
            this.setFill(shape.color);
            this.setStroke(Color.BLACK);
        }
    }

    public final Point position = new Point(0, 0);
    public final List<Square> squares = new ArrayList<Square>() {
        {
            add(new Square());
            add(new Square());
            add(new Square());
            add(new Square());
        }
    };
    private final PelneLin game;

    public Tetromino(PelneLin game, Shape shape) {
        this.shape = shape;
        // Copied row by row because the shape arrays are shared by every piece of that shape.
        coords = new int[shape.coords.length][shape.coords[0].length];
        for (int i = 0; i < shape.coords.length; i++) {
            System.arraycopy(shape.coords[i], 0, coords[i], 0,
                    shape.coords[i].length);
        }

        this.game = game;
        // Starts the piece at column 4 on the top row; this also calls update so the squares get
        // their color and place.
        translate(4, 0);
        getChildren().addAll(squares);
    }

    private Shape getRandomShape() {
        Random r = new Random();
        Shape[] tetrominoes = Shape.values();
        // The index is always 1 or higher, so the first shape, Z, is never returned.
        return tetrominoes[Math.abs(r.nextInt()) % (tetrominoes.length - 1) + 1];
    }

    // rotates the tetromino
    public Point rotate() {
        // The O shape looks the same after rotation, so it is left unchanged.
        if (shape == Shape.O)
            return position;
        // the wall kick is worked out first, so the grid check below tests the kicked cells
        int kick = 0;
        for (int i = 0; i < 4; i++) {
            int nx = position.x + kick - getCoords(i).y;
            if(nx < 0) kick++;
            else if(nx > (PelneLin.GRID_WIDTH - 1)) kick--;
        }
        for (int i = 0; i < 4; i++) {
            Point p = getCoords(i); // local
            // A quarter turn maps offset (x, y) to (-y, x); col and row are the target cell.
            int col = position.x + kick - p.y;
            int row = (position.y + p.x);
            try {
                if (game.grid.get((19 - row))[col] != null) {
                    return position;
                }
            } catch (Exception e) {
                // a block below the bottom of the grid blocks the rotation,
                // blocks above the top or beside the grid are ignored
                if ((19 - row) < 0)
                    return position;
            }
        }
        for (int i = 0; i < 4; i++) {
            Point p = getCoords(i); // local
            // Each square out of the side shifts the piece one column, applied before the next
            // square is checked, the same kick as worked out above.
            int nx = position.x - p.y;  // new x 
            if(nx < 0) // if x is out of the grid, move tetromino right
            {
                position.translate(1,0);
            }
            else if(nx > (PelneLin.GRID_WIDTH - 1)) // if x is out of the grid, move to the left
            {
                position.translate(-1, 0);
            }
            setCoords(i, new Point(-p.y, p.x));
        }
        update();
        return position;
    }

    public void update() {
        for (int i = 0; i < 4; i++) {
            Square s = squares.get(i);
            Point p = getCoords(i);
            s.setShape(shape);
            s.setX(p.x * SQUARE_SIZE);
            s.setY(p.y * SQUARE_SIZE);
        }
        // Grid position becomes pixels: column 4 gives 4 * 30 + 22 = 142.
        setTranslateX((position.x * SQUARE_SIZE) + OFFSET);
        setTranslateY((position.y * SQUARE_SIZE) + OFFSET);
    }
    
    public Point getPosition() {
        return position;
    }
    
    /**
     * Returns a copy, so changing the point does not change the piece.
     */
    public Point getCoords(int i) {
        return new Point(coords[i][0], coords[i][1]);
    }

    public void setCoords(int i, Point c) {
        coords[i][0] = c.x;
        coords[i][1] = c.y;
    }
    
    public final boolean translate(int x, int y) {
        for (int i = 0; i < 4; i++) {
            Point p = getCoords(i);
            int col = position.x + p.x + x;
            int row = position.y + p.y + y;
            // Columns 0 to 9 are the only ones inside the grid.
            if(col < 0 || col > 9) { // border check
                return false;
            }
            // Row 19 is the bottom row; rows above the top, below 0, are allowed and skip the grid
            // check.
            if(row > 19) { // bottom check
                return false;
            }
            try {
                if (game.grid.get((19 - row))[col] != null) { // grid block check
                    return false;
                }
            } catch (Exception e) {
            }
        }
        // The move happens only when all four squares passed every check.
        position.translate(x, y);
        update();
        return true;
    }
    
    /**
     * Moves down one row at a time until a move fails, leaving the piece resting for the next tick
     * to lock it.
     */
    public void dropDown() {
        while(translate(0, 1));
    }
}
