/*
 * Checked exception that carries only a message, with no cause or extra fields.
 */
package com.garralin.vtile.spatial.oracle;

public class FinderException extends Exception {

    private static final long serialVersionUID = 1L;

    public FinderException(String msg) {
        super(msg);
    }

}
