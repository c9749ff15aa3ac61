/*
 * Wraps a method declaration and renders it as modifiers, name and parameter list separated by
 * single spaces, each part in its node list's own string form.
 */
package com.garralin.vtile.commons.javacode.parser;

import com.github.javaparser.ast.body.MethodDeclaration;

public class MethodBean{
	
	private MethodDeclaration methodDec;
	
	MethodBean(MethodDeclaration methodDec){
		this.methodDec = methodDec;
		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(methodDec.getModifiers())
		  .append(" ")
		  .append(methodDec.getNameAsString())
		  .append(" ")
		  .append(methodDec.getParameters());
		return sb.toString();
	}
	
}
