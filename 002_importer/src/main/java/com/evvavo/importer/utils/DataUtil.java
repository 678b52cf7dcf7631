/*
 * Pads rows of string cells into new arrays and leaves the given rows unchanged.
 */
package com.evvavo.importer.utils;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {

    /**
     * Gives every row at least length cells; missing and null cells become "".
     */
    public List<String[]> guaranteeLength(List<String[]> rows, int length) {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] row : rows) {
            // Math.max keeps longer rows whole. With length 3, a row of five cells stays five long
            // and a row of one cell grows to three.
            String[] fullRow = new String[Math.max(length, row.length)];
            for (int i = 0; i < fullRow.length; i++) {
                fullRow[i] = ((i < row.length) && (row[i] != null)) ? row[i] : "";
            }
            result.add(fullRow);
        }
        return result;
    }

}
