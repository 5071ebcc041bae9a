package it.matrix.filters;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;

/**
 * ServletOutputStream che decodifica i byte come UTF-8 e scrive i caratteri su un CharArrayWriter
 */
public class ServletOutputWriter extends ServletOutputStream {

    private CharArrayWriter  writer = null;
    // Decoder UTF-8 (codifica predefinita dell'XML); i byte di una sequenza incompleta restano in attesa
    private CharsetDecoder   decoder = StandardCharsets.UTF_8.newDecoder()
                                           .onMalformedInput(CodingErrorAction.REPLACE);
    private ByteBuffer       bytes = ByteBuffer.allocate(4);
    private CharBuffer       chars = CharBuffer.allocate(4);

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
        // A multi-byte sequence becomes its one character, also across separate calls.
        bytes.put( (byte) b );
        bytes.flip();
        decoder.decode( bytes, chars, false );
        bytes.compact();
        chars.flip();
        writer.append( chars );
        chars.clear();
    }
}
