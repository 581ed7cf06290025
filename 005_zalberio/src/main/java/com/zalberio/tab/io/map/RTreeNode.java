package com.zalberio.tab.io.map;

import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;

import java.util.List;

/**
 * Quadratic R-Tree node.
 *
 */
interface RTreeNode {
    /**
     * Search the children of this node using the R-Tree.
     * @param rect The MBR to search for.
     * @param constraint The SearchConstraint to use to test for MBR
     * inclusion.
     * @param results The list of results.
     */
    public void search(IntRect rect,SearchConstraint constraint,List results);


    /**
     * Deletes an entry from the R-Tree.
     * @param geomOffset the offset in the data file of the geometry to be deleted from the R-Tree
     * @param geom The geometry that the data file entry contains. Used for denoting what R-Tree MBRs to check
     * before searching all of the children of the this instance. Using the geometries MBR narrows the
     * search while doing the recursive delete traversal of the R-Tree.
     * @return True if the geometry entry was deleted from the R-Tree. False else.
     */
    public boolean delete(int geomOffset,AbstractGeometry geom);


    /**
     * Add an AbstractGeometry to this R-Tree node.
     * The geometry's data file offset will be written
     * to map file at the first available Index or 
     * Geometry RTree node.
     * @param geom The geometry to add to this RTree node.
     */
    public void add(AbstractGeometry geom);


    /**
     * Initiates a modified quadratic cost split operation, as defined in
     * R-Trees: A Dynamic Index Structure For Spatial Searching. In this
     * implementation if a group achieves 13 members then all remaining
     * nodes are added to the other group. Also, in the case of a tie, 
     * the node will be added to the group with the smallest area.
     */
    public void split();


    /**
     * This method returns the Minimum Bounding Rectangle (MBR)
     * that contains all of the geometry in the children of this
     * node.
     * @return An IntRect instance that represents the MBR that
     * contain all of the geometry that exists within the
     * children of this node.
     */
    public IntRect getMBR();


    /**
     * Returns the number of children of this RTreeNode i.e,
     * index records or geometry records belonging to
     * this index/geometry block.
     */
    public int getChildCount();


    /**
     * Returns all of the geometries that are referenced by this
     * instance and its subnodes (by geometry reference).
     * @param results The list of TABAddress instances.
     */
    public void getLeafGeometries(List results);


    /**
     * Reads the RTreeNode index node data from the appropriate map file.
     */
    public void readBlock();
}
