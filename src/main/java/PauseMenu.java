import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The score board: one table of best values for each name of {@code getMenuLabels()[0]}, kept in
 * the record "h" and shown as a page of the framework.
 */
public final class PauseMenu {
    /**
     * Each table keeps its ROWS best values in descending order, best first.
     */
    private static final int ROWS = 5;
    private static final String RECORD = "h";
    private final int[][] tables;
    private Menu page;

    PauseMenu() {
        // One table for each label in getMenuLabels()[0]. Every row is 0 until the record fills
        // it.
        tables = new int[AppHolder.getInstance().getMenuLabels()[0].length][ROWS];
        byte[] data = Platform.loadData(RECORD);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // A record with more tables than labels is cut to tables.length. One with fewer
                // tables, a negative count or a short body leaves the remaining rows at 0, and
                // values already read are kept.
                int count = Math.min(in.readInt(), tables.length);
                for (int t = 0; t < count; t++) {
                    for (int r = 0; r < ROWS; r++) {
                        tables[t][r] = in.readInt();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: the table count, then ROWS ints for each table in order. The constructor
            // reads the record back in this layout.
            out.writeInt(tables.length);
            for (int t = 0; t < tables.length; t++) {
                for (int r = 0; r < ROWS; r++) {
                    out.writeInt(tables[t][r]);
                }
            }
        } catch (IOException e) {
        }
        Platform.saveData(RECORD, bytes.toByteArray());
    }

    /** Enters the values into a table (-1: the last one), which keeps its best values. */
    public void submit(int table, int[] values, String[] names) {
        // A negative index selects the last table. Any other index outside the tables throws.
        int[] rows = tables[table < 0 ? tables.length - 1 : table];
        for (int v = 0; v < values.length; v++) {
            int value = values[v];
            // The value bubbles down the rows. A value that beats row r takes its place and
            // carries the old value on, and the last row's value falls off. For example,
            // {9,5,3,0,0} with 6 becomes {9,6,5,3,0}. Ties go below, and values of 0 or less never
            // enter.
            for (int r = 0; r < ROWS; r++) {
                if (value > rows[r]) {
                    int moved = rows[r];
                    rows[r] = value;
                    value = moved;
                }
            }
        }
        // Written on every submit, even when no row changed.
        save();
    }

    /** The best {@code n} values of a table, 0 where it is empty. */
    public int[] getScores(int table, int n) {
        int[] best = new int[n];
        // An n above ROWS pads the result with zeros.
        System.arraycopy(tables[table], 0, best, 0, Math.min(n, ROWS));
        return best;
    }

    public void reset() {
        for (int t = 0; t < tables.length; t++) {
            // Every table becomes a fresh zero row, and those zeros are then written to the
            // record.
            tables[t] = new int[ROWS];
        }
        save();
    }

    /** Builds the board's page, table {@code first} on top. */
    public void open(int first) {
        AppHolder app = AppHolder.getInstance();
        String[] labels = app.getMenuLabels()[0];
        page = app.createPage();
        // Each table takes two items, at 2k and 2k+1.
        page.init(1, 2 * tables.length, 1);
        for (int k = 0; k < tables.length; k++) {
            // The order wraps around. With 3 tables and first 2, the tables show as 2, 0, 1. A
            // negative first would give a negative index.
            int t = (first + k) % tables.length;
            StringBuffer text = new StringBuffer(labels[t]);
            for (int r = 0; r < ROWS; r++) {
                // A row of 0 or less shows "-" instead of a number.
                text.append('\n').append(r + 1).append(".  ").append(tables[t][r] > 0 ? app.describeInt(tables[t][r]) : "-");
            }
            page.setItem(2 * k, 6, null, null, -1);
            page.setItem(2 * k + 1, 1, text.toString(), null, -1);
        }
        page.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        page.setAnchor(5, 1);
        page.layout();
    }

    public void onKey(int key, int type) {
        page.onKey(key, type);
    }

    /** 1 once the user leaves the board with a softkey, else 0. */
    public int update(int delta) {
        int[] command = page.update(delta);
        // Only a command whose first entry is 0 counts as leaving.
        return command != null && command[0] == 0 ? 1 : 0;
    }

    public void draw(Graphics g) {
        page.draw(g, 0, 0);
    }
}
