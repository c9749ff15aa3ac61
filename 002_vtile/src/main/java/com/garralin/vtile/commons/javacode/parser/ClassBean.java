/*
 * Wraps a JavaParser class or interface declaration and reads or renames it through the node
 * itself, so a rename changes the parsed tree directly. The method list and field map are
 * package-private and start empty.
 */
package com.garralin.vtile.commons.javacode.parser;

import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassBean {
	ClassOrInterfaceDeclaration classDec;
	List<MethodBean> methodList = new ArrayList<MethodBean>();
	/**
	 * Keyed by string; putting a second bean under the same key replaces the first.
	 */
	HashMap<String,FieldBean> fieldMap = new HashMap<String,FieldBean>();
	
	
	ClassBean(ClassOrInterfaceDeclaration classDec){
		this.classDec = classDec;
	}
	
	public String getClassName() {
		return this.classDec.getNameAsString();
	}
	
	public void setClassName(String name) {
		this.classDec.setName(name);
	}
}
