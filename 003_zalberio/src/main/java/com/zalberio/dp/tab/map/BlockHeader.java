/*
 * One entry of an index block: an integer bounding rectangle followed by a 32-bit int, read and
 * written in that order. The feature-set walker reuses one instance for every entry it reads.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.util.IntRect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class BlockHeader {

    private IntRect bounds = new IntRect();
    private int count = 0;
    /**
     * The walker multiplies this by a block's record count to get the reader position at which it
     * stops reading headers.
     */
    static final int ENTRIES_PER_BLOCK = 20;

    BlockHeader() {
    }

    BlockHeader(IntRect bounds, int count) {
        set(bounds, count);
    }

    void read(DataInput input) throws IOException {
        this.bounds.read(input);
        this.count = input.readInt();
    }

    void write(DataOutput output) throws IOException {

        this.bounds.write(output);
        output.writeInt(this.count);

    }

    void set(IntRect bounds, int count) {
        this.bounds.set(bounds);
        this.count = count;
    }


    /**
     * Returns the held rectangle itself, so a later read or set changes what the caller sees.
     */
    IntRect getBounds() {
        return this.bounds;
    }


    void setBounds(IntRect bounds) {
        this.bounds.set(bounds);
    }


    void expandBounds(IntRect bounds) {
        this.bounds.merge(bounds);
    }


    int getCount() {
        return this.count;
    }


    void setCount(int count) {
        this.count = count;
    }
}
