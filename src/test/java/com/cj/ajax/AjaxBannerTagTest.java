/*
 * Checks AjaxBannerTag by calling doEndTag on it as a container would, against a mocked
 * PageContext whose page scope is a HashMap and whose JspWriter appends to a StringWriter. Each
 * test sets attributes, ends the tag and either reads back the markup that call wrote or expects a
 * JspException.
 */
package com.cj.ajax;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import org.junit.Test;

/**
 * The tag's own rules, through doEndTag as a container calls it
 */
public class AjaxBannerTagTest {
    private final StringWriter written = new StringWriter();
    private final PageContext pageContext = mock(PageContext.class);
    private final AjaxBannerTag tag = new AjaxBannerTag();

    public AjaxBannerTagTest() throws Exception {
        // a page scope that keeps its attributes, and a writer that keeps what is written
        final Map<String, Object> page = new HashMap<String, Object>();
        // Page-scope reads and writes share one map, so anything the tag keeps in page scope
        // carries over from one doEndTag to the next within a test.
        when(pageContext.getAttribute(anyString(), eq(PageContext.PAGE_SCOPE)))
            .thenAnswer(call -> page.get(call.getArgument(0)));
        doAnswer(call -> page.put(call.getArgument(0), call.getArgument(1)))
            .when(pageContext).setAttribute(anyString(), any(), eq(PageContext.PAGE_SCOPE));
        JspWriter out = mock(JspWriter.class);
        // Only write(String) is recorded; the assertions depend on the tag writing through that
        // overload.
        doAnswer(call -> { written.write((String) call.getArgument(0)); return null; })
            .when(out).write(anyString());
        when(pageContext.getOut()).thenReturn(out);
        tag.setPageContext(pageContext);
    }

    private String endTag() throws JspException {
        // Clearing first makes the returned text only this call's output.
        written.getBuffer().setLength(0);
        tag.doEndTag();
        return written.toString();
    }

    private void assertRefused() {
        // fail throws an AssertionError, which the JspException catch does not swallow.
        try {
            endTag();
            fail("a JspException was expected");
        } catch (JspException expected) {
        }
    }

    @Test
    public void wrongAttributesStopThePage() {
        // Refused in turn: no url at all, url together with urlFunction, and a timeout that is not
        // a whole number.
        assertRefused();
        tag.setUrl("banner.jsp");
        tag.setUrlFunction("nextUrl");
        assertRefused();
        tag.setUrlFunction(null);
        tag.setTimeout("2.5");
        assertRefused();
    }

    @Test
    public void urlIsWrittenAsAnEscapedLiteral() throws JspException {
        tag.setUrl("a'b<c&d");
        assertTrue(endTag().contains("cjAjaxEngine('a\\'b\\u003cc\\u0026d',"));
    }

    @Test
    public void reloadIsScheduledOnlyForAPositiveTimeout() throws JspException {
        String reload = "(?s).*setTimeout\\('getNextAd_\\w+\\(\\)',\\d+\\);.*";
        tag.setUrl("banner.jsp");
        assertFalse(endTag().matches(reload));
        // The url is set again because the tag drops its attributes after each end.
        tag.setUrl("banner.jsp");
        tag.setTimeout("0");
        assertFalse(endTag().matches(reload));
        tag.setUrl("banner.jsp");
        tag.setTimeout("3");
        // Three seconds becomes 3000 ms, and the third generated id ends in _2.
        assertTrue(endTag().contains("setTimeout('getNextAd_jxbnnrtgcj2006_2()',3000);"));
    }

    @Test
    public void reusedHandlerKeepsNothingOfItsFirstUse() throws JspException {
        tag.setId("first");
        tag.setUrl("first.jsp");
        tag.setBeforeAction("started");
        endTag();
        // The id, url and beforeAction from the first use are gone. The first use had its own id,
        // so this generated id is still _0 and the three trailing arguments are null.
        tag.setUrlFunction("nextUrl");
        String second = endTag();
        assertTrue(second.contains("<div id=\"jxbnnrtgcj2006_0\"></div>"));
        assertTrue(second.contains("cjAjaxEngine(nextUrl(),adHandler_jxbnnrtgcj2006_0,null,null,null);"));
    }
}
