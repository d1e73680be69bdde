/*
 * Renders a JSP body tag as a script block followed by a div whose default content is the tag
 * body, with script that fetches replacement content through cjAjaxEngine and can reload it on a
 * timer. doAfterBody captures and trims the body. doEndTag then assigns an id, checks that exactly
 * one of url and urlFunction is set, parses the timeout, writes the script and div, and clears
 * every field. release clears the fields too, so a reused handler instance carries no attribute
 * values into its next use.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag offers a banner rotating functionality
 */
public class AjaxBannerTag
    extends BodyTagSupport
{
    public AjaxBannerTag() {
        super();
    }

    /**
     * Also the page-scope attribute name under which the next free counter value is kept.
     */
    private static final String AJAXBANNERTAG = "jxbnnrtgcj2006";	// generated ids prefix and counter key
    private String id = null;			// if the tag does not have an ID, use a generated one

    /// url or urlFunction must be specified, not both
    private String url = null;
    private String urlFunction = null;

    /**
     * Parsed as an integer in doEndTag; a non-numeric value raises JspException.
     */
    private String timeout = null;			// reload interval in seconds
    private String sBody = null;		// the content inside the tag, which will be displayed by default
    private String beforeAction = null;	// the optional "beforeAction" given by the user
    private String afterAction = null;	// the optional "afterAction" given by the user

    public void setBeforeAction(String action) {
        beforeAction = action;
    }

    public String getBeforeAction() {
        return beforeAction;
    }

    public void setAfterAction(String action) {
        afterAction = action;
    }

    public String getAfterAction() {
        return afterAction;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrlFunction(String urlFunction) {
        this.urlFunction = urlFunction;
    }

    public String getUrlFunction() {
        return urlFunction;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getTimeout() {
        return timeout;
    }

    public int doAfterBody() throws JspException {
        BodyContent body = getBodyContent();
        if (body == null) {
            sBody = "";
        } else {
            // The body is cleared after being read so that it is written only once, inside the
            // generated div.
            sBody = body.getString();
            body.clearBody();
        }
        sBody = sBody.trim();
        // SKIP_BODY makes the container evaluate the body a single time.
        return SKIP_BODY;
    }


    public int doEndTag()
        throws JspException {
        StringBuffer sb = new StringBuffer("");

        if (id == null) {
            // if the tag did not provide the ID, we generate one
            Integer counter = (Integer) pageContext.getAttribute(AJAXBANNERTAG,
                PageContext.PAGE_SCOPE);
            // The first tag on a page without an id gets the counter suffix 0 and stores 1, so the
            // next one gets suffix 1, keeping element and function names distinct.
            if (counter == null) {
                counter = new Integer(0);
            }
            id = AJAXBANNERTAG + "_" + counter;
            pageContext.setAttribute(AJAXBANNERTAG,
                new Integer(counter.intValue() + 1),
                PageContext.PAGE_SCOPE);
        }

        /// check if url or urlFunction was set correctly
        if ((url == null) && (urlFunction == null)) {
            throw new JspException("AjaxBanner: you have to provide either url or urlFunction");
        }
        // Both unset or both set is rejected with the same message.
        if ((url != null) && (urlFunction != null)) {
            throw new JspException("AjaxBanner: you have to provide either url or urlFunction");
        }

        // Stays -1 without a timeout, which disables every reload set up by this tag; for example,
        // "30" gives 30 and a delay of 30000 ms.
        int secs = -1;
        if (timeout != null) {
            try { secs = Integer.parseInt(timeout);} catch (Exception e) {
                throw new JspException("AjaxBanner: invalid timeout");
            }
        }

        // we now generate the Javascript
        sb.append("\n<script language=\"JavaScript\" type=\"text/javascript\">\n");
        // The response handler expects an XML document with content and timeout elements, a
        // timeout in seconds, and reschedules itself when that timeout is positive.
        sb.append("function adHandler_" + id + "(txt,xmlDoc){");
        sb.append("try {");
        sb.append("var content = xmlDoc.getElementsByTagName('content').item(0).firstChild.nodeValue;");
        sb.append("var reload = xmlDoc.getElementsByTagName('timeout').item(0).firstChild.nodeValue;");
        sb.append("var timeout = parseFloat(reload);");
        sb.append("document.getElementById('" + id + "').innerHTML=content;");
        sb.append("if (timeout>0){");
        sb.append("setTimeout('getNextAd_" + id + "()',timeout*1000);}");
        sb.append("return;}\n");
        sb.append("catch (Exception) { }");
        // Reached when reading the XML throws: the raw response text is shown instead and the
        // tag's own timeout, if positive, drives the next fetch.
        sb.append("document.getElementById('" + id + "').innerHTML=txt;");
        if (secs > 0) {
            sb.append("setTimeout('getNextAd_" + id + "()'," + (secs * 1000) + ");");
        }
        sb.append("}");

        // Passes cjAjaxEngine the target, the handler, null, then the before and after actions or
        // null.
        sb.append("function getNextAd_" + id + "(){");
        sb.append("cjAjaxEngine(");
        if (url != null) {
            sb.append("'");
            // Escaped so the URL stays a single JavaScript string inside single quotes.
            sb.append(jsString(url));
            sb.append("'");
        } else {
            // Inserted as written and called on every fetch, so the URL can differ per request.
            sb.append(urlFunction);
            sb.append("()");
        }
        sb.append(",");
        sb.append("adHandler_" + id);
        sb.append(",null");
        if (beforeAction == null) {
            sb.append(",null");
        } else {
            // The action text is inserted unchanged as a JavaScript expression.
            sb.append("," + beforeAction);
        }
        if (afterAction == null) {
            sb.append(",null");
        } else {
            sb.append("," + afterAction);
        }
        sb.append(");");
        sb.append("}");

        if (secs > 0) {
            // Only this timer starts the cycle, so with no positive timeout this script never
            // fetches and the body stays shown.
            sb.append("setTimeout('getNextAd_" + id + "()'," + (secs * 1000) + ");");
        }
        sb.append("\n</script>\n");

        // we start the div tag
        sb.append("<div");
        sb.append(" id=\"");
        // Must equal the id used in the handler's getElementById calls.
        sb.append(id);
        sb.append("\"");
        sb.append(">");
        // then we place the body tag
        sb.append(sBody == null ? "" : sBody);
        // lastly, we end the div tag
        sb.append("</div>");
        try {
            pageContext.getOut().write(sb.toString());
        } catch (Exception e) {
            throw new JspException("AjaxBanner: could not write data");
        }
        // Clearing id here makes the next use of this instance generate a fresh id unless one is
        // set again.
        dropData();
        return (EVAL_PAGE);
    }

    public void release() {
        dropData();
    }

    private static String jsString(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '<': out.append("\\u003c"); break;
                case '>': out.append("\\u003e"); break;
                case '&': out.append("\\u0026"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private void dropData() {
        id = null;
        url = null;
        urlFunction = null;
        timeout = null;
        sBody = null;
        beforeAction = null;
        afterAction = null;
    }
}
