/*
 * Menu tree node with an id, name, type and list of children.
 */
package com.maven.mavenflip.model;

import java.util.ArrayList;

public class AppMenu {
	public Integer id;
	public String nome;
	public ArrayList<AppMenu> filhos=new ArrayList<AppMenu>();
	public int type;
}
