<%-- A stand-in for an ad server: answers the next of a few banners on each call, in the XML form
     that the AjaxBanner tag reads, with the banner's HTML escaped as XML text. --%>
<%@ page contentType="text/xml; charset=UTF-8" %><%
    String[] banners = { "<b>Fresh coffee</b> at the corner", "<b>Cheap flights</b> to anywhere",
        "<b>Books & more</b> in town" };
    Integer served = (Integer) session.getAttribute("bannersServed");
    int next = served == null ? 0 : served.intValue();
    session.setAttribute("bannersServed", Integer.valueOf(next + 1));
    String banner = banners[next % banners.length];
%><banner><content><%= banner.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></content><timeout>3</timeout></banner>
