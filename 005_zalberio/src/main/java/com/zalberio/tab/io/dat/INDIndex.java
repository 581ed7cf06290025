package com.zalberio.tab.io.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.CharSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.TABLog;
import com.zalberio.util.io.MIByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A B-tree index stored in an IND file.
 */
class INDIndex {

  /**
   * A byte comparator for index keys
   */
  private static final Comparator KEY_COMPARATOR = new INDKeyByteComparator();

  private MIByteBuffer m_buffer;
  private INDFile m_indFile;
  private CharSet m_charSet;
  private int m_firstBlockOffset; // the offset of the root of the index
  private short m_numKeysPerBlock;
  private short m_numLevels;
  private short m_keyLength;
  private INDBlock m_root = null;

  /**
   * Construct an INDIndex from an existing buffer.
   *
   * @param buffer the buffer to create the index from
   * @param indFile the INDFile the index will reside in
   * @param charSet the CharSet
   */
  INDIndex(MIByteBuffer buffer, INDFile indFile, CharSet charSet) {
    m_buffer = buffer;
    m_indFile = indFile;
    m_charSet = charSet;

    // The header fields are read in the same order writeIndex writes them: int offset, short key
    // count, one unsigned byte each for levels and key length, then 8 unread bytes.
    m_firstBlockOffset = buffer.getInt();
    m_numKeysPerBlock = buffer.getShort();
    // Levels and key length are stored as single unsigned bytes, so each is limited to 0..255.
    m_numLevels = (short) MIByteBuffer.unsignByte(buffer.get());
    m_keyLength = (short) MIByteBuffer.unsignByte(buffer.get());
    buffer.position(buffer.position() + 8);
    TABLog.getLog().trace("INDIndex...");
    TABLog.getLog().trace("FirstBlockOffset: " + m_firstBlockOffset);
    TABLog.getLog().trace("NumKeysPerBlock:  " + m_numKeysPerBlock);
    TABLog.getLog().trace("NumLevels:        " + m_numLevels);
    TABLog.getLog().trace("KeyLength:        " + m_keyLength);
  }

  /**
   * Construct a new INDIndex and write an empty root block to the buffer
   *
   * @param buffer the buffer for the new index
   * @param indFile the ind File this index will reside in
   * @param offset the offset the new index will reside at
   * @param numKeysPerBlock the maximum number of keys per block
   * @param keyLength the length of the KEY value
   * @param charSet the Character Set
   */
  INDIndex(MIByteBuffer buffer, INDFile indFile, int offset, short numKeysPerBlock, short keyLength, CharSet charSet) {
    m_buffer = buffer;
    m_indFile = indFile;
    m_charSet = charSet;

    m_firstBlockOffset = offset;
    m_numKeysPerBlock = numKeysPerBlock;
    m_numLevels = 1;
    m_keyLength = keyLength;

    INDBlock root = new INDBlock(m_buffer, m_firstBlockOffset, m_keyLength, m_numKeysPerBlock, this, null, m_numLevels,
        (short) 1, m_charSet);

    root.writeBlock();
  }

  boolean isValid() {
    // An offset of 0 marks an index with no root block, the same state remove leaves after
    // deleting the last root.
    return m_firstBlockOffset != 0;
  }

  /**
   * This method is called when a level has been added to the index
   *
   * @throws IOException
   */
  void addLevel()
      throws IOException {
    m_numLevels++;
    m_indFile.writeHeader();
  }

  /**
   * Returns the length of the key
   *
   * @return the key length
   */
  int getKeyLength() {
    return m_keyLength;
  }

  /**
   * This method is called when a level has been removed from the index
   *
   * @param newFirstBlockOffset the offset of the block that will be the new first block
   * @throws IOException
   */
  void removeLevel(int newFirstBlockOffset)
      throws IOException {
    m_numLevels--;
    m_firstBlockOffset = newFirstBlockOffset;
    m_indFile.writeHeader();
    // The cached root was built for the old root offset and level count, so it is dropped and
    // getRoot rebuilds it.
    m_root = null;
  }

  int getFirstUnusedOffset() {
    return m_indFile.getFirstUnusedOffset();
  }

  void deleteBlock(int blockOffset)
      throws IOException {
    m_indFile.deleteBlock(blockOffset);
  }

  /**
   * Writes the index header at the current buffer position
   *
   * @param outBuffer the MIByteBuffer to write to
   */
  void writeIndex(MIByteBuffer outBuffer) {
    outBuffer.putInt(m_firstBlockOffset);
    outBuffer.putShort(m_numKeysPerBlock);
    // Only the low byte of the level count and the key length is written, matching the unsigned
    // byte reads in the constructor.
    outBuffer.put((byte) m_numLevels);
    outBuffer.put((byte) m_keyLength);
    // Skips the same 8 bytes the reading constructor skips, keeping every index header the same
    // size.
    outBuffer.position(outBuffer.position() + 8);
  }

  /**
   * Query this index by key. Returns a list of count 0 or more containing Integer objects containing the ids which
   * match the key.
   */
  ArrayList queryByAttribute(Attribute keyStr, ColumnMetaData keyDefn) {
    INDKey key = new INDKey(keyStr, keyDefn, m_charSet);
    int offset = m_firstBlockOffset;
    ArrayList idVector = new ArrayList();
    int currentLevel = 0;
    INDBlock currBlock = new INDBlock(m_buffer, m_keyLength, m_numKeysPerBlock, m_charSet);
    INDKey currKey = new INDKey(m_keyLength, m_charSet);

    while (offset != 0) {
      currBlock.setOffset(offset);
      currBlock.readHeader();
      // An empty block has no keys to follow, so the search ends with whatever ids were found so
      // far.
      if (currBlock.getNumRecords() < 1) {
        break;
      }
      for (int i = 0; i < currBlock.getNumRecords(); i++) {
        currKey.read(m_buffer);
        // Non-leaf entries hold the smallest key of their child block, so the search follows the
        // last child whose first key is below the search key; the first entry is taken even when
        // it is not below, so there is always a child to descend into.
        int compare = INDKeyByteComparator.compareTo(currKey, key);
        if (currentLevel < m_numLevels - 1) {
          if (compare < 0 || i == 0) {
            offset = currKey.getNum();
          }
          // Stop scanning this block at the first key not below the search key, or at its last
          // entry, and descend into the child chosen so far.
          if (compare >= 0 || i == currBlock.getNumRecords() - 1) {
            currentLevel++;
            break;
          }
        }
        else {
          // Leaf keys are sorted, so equal keys may run on across the next-block links; ids are
          // gathered until the first key above the search key.
          if (compare == 0) {
            Integer v = new Integer(currKey.getNum());
            // A record id is reported only once even if it appears under more than one equal key.
            if (!idVector.contains(v)) {
              idVector.add(v);
            }
          }
          else if (compare > 0) {
            offset = 0; // break out of outer while
            break; // break out of for
          }
          if (i == currBlock.getNumRecords() - 1) {
            // The scan reaches the end of this leaf without passing the search key, so it
            // continues in the next leaf; an offset of 0 ends the outer loop.
            offset = currBlock.getNextBlockOffset();
          }
        }
      }
    }
    return idVector;
  }

  /**
   * Return the root block of the index
   *
   * @return the root block of the index
   */
  INDBlock getRoot() {
    // The root is read once and cached; removeLevel and the empty-root case in remove clear the
    // cache when the root block changes.
    if (m_root == null) {
      m_root = new INDBlock(m_buffer, m_firstBlockOffset, m_keyLength, m_numKeysPerBlock, this, null, m_numLevels,
          (short) 1, m_charSet);
      m_root.readHeader();
      m_root.readKeys();
    }
    return m_root;
  }

  /**
   * Find the leaf block containing the key.
   *
   * @param key the key to find
   * @return the block containing key
   */
  private INDBlock findLeaf(INDKey key) {
    INDBlock currBlock = traverseToBottom(key);
    while (currBlock != null) {
      for (int x = 0; x < currBlock.getNumRecords(); x++) {
        INDKey currKey = (INDKey) currBlock.getKeys().get(x);
        // Leaves are matched by the key's num, the record id, not by its bytes, so among equal
        // keys the leaf holding this exact entry is found.
        if (currKey.getNum() == key.getNum()) {
          // found it
          return currBlock;
        }
      }
      // The scan walks the leaf chain to the right from the leftmost candidate leaf, because
      // entries with equal bytes may span several leaves.
      currBlock = currBlock.getNextBlock();
      currBlock.readHeader();
      currBlock.readKeys();
    }
    // should never get here
    return currBlock;
  }

  /**
   * Remove a key from the index
   *
   * @param key the key to remove
   * @throws IOException
   */
  void remove(INDKey key)
      throws IOException {

    INDBlock block = findLeaf(key);
    int mid = block.getKeys().indexOf(key);
    if (mid == -1) {
      throw new IOException("Cannot find key: " + key);
    }

    // delete, adjust refs, and or rebalance
    // continue until no more mods need to be done or we reach the root

    // some state vars for this next do-while block
    INDBlock modBlock = null;
    int modPos = -1;
    byte[] modImage = null;

    // Deletion starts at the leaf, with level equal to m_numLevels, and climbs one level per pass
    // until nothing is left to change or the root is passed.
    int level = m_numLevels;
    while (level > 0) {

      // leave if nothing more is defined
      if (modBlock == null && block == null) {
        break;
      }

      // *** mod
      if (modBlock != null) {
        // A pending mod replaces the separator key that points at a block whose first key has
        // changed, so the parent keeps its smallest-key invariant.
        INDKey k = (INDKey) modBlock.getKeys().get(modPos);

        k.setBytes(modImage);
        modBlock.writeBlock();
        // When the changed separator is itself first in its block, the grandparent's separator
        // changes too, so the mod climbs one more level.
        if (modPos == 0 && level > 1) {
          // mod climb
          INDBlock parent = modBlock.getParent();
          parent.readHeader();
          parent.readKeys();
          k = parent.getKeyByNum(modBlock.getOffset());
          modPos = parent.getKeys().indexOf(k);
          modBlock = parent;
        }
        else {
          // leave the rest up to the block mods mechanism
          modBlock = null;
          modPos = -1;
          modImage = null;
        }
      }
      // *** mod

      if (block == null) {
        level--;
        continue;
      }

      block.getKeys().remove(mid);
      block.setNumRecords(block.getNumRecords() - 1);
      if (level == 1) {

        // leave: leave the rest up to the block mods mechanism
        block.writeBlock();
        level--;
        continue;
      }

      // An emptied non-root block is unlinked from both neighbours and deleted, and its entry in
      // the parent is removed on the next pass.
      if (block.getNumRecords() == 0){
        // remove this block
        INDBlock prev = block.getPreviousBlock();
        if (prev != null) {
          prev.readHeader();
          prev.readKeys();
          prev.setNextBlockOffset(block.getNextBlockOffset());
          prev.writeBlock();
        }
        INDBlock next = block.getNextBlock();
        if (next != null) {
          next.readHeader();
          next.readKeys();
          next.setPrevBlockOffset(block.getPrevBlockOffset());
          next.writeBlock();
        }

        // prep for upcoming step
        INDBlock parent = block.getParent();
        parent.readHeader();
        parent.readKeys();
        key = parent.getKeyByNum(block.getOffset());
        mid = parent.getKeys().indexOf(key);

        deleteBlock(block.getOffset());
        block = parent;
        level--;
        continue;
      }

      // Removing the first key changes the block's smallest key, so the parent separator is queued
      // to take the new first key's bytes.
      if (mid == 0 && block.getNumRecords() > 0) {
        modImage = ((INDKey) block.getKeys().get(0)).getBytes();
        modBlock = block.getParent();

        modBlock.readHeader();
        modBlock.readKeys();
        key = modBlock.getKeyByNum(block.getOffset());
        modPos = modBlock.getKeys().indexOf(key);
      }




      // ** special case 1
      if (block.getNumRecords() < ((m_numKeysPerBlock + 1) / 2)) {

        INDBlock rb = block.getNextBlock();
        if (rb == null) {

          INDBlock lb = block.getPreviousBlock();
          lb.readHeader();
          lb.readKeys();
          // The last block at its level has no right neighbour, so it is merged into its left
          // neighbour instead.
          if (lb.getNumRecords() <= m_numKeysPerBlock - block.getNumRecords()) {
            // YES -- concatenate and put new key on stack
            lb.getKeys().addAll(block.getKeys());
            lb.setNumRecords(lb.getNumRecords() + block.getNumRecords());
            lb.setNextBlockOffset(0);

            lb.writeBlock();

            INDBlock parent = block.getParent();
            parent.readHeader();
            parent.readKeys();
            key = parent.getKeyByNum(block.getOffset());
            mid = parent.getKeys().indexOf(key);

            deleteBlock(block.getOffset());
            block = parent;
          }
          else {
            // NO -- dead stop
            block.writeBlock();
            block = null;
            mid = -1;
          }

        }
        else {

          rb.readHeader();
          rb.readKeys();

          if (rb.getNumRecords() <= m_numKeysPerBlock - block.getNumRecords()) {
            // YES -- concatenate and put new key on stack
            block.getKeys().addAll(rb.getKeys());
            block.setNumRecords(block.getNumRecords() + rb.getNumRecords());
            block.setNextBlockOffset(rb.getNextBlockOffset());

            INDBlock rbrb = rb.getNextBlock();
            if (rbrb != null) {
              rbrb.readHeader();
              rbrb.readKeys();
              rbrb.setPrevBlockOffset(block.getOffset());
              rbrb.writeBlock();
            }

            // The right block's keys now live in this block, so its parent entry is removed on the
            // next pass, found by the right block's offset.
            deleteBlock(rb.getOffset());
            block.writeBlock();

            INDBlock newb = rb.getParent();
            newb.readHeader();
            newb.readKeys();
            key = newb.getKeyByNum(rb.getOffset());
            mid = newb.getKeys().indexOf(key);
            block = newb;
          }
          else {
            // NO -- dead stop
            block.writeBlock();
            block = null;
            mid = -1;
          }

        }


      }


      else {
        block.writeBlock();
        block = null;
        mid = -1;
      }

      level--;
    }

    // if the loop climbed too high, eliminate one level
    if (level == 0) {

      INDBlock root = getRoot();
      if (m_numLevels == 1) {
        // special deletion of root block
        if (root.getNumRecords() == 0) {
          // Removing the last key of a single-level index deletes the root and leaves the index
          // with 0 levels and offset 0.
          deleteBlock(root.getOffset());
          m_numLevels = 0;
          m_firstBlockOffset = 0;
          m_indFile.writeHeader();
          m_root = null;
        }
      }
      else {
        // A root with a single entry adds nothing, so its only child becomes the new root and the
        // tree loses one level.
        if (root.getNumRecords() == 1) {
          // delete the root block and make appropriate changes
          deleteBlock(m_firstBlockOffset);
          removeLevel(((INDKey) root.getKeys().get(0)).getNum());
        }
      }
    }
  }


  /**
   * Add the given value to the index
   *
   * @param key the INDKey containing the value to add
   * @throws IOException
   */
  void add(INDKey key)
      throws IOException {

    // special management of totally empty index
    if (m_numLevels == 0) {
      // An index emptied by remove has no root offset, so a new root is placed at the file's first
      // unused offset.
      if (m_firstBlockOffset <= 0) {
        m_firstBlockOffset = m_indFile.getFirstUnusedOffset();
      }
      addLevel();
    }

    INDBlock block = traverseToBottom(key);

    // run through the leaf to find the point of insertion
    int j = -1;
    OUTER:
    while (true) {
      for (int x = 0; x < block.getNumRecords(); x++) {
        // Finds the last key below the new key, so equal keys go after the keys already present.
        int compare = INDKeyByteComparator.compareTo((INDKey) block.getKeys().get(x), key);
        if (compare < 0) {
          j = x;
        }
        else {
          break OUTER; // break loop
        }
      }
      // possibly goto next block if next block is not null
      if (block.getNextBlockOffset() != 0) {
        // Every key in this leaf is below the new key, so the search moves on to the next leaf and
        // restarts the position count.
        block = block.getNextBlock();

        block.readHeader();
        block.readKeys();

        j = -1;
        continue OUTER;
      }
      else {
        break OUTER; // break loop
      }
    }
    // The new key goes just after the last smaller key, or at position 0 when no key is smaller.
    j++;
    add(block, key, j);
  }

  /**
   * Add a key to the index structure. Adding to the index structure always begins at the leaf level.
   *
   * @param block the block to begin adding at
   * @param key the INDKey to insert
   * @param pos the position to insert at
   * @throws IOException
   */
  private void add(INDBlock block, INDKey key, int pos)
      throws IOException {

    // insert
    block.insert(pos, key);

    // mod up to parents if inserted pos was first in block
    if (block.getLevel() > 1 && pos == 0) {

      INDBlock ptr = block;
      int offset = block.getOffset();
      int j;
      do {
        ptr = ptr.getParent();
        ptr.readHeader();
        ptr.readKeys();
        INDKey k = ptr.getKeyByNum(offset);
        j = ptr.indexOf(k);
        k.setBytes(key.getBytes());
        ptr.writeBlock();
        offset = ptr.getOffset();
      }
      while (ptr.getLevel() > 1 && j == 0);
    }

    // if sibling is needed
    if (block.getNumRecords() > m_numKeysPerBlock) {

      // create sibling block
      INDBlock sibling = createBlock(block.getParent(), block.getLevel());

      // move the right side of the split to the sibling
      for (int x = (m_numKeysPerBlock + 1) / 2; x < m_numKeysPerBlock + 1; x++) {
        sibling.add(block.get(x));
      }

      // remove right side of split from left
      block.removeRange((m_numKeysPerBlock + 1) / 2, m_numKeysPerBlock + 1);

      sibling.setNextBlockOffset(block.getNextBlockOffset());
      sibling.setPrevBlockOffset(block.getOffset());
      sibling.writeBlock();

      if (block.getNextBlockOffset() != 0) {
        INDBlock next = block.getNextBlock();
        next.readHeader();
        next.readKeys();
        next.setPrevBlockOffset(sibling.getOffset());
        next.writeBlock();
      }

      block.setNextBlockOffset(sibling.getOffset());

      // key pointing at the sibling, built from its first entry
      INDKey k = new INDKey(sibling.get(0).getBytes(), sibling.getOffset(), m_charSet);

      // Splitting the root makes a new root holding one entry for each half, and the tree grows
      // one level; level numbers are counted from the root as 1.
      if (block.getLevel() == 1) {
        // make new root block
        INDBlock root = createBlock(null, 1);
        root.add(new INDKey(block.get(0).getBytes(), block.getOffset(), m_charSet));
        root.add(new INDKey(sibling.get(0).getBytes(), sibling.getOffset(), m_charSet));

        sibling.writeBlock();
        root.writeBlock();

        m_firstBlockOffset = root.getOffset();
        m_numLevels++;
        m_indFile.writeHeader();
        m_root = null;
      }
      else {
        // make sibling's parent convey sibling -- recursion
        INDKey k1 = block.getParent().getKeyByNum(block.getOffset());
        // The sibling's entry goes straight after the entry for the split block, which keeps the
        // parent sorted; the parent may then split in turn.
        int pos1 = block.getParent().indexOf(k1) + 1;
        add(sibling.getParent(), k, pos1);
      }
    }
    // The split block is written last, after its next-block link has been pointed at the sibling.
    block.writeBlock();
  }

  /**
   * Construct a new INDBlock and associate it with the given parent. Assign to it an offset.
   *
   * @param parent blocks up one level from the new block
   * @param level the level of the new block
   * @return the new block
   */
  private INDBlock createBlock(INDBlock parent, int level) {
    return new INDBlock(m_buffer, getFirstUnusedOffset(), m_keyLength, m_numKeysPerBlock, this, parent, m_numLevels,
        (short) level, m_charSet);
  }

  /**
   * Traverse the tree structure to the leftmost leaf possible for performing a get (search), and/or setting up for
   * leaf-level insertion.
   *
   * @param key the INDKey we are using as a search key
   * @return the leftmost leaf
   */
  INDBlock traverseToBottom(INDKey key) {
    int level = 1;
    INDBlock block = getRoot();
    if (m_numLevels > 1) {

      INDBlock prev = block;
      while (true) {

        // exit case - break out at leaf level
        if (level == m_numLevels) {
          break;
        }

        // find the last key in this block that is below the search key
        int j = -1;
        INDKey k;
        int compare;
        int x;
        for (x = 0; x < block.getNumRecords(); x++) {

          k = block.get(x);
          compare = INDKeyByteComparator.compareTo(k, key);

          if (compare < 0) {
            j = x;
          }
          else {
            break;
          }
        }

        // every key in this block is below the search key: move along the level,
        // or descend from the first block of this level when there is no next block
        if (x == block.getNumRecords()) {

          INDBlock tmp = block.getNextBlock();
          if (tmp == null) {

            int offset = prev.get(0).getNum();
            block = new INDBlock(m_buffer, offset, m_keyLength, m_numKeysPerBlock, this, prev, m_numLevels,
                (short) (++level), m_charSet);
            prev = block;
          }
          else {
            block = tmp;
          }
        }

        else {
          // taking j means taking the left, taking j+1 means taking the right,
          // which, as a rule, will always exist
          if (j == -1) {
            // set to prev block

            // first check for non existence
            if (block.getPrevBlockOffset() == 0) {
              // if there is no prev block use this one
              j = 0;

            }
            else {
              // get questionable prev block ref
              block = block.getPreviousBlock();
              block.readHeader();
              block.readKeys();

              // use the last key of the previous block
              j = block.getNumRecords() - 1;
            }
          }
          INDKey k1 = block.get(j);
          int offset = k1.getNum();
          block = new INDBlock(m_buffer, offset, m_keyLength, m_numKeysPerBlock, this, block, m_numLevels,
              (short) (++level), m_charSet);
          prev = block;
        }
        block.readHeader();
        block.readKeys();
      }
      return block;
    }
    else {
      return block;
    }
  }

}
