/*
 * Unit tests for XSLTFilter, built entirely from Mockito mocks. Each test initialises a filter
 * through a mocked FilterConfig and runs doFilter against a mocked response whose writer feeds a
 * StringWriter. A lambda FilterChain supplies the XML to transform, and the assertions check the
 * captured text and the calls made on the response.
 */
package it.matrix.filters;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class XSLTFilterTest {

    private final StringWriter body = new StringWriter();
    /**
     * JUnit 4 creates a new test instance per method, so each test gets its own body and response.
     */
    private final HttpServletResponse response = response(body);

    private static HttpServletResponse response(StringWriter body) {
        HttpServletResponse response = mock(HttpServletResponse.class);
        try {
            when(response.getWriter()).thenReturn(new PrintWriter(body));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Stubbed so that any encoding lookup yields UTF-8, which matches the UTF-8 byte checks
        // below.
        when(response.getCharacterEncoding()).thenReturn("UTF-8");
        return response;
    }

    /**
     * A null contentType stands for an absent "content-type" parameter, which the last test uses
     * to reach the default.
     */
    private static XSLTFilter filter(String stylesheet, String contentType) throws ServletException {
        FilterConfig config = mock(FilterConfig.class);
        when(config.getInitParameter("stylesheet")).thenReturn(stylesheet);
        when(config.getInitParameter("content-type")).thenReturn(contentType);
        XSLTFilter filter = new XSLTFilter();
        filter.init(config);
        return filter;
    }

    // Il servlet successivo scrive l'XML con getWriter()
    private static FilterChain writes(String xml) {
        return (request, res) -> res.getWriter().write(xml);
    }

    @Test
    public void transformsDownstreamXmlWithTheStylesheet() throws Exception {
        // The request is always null, so these tests rely on the filter never reading it.
        filter("/items.xsl", "text/html").doFilter(null, response,
                writes("<items><item>uno</item><item>due</item></items>"));
        assertTrue(body.toString(), body.toString().contains("<li>uno</li>"));
        assertTrue(body.toString(), body.toString().contains("<li>due</li>"));
        verify(response).setContentType("text/html");
    }

    @Test
    public void decodesUtf8BytesAndSetsTheirLength() throws Exception {
        filter("/items.xsl", "text/html").doFilter(null, response, (request, res) -> res.getOutputStream()
                .write("<items><item>caffè ☕</item></items>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(body.toString(), body.toString().contains("<li>caff&egrave; ☕</li>"));
        // The expected length is a byte count, not a char count: ☕ is one char but three UTF-8
        // bytes.
        verify(response).setContentLength(body.toString().getBytes(StandardCharsets.UTF_8).length);
    }

    @Test
    public void concurrentRequestsEachGetTheirOwnResult() throws Exception {
        XSLTFilter filter = filter("/items.xsl", "text/html");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String thread = "t" + t + "-";
            // Four threads each run 100 requests through one shared filter, and each request
            // carries a unique marker such as "t2-57". Output that mixed requests together would
            // miss its own marker.
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 100; i++) {
                    StringWriter out = new StringWriter();
                    filter.doFilter(null, response(out), writes("<items><item>" + thread + i + "</item></items>"));
                    assertTrue(out.toString(), out.toString().contains("<li>" + thread + i + "</li>"));
                }
                return null;
            }));
        }
        // get() rethrows a worker's assertion failure inside an ExecutionException, so failures in
        // the pool still fail the test.
        for (Future<?> run : runs) run.get();
        pool.shutdown();
    }

    @Test
    public void errorPathsAndDefaultContentType() throws Exception {
        // A stylesheet that cannot be found must fail at init, not on the first request.
        assertThrows(ServletException.class, () -> filter("/missing.xsl", null));

        XSLTFilter filter = filter("/items.xsl", null);
        assertThrows(ServletException.class, () -> filter.doFilter(null, response, writes("not xml")));
        // The failed transform must leave the real response untouched. The chain's getWriter call
        // therefore has to reach something other than this mock.
        verifyNoInteractions(response);

        filter.doFilter(null, response, writes("<items><item>uno</item></items>"));
        verify(response).setContentType("text/xml");
    }
}
