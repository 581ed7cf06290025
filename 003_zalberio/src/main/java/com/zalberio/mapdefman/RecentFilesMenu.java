package com.zalberio.mapdefman;

import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * Keeps up to four recent files in the menu at positions 11 to 14, with a separator after them.
 * The recentFiles vector and count must stay in step with those menu positions.
 */
public class RecentFilesMenu extends ActionMenu{
	MapDefManager mapDefManager;  
	boolean modified=false; 
  	private final static int FIRST_FILE_INDEX=11;   	
  	private final static int MAX_FILES=4;
  	private final static int LAST_FILE_INDEX  	
  		=FIRST_FILE_INDEX+MAX_FILES-1;
  	
  	int count=0;
  	Vector recentFiles = new Vector(MAX_FILES);
  	public RecentFilesMenu(String title, char shortCut, MapDefManager mapDefManager) {
  		super(title, shortCut);
  		this.mapDefManager=mapDefManager;
  	}
  	//does not use recency
  	public JMenuItem appendMRU(Action a){
  		JMenuItem menuItem = null;
  		//if we have not reached our maximum 
  		//number of most recently used files
  		if(count<MAX_FILES){  		
  			//stick this in the appropriate order
  			int pos=FIRST_FILE_INDEX+count;
  			String fn= (String)a.getValue(Action.SHORT_DESCRIPTION);
  			recentFiles.addElement(fn);
  			count++;
  			menuItem = super.insert(a, pos);  
			updateItemText(count-1);	
		}   		
		return menuItem;
  	}   
  	/**
  	 * Moves or inserts a file at the top. If it is already first, the existing item is returned
  	 * and nothing changes.
  	 */
  	public JMenuItem prependMRU(Action a){
  		int pos=-1;
  		JMenuItem menuItem = null;
		String fn= (String)a.getValue(Action.SHORT_DESCRIPTION);		
  		//check to see if file is already in list
  			pos=recentFiles.indexOf(fn);
  			//if not, and our list is already full, then delete last element
  			if(pos==0){			
  				menuItem = getItem(FIRST_FILE_INDEX);
  			}
  			else if(pos<0){			
				// When the list is full, the oldest entry and its menu item are dropped to make
				// room.
				if(count==MAX_FILES){
					recentFiles.removeElementAt(MAX_FILES-1);
					count--;
	  				super.remove(LAST_FILE_INDEX);
	  			}
  			}
  			else{
				//remove it from the middle simulating a move
				//up in the list recency sorted  					
				recentFiles.removeElementAt(pos);
				count--;
	  			super.remove(FIRST_FILE_INDEX+pos);
  			}
  			
  		if(pos!=0){		
			//stick this at the beginning		
			recentFiles.insertElementAt(fn, 0);
  			count++;
  			menuItem = super.insert(a, FIRST_FILE_INDEX);	
			// The separator is added only with the very first entry. loadRecentFiles adds one
			// separately after appended entries.
			if(count==1){
				//this is the first file we have added
				//put a separator in the appropriate place
				super.insertSeparator(FIRST_FILE_INDEX+1);
			}
			
			modified=true;
  			updateAllItemTexts(); 		
		}
						
		return menuItem;
  	}
  	private void updateAllItemTexts(){  		
		if(count>0){
  			for(int i = 0; i<count; i++){					
				updateItemText(i);
  			}
		}	
  	}	  	
  	/**
  	 * Labels are numbered from 1, for example index 0 with "a.mdf" gives "1.  a.mdf".
  	 */
  	private void updateItemText(int index){  		
  			String s = Integer.toString(index+1)+".  "
  				+(String)recentFiles.elementAt(index);
			JMenuItem menuItem = getItem(FIRST_FILE_INDEX+index);
			menuItem.setText(s);
  	}
  	/**
  	 * FileCount must be an integer, or parseInt throws. A missing FileN entry yields a null file
  	 * name.
  	 */
  	protected void loadRecentFiles(Properties properties){  
		String s;
		s=properties.getProperty("FileCount"); 
		
		if(s!=null){			
			int num = Integer.parseInt(s);
			if(num>0){
				for(int i = 1; i<=num; i++){
					s=properties.getProperty("File"+i);
					appendMRU( new RecentFileAction(
						s, mapDefManager
						));
				}
				addSeparator();						
			}
		}		
	}  	  	
	/**
	 * Writes FileCount and File1..FileN, but only when prependMRU has changed the list. Keys from
	 * an earlier, longer list are not removed.
	 */
	protected void saveRecentFiles(Properties properties){ 
//only save if the recent file list has been changed
		if(modified){
			properties.put(
				"FileCount", 
				Integer.toString(count)
				);
			for(int i=1; i<=count; i++){
				properties.put(
					"File"+i, 
					(String)recentFiles.elementAt(i-1)
				);
			}
		}
	}	
}
