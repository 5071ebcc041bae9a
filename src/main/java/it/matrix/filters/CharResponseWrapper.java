package it.matrix.filters;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapper che raccoglie in memoria tutto il contenuto scritto nella risposta
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Both getWriter and getOutputStream feed this buffer, so toString returns everything written
     * through either one.
     */
    private CharArrayWriter output;

    @Override
    public String toString() {
        return output.toString();
    }

    /**
     * Costruttore
     */
    public CharResponseWrapper(HttpServletResponse response) {
        super(response);
        // Created in the constructor so toString never sees null; with no output it returns an
        // empty string.
        output = new CharArrayWriter();
    }

    /**
     * Rimanda un OutputStream customizzato
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return new ServletOutputWriter(output);
    }

    /**
     * Rimanda un Writer customizzato
     */
    @Override
    public PrintWriter getWriter() {
        return new PrintWriter(output);
    }
}
