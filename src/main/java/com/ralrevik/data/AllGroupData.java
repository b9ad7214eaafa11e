/*
 * A group tree node with its position, level, parent, ids and path; its child nodes are held in
 * children.
 */
package com.ralrevik.data;

import java.util.ArrayList;

public class AllGroupData {
	public int position;
	public int is_active;
	public int level;
	public int parent_id;
	public int group_id;
	public String name;
	public int children_count;
	public String path_id;
	
	public ArrayList<AllGroupData> children;
	public String path;

}
