/*
 * Holds an OutputStream given at construction and exposes no way to read or use it.
 */
package com.garralin.vtile.commons.pipeline;

import java.io.OutputStream;

public class OutputStreamContext  {

    private OutputStream outputStream;

    public OutputStreamContext(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

}
