/*
 * Checked exception that carries only a message text.
 */
package com.garralin.vtile.datasource.ogr;

public class ParameterException extends Exception {

    public ParameterException(String msg){
        super(msg);
    }
}
