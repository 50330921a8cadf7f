/*
 * Stores string attributes by int key in a list of Hashtables, one per index, where depth counts
 * the tables. Setting an attribute at an index past the end grows the list with empty tables up to
 * that index. The single-argument forms use index 0. Bad indexes and null values are only
 * asserted, so with assertions off the methods return null or false.
 */
package com.galtetix.ea.accessserver.monitoragent;

import java.util.Hashtable;
import java.util.Vector;

public class CommDetail {

	/**
	 * Kept equal in size to depth; reset replaces it with an empty list.
	 */
	private Vector attributes = null;
	private int depth = 0;


	public CommDetail(){

		reset();
	}

	public String getAttribute (int key){
		return getAttribute (key, 0);
	}

	public String getAttribute (int key, int index){
		String value = null;

		// An out-of-range index returns null, and a missing key also returns null once assertions
		// are off.
		if (index >= 0  &&  index < depth){
			Hashtable set = (Hashtable) attributes.get( index );
			assert set != null : "Missing set";
			Integer subKey = new Integer( key );
			value = (String) set.get( subKey );
            assert value != null : "Missing attribute for " + key;
        } else {
			if (index < 0){
				assert index >= 0 : "Negative index";
			} else {
				assert index >= 0 : "Negative index";
				assert index < depth : "Index too large";
			}
		}

		return value;
	}

	public int getDepth (){
		return depth;
	}

	public boolean isAttribute (int key){
		return isAttribute (key, 0);
	}

	public boolean isAttribute (int key, int index){
		boolean result = false;

		if (index < 0){
			assert index >= 0 : "Negative index";
		} else if (index >= depth){
		   result = false;
		} else {
			Hashtable set = (Hashtable) attributes.get( index );
			assert set != null : "Missing set";
			Integer subKey = new Integer( key );
			String value = (String) set.get( subKey );
			if (value != null){
				result = true;
			}
		}

		return result;
	}

	/**
	 * Always returns false.
	 */
	public boolean reset (){
		boolean result = false;

		if (attributes != null) {
			attributes.clear();
		}
		attributes    = new Vector( 1, 1 );

		depth = 0;

		return result;
	}

	public boolean setAttribute (int key, String value){
		return setAttribute (key, value, 0);
	}

	public boolean setAttribute (int key, String value, int index){
		boolean result = false;
		Hashtable set = null;

		if (value != null  &&  index >= 0){
			assert attributes.size() == depth : "Depth mismatch";
			// Example: with depth 1 and index 3, tables 1 to 3 are added and depth becomes 4; set
			// is left as the table at index, so the lookup below runs only when nothing was added.
			if (index + 1 > depth){
				for ( int i = depth; i <= index; i++){
					set = new Hashtable( 10 );
					attributes.add( i, set );
					depth ++;
				}
			}
			if (set == null) {
			  set = (Hashtable) attributes.get( index );
			}
			Integer subKey = new Integer( key );
			set.put( subKey, value );

			result = true;
		} else {
			if (index < 0){
				assert index >= 0 : "Negative index";
			} else {
                assert value != null : "Null string value";
			}
		}

		return result;
	}

	@Override
	public String toString (){
		return attributes.toString();
	}

}
