package com.pritatix.model;

/**
 * A grid section header: the first position it covers and how many items it holds.
 */
public class HeaderData {

    private final int refPosition;
    private int count;
    private boolean merged;

    public HeaderData(int refPosition) {
        this.refPosition = refPosition;
    }

    public int getRefPosition() {
        return refPosition;
    }

    public int getCount() {
        return count;
    }

    public void incrementCount() {
        count++;
    }

    public void merge(HeaderData other) {
        count += other.count;
        merged = true;
    }

    public boolean isMerged() {
        return merged;
    }
}
