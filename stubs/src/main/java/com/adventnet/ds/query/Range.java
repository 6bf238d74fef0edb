/* Stand-in for the host framework's row window: a 1-based start index and a row count. */
package com.adventnet.ds.query;

public class Range {
    final int start;
    final int count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
