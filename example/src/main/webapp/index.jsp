<%@ taglib uri="urn:com.cj.ajax" prefix="cj" %>
<html>
<head>
<title>AjaxBanner example</title>
<script type="text/javascript" src="cjajax.js"></script>
<script type="text/javascript">
function secondBannerUrl() {
    return "banner.jsp?banner=second";
}
function fetchStarted() {
    document.getElementById("status").innerHTML = "fetching";
}
function fetchDone() {
    document.getElementById("status").innerHTML += ", done";
}
</script>
</head>
<body>
<cj:ajaxBanner url="banner.jsp" timeout="3">The first default banner</cj:ajaxBanner>
<cj:ajaxBanner id="second" urlFunction="secondBannerUrl" timeout="4"
    beforeAction="fetchStarted" afterAction="fetchDone">The second default banner</cj:ajaxBanner>
<p>Second banner: <span id="status"></span></p>
</body>
</html>
