/*
 * Wraps a field declaration and reads or renames only its first declared variable, so for a
 * declaration such as int a, b only a is touched.
 */
package com.garralin.vtile.commons.javacode.parser;

import com.github.javaparser.ast.body.FieldDeclaration;

public class FieldBean {
	
	private FieldDeclaration fieldDec;
	
	FieldBean(FieldDeclaration fieldDec){
		this.fieldDec = fieldDec;
	}
	
	public String getFieldName() {
		return fieldDec.getVariable(0).getNameAsString();
	}
	
	public void setFieldName(String fieldName) {
		
		fieldDec.getVariable(0).setName(fieldName);
	}
}
