/*
 * A fixed-size grid of byte cells, stored row by row and addressed as x then y. It can render
 * itself as text, one line per row.
 */
package matrix;

import java.lang.reflect.Array;

public final class BitMatrix {
    public final int height;
    public final byte[][] rows;
    public final int width;

    public BitMatrix(int width, int height) {
        // Array.newInstance with (height, width) yields byte[height][width], every cell zero, so
        // rows is indexed [y][x].
        this.rows = (byte[][]) Array.newInstance(Byte.TYPE, height, width);
        this.width = width;
        this.height = height;
    }

    public final void setCell(int x, int y, int value) {
        this.rows[y][x] = (byte) value;
    }
    /**
     * Row-major lookup: x is the column, y is the row, the reverse of the array index order.
     */
    public final byte getCell(int x, int y) {
        return this.rows[y][x];
    }

    @Override // java.lang.Object
    public final String toString() {
        // The capacity is only a hint for the builder; appending past it still works.
        StringBuilder sb = new StringBuilder(((this.width * 2) * this.height) + 2);
        int i = 0;
        while (true) {
            int rowCount = this.height;
            if (i < rowCount) {
                byte[] row = this.rows[i];
                for (int column = 0; column < this.width; column++) {
                    // Cell 0 prints " 0" and cell 1 prints " 1"; any other value prints two spaces
                    // so the columns stay aligned. A width-2 row holding 0 and 1 gives " 0 1\n".
                    int cell = row[column];
                    if (cell == 0) {
                        sb.append(" 0");
                    } else if (cell != 1) {
                        sb.append("  ");
                    } else {
                        sb.append(" 1");
                    }
                }
                sb.append('\n');
                i++;
            } else {
                return sb.toString();
            }
        }
    }
}
