package it.matrix.filters;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Filtro che si occupa di convertire un file XML con un foglio di stile XSLT. Il foglio di stile viene passato
 * tramite il parametro di webfilter "stylesheet". Il contenuto della risposta del servlet successivo nella catena
 * deve essere XML. Il parametro opzionale "content-type" imposta il tipo della risposta trasformata
 * (predefinito "text/xml").
 *
 */
public class XSLTFilter implements Filter {

    private String            contentType = "text/xml";
    private Templates         templates = null;
    private FilterConfig      filterConfig = null;

    /**
     * Legge il foglio di stile dichiarato e costruisce il trasformatore
     */
    private void buildTransformer() throws ServletException {
        // Leggo il path al foglio di stile
        String styleSheet = filterConfig.getInitParameter("stylesheet");
        // Leggo come InputStream
        InputStream  isStyle = this.getClass().getResourceAsStream(styleSheet);
        // getResourceAsStream returns null when the resource is missing, so init fails here
        // instead of leaving the templates null.
        if (isStyle==null){
           Logger.getLogger("default").warning("Non trovo il file XSL");
           throw new ServletException("Non trovo il file XSL");
        }
        Source styleSource = new StreamSource(isStyle);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            // Templates is thread-safe: built once, each request makes its own Transformer from it.
            templates = transformerFactory.newTemplates(styleSource);
        } catch (TransformerConfigurationException e) {
            Logger.getLogger("default").log(Level.WARNING,"Errore durante la creazione del Transformer", e);
            throw new ServletException(e);
        } finally {
            // Lo stream del foglio di stile non serve piu': lo chiudo
            try { isStyle.close(); } catch (IOException e) { }
        }
    }

    /**
     * Metodo di inizializzazione del filtro
     *
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig=filterConfig;
        String ct = filterConfig.getInitParameter("content-type");
        // Without this parameter the response stays text/xml.
        if (ct!=null) contentType = ct;
        buildTransformer();
    }
    /**
     * Metodo di distruzione del filtro
     */
    public void destroy() {
        filterConfig=null;
    }
    /**
     * Fa il vero e proprio lavoro di trasformazione XSL
     */
    public void doFilter(ServletRequest request, 
                         ServletResponse response,
                         FilterChain chain) 
    throws IOException, ServletException {
        // Builds the templates on first use if they are still null; a missing stylesheet then fails
        // this request.
        if (templates==null) buildTransformer();
        CharResponseWrapper responseWrapper =
            new CharResponseWrapper((HttpServletResponse) response);
        // Downstream output goes only to the buffer, so nothing reaches the client until the
        // transformation has finished.
        chain.doFilter(request, responseWrapper);
        // Leggo la risposta come stringa
        StringReader sr = new StringReader(responseWrapper.toString());
        // Costruisco la classe source sull'XML
        Source xmlSource = new StreamSource(sr);
        // Preparo un writer
        CharArrayWriter caw = new CharArrayWriter();
        // Trasformo
        try {
           StreamResult result = new StreamResult(caw);
           templates.newTransformer().transform(xmlSource, result);
        } catch (TransformerException ex) {
            Logger.getLogger("default").log(Level.WARNING,"Errore durante la trasformazione XSL",ex);
            // When this is thrown, no body has been written to the real response yet.
            throw new ServletException(ex);
        }
        // Set before getWriter, because the writer's encoding is fixed once it is obtained.
        response.setContentType(contentType); 
        // Byte count of the result in the response's encoding.
        response.setContentLength(caw.toString().getBytes(response.getCharacterEncoding()).length);
        response.getWriter().write(caw.toString());
    }

}
