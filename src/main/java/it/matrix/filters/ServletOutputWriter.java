package it.matrix.filters;

import java.io.CharArrayWriter;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * ServletOutputStream che scrive ogni byte come carattere su un CharArrayWriter
 */
public class ServletOutputWriter extends ServletOutputStream {

    private CharArrayWriter  writer = null;

    /**
     * Costruttore
     */
    public ServletOutputWriter( CharArrayWriter writer ) {
        this.writer = writer;
    }

    /**
     * Scrive un singolo byte sul writer sottostante
     */
    @Override
    public void write( int b )  throws IOException {
        // Each byte becomes one char of the same value, e.g. 65 becomes 'A', with no charset
        // decoding.
        writer.write( b );
    }
}
